/*
 * Builds a coarse far-distance mesh of the map around the camera and draws it. A session fixes a
 * window of 8×8 cells of 256 tiles each, with its origin at the camera position minus 1024,
 * rounded down to a cell. Pages come from one of two paths. The first reads a prepared pack on a
 * daemon thread (beginPrepared). The second decodes lotheader and lotpack files on a work lane,
 * nearest cell first (requestLoad → decodeSession → readAggregate → mesh). Each result is
 * published as an immutable Data snapshot under stateLock and tagged with the session's epoch, so
 * a stale worker drops its output. On the GL thread, render uploads pages into VAOs, refreshes the
 * coverage mask of nearby streamed chunks and draws the overview, landscape, ground, facade, tree
 * and light passes, then restores the GL state it saved.
 */
package com.melroro.pz3d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

final class DistantWorld {
/**
 * chunkSize is the edge of a terrain Cell in tiles and cellSize is the edge of a map cell. The
 * other three values are hard caps on decoded sources, on surface rows per map and on sprite
 * entries in one lotpack chunk. Going past any of them aborts the decode with an IOException.
 */
private static final int chunkSize=16,cellSize=256,sourceLimit=32_000_000,maxSurfaceRows=65_536,maxChunkSources=262_144;
/**
 * windowBase shifts the session origin so the camera starts well inside the 2048-tile window.
 * floorHeight turns a z level into a world height, as in groundFloor*floorHeight.
 */
private static final float windowBase=1024f,floorHeight=2.44949f;
/**
 * Both caps are 48 MiB, which is 12,582,912 floats or about 1.4 million 9-float vertex records.
 * MeshBudget checks CPU meshes against meshBudgetBytes, and uploadPages uses the same value to cap
 * GPU bytes for sessions that are not prepared.
 */
private static final long meshBudgetBytes = 48L * 1024 * 1024;
private static final long meshLimitBytes = 48L * 1024 * 1024;
/**
 * Background decodes for sessions that are not prepared run on this lane. requestLoad submits at
 * most one decode per session id.
 */
private static final WorkPool.Lane workLane=WorkPool.lane("distant-world",2,1,16L<<20,2);
/**
 * Guards changes to epoch, session, data, error, preparedSession, loadingSession and
 * prepareFuture. It lets a worker check that its id is still current and publish its result in one
 * step.
 */
private static final Object stateLock=new Object();
/**
 * Daemon threads, so a prepared-pack read still in progress does not keep the JVM running at exit.
 */
private static final ExecutorService prepareExecutor=Executors.newCachedThreadPool(task->{
	Thread thread=new Thread(task,"pz3d-distant-initial");
	thread.setDaemon(true);
	return thread;
});
private static Future<?> prepareFuture;
/**
 * The last input given to beginPrepared. While it is set, beginSession (including the re-centring
 * done by position) rebuilds from the same pack instead of decoding the source files. endSession
 * clears it.
 */
private static volatile PreparedInput prepared;
/**
 * The epoch of the session that was fed from a prepared pack, or -1. Sessions with this id skip
 * requestLoad and upload all their pages in a single frame.
 */
private static volatile long preparedSession=-1L;
/**
 * Goes up on every beginSession, beginPrepared and endSession. A worker holding an older id stops
 * or discards its result.
 */
private static volatile long epoch;
private static volatile Session session;
private static volatile Data data;
/**
 * An empty string means no failure. Workers write it only while their id still equals epoch. Once
 * it is set, no further load is requested for the session.
 */
private static volatile String error="";
private static volatile String selectedVariant="distant_off";
private static volatile String requestedVariant="distant_off";
/**
 * Why the far pass is not drawn this frame: "authoring", "orthographic" or empty. ready and
 * preparedReady read it.
 */
private static volatile String skipReason="";
private static volatile int width,height;
private static volatile long decodeNanos,uploadNanos,renderNanos;
/**
 * GL objects and the coverage origin are touched only on the render thread, so they are not
 * volatile.
 */
private static int program,coverageTexture,coverageOriginX,coverageOriginY;
private static long coverageRevision;
/**
 * Upload statistics are copied into volatile fields so that diagnostics and manualState can read
 * them from other threads.
 */
private static volatile long uploadedGpuBytes;
private static volatile long uploadedSession=-1L;
private static volatile int uploadedPages;
private static volatile boolean uploadComplete;
private static long gpuBytes;
/**
 * GL-side copies of Data.pages, kept in the same order, so pages.size() is also the index of the
 * next page to upload.
 */
private static final ArrayList<PageGpu> pages=new ArrayList<>();

private static final class PageGpu{
	final int vao,buffer,vertices,layer;
	final long bytes;
	final MeshBounds bounds;
	PageGpu(int buffer,int vao,int vertices,long bytes,int layer,MeshBounds bounds){this.buffer=buffer;this.vao=vao;this.vertices=vertices;this.bytes=bytes;this.layer=layer;this.bounds=bounds;}
}

/**
 * Computes the axis-aligned bounds of a page, reading vertex records 9 floats apart with the
 * position in the first three. Layer 1 inflates each point by radius max(1, 4×field3), so a field3
 * of 0.5 gives a margin of 2 on every side. Layer 3 extends from the point by (field5, field4, 0)
 * when field3 is 3, by (field5, 0, floorHeight) when field3 is ±1, and otherwise by (0, field5,
 * floorHeight). An empty array gives inverted infinite bounds.
 */
static MeshBounds pageBounds(float[] vertices,int layer){
	float minX=Float.POSITIVE_INFINITY,minY=minX,minZ=minX,maxX=Float.NEGATIVE_INFINITY,maxY=maxX,maxZ=maxX;
	for(int index=0;index<vertices.length;index+=9){
		float x=vertices[index],y=vertices[index+1],z=vertices[index+2],dx=0f,dy=0f,dz=0f,radius=0f;
		if(layer==1)radius=Math.max(1f,vertices[index+3]*4f);
		if(layer==3){
			boolean doubleWidth=vertices[index+3]==3f,exterior=Math.abs(vertices[index+3])==1f;
			dx=doubleWidth||exterior?vertices[index+5]:0f;dy=doubleWidth?vertices[index+4]:exterior?0f:vertices[index+5];dz=doubleWidth?0f:floorHeight;
		}
		minX=Math.min(minX,x-radius);minY=Math.min(minY,y-radius);minZ=Math.min(minZ,z-radius);
		maxX=Math.max(maxX,x+dx+radius);maxY=Math.max(maxY,y+dy+radius);maxZ=Math.max(maxZ,z+dz+radius);
	}
	return new MeshBounds(minX,minY,minZ,maxX,maxY,maxZ);
}

/**
 * Culls a page by its precomputed bounds through WorldAtmosphere.visible. Each drawing pass checks
 * this once per page per frame.
 */
private static boolean isVisible(PageGpu page){
	MeshBounds bounds=page.bounds;
	return WorldAtmosphere.visible(bounds.x0(),bounds.y0(),bounds.z0(),bounds.x1(),bounds.y1(),bounds.z1());
}

/**
 * Collects everything seen in one 16×16 terrain cell: surface flags, the lowest ground or road
 * level, the highest tree level, and summed colours that are averaged later. The wall and roof
 * sums are kept here for other consumers.
 */
static final class Cell{
	boolean ground,road,water,tree;
	int groundFloor,treeFloor,treeCount,colorCount,roofCount,wallCount;
	float red,green,blue,roofRed,roofGreen,roofBlue,wallRed,wallGreen,wallBlue;
	TreeSite[] sites;
	void color(float[] value){red+=value[0];green+=value[1];blue+=value[2];colorCount++;}
	/**
	 * Averages the ground colours added so far. A cell with no ground material samples falls back
	 * to a fixed green-brown.
	 */
	float[] color(){return colorCount==0?new float[]{.33f,.40f,.24f}:new float[]{red/colorCount,green/colorCount,blue/colorCount};}
	void wallColor(float[] value){wallRed+=value[0];wallGreen+=value[1];wallBlue+=value[2];wallCount++;}
	void roofColor(float[] value){roofRed+=value[0];roofGreen+=value[1];roofBlue+=value[2];roofCount++;}
	int facade=-1,facadeVotes,facadePriority=-1;
	/**
	 * A majority vote over facade tiles that keeps only the highest priority seen. A higher
	 * priority clears the vote and a lower one is ignored. Example at priority 2: A, A, B leaves
	 * facade A with 1 vote, and a later priority-1 tile changes nothing. A negative tile never
	 * votes.
	 */
	void facade(int tile,int priority){if(tile<0||priority<facadePriority)return;if(priority>facadePriority){facadePriority=priority;facadeVotes=0;}if(facadeVotes==0){facade=tile;facadeVotes=1;return;}facadeVotes+=facade==tile?1:-1;}
	/**
	 * Keeps one TreeSite per tile slot, where slot = local x + 16·local y, computed with floorMod
	 * so x = -1 maps to column 15. A higher z replaces the site. At equal z, a jumbo tree (height
	 * 12) replaces a shorter one. The sites array is created on the first tree.
	 */
	void tree(int x,int y,int z,boolean jumbo){tree=true;treeFloor=Math.max(treeFloor,z);treeCount++;if(sites==null)sites=new TreeSite[chunkSize*chunkSize];int slot=Math.floorMod(x,chunkSize)+Math.floorMod(y,chunkSize)*chunkSize;TreeSite site=sites[slot];if(site==null||z>site.z||z==site.z&&jumbo&&site.height<12f)sites[slot]=new TreeSite(x,y,z,jumbo?12f:8f);}
}
record TreeSite(int x,int y,int z,float height){}
record SurfaceRun(int x0,int x1,int y,int z){}
private record Strip(int x0,int x1,int z){}
private record PreparedInput(UtilityMap.Catalog catalog,Path path,String recipe,boolean complete){}
private record Session(long id,UtilityMap.Catalog catalog,int minX,int minY,float focusX,float focusY){}
/**
 * Bounds are computed from the vertices unless they are passed in. The single-argument form is a
 * layer-0 triangle page.
 */
record Page(float[] vertices,int layer,MeshBounds bounds){Page(float[] vertices,int layer){this(vertices,layer,pageBounds(vertices,layer));}Page(float[] vertices){this(vertices,0);}}
record Footprint(int x0,int y0,int x1,int y1,int bottomFloor,int topFloor){}
private record Fileset(Path header,Path pack){}
/**
 * The immutable result published to the render thread. patches holds one entry per decoded cell
 * with the cumulative page count after that cell. complete becomes true once all 64 cells are in.
 */
private record Data(long id,int minTileX,int minTileY,List<Page> pages,long cpuBytes,int sources,int ground,int road,int water,int trees,int buildings,int fallbackBuildings,int unknown,List<DistantWorldDetail.Patch> patches,boolean complete){}
record RoomData(String name,int z,List<int[]> rects){}
/**
 * A parsed lotheader. names is the sprite dictionary and low..high is the inclusive z range the
 * pack chunks iterate. shells holds the rooms of each building, minus "emptyoutside", and rooms
 * holds every parsed room.
 */
static final class Header{
	final String[] names;
	final int low,high;
	final List<Footprint> buildings;
	final List<List<RoomData>> shells;
	final List<RoomData> rooms;
	/**
	 * Without an explicit room list, rooms is the flattened shell rooms.
	 */
	Header(String[] names,int low,int high,List<Footprint> buildings,List<List<RoomData>> shells){this(names,low,high,buildings,shells,shells.stream().flatMap(Collection::stream).toList());}
	Header(String[] names,int low,int high,List<Footprint> buildings,List<List<RoomData>> shells,List<RoomData> rooms){this.names=names;this.low=low;this.high=high;this.buildings=buildings;this.shells=shells;this.rooms=rooms;}
}
/**
 * The raw output of decoding one area, before meshing. mesh reads cells, runs, structures and
 * shells, and the counters feed Data and the diagnostics.
 */
record AggregateResult(Map<Long,Cell> cells,List<Footprint> buildings,List<SurfaceRun> waters,List<SurfaceRun> roads,List<Page> structures,int sources,int ground,int road,int water,int trees,int buildingTiles,int fallbackBuildings,int unknown,DistantWorldShells shells){}

/**
 * A streaming alternative to readAggregate for one prepared 256-tile cell. BuildingMap drives it
 * in this order: dictionary, then for each layer a layer call, tiles and endLayer. finish then
 * meshes everything. Unlike readAggregate, it rejects tiles outside its cell instead of clipping
 * them.
 */
static final class CellBuilder implements BuildingMap.CellObserver{
	private final int originX,originY;
	private record TileInfo(String lower,boolean tree,boolean road,boolean ground,boolean water,boolean structure,boolean jumbo,boolean roof,int priority,DistantWorldMaterials.Material material){}
	private final Map<Long,Cell>cells=new HashMap<>();
	// 16x16 terrain cells of the prepared 256-tile cell
	private final Cell[]cellSlots=new Cell[256];
	private final List<Footprint>buildings=new ArrayList<>();
	/**
	 * Row bitsets keyed by z<<32 | y, filled by markRow relative to originX and turned into
	 * SurfaceRuns by finish.
	 */
	private final Map<Long,BitSet>waterRows=new HashMap<>();
	private final Map<Long,BitSet>roadRows=new HashMap<>();
	private final DistantWorldMaterials.Structures structures=new DistantWorldMaterials.Structures(new MeshBudget());
	private final DistantWorldShells shells;
	private Header header;
	private Set<UtilityMap.Cell>covered;
	private final boolean sharedShells;
	private TileInfo[]tileInfos;
	private int sources,ground,road,water,trees,buildingTiles,fallbackBuildings,unknown;

