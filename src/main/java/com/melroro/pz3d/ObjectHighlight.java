package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoStove;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoTree;
import zombie.iso.objects.IsoWaveSignal;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.ui.UIElementInterface;

/**
 * Tracks the highlighted world object and builds the geometry used to draw its highlight.
 */
final class ObjectHighlight {
	/**
	 * Geometry for one highlight. Tiles come last so the seven-list constructor can default them
	 * to empty.
	 */
	record Visual(List<Geometry.Box> boxes, List<Ground.Face> faces, List<Ground.Quad> quads, List<ModelAsset.Placement> assets, List<WorldProps.Prop> models, List<FurnitureSubsystem.Key> furniture, List<UtilityWires.Rod> rods, List<Ground.Tile> tiles) {

		Visual(List<Geometry.Box> boxes, List<Ground.Face> faces, List<Ground.Quad> quads, List<ModelAsset.Placement> assets, List<WorldProps.Prop> models,
				List<FurnitureSubsystem.Key> furniture, List<UtilityWires.Rod> rods) {
			this(boxes, faces, quads, assets, models, furniture, rods, List.of());
		}

		/**
		 * Every list is copied, so later changes to the caller's lists never reach the record;
		 * List.copyOf rejects a null list or a null element.
		 */
		Visual {
			tiles = List.copyOf(tiles);
			boxes = List.copyOf(boxes);
			faces = List.copyOf(faces);
			quads = List.copyOf(quads);
			assets = List.copyOf(assets);
			models = List.copyOf(models);
			furniture = List.copyOf(furniture);
			rods = List.copyOf(rods);
		}

		/**
		 * Appends the highlight geometry. When model placements authored by this furniture exist, only those
		 * are used; otherwise the rods, boxes, ground batches, assets, models and furniture meshes are added.
		 *
		 * @param geometry the world geometry
		 * @param opaqueOut receives opaque vertices
		 * @param texturedOut receives textured vertices
		 * @param modelOut receives imported models
		 */
		void append(WorldGeometry geometry, List<float[]> opaqueOut, List<Ground.Batch> texturedOut, List<WorldProps.Prop> modelOut) {
			// Model placements authored by this furniture win. If even one matches, none of the
			// fallback geometry below is added.
			var found = false;
			for (var group : geometry.models().groups()) {
				for (var placement : group.placements()) {
					// A placement with no author never matches.
					if (placement.author() == null || !furniture.contains(placement.author())) {
						continue;
					}
					var mesh = placement.asset().place(placement);
					opaqueOut.add(mesh.opaque());
					texturedOut.addAll(mesh.textured());
					found = true;
				}
			}
			if (found) {
				return;
			}
			if (!rods.isEmpty()) {
				opaqueOut.add(UtilityWires.mesh(rods));
			}
			if (!boxes.isEmpty()) {
				opaqueOut.add(Geometry.vertices(boxes));
			}
			texturedOut.addAll(
					Ground.withProps(Ground.batches(tiles, faces, 0.0f, 0.0f, 0.0f), quads, 0.0f, 0.0f, 0.0f)
			);
			for (var placement : assets) {
				var mesh = placement.asset().place(placement);
				opaqueOut.add(mesh.opaque());
				texturedOut.addAll(mesh.textured());
			}
			modelOut.addAll(models);
			for (var key : furniture) {
				var mesh = geometry.furniture().get(key);
				// A furniture key missing from the geometry map is skipped.
				if (mesh != null) {
					opaqueOut.add(mesh.opaque());
					texturedOut.addAll(mesh.pictures());
				}
			}
		}
	}

	/**
	 * Render data for one highlight.
	 *
	 * @param revision selection revision this snapshot belongs to
	 * @param until visibility deadline
	 * @param mesh selected target geometry
	 * @param red marker red channel
	 * @param green marker green channel
	 * @param blue marker blue channel
	 * @param alpha marker alpha
	 */
	record Snapshot(long revision, long until, Mesh mesh, float red, float green, float blue, float alpha) {

		/**
		 * Default marker colour with alpha 0.35.
		 */
		Snapshot(long revision, long until, Mesh mesh) {
			this(revision, until, mesh, 1.0f, 0.85f, 0.1f, 0.35f);
		}

		/**
		 * Any revision increment hides every older snapshot, even before its deadline. An `until`
		 * of Long.MAX_VALUE never expires by time.
		 */
		boolean visible(long now) {
			return revision == ObjectHighlight.revision && now < until;
		}
	}

