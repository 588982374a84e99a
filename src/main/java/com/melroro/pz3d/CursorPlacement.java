/*
 * Turns the game's active placement cursor (the drag table of cell 0) into a translucent 3D
 * preview. observe() reads that table, sorts it into a Mode with classify(), and drops all
 * collected state whenever the cursor changes or goes away. Between begin() and capture(),
 * sprite(), item() and target() collect per-frame previews, deferred ghosts, item models and floor
 * marks into shared static lists. capture() resolves the ghosts into meshes and freezes everything
 * into an immutable Snapshot. draw() then renders that Snapshot with its own GL program and passes
 * it through TargetOutline. A separate set of hooks tracks build-button releases per cursor across
 * nested native frames.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.component.CharacterInputComponent;
import zombie.core.Core;
import zombie.core.skinnedmodel.model.ItemModelRenderer;
import zombie.core.textures.Texture;
import zombie.input.Mouse;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoBarricade;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

public final class CursorPlacement {
	/**
	 * Holds only static state and helpers, so it is never instantiated.
	 */
	private CursorPlacement() {
	}

	/**
	 * Cursor category chosen by classify(); it decides which branch of sprite() runs, whether
	 * targeting() reports true and how targetPoint() positions a marker.
	 */
	enum Mode {
		NONE,
		ITEMS,
		FURNITURE,
		BUILDING,
		DESTROY,
		FINISHING,
		CLEANING,
		ATTACHMENT,
		FARMING,
		FIRE,
		CHOPPING,
		GROUND,
		AREA,
		NAVIGATION,
		SELECTION,
		CHARACTER
	}

	/**
	 * cursorBound is true exactly while the last observed drag table was non-null, and active()
	 * depends on it.
	 */
	private static volatile Mode mode = Mode.NONE;
	private static volatile boolean cursorBound;
	/**
	 * Drag table seen by the latest observe(). The rawget calls on it in targeting(), sprite() and
	 * addSpriteGeometry() run after an active() check, and active() implies this table is
	 * non-null.
	 */
	private static KahluaTable cursorTable;
	/**
	 * Drag table recorded by the last configure(). observe() treats a drag equal to this one as
	 * the same cursor and does not reset.
	 */
	private static KahluaTable dragTable;
	/**
	 * When false, no footprint floor marks are emitted. When free is true, sprite() offsets
	 * previews by the pointer's position inside its tile.
	 */
	static volatile boolean floor = true;
	static volatile boolean free;
	private static Vector3f probePoint;

	/**
	 * Scenario-only debug point. Setting it without scenario controls throws instead of being
	 * ignored.
	 */
	static void probe(float x, float y, float z) {
		if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
		probePoint = new Vector3f(x, y, z);
	}

	static void clearProbe() { probePoint = null; }

	/**
	 * Returns a copy, so callers cannot change the stored point. Returns null outside scenario
	 * control even when a point was set.
	 */
	static Vector3f probe() {
		return ScenarioDiagnostics.controlled() && probePoint != null ? new Vector3f(probePoint) : null;
	}

	private static final FurnitureBounds furnitureBounds = new FurnitureBounds();
	private static final FurnitureShapes furnitureShapes = new FurnitureShapes();
	/**
	 * Filled during a frame and cleared by begin(). The ghost lists hold sprites whose meshes are
	 * built only in capture().
	 */
	private static final List<Preview> previews = new ArrayList<>();
	private static final List<Ghost> architectureGhosts = new ArrayList<>();
	private static final List<Ghost> spriteGhosts = new ArrayList<>();
	/**
	 * GL handles created lazily on the first draw() that has something to render. Zero means not
	 * yet created.
	 */
	private static int program;
	private static int vao;
	private static int vbo;
	/**
	 * The Snapshot last passed to prepare(). sceneLease keeps its picture textures retained until
	 * another snapshot replaces it or releaseResources() runs.
	 */
	private static Snapshot snapshot;
	private static SceneResources.Lease sceneLease;

	/**
	 * opaque holds untextured vertices at nine floats each. pictures hold textured batches at ten
	 * floats each. x, y and z place the preview, r, g and b tint it, and recess marks geometry
	 * that reaches below its own origin plane.
	 */
	record Preview(float[] opaque, List<Ground.Batch> pictures, float x, float y, float z, float r, float g, float b, float alpha, boolean recess) {
		Preview(float[] opaque, List<Ground.Batch> pictures, float x, float y, float z, float r, float g, float b, float alpha) {
			this(opaque, pictures, x, y, z, r, g, b, alpha, hasBelowGround(opaque, pictures));
		}
	}

	/**
	 * args is the Lua argument array with its last four entries as a colour. color is the index of
	 * the first of those entries. z is the height in world units, and sx and sy are sub-tile
	 * offsets.
	 */
	private record Ghost(WorldSource source, Object[] args, int color, float z, float sx, float sy) {
		Ghost(WorldSource source, Object[] args, int color, float z) {
			this(source, args, color, z, 0, 0);
		}
	}

	record Snapshot(List<CursorPlacement.Preview> previews, List<WorldProps.Prop> models, PlacementTool.Config config, boolean valid, boolean tint) {
		Snapshot(List<CursorPlacement.Preview> previews, List<WorldProps.Prop> models, PlacementTool.Config config, boolean valid) {
			this(previews, models, config, valid, false);
		}
	}

	/**
	 * Forgets the prepared snapshot as well as the lease, so the next prepare() always builds a
	 * fresh lease.
	 */
	static void releaseResources() {
		if (sceneLease != null) {
			sceneLease.close();
			sceneLease = null;
		}
		snapshot = null;
	}

	/**
	 * Called for every draw(). Identity comparison means a snapshot rebuilt with equal contents
	 * still gets a new lease.
	 */
	private static void prepare(CursorPlacement.Snapshot next) {
		if (snapshot != next) {
			var textures = new ArrayList<Ground.Batch>();
			for (var preview : next.previews()) textures.addAll(preview.pictures());
			// The new lease is taken before the old one is closed, so the textures of both
			// snapshots are never released in between.
			var lease = SceneResources.retain(new WorldMirror.Scene(0, List.of(), new float[0], 0, 0, 0, 0, List.copyOf(textures), List.of()));
			releaseResources();
			sceneLease = lease;
			snapshot = next;
		}
		// A fresh budget is made on each call. Staging stops at the first model texture that
		// reports it cannot finish, and the remaining ones are tried again on the next draw.
		var budget = new UploadBudget(2_000_000, 2 * 1024 * 1024);
		for (var preview : snapshot.previews()) for (var batch : preview.pictures()) {
			var texture = batch.texture();
			if (texture instanceof ModelTexture model && !model.stage(budget)) return;
		}
	}
	/**
	 * Placement constraints read by configure(). configured becomes true only when the table has a
	 * "constraints" entry. While it is true, validity comes from PlacementTool rather than from
	 * sprite colours.
	 */
	private static PlacementTool.Config config = PlacementTool.Config.defaults(0);
	private static boolean configured;
	private static boolean hasFootprint;
	/**
	 * Whether the placement counts as valid. addPreview() and capture() derive it from the colour
	 * arguments, unless configure() set constraints or valid(boolean) fixed it.
	 */
	private static boolean valid = true;
	private static boolean validOverridden;
	/**
	 * Set while capture() turns ghosts into previews. It stops addPreview() from adding floor
	 * marks, because addGhostFloors() has already added them.
	 */
	private static boolean capturing;
	/**
	 * RGBA colour from the last FINISHING-mode sprite. capture() applies it to the highlighted
	 * surface object.
	 */
	private static float[] surfaceColor;
	/**
	 * When set by example(), capture() returns this snapshot and ignores the collected previews.
	 */
	private static CursorPlacement.Snapshot exampleSnapshot;
	private static List<TopDownCursor.Mark> exampleCells = List.of();
	private static final List<WorldProps.Prop> models = new ArrayList<>();
	private static ItemModelRenderer itemRenderer;
	private static String renderState = "idle";

	/**
	 * Starts a new frame of item models. It does nothing while inactive, so models captured
	 * earlier are kept until observe() or renderNative() clears them.
	 */
	public static void beginModels() {
		if (active()) {
			models.clear();
			if (ScenarioDiagnostics.controlled()) renderState = "opaque-event";
		}
	}

	static String modelState() { return renderState; }

	/**
	 * A null table gives the default config and clears both the constraints and footprint flags.
	 * reset() relies on this by calling configure(null).
	 */
	static void configure(KahluaTable table) {
		config = PlacementTool.read(table, 0);
		configured = table != null && table.rawget("constraints") != null;
		exampleSnapshot = null;
		exampleCells = List.of();
		hasFootprint = table != null && table.rawget("footprint") != null;
		var cell = IsoWorld.instance.currentCell;
		dragTable = cell == null ? null : cell.getDrag(0);
	}

	static PlacementTool.Config config() { return config; }
	/**
	 * An explicit value stops automatic colour-based validity until reset() clears the override.
	 */
	static void valid(boolean value) {
		valid = value;
		validOverridden = true;
	}

	static void reset() {
		configure(null);
		valid = true;
		validOverridden = false;
		exampleSnapshot = null;
		exampleCells = List.of();
	}

	static PlacementTool.Color color() { return config.style().color(config.intent(), valid); }
	static boolean configured() { return configured; }
	static boolean valid() { return valid; }

	/**
	 * Returns false only when no cursor is active. A missing square or an item without a model
	 * still returns true, with nothing appended.
	 */
	public static boolean item(InventoryItem item, IsoGridSquare square, float x, float y, float z, float angle) {
		if (!active()) return false;
		var diagnostic = ScenarioDiagnostics.controlled();
		if (diagnostic) renderState = square == null ? "no-square" : "no-model:" + item.getFullType();
		// The renderState value set above stays as "no-square" or "no-model" when this early
		// return is taken.
		if (square == null || !ItemModelRenderer.itemHasModel(item)) return true;
		if (itemRenderer == null) itemRenderer = new ItemModelRenderer();
		try {
			// Only a Ready status appends geometry. Any other status leaves models unchanged for
			// this item, and its name is still recorded for diagnostics.
			var status = itemRenderer.renderMain(item, square, square, x, y, z, 0, angle, true);
			if (diagnostic) renderState = status.name();
			if (status == ItemModelRenderer.RenderStatus.Ready) {
				var appended = WorldItems.appendPrepared(itemRenderer, WorldItems.placement(x, y, z, itemRenderer.angle), models);
				if (diagnostic) renderState = "Ready:" + appended;
			}
		} catch (IllegalAccessException error) {
			throw new IllegalStateException("Placement item model", error);
		} finally {
			// Runs even after a failed render, so the shared renderer holds no item state into the
			// next call.
			itemRenderer.reset();
		}
		return true;
	}

	/**
	 * Index 2 is z in both layouts: strides of 9 for opaque and 10 for textured vertices. The
	 * small negative tolerance keeps vertices lying exactly on the origin plane from counting as
	 * below it.
	 */
	private static boolean hasBelowGround(float[] opaque, List<Ground.Batch> pictures) {
		for (int i = 2; i < opaque.length; i += 9) if (opaque[i] < -0.00001f) return true;
		for (var batch : pictures) for (int i = 2; i < batch.vertices().length; i += 10) {
			if (batch.vertices()[i] < -0.00001f) return true;
		}
		return false;
	}

	/**
	 * False while an author scene is active, even when a cursor is bound. Every collection method
	 * checks this first.
	 */
	public static boolean active() { return Main.active() && cursorBound && !AuthorScene.active(); }

	/**
	 * Nesting count per thread, so overlapping begin/end pairs of preview validation are counted
	 * correctly.
	 */
	private static final ThreadLocal<Integer> previewDepth = ThreadLocal.withInitial(() -> 0);

	static void previewValidation(boolean active) {
		int depth = previewDepth.get();
		// Decrementing is floored at zero, so an extra end call cannot push the count negative.
		previewDepth.set(active ? depth + 1 : Math.max(0, depth - 1));
	}

	/**
	 * Only player 0 is affected, and only inside a previewValidation section.
	 */
	public static boolean suppressPreviewFacing(IsoGameCharacter character) {
		return active() && character != null && character == IsoPlayer.players[0] && previewDepth.get() > 0;
	}

	static Mode mode() { return mode; }
	public static boolean characterSelection() { return active() && mode == Mode.CHARACTER; }

	private static final List<IsoObject> targets = new ArrayList<>();

	/**
	 * Duplicates are dropped with a linear scan. The list is cleared in begin().
	 */
	public static void target(IsoObject object) {
		if (active() && object != null && !targets.contains(object)) targets.add(object);
	}

	static List<IsoObject> targets() { return active() ? List.copyOf(targets) : List.of(); }

	/**
	 * Seven modes always target objects. BUILDING targets only for barricades, and FURNITURE only
	 * when the cursor table flags targeting or wall placement.
	 */
	static boolean targeting() {
		if (!active()) return false;
		if (mode == Mode.DESTROY || mode == Mode.FINISHING || mode == Mode.CLEANING || mode == Mode.ATTACHMENT
				|| mode == Mode.FARMING || mode == Mode.CHOPPING || mode == Mode.CHARACTER) return true;
		if (mode == Mode.BUILDING) return Boolean.TRUE.equals(cursorTable.rawget("pz3dBarricade"));
		if (mode == Mode.FURNITURE) {
			var targeting = cursorTable.rawget("pz3dTargeting");
			return Boolean.TRUE.equals(targeting) || Boolean.TRUE.equals(cursorTable.rawget("pz3dWallPlacement"));
		}
		return false;
	}

	/**
	 * Explicit pz3d flags on the table win first. Then any kind string equal to a lower-case Mode
	 * name is matched. Finally the Lua class chain is searched through "Type".
	 */
	static Mode classify(KahluaTable table) {
		if (table == null) return Mode.NONE;
		if (Boolean.TRUE.equals(table.rawget("isPlace3DCursor"))) return Mode.ITEMS;
		if ("items".equals(table.rawget("pz3dPlacementKind"))) return Mode.ITEMS;
		if ("furniture".equals(table.rawget("pz3dPlacementKind"))) return Mode.FURNITURE;
		if ("building".equals(table.rawget("pz3dPlacementKind"))) return Mode.BUILDING;
		if ("destroy".equals(table.rawget("pz3dPlacementKind"))) return Mode.DESTROY;
		if ("finishing".equals(table.rawget("pz3dPlacementKind"))) return Mode.FINISHING;
		if ("cleaning".equals(table.rawget("pz3dPlacementKind"))) return Mode.CLEANING;
		if ("attachment".equals(table.rawget("pz3dPlacementKind"))) return Mode.ATTACHMENT;
		// Matches any Mode by its lower-case name, for example "navigation" gives NAVIGATION and
		// "none" gives NONE.
		for (var candidate : Mode.values()) if (candidate.name().toLowerCase(Locale.ROOT).equals(table.rawget("pz3dPlacementKind"))) return candidate;
		if ("chopping".equals(table.rawget("pz3dPlacementKind"))) return Mode.CHOPPING;
		if ("fire".equals(table.rawget("pz3dPlacementKind"))) return Mode.FIRE;
		if ("farming".equals(table.rawget("pz3dPlacementKind"))) return Mode.FARMING;
		KahluaTable current = table;
		// Follows metatable __index links to at most 16 tables and stops on a self-reference. For
		// example, an instance whose __index is a class table with Type "ISMoveableCursor" gives
		// FURNITURE.
		for (int i = 0; current != null && i++ < 16; ) {
			var type = current.rawget("Type");
			if ("ISPlace3DItemCursor".equals(type)) return Mode.ITEMS;
			if ("ISMoveableCursor".equals(type)) return Mode.FURNITURE;
			if ("ISShovelGroundCursor".equals(type)) return Mode.GROUND;
			if ("ISScytheGrassCursor".equals(type) || "ISPickDungCursor".equals(type)) return Mode.AREA;
			if ("ISWalkToCursor".equals(type)) return Mode.NAVIGATION;
			if ("ISSelectCursor".equals(type) || type instanceof String s && s.startsWith("ISBuildingRoomsEditor_Tool")) return Mode.SELECTION;
			if ("ISPickCharacterCursor".equals(type) || "ISAnimalPickMateCursor".equals(type)) return Mode.CHARACTER;
			if ("ISBuildCursorMouse".equals(type) || "ISBrushToolTileCursor".equals(type)
					|| "ISBuildRampCursor".equals(type)) return Mode.BUILDING;
			if ("ISChopTreeCursor".equals(type)) return Mode.CHOPPING;
			if ("ISExtinguishCursor".equals(type)) return Mode.FIRE;
			if ("ISFarmingCursorMouse".equals(type) || "farmingPlot".equals(type)) return Mode.FARMING;
			if ("ISDestroyCursor".equals(type)) return Mode.DESTROY;
			if ("ISPaintCursor".equals(type) || "ISPaperCursor".equals(type)) return Mode.FINISHING;
			if ("ISCleanBloodCursor".equals(type) || "ISCleanGraffitiCursor".equals(type)
					|| "ISRemovePlantCursor".equals(type)) return Mode.CLEANING;
			if ("fishingNet".equals(type)) return Mode.BUILDING;
			if ("ISBuildingObject".equals(type)) {
				// skipBuildAction is read from the original table, not from the class table where
				// the Type was found.
				return Boolean.TRUE.equals(table.rawget("skipBuildAction")) ? Mode.NONE : Mode.BUILDING;
			}
			var metatable = current.getMetatable();
			var next = metatable == null ? null : metatable.rawget("__index") instanceof KahluaTable index ? index : null;
			if (next == current) break;
			current = next;
		}
		return Mode.NONE;
	}

	/**
	 * Starts at the tile centre. Face 3 moves one tile toward lower x, and face 4 one tile toward
	 * lower y. For square (10, 20) and face 3 the result is (9.5, 20.5, z).
	 */
	static Vector3f barricadePoint(float x, float y, float z, int face) {
		return new Vector3f(x + 0.5f - (face == 3 ? 1 : 0), y + 0.5f - (face == 4 ? 1 : 0), z);
	}

	/**
	 * Starts at the tile centre and moves one tile back toward the camera when the camera is on
	 * the lower side of the wall. For a north wall at y=20 with camera y 15 the result has y 19.5.
	 * For a west wall, x is tested instead.
	 */
	static Vector3f mountedPoint(float x, float y, float z, boolean north, float cameraX, float cameraY) {
		return new Vector3f(
				x + 0.5f - (!north && cameraX < x ? 1 : 0),
				y + 0.5f - (north && cameraY < y ? 1 : 0),
				z);
	}

	/**
	 * Returns null when the target, or its square, is missing. Otherwise returns the world point
	 * where the target marker is placed.
	 */
	static Vector3f targetPoint(IsoObject target, float z) {
		// A barricade is replaced by the object it barricades, so the marker sits on the window or
		// door.
		if (target instanceof IsoBarricade barricade && barricade.getBarricadedObject() instanceof IsoObject object) target = object;
		// In attachment mode, a target that is the curtain of the cursor's host window or door is
		// replaced by the host.
		if (mode == Mode.ATTACHMENT && cursorTable.rawget("object") instanceof IsoObject host
				&& target == (host instanceof IsoWindow window ? window.HasCurtains()
				: host instanceof IsoDoor door ? door.HasCurtains() : null)) target = host;
		var square = target == null ? null : target.getSquare();
		if (square == null) return null;
		if (mode == Mode.BUILDING && Boolean.TRUE.equals(cursorTable.rawget("pz3dBarricade"))) {
			var player = IsoPlayer.getInstance();
			var properties = target.getProperties();
			var north = target instanceof IsoWindow window ? window.getNorth()
					: target instanceof IsoDoor door ? door.getNorth()
					: properties.has("WindowN") || properties.has("doorN") || properties.has("WallNTrans");
			// Face 1 is used when there is no player. The chosen face is written back into the
			// cursor table as Lua numbers, so the Lua side uses the same side as the preview.
			int face = player == null ? 1 : barricadeFace(north, square.x, square.y, player.getX(), player.getY());
			cursorTable.rawset("nSprite", (double) face);
			cursorTable.rawset("pz3dPreferredFace", (double) face);
			cursorTable.rawset("pz3dAutoFace", (double) face);
			return barricadePoint(square.x, square.y, z, face);
		}
		if (mode == Mode.FURNITURE && Boolean.TRUE.equals(cursorTable.rawget("pz3dWallPlacement"))) {
			var properties = target.getProperties();
			boolean north = properties != null && (properties.has("WallN") || properties.has("WallNTrans")
					|| properties.has("WindowN") || properties.has("DoorWallN") || properties.has("doorN"));
			// The pointer ray origin stands in for the camera position when deciding which side of
			// the wall the item mounts on.
			var ray = Main.pointerRay(Mouse.getXA(), Mouse.getYA());
			return mountedPoint(square.x, square.y, z, north, ray.origin().x, ray.origin().y);
		}
		return new Vector3f(square.x + 0.5f, square.y + 0.5f, z);
	}

	/**
	 * Must run before any collection each frame, because it decides whether the previous cursor's
	 * state is still valid.
	 */
	static void observe() {
		var cell = IsoWorld.instance.currentCell;
		var drag = cell == null ? null : cell.getDrag(0);
		// A drag that differs from both the last observed table and the last configured one is a
		// new cursor, so all collected state and configuration are dropped.
		if (cursorTable != drag && drag != dragTable) {
			floor = true;
			free = false;
			previews.clear();
			architectureGhosts.clear();
			spriteGhosts.clear();
			models.clear();
			reset();
		}
		// The cursor went away, so the same cleanup runs even when the table matched dragTable.
		if (drag == null && cursorBound) {
			floor = true;
			free = false;
			previews.clear();
			architectureGhosts.clear();
			spriteGhosts.clear();
			models.clear();
			reset();
		}
		cursorTable = drag;
		cursorBound = drag != null;
		mode = classify(drag);
	}

	/**
	 * Intersects a ray with the horizontal plane at height z. Example: origin z 10, direction z
	 * -0.5 and z 0 give distance 20.
	 */
	static Vector3f point(Camera.View ray, float z) {
		float direction = ray.direction().z;
		// A ray nearly parallel to the plane would give a huge or infinite distance, so it is
		// rejected.
		if (!Float.isFinite(direction) || Math.abs(direction) < 0.00001f) return null;
		float distance = (z - ray.origin().z) / direction;
		// Hits behind the origin or more than 300 units along the ray are rejected, as are NaN
		// results.
		if (!Float.isFinite(distance) || distance < 0 || distance > 300) return null;
		var point = new Vector3f(ray.origin()).fma(distance, ray.direction());
		return point.isFinite() ? point : null;
	}

	private static final PlacementRelease release = new PlacementRelease();
	/**
	 * The cursor table that the release tracking belongs to. When the cursor changes, the tracker
	 * is cleared so a release from the old cursor cannot carry over.
	 */
	private static KahluaTable inputTable;
	/**
	 * Depth of nested native frames. buildPressed is reset only at the outermost begin and
	 * consumed only at the outermost end.
	 */
	private static int nativeFrameDepth;
	private static boolean buildPressed;

	/**
	 * Only the avatar owned by NativeAvatar is sampled. A joypad binding of zero or more, or no
	 * active cursor, clears tracking.
	 */
	public static void sampleInput(CharacterInputComponent input) {
		if (!NativeAvatar.owns(input.tryGetECSOwnerEntityAs(IsoGameCharacter.class))) return;
		if (!active() || input.getJoypadBind() >= 0) {
			release.clear();
			inputTable = null;
			return;
		}
		if (inputTable != cursorTable) {
			release.clear();
			inputTable = cursorTable;
		}
		release.sample(input.isBuildButtonReleased());
	}

	public static void beginNativeFrame() {
		// Only the outermost frame resets the flag, so a nested frame cannot erase a press seen
		// earlier in the same outer frame.
		if (nativeFrameDepth++ == 0) buildPressed = false;
	}

	public static void endNativeFrame() {
		// A release reported inside the frame is consumed once the outermost frame ends, so it is
		// not reported again in later frames.
		if (--nativeFrameDepth == 0 && buildPressed) release.consume();
	}

	/**
	 * Returns value unchanged outside a native frame, with no active cursor, for joypad input or
	 * for characters not owned by NativeAvatar.
	 */
	public static boolean buildReleased(CharacterInputComponent input, boolean value) {
		if (nativeFrameDepth == 0 || !active() || input.getJoypadBind() >= 0
				|| !NativeAvatar.owns(input.tryGetECSOwnerEntityAs(IsoGameCharacter.class))) return value;
		if (inputTable != cursorTable) {
			release.clear();
			inputTable = cursorTable;
		}
		// The raw release value passes through release.available(), and any true result marks the
		// frame as pressed.
		value = release.available(value);
		buildPressed |= value;
		return value;
	}

	/**
	 * Per-frame native entry point: refreshes the cursor, lets the cell update building state,
	 * then fires the Lua opaque-render event at the square under the pointer.
	 */
	public static void renderNative() {
		observe();
		if (!active()) {
			previews.clear();
			architectureGhosts.clear();
			spriteGhosts.clear();
			models.clear();
			return;
		}
		NativePointer.refresh();
		var cell = IsoWorld.instance.currentCell;
		cell.DoBuilding(0, true);
		// The player's level is floored. Multiplying by 2.44949 turns it into the z that sprite()
		// and capture() divide back out, so the pointer is cast onto that level's floor plane.
		int level = (int) Math.floor(IsoPlayer.getInstance().getZ());
		var ray = Main.pointerWorld(Mouse.getXA(), Mouse.getYA(), level * 2.44949f);
		// With no pointer hit or no grid square the Lua event is not fired, and the collected
		// lists keep whatever they held.
		if (ray == null) return;
		int x = (int) Math.floor(ray.x);
		int y = (int) Math.floor(ray.y);
		var square = cell.getGridSquare(x, y, level);
		if (square == null) return;
		LuaEventManager.triggerEvent("RenderOpaqueObjectsInWorld", 0, x, y, level, square);
	}

	/**
	 * Clears per-frame lists and targets. Item models are not cleared here, because beginModels()
	 * handles them.
	 */
	static void begin() {
		observe();
		previews.clear();
		architectureGhosts.clear();
		spriteGhosts.clear();
		targets.clear();
		surfaceColor = null;
	}

	/**
	 * Turns one cursor sprite draw into a preview, a deferred ghost or a surface colour, depending
	 * on the mode and the sprite's properties.
	 */
	static void sprite(IsoSprite sprite, Object[] args) {
		// Modes that only mark targets ignore sprites, and so does furniture in targeting mode.
		if (!active() || mode == Mode.DESTROY || mode == Mode.CLEANING || mode == Mode.ATTACHMENT
				|| mode == Mode.FARMING || mode == Mode.FIRE || mode == Mode.CHOPPING
				|| mode == Mode.GROUND || mode == Mode.AREA
				|| mode == Mode.NAVIGATION || mode == Mode.SELECTION || mode == Mode.CHARACTER
				|| mode == Mode.FURNITURE && Boolean.TRUE.equals(cursorTable.rawget("pz3dTargeting"))) return;
		// The last four args are RGBA, so color is their start index. With nine args (color 5),
		// args[4] is an extra pixel height. For example, 48 at tileScale 2 gives 48/2/96 = 0.25
		// level, about 0.61 in z.
		int color = args.length - 4;
		var x = toFloat(args[0]);
		var y = toFloat(args[1]);
		var z = toFloat(args[2]) * 2.44949f
				+ (color == 5 ? toFloat(args[4]) / Core.tileScale / 96 * 2.44949f : 0);
		if (mode == Mode.FINISHING && "paintSign".equals(cursorTable.rawget("action"))) {
			addSpriteGeometry(sprite, args, color, x, y, z);
			return;
		}
		// Apart from paint signs, finishing mode only records the paint colour for capture(). No
		// geometry is made from the sprite.
		if (mode == Mode.FINISHING) {
			surfaceColor = new float[] {
				toFloat(args[color]), toFloat(args[color + 1]),
				toFloat(args[color + 2]), toFloat(args[color + 3])
			};
			return;
		}
		var name = sprite.getName();
		// A nameless sprite takes its texture's name and, when the sprite manager knows that name,
		// the registered sprite, so its properties come from the named definition.
		if (name == null || name.isEmpty()) {
			var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
			name = texture == null ? null : texture.getName();
			if (name == null) return;
			var lookup = IsoSpriteManager.instance.getSprite(name);
			if (lookup != null) sprite = lookup;
		}
		var properties = sprite.getProperties();
		// Architecture pieces are deferred to capture(), which can resolve them against
		// neighbouring cells and other ghosts.
		if (mode == Mode.BUILDING && (Architecture.object(name) || Architecture.accessory(name))) {
			architectureGhosts.add(new Ghost(
					new WorldSource(name, (int) x, (int) y, (int) Math.floor(z / 2.44949f), "default"),
					args.clone(), color, z));
			return;
		}
		if (addSpriteGeometry(sprite, args, color, x, y, z)) return;
		// Outside building and finishing, only movable, furniture_ or appliances_ sprites fall
		// through to a furniture preview. Others are dropped.
		if (mode != Mode.BUILDING && mode != Mode.FINISHING && !properties.has("IsMoveAble")
				&& !name.startsWith("furniture_") && !name.startsWith("appliances_")) return;
		float sx = 0;
		float sy = 0;
		// Free placement moves the preview off the tile centre toward the pointer. With
		// constraints, PlacementTool's pose replaces that offset and sets validity.
		if (free) {
			var ray = Main.pointerWorld(Mouse.getXA(), Mouse.getYA(), z);
			if (ray != null) {
				sx = offset(ray.x);
				sy = offset(ray.y);
				if (configured) {
					var player = IsoPlayer.getInstance();
					var pose = PlacementTool.constrain(config,
							new PlacementTool.Point(ray.x, ray.y, z),
							new PlacementTool.Point(0, 0, 0),
							new PlacementTool.Point(player.getX(), player.getY(), player.getZ() * 2.44949f),
							valid);
					// The pose position is a world point, so subtracting the tile corner and 0.5
					// turns it back into an offset from the tile centre.
					sx = pose.position().x() - x - 0.5f;
					sy = pose.position().y() - y - 0.5f;
					valid = pose.valid();
				}
			}
		}
		// Sprites claimed by a visual pack card are deferred as ghosts together with their
		// offsets, and become pack models in capture().
		if (VisualPacks.resolve().cards().claims(name)) {
			spriteGhosts.add(new Ghost(
					new WorldSource(name, (int) x, (int) y, (int) Math.floor(z / 2.44949f), "default"),
					args.clone(), color, z, sx, sy));
			return;
		}
		var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
		if (texture == null || !texture.isReady()) return;
		// Graves become a single textured ground tile instead of a furniture mesh.
		if (Ground.grave(sprite)) {
			addPreview(new float[0], Ground.batches(List.of(new Ground.Tile(
					0,
					0, 0,
					texture, true, 1)), 0, 0, 0), args, color, x, y, z, sx, sy);
			return;
		}
		float scale = Math.max(1, Core.tileScale) / 2f;
		float originX = 32 * Core.tileScale;
		float originY = 96 * Core.tileScale;
		// The furniture path measures the sprite's bounds and builds one cropped picture part,
		// which furnitureShapes turns into mesh data.
		var measured = furnitureBounds.measure(sprite, texture, scale, originX, originY,
				properties.has(IsoFlagType.halfheight));
		var key = new FurnitureSubsystem.Key(0, 0, 0, name, 0);
		var surface = Ground.Material.capture(texture);
		var crop = furnitureBounds.crop(texture);
		float sourceWidth = surface.getXEnd() - surface.getXStart();
		float sourceHeight = surface.getYEnd() - surface.getYStart();
		// The quad position is the texture offset plus the crop start, relative to the pixel
		// origin and divided by scale. UVs interpolate the crop across the atlas range. Example:
		// width 128, crop 32..96 and atlas x 0.25..0.75 give u 0.375..0.625.
		var picture = new FurnitureSubsystem.Picture(texture, surface,
				(texture.getOffsetX() + crop.x0() - originX) / scale,
				(texture.getOffsetY() + crop.y0() - originY) / scale,
				(crop.x1() - crop.x0()) / scale,
				(crop.y1() - crop.y0()) / scale,
				surface.getXStart() + sourceWidth * crop.x0() / texture.getWidth(),
				surface.getYStart() + sourceHeight * crop.y0() / texture.getHeight(),
				surface.getXStart() + sourceWidth * crop.x1() / texture.getWidth(),
				surface.getYStart() + sourceHeight * crop.y1() / texture.getHeight());
		// Without CustomName, the name up to its last underscore is used, so
		// "furniture_seating_01" becomes "furniture_seating". A name with no underscore gives an
		// empty string.
		var displayName = properties.has("CustomName") ? properties.get("CustomName")
				: name.substring(0, Math.max(0, name.lastIndexOf('_')));
		var part = new FurnitureSubsystem.Part(key, 0, 0, 0, displayName,
				properties.has("Facing") ? properties.get("Facing") : "S",
				measured.bounds(), measured.source(), List.of(picture), measured.geometry(), 1);
		var mesh = furnitureShapes.build(List.of(part));
		addPreview(mesh.opaque(), mesh.pictures(), args, color, x, y, z, sx, sy);
	}

	/**
	 * All preview creation goes through here. It also derives validity and adds the footprint
	 * floor marks.
	 */
	private static void addPreview(float[] opaque, List<Ground.Batch> pictures, Object[] args, int color, float x, float y, float z, float sx, float sy) {
		previews.add(new Preview(opaque, pictures,
				x + sx,
				y + sy,
				z,
				mode == Mode.FINISHING ? toFloat(args[color]) : 1,
				mode == Mode.FINISHING ? toFloat(args[color + 1]) : 1,
				mode == Mode.FINISHING ? toFloat(args[color + 2]) : 1,
				toFloat(args[color + 3])));
		// Without constraints or an override, a preview is valid when the first colour component
		// does not exceed the second. Each preview overwrites the previous result.
		if (!configured && !validOverridden) valid = toFloat(args[color]) <= toFloat(args[color + 1]);
		// With a footprint, marks are added only when the first preview of the frame is added, so
		// a multi-part preview draws its footprint once.
		if (!floor || capturing || hasFootprint && previews.size() != 1) return;
		for (var cell : config.footprint()) {
			TopDownCursor.addFloor(x + cell.x(), y + cell.y(), (z + cell.z()) / 2.44949f, cell.width(), cell.depth(), cell.height());
		}
	}

	/**
	 * Offset of a coordinate from its tile centre, clamped to ±0.45. Example: 3.9 gives 0.4, and
	 * 3.99 gives 0.49, clamped to 0.45.
	 */
	static float offset(float value) {
		return Math.max(-0.45f, Math.min(0.45f, value - (float) Math.floor(value) - 0.5f));
	}

	/**
	 * Lua numbers reach Java as Number objects. Any other value fails with a ClassCastException.
	 */
	private static float toFloat(Object value) { return ((Number) value).floatValue(); }

	/**
	 * Callers pass non-empty lists, which getFirst() needs. A footprint is anchored at the first
	 * ghost's tile and level.
	 */
	private static void addGhostFloors(List<Ghost> ghosts) {
		if (!floor) return;
		if (hasFootprint) {
			var source = ghosts.getFirst().source;
			for (var cell : config.footprint()) {
				TopDownCursor.addFloor(source.x() + cell.x(), source.y() + cell.y(),
						source.level() + cell.z() / 2.44949f, cell.width(), cell.depth(), cell.height());
			}
			return;
		}
		// Without a footprint, each distinct ghost source gets one full-level 1×1 floor mark, even
		// when several ghosts share a tile.
		var seen = new HashSet<WorldSource>();
		for (var ghost : ghosts) if (seen.add(ghost.source)) {
			TopDownCursor.addFloor(toFloat(ghost.args[0]), toFloat(ghost.args[1]),
					ghost.source.level(), 1, 1, 2.44949f);
		}
	}

	/**
	 * Called after the frame's sprites are collected. It empties both ghost lists and returns an
	 * immutable view of the current state.
	 */
	static CursorPlacement.Snapshot capture() {
		if (active() && exampleSnapshot != null) return exampleSnapshot;
		if (active() && !spriteGhosts.isEmpty()) {
			// All ghost sources are resolved in one call. Ghosts with no generated model, or
			// repeating a source already handled, are skipped.
			var models = VisualPacks.resolve().cards().previews(spriteGhosts.stream()
					.map(ghost -> ghost.source).toList());
			if (!configured && !validOverridden) {
				valid = spriteGhosts.stream().allMatch(ghost -> toFloat(ghost.args[ghost.color])
						<= toFloat(ghost.args[ghost.color + 1]));
			}
			// Validity is decided across all ghosts before the loop and restored afterwards,
			// because each addPreview() call would otherwise overwrite it with just that ghost's
			// colour.
			boolean preservedValidity = valid;
			addGhostFloors(spriteGhosts);
			var seen = new HashSet<WorldSource>();
			capturing = true;
			try {
				for (var ghost : spriteGhosts) {
					var generated = models.get(ghost.source);
					if (generated == null || !seen.add(ghost.source)) continue;
					// The translation by the negated tile and level z moves the generated
					// world-space model back to the ghost's own origin, because addPreview() adds
					// that origin again.
					var placement = new ModelAsset.Placement(generated.asset(),
							new Matrix4f().translation(-ghost.source.x(),
									-ghost.source.y(), -ghost.source.level() * 2.44949f)
									.mul(generated.transform()));
					var generatedMesh = placement.asset().place(placement);
					addPreview(generatedMesh.opaque(), generatedMesh.textured(), ghost.args,
							ghost.color, toFloat(ghost.args[0]), toFloat(ghost.args[1]),
							ghost.z, ghost.sx, ghost.sy);
				}
			} finally {
				capturing = false;
			}
			valid = preservedValidity;
			spriteGhosts.clear();
		}
		if (active() && !architectureGhosts.isEmpty()) {
			var source = Architecture.nativeCells(IsoWorld.instance.currentCell);
			// Overlays the ghost sources on the native cells, so each architecture piece is built
			// with ghosts on neighbouring tiles seen as present.
			var withGhosts = new Architecture.SourceCells() {
				@Override
				public List<WorldSource> at(int x, int y, int level) {
					var ghosts = architectureGhosts.stream().map(ghost -> ghost.source)
							.filter(source -> source.x() == x && source.y() == y
									&& source.level() == level).toList();
					if (ghosts.isEmpty()) return source.at(x, y, level);
					var sources = new ArrayList<>(source.at(x, y, level));
					sources.addAll(ghosts);
					return sources;
				}

				@Override
				public boolean inside(int x, int y, int level) {
					return source.inside(x, y, level);
				}

				@Override
				public boolean floor(int x, int y, int level) {
					return source.floor(x, y, level);
				}
			};
			addGhostFloors(architectureGhosts);
			if (!configured && !validOverridden) {
				valid = architectureGhosts.stream().allMatch(ghost -> toFloat(ghost.args[ghost.color])
						<= toFloat(ghost.args[ghost.color + 1]));
			}
			boolean preservedValidity = valid;
			capturing = true;
			try {
				for (var ghost : architectureGhosts) {
					var pieces = new ArrayList<ModelAsset.Placement>();
					// When Architecture cannot build a piece, the sprite definition is drawn with
					// the simple geometry of addSpriteGeometry() instead.
					if (Architecture.source(ghost.source, withGhosts, pieces)) {
						for (var piece : pieces) {
							var placement = new ModelAsset.Placement(piece.asset(),
									new Matrix4f().translation(-ghost.source.x(),
											-ghost.source.y(), -ghost.z).mul(piece.transform()));
							var pieceMesh = placement.asset().place(placement);
							addPreview(pieceMesh.opaque(), pieceMesh.textured(), ghost.args,
									ghost.color, ghost.source.x(), ghost.source.y(), ghost.z, 0, 0);
						}
						continue;
					}
					var definition = IsoSpriteManager.instance.getSprite(ghost.source.sprite());
					if (definition != null) addSpriteGeometry(definition, ghost.args,
							ghost.color, ghost.source.x(), ghost.source.y(), ghost.z);
				}
			} finally {
				capturing = false;
				valid = preservedValidity;
				architectureGhosts.clear();
			}
		}
		// A finishing cursor with a surface object and a recorded paint colour adds the painted
		// object's own mesh as a tinted preview, along with its models.
		if (active() && mode == Mode.FINISHING && surfaceColor != null
				&& cursorTable.rawget("pz3dSurfaceObject") instanceof IsoObject surface) {
			var scene = Main.authorWorld();
			if (scene != null) {
				var color = surfaceColor;
				var target = ObjectHighlight.visual(surface, scene);
				var surfacePreviews = new ArrayList<>(previews);
				surfacePreviews.add(surfacePreview(target, color));
				var surfaceModels = new ArrayList<>(models);
				surfaceModels.addAll(target.models());
				return new Snapshot(List.copyOf(surfacePreviews), List.copyOf(surfaceModels),
						config, valid, true);
			}
		}
		// When inactive, the snapshot is empty but still carries the config and validity. Tint is
		// on exactly in finishing mode.
		return new Snapshot(active() ? List.copyOf(previews) : List.of(),
				active() ? List.copyOf(models) : List.of(), config, valid,
				mode == Mode.FINISHING);
	}

	/**
	 * Joins the mesh's opaque parts into one nine-float array at origin (0,0,0), because the
	 * highlight mesh is already in world coordinates.
	 */
	static Preview surfacePreview(ObjectHighlight.Mesh mesh, float[] color) {
		int length = 0;
		for (var part : mesh.opaque()) length += part.length;
		var opaque = new float[length];
		int offset = 0;
		for (var part : mesh.opaque()) {
			System.arraycopy(part, 0, opaque, offset, part.length);
			offset += part.length;
		}
		return new Preview(opaque, mesh.textured(), 0, 0, 0,
				color[0], color[1], color[2], color[3]);
	}

	/**
	 * North walls give face 4 when the player is at a lower y, otherwise 2. Other walls give 3
	 * when the player is at a lower x, otherwise 1. Example: north=false, x 10 and player x 8 give
	 * 3.
	 */
	static int barricadeFace(boolean north, float x, float y, float playerX, float playerY) {
		return north ? playerY < y ? 4 : 2 : playerX < x ? 3 : 1;
	}

	/**
	 * Returns true when it added a preview. false means the sprite has no simple geometry and the
	 * caller should try other paths.
	 */
	private static boolean addSpriteGeometry(IsoSprite sprite, Object[] args, int color, float x, float y, float z) {
		var properties = sprite.getProperties();
		if (mode == Mode.FINISHING && "paintSign".equals(cursorTable.rawget("action"))) {
			var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
			if (texture != null && texture.isReady()) {
				var square = IsoWorld.instance.currentCell.getGridSquare((int) x, (int) y, (int) (z / 2.44949f));
				var placementTarget = cursorTable.rawget("pz3dSurfaceObject");
				// The sign faces north unless the surface object has a west wall. When there is no
				// surface object, the square's own WallW property decides.
				boolean north = !(placementTarget instanceof IsoObject surface) || !surface.getProperties().has("WallW");
				if (placementTarget == null && square != null) north = !square.getProperties().has("WallW");
				var face = new Ground.Face(0, 0, 0, north, 0.079f, texture, 2, 0,
						WallSurface.nativeFace(texture, north, false), 1, 0, 1, 0, 2.44949f);
				addPreview(new float[0], Ground.batches(List.of(), List.of(face), 0, 0, 0),
						args, color, x, y, z, 0, 0);
				return true;
			}
		}
		// A sprite counts as a wall on a side if it collides there without being hoppable, or has
		// any wall, door or window property for that side. WallNW counts for both sides.
		boolean wallN = properties.has(IsoFlagType.collideN) && !properties.has(IsoFlagType.HoppableN)
				|| properties.has("WallNTrans") || properties.has("WallN") || properties.has("WallNW")
				|| properties.has("DoorWallN") || properties.has("WindowN")
				|| properties.has("doorN");
		boolean wallW = properties.has(IsoFlagType.collideW) && !properties.has(IsoFlagType.HoppableW)
				|| properties.has("WallWTrans") || properties.has("WallW") || properties.has("WallNW")
				|| properties.has("DoorWallW") || properties.has("WindowW")
				|| properties.has("doorW");
		// Finishing mode on walls shows the sprite texture as a face on each wall side present,
		// instead of solid boxes.
		if (mode == Mode.FINISHING && (wallN || wallW)) {
			var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
			if (texture != null && texture.isReady()) {
				var decorations = new ArrayList<Ground.Face>();
				for (var north : new boolean[] { true, false }) {
					if (north ? !wallN : !wallW) continue;
					decorations.add(new Ground.Face(0, 0, 0, north, 0.079f, texture, 2, 0,
							WallSurface.fitted(texture, north), 1, 0, 1, 0, 2.44949f));
				}
				addPreview(new float[0], Ground.batches(List.of(), decorations, 0, 0, 0),
						args, color, x, y, z, 0, 0);
				return true;
			}
		}
		var boxes = new ArrayList<Geometry.Box>();
		boolean wireN = properties.has(IsoFlagType.transparentN) || properties.has(IsoFlagType.HoppableN);
		boolean wireW = properties.has(IsoFlagType.transparentW) || properties.has(IsoFlagType.HoppableW);
		// Transparent or hoppable edges become textured fence faces whenever the texture is ready.
		// MetalWire material is passed on separately.
		if (wireN || wireW) {
			var texture = sprite.getTextureForCurrentFrame(IsoDirections.N);
			if (texture != null && texture.isReady()) {
				var fences = new ArrayList<Ground.Face>();
				boolean wire = "MetalWire".equals(properties.get("Material"));
				if (wireN) FenceGeometry.add(fences, texture, WallSurface.silhouette(
						texture, true), 0, 0, 0, true, wire);
				if (wireW) FenceGeometry.add(fences, texture, WallSurface.silhouette(
						texture, false), 0, 0, 0, false, wire);
				addPreview(new float[0], Ground.batches(List.of(), fences, 0, 0, 0),
						args, color, x, y, z, 0, 0);
				return true;
			}
		}
		// Stair sprites produce boxes here. Any result is used as-is and the wall and floor checks
		// are skipped.
		WorldMirror.stairs(boxes, 0, 0, 0, sprite.getType());
		if (!boxes.isEmpty()) {
			addPreview(Geometry.vertices(boxes), List.of(), args, color, x, y, z, 0, 0);
			return true;
		}
		if (wallN || wallW) {
			// Height 2 is used for windows, 1 for doors and door walls, and 0 for plain walls.
			int height = properties.has("WindowN") || properties.has("WindowW") ? 2
					: properties.has("DoorWallN") || properties.has("DoorWallW")
					|| properties.has("doorN") || properties.has("doorW") ? 1 : 0;
			// Windows outside building mode and door sprites use the floor profile.
			boolean floorProfile = height == 2 && mode != Mode.BUILDING
					|| properties.has("doorN") || properties.has("doorW");
			if (wallN) Geometry.wall(boxes, 0, 0, 0, true, height, floorProfile);
			if (wallW) Geometry.wall(boxes, 0, 0, 0, false, height, floorProfile);
		} else if (properties.has(IsoFlagType.HoppableN) || properties.has(IsoFlagType.HoppableW)) {
			if (properties.has(IsoFlagType.HoppableN)) Geometry.fence(boxes, 0, 0, 0, true, 1);
			if (properties.has(IsoFlagType.HoppableW)) Geometry.fence(boxes, 0, 0, 0, false, 1);
		} else if (properties.has(IsoFlagType.solidfloor)) {
			// A solid floor becomes a 0.15-deep grey slab just below the tile surface.
			boxes.add(new Geometry.Box(0, 0, -0.15f, 1, 1, 0, 0.65f, 0.65f, 0.65f, false));
		} else {
			return false;
		}
		addPreview(Geometry.vertices(boxes), List.of(), args, color, x, y, z, 0, 0);
		return true;
	}

	/**
	 * Returns null when no example is set, so callers can tell "no example" from an example with
	 * no footprint cells.
	 */
	static List<TopDownCursor.Mark> exampleCells() { return exampleSnapshot == null ? null : exampleCells; }

	static PlacementTool.Pose solve(KahluaTable intent, float cameraX, float cameraY, float cameraScale,
			float level, boolean valid) {
		return solve(intent, cameraX, cameraY, cameraScale,
				new PlacementTool.Point(0, 0, level), valid);
	}

	/**
	 * Reconfigures from the intent before solving, which replaces the current config and clears
	 * any example.
	 */
	static PlacementTool.Pose solve(KahluaTable intent, float cameraX, float cameraY, float cameraScale,
			PlacementTool.Point source, boolean valid) {
		configure(intent);
		var player = IsoPlayer.getInstance();
		var origin = new PlacementTool.Point(player.getX(), player.getY(), player.getZ() * 2.44949f);
		return PlacementTool.constrain(config, new PlacementTool.Point(cameraX, cameraY, cameraScale),
				source, origin, valid);
	}

	/**
	 * Scenario-only test preview: builds boxes for a named shape, moves them with the pose
	 * transform and stores the snapshot and footprint marks that capture() and exampleCells()
	 * return.
	 */
	static void example(String kind, PlacementTool.Pose pose) {
		if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
		var source = new ArrayList<Geometry.Box>();
		switch (kind) {
			case "wall" -> Geometry.wall(source, 0, 0, 0, true, 0, true);
			case "window" -> Geometry.wall(source, 0, 0, 0, true, 2, true);
			case "gate" -> {
				Geometry.wall(source, 0, 0, 0, true, 1, true);
				Geometry.wall(source, 1, 0, 0, true, 1, true);
			}
			case "wall-furniture" -> {
				source.add(new Geometry.Box(-0.35f, -0.30f, 0.00f, 0.35f, 0.30f, 0.24f,
						0.45f, 0.30f, 0.18f, false));
				source.add(new Geometry.Box(-0.36f, -0.32f, 0.00f, 0.36f, -0.27f, 0.25f,
						0.70f, 0.50f, 0.30f, false));
			}
			case "curtain" -> source.add(new Geometry.Box(-0.40f, -0.65f, -0.025f,
					0.40f, 0.65f, 0.025f, 0.70f, 0.55f, 0.40f, false));
			default -> throw new IllegalArgumentException("Unknown placement example");
		}
		var transform = PlacementTool.transform(config, pose);
		var vertices = Geometry.vertices(source);
		var point = new Vector3f();
		// Only the first three floats of each nine-float vertex are positions. The other six are
		// left untouched.
		for (int i = 0; i < vertices.length; i += 9) {
			transform.transformPosition(point.set(vertices[i], vertices[i + 1], vertices[i + 2]));
			vertices[i] = point.x;
			vertices[i + 1] = point.y;
			vertices[i + 2] = point.z;
		}
		exampleSnapshot = new CursorPlacement.Snapshot(List.of(new CursorPlacement.Preview(
				vertices, List.of(), 0, 0, 0, 1, 1, 1, 1)), List.of(), config, pose.valid());
		var marks = new ArrayList<TopDownCursor.Mark>();
		var color = config.style().color(config.intent(), pose.valid());
		// Footprint cells are snapped to the pose's whole tile and level. Level z is floored by
		// 2.44949 before the cell offset is added.
		for (var cell : config.footprint()) marks.add(new TopDownCursor.Mark(
				(float) Math.floor(pose.position().x()) + cell.x(),
				(float) Math.floor(pose.position().y()) + cell.y(),
				(float) Math.floor(pose.position().z() / 2.44949f) * 2.44949f + cell.z(),
				cell.width(), cell.depth(), cell.height(), config.style(), color));
		exampleCells = List.copyOf(marks);
	}

	/**
	 * Renders the preview batches with blending and without depth writes, then again inside
	 * TargetOutline with the target mask on, before running the caller's geometry.
	 */
	static void draw(CursorPlacement.Snapshot snapshot, Matrix4f viewProjection, WorldMirror.Scene scene, int outlineX, int outlineY, int outlineZ, Runnable geometry) throws Exception {
		// Nothing to draw also releases the lease, so textures are not held while the cursor is
		// idle.
		if (snapshot.previews().isEmpty() && snapshot.models().isEmpty()) {
			releaseResources();
			return;
		}
		prepare(snapshot);
		if (program == 0) {
			program = Renderer.program("placement.vert", "placement.frag");
			vao = GL30.glGenVertexArrays();
			vbo = GL15.glGenBuffers();
		}
		// The inverse transpose is computed only when some preview needs a recess plane.
		var inverseTranspose = snapshot.previews().stream().anyMatch(CursorPlacement.Preview::recess)
				? new Matrix4f(viewProjection).invert().transpose() : null;
		GL20.glUseProgram(program);
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "viewProjection"), false, viewProjection.get(new float[16]));
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "tex"), 0);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glDepthMask(false);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "targetMask"), 0);
		// For tinted snapshots, the current polygon-offset state is saved and the previews are
		// pulled toward the camera. The finally block restores it, even when drawing throws.
		boolean polygonOffset = snapshot.tint() && GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
		float offsetFactor = snapshot.tint() ? GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR) : 0;
		float offsetUnits = snapshot.tint() ? GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS) : 0;
		if (snapshot.tint()) {
			GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
			GL11.glPolygonOffset(-0.25f, -1);
		}
		try {
			for (var preview : snapshot.previews()) {
				setRecessPlane(preview, inverseTranspose, scene);
				GL20.glUniform3f(GL20.glGetUniformLocation(program, "origin"), preview.x() - scene.ox(), preview.y() - scene.oy(), preview.z() - scene.oz());
				// Tint colour is applied only to tinted snapshots. The alpha always comes from the
				// style's preview alpha.
				GL20.glUniform4f(GL20.glGetUniformLocation(program, "tint"), snapshot.tint() ? preview.r() : 1, snapshot.tint() ? preview.g() : 1, snapshot.tint() ? preview.b() : 1, snapshot.config().style().previewAlpha());
				drawBatch(preview.opaque(), 9, false, null);
				for (var batch : preview.pictures()) drawBatch(batch.vertices(), 10, true, batch.texture());
			}
		} finally {
			GL11.glDepthMask(true);
			GL11.glDisable(GL11.GL_BLEND);
			if (snapshot.tint()) {
				GL11.glPolygonOffset(offsetFactor, offsetUnits);
				if (polygonOffset) GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
				else GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
			}
		}
		var style = snapshot.config().style();
		var color = style.color(snapshot.config().intent(), snapshot.valid());
		TargetOutline.draw(outlineX, outlineY, outlineZ, color.r(), color.g(),
				color.b(), style.objectFill(), style.objectAlpha(), () -> {
					GL20.glUseProgram(program);
					GL30.glBindVertexArray(vao);
					GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
					GL20.glUniform1i(GL20.glGetUniformLocation(program, "targetMask"), 1);
					for (var preview : snapshot.previews()) {
						setRecessPlane(preview, inverseTranspose, scene);
						GL20.glUniform3f(GL20.glGetUniformLocation(program, "origin"),
								preview.x() - scene.ox(), preview.y() - scene.oy(),
								preview.z() - scene.oz());
						drawBatch(preview.opaque(), 9, false, null);
						for (var batch : preview.pictures()) drawBatch(
								batch.vertices(), 10, true, batch.texture());
					}
					// The mask and plane are reset before the caller's geometry runs, so it is not
					// clipped or masked like the previews.
					GL20.glUniform1i(GL20.glGetUniformLocation(program, "targetMask"), 0);
					GL20.glUniform4f(GL20.glGetUniformLocation(program, "previewPlane"), 0, 0, 0, 1);
					geometry.run();
				});
	}

	/**
	 * Recessed previews get their origin plane z = preview.z in scene-relative coordinates. It is
	 * moved to clip space with the inverse transpose of viewProjection, as planes require. Others
	 * get the constant plane (0,0,0,1).
	 */
	private static void setRecessPlane(CursorPlacement.Preview preview, Matrix4f inverseTranspose, WorldMirror.Scene scene) {
		var plane = preview.recess()
				? inverseTranspose.transform(new Vector4f(0, 0, 1, scene.oz() - preview.z()))
				: new Vector4f(0, 0, 0, 1);
		GL20.glUniform4f(GL20.glGetUniformLocation(program, "previewPlane"),
				plane.x, plane.y, plane.z, plane.w);
	}

	/**
	 * Each batch is uploaded again with stream draw. Empty batches, and textured batches whose
	 * texture is missing, not ready or destroyed, are skipped.
	 */
	private static void drawBatch(float[] source, int stride, boolean textured, Texture texture) {
		if (source.length == 0 || textured && (texture == null || !texture.isReady() || texture.isDestroyed())) return;
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, source, GL15.GL_STREAM_DRAW);
		GL20.glEnableVertexAttribArray(0);
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride * 4, 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "textured"), textured ? 1 : 0);
		// Textured vertices are 40 bytes (ten floats): UV at byte 12 and RGBA at byte 20.
		// Untextured ones are 36 bytes (nine floats), with RGB at byte 24.
		if (textured) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getID());
			GL20.glEnableVertexAttribArray(1);
			GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 40, 12);
			GL20.glEnableVertexAttribArray(2);
			GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, 40, 20);
		} else {
			GL20.glDisableVertexAttribArray(1);
			GL20.glEnableVertexAttribArray(2);
			GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 24);
		}
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, source.length / stride);
	}
}