	/**
	 * Lower-cases the name once and derives every flag from it, so indexed tiles can cache the
	 * result. Facade priority is 2 for "walls_exterior_", 1 for "walls_commercial_" and 0
	 * otherwise.
	 */
	private static TileInfo classify(String name){
		String lower=name.toLowerCase(Locale.ROOT);
		return new TileInfo(lower,isTree(lower),isRoad(lower),isGround(lower),isWater(lower),isStructure(lower),lower.startsWith("jumbo_tree_"),
			lower.startsWith("roofs_")||lower.startsWith("roof_"),
			lower.startsWith("walls_exterior_")?2:lower.startsWith("walls_commercial_")?1:0,
			DistantWorldMaterials.get(lower));
	}

	/**
	 * Sizes the per-index cache. Entries are classified lazily the first time an index is used, so
	 * unused names cost nothing.
	 */
	@Override public void dictionary(String[]names){tileInfos=new TileInfo[names.length];}

	@Override public void tile(int index,String name,int x,int y,int z,int room)throws IOException{
		TileInfo info=tileInfos[index];
		if(info==null)tileInfos[index]=info=classify(name);
		addTile(info,x,y,z,room);
	}

	/**
	 * When the cell appears in two or more layers, its building shells are built from every
	 * layer's header up front, and layer() then skips adding the per-layer header shells.
	 */
	CellBuilder(UtilityMap.Cell cell,UtilityMap.Catalog catalog)throws IOException{
		originX=cell.x()*cellSize;
		originY=cell.y()*cellSize;
		shells=new DistantWorldShells(originX,originY,cellSize);
		sharedShells=addSharedShells(shells,catalog,cell);
	}

	/**
	 * Records the coverage of earlier layers for endLayer. A layer without files for this cell has
	 * a null header, so endLayer adds no footprints for it.
	 */
	@Override public void layer(UtilityMap.Layer layer,UtilityMap.Fileset fileset,UtilityMap.Cell cell,Set<UtilityMap.Cell>coverage)throws IOException{
		covered=Set.copyOf(coverage);
		shells.exclude(coverage);
		header=fileset==null?null:readHeader(fileset.header(),cell);
		if(header!=null&&!sharedShells)for(List<RoomData>building:header.shells)shells.building(building);
	}

	@Override public void tile(String name,int x,int y,int z,int room)throws IOException{addTile(classify(name),x,y,z,room);}

	/**
	 * Each tile lands in a terrain Cell looked up by its slot in the 16×16 grid. Example: origin
	 * (256,512) and tile (300,530) give chunk (18,33) and slot (33−32)·16 + 18 − 16 = 18. Only
	 * tiles at z ≥ 0 set tree, road or ground state.
	 */
	private void addTile(TileInfo info,int x,int y,int z,int room)throws IOException{
		if(++sources>sourceLimit)throw new IOException("Far source limit exceeded");
		String lower=info.lower;
		int chunkX=Math.floorDiv(x,chunkSize),chunkY=Math.floorDiv(y,chunkSize);
		int slot=(chunkY-Math.floorDiv(originY,chunkSize))*chunkSize+chunkX-Math.floorDiv(originX,chunkSize);
		if(x<originX||x>=originX+cellSize||y<originY||y>=originY+cellSize)throw new IOException("Far tile outside prepared cell");
		Cell cell=cellSlots[slot];
		// The slot array saves a hash lookup for every tile after the first in a cell. The map
		// stays the owner that is handed to mesh.
		if(cell==null){cell=cells.computeIfAbsent(cellKey(chunkX,chunkY),ignored->new Cell());cellSlots[slot]=cell;}
		boolean tree=info.tree,road=info.road,ground=info.ground,water=info.water,structure=info.structure;
		if(tree&&z>=0){cell.tree(x,y,z,info.jumbo);trees++;}
		// The first road or ground tile sets groundFloor directly. Later ones keep the minimum, so
		// the default of 0 never hides a higher first level.
		if(road&&z>=0){cell.groundFloor=cell.ground||cell.road?Math.min(cell.groundFloor,z):z;cell.road=true;markRow(roadRows,x,y,z,originX);this.road++;}
		if(ground&&z>=0){cell.groundFloor=cell.ground||cell.road?Math.min(cell.groundFloor,z):z;cell.ground=true;this.ground++;}
		// Water is counted at every z but only marks surface rows at z ≥ 0.
		if(water){if(z>=0)markRow(waterRows,x,y,z,originX);this.water++;}
		if(structure){buildingTiles++;if(room<0)fallbackBuildings++;}
		DistantWorldMaterials.Material material=info.material;
		if(material!=null){
			if(ground&&z==0)cell.color(material.color());
			if(info.roof)cell.roofColor(material.color());
			// A material that has either of the two lowest flag bits set and lacks bit value 4
			// adds wall colour and casts facade votes for both its north and west tiles.
			if((material.flags()&3)!=0&&(material.flags()&4)==0){cell.wallColor(material.color());int priority=info.priority;cell.facade(material.north(),priority);cell.facade(material.west(),priority);}
			// Any nonzero flag sends the tile to both the structure builder and the shell builder.
			if(material.flags()!=0){structures.tile(lower,x,y,z,room);shells.tile(lower,material,x,y,z);}
		}
		// A tile that matches none of the five name classes counts as unknown, even if it has a
		// material.
		if(!tree&&!road&&!ground&&!water&&!structure)unknown++;
		if(cells.size()>20_000)throw new IOException("Far terrain cell limit exceeded");
	}

	/**
	 * Adds the header footprints. A building is skipped when its centre falls in a 300-tile
	 * coverage cell claimed by an earlier layer. Example: centre (650,310) is looked up as cell
	 * (2,1).
	 */
	@Override public void endLayer()throws IOException{
		if(header==null)return;
		for(Footprint building:header.buildings){
			int centerX=(building.x0+building.x1)/2,centerY=(building.y0+building.y1)/2;
			if(covered.contains(new UtilityMap.Cell(Math.floorDiv(centerX,300),Math.floorDiv(centerY,300))))continue;
			if(buildings.size()>=50_000)throw new IOException("Building footprint limit exceeded");
			buildings.add(building);
		}
	}

