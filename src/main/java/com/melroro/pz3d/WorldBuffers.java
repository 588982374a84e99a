/*
 * Uploads world geometry into two vertex arenas and a model-instance buffer, builds multi-draw
 * tables over the uploaded ranges, and renders those tables with frustum culling. Staging is
 * incremental: stage is called repeatedly with an UploadBudget and resumes from cursors held in
 * fields until it returns true. sync and syncFrame drive staging to completion and then swap the
 * staged wall, cable and ground draws and their statistics into the fields that rendering and
 * diagnostics read. Draw tables are cached by list identity, per section and per whole mesh, and
 * entries are dropped when the lease pass releases those lists.
 */
package com.melroro.pz3d;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.FrustumIntersection;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

final class WorldBuffers {
	/**
	 * Process-wide instance; close throws when called on it, so only separately constructed
	 * instances can be torn down.
	 */
	static final WorldBuffers shared = new WorldBuffers();
	/**
	 * Each arena's first constructor argument equals the vertex stride that stageBlocks hands to
	 * DrawBuilder for its parts: 9 for opaque, 10 for ground.
	 */
	final ShadowBuffers.Arena opaque = new ShadowBuffers.Arena(9, true, true);
	final ShadowBuffers.Arena ground = new ShadowBuffers.Arena(10, true, true);
	final ModelInstanceBuffers models = new ModelInstanceBuffers();
	ModelInstances modelGeometry = ModelInstances.EMPTY;
	/**
	 * Models of the last synced geometry that has a static base, or EMPTY; beginStage always
	 * retains them so staging cannot drop an active overlay.
	 */
	private ModelInstances syncedModels = ModelInstances.EMPTY;
	/**
	 * Compared by identity, so ownedGroups is rebuilt only when the base's models object itself
	 * changes.
	 */
	private ModelInstances baseModelInstances;
	/**
	 * Identity-based: a group counts as owned only when it is the very same object as a base
	 * group.
	 */
	private final Set<ModelInstances.Group> ownedGroups = Collections.newSetFromMap(new IdentityHashMap<>());
	private long poseUploadGroups;
	private long poseReusedGroups;
	/**
	 * currentGeometry owns the live walls, cables and surfaces; stagingGeometry is the target of
	 * an unfinished pass and is null once a pass is swapped in.
	 */
	private WorldGeometry currentGeometry;
	private WorldGeometry stagingGeometry;
	private final CameraPreparation cameraStage = new CameraPreparation();
	CameraVisibility.Prepared cameraPrepared;
	/**
	 * Both pinned geometries are added to every required mesh and model list, so their data stays
	 * resident while other geometry is staged.
	 */
	WorldGeometry pinned;
	WorldGeometry directionalPinned;
	private final ResourceLeases<float[]> leases = new ResourceLeases<>();
	/**
	 * Keyed by list identity, with three slots: 0 for wall parts of the opaque mesh, 1 for its
	 * cable parts, 2 for a ground mesh. sectionDraws caches one section's table; groupDraws caches
	 * the joined table of a whole mesh.
	 */
	private final IdentityHashMap<List<float[]>, Draw[]> sectionDraws = new IdentityHashMap<>();
	private final IdentityHashMap<List<float[]>, Draw[]> groupDraws = new IdentityHashMap<>();
	private final ArrayList<Draw> pendingDraws = new ArrayList<>();
	private final ArrayList<Draw> groundDraws = new ArrayList<>();
	/**
	 * Reused for both opaque passes; recomputed only when groundIndex moves to the next ground
	 * mesh.
	 */
	private List<List<float[]>> sections = List.of();
	private DrawBuilder drawBuilder;
	private int sectionIndex;
	private int partIndex;
	/**
	 * groundIndex is -1 while the opaque mesh is staged and then indexes target.ground();
	 * opaqueStage is 0 for the wall pass and 1 for the cable pass.
	 */
	private int groundIndex;
	private int opaqueStage;
	private Draw wallDraw;
	private Draw cableDraw;
	private int phase;
	private int releasedSectionCursor;
	private int releasedGroupCursor;
	long uploadedBytes;
	int uploadedBlocks;
	/**
	 * Figures for the swapped-in geometry; the staged fields below gather the same totals during
	 * staging and are copied here only when a swap completes.
	 */
	int triangles, modelTriangles, parts, foliageTrees;
	long foliageBytes;
	private int stagedTriangles, stagedRanges, stagedTrees;
	private long stagedFoliageBytes;
	private long reusedTableCount, builtTableCount;