	/**
	 * Highlight geometry. When a tree is set, it stands for the whole target.
	 *
	 * @param opaque opaque selection vertices
	 * @param textured textured prop vertices
	 * @param models imported model placements
	 * @param tree optional replacement tree
	 */
	record Mesh(List<float[]> opaque, List<Ground.Batch> textured, List<WorldProps.Prop> models, Vegetation.Trunk tree) {

		Mesh(List<float[]> opaque, List<Ground.Batch> textured, List<WorldProps.Prop> models) {
			this(opaque, textured, models, null);
		}
	}

	/** Duration of a click highlight, in nanoseconds. */
	static final long FLASH = 350_000_000L;

	private static IsoObject object;

	private static UIElementInterface contextUi;

	private static long highlightUntil;
	/** Objects currently highlighted by the game, in the order they were highlighted. */
	private static final Set<IsoObject> pickedObjects = new LinkedHashSet<>();
	/** Whether {@link #object} currently mirrors {@link #pickedObjects}. */
	private static boolean fromPicked;
	/** Whether {@link #object} was set by {@link #point} and is released when the cursor leaves it. */
	private static boolean pointHeld;

	/**
	 * Volatile so readers on other threads see the latest increment.
	 */
	private static volatile long revision;
	private static InteractionIndex cachedIndex;
	private static IsoObject cachedObject;
	private static WorldGeometry cachedGeometry;
	private static Mesh cachedMesh;
	private static List<IsoObject> cursorTargets = List.of();
	private static InteractionIndex cursorIndex;
	private static WorldGeometry cursorGeometry;
	private static Mesh cursorMesh;

	private ObjectHighlight() {
	}

	/**
	 * Starts a brief click highlight and advances the selection revision.
	 * @param object the object to mark (null ignored)
	 */
	static void click(IsoObject object) {
		if (object == null) {
			return;
		}
		ObjectHighlight.object = object;
		contextUi = null;
		fromPicked = false;
		pointHeld = false;
		// A fresh click restarts the flash and invalidates snapshots taken before it.
		highlightUntil = System.nanoTime() + FLASH;
		revision++;
	}

	/**
	 * Starts a context-menu highlight that remains active until its UI closes.
	 *
	 * @param object menu target
	 * @param uiei live menu element
	 */
	static void context(IsoObject object, UIElementInterface uiei) {
		if (object == null || uiei == null || !uiei.isVisible()) {
			return;
		}
		ObjectHighlight.object = object;
		contextUi = uiei;
		// An open-ended deadline. update() skips the time check while a menu is set, so only the
		// menu closing ends this highlight.
		highlightUntil = Long.MAX_VALUE;
		revision++;
	}

	/**
	 * Whether a cursor point is eligible to become the highlighted target. Floors, roofs, walls, hoppable
	 * edges and the player's own vehicle are excluded.
	 * @param object raycast result
	 * @return true when the object is a meaningful pointed-at thing
	 */
	static boolean hoverable(IsoObject object) {
		if (object == null) {
			return false;
		}
		// World items are judged only by presence, before the vehicle and flag tests.
		if (object instanceof IsoWorldInventoryObject worldItem) {
			return WorldItems.present(worldItem, worldItem.getSquare());
		}
		var player = IsoPlayer.getInstance();
		if (player != null && object == player.getVehicle()) {
			return false;
		}
		// These kinds return before any flag test, so wall, floor or hoppable flags never exclude
		// them.
		if (object instanceof IsoDoor || object instanceof IsoWindow || object instanceof IsoCurtain
				|| object instanceof IsoThumpable thumpable && (thumpable.isDoor() || thumpable.isWindow())) {
			return true;
		}
		if (object instanceof IsoLightSwitch || object instanceof IsoStove || object instanceof IsoWaveSignal) {
			return true;
		}
		var square = object.getSquare();
		if (square != null && square.getFloor() == object) {
			return false;
		}
		var properties = object.getProperties();
		// An object without properties cannot be told apart from structure and counts as
		// hoverable.
		if (properties == null) {
			return true;
		}
		if (properties.has(IsoFlagType.solidfloor)
				|| WorldMirror.roofSurface(object)
				|| WorldMirror.roofWall(object)
				|| object.isWallSE()
				|| properties.has(IsoFlagType.HoppableN)
				|| properties.has(IsoFlagType.HoppableW)) {
			return false;
		}
		// Containers, movables and mounted objects pass even when they carry wall or collide
		// flags. Anything else passes only with none of those flags.
		return object.getContainer() != null || properties.has("IsMoveAble") || WorldMirror.mounted(object)
				|| !(properties.has(IsoFlagType.WallN)
				|| properties.has(IsoFlagType.WallW)
				|| properties.has(IsoFlagType.collideN)
				|| properties.has(IsoFlagType.collideW)
				|| properties.has(IsoFlagType.cutN)
				|| properties.has(IsoFlagType.cutW)
				|| properties.has(IsoFlagType.DoorWallN)
				|| properties.has(IsoFlagType.DoorWallW));
	}