	/**
	 * Roads are collected first because structures.finish also needs them alongside the footprints
	 * and shells.
	 */
	List<Page> finish()throws IOException{
		List<SurfaceRun>roads=collectRuns(roadRows,originX);
		return mesh(new AggregateResult(Map.copyOf(cells),List.copyOf(buildings),collectRuns(waterRows,originX),roads,structures.finish(buildings,roads,shells),sources,ground,road,water,trees,buildingTiles,fallbackBuildings,unknown,shells),originX,originY);
	}
}

/**
 * Returns false when fewer than two layers have files for the cell; limit(2) stops the count
 * early. Otherwise it walks the layers in catalog order. Before each layer it excludes the
 * 300-tile coverage of all earlier layers, so earlier layers take precedence in overlapping areas.
 */
private static boolean addSharedShells(DistantWorldShells shells,UtilityMap.Catalog catalog,UtilityMap.Cell cell)throws IOException{
	if(catalog.layers().stream().filter(layer->layer.files().containsKey(cell)).limit(2).count()<2)return false;
	HashSet<UtilityMap.Cell>covered=new HashSet<>();
	for(UtilityMap.Layer layer:catalog.layers()){
		shells.exclude(covered);
		UtilityMap.Fileset fileset=layer.files().get(cell);
		if(fileset!=null)for(List<RoomData>building:readHeader(fileset.header(),cell).shells)shells.building(building);
		covered.addAll(layer.coverage300());
	}
	return true;
}

static boolean known(String variant){
	return variant.equals("distant_off")||isDistantVariant(variant);
}

private static boolean isDistantVariant(String variant){
	return variant.equals("distant_geometry")||variant.equals("distant_cached_view")||variant.equals("distant_transition")||DistantWorldForest.known(variant);
}

/**
 * Only accepts a known variant while scenario diagnostics are available, controlled and active.
 */
static boolean select(String variant){
	if(!known(variant)||!ScenarioDiagnostics.available()||!ScenarioDiagnostics.controlled()||!ScenarioDiagnostics.active())return false;
	selectedVariant=variant;
	return true;
}

static void resetVariant(){selectedVariant="distant_off";}
static String variant(){return selectedVariant;}
static boolean selected(){return isDistantVariant(selectedVariant);}

/**
 * Called each frame. The selection follows the requested variant. skipReason becomes "authoring"
 * when authoring, is kept while a distant variant is requested, and is cleared otherwise.
 */
static void beginFrame(int frameWidth,int frameHeight,String variant,boolean authoring){
	width=frameWidth;height=frameHeight;
	requestedVariant=variant;
	selectedVariant=isDistantVariant(variant)?variant:"distant_off";
	skipReason=authoring?"authoring":isActiveVariant(variant)?skipReason:"";
}

private static boolean isActiveVariant(String variant){
	return isDistantVariant(variant);
}

/**
 * A stored prepared input always wins. Next, WorldFastTrack may take the session over. Otherwise
 * the epoch moves on and the state is reset under the lock, and the catalog is captured outside
 * it. The session is installed only if no newer begin has happened meanwhile.
 */
static void beginSession(float x,float y){
	PreparedInput input=prepared;
	if(input!=null){beginPrepared(x,y,input.catalog,input.path,input.recipe,input.complete);return;}
	if(WorldFastTrack.beginDistant(x,y))return;
	cancelPrepare();
	long id;
	synchronized(stateLock){
		id=++epoch;
		session=null;
		selectedVariant="distant_off";
		data=null;
		error="";
		renderNanos=uploadNanos=decodeNanos=0L;
		uploadComplete=false;
		skipReason="";
	}
	try{
		DistantWorldLoadMetrics.Session load=DistantWorldLoadMetrics.request(id);
		long started=System.nanoTime();
		UtilityMap.Catalog candidate=UtilityMap.Catalog.capture();
		load.catalog=System.nanoTime()-started;
		// Example: x = 5000 gives floor((5000−1024)/256)·256 = 3840, so the window spans
		// 3840..5888 and the camera is 1160 tiles in.
		int originX=(int)Math.floor((x-windowBase)/cellSize)*cellSize;
		int originY=(int)Math.floor((y-windowBase)/cellSize)*cellSize;
		synchronized(stateLock){
			if(id==epoch)session=new Session(id,candidate,originX,originY,x,y);
		}
	}catch(Throwable thrown){
		synchronized(stateLock){
			if(id==epoch)error=describeError(thrown);
		}
	}
}

/**
 * Interrupts a running prepared read and clears preparedSession, so later sessions are treated as
 * decoded rather than prepared.
 */
private static void cancelPrepare(){
	synchronized(stateLock){
		preparedSession=-1L;
		if(prepareFuture!=null)prepareFuture.cancel(true);
		prepareFuture=null;
	}
}

static void beginPrepared(float x,float y,UtilityMap.Catalog catalog,Path path,String recipe){beginPrepared(x,y,catalog,path,recipe,false);}

/**
 * The input is stored before anything else so that any later beginSession re-centres from the same
 * pack. The session is installed at once. Only the page read runs on the prepare executor.
 */
static void beginPrepared(float x,float y,UtilityMap.Catalog catalog,Path path,String recipe,boolean complete){
	prepared=new PreparedInput(catalog,path,recipe,complete);
	cancelPrepare();
	int originX=(int)Math.floor((x-windowBase)/cellSize)*cellSize;
	int originY=(int)Math.floor((y-windowBase)/cellSize)*cellSize;
	long id;
	synchronized(stateLock){
		id=++epoch;
		preparedSession=id;
		session=new Session(id,catalog,originX,originY,x,y);
		selectedVariant="distant_off";
		data=null;
		error="";
		uploadComplete=false;
		renderNanos=uploadNanos=decodeNanos=0L;
		skipReason="";
	}
	DistantWorldLoadMetrics.Session load=DistantWorldLoadMetrics.request(id);
	synchronized(stateLock){
		// Submitted under the lock so that a concurrent cancelPrepare cannot miss the new future.
		prepareFuture=prepareExecutor.submit(()->{
			long started=System.nanoTime();
			ArrayList<Page> parsed=new ArrayList<>();
			ArrayList<DistantWorldDetail.Patch> parsedPatches=new ArrayList<>();
			long cpu=0;
			try(DistantWorldPack catalogPack=DistantWorldPack.open(path,recipe)){
				for(int row=0;row<8;row++){
					for(int column=0;column<8;column++){
						// Checked before each of the 64 cells, so a newer session or an interrupt
						// stops the read within one cell.
						if(id!=epoch||Thread.currentThread().isInterrupted())return;
						UtilityMap.Cell cell=new UtilityMap.Cell(Math.floorDiv(originX,cellSize)+column,Math.floorDiv(originY,cellSize)+row);
						boolean detected=catalog.layers().stream().anyMatch(layer->layer.files().containsKey(cell));
						// When the pack is marked complete, a cell that is in no layer and not in
						// the pack yields no pages without querying the pack. Every other cell is
						// read from the pack.
						List<Page> current=complete&&!detected&&!catalogPack.cells().contains(cell)?List.of():catalogPack.cell(cell);
						parsed.addAll(current);
						for(Page page:current)cpu+=page.vertices.length*4L;
						// The patch holds the cumulative page count after this cell, which
						// DistantWorldDetail uses to map page indices back to cells.
						parsedPatches.add(new DistantWorldDetail.Patch(column,row,parsed.size()));
					}
				}
				long elapsed=System.nanoTime()-started;
				// A prepared read counts all 64 cells as cache hits.
				load.cacheRead=elapsed;load.hits=64;load.sourceBytes=catalogPack.readBytes();
				synchronized(stateLock){
					if(id!=epoch)return;
					// Prepared data is published once, complete, with zero source counters because
					// no tiles were classified.
					data=new Data(id,originX,originY,List.copyOf(parsed),cpu,0,0,0,0,0,0,0,0,List.copyOf(parsedPatches),true);
					decodeNanos=elapsed;
					load.prepared(true);
				}
				System.out.println("[pz3d] Prepared distant pages read_ms="+elapsed/1_000_000.0+" bytes="+catalogPack.readBytes()+" mesh_bytes="+cpu+" pages="+parsed.size());
			}catch(Throwable thrown){
				synchronized(stateLock){if(id==epoch)error=describeError(thrown);}
			}
		});
	}
}

/**
 * True only for a prepared session whose inner band still contains the point.
 */
static boolean preparedAt(float x,float y){
	Session current=session;
	return current!=null&&current.id==preparedSession&&insidePreparedWindow(current.minX,current.minY,x,y);
}

/**
 * The inner band runs from 384 to 1664 tiles from the origin, the same thresholds position uses.
 * Example: origin 3840 accepts 4224..5504, so 5000 is inside. NaN or infinite coordinates are
 * rejected.
 */
static boolean insidePreparedWindow(int originX,int originY,float x,float y){
	return Float.isFinite(x)&&Float.isFinite(y)&&x>=originX+384&&y>=originY+384&&x<=originX+1664&&y<=originY+1664;
}

/**
 * Requires the prepared data to be fully uploaded for the current session, with no error or skip
 * and all dependent resources ready. The landscape only has to be ready for single-layer catalogs.
 */
static boolean preparedReady(){
	Data current=data;
	return current!=null&&current.id==preparedSession&&uploadedSession==current.id&&uploadComplete&&selected()&&skipReason.isEmpty()&&error.isEmpty()&&DistantWorldFacades.ready()&&(session==null||session.catalog.layers().size()!=1||DistantWorldLandscape.ready());
}

static void prepareCommon()throws IOException{
	DistantWorldLandscape.prepare();
	DistantWorldFacades.prepare();
}

/**
 * initialize links the world program here, so prepareCommonDraws below can pass a nonzero program.
 */
static void prepareCommonGL()throws Exception{
	DistantIndexedLamps.program();
	initialize();
	DistantWorldFacades.prepareGL();
	DistantWorldFacades.program();
	DistantWorldLandscape.prepareGL();
	DistantWorldOverview.prepareGL();
	DistantWorldForest.program();
	DistantWorldForest.groves();
}

static void prepareCommonDraws(boolean hdr)throws Exception{
	CommonDrawPreparation.prepare(hdr,
		new CommonDrawPreparation.Draw("far_world",program),
		new CommonDrawPreparation.Draw("far_facades",DistantWorldFacades.program(),5,4,true),
		new CommonDrawPreparation.Draw("far_trees",DistantWorldForest.program(),5,4,true),
		new CommonDrawPreparation.Draw("far_groves",DistantWorldForest.groves(),4,6*6,true),
		new CommonDrawPreparation.Draw("far_buildings",DistantWorldLandscape.buildings(),4,6*6,true));
	DistantWorldOverview.prepareCommonDraws(hdr);
}

/**
 * Starts a new session centred on the camera once it leaves the 384..1664 inner band, but only
 * while a distant variant is requested.
 */
static void position(float cameraX,float cameraY){
	Session current=session;
	if(current!=null&&isDistantVariant(requestedVariant)&&(cameraX<current.minX+384||cameraY<current.minY+384||cameraX>current.minX+1664||cameraY>current.minY+1664))beginSession(cameraX,cameraY);
}

/**
 * Clearing prepared makes the next beginSession decode from the source files. Raising the epoch
 * invalidates every running worker.
 */
static void endSession(){
	prepared=null;
	cancelPrepare();
	synchronized(stateLock){
		epoch++;
		session=null;
		selectedVariant="distant_off";
		data=null;
		uploadComplete=false;
		error="";
		skipReason="";
	}
}

/**
 * The id whose decode is queued or running, or -1. It stops each frame's requestLoad from
 * submitting the same session again.
 */
private static volatile long loadingSession=-1L;

/**
 * A cheap unlocked check, then a locked recheck. Prepared sessions, sessions that already have
 * data and sessions that failed are never submitted, so a failure is not retried within a session.
 */
private static void requestLoad(){
	Session current=session;
	if(current==null||current.id==preparedSession||data!=null||!error.isEmpty()||loadingSession==current.id)return;
	synchronized(stateLock){
		if(loadingSession==current.id||data!=null||!error.isEmpty())return;
		loadingSession=current.id;
		try{
			workLane.execute(()->{
				// The marker is released only if it still names this session, so a newer session's
				// marker is left alone.
				try{decodeSession(current.id,current.catalog,current.minX,current.minY,current.focusX,current.focusY);}finally{synchronized(stateLock){if(loadingSession==current.id)loadingSession=-1L;}}
			},128L<<20);
		}catch(Throwable thrown){
			// If the lane rejects the task, the marker is released and the rejection is recorded
			// as the session's error.
			if(loadingSession==current.id)loadingSession=-1L;
			if(current.id==epoch)error=describeError(thrown);
		}
	}
}

/**
 * Decodes the 64 cells, meshes each one and republishes Data after every cell, so rendering can
 * upload nearby cells while farther ones are still decoding.
 */
private static void decodeSession(long id,UtilityMap.Catalog catalog,int originX,int originY,float cameraX,float cameraY){
	long started=System.nanoTime();
	DistantWorldLoadMetrics.Session load=DistantWorldLoadMetrics.decoding(id);
	try{
		DistantWorldLandscape.prepare();
		load.coarse=System.nanoTime()-started;
		DistantWorldFacades.prepare();
		ArrayList<int[]>tiles=new ArrayList<>();
		for(int y=0;y<8;y++)for(int x=0;x<8;x++)tiles.add(new int[]{x,y});
		// Sorts by the squared distance from each cell's centre to the camera. Example: origin
		// 3840 with the camera at (5000,5000) puts cell (4,4), centred at 4992, first.
		tiles.sort(Comparator.comparingDouble(tile->Math.pow(originX+(tile[0]+.5)*cellSize-cameraX,2)+Math.pow(originY+(tile[1]+.5)*cellSize-cameraY,2)));
		ArrayList<Page>parsedPages=new ArrayList<>();
		ArrayList<DistantWorldDetail.Patch>parsedPatches=new ArrayList<>();
		long parsedBytes=0;
		int totalSources=0;
		int totalGround=0;
		int totalRoad=0;
		int totalWater=0;
		int totalTrees=0;
		int totalBuildings=0;
		int totalFallbackBuildings=0;
		int totalUnknown=0;
		for(int[]tile:tiles){
			if(id!=epoch)return;
			int x0=originX+tile[0]*cellSize;
			int y0=originY+tile[1]*cellSize;
			load.misses++;
			long sourceNanos=System.nanoTime(),sourceWait=load.sourceIo;
			AggregateResult current=readAggregate(id,catalog,x0,y0,cellSize,load);
			// I/O time spent inside readAggregate is subtracted, so sourceDecode measures parsing
			// only.
			load.sourceDecode+=System.nanoTime()-sourceNanos-(load.sourceIo-sourceWait);
			long meshNanos=System.nanoTime();
			List<Page>tilePages=mesh(current,x0,y0);
			load.mesh+=System.nanoTime()-meshNanos;
			load.matchedWalls+=current.shells.matched;
			load.fallbackWalls+=current.shells.missing;
			totalSources+=current.sources;totalGround+=current.ground;totalRoad+=current.road;totalWater+=current.water;totalTrees+=current.trees;totalBuildings+=current.buildings.size();totalFallbackBuildings+=current.fallbackBuildings;totalUnknown+=current.unknown;
			for(Page page:tilePages)parsedBytes+=page.vertices.length*4L;
			// The running total across all cells is checked, so the limit applies to the whole
			// window and not to each cell.
			if(parsedBytes>meshBudgetBytes||parsedBytes>meshLimitBytes)throw new IOException("Far mesh exceeds memory limit: "+parsedBytes);
			parsedPages.addAll(tilePages);
			parsedPatches.add(new DistantWorldDetail.Patch(tile[0],tile[1],parsedPages.size()));
			synchronized(stateLock){
				if(id==epoch){
					// Each snapshot copies the lists. The render thread holds a consistent view
					// while this worker keeps appending.
					data=new Data(id,originX,originY,List.copyOf(parsedPages),parsedBytes,totalSources,totalGround,totalRoad,totalWater,totalTrees,totalBuildings,totalFallbackBuildings,totalUnknown,List.copyOf(parsedPatches),parsedPatches.size()==64);
					decodeNanos=System.nanoTime()-started;
					load.prepared(parsedPatches.size()==64);
				}
			}
		}
	}catch(Throwable thrown){
		synchronized(stateLock){if(id==epoch){error=describeError(thrown);decodeNanos=System.nanoTime()-started;}}
	}
}

/**
 * The default region is the full 2048-tile window.
 */
static AggregateResult readRegion(long id,UtilityMap.Catalog catalog,int originX,int originY)throws IOException{return readRegion(id,catalog,originX,originY,8*cellSize);}

/**
 * Without metrics. A caller that passes id 0 is never cancelled by the epoch check in
 * readAggregate.
 */
static AggregateResult readRegion(long id,UtilityMap.Catalog catalog,int originX,int originY,int size)throws IOException{return readAggregate(id,catalog,originX,originY,size,null);}

/**
 * Layers are applied in catalog order and earlier ones take precedence. A square reached by an
 * earlier layer's pack ignores later sprites, and a footprint centred in an earlier layer's
 * 300-tile coverage is dropped. A layer's reachability is merged only after the whole layer is
 * done.
 */
private static AggregateResult readAggregate(long id,UtilityMap.Catalog catalog,int originX,int originY,int size,DistantWorldLoadMetrics.Session load)throws IOException{
	int maxX=originX+size,maxY=originY+size;
	HashMap<Long,Cell>destination=new HashMap<>(24_000);
	HashSet<UtilityMap.Cell>coveredBuildings=new HashSet<>();
	ArrayList<Footprint>buildings=new ArrayList<>();
	HashMap<Long,BitSet>waterRows=new HashMap<>(),roadRows=new HashMap<>();
	DistantWorldMaterials.Structures places=new DistantWorldMaterials.Structures(new MeshBudget());
	DistantWorldShells shells=new DistantWorldShells(originX,originY,size);
	int sources=0,iterations=0,ground=0,road=0,water=0,trees=0,buildingTiles=0,fallbackBuildings=0,unknown=0;
	HashMap<UtilityMap.Cell,BitSet>reachability=new HashMap<>();
	HashSet<UtilityMap.Cell>headered=new HashSet<>();
	for(UtilityMap.Layer layer:catalog.layers()){
		shells.exclude(coveredBuildings);
		HashMap<UtilityMap.Cell,BitSet>layerReachability=new HashMap<>();
		for(Map.Entry<UtilityMap.Cell,UtilityMap.Fileset> candidate:cellEntries(layer,originX,originY,maxX,maxY)){
			UtilityMap.Cell cell=candidate.getKey();
			int tileOrigin=cell.x()*cellSize,tileAreaOrigin=cell.y()*cellSize;
			// Skips cells that do not overlap the requested area, which can happen only at its
			// edges.
			if(tileOrigin>=maxX||tileAreaOrigin>=maxY||tileOrigin+cellSize<=originX||tileAreaOrigin+cellSize<=originY)continue;
			Fileset files=new Fileset(candidate.getValue().header(),candidate.getValue().pack());
			Header header=parseHeader(files.header(),cell,load);
			// Shared shells are added at most once per cell across layers. Otherwise the shells in
			// this layer's own header are used.
			boolean precedence=headered.contains(cell);
			if(!precedence&&addSharedShells(shells,catalog,cell)){headered.add(cell);precedence=true;shells.exclude(coveredBuildings);}
			if(!precedence)for(List<RoomData>building:header.shells)shells.building(building);
			long packSize=Files.size(files.pack());
			// 8196 bytes is the smallest pack that holds a 4-byte prefix plus the 32×32 index of
			// 8-byte entries.
			if(packSize<8196L||packSize>128L*1024*1024)throw new IOException("Lotpack exceeds bounded cell-buffer limit: "+packSize);
			long started=System.nanoTime();
			byte[]stored=PreparationInputs.read(files.pack());
			if(load!=null){load.sourceIo+=System.nanoTime()-started;load.sourceBytes+=stored.length;}
			ByteBuffer pack=ByteBuffer.wrap(stored).order(ByteOrder.LITTLE_ENDIAN);
			// "LOTP" magic, little-endian
			int packMagic=pack.getInt(0),version=packMagic==0x50544f4c?pack.getInt(4):0;
			if(version<0||version>1)throw new IOException("Unsupported lotpack version");
			// Version-0 packs have no marker, so their index starts at byte 4 instead of 12.
			int indexPosition=packMagic==0x50544f4c?12:4;
			// lotpack chunks are 8x8 tiles, indexed in a 32x32 table per cell
			int firstChunkX=Math.floorDiv(Math.max(originX,tileOrigin),8),lastChunkX=Math.floorDiv(Math.min(maxX-1,tileOrigin+cellSize-1),8);
			// Clips the 8-tile chunk range to the intersection of the cell and the area. Example:
			// cell x 15 in a window starting at 3840 gives chunks 480..511.
			int firstChunkY=Math.floorDiv(Math.max(originY,tileAreaOrigin),8),lastChunkY=Math.floorDiv(Math.min(maxY-1,tileAreaOrigin+cellSize-1),8);
			for(int chunkY=firstChunkY;chunkY<=lastChunkY;chunkY++)for(int chunkX=firstChunkX;chunkX<=lastChunkX;chunkX++){
				iterations++;
				// Checks for a newer session every 2048 chunks, which keeps the check cheap while
				// still stopping a stale decode quickly.
				if((iterations&2047)==0&&id!=0&&id!=epoch)throw new CancellationException("stale far-world decode");
				// Index entries are 8 bytes, ordered by x·32 + y within the cell. Only the first
				// int, the data offset, is read, and a negative offset marks an empty chunk.
				long offsetPosition=indexPosition+(8L*((Math.floorMod(chunkX,32)*32L)+Math.floorMod(chunkY,32)));
				if(offsetPosition+8L>pack.limit())throw new IOException("Truncated lotpack index");
				int offset=pack.getInt((int)offsetPosition);
				if(offset<0)continue;
				if(offset<indexPosition+8192||offset>=pack.limit())throw new IOException("Invalid lotpack offset");
				pack.position(offset);
				int emptyRun=0,chunkEntries=0;
				// Squares are stored z-major, then x, then y. A count of −1 followed by n skips n
				// squares including the current one. Example: −1, 3 skips this square and the next
				// two.
				for(int z=header.low;z<=header.high;z++)for(int localX=0;localX<8;localX++)for(int localY=0;localY<8;localY++){
					if(emptyRun>0){emptyRun--;continue;}
					if(pack.remaining()<4)throw new IOException("Truncated lotpack chunk");
					int count=pack.getInt();
					if(count==-1){
						if(pack.remaining()<4)throw new IOException("Truncated empty run");
						emptyRun=pack.getInt()-1;
						if(emptyRun<0||emptyRun>4_096)throw new IOException("Invalid empty chunk run");
						continue;
					}
					if(count<=1)continue;
					if(count>4_096||(chunkEntries+=count)>maxChunkSources||pack.remaining()<count*4L)throw new IOException("Lotpack chunk source limit exceeded");
					// The first int after count is the room index (−1 for none), and the remaining
					// count−1 ints are sprite indices.
					int room=pack.getInt();
					if(room<-1||room>1_000_000)throw new IOException("Invalid room index");
					int worldX=chunkX*8+localX,worldY=chunkY*8+localY;
					int cellBit=Math.floorMod(worldX,cellSize)+Math.floorMod(worldY,cellSize)*cellSize;
					// Reachability is recorded even for squares outside the window, because it
					// marks what this layer owns for the layers after it.
					layerReachability.computeIfAbsent(cell,ignored->new BitSet(cellSize*cellSize)).set(cellBit);
					BitSet covered=reachability.get(cell);
					for(int index=1;index<count;index++){
						int nameIndex=pack.getInt();
						if(nameIndex<0||nameIndex>=header.names.length)throw new IOException("Invalid lotpack sprite index");
						// The sprite index is read and validated before the window and precedence
						// checks, which keeps the buffer position correct for skipped sprites.
						if(worldX<originX||worldX>=maxX||worldY<originY||worldY>=maxY||covered!=null&&covered.get(cellBit))continue;
						if(++sources>sourceLimit)throw new IOException("Far source limit exceeded");
						String name=header.names[nameIndex].toLowerCase(Locale.ROOT);
						Cell target=destination.computeIfAbsent(cellKey(Math.floorDiv(worldX,chunkSize),Math.floorDiv(worldY,chunkSize)),ignored->new Cell());
						boolean tree=isTree(name),roadTile=isRoad(name),groundTile=isGround(name),waterTile=isWater(name),structureTile=isStructure(name);
						// Same per-sprite classification as CellBuilder.addTile, but names are
						// classified afresh for each sprite instead of through a cache.
						if(tree&&z>=0){target.tree(worldX,worldY,z,name.startsWith("jumbo_tree_"));trees++;}if(roadTile&&z>=0){target.groundFloor=target.ground||target.road?Math.min(target.groundFloor,z):z;target.road=true;markRow(roadRows,worldX,worldY,z,originX);road++;}
						if(groundTile&&z>=0){target.groundFloor=target.ground||target.road?Math.min(target.groundFloor,z):z;target.ground=true;ground++;}
						if(waterTile){if(z>=0)markRow(waterRows,worldX,worldY,z,originX);water++;}
						if(structureTile){buildingTiles++;if(room<0)fallbackBuildings++;}
						DistantWorldMaterials.Material material=DistantWorldMaterials.get(name);
						if(material!=null){
							if(groundTile&&z==0)target.color(material.color());if(name.startsWith("roofs_")||name.startsWith("roof_"))target.roofColor(material.color());
							if((material.flags()&3)!=0&&(material.flags()&4)==0){target.wallColor(material.color());int priority=name.startsWith("walls_exterior_")?2:name.startsWith("walls_commercial_")?1:0;target.facade(material.north(),priority);target.facade(material.west(),priority);}
							if(material.flags()!=0){places.tile(name,worldX,worldY,z,room);shells.tile(name,material,worldX,worldY,z);}
						}
						if(!tree&&!roadTile&&!groundTile&&!waterTile&&!structureTile)unknown++;
						if(destination.size()>20_000)throw new IOException("Far terrain cell limit exceeded");
					}
				}
			}
			// For a single-cell read (size == cellSize) every footprint of the cell is kept.
			// Larger reads keep only footprints centred inside the area. Footprints in earlier
			// layers' coverage are always dropped.
			for(Footprint building:header.buildings){int centerX=(building.x0+building.x1)/2,centerY=(building.y0+building.y1)/2;if(size!=cellSize&&(centerX<originX||centerX>=maxX||centerY<originY||centerY>=maxY)||coveredBuildings.contains(new UtilityMap.Cell(Math.floorDiv(centerX,300),Math.floorDiv(centerY,300))))continue;if(buildings.size()>=50_000)throw new IOException("Building footprint limit exceeded");buildings.add(building);}
		}
		// Coverage is added after the layer is complete, so it affects only later layers.
		coveredBuildings.addAll(layer.coverage300());
		layerReachability.forEach((cell,reached)->reachability.computeIfAbsent(cell,ignored->new BitSet(cellSize*cellSize)).or(reached));
	}
	List<SurfaceRun>roads=collectRuns(roadRows,originX);
	return new AggregateResult(Map.copyOf(destination),List.copyOf(buildings),collectRuns(waterRows,originX),roads,places.finish(buildings,roads,shells),sources,ground,road,water,trees,buildingTiles,fallbackBuildings,unknown,shells);
}

/**
 * Lists, in row order, the cells of the layer that intersect [origin, max) and have files.
 */
private static List<Map.Entry<UtilityMap.Cell,UtilityMap.Fileset>> cellEntries(UtilityMap.Layer layer,int originX,int originY,int maxX,int maxY){
	ArrayList<Map.Entry<UtilityMap.Cell,UtilityMap.Fileset>>candidates=new ArrayList<>();
	for(int y=Math.floorDiv(originY,cellSize);y<=Math.floorDiv(maxY-1,cellSize);y++)for(int x=Math.floorDiv(originX,cellSize);x<=Math.floorDiv(maxX-1,cellSize);x++){
		UtilityMap.Cell cell=new UtilityMap.Cell(x,y);
		UtilityMap.Fileset files=layer.files().get(cell);
		if(files!=null)candidates.add(Map.entry(cell,files));
	}
	return candidates;
}

/**
 * Packs z into the high 32 bits and y into the low 32 bits. Example: z = 1, y = 4000 gives
 * (1<<32)|4000. The bit index is x − originX. New rows stop at maxSurfaceRows.
 */
private static void markRow(Map<Long,BitSet>target,int worldX,int worldY,int z,int originX)throws IOException{
	long key=(((long)z)<<32)|(worldY&0xffff_ffffL);
	BitSet row=target.get(key);
	if(row==null){
		if(target.size()>=maxSurfaceRows)throw new IOException("Far surface row limit exceeded");
		row=new BitSet(cellSize*8);
		target.put(key,row);
	}
	row.set(worldX-originX);
}

/**
 * Turns each row into maximal runs of set bits with an exclusive x1. Example: origin 3840 with
 * bits 3, 4, 5 and 9 gives [3843,3846) and [3849,3850). The shift and intValue restore negative z
 * and y.
 */
private static List<SurfaceRun> collectRuns(Map<Long,BitSet>rows,int originX){
	ArrayList<SurfaceRun>result=new ArrayList<>();
	for(Map.Entry<Long,BitSet>row:rows.entrySet()){
		int z=(int)(row.getKey()>>32),y=row.getKey().intValue();
		BitSet bits=row.getValue();
		for(int start=bits.nextSetBit(0);start>=0;start=bits.nextSetBit(bits.nextClearBit(start)))result.add(new SurfaceRun(originX+start,originX+bits.nextClearBit(start),y,z));
	}
	return List.copyOf(result);
}

static Header readHeader(Path header,UtilityMap.Cell cell)throws IOException{return parseHeader(header,cell,null);}

/**
 * Reads a lotheader into memory (at most 16 MiB) and validates every count. Rooms come first, with
 * rectangles in world tiles, then buildings as lists of room indices, which become shells and
 * footprints.
 */
private static Header parseHeader(Path header,UtilityMap.Cell cell,DistantWorldLoadMetrics.Session load)throws IOException{
	if(Files.size(header)>16*1024*1024)throw new IOException("Far map header exceeds 16 MiB");
	long started=System.nanoTime();
	byte[]stored=PreparationInputs.read(header);
	if(load!=null){load.sourceIo+=System.nanoTime()-started;load.sourceBytes+=stored.length;}
	try(ByteBufferInput input=new ByteBufferInput(stored)){
		// "LOTH" magic, little-endian; version 0 files start directly with the dictionary size
		int first=input.readInt(),version=first==0x48544f4c?input.readInt():first;
		if(version<0||version>1)throw new IOException("Unsupported lotheader version");
		int dictionarySize=input.readInt();
		if(dictionarySize<0||dictionarySize>1_000_000)throw new IOException("Invalid lotheader dictionary");
		String[] names=new String[dictionarySize];
		for(int index=0;index<dictionarySize;index++)names[index]=input.line();
		// Version 0 has one extra byte after the dictionary.
		if(version==0)input.readUnsignedByte();
		if(input.readInt()!=8||input.readInt()!=8)throw new IOException("Unsupported lotheader chunk dimensions");
		// Version 0 stores no minimum and an exclusive maximum. Example: a stored 8 becomes levels
		// 0..7.
		int minimumZ=version==0?0:input.readInt(),maximumZ=input.readInt()-(version==0?1:0);
		if(minimumZ<-32||maximumZ>31||maximumZ<minimumZ)throw new IOException("Invalid map height");
		int roomCount=input.readInt();
		if(roomCount<0||roomCount>100_000)throw new IOException("Invalid room count");
		ArrayList<RoomData>parsedRooms=new ArrayList<>(roomCount);
		int baseX=cell.x()*cellSize,baseY=cell.y()*cellSize;
		for(int index=0;index<roomCount;index++){
			String name=input.line();
			int z=input.readInt(),rectangleCount=input.readInt();
			if(rectangleCount<0||rectangleCount>10_000)throw new IOException("Invalid room rectangle count");
			ArrayList<int[]>rectangles=new ArrayList<>(rectangleCount);
			// Rectangles are stored relative to the cell and become world [x0,x1)×[y0,y1).
			for(int rectangle=0;rectangle<rectangleCount;rectangle++){int x0=input.readInt()+baseX,y0=input.readInt()+baseY,w=input.readInt(),h=input.readInt();if(w<=0||h<=0||w>4096||h>4096)throw new IOException("Invalid room rectangle");rectangles.add(new int[]{x0,y0,x0+w,y0+h});}
			int objects=input.readInt();
			if(objects<0||objects>1_000_000)throw new IOException("Invalid room object count");
			// Room objects are 12 bytes each and are skipped without being parsed.
			input.skip(objects*12L);
			parsedRooms.add(new RoomData(name,z,List.copyOf(rectangles)));
		}
		int buildingCount=input.readInt();
		if(buildingCount<0||buildingCount>100_000)throw new IOException("Invalid building count");
		ArrayList<Footprint>parsedBuildings=new ArrayList<>();
		ArrayList<List<RoomData>>parsedShells=new ArrayList<>();
		for(int building=0;building<buildingCount;building++){
			int buildingRoomCount=input.readInt();
			if(buildingRoomCount<0||buildingRoomCount>roomCount)throw new IOException("Invalid building room list");
			TreeMap<Integer,int[]>bounds=new TreeMap<>();
			ArrayList<RoomData>footprintRooms=new ArrayList<>();
			for(int entry=0;entry<buildingRoomCount;entry++){
				int roomIndex=input.readInt();
				if(roomIndex<0||roomIndex>=parsedRooms.size())throw new IOException("Invalid building room index");
				RoomData room=parsedRooms.get(roomIndex);
				// "emptyoutside" rooms are left out of both the shell list and the footprint
				// bounds.
				if(room.name.equalsIgnoreCase("emptyoutside"))continue;
				footprintRooms.add(room);
				// The TreeMap is keyed by z, so lastKey is the highest level with rooms.
				int[]range=bounds.computeIfAbsent(room.z,ignored->new int[]{Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE});
				for(int[]rectangle:room.rects){range[0]=Math.min(range[0],rectangle[0]);range[1]=Math.min(range[1],rectangle[1]);range[2]=Math.max(range[2],rectangle[2]);range[3]=Math.max(range[3],rectangle[3]);}
			}
			if(!bounds.isEmpty()){
				parsedShells.add(List.copyOf(footprintRooms));
				int minimumX=Integer.MAX_VALUE,minimumY=Integer.MAX_VALUE,maximumX=Integer.MIN_VALUE,maximumY=Integer.MIN_VALUE;
				for(int[]range:bounds.values()){minimumX=Math.min(minimumX,range[0]);minimumY=Math.min(minimumY,range[1]);maximumX=Math.max(maximumX,range[2]);maximumY=Math.max(maximumY,range[3]);}
				// The footprint is the union of all levels. It is kept only if the top level is
				// not below ground and the area is nonzero, and its bottom floor is always 0.
				if(bounds.lastKey()>=0&&maximumX>minimumX&&maximumY>minimumY)parsedBuildings.add(new Footprint(minimumX,minimumY,maximumX,maximumY,0,bounds.lastKey()));
			}
		}
		return new Header(names,minimumZ,maximumZ,List.copyOf(parsedBuildings),List.copyOf(parsedShells),List.copyOf(parsedRooms));
	}catch(BufferUnderflowException error){throw new IOException("Truncated lotheader",error);}
}

private static final class ByteBufferInput implements AutoCloseable{
	final ByteBuffer input;
	ByteBufferInput(byte[]stored){input=ByteBuffer.wrap(stored).order(ByteOrder.LITTLE_ENDIAN);}
	int readInt(){return input.getInt();}
	int readUnsignedByte(){return input.get()&255;}
	void skip(long amount)throws IOException{if(amount<0||amount>input.remaining())throw new IOException("Truncated lotheader records");input.position(input.position()+(int)amount);}
	/**
	 * Reads bytes up to a newline and decodes them as UTF-8. Names over 4096 bytes, or a buffer
	 * that ends without a newline, are rejected.
	 */
	String line()throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();while(input.hasRemaining()){int value=readUnsignedByte();if(value=='\n')return bytes.toString(StandardCharsets.UTF_8);if(bytes.size()>=4_096)throw new IOException("Map sprite name too long");bytes.write(value);}throw new IOException("Truncated map sprite name");}
	@Override public void close(){}
}

