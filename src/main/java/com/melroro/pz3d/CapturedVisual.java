/*
 * Records the geometry captured for one model and, once its pending model becomes resident, swaps
 * that geometry for the model's placement. Picture snapshots each geometry list. A Builder wraps a
 * Picture in Selections so that several captured models can queue identity-based removals and
 * additions before freeze yields the new Picture. Each CapturedVisual is configured through its
 * fluent setters, poll resolves the placement and optional ground cutout, and apply writes
 * removals, additions, highlights and hit replacements into the builder.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model that, once resolved, replaces the geometry captured in its picture.
 */
final class CapturedVisual implements CapturedModel{
    /** Geometry captured from the world stream for one model. */
    record Picture(List<Geometry.Box>walls,List<Ground.Quad>props,List<WorldProps.Prop>models,List<Vegetation.Trunk>trees,List<UtilityWires.Rod>rods,List<ModelAsset.Placement>assets,List<FurnitureSubsystem.Part>furniture,List<WorldHit>targets,List<Geometry.Box>floors,List<Ground.Tile>tiles,List<Ground.Face>faces,List<Roofs.Tile>roofs,Map<GroundCutout.Cell,float[]>cuts){
        /**
         * The shorter constructors fill the omitted lists with empty lists and cuts with an empty
         * map.
         */
        Picture(List<Geometry.Box>walls,List<Ground.Quad>props,List<WorldProps.Prop>models,List<Vegetation.Trunk>trees,List<UtilityWires.Rod>rods,List<ModelAsset.Placement>assets,List<FurnitureSubsystem.Part>furniture,List<WorldHit>targets){this(walls,props,models,trees,rods,assets,furniture,targets,List.of(),List.of(),List.of(),List.of());}
        Picture(List<Geometry.Box>walls,List<Ground.Quad>props,List<WorldProps.Prop>models,List<Vegetation.Trunk>trees,List<UtilityWires.Rod>rods,List<ModelAsset.Placement>assets,List<FurnitureSubsystem.Part>furniture,List<WorldHit>targets,List<Geometry.Box>floors,List<Ground.Tile>tiles,List<Ground.Face>faces,List<Roofs.Tile>roofs){this(walls,props,models,trees,rods,assets,furniture,targets,floors,tiles,faces,roofs,Map.of());}
        /**
         * Every list and the map are copied into unmodifiable form, so later changes to the
         * caller's collections do not reach the picture.
         */
        Picture(List<Geometry.Box>walls,List<Ground.Quad>props,List<WorldProps.Prop>models,List<Vegetation.Trunk>trees,List<UtilityWires.Rod>rods,List<ModelAsset.Placement>assets,List<FurnitureSubsystem.Part>furniture,List<WorldHit>targets,List<Geometry.Box>floors,List<Ground.Tile>tiles,List<Ground.Face>faces,List<Roofs.Tile>roofs,Map<GroundCutout.Cell,float[]>cuts){this.walls=List.copyOf(walls);this.props=List.copyOf(props);this.models=List.copyOf(models);this.trees=List.copyOf(trees);this.rods=List.copyOf(rods);this.assets=List.copyOf(assets);this.furniture=List.copyOf(furniture);this.targets=List.copyOf(targets);this.floors=List.copyOf(floors);this.tiles=List.copyOf(tiles);this.faces=List.copyOf(faces);this.roofs=List.copyOf(roofs);this.cuts=Map.copyOf(cuts);}
        static Picture surface(List<Geometry.Box>walls,List<Geometry.Box>floors,List<Ground.Tile>tiles,List<Roofs.Tile>roofs){return new Picture(walls,List.of(),List.of(),List.of(),List.of(),List.of(),List.of(),List.of(),floors,tiles,List.of(),roofs);}
        static Picture of(WorldStream.Chunk chunk,List<WorldProps.Prop>models){return new Picture(chunk.walls(),chunk.props(),models,chunk.trunks(),chunk.wires(),chunk.assets(),chunk.furniture(),chunk.targets(),chunk.floors(),chunk.tiles(),chunk.faces(),chunk.roofs());}
    }
    /** Collects the removals, additions and highlight changes applied by captured models. */
    static final class Builder{
        /**
         * Each Selection wraps the matching picture list; targets stays a plain list because hits
         * are changed through highlights and replacements, not removed.
         */
        final Selection<Geometry.Box>walls;final Selection<Ground.Quad>props;final Selection<WorldProps.Prop>models;final Selection<Vegetation.Trunk>trees;final Selection<UtilityWires.Rod>rods;final Selection<ModelAsset.Placement>assets;final Selection<FurnitureSubsystem.Part>furniture;final List<WorldHit>targets;final Selection<Geometry.Box>floors;final Selection<Ground.Tile>tiles;final Selection<Ground.Face>faces;final Selection<Roofs.Tile>roofs;
        final IdentityHashMap<WorldHit,ObjectHighlight.Visual>highlights=new IdentityHashMap<>();
        final IdentityHashMap<WorldHit,WorldHit>replacements=new IdentityHashMap<>();
        /**
         * Maps each captured furniture part to the part at the same index in the constructor's
         * furniture list, which is the list actually frozen.
         */
        final IdentityHashMap<FurnitureSubsystem.Part,FurnitureSubsystem.Part>originalFurniture=new IdentityHashMap<>();
        final IdentityHashMap<FurnitureSubsystem.Part,Set<FurnitureSubsystem.Picture>>removedPictures=new IdentityHashMap<>();
        private Map<GroundCutout.Cell,float[]>cutMap;
        /**
         * Cells key on truncated x and y plus z, and a second coverage for the same cell is
         * combined with the first through GroundCutout.intersect.
         */
        void cut(float x,float y,float z,float[]coverage){if(cutMap==null)cutMap=new HashMap<>();cutMap.merge(new GroundCutout.Cell((int)x,(int)y,z),coverage,GroundCutout::intersect);}
        /**
         * furniture must be no longer than picture.furniture or the index loop throws; the cuts
         * are copied into a HashMap because the picture's map is unmodifiable and cut merges into
         * it.
         */
        Builder(Picture picture,List<FurnitureSubsystem.Part>furniture){walls=new Selection<>(picture.walls);props=new Selection<>(picture.props);models=new Selection<>(picture.models);trees=new Selection<>(picture.trees);rods=new Selection<>(picture.rods);assets=new Selection<>(picture.assets);this.furniture=new Selection<>(furniture);targets=picture.targets;floors=new Selection<>(picture.floors);tiles=new Selection<>(picture.tiles);faces=new Selection<>(picture.faces);roofs=new Selection<>(picture.roofs);for(int i=0;i<furniture.size();i++)originalFurniture.put(picture.furniture.get(i),furniture.get(i));if(!picture.cuts.isEmpty())cutMap=new HashMap<>(picture.cuts);}
        /**
         * Parts with removed pictures are rebuilt without them. Targets are remapped only when
         * some highlight or replacement exists: the replacement comes first, then the highlight
         * stored under the original hit is applied to it.
         */
        Picture freeze(){List<FurnitureSubsystem.Part>freeze=furniture.freeze();if(!removedPictures.isEmpty())freeze=freeze.stream().map(part->{var removed=removedPictures.get(part);return removed==null?part:part.pictures(part.pictures().stream().filter(picture->!removed.contains(picture)).toList());}).toList();return new Picture(walls.freeze(),props.freeze(),models.freeze(),trees.freeze(),rods.freeze(),assets.freeze(),freeze,highlights.isEmpty()&&replacements.isEmpty()?targets:targets.stream().map(hit->{var replacement=replacements.getOrDefault(hit,hit);return highlights.containsKey(hit)?replacement.highlight(highlights.get(hit)):replacement;}).toList(),floors.freeze(),tiles.freeze(),faces.freeze(),roofs.freeze(),cutMap==null?Map.of():cutMap);}
    }
    /** A source list with identity-based removals and appended additions. */
    static final class Selection<T>{
        /**
         * removed and added stay null until first used, so freeze can return the source list
         * itself when nothing was queued.
         */
        final List<T>source;Set<T>removed;List<T>added;
        Selection(List<T>source){this.source=source;}
        /**
         * Removal matches by reference, so an equal but distinct item stays.
         */
        void remove(List<T>items){if(items.isEmpty())return;if(removed==null)removed=Collections.newSetFromMap(new IdentityHashMap<>());removed.addAll(items);}
        void add(List<T>items){if(items.isEmpty())return;if(added==null)added=new ArrayList<>();added.addAll(items);}
        /**
         * Removals also filter added items whatever the call order: source [a,b], remove [b], add
         * [c,b] freezes to [a,c].
         */
        List<T>freeze(){if(removed==null&&added==null)return source;ArrayList<T>out=new ArrayList<>(source.size());for(T item:source)if(removed==null||!removed.contains(item))out.add(item);if(added!=null)for(T item:added)if(removed==null||!removed.contains(item))out.add(item);return List.copyOf(out);}
    }