	// Phases: 0 release leases, 1 retain opaque arena, 2 retain ground arena, 3 drop released draw tables.
	private boolean releaseStep(UploadBudget budget) {
		// A phase returning false leaves phase and both cursors unchanged, so the next call
		// resumes at the same spot. Phase stays 3 once done, so later calls just find both cursor
		// loops finished and return true.
		if (phase == 0) {
			if (!leases.step(budget)) return false;
			// Both arenas receive the released set before either retains; the cursors restart
			// because the released lists now belong to this pass.
			opaque.beginRelease(leases.released());
			ground.beginRelease(leases.released());
			phase = 1;
			releasedGroupCursor = 0;
			releasedSectionCursor = 0;
		}
		if (phase == 1) {
			if (!opaque.retainStep(budget)) return false;
			phase = 2;
		}
		if (phase == 2) {
			if (!ground.retainStep(budget)) return false;
			phase = 3;
		}
		while (releasedSectionCursor < leases.releasedSections().size()) {
			// Time is tested only every 64 removals, when the cursor is 0, 64, 128 and so on.
			if ((releasedSectionCursor & 63) == 0 && !budget.timeAvailable()) return false;
			sectionDraws.remove(leases.releasedSections().get(releasedSectionCursor++));
		}
		while (releasedGroupCursor < leases.releasedGroups().size()) {
			if ((releasedGroupCursor & 63) == 0 && !budget.timeAvailable()) return false;
			groupDraws.remove(leases.releasedGroups().get(releasedGroupCursor++));
		}
		return true;
	}

	boolean beginStage(WorldGeometry target, UploadBudget budget) {
		if (currentGeometry == target) return true;
		if (!budget.timeAvailable()) return false;
		if (stagingGeometry != target) {
			// An unfinished earlier pass must complete its release phases before its lease set is
			// replaced; if the budget runs out, nothing below runs.
			if (stagingGeometry != null && !releaseStep(budget)) return false;
			// Covers the opaque mesh and every ground mesh of the current, target and both pinned
			// geometries, so anything on screen or pinned keeps its lease.
			List<List<float[]>> required = new ArrayList<>();
			List<ModelInstances> requiredModels = new ArrayList<>();
			requiredModels.add(syncedModels);
			for (WorldGeometry geometry : new WorldGeometry[] {
					currentGeometry, target, pinned, directionalPinned
			}) if (geometry != null) {
				required.add(geometry.opaque());
				required.addAll(geometry.ground());
			}
			for (WorldGeometry geometry : new WorldGeometry[] {
					currentGeometry, target, pinned, directionalPinned
			}) if (geometry != null) requiredModels.add(geometry.models());
			for (WorldMirror.Scene scene : SceneResources.snapshot(null, null)) if (scene != null && scene.geometry() != null) requiredModels.add(scene.geometry().models());
			models.retain(requiredModels);
			cameraStage.cancel();
			leases.begin(required);
			stagingGeometry = target;
			phase = 0;
			// Starting at -1 makes stageBlocks handle the opaque mesh, in two passes, before any
			// ground mesh.
			groundIndex = -1;
			opaqueStage = 0;
			partIndex = sectionIndex = 0;
			drawBuilder = null;
			pendingDraws.clear();
			sections = ChunkLists.sections(target.opaque());
			cableDraw = null;
			wallDraw = null;
			groundDraws.clear();
			stagedTrees = stagedRanges = stagedTriangles = 0;
			stagedFoliageBytes = 0L;
			uploadedBytes = 0L;
			uploadedBlocks = 0;
		}
		// A new pass starts at phase 0 here; a repeated call with the same target just continues
		// the release phases.
		return releaseStep(budget);
	}