/**
 * Same packing as markRow's row keys. mesh unpacks it with >>32 and intValue.
 */
private static long cellKey(int x,int y){return (((long)x)<<32)|(y&0xffff_ffffL);}
/**
 * These name tests expect lower-case input. Both callers lower-case the name first.
 */
static boolean isTree(String name){return name.startsWith("vegetation_trees_")||name.startsWith("jumbo_tree_");}
static boolean isRoad(String name){return name.startsWith("blends_street_")||name.startsWith("floors_exterior_street_");}
static boolean isGround(String name){return name.startsWith("blends_natural_01")||name.startsWith("floors_exterior_natural_");}
static boolean isWater(String name){return name.startsWith("blends_natural_02_")||name.startsWith("water_")||name.startsWith("blends_water_")||name.startsWith("floors_exterior_water_");}
private static boolean isStructure(String name){return name.startsWith("walls_")||name.startsWith("roofs_")||name.startsWith("roof_");}
/**
 * Assembles the pages of one area in this order: forest, structures, shells, then ground, water
 * and roads in one builder. A single MeshBudget is shared, so all of them together stay under 48
 * MiB.
 */
static List<Page> mesh(AggregateResult aggregate,int originX,int originY)throws IOException{
	ArrayList<Page>built=new ArrayList<>();
	MeshBudget meshSource=new MeshBudget();
	built.addAll(DistantWorldForest.build(aggregate.cells,meshSource));
	for(Page page:aggregate.structures){meshSource.add(page.vertices.length*4L);built.add(page);}
	FloatBuilder builder=new FloatBuilder(meshSource);
	built.addAll(aggregate.shells.build(meshSource,aggregate.roads));
	for(Map.Entry<Long,Cell>entry:aggregate.cells.entrySet()){
		int x=(int)(entry.getKey()>>32),y=entry.getKey().intValue();
		Cell cell=entry.getValue();
		// Ground sits 0.025 below its level, roads sit on it and water 0.025 above it, which keeps
		// the coplanar surfaces in a fixed order.
		if(cell.ground)builder.quadRect(x*16,y*16,cell.groundFloor*floorHeight-.025f,(x+1)*16,(y+1)*16,cell.groundFloor*floorHeight-.025f,cell.color());
	}
	addRuns(builder,aggregate.waters,new float[]{.21f,.35f,.39f},.025f);
	addRuns(builder,aggregate.roads,new float[]{.35f,.34f,.31f},0f);
	builder.finish();
	built.addAll(builder.pages);
	return List.copyOf(built);
}