	/**
	 * Promotes the eligible object under the cursor. The revision advances only when the target changes or
	 * a pointed target was not held before.
	 *
	 * @param object hovered IsoObject, or null
	 */
	static void point(IsoObject object) {
		// An ineligible object is treated like empty space, so it releases a held point target.
		if (!hoverable(object)) {
			object = null;
		}
		if (contextUi != null) {
			// Menu belongs to a previously clicked target until UI close
			return;
		}
		if (object == null) {
			// Only a target taken by point() is dropped when the cursor leaves. Click and hover
			// targets run out on their own timers.
			if (pointHeld) {
				// Objects the game still highlights stay in the picked set.
				var picked = List.copyOf(pickedObjects);
				clear();
				pickedObjects.addAll(picked);
			}
			return;
		}
		// Re-pointing an object first set by click or hover still advances the revision, because
		// it now becomes a held target.
		if (ObjectHighlight.object != object || !pointHeld) {
			ObjectHighlight.object = object;
			revision++;
		}
		pointHeld = true;
		fromPicked = false;
		highlightUntil = Long.MAX_VALUE;
	}

	/**
	 * Promotes a natively highlighted object under the cursor and keeps it for a short flash. An open
	 * context menu takes precedence.
	 *
	 * @param object the native-highlighted object under the cursor (null ignored)
	 */
	static void hover(IsoObject object) {
		if (object == null || contextUi != null) {
			return;
		}
		var pn = playerNumber();
		// Only objects the game already highlights for this player are promoted.
		if (!object.isHighlighted(pn) && !object.isOutlineHighlight(pn)) {
			return;
		}
		if (ObjectHighlight.object != object) {
			ObjectHighlight.object = object;
			revision++;
		}
		// Each call pushes the deadline out again, so the highlight lasts while hover keeps being
		// called and for 350 ms after.
		highlightUntil = System.nanoTime() + FLASH;
	}

	/**
	 * Polls the game's highlight state and clears the target when it expires or becomes invalid.
	 */
	static void update() {
		// The game's own highlight set is honoured only under native controls or the inventory UI.
		if (Main.nativeControls() || Main.inventoryUi()) {
			var pn = playerNumber();
			// Objects removed from the world or no longer highlighted leave the set before the
			// winner is chosen.
			pickedObjects.removeIf(object -> object.getSquare() == null
					|| !object.isHighlighted(pn) && !object.isOutlineHighlight(pn));
			// the most recently added object wins
			IsoObject picked = null;
			for (var object : pickedObjects) {
				picked = object;
			}
			if (picked != null) {
				if (ObjectHighlight.object != picked) {
					ObjectHighlight.object = picked;
					revision++;
				}
				// A picked object overrides any open context menu.
				contextUi = null;
				fromPicked = true;
				highlightUntil = Long.MAX_VALUE;
			} else if (fromPicked) {
				// The picked set emptied, so the open-ended deadline is dropped and the timer
				// check below can release the target.
				fromPicked = false;
				highlightUntil = 0L;
			}
		} else if (fromPicked) {
			// Outside those modes the picked set is forgotten entirely.
			fromPicked = false;
			pickedObjects.clear();
			highlightUntil = 0L;
		}
		// Release when inactive, when the object left its square, when a world item is gone, when
		// its menu is hidden, or when a menu-less deadline has passed.
		if (!Main.active() || object != null
				&& (object.getSquare() == null
				|| object instanceof IsoWorldInventoryObject worldItem && !WorldItems.present(worldItem, worldItem.getSquare())
				|| contextUi != null && !contextUi.isVisible()
				|| contextUi == null && System.nanoTime() >= highlightUntil)) {
			clear();
		}
	}