    private final VisualPacks.Pending pending;
    private final float posX,posY,posZ;
    private final Picture picture;
    private final List<Ground.Quad>layerQuads;
    private final List<ModelAsset.Placement>baseAssets;
    private final List<Roofs.Tile>roofTiles;
    /** Boundary applied to the emitted placement; null leaves it unbounded. */
    private final Geometry.Boundary boundary;
    /** Faces shown in this model's highlight. */
    private final List<Ground.Face>faces;
    /** Replace each target's box and model with the first emitted placement. */
    private final boolean replaceHits;
    private ModelAsset asset;
    private float[]cutCoverage;
    /**
     * Stays null when groundCut finds no matching cell, and then poll computes no cutout.
     */
    private ModelBinding.Cell cell;

    /** Select the bound cell for the given tile, used to compute a ground cutout once resolved. */
    CapturedVisual groundCut(String tile){
        // Finds the binding keyed by the pending binding's asset and takes its first cell whose
        // tile equals the argument; with no card or no match the cell is left unchanged.
        if(pending.card()!=null)for(var binding:pending.card().bindings())if(binding.key().equals(pending.binding().asset()))for(var candidate:binding.cells())if(candidate.tile().equals(tile)){cell=candidate;return this;}
        return this;
    }

    private MaterialEmission.Key emissionKey;
    private FixtureShadow.Owner owner;
    /** Set the emission key passed to the emitted placement. */
    CapturedVisual controlled(MaterialEmission.Key key){
        emissionKey=key;
        return this;
    }