/**
 * Merges runs with identical x0, x1 and z in consecutive rows into rectangles. Example: [100,140)
 * at z 0 on rows 10, 11 and 12 becomes one strip covering y 10..13.
 */
private static void addRuns(FloatBuilder builder,List<SurfaceRun>source,float[]color,float lift)throws IOException{
	TreeMap<Integer,List<SurfaceRun>>rows=new TreeMap<>();
	for(SurfaceRun run:source)rows.computeIfAbsent(run.y,ignored->new ArrayList<>()).add(run);
	HashMap<Strip,int[]>open=new HashMap<>();
	for(Map.Entry<Integer,List<SurfaceRun>>entry:rows.entrySet()){
		int y=entry.getKey();
		HashSet<Strip>active=new HashSet<>();
		for(SurfaceRun run:entry.getValue()){
			Strip strip=new Strip(run.x0,run.x1,run.z);active.add(strip);
			int[]range=open.get(strip);
			// If a row key jumps (for example 10 to 12), the open range ends at 11 and not 12, so
			// the strip is closed and a new one is started.
			if(range!=null&&range[1]==y)range[1]=y+1;else{if(range!=null)addStrip(builder,strip,range,color,lift);open.put(strip,new int[]{y,y+1});}
		}
		for(var iterator=open.entrySet().iterator();iterator.hasNext();){
			var current=iterator.next();
			// Any open strip not present in this row ends here.
			if(!active.contains(current.getKey())){addStrip(builder,current.getKey(),current.getValue(),color,lift);iterator.remove();}
		}
	}
	for(var current:open.entrySet())addStrip(builder,current.getKey(),current.getValue(),color,lift);
}

private static void addStrip(FloatBuilder builder,Strip strip,int[]range,float[]color,float lift)throws IOException{builder.quadRect(strip.x0,range[0],strip.z*floorHeight+lift,strip.x1,range[1],strip.z*floorHeight+lift,color);}

/**
 * Counts cumulative bytes across every builder sharing it and rejects negative or over-budget
 * additions.
 */