	/**
	 * Runs release, block upload with table building, model staging and camera preparation in that
	 * order, each timed under its own telemetry stage. Any step returning false makes this return
	 * false, and the next call with the same target resumes that step.
	 */
	boolean stage(WorldGeometry target, UploadBudget budget) {
		if (currentGeometry == target) return true;
		long timer = Telemetry.start();
		boolean ready;
		try {
			ready = beginStage(target, budget);
		} finally {
			Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_RETAIN, timer);
		}
		if (!ready) return false;
		timer = Telemetry.start();
		try {
			if (!stageBlocks(target, budget)) return false;
		} finally {
			Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_BLOCKS, timer);
		}
		// Model bytes are the change in models.transferred(), added in finally so partial
		// transfers count even when the budget runs out.
		long staged = models.transferred();
		timer = Telemetry.start();
		try {
			if (!models.stage(target.models(), budget)) return false;
		} finally {
			uploadedBytes += models.transferred() - staged;
			Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_MODELS, timer);
		}
		timer = Telemetry.start();
		try {
			return cameraStage.stage(target, wallDraw, groundDraws, budget.unbounded);
		} finally {
			Telemetry.time(Telemetry.Stage.SCENE_GEOMETRY_CAMERA, timer);
		}
	}

	/**
	 * Walks the opaque mesh twice, walls then cables, and then each ground mesh. A whole-mesh
	 * table from groupDraws is reused when present; otherwise each section is reused from
	 * sectionDraws or uploaded and built. All cursors live in fields, so a false return resumes at
	 * the same part, section or builder.
	 */
	private boolean stageBlocks(WorldGeometry target, UploadBudget budget) {
		int checks = 0;
		// With two ground meshes the loop runs for groundIndex -1 twice, then 0 and 1, stopping at
		// 2; with none it stops after the cable pass.
		while (groundIndex < target.ground().size()) {
			if (!budget.timeAvailable()) return false;
			ShadowBuffers.Arena arena = groundIndex < 0 ? opaque : ground;
			int kind = groundIndex < 0 ? opaqueStage : 2;
			List<float[]> mesh = groundIndex < 0 ? target.opaque() : target.ground().get(groundIndex);
			Draw[] cached = groupDraws.get(mesh);
			Draw draw = cached == null ? null : cached[kind];
			if (draw == null) {
				while (sectionIndex < sections.size()) {
					// checks rises on every section and part step, so time is tested on every 32nd
					// or 64th step rather than each time.
					if ((checks++ & 31) == 0 && !budget.timeAvailable()) return false;
					List<float[]> section = sections.get(sectionIndex);
					Draw[] sectionCached = sectionDraws.get(section);
					Draw sectionDraw = sectionCached == null ? null : sectionCached[kind];
					if (sectionDraw != null) {
						reusedTableCount++;
						pendingDraws.add(sectionDraw);
						sectionIndex++;
						partIndex = 0;
						continue;
					}
					while (partIndex < section.size()) {
						if ((checks++ & 63) == 0 && !budget.timeAvailable()) return false;
						float[] part = section.get(partIndex);
						if (!arena.ready(part)) {
							if (!budget.available()) return false;
							long done = arena.stage(part, budget);
							uploadedBytes += done;
							// A part may need several stage calls; keeping partIndex retries it,
							// with the budget tested again first.
							if (!arena.ready(part)) continue;
							// uploadedBlocks counts only parts whose finishing stage call moved
							// bytes.
							if (done > 0L) uploadedBlocks++;
						}
						partIndex++;
					}
					// The builder lives across false returns, so building resumes instead of
					// restarting. Opaque parts use stride 9 with the wall or cable filter; ground
					// parts use stride 10 and kind -1, which accepts every non-empty part.
					if (drawBuilder == null) drawBuilder = new DrawBuilder(section, arena, groundIndex < 0 ? 9 : 10, groundIndex < 0 ? opaqueStage : -1);
					if (!drawBuilder.step(budget)) return false;
					Draw finished = remember(drawBuilder);
					pendingDraws.add(finished);
					drawBuilder = null;
					sectionIndex++;
					partIndex = 0;
				}
				// The section tables become children of the joined draw, which is then cached for
				// the whole mesh under the same slot.
				draw = Draw.join(pendingDraws);
				groupDraws.computeIfAbsent(mesh, ignored -> new Draw[3])[kind] = draw;
			}
			// Added whether the table was cached or just built, so the totals cover the whole
			// target.
			stagedTriangles += draw.triangles;
			stagedRanges += draw.ranges;
			stagedTrees += draw.trees;
			stagedFoliageBytes += draw.foliageBytes;
			pendingDraws.clear();
			// After the wall pass the same sections are walked again for cables; after the cable
			// pass or a ground mesh, groundIndex moves on.
			if (groundIndex < 0 && opaqueStage == 0) {
				wallDraw = draw;
				opaqueStage = 1;
				partIndex = sectionIndex = 0;
			} else {
				if (groundIndex < 0) cableDraw = draw;
				else groundDraws.add(draw);
				groundIndex++;
				partIndex = sectionIndex = 0;
				opaqueStage = 0;
				if (groundIndex < target.ground().size()) sections = ChunkLists.sections(target.ground().get(groundIndex));
			}
		}
		return true;
	}

	/**
	 * Builds one section's table in two budgeted passes: the first counts accepted parts to size
	 * the arrays, the second fills per-part ranges and bounds and merges parts that sit back to
	 * back in the arena.
	 */
	static final class DrawBuilder {
		final List<float[]> parts;
		final ShadowBuffers.Arena arena;
		final int stride, kind;
		int cursor, acceptedCount, index, merged, triangles, trees;
		long foliageBytes;
		int[] first, count, allFirst, allCount;
		MeshBounds[] bounds;
		float[][] meshes;
		Draw result;

		DrawBuilder(List<float[]> parts, ShadowBuffers.Arena arena, int stride, int kind) {
			this.parts = parts;
			this.arena = arena;
			this.stride = stride;
			this.kind = kind;
		}

		boolean accepts(float[] part) {
			// Empty parts are always refused; kind -1 accepts the rest, kind 0 only non-cable
			// parts, kind 1 only cable parts.
			return part.length > 0 && (kind < 0 || WorldGeometry.cable(part) == (kind == 1));
		}

		boolean step(UploadBudget budget) {
			if (result != null) return true;
			if (first == null) {
				while (cursor < parts.size()) {
					if ((cursor & 63) == 0 && !budget.timeAvailable()) return false;
					if (accepts(parts.get(cursor++))) acceptedCount++;
				}
				if (!budget.timeAvailable()) return false;
				// Arrays are sized only after counting completes, and cursor restarts so the fill
				// pass rescans from the first part.
				first = new int[acceptedCount];
				count = new int[acceptedCount];
				allFirst = new int[acceptedCount];
				allCount = new int[acceptedCount];
				bounds = new MeshBounds[acceptedCount];
				meshes = new float[acceptedCount][];
				cursor = 0;
			}
			while (cursor < parts.size()) {
				if ((cursor & 63) == 0 && !budget.timeAvailable()) return false;
				float[] part = parts.get(cursor++);
				if (!accepts(part)) continue;
				int base = arena.first(part);
				// For example a 270-float ground part at stride 10 holds 27 vertices and adds 9
				// triangles.
				int vertices = part.length / stride;
				allFirst[index] = base;
				allCount[index] = vertices;
				meshes[index] = part;
				bounds[index++] = MeshBounds.ofPart(parts, cursor - 1, stride);
				triangles += vertices / 3;
				// Parts meeting this check on their tenth float are counted as trees, adding four
				// bytes per float to foliageBytes.
				if (stride == 10 && (int) part[9] % 10 == 7) {
					trees++;
					foliageBytes += part.length * 4L;
				}
				// Parts at base 0 with 30 vertices and base 30 with 60 give one range, first 0 and
				// count 90; a next part at base 200 opens a new range.
				if (merged > 0 && first[merged - 1] + count[merged - 1] == base) count[merged - 1] += vertices;
				else {
					first[merged] = base;
					count[merged++] = vertices;
				}
			}
			if (!budget.timeAvailable()) return false;
			// Merged arrays are trimmed only if merging shortened them; allFirst and allCount keep
			// one entry per part for culling.
			result = new Draw(merged == acceptedCount ? first : Arrays.copyOf(first, merged), merged == acceptedCount ? count : Arrays.copyOf(count, merged), allFirst, allCount, bounds);
			result.meshes = meshes;
			return true;
		}
	}

	/**
	 * The table is cached under its slot, 2 for ground, only when leases.sections() contains the
	 * section list; otherwise it serves this pass alone.
	 */
	Draw remember(DrawBuilder builder) {
		Draw result = builder.result;
		result.triangles = builder.triangles;
		result.trees = builder.trees;
		result.foliageBytes = builder.foliageBytes;
		if (leases.sections().contains(builder.parts)) sectionDraws.computeIfAbsent(builder.parts, ignored -> new Draw[3])[builder.kind < 0 ? 2 : builder.kind] = result;
		builtTableCount++;
		return result;
	}

	/**
	 * Forces the next cached or ordered render of each live draw to recompute visibility instead
	 * of reissuing the previous list.
	 */
	void beginView() {
		cables.viewReady = walls.viewReady = false;
		for (Draw surface : surfaces) surface.viewReady = false;
	}

	/**
	 * Leaves hold merged ranges for unculled drawing plus per-part ranges and bounds for culling;
	 * joined draws hold children and empty arrays of their own. The visible buffers are reused on
	 * each render and keep the last list for renderCached and diagnostics.
	 */
	static final class Draw {
		boolean viewReady;
		int visibleTriangles;
		int triangles, trees, ranges;
		long foliageBytes;
		private List<Draw> children = List.of();
		private MeshBounds extent;
		private int[] order;
		private float[] distances;
		private float sortX, sortY, sortZ;
		private boolean sorted;
		private CameraVisibility.Group[] cameraGroups;
		private float[][] meshes;
		final int[] first, count, allFirst, allCount;
		final IntBuffer visibleFirst, visibleCount;
		final MeshBounds[] bounds;

		void meshOffsets(IdentityHashMap<float[], Integer> offsets) {
			for (Draw child : children) child.meshOffsets(offsets);
			if (meshes == null) return;
			for (int index = 0; index < meshes.length; index++) offsets.put(meshes[index], allFirst[index]);
		}

		/**
		 * Parts are matched to camera groups by starting vertex. A leaf with no match, or a joined
		 * draw whose children are all unchanged, returns itself; otherwise the copy carries one
		 * group per part for renderDraw.
		 */
		Draw cameraCopy(Map<Integer, CameraVisibility.Group> groups) {
			if (!children.isEmpty()) {
				ArrayList<Draw> prepared = new ArrayList<>();
				boolean changed = false;
				for (Draw child : children) {
					Draw item = child.cameraCopy(groups);
					prepared.add(item);
					changed |= item != child;
				}
				return changed ? join(prepared) : this;
			}
			boolean any = false;
			CameraVisibility.Group[] owners = new CameraVisibility.Group[allFirst.length];
			for (int index = 0; index < allFirst.length; index++) {
				owners[index] = groups.get(allFirst[index]);
				any |= owners[index] != null;
			}
			if (!any) return this;
			Draw copy = new Draw(first, count, allFirst, allCount, bounds);
			copy.triangles = triangles;
			copy.trees = trees;
			copy.foliageBytes = foliageBytes;
			copy.cameraGroups = owners;
			return copy;
		}

		/**
		 * Empty inputs are dropped and a single survivor is returned as is. Buffer capacity is the
		 * children's total part count, the most ranges one render can append.
		 */
		static Draw join(List<Draw> draws) {
			List<Draw> nonempty = draws.stream().filter(draw -> !draw.empty()).toList();
			if (nonempty.size() == 1) return nonempty.getFirst();
			int capacity = 0;
			for (Draw draw : nonempty) capacity += draw.allFirst.length;
			Draw joined = new Draw(new int[0], new int[0], new int[0], new int[0], new MeshBounds[0], capacity);
			joined.children = nonempty;
			for (Draw draw : nonempty) {
				joined.triangles += draw.triangles;
				joined.ranges += draw.ranges;
				joined.trees += draw.trees;
				joined.foliageBytes += draw.foliageBytes;
				joined.extent = union(joined.extent, draw.extent);
			}
			return joined;
		}

		boolean empty() {
			return ranges == 0;
		}

		/**
		 * Drops parts whose starting vertex is excluded and re-merges the survivors with
		 * DrawBuilder's back-to-back rule; returns this when nothing is dropped.
		 */
		Draw without(Set<Integer> excluded) {
			if (!children.isEmpty()) {
				ArrayList<Draw> filtered = new ArrayList<>();
				boolean changed = false;
				for (Draw child : children) {
					Draw item = child.without(excluded);
					filtered.add(item);
					changed |= item != child;
				}
				return changed ? join(filtered) : this;
			}
			int kept = 0;
			for (int base : allFirst) if (!excluded.contains(base)) kept++;
			if (kept == allFirst.length) return this;
			int[] keptFirst = new int[kept], keptCount = new int[kept];
			MeshBounds[] keptBounds = new MeshBounds[kept];
			for (int index = 0, out = 0; index < allFirst.length; index++) {
				if (excluded.contains(allFirst[index])) continue;
				keptFirst[out] = allFirst[index];
				keptCount[out] = allCount[index];
				keptBounds[out++] = bounds[index];
			}
			int[] first = new int[kept], count = new int[kept];
			int ranges = 0;
			for (int index = 0; index < kept; index++) {
				if (ranges > 0 && first[ranges - 1] + count[ranges - 1] == keptFirst[index]) count[ranges - 1] += keptCount[index];
				else {
					first[ranges] = keptFirst[index];
					count[ranges++] = keptCount[index];
				}
			}
			Draw result = new Draw(Arrays.copyOf(first, ranges), Arrays.copyOf(count, ranges), keptFirst, keptCount, keptBounds);
			for (int vertices : keptCount) result.triangles += vertices / 3;
			return result;
		}

		/**
		 * Without bounds the extent stays null, so renderDraw treats the draw as wholly inside.
		 */
		Draw(int[] first, int[] count) {
			this(first, count, first, count, new MeshBounds[0]);
		}

		Draw(int[] first, int[] count, int[] allFirst, int[] allCount, MeshBounds[] bounds) {
			this(first, count, allFirst, allCount, bounds, allFirst.length);
		}

		private Draw(int[] first, int[] count, int[] allFirst, int[] allCount, MeshBounds[] bounds, int meshCapacity) {
			this.first = first;
			this.count = count;
			this.allFirst = allFirst;
			this.allCount = allCount;
			this.bounds = bounds;
			ranges = first.length;
			for (MeshBounds item : bounds) extent = union(extent, item);
			visibleFirst = BufferUtils.createIntBuffer(meshCapacity);
			visibleCount = BufferUtils.createIntBuffer(meshCapacity);
		}

		private static MeshBounds union(MeshBounds first, MeshBounds second) {
			if (first == null) return second;
			if (second == null) return first;
			return new MeshBounds(Math.min(first.x0(), second.x0()), Math.min(first.y0(), second.y0()), Math.min(first.z0(), second.z0()),
					Math.max(first.x1(), second.x1()), Math.max(first.y1(), second.y1()), Math.max(first.z1(), second.z1()));
		}

		/**
		 * Orders children near to far by squared distance from the point to each box: point
		 * (5,0,0) against a box spanning x 1 to 3 that contains it in y and z gives 2 squared, 4.
		 * A child moves past another only when their boxes are separated by more than .002 on some
		 * axis.
		 */
		private void sortChildren(float x, float y, float z) {
			if (sorted && x == sortX && y == sortY && z == sortZ) return;
			sorted = false;
			sortX = x;
			sortY = y;
			sortZ = z;
			int size = children.size();
			// order is built once and kept, so each sort starts from the previous order.
			if (order == null) {
				order = new int[size];
				distances = new float[size];
				for (int index = 0; index < size; index++) order[index] = index;
			}
			for (int index = 0; index < size; index++) {
				MeshBounds candidate = children.get(index).extent;
				if (candidate == null) distances[index] = 0f;
				else {
					float disX = Math.max(0f, Math.max(candidate.x0() - x, x - candidate.x1()));
					float disY = Math.max(0f, Math.max(candidate.y0() - y, y - candidate.y1()));
					float disZ = Math.max(0f, Math.max(candidate.z0() - z, z - candidate.z1()));
					distances[index] = disX * disX + disY * disY + disZ * disZ;
				}
			}
			int work = 0;
			for (int index = 1; index < size; index++) {
				int moving = order[index];
				int position = index;
				while (position > 0 && distances[order[position - 1]] > distances[moving]
						&& areSeparated(children.get(order[position - 1]).extent, children.get(moving).extent)) {
					order[position] = order[position - 1];
					order[--position] = moving;
					// After 4096 swaps the sort stops with sorted false, so the next call
					// continues it even at the same position.
					if (++work == 4096) return;
				}
			}
			sorted = true;
		}

		private static boolean areSeparated(MeshBounds first, MeshBounds second) {
			return first != null && second != null && (first.x1() + .002f < second.x0() || second.x1() + .002f < first.x0()
					|| first.y1() + .002f < second.y0() || second.y1() + .002f < first.y0()
					|| first.z1() + .002f < second.z0() || second.z1() + .002f < first.z0());
		}

		int[] first() {
			return children.isEmpty() ? first : children.stream().flatMapToInt(draw -> Arrays.stream(draw.first)).toArray();
		}

		int[] count() {
			return children.isEmpty() ? count : children.stream().flatMapToInt(draw -> Arrays.stream(draw.count)).toArray();
		}

		void render() {
			render(null);
		}

		int render(FrustumIntersection frustum) {
			return render(frustum, 0f, 0f, 0f, false);
		}

		int renderCached(FrustumIntersection frustum) {
			return renderCached(frustum, 0f, 0f, 0f, false);
		}

		/**
		 * While viewReady is set the last list is reissued and the frustum and position arguments
		 * are ignored; renders without a frustum are never cached.
		 */
		int renderCached(FrustumIntersection frustum, float x, float y, float z, boolean distant) {
			if (viewReady) {
				if (visibleFirst.hasRemaining()) GL14.glMultiDrawArrays(GL11.GL_TRIANGLES, visibleFirst, visibleCount);
				return visibleTriangles;
			}
			int result = render(frustum, x, y, z, distant);
			viewReady = frustum != null;
			visibleTriangles = result;
			return result;
		}

		int renderOrdered(FrustumIntersection frustum, float x, float y, float z, boolean distant) {
			if (viewReady) return renderCached(frustum, x, y, z, distant);
			if (children.size() > 1) sortChildren(x, y, z);
			int result = renderInternal(frustum, x, y, z, distant, true);
			viewReady = frustum != null;
			visibleTriangles = result;
			return result;
		}

		int render(FrustumIntersection frustum, float x, float y, float z, boolean distant) {
			return renderInternal(frustum, x, y, z, distant, false);
		}

		/**
		 * Gathers ranges from this draw or its children into the shared buffers, flips them so
		 * they hold exactly this render's ranges, and issues one glMultiDrawArrays.
		 */
		private int renderInternal(FrustumIntersection frustum, float x, float y, float z, boolean distant, boolean ordered) {
			visibleFirst.clear();
			visibleCount.clear();
			int total = 0;
			if (!children.isEmpty()) {
				for (int index = 0; index < children.size(); index++) {
					Draw child = children.get(ordered && order != null ? order[index] : index);
					total += renderDraw(child, frustum, x, y, z, distant);
				}
			} else total = renderDraw(this, frustum, x, y, z, distant);
			visibleFirst.flip();
			visibleCount.flip();
			if (visibleFirst.hasRemaining()) GL14.glMultiDrawArrays(GL11.GL_TRIANGLES, visibleFirst, visibleCount);
			return total;
		}

		private int renderDraw(Draw draw, FrustumIntersection frustum, float x, float y, float z, boolean distant) {
			int total = 0;
			// -2, also used when there is no frustum or extent, marks the draw wholly inside; a
			// non-negative value culls it whole; other values test each part.
			int hierarchicalResult = frustum == null || draw.extent == null ? -2 : draw.extent.classify(frustum);
			if (hierarchicalResult >= 0) return 0;
			boolean insideHierarchy = hierarchicalResult == -2;
			// Merged ranges are appended unculled only when the draw is wholly inside, not distant
			// and without camera groups.
			if (!insideHierarchy || distant || draw.cameraGroups != null) {
				for (int index = 0; index < draw.allFirst.length; index++) {
					// A part with a camera group needs that group visible and either inside or
					// passing the part's bounds test; other parts pass when the draw is inside or
					// their bounds are visible.
					boolean visible = draw.cameraGroups != null && draw.cameraGroups[index] != null
							? draw.cameraGroups[index].visible && (draw.cameraGroups[index].inside || draw.bounds[index].visible(frustum))
							: insideHierarchy || draw.bounds[index].visible(frustum);
					if (!visible) continue;
					if (distant && !Foliage.near(draw.bounds[index], x, y, z)) continue;
					int vertices = draw.allCount[index];
					total += vertices / 3;
					appendRange(draw.allFirst[index], vertices);
				}
				return total;
			}
			for (int index = 0; index < draw.first.length; index++) {
				appendRange(draw.first[index], draw.count[index]);
				total += draw.count[index] / 3;
			}
			return total;
		}

		/**
		 * Extends the last range when the new one starts where it ends, so ranges that stay
		 * adjacent after culling are still sent as one.
		 */
		private void appendRange(int base, int vertices) {
			int position = visibleFirst.position();
			if (position > 0 && visibleFirst.get(position - 1) + visibleCount.get(position - 1) == base)
				visibleCount.put(position - 1, visibleCount.get(position - 1) + vertices);
			else {
				visibleFirst.put(base);
				visibleCount.put(vertices);
			}
		}
	}

	/**
	 * Start as empty tables and are replaced only when updateGeometry completes a swap.
	 */
	Draw walls = new Draw(new int[0], new int[0]), cables = new Draw(new int[0], new int[0]);
	List<Draw> surfaces = List.of();

	void sync(WorldGeometry target) {
		updateGeometry(target, false);
	}

	void syncFrame(WorldGeometry target) {
		updateGeometry(target, true);
	}

	/**
	 * A geometry with a static base syncs its base and uploads changed model groups on top; a
	 * current geometry returns, except that a frame sync drops overlay models; anything else is
	 * staged to completion and swapped in.
	 */
	private void updateGeometry(WorldGeometry target, boolean frame) {
		if (target.staticBase() != null) {
			updateGeometry(target.base(), false);
			if (syncedModels != target.models()) {
				long allowed = Telemetry.start(), started = Telemetry.cpuNanos();
				syncedModels = target.models();
				List<ModelInstances> required = new ArrayList<>();
				required.add(syncedModels);
				// syncedModels already holds the new set, so the previous overlay is no longer in
				// the required list unless another geometry or scene lists it.
				for (WorldGeometry geometry : new WorldGeometry[] { currentGeometry, stagingGeometry, pinned, directionalPinned }) if (geometry != null) required.add(geometry.models());
				for (WorldMirror.Scene scene : SceneResources.snapshot(null, null)) if (scene != null) required.add(scene.geometry().models());
				models.retain(required);
				Telemetry.part(Telemetry.Stage.POSE_OWNERSHIP, allowed, started, -1);
				List<ModelInstances.Group> changed = new ArrayList<>();
				ModelInstances baseModels = target.base().models();
				if (baseModelInstances != baseModels) {
					baseModelInstances = baseModels;
					ownedGroups.clear();
					ownedGroups.addAll(baseModels.groups());
				}
				for (ModelInstances.Group group : syncedModels.groups()) if (!ownedGroups.contains(group)) changed.add(group);
				poseUploadGroups += changed.size();
				poseReusedGroups += syncedModels.groups().size() - changed.size();
				allowed = Telemetry.start();
				started = Telemetry.cpuNanos();
				// Repeats with very large limits until every changed group is staged, so the
				// upload completes within this call.
				while (!models.stageOwnedGroups(changed, new UploadBudget(Long.MAX_VALUE / 2, Integer.MAX_VALUE))) {}
				Telemetry.part(Telemetry.Stage.POSE_UPLOAD, allowed, started, -1);
			}
			modelGeometry = syncedModels;
			return;
		}
		if (currentGeometry == target) {
			// Only syncFrame reverts overlay models; the required list built below no longer
			// includes syncedModels.
			if (frame && syncedModels != ModelInstances.EMPTY) {
				modelGeometry = target.models();
				syncedModels = ModelInstances.EMPTY;
				baseModelInstances = null;
				ownedGroups.clear();
				List<ModelInstances> required = new ArrayList<>();
				for (WorldGeometry geometry : new WorldGeometry[] { currentGeometry, stagingGeometry, pinned, directionalPinned }) if (geometry != null) required.add(geometry.models());
				for (WorldMirror.Scene scene : SceneResources.snapshot(null, null)) if (scene != null) required.add(scene.geometry().models());
				models.retain(required);
			}
			return;
		}
		// A target already partly staged by budgeted stage calls continues from where those calls
		// stopped.
		while (!stage(target, new UploadBudget(Long.MAX_VALUE / 2, Integer.MAX_VALUE))) {}
		cameraPrepared = cameraStage.ready(target);
		currentGeometry = target;
		walls = wallDraw;
		cables = cableDraw;
		// Copied because groundDraws is cleared below and reused by the next pass.
		surfaces = List.copyOf(groundDraws);
		modelGeometry = target.models();
		syncedModels = ModelInstances.EMPTY;
		baseModelInstances = null;
		ownedGroups.clear();
		modelTriangles = modelGeometry.triangles();
		triangles = stagedTriangles + modelTriangles;
		parts = stagedRanges;
		foliageTrees = stagedTrees;
		foliageBytes = stagedFoliageBytes;
		// With stagingGeometry null, the next beginStage skips waiting on this finished pass's
		// release.
		stagingGeometry = null;
		cableDraw = wallDraw = null;
		groundDraws.clear();
		drawBuilder = null;
	}

	/**
	 * After a render, each flipped buffer's remaining() equals the ranges that draw last
	 * submitted.
	 */
	String diagnostics() {
		int visibleRanges = walls.visibleFirst.remaining() + cables.visibleFirst.remaining();
		for (Draw surface : surfaces) visibleRanges += surface.visibleFirst.remaining();
		return "worldTableBuilt=" + builtTableCount
				+ " worldTableReused=" + reusedTableCount + " worldUploadKB=" + uploadedBytes / 1024L + " worldUploadBlocks=" + uploadedBlocks
				+ " worldPoseUploadGroups=" + poseUploadGroups + " worldPoseUploadReusedGroups=" + poseReusedGroups
				+ " worldBufferMB=" + (opaque.bytes() + ground.bytes() + models.bytes()) / 1048576L
				+ " worldModelInstanceBytes=" + models.bytes() + models.commandDiagnostics()
				+ " worldGroundBufferBytes=" + ground.bytes()
				+ " worldOpaqueBufferBytes=" + opaque.bytes()
				+ " worldPersistentBuffers=0"
				+ " worldUploadStagingKB=" + BufferTransfers.allocatedBytes() / 1024
				+ " worldUploadDeferred=" + BufferTransfers.deferred()
				+ " worldTriangles=" + triangles + " worldDrawRanges=" + parts
				+ " worldVisibleRanges=" + visibleRanges + cameraStage.diagnostics()
				+ " foliageTrees=" + foliageTrees + " foliageMeshKB=" + foliageBytes / 1024L;
	}

	void close() {
		if (this == shared) throw new IllegalStateException("Native world buffers have a session owner");
		// Camera work stops and arenas and model buffers close before caches and references are
		// reset to empty values.
		cameraStage.cancel();
		cameraPrepared = null;
		opaque.close();
		ground.close();
		models.close();
		sectionDraws.clear();
		groupDraws.clear();
		pendingDraws.clear();
		groundDraws.clear();
		directionalPinned = pinned = null;
		stagingGeometry = currentGeometry = null;
		sections = List.of();
		drawBuilder = null;
		surfaces = List.of();
		cables = walls = new Draw(new int[0], new int[0]);
		modelGeometry = syncedModels = ModelInstances.EMPTY;
		baseModelInstances = null;
		ownedGroups.clear();
		modelTriangles = 0;
	}
}