	/**
	 * Registers an engine highlight toggle: highlighted objects join the picked set, others leave it.
	 * Characters are ignored.
	 *
	 * @param object the object whose highlight state changed
	 */
	static void changed(IsoObject object) {
		// Characters never join the picked set.
		if (!Main.nativeControls() && !Main.inventoryUi() || object instanceof IsoGameCharacter) {
			return;
		}
		var pn = playerNumber();
		if (object.isHighlighted(pn) || object.isOutlineHighlight(pn)) {
			pickedObjects.add(object);
		} else {
			pickedObjects.remove(object);
		}
	}

	/** Clears the highlight when its context menu closes; returns whether it did. */
	static boolean closed(UIElementInterface uiei) {
		// Only the menu that started the highlight clears it. A null argument never matches,
		// because contextUi must be set.
		if (uiei == contextUi && contextUi != null) {
			clear();
			return true;
		}
		return false;
	}

	static void clear() {
		// The revision advances only if something was shown, so repeated clears do not invalidate
		// newer snapshots.
		if (object != null || !cursorTargets.isEmpty()) {
			revision++;
		}
		object = null;
		contextUi = null;
		highlightUntil = 0L;
		cachedMesh = null;
		cachedObject = null;
		cachedIndex = null;
		cachedGeometry = null;
		pickedObjects.clear();
		fromPicked = false;
		pointHeld = false;
		cursorTargets = List.of();
		cursorIndex = null;
		cursorGeometry = null;
		cursorMesh = null;
	}

	/**
	 * Polls selection and lifetime, dropping the player's own vehicle.
	 *
	 * @return current selected object
	 */
	static IsoObject target() {
		// Every read polls first, so it may clear the target and return null.
		update();
		var player = IsoPlayer.getInstance();
		// An object can become the player's vehicle after it was selected.
		if (player != null && object != null && object == player.getVehicle()) {
			clear();
		}
		return object;
	}

	/**
	 * Captures the current highlight: cursor placement targets when present, otherwise the selected object.
	 * Meshes are cached until the target, index or geometry changes.
	 *
	 * @param scene generation captured by the render pass
	 * @return snapshot, or null when no valid target remains
	 */
	static Snapshot capture(WorldMirror.Scene scene) {
		// Cursor placement targets take precedence over the selected object.
		var targets = CursorPlacement.targets();
		if (!targets.isEmpty()) {
			var index = InteractionIndex.forScene(scene);
			// Rebuild when the target list differs or the index or geometry instance changed. Only
			// a target change advances the revision, though a rebuilt Mesh is a new instance.
			if (!cursorTargets.equals(targets) || cursorIndex != index
					|| cursorGeometry != scene.geometry()) {
				if (!cursorTargets.equals(targets)) {
					revision++;
				}
				cursorTargets = targets;
				cursorIndex = index;
				cursorGeometry = scene.geometry();
				var opaque = new ArrayList<float[]>();
				var textured = new ArrayList<Ground.Batch>();
				var models = new ArrayList<WorldProps.Prop>();
				Vegetation.Trunk tree = null;
				for (var target : targets) {
					var mesh = buildMesh(target, index, scene);
					opaque.addAll(mesh.opaque());
					textured.addAll(mesh.textured());
					models.addAll(mesh.models());
					// When several targets carry a tree, the last one wins.
					if (mesh.tree() != null) {
						tree = mesh.tree();
					}
				}
				cursorMesh = new Mesh(List.copyOf(opaque), List.copyOf(textured), List.copyOf(models), tree);
			}
			var color = CursorPlacement.color();
			return new Snapshot(revision, Long.MAX_VALUE, cursorMesh, color.r(), color.g(), color.b(), 1.0f);
		}
		// The placement targets just vanished, so the revision advances to hide the old cursor
		// snapshot.
		if (!cursorTargets.isEmpty()) {
			cursorTargets = List.of();
			cursorMesh = null;
			cursorIndex = null;
			cursorGeometry = null;
			revision++;
		}
		var target = target();
		if (target == null) {
			return null;
		}
		var index = InteractionIndex.forScene(scene);
		// World items and animated openings never reuse the cached mesh; they are rebuilt on every
		// capture.
		if (cachedMesh == null || cachedObject != target || cachedIndex != index
				|| cachedGeometry != scene.geometry() || target instanceof IsoWorldInventoryObject
				|| OpeningAnimations.animated(index.targets(target))) {
			cachedObject = target;
			cachedIndex = index;
			cachedGeometry = scene.geometry();
			cachedMesh = buildMesh(target, index, scene);
		}
		var pn = playerNumber();
		if (Main.nativeControls() && target.isHighlighted(pn)) {
			var color = target.getHighlightColor(pn);
			// Native alpha is clamped, then scaled by 0.35. For example, a=2 gives 0.35 and a=0.5
			// gives 0.175.
			return new Snapshot(revision, highlightUntil, cachedMesh, color.r, color.g, color.b,
					0.35f * Math.clamp(color.a, 0.0f, 1.0f));
		}
		// The outline colour is consulted only when the object is not directly highlighted.
		var outline = Main.nativeControls() ? NativeOutline.capture(target, pn) : null;
		if (outline != null) {
			return new Snapshot(revision, highlightUntil, cachedMesh, outline.red(), outline.green(),
					outline.blue(), 0.35f * outline.alpha());
		}
		return new Snapshot(revision, highlightUntil, cachedMesh);
	}