static final class MeshBudget{
	long used;
	void add(long bytes)throws IOException{if(bytes<0||used+bytes>meshBudgetBytes)throw new IOException("Far CPU mesh budget exceeded");used+=bytes;}
}

/**
 * Collects 9-float vertex records and cuts them into pages of at most 65,536 floats, charging each
 * page to the budget.
 */
static final class FloatBuilder{
	float[]v=new float[512];
	int n;final MeshBudget budget;final int layer;final ArrayList<Page>pages=new ArrayList<>();
	FloatBuilder(MeshBudget budget){this(budget,0);}FloatBuilder(MeshBudget budget,int layer){this.budget=budget;this.layer=layer;}
	void add(float px,float py,float pz,float nx,float ny,float nz,float r,float g,float b)throws IOException{
		int vertexFloats=layer==1||layer==3?9:27;
		// Instanced layers (1 and 3) may split after any record. Other layers split only on a
		// 27-float triangle boundary. Example: at n = 65,529, which is 27·2,427, adding a triangle
		// would pass 65,536, so the page is flushed first.
		if(n+vertexFloats>1<<16&&(layer==1||layer==3||n%27==0))flush();
		// The array grows by doubling but never beyond one page, since flushing always happens
		// first.
		if(n+9>v.length)v=Arrays.copyOf(v,Math.min(1<<16,Math.max(n+9,v.length*2)));
		v[n++]=px;v[n++]=py;v[n++]=pz;v[n++]=nx;v[n++]=ny;v[n++]=nz;v[n++]=r;v[n++]=g;v[n++]=b;
	}
	void vertex(float[]point,float[]normal,float[]color)throws IOException{add(point[0],point[1],point[2],normal[0],normal[1],normal[2],color[0],color[1],color[2]);}
	void quad(float[]a,float[]b,float[]c,float[]d,float[]normal,float[]color)throws IOException{vertex(a,normal,color);vertex(b,normal,color);vertex(c,normal,color);vertex(a,normal,color);vertex(c,normal,color);vertex(d,normal,color);}
	/**
	 * Tiles the rectangle into quads of at most 32 units, facing up. Example: x from 0 to 100
	 * gives quads 32, 32, 32 and 4 wide.
	 */
	void quadRect(float x0,float y0,float z0,float x1,float y1,float z1,float[]color)throws IOException{for(float y=y0;y<y1;y+=32)for(float x=x0;x<x1;x+=32){float stripX=Math.min(x1,x+32),stripY=Math.min(y1,y+32);quad(new float[]{x,y,z0},new float[]{stripX,y,z0},new float[]{stripX,stripY,z0},new float[]{x,stripY,z0},new float[]{0,0,1},color);}}
	void box(float x0,float y0,float z0,float x1,float y1,float z1,float[]color)throws IOException{
		// Top face and four sides. There is no bottom face.
		quad(new float[]{x0,y0,z1},new float[]{x1,y0,z1},new float[]{x1,y1,z1},new float[]{x0,y1,z1},new float[]{0,0,1},color);quad(new float[]{x0,y0,z0},new float[]{x0,y0,z1},new float[]{x0,y1,z1},new float[]{x0,y1,z0},new float[]{-1,0,0},color);quad(new float[]{x1,y0,z0},new float[]{x1,y1,z0},new float[]{x1,y1,z1},new float[]{x1,y0,z1},new float[]{1,0,0},color);quad(new float[]{x0,y0,z0},new float[]{x1,y0,z0},new float[]{x1,y0,z1},new float[]{x0,y0,z1},new float[]{0,-1,0},color);quad(new float[]{x0,y1,z0},new float[]{x0,y1,z1},new float[]{x1,y1,z1},new float[]{x1,y1,z0},new float[]{0,1,0},color);
	}
	/**
	 * Two crossed vertical quads of radius 5.12, one along x and one along y.
	 */
	void tree(float x,float y,float bottom,float top,float[]color)throws IOException{float radius=5.12f;quad(new float[]{x-radius,y,bottom},new float[]{x+radius,y,bottom},new float[]{x+radius,y,top},new float[]{x-radius,y,top},new float[]{0,-1,0},color);quad(new float[]{x,y-radius,bottom},new float[]{x,y+radius,bottom},new float[]{x,y+radius,top},new float[]{x,y-radius,top},new float[]{1,0,0},color);}
	/**
	 * Copies only the filled part into a new page, then resets the fill count.
	 */
	void flush()throws IOException{if(n==0)return;long bytes=n*4L;budget.add(bytes);pages.add(new Page(Arrays.copyOf(v,n),layer));n=0;}
	void finish()throws IOException{flush();}
}

private static volatile boolean enabled=true;
/**
 * Returns true when the far world was drawn. It saves the program, VAO, array buffer and texture
 * bindings and pushes all attributes, then restores them in finally whatever the outcome.
 */
static boolean render(WorldMirror.Scene scene,Lighting.State lighting,float cameraX,float cameraY,float cameraZ,float targetX,float targetY,float targetZ,float verticalFieldOfView,boolean perspective,boolean suppressed){
	if(!isDistantVariant(requestedVariant)||suppressed)return false;
	if(!perspective){skipReason="orthographic";return false;}
	skipReason="";
	if(!error.isEmpty())return false;
	DistantWorldPower.begin();
	// Called every frame, so a decode starts as soon as a session exists.
	requestLoad();
	Session current=session;
	if(current==null)return false;
	Data resident=data;
	long renderStarted=System.nanoTime();
	int gpuQuery=-1,program=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),array=GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),buffer=GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING),activeTexture=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),texture2D;
	GL13.glActiveTexture(GL13.GL_TEXTURE0);texture2D=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);GL13.glActiveTexture(activeTexture);
	GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
	try{
		long resourceStarted=Telemetry.start();
		int resourceScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_RESOURCES);
		try{
			// A new session discards the GPU pages of the previous one before uploading.
			if(uploadedSession!=current.id){releaseGpu();uploadedSession=current.id;}
			initialize();
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			updateCoverage(scene,current.minX,current.minY);
			// Data from an older session is never uploaded.
			if(resident!=null&&resident.id==current.id)uploadPages(resident);
		}finally{Telemetry.Gpu.scopeEnd(resourceScope);Telemetry.time(Telemetry.Stage.FAR_RESOURCES,resourceStarted);}
		gpuQuery=DistantWorldGpu.begin(requestedVariant);
		Matrix4f viewProjection=new DistantWorldCachedView.View(width,height,cameraX,cameraY,cameraZ,targetX,targetY,targetZ,verticalFieldOfView).matrix(verticalFieldOfView);
		drawFrame(current,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
		// Reports whether the first cell's pages are on the GPU and whether everything is ready.
		DistantWorldLoadMetrics.uploaded(current.id,0L,resident!=null&&!resident.patches.isEmpty()&&resident.patches.getFirst().pages()<=pages.size(),uploadComplete&&DistantWorldFacades.ready()&&(current.catalog.layers().size()!=1||DistantWorldLandscape.ready()));
		renderNanos=System.nanoTime()-renderStarted;
		return true;
	}catch(Throwable thrown){
		// Records the failure, and after that render returns early. Clearing depth drops anything
		// the partial far passes wrote.
		error=describeError(thrown);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		return false;
	}finally{
		DistantWorldGpu.end(gpuQuery);
		GL30.glBindVertexArray(array);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER,buffer);
		GL20.glUseProgram(program);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);GL11.glBindTexture(GL11.GL_TEXTURE_2D,texture2D);GL13.glActiveTexture(activeTexture);
		GraphicsState.pop();
	}
}

/**
 * Draw order: overview, optional landscape buildings and groves, ground triangles (layer 0),
 * facade instances (layer 3), tree instances (layer 1), then additive lights (layer 2).
 * IOExceptions are rethrown unchecked.
 */