    /** Set the shadow owner passed to the emitted placement. */
    CapturedVisual owned(FixtureShadow.Owner owner){
        this.owner=owner;
        return this;
    }

    /**
     * Placements from the last poll: the model's own placement first, then baseAssets.
     */
    private List<ModelAsset.Placement>emitted=List.of();
    private int clipLevel;
    private boolean floorMode;

    /**
     * Each shorter constructor forwards defaults: no roof tiles, no boundary, no faces and
     * replaceHits false.
     */
    CapturedVisual(VisualPacks.Pending pending,float posX,float posY,float posZ,Picture picture,List<Ground.Quad>layerQuads,List<ModelAsset.Placement>baseAssets){this(pending,posX,posY,posZ,picture,layerQuads,baseAssets,List.of());}
    /** Record a visual that adds the given roof tiles when it resolves. */
    CapturedVisual(VisualPacks.Pending pending,float posX,float posY,float posZ,Picture picture,List<Ground.Quad>layerQuads,List<ModelAsset.Placement>baseAssets,List<Roofs.Tile>roofTiles){this(pending,posX,posY,posZ,picture,layerQuads,baseAssets,roofTiles,null,List.of());}
    /** Record a visual whose placement is bounded and whose highlight shows the given faces. */
    CapturedVisual(VisualPacks.Pending pending,float posX,float posY,float posZ,Picture picture,List<Ground.Quad>layerQuads,List<ModelAsset.Placement>baseAssets,List<Roofs.Tile>roofTiles,Geometry.Boundary boundary,List<Ground.Face>faces){this(pending,posX,posY,posZ,picture,layerQuads,baseAssets,roofTiles,boundary,faces,false);}
    /** Record a visual that may also replace the hit boxes of its targets. */
    CapturedVisual(VisualPacks.Pending pending,float posX,float posY,float posZ,Picture picture,List<Ground.Quad>layerQuads,List<ModelAsset.Placement>baseAssets,List<Roofs.Tile>roofTiles,Geometry.Boundary boundary,List<Ground.Face>faces,boolean replaceHits){this.pending=pending;this.posX=posX;this.posY=posY;this.posZ=posZ;this.picture=picture;this.layerQuads=List.copyOf(layerQuads);this.baseAssets=List.copyOf(baseAssets);this.roofTiles=List.copyOf(roofTiles);this.boundary=boundary;this.faces=List.copyOf(faces);this.replaceHits=replaceHits;pending.resident(true);}