	private static int playerNumber() {
		var player = IsoPlayer.getInstance();
		// Falls back to player 0 when there is no player.
		return player != null ? player.getPlayerNum() : 0;
	}

	/**
	 * Counts cursor placement targets that have any highlight geometry.
	 *
	 * @param scene hierarchy generation
	 * @return visual target count
	 */
	static int placementTargetCount(WorldMirror.Scene scene) {
		var index = InteractionIndex.forScene(scene);
		var count = 0;
		for (var target : CursorPlacement.targets()) {
			var mesh = buildMesh(target, index, scene);
			// An opaque list made up only of empty arrays does not count as geometry.
			if (mesh.opaque().stream().anyMatch(vertices -> vertices.length > 0)
					|| !mesh.textured().isEmpty() || !mesh.models().isEmpty() || mesh.tree() != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the same visual representation used by the render highlight.
	 *
	 * @param object logical IsoObject
	 * @param scene hierarchy generation
	 * @return compact visual representation
	 */
	static Mesh visual(IsoObject object, WorldMirror.Scene scene) {
		return buildMesh(object, InteractionIndex.forScene(scene), scene);
	}

	private static Mesh buildMesh(IsoObject object, InteractionIndex index, WorldMirror.Scene scene) {
		if (object instanceof IsoTree) {
			var square = object.getSquare();
			for (var chunk : WorldGeometry.forScene(scene).trees().chunks) {
				for (var trunk : chunk.trees()) {
					// A trunk matches when its floored x and y equal the square and its z lies
					// within 0.1 of square.z × 2.44949. For square.z = 1 that is 2.34949 to
					// 2.54949. With no match, the normal path below is used.
					if ((int) Math.floor(trunk.x()) == square.x
							&& (int) Math.floor(trunk.y()) == square.y
							&& Math.abs(trunk.z() - square.z * 2.44949f) < 0.1f) {
						return new Mesh(List.of(), List.of(), List.of(), trunk);
					}
				}
			}
		}
		var opaque = new ArrayList<float[]>();
		var textured = new ArrayList<Ground.Batch>();
		var targets = index.targets(object);
		var models = new ArrayList<WorldProps.Prop>();
		if (object instanceof IsoWorldInventoryObject worldItem) {
			// World items take their visuals from the item itself, not from index targets.
			var visuals = Main.highlightItem(worldItem);
			models.addAll(visuals.models());
			for (var sprite : visuals.icons()) {
				textured.add(new Ground.Batch(sprite.texture(), WorldItems.vertices(sprite), 0, 1));
			}
		} else {
			// shared visuals are appended only once
			Set<Object> highlights = Collections.newSetFromMap(new IdentityHashMap<>());
			for (var target : targets) {
				if (target.highlight() != null) {
					// Identity set: a highlight shared by several targets is appended once.
					if (highlights.add(target.highlight())) {
						target.highlight().append(WorldGeometry.forScene(scene), opaque, textured, models);
					}
					continue;
				}
				if (target.model() != null) {
					var mesh = target.model().asset().place(target.model());
					opaque.add(mesh.opaque());
					textured.addAll(mesh.textured());
					continue;
				}
				if (target.faces().isEmpty() && target.quads().isEmpty()) {
					continue;
				}
				textured.addAll(Ground.withProps(Ground.batches(List.of(), target.faces(), 0.0f, 0.0f, 0.0f),
						target.quads(), 0.0f, 0.0f, 0.0f));
			}
		}
		return new Mesh(List.copyOf(opaque), List.copyOf(textured), List.copyOf(models));
	}

}