private static void drawFrame(Session current,Matrix4f viewProjection,WorldMirror.Scene scene,Lighting.State lighting,float cameraX,float cameraY,float cameraZ){
	boolean earlyTrees=ScenarioRendering.earlyForestMaterial()&&DistantWorldForest.earlySupported();
	DistantWorldFacades.upload();
	GL11.glEnable(GL11.GL_DEPTH_TEST);GL11.glDepthMask(true);GL11.glDepthFunc(GL11.GL_LEQUAL);GL11.glDisable(GL11.GL_BLEND);GL11.glDisable(GL11.GL_CULL_FACE);
	try{
		boolean singleLayer=current.catalog.layers().size()==1;
		long overviewStarted=Telemetry.start();
		int overviewScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_OVERVIEW);
		try{
			int overviewProgram=DistantWorldOverview.program();
			setUniforms(overviewProgram,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
			GL20.glUniform1i(GL20.glGetUniformLocation(overviewProgram,"mapOverviewEnabled"),current.catalog.layers().size()==1?1:0);
			FloatBuffer inverse=BufferUtils.createFloatBuffer(16);
			new Matrix4f(viewProjection).invert().get(inverse);
			GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(overviewProgram,"inverseViewProjection"),false,inverse);
			if(singleLayer){
				DistantWorldLandscape.parameters(overviewProgram,uploadComplete,current.minX,current.minY);
				Lighting.vector(overviewProgram,"forestShade",DistantWorldForest.canopy(lighting));
			}
			// The depth seed draws the overview into depth only, with stencil testing off, before
			// the normal overview draw.
			if(FarVisibility.drawing()&&ScenarioRendering.seedFarDepth()){
				long seedStarted=Telemetry.start();
				int seedScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_DEPTH_SEED);
				boolean stencilWasEnabled=GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
				GL11.glColorMask(false,false,false,false);GL11.glDisable(GL11.GL_STENCIL_TEST);
				try{DistantWorldOverview.draw();}finally{GL11.glColorMask(true,true,true,true);if(stencilWasEnabled)GL11.glEnable(GL11.GL_STENCIL_TEST);Telemetry.Gpu.scopeEnd(seedScope);Telemetry.time(Telemetry.Stage.FAR_DEPTH_SEED,seedStarted);}
			}
			DistantWorldOverview.draw();
		}finally{Telemetry.Gpu.scopeEnd(overviewScope);Telemetry.time(Telemetry.Stage.FAR_OVERVIEW,overviewStarted);}
		// Landscape buildings and groves are drawn only for single-layer catalogs. They also
		// require either that the detailed pages do not cover the camera out to the atmosphere
		// range, or that forest mass mode is on.
		if(singleLayer&&DistantWorldLandscape.available()&&(!DistantWorldDetail.covers(cameraX,cameraY,WorldAtmosphere.range())||ScenarioRendering.forestMass())){
			long landscapeStarted=Telemetry.start();int landscapeScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_BUILDINGS);
			try{
				DistantWorldLandscape.upload();
				int program=DistantWorldLandscape.buildings();
				setUniforms(program,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
				DistantWorldLandscape.parameters(program,uploadComplete,current.minX,current.minY);
				DistantWorldLandscape.drawBuildings();
			}finally{Telemetry.Gpu.scopeEnd(landscapeScope);Telemetry.time(Telemetry.Stage.FAR_BUILDINGS,landscapeStarted);}
			long groveStarted=Telemetry.start();int groveScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_GROVES);
			try{
				// Early trees lay down grove depth first, then draw colour with depth writes off,
				// relying on the LEQUAL test.
				if(earlyTrees){
					long groveDepthStarted=Telemetry.start();
					int groveDepthScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_GROVE_DEPTH);
					GL11.glColorMask(false,false,false,false);
					try{
						int depth=DistantWorldForest.depthGroves();
						setUniforms(depth,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
						DistantWorldLandscape.parameters(depth,uploadComplete,current.minX,current.minY);
						DistantWorldLandscape.drawGroves();
					}finally{GL11.glColorMask(true,true,true,true);Telemetry.Gpu.scopeEnd(groveDepthScope);Telemetry.time(Telemetry.Stage.FAR_GROVE_DEPTH,groveDepthStarted);}
				}
				int groves=earlyTrees?DistantWorldForest.earlyGroves():ScenarioRendering.forestMass()?DistantWorldForest.massGroves():DistantWorldForest.groves();
				setUniforms(groves,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);DistantWorldLandscape.parameters(groves,uploadComplete,current.minX,current.minY);
				if(earlyTrees)GL11.glDepthMask(false);
				try{DistantWorldLandscape.drawGroves();}finally{if(earlyTrees)GL11.glDepthMask(true);}
			}finally{Telemetry.Gpu.scopeEnd(groveScope);Telemetry.time(Telemetry.Stage.FAR_GROVES,groveStarted);}
		}
		long atlasStarted=Telemetry.start();int atlasScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_GROUND);
		try{
			setUniforms(program,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
			for(int index=0;index<pages.size();index++){PageGpu page=pages.get(index);if(page.layer!=0||!isVisible(page))continue;DistantWorldDetail.page(program,index);GL30.glBindVertexArray(page.vao);GL11.glDrawArrays(GL11.GL_TRIANGLES,0,page.vertices);}
		}finally{Telemetry.Gpu.scopeEnd(atlasScope);Telemetry.time(Telemetry.Stage.FAR_GROUND,atlasStarted);}
		long facadeStarted=Telemetry.start();int facadeScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_FACADES);
		try{
			int facadeProgram=DistantWorldFacades.program();setUniforms(facadeProgram,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
			// Each facade page is a 4-vertex strip instanced once per vertex record.
			for(int index=0;index<pages.size();index++){PageGpu page=pages.get(index);if(page.layer!=3||!isVisible(page))continue;DistantWorldDetail.page(facadeProgram,index);GL30.glBindVertexArray(page.vao);GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP,0,4,page.vertices);}
		}finally{Telemetry.Gpu.scopeEnd(facadeScope);Telemetry.time(Telemetry.Stage.FAR_FACADES,facadeStarted);}
		long imposterStarted=Telemetry.start();int imposterScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_TREES);
		try{
			// The optional tree depth prepass also runs whenever early trees are in use.
			if(ScenarioRendering.farTreeDepth()||earlyTrees){
				long treeDepthStarted=Telemetry.start();
				int treeDepthScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_TREE_DEPTH);
				int query=FragmentWork.farTrees(true);
				GL11.glColorMask(false,false,false,false);
				try{
					int depth=DistantWorldForest.depth();
					setUniforms(depth,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
					drawInstancedPages(depth);
				}finally{FragmentWork.farTreesEnd(query);GL11.glColorMask(true,true,true,true);Telemetry.Gpu.scopeEnd(treeDepthScope);Telemetry.time(Telemetry.Stage.FAR_TREE_DEPTH,treeDepthStarted);}
			}
			int treeProgram=earlyTrees?DistantWorldForest.early():ScenarioRendering.forestMass()?DistantWorldForest.mass():DistantWorldForest.program();
			setUniforms(treeProgram,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
			if(ScenarioRendering.forestMass())DistantWorldLandscape.parameters(treeProgram,uploadComplete,current.minX,current.minY);
			if(earlyTrees)GL11.glDepthMask(false);
			int query=FragmentWork.farTrees(false,earlyTrees);
			if(query>=0)logForestState(treeProgram,earlyTrees);
			try{drawInstancedPages(treeProgram);}finally{FragmentWork.farTreesEnd(query);if(earlyTrees)GL11.glDepthMask(true);}
		}finally{Telemetry.Gpu.scopeEnd(imposterScope);Telemetry.time(Telemetry.Stage.FAR_TREES,imposterStarted);}
		long pointStarted=Telemetry.start();int pointScope=Telemetry.Gpu.scope(Telemetry.Stage.FAR_LIGHTS);
		try{
			setUniforms(program,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);
			// Lights add colour without writing depth, so they brighten surfaces already drawn and
			// never hide one another.
			GL11.glEnable(GL11.GL_BLEND);GL14.glBlendEquation(GL14.GL_FUNC_ADD);GL11.glBlendFunc(GL11.GL_ONE,GL11.GL_ONE);GL11.glDepthMask(false);
			for(int index=0;index<pages.size();index++){PageGpu page=pages.get(index);if(page.layer!=2||!isVisible(page))continue;DistantWorldDetail.page(program,index);GL30.glBindVertexArray(page.vao);GL11.glDrawArrays(GL11.GL_TRIANGLES,0,page.vertices);}
			if(DistantIndexedLamps.enabled()){
				int lampProgram=DistantIndexedLamps.program();setUniforms(lampProgram,viewProjection,scene,lighting,cameraX,cameraY,cameraZ);GL20.glUniform1i(GL20.glGetUniformLocation(lampProgram,"detailSurface"),0);
				if(LampIndexedLighting.distantState().night())DistantIndexedLamps.receivers(lampProgram,viewProjection);DistantIndexedLamps.draw(lampProgram,cameraX,cameraY);
			}
		}finally{Telemetry.Gpu.scopeEnd(pointScope);Telemetry.time(Telemetry.Stage.FAR_LIGHTS,pointStarted);}
		// Restores the depth writes and blending that the light pass changed.
		GL11.glDepthMask(true);GL11.glDisable(GL11.GL_BLEND);
	}catch(IOException error){throw new UncheckedIOException(error);}
}

/**
 * The last program logged, so forest state is reported once each time the program changes.
 */
private static int lastDiagnosticProgram;

/**
 * Emits one diagnostic event with the forest program's uniforms, its texture bindings on units 0
 * and 7, the framebuffer and the depth state, and restores the active texture unit.
 */
private static void logForestState(int program,boolean earlyTests){
	if(!ScenarioDiagnostics.controlled()||!ScenarioDiagnostics.active()||lastDiagnosticProgram==program)return;
	lastDiagnosticProgram=program;
	int rangeLocation=GL20.glGetUniformLocation(program,"forestDiagnosticRange");
	String range="N/A";
	if(rangeLocation>=0){
		FloatBuffer values=BufferUtils.createFloatBuffer(2);
		GL20.glGetUniformfv(program,rangeLocation,values);
		range=values.get(0)+":"+values.get(1);
	}
	int activeTexture=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
	GL13.glActiveTexture(GL13.GL_TEXTURE0);
	int boundTexture=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
	GL13.glActiveTexture(GL13.GL_TEXTURE0+7);
	int ageTextureBinding=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
	GL13.glActiveTexture(activeTexture);
	ScenarioDiagnostics.event("forest-draw-state","program="+program+" current="+GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)+" earlyTests="+earlyTests+" earlyCoverage="+uniformInt(program,"earlyLiveCoverage")+" range="+range+" coverageSampler="+uniformInt(program,"coverageMask")+" coverageTexture="+boundTexture+" agesSampler="+uniformInt(program,"streamAges")+" agesTexture="+ageTextureBinding+" target="+GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)+" depthFunc="+GL11.glGetInteger(GL11.GL_DEPTH_FUNC)+" depthWrite="+GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
}

/**
 * Reports "N/A" when the uniform does not exist in the program.
 */
private static String uniformInt(int program,String name){
	int location=GL20.glGetUniformLocation(program,name);
	return location>=0?Integer.toString(GL20.glGetUniformi(program,location)):"N/A";
}

/**
 * Draws every visible layer-1 page as 4-vertex strips instanced once per vertex record.
 */
private static void drawInstancedPages(int program){
	for(int index=0;index<pages.size();index++){
		PageGpu page=pages.get(index);
		if(page.layer!=1||!isVisible(page))continue;
		DistantWorldDetail.page(program,index);GL30.glBindVertexArray(page.vao);GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP,0,4,page.vertices);
	}
}

/**
 * Also makes the program current, and setUniforms depends on that for every glUniform call that
 * follows.
 */
static void forestParameters(int program){
	GL20.glUseProgram(program);
	GL20.glUniform1f(GL20.glGetUniformLocation(program,"forestViewportHeight"),ScenarioRendering.forestViewportHeight());
	GL20.glUniform1i(GL20.glGetUniformLocation(program,"earlyLiveCoverage"),ScenarioRendering.earlyForestCoverage()?1:0);
	GL20.glUniform2f(GL20.glGetUniformLocation(program,"forestDiagnosticRange"),ScenarioRendering.forestRangeMin(),ScenarioRendering.forestRangeMax());
}

/**
 * Loads every shared uniform for one far pass and binds the coverage texture to unit 0 as
 * "coverageMask". Detail uploads are enabled only for the world, tree and facade programs.
 */
private static void setUniforms(int program,Matrix4f viewProjection,WorldMirror.Scene scene,Lighting.State lighting,float cameraX,float cameraY,float cameraZ){
	forestParameters(program);
	GL20.glUniform1i(GL20.glGetUniformLocation(program,"indexedLamps"),DistantIndexedLamps.enabled()?1:0);
	DistantWorldTransition.upload(program,scene,scene!=null);
	WorldWarp.upload(program,0f,0f);
	WorldAtmosphere.uploadWorld(program,lighting,cameraX,cameraY,cameraZ,true,15);
	DistantWorldPower.upload(program);DistantWorldObserved.upload(program);DistantWorldFacades.parameters(program);DistantWorldDetail.upload(program,program==DistantWorld.program||DistantWorldForest.isTreeProgram(program)||program==DistantWorldFacades.programId());
	Lighting.vector(program,"secondaryLight",lighting.secondaryDirect());Lighting.vector(program,"secondaryDirection",lighting.secondaryDirection());
	FloatBuffer matrix=BufferUtils.createFloatBuffer(16);viewProjection.get(matrix);
	GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program,"viewProjection"),false,matrix);
	GL20.glUniform3f(GL20.glGetUniformLocation(program,"cameraOrigin"),cameraX,cameraY,cameraZ);
	GL20.glUniform2i(GL20.glGetUniformLocation(program,"coverageOrigin"),coverageOriginX,coverageOriginY);
	GL20.glUniform2i(GL20.glGetUniformLocation(program,"coverageSize"),cellSize,cellSize);
	GL20.glUniform3f(GL20.glGetUniformLocation(program,"ambientLight"),lighting.ambient().x,lighting.ambient().y,lighting.ambient().z);
	GL20.glUniform3f(GL20.glGetUniformLocation(program,"sunLight"),lighting.direct().x,lighting.direct().y,lighting.direct().z);
	GL20.glUniform3f(GL20.glGetUniformLocation(program,"sunDirection"),lighting.direction().x,lighting.direction().y,lighting.direction().z);
	GL20.glUniform3f(GL20.glGetUniformLocation(program,"skyColor"),lighting.sky().x,lighting.sky().y,lighting.sky().z);
	// Example: daylight 0.05 gives 1, 0.225 gives 0.5, and 0.40 or more gives 0.
	GL20.glUniform1f(GL20.glGetUniformLocation(program,"nightAmount"),Math.max(0f,Math.min(1f,(0.40f-lighting.daylight())/0.35f)));
	GL13.glActiveTexture(GL13.GL_TEXTURE0);GL11.glBindTexture(GL11.GL_TEXTURE_2D,coverageTexture);
	GL20.glUniform1i(GL20.glGetUniformLocation(program,"coverageMask"),0);
}

/**
 * Runs once, marked by a nonzero program. The coverage texture is a 256×256 single-channel mask
 * with nearest filtering and no initial data.
 */
private static void initialize()throws Exception{
	if(program!=0)return;
	program=link(shader("distant_world.vert"),shader("distant_world.frag"));
	coverageTexture=GL11.glGenTextures();GL11.glBindTexture(GL11.GL_TEXTURE_2D,coverageTexture);GL11.glTexImage2D(GL11.GL_TEXTURE_2D,0,GL30.GL_R8,cellSize,cellSize,0,GL11.GL_RED,GL11.GL_UNSIGNED_BYTE,(ByteBuffer)null);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,GL11.GL_NEAREST);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,GL11.GL_NEAREST);
}

/**
 * Inlines the include markers. The common include brings in the air source followed by the common
 * source.
 */
static String shader(String name)throws IOException{
	String shader=resource(name);
	shader=shader.replace("#include \"distant_common.glsl\"",resource("distant_air.glsl")+"\n"+resource("distant_common.glsl"));
	shader=shader.replace("#include \"distant_observed.glsl\"",resource("distant_observed.glsl"));
	shader=shader.replace("#include \"distant_curve.glsl\"",resource("distant_curve.glsl"));
	return shader;
}

private static String worldWarpSource()throws IOException{
	try{
		return Renderer.source("world_warp.glsl");
	}catch(Exception error){
		throw new IOException(error);
	}
}