    /** Emit the placement as a floor overlay at this model's height. */
    CapturedVisual floorOverlay(){floorMode=true;return this;}
    /** Set the clipping passed to the emitted placement. */
    CapturedVisual clipping(int boundary){clipLevel=boundary;return this;}

    @Override public ModelCache.Ref request(){return pending.ref();}

    @Override public boolean ready(){
        return asset!=null&&asset==pending.ref().asset;
    }

    @Override public boolean poll(){
        ModelAsset resident=pending.resident(true);
        if(resident==asset)return false;
        asset=resident;
        VisualPacks.Resolved resolved=pending.resolved(asset);
        // The cutout placement is shifted back by the bound cell's offset, with the cell's z
        // multiplied by the constant, and coverage is then measured at this model's own position.
        cutCoverage=resolved==null||cell==null?null:GroundCutout.coverage(resolved.placement(posX-cell.x(),posY-cell.y(),posZ-cell.z()*2.44949F,0),posX,posY,posZ);
        // baseAssets are emitted even when no model resolves or it does not emit.
        var release=new ArrayList<ModelAsset.Placement>(baseAssets);
        if(resolved!=null&&resolved.emit()){
            // Owner, emission key and clipping are read here, so the fluent setters must run
            // before the poll that resolves the asset.
            var placement=resolved.placement(posX,posY,posZ,0).owned(owner).controlled(emissionKey).clipping(clipLevel);
            if(floorMode)placement=Architecture.floorOverlay(placement,posZ);
            // The boundary is applied after any floor overlay conversion, and the placement goes
            // first so that replaceHits picks it up.
            release.addFirst(boundary==null?placement:placement.boundary(boundary));
        }
        emitted=List.copyOf(release);
        return true;
    }

    @Override public List<Ground.Quad>layers(){return layerQuads;}

    @Override public void apply(Builder builder){
        // Before the first resident asset, apply changes nothing and the captured geometry stays
        // in place.
        if(asset==null)return;
        if(cutCoverage!=null)builder.cut(posX,posY,posZ,cutCoverage);
        builder.walls.remove(picture.walls);builder.props.remove(picture.props);
        builder.models.remove(picture.models);builder.trees.remove(picture.trees);
        builder.assets.remove(picture.assets);builder.floors.remove(picture.floors);
        builder.tiles.remove(picture.tiles);builder.faces.remove(picture.faces);builder.roofs.remove(picture.roofs);
        builder.roofs.add(roofTiles);
        // Furniture is removed through originalFurniture because the builder's selection holds the
        // substituted parts, not the captured ones.
        builder.furniture.remove(picture.furniture.stream().map(builder.originalFurniture::get).toList());
        // Marker rods stay in the scene and are shown in the highlight instead.
        builder.rods.remove(picture.rods.stream().filter(rod->!rod.marker()).toList());
        builder.props.add(layerQuads);builder.assets.add(emitted);

        if(picture.targets.isEmpty())return;
        // All targets share one highlight built from the faces, layer quads, emitted placements
        // and marker rods, with no boxes, models or furniture.
        var visual=new ObjectHighlight.Visual(List.of(),faces,layerQuads,emitted,List.of(),List.of(),picture.rods.stream().filter(UtilityWires.Rod::marker).toList());
        for(WorldHit hit:picture.targets){
            builder.highlights.put(hit,visual);
            if(replaceHits&&!emitted.isEmpty()){
                var placement=emitted.get(0);
                // The hit gets MountedSwitch.bounds of the first placement as its box and that
                // placement as its model; freeze then applies the highlight to this replacement.
                builder.replacements.put(hit,hit.box(MountedSwitch.bounds(placement)).model(placement));
            }
        }
    }
}