/**
 * Loads a UTF-8 resource from /distant-world/ and replaces the fog and world_warp markers with
 * renderer sources. A missing resource fails with an IOException.
 */
static String resource(String name)throws IOException{
	try(InputStream input=DistantWorld.class.getResourceAsStream("/distant-world/"+name)){
		if(input==null)throw new IOException("Missing distant-world resource "+name);
		String shader=new String(input.readAllBytes(),StandardCharsets.UTF_8);
		if(shader.contains("#include fog")){
			try{
				shader=shader.replace("#include fog",Renderer.source("fog.glsl"));
			}catch(Exception error){
				throw new IOException(error);
			}
		}
		if(shader.contains("#include world_warp"))shader=shader.replace("#include world_warp",worldWarpSource());
		return shader;
	}
}

/**
 * Binds the five attribute names to fixed locations before linking, matching the VAO layout. The
 * shaders are deleted in every case, and the program is deleted if linking fails.
 */
static int link(String vertexSource,String fragmentSource)throws IOException{
	int vertex=0,fragment=0,linked=0;
	try{
		vertex=compileShader(GL20.GL_VERTEX_SHADER,vertexSource);
		fragment=compileShader(GL20.GL_FRAGMENT_SHADER,fragmentSource);
		linked=GL20.glCreateProgram();GL20.glAttachShader(linked,vertex);GL20.glAttachShader(linked,fragment);
		GL20.glBindAttribLocation(linked,0,"position");GL20.glBindAttribLocation(linked,1,"normal");GL20.glBindAttribLocation(linked,2,"color");GL20.glBindAttribLocation(linked,3,"lampProfile");GL20.glBindAttribLocation(linked,4,"lampControl");GL20.glLinkProgram(linked);
		if(GL20.glGetProgrami(linked,GL20.GL_LINK_STATUS)==0)throw new IOException("Far shader link: "+GL20.glGetProgramInfoLog(linked));
		return linked;
	}catch(IOException|RuntimeException error){
		if(linked!=0)GL20.glDeleteProgram(linked);
		throw error;
	}finally{
		if(vertex!=0)GL20.glDeleteShader(vertex);
		if(fragment!=0)GL20.glDeleteShader(fragment);
	}
}

/**
 * The source goes through GraphicsCapabilities.shader before compiling. On failure the shader is
 * deleted and the log is thrown.
 */
private static int compileShader(int type,String source)throws IOException{
	int shader=GL20.glCreateShader(type);
	GL20.glShaderSource(shader,GraphicsCapabilities.shader(source));
	GL20.glCompileShader(shader);
	if(GL20.glGetShaderi(shader,GL20.GL_COMPILE_STATUS)==0){
		String log=GL20.glGetShaderInfoLog(shader);
		GL20.glDeleteShader(shader);
		throw new IOException("Far shader compile: "+log);
	}
	return shader;
}

/**
 * Marks each key that falls inside the size×size grid with 255. Keys outside the grid are ignored.
 */
static byte[] coverageMask(Set<WorldStream.Key> covered,int originX,int originY,int size){
	byte[]mask=new byte[size*size];
	for(WorldStream.Key key:covered){
		int x=key.x()-originX,y=key.y()-originY;
		if(x>=0&&x<size&&y>=0&&y<size)mask[y*size+x]=(byte)255;
	}
	return mask;
}

static boolean covered(byte[]mask,int originX,int originY,int size,int x,int y){
	int cellX=x-originX,cellY=y-originY;
	return cellX>=0&&cellX<size&&cellY>=0&&cellY<size&&mask[cellY*size+cellX]!=0;
}

/**
 * lastVertices is compared by identity, so an unchanged scene array skips the coverage check
 * entirely.
 */
private static Object lastVertices;private static Set<WorldStream.Key> coveredKeys;
/**
 * The mask is indexed in 8-tile chunks: origin 3840 gives 480, and 256 chunks span the 2048-tile
 * window. The texture is updated only when the covered set actually changes.
 */
private static void updateCoverage(WorldMirror.Scene scene,int originX,int originY){
	float[]vertices=scene.vertices();if(lastVertices==vertices)return;
	Set<WorldStream.Key>current=StreamFade.covered(scene);
	if(current.equals(coveredKeys)){lastVertices=vertices;return;}
	int mapOriginX=Math.floorDiv(originX,8),mapOriginY=Math.floorDiv(originY,8);
	byte[]mask=coverageMask(current,mapOriginX,mapOriginY,cellSize);
	coverageOriginX=mapOriginX;coverageOriginY=mapOriginY;
	ByteBuffer update=BufferUtils.createByteBuffer(mask.length);update.put(mask).flip();
	// The revision counter and the transition notice tell later consumers that the mask changed.
	GL11.glBindTexture(GL11.GL_TEXTURE_2D,coverageTexture);GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D,0,0,0,cellSize,cellSize,GL11.GL_RED,GL11.GL_UNSIGNED_BYTE,update);lastVertices=vertices;coveredKeys=current;coverageRevision++;DistantWorldTransition.changed();
}

/**
 * Prepared sessions upload every page in one call. Others upload at most 4 pages and 512 KiB per
 * frame within the 48 MiB GPU cap. Example: 256 KiB pages go up two per frame.
 */
private static void uploadPages(Data resident){
	long started=System.nanoTime();
	boolean instant=resident.id==preparedSession;
	long budget=instant?Long.MAX_VALUE:512<<10;
	int submitted=0;
	while(pages.size()<resident.pages.size()&&(instant||submitted<4)){
		Page source=resident.pages.get(pages.size());
		long bytes=source.vertices.length*4L;
		if(bytes>budget||!instant&&gpuBytes+bytes>meshBudgetBytes)break;
		int vao=GL30.glGenVertexArrays(),buffer=GL15.glGenBuffers();
		GL30.glBindVertexArray(vao);GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER,buffer);
		FloatBuffer vertices=BufferUtils.createFloatBuffer(source.vertices.length);vertices.put(source.vertices).flip();
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER,vertices,GL15.GL_STATIC_DRAW);
		GL20.glEnableVertexAttribArray(0);GL20.glVertexAttribPointer(0,3,GL11.GL_FLOAT,false,9*4,0L);
		GL20.glEnableVertexAttribArray(1);GL20.glVertexAttribPointer(1,3,GL11.GL_FLOAT,false,9*4,3*4L);
		GL20.glEnableVertexAttribArray(2);GL20.glVertexAttribPointer(2,3,GL11.GL_FLOAT,false,9*4,6*4L);
		// layers 1 and 3 are drawn instanced, one instance per vertex record
		if(source.layer==1||source.layer==3)for(int i=0;i<3;i++)GL33.glVertexAttribDivisor(i,1);
		pages.add(new PageGpu(buffer,vao,source.vertices.length/9,bytes,source.layer,source.bounds));
		gpuBytes+=bytes;budget-=bytes;submitted++;
	}
	uploadedPages=pages.size();
	uploadedGpuBytes=gpuBytes;
	// Complete only when the data is final and every page has been uploaded.
	uploadComplete=resident.complete&&pages.size()==resident.pages.size();
	DistantWorldDetail.update(resident.patches,pages.size(),resident.minTileX,resident.minTileY,instant);
	uploadNanos=System.nanoTime()-started;
	if(submitted>0)DistantWorldLoadMetrics.uploaded(resident.id,uploadNanos,!resident.patches.isEmpty()&&resident.patches.getFirst().pages()<=pages.size(),false);
}

/**
 * Nothing to wait for when the far world is off or skipped as orthographic. Otherwise this
 * requests a load and reports upload and resource readiness.
 */
static boolean ready(){
	if(!selected()||"orthographic".equals(skipReason))return true;
	requestLoad();
	if(!error.isEmpty())return false;
	Data current=data;
	return current!=null&&uploadComplete&&uploadedSession==current.id&&(session==null||session.catalog.layers().size()!=1||DistantWorldLandscape.ready())&&DistantWorldFacades.ready();
}

/**
 * Errors are reported only while a distant variant is selected.
 */
static String failure(){return selected()?error:"";}

static Map<String,Object> manualState(){
	Data current = data;
	Session currentSession = session;
	LinkedHashMap<String,Object> state = new LinkedHashMap<>();
	state.put("active", requestedVariant);
	state.put("error", error);
	state.put("skip", skipReason);
	state.put("ready", current != null && uploadComplete && uploadedSession == current.id);
	state.put("pages", uploadedPages);
	state.put("totalPages", current == null ? 0 : current.pages.size());
	state.put("cpuMiB", current == null ? 0.0 : current.cpuBytes / 1_048_576.0);
	state.put("gpuMiB", uploadedGpuBytes / 1_048_576.0);
	// Reports the full 2048-tile window of the session.
	state.put("area", currentSession == null ? "Enter 3D to prepare the map area"
		: currentSession.minX + ", " + currentSession.minY + " -> " + (currentSession.minX + 2048) + ", " + (currentSession.minY + 2048));
	return state;
}

/**
 * The error is converted to a token so that the space-separated key=value list stays parseable.
 */
static String diagnostics(){
	Data current=data;
	return " farTransition="+requestedVariant.equals("distant_transition")+
		" farCoverageRevision="+coverageRevision+
		" farVariant="+requestedVariant+
		" farReady="+uploadComplete+
		" farSkip="+skipReason+
		" farError="+toToken(error)+
		" farSources="+(current==null?0:current.sources)+
		" farGround="+(current==null?0:current.ground)+
		" farRoad="+(current==null?0:current.road)+
		" farWater="+(current==null?0:current.water)+
		" farTrees="+(current==null?0:current.trees)+
		" farBuildings="+(current==null?0:current.buildings)+
		" farFallbackBuildings="+(current==null?0:current.fallbackBuildings)+
		" farUnknown="+(current==null?0:current.unknown)+
		" farCpuBytes="+(current==null?0L:current.cpuBytes)+
		" farGpuBytes="+uploadedGpuBytes+
		" farPages="+uploadedPages+"/"+(current==null?0:current.pages.size())+
		" farDecodeUs="+decodeNanos/1_000+
		" farUploadUs="+uploadNanos/1_000+
		" farRenderUs="+renderNanos/1_000+
		DistantWorldCachedView.diagnostics()+
		DistantWorldGpu.diagnostics()+
		DistantWorldFacades.diagnostics()+
		DistantWorldLoadMetrics.diagnostics();
}

/**
 * Deletes every far GL object. Clearing uploadedSession forces the next render to upload all pages
 * again.
 */
static void resetGL(){
	DistantWorldLandscape.reset();
	releaseAll();uploadedSession=-1L;uploadComplete=false;uploadedPages=0;uploadedGpuBytes=0;
}

/**
 * Frees the page VAOs and buffers and forgets the coverage cache, so the next frame rebuilds the
 * mask.
 */
private static void releaseGpu(){
	DistantWorldDetail.reset();DistantWorldCachedView.invalidate();coveredKeys=null;lastVertices=null;
	for(PageGpu page:pages){GL30.glDeleteVertexArrays(page.vao);GL15.glDeleteBuffers(page.buffer);}
	pages.clear();gpuBytes=0;uploadedPages=0;uploadedGpuBytes=0;uploadComplete=false;
}

/**
 * Also resets the helper renderers and deletes the program and coverage texture, so initialize
 * creates them again.
 */
private static void releaseAll(){
	releaseGpu();
	DistantIndexedLamps.reset();DistantWorldFacades.reset();DistantWorldObserved.resetGL();DistantWorldForest.reset();DistantWorldOverview.reset();DistantWorldGpu.reset();DistantWorldCachedView.reset();
	if(program!=0)GL20.glDeleteProgram(program);
	if(coverageTexture!=0)GL11.glDeleteTextures(coverageTexture);
	coverageTexture=0;program=0;
}


/**
 * Replaces spaces and line breaks with underscores so that the text reads as one token.
 */
private static String toToken(String text){
	return text==null?"":text.replace(' ','_').replace('\n','_').replace('\r','_');
}

/**
 * Falls back to the exception's class name when it has no message.
 */
private static String describeError(Throwable thrown){
	String message=thrown.getMessage();
	return toToken(message==null?thrown.getClass().getSimpleName():message);
}

private DistantWorld(){}
}
