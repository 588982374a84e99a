/*
 * Turns streamed chunk snapshots into composed world scenes, working mostly on a background
 * compose lane. Callers submit chunk lists that merge into one pending request. drain admits that
 * request, may narrow it to a region wave, builds a WorldBuildFrame and hands it to
 * WorldPreparation, whose per-unit completions come back through onCompleted. Once the completions
 * for the active epoch are coherent, compose merges per-region meshes and component scenes into a
 * WorldMirror.Scene, caching meshes, grouped batches and derived indexes so that only what changed
 * is rebuilt. Results reach callers through poll or the scene listener; invalidate and reconfigure
 * discard older tickets, and close retires subsystems and caches on the compose lane.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import zombie.core.textures.Texture;

/**
 * Queue and status fields are read and written under this object's monitor. The running flag means
 * at most one drain task is queued or running at a time, so the mesh and list caches are touched
 * only by that drain or by prepareInitial.
 */
final class WorldStream implements AutoCloseable {
  /**
   * Opaque parts and grouped batches derived from one component's scene. They are cached per
   * component index and kept only while that component hands back the identical source object.
   */
  private static record SceneParts(
      WorldSceneParts source, List<float[]> opaque,
      Map<BatchKey, BatchParts> groups) {
    /**
     * Derives both views once from the source, so a cache hit in compose skips MeshBounds and
     * groupBatches entirely.
     */
    SceneParts(WorldSceneParts source) {
      this(
          source, MeshBounds.parts(source.opaque, 9),
          groupBatches(source.batches, source.materials));
    }
  }
  /**
   * chunks is the size of the region mesh cache after a build, not the request size; reused counts
   * request chunks whose cached mesh signature matched at admission; complete is true only for a
   * final wave in which every unit answered.
   */
  record Result(
      long ticket, WorldMirror.Scene scene, int chunks, int reused,
      int roofs, int ceilings, boolean complete) {}
  /**
   * ticket is the sequence value returned to the submitter and is checked against minTicket; epoch
   * stays 0 while pending and is assigned when drain admits the request; finalWave is false when
   * region selection deferred some chunks.
   */
  private static record Request(
      long ticket, long epoch, boolean finalWave, long submittedAt,
      List<Chunk> chunks, float ox, float oy, float oz,
      List<UtilityNetwork.Edge> network,
      Object[] extensionData) {}

  /**
   * Merged mesh for one region. components records, by reference, the per-component chunk meshes
   * it was built from, so a later compose can tell whether merging must be redone.
   */
  private static record Mesh(long signature, WorldChunkMesh[] components,
      List<float[]> vertices, List<Ground.Batch> batches,
      Map<BatchKey, BatchParts> groups, RegionPreview.Mesh preview) {
    /**
     * Preview surfaces are built from the grouped batches only when RegionPreview.ENABLED is set;
     * otherwise preview stays null.
     */
    Mesh(long signature, WorldChunkMesh[] components,
        List<float[]> vertices, List<Ground.Batch> batches,
        Map<BatchKey, BatchParts> groups) {
      this(signature, components, vertices, batches, groups,
          RegionPreview.ENABLED
              ? new RegionPreview.Mesh(vertices, groups.entrySet().stream()
                  .map(entry -> new RegionPreview.Surface(
                      entry.getValue().texture, entry.getKey().layer,
                      entry.getKey().kind, entry.getValue().arrays,
                      entry.getKey().tint)).toList())
              : null);
    }

    /**
     * Compares by reference, index by index, against the chunk mesh each current component holds
     * for this key. For example, with three components where only the second replaced its mesh for
     * this key, the result is false and the region is merged again.
     */
    boolean matches(Key key, List<WorldPreparation.Component> expected) {
      if (components.length != expected.size()) return false;
      for (var i = 0; i < components.length; i++) {
        if (components[i] != expected.get(i).chunks().get(key)) return false;
      }
      return true;
    }
  }

  /**
   * Grid coordinates used as the key for chunks, cached meshes and region maps.
   */
  record Key(int x, int y) {}
  /**
   * Immutable snapshot of one chunk. signature decides mesh reuse, and squares == 0 lets a
   * building snapshot chunk take this key's place in submitRequest.
   */
  record Chunk(Key key, long signature, List<Geometry.Box> walls,
      List<Geometry.Box> floors, List<Geometry.Box> all,
      List<Ground.Tile> tiles, List<Ground.Face> faces,
      List<Ground.Quad> props, Map<Texture, Ground.Material> materials,
      List<WorldHit> targets, List<Roofs.Tile> roofs,
      List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
      int squares,
      List<Vegetation.Trunk> trunks, List<UtilityWires.Rod> wires,
      List<ModelAsset.Placement> assets,
      List<FurnitureSubsystem.Part> furniture,
      List<WorldSource> sources) {
    /**
     * Each shorter constructor fills its missing trailing lists with empty lists and delegates to
     * the next longer one, ending at the canonical constructor.
     */
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares,
        List<Vegetation.Trunk> trunks, List<UtilityWires.Rod> wires,
        List<ModelAsset.Placement> assets,
        List<FurnitureSubsystem.Part> furniture) {
      this(key, signature, walls, floors, all, tiles, faces, props, materials,
          targets, roofs, ceilings, indoor, squares, trunks, wires, assets,
          furniture, List.of());
    }
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares,
        List<Vegetation.Trunk> trunks, List<UtilityWires.Rod> wires,
        List<ModelAsset.Placement> assets) {
      this(key, signature, walls, floors, all, tiles, faces, props, materials,
          targets, roofs, ceilings, indoor, squares, trunks, wires, assets,
          List.of());
    }
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares,
        List<Vegetation.Trunk> trunks, List<UtilityWires.Rod> wires) {
      this(key, signature, walls, floors, all, tiles, faces, props, materials,
          targets, roofs, ceilings, indoor, squares, trunks, wires, List.of());
    }
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares,
        List<Vegetation.Trunk> trunks) {
      this(key, signature, walls, floors, all, tiles, faces, props, materials,
          targets, roofs, ceilings, indoor, squares, trunks, List.of());
    }
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares) {
      this(key, signature, walls, floors, all, tiles, faces, props, materials,
          targets, roofs, ceilings, indoor, squares, List.of());
    }
    /**
     * Canonical constructor: copies every list and the material map so that later changes by the
     * caller cannot reach a snapshot that is already queued or composed.
     */
    Chunk(Key key, long signature, List<Geometry.Box> walls,
        List<Geometry.Box> floors, List<Geometry.Box> all, List<Ground.Tile> tiles,
        List<Ground.Face> faces, List<Ground.Quad> props,
        Map<Texture, Ground.Material> materials,
        List<WorldHit> targets, List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings, List<Enclosure.Cell> indoor,
        int squares, List<Vegetation.Trunk> trunks, List<UtilityWires.Rod> wires,
        List<ModelAsset.Placement> assets,
        List<FurnitureSubsystem.Part> furniture,
        List<WorldSource> sources) {
      // List.copyOf throws NullPointerException for a null list or a null element, so a malformed
      // chunk fails here, on the submitting thread.
      sources = List.copyOf(sources);
      furniture = List.copyOf(furniture);
      assets = List.copyOf(assets);
      wires = List.copyOf(wires);
      trunks = List.copyOf(trunks);
      walls = List.copyOf(walls);
      floors = List.copyOf(floors);
      all = List.copyOf(all);
      tiles = List.copyOf(tiles);
      faces = List.copyOf(faces);
      props = List.copyOf(props);
      // The copy is identity-keyed, so groupBatches looks materials up by Texture reference, not
      // by equals.
      materials = Collections.unmodifiableMap(new IdentityHashMap<>(materials));
      targets = List.copyOf(targets);
      roofs = List.copyOf(roofs);
      ceilings = List.copyOf(ceilings);
      indoor = List.copyOf(indoor);
      this.key = key;
      this.signature = signature;
      this.walls = walls;
      this.floors = floors;
      this.all = all;
      this.tiles = tiles;
      this.faces = faces;
      this.props = props;
      this.materials = materials;
      this.targets = targets;
      this.roofs = roofs;
      this.ceilings = ceilings;
      this.indoor = indoor;
      this.squares = squares;
      this.trunks = trunks;
      this.wires = wires;
      this.assets = assets;
      this.furniture = furniture;
      this.sources = sources;
    }
  }
  /**
   * Representative texture plus the vertex arrays of one merged batch group.
   */
  private static record BatchParts(
      Texture texture, List<float[]> arrays) {}
  /**
   * Batches that share all four fields are drawn as one group. atlas is either the material's
   * texture id or, when that is missing, the batch's own Texture.
   */
  private static record BatchKey(Object atlas, int layer,
      int kind, Ground.Tint tint) {}
  /**
   * Replaced only when the flattened placement list differs from the current groups.
   */
  private ModelInstances modelInstances = ModelInstances.EMPTY;
  private final ModelSections modelSections = new ModelSections();
  private final OpeningBases openingBases = new OpeningBases();

  /**
   * Groups batches by BatchKey, keeping the order in which each key is first seen. Each group
   * keeps the texture of its first batch and the group's vertex arrays passed through
   * MeshBounds.parts. The returned map is unmodifiable.
   */
  private static Map<BatchKey, BatchParts> groupBatches(
      List<Ground.Batch> batches, Map<Texture, Ground.Material> materials) {
    var arrays = new LinkedHashMap<BatchKey, List<float[]>>();
    var textures = new HashMap<BatchKey, Texture>();
    for (var batch : batches) {
      var material = materials.get(batch.texture());
      // Batches that use different Texture objects but resolve to the same material texture id
      // fall into one group.
      var atlas = material != null && material.getTextureId() != null
          ? material.getTextureId() : batch.texture();
      var key = new BatchKey(atlas, batch.layer(), batch.kind(), batch.tint());
      // The LinkedHashMap keeps first-seen order, which compose relies on for draw order within a
      // layer after its stable sort.
      arrays.computeIfAbsent(key, ignored -> new ArrayList<>())
          .add(batch.vertices());
      // putIfAbsent keeps the first batch's texture; later batches in the same group do not
      // override it.
      textures.putIfAbsent(key, batch.texture());
    }
    var result = new LinkedHashMap<BatchKey, BatchParts>();
    arrays.forEach((key, vertices) -> result.put(key, new BatchParts(
        textures.get(key), MeshBounds.parts(vertices, 10))));
    return Collections.unmodifiableMap(result);
  }

  /**
   * Keyed by component index; compose drops entries for indexes that no longer appear in the
   * component list.
   */
  private final Map<Integer, SceneParts> sceneParts = new HashMap<>();
  /**
   * Gathered vertex arrays per group from the previous build, handed to ChunkLists.gather as its
   * base list.
   */
  private Map<BatchKey, List<float[]>> groupCache = Map.of();
  private List<float[]> opaqueCache = List.of();
  /**
   * Input of the last built scene; compose diffs the current input against it to find changed
   * regions.
   */
  private WorldInput lastInput;
  /**
   * Lane on which drain and the close retirement task run.
   */
  private final WorkPool.Lane composeLane = WorkPool.lane(
      "world-compose", 1, 1, 24 * 1024 * 1024, 8);
  /**
   * Per-region merged meshes. Entries are added or replaced only for changed regions and removed
   * when a region leaves the input.
   */
  private final Map<Key, Mesh> meshes = new HashMap<>();
  /**
   * Live subsystems; index i matches plan.modules().get(i) and the slot of extensionData.
   */
  private WorldSubsystem[] systems;
  private WorldExtensions.Plan plan;
  /**
   * Non-null between reconfigure and the next drain pass, which hands it to preparation and clears
   * ready state.
   */
  private WorldSubsystem[] pendingSystems;
  private final WorldPreparation preparation;
  private final Consumer<Result> sceneListener;
  /**
   * Polled by drain before a pending request is admitted; while it returns false, the request
   * waits and the wait is timed.
   */
  private final BooleanSupplier admission;
  /**
   * Defaults: the current extension plan, no listener, and an admission check that always passes.
   */
  WorldStream() {
    this(WorldExtensions.plan());
  }
  WorldStream(WorldExtensions.Plan plan) { this(plan, null); }
  WorldStream(WorldExtensions.Plan plan, Consumer<Result> sceneListener) {
    this(plan, sceneListener, () -> true);
  }
  WorldStream(WorldExtensions.Plan plan,
      Consumer<Result> sceneListener, BooleanSupplier admission) {
    this.plan = plan;
    this.sceneListener = sceneListener;
    this.admission = admission;
    systems = plan.create();
    preparation = new WorldPreparation(systems);
  }
  /**
   * Builds the first scene synchronously on the calling thread, without drain. It needs a stream
   * that has never submitted, reconfigured or closed, one extension slot per subsystem and unique
   * chunk keys. An incomplete scene is an error.
   */
  synchronized Result prepareInitial(List<Chunk> chunks, float ox, float oy,
      float oz, Object[] extensionData) {
    long total = System.nanoTime();
    // Any earlier activity would leave epochs, caches or queued work that this direct path does
    // not reconcile.
    if (closed || sequence != 0L || running || preparing
        || activeRequest != null || pendingSystems != null) {
      throw new IllegalStateException("Initial scene preparation requires an unused stream");
    }
    if (extensionData.length != systems.length) {
      throw new IllegalArgumentException("Invalid initial extension snapshot");
    }
    // HashSet.add returns false on a repeated key, so the first duplicate stops preparation before
    // any state changes.
    var keys = new HashSet<Key>();
    for (var chunk : chunks) {
      if (!keys.add(chunk.key())) {
        throw new IllegalArgumentException("Duplicate initial chunk: " + chunk.key());
      }
    }
    // Because sequence was 0, the initial request gets ticket 1. It is marked as a final wave and
    // carries no network edges.
    sequence++;
    epochCounter++;
    activeRequest = new Request(
        sequence, epochCounter, true, System.nanoTime(), List.copyOf(chunks),
        ox, oy, oz, List.of(), extensionData.clone());
    // There is no previous frame, so each list is gathered over an empty base.
    var roofList = ChunkLists.gather(List.of(), chunks, Chunk::roofs);
    var ceilingList = ChunkLists.gather(List.of(), chunks, Chunk::ceilings);
    var indoorList = ChunkLists.gather(List.of(), chunks, Chunk::indoor);
    buildFrame = new WorldBuildFrame(
        activeRequest.chunks, ox, oy, oz, roofList, ceilingList, indoorList,
        List.of(), new WorldEnvironment(roofList, ceilingList, indoorList),
        WorldInput.capture(null, activeRequest.chunks));
    long modules = System.nanoTime();
    try {
      // Completions go straight into readyByUnit, where compose reads them, instead of passing
      // through onCompleted and drain.
      for (var completion : preparation.prepareInitial(
          activeRequest.epoch, buildFrame, extensionData)) {
        readyByUnit.put(completion.unit(), completion);
      }
      long composed = System.nanoTime();
      var result = compose(activeRequest);
      // A failed or stale unit makes complete false, and that is rejected here instead of being
      // published.
      if (!result.complete()) throw new IllegalStateException("Incomplete initial scene");
      // lastScene is set so that a later drain pass does not hand this same scene object to the
      // listener again.
      StreamFade.prewarmed(result.scene());
      lastScene = result.scene();
      // frame_ms covers validation and frame building, modules_ms the synchronous unit
      // preparation, and compose_ms the compose and fade prewarm.
      System.out.println("[pz3d] Prepared initial assembly frame_ms="
          + (modules - total) / 1_000_000.0
          + " modules_ms=" + (composed - modules) / 1_000_000.0
          + " compose_ms=" + (System.nanoTime() - composed) / 1_000_000.0);
      return result;
    } catch (RuntimeException | LinkageError | AssertionError error) {
      failure = error;
      throw error;
    }
  }
  /**
   * Switches to a new extension plan. Subsystems whose position, id and generation are unchanged
   * are kept; the rest come fresh from their factories. Pending results are dropped, and drain
   * applies the change before its next admission.
   */
  synchronized void reconfigure(WorldExtensions.Plan plan) {
    // Runs first so that tickets issued under the old plan fall below minTicket and are never
    // published.
    invalidate();
    var next = new WorldSubsystem[plan.modules().size()];
    var reset = new HashSet<Integer>();
    for (var i = 0; i < next.length; i++) {
      var module = plan.modules().get(i);
      // A module is reused only at the same index; moving a module to another position counts as a
      // reset even if its id and generation match.
      var continuous = i < this.plan.modules().size()
          && module.id().equals(this.plan.modules().get(i).id())
          && module.generation() == this.plan.modules().get(i).generation();
      next[i] = continuous ? systems[i] : module.factory().get();
      if (!continuous) reset.add(i);
    }
    // Groups are taken from the old systems. If any member of a multi-member group was reset,
    // every other member still in the new plan is recreated too; for example, with group {1, 2}, a
    // new generation for module 2 also gives module 1 a fresh instance.
    for (var group : WorldPreparation.groups(systems)) {
      if (group.size() > 1 && group.stream().anyMatch(reset::contains)) {
        // Indexes past the end of the new plan are skipped, because those modules no longer exist.
        for (var i : group) if (i < next.length && !reset.contains(i)) {
          next[i] = plan.modules().get(i).factory().get();
        }
      }
    }
    systems = next;
    this.plan = plan;
    // drain picks this up, calls preparation.reconfigure and clears in-flight completions, since
    // they belong to the old subsystems.
    pendingSystems = next;
    // Starts a drain if none is running, so the change is applied even when no request is waiting.
    if (!running) {
      running = true;
      composeLane.execute(this::drain);
    }
  }
  /**
   * Merged lists from the previous build, passed to ChunkLists.gather as its base. compose
   * compares the results by reference to decide whether the enclosure and support index need a
   * rebuild.
   */
  private List<Roofs.Tile> cachedRoofs = List.of();
  private List<Roofs.Ceiling> cachedCeilings = List.of();
  private List<Geometry.Box> cachedAll = List.of();
  private List<WorldHit> cachedTargets = List.of();
  private List<Enclosure.Cell> cachedIndoor = List.of();
  /**
   * Enclosure field with the integer origin it was built for; a change in either integer part
   * forces a rebuild.
   */
  private Enclosure.Field enclosure;
  private int enclosureOx;
  private int enclosureOy;
  private ContactShadows.SupportIndex supportIndex;
  private final ContactShadows.Builder supportBuilder = new ContactShadows.Builder();
  private final InteractionIndex.Builder interactionBuilder =
      new InteractionIndex.Builder();
  /**
   * Latest submitted request not yet admitted; a newer submit replaces it.
   */
  private Request pendingRequest;
  /**
   * Request whose epoch drain is currently preparing or composing.
   */
  private Request activeRequest;
  /**
   * Request, components and result of the last compose; together they form the key for the reuse
   * fast path.
   */
  private Request lastRequest;
  private List<WorldPreparation.Component> lastComponents = List.of();
  private Result lastResult;
  /**
   * Counters reported in gauges: full builds, reuses of the previous scene, and submits that
   * replaced a request that was still pending.
   */
  private long sceneBuilds;
  private long sceneReuses;
  private long sceneCoalesced;
  /**
   * Zero means no request is waiting on admission; otherwise it holds the nanoTime when the wait
   * began.
   */
  private long admissionWaitStart;
  /**
   * True from submission to preparation until the compose for that epoch finishes or is abandoned;
   * while it is set, drain admits no new request.
   */
  private volatile boolean preparing;
  /**
   * Cached text that compose refreshes only when telemetry is on; diagnostics prepends it.
   */
  private volatile String gauges = "";
  private String shadowDiagnostics = "";
  /**
   * Supplies other live scenes to SceneMemory when telemetry records a new scene.
   */
  private Supplier<List<WorldMirror.Scene>> memorySceneSupplier = List::of;
  private final SceneMemory sceneMemory = new SceneMemory();
  private final LampGeometry.Builder lampBuilder = new LampGeometry.Builder();
  /**
   * Frame of the admitted request; its lists and input also serve as the base for the next
   * admission.
   */
  private WorldBuildFrame buildFrame;
  /**
   * Count of admitted chunks whose cached mesh signature still matched, reported through
   * Result.reused.
   */
  private int reusedMeshes;
  void memoryScenes(Supplier<List<WorldMirror.Scene>> scenes) {
    memorySceneSupplier = scenes;
  }
  /**
   * Joins the cached gauges, memory and pool diagnostics with the region-wave counters. The active
   * epoch shows only while preparing, and the ages are measured from the current nanoTime.
   */
  synchronized String diagnostics() {
    return gauges + sceneMemory.gauges() + WorkPool.diagnostics()
        + " regionWaves=" + regionWaves
        + " regionWaveChanged=" + regionWaveChanged
        + " regionWaveLargest=" + regionWaveLargest
        + " regionWaveLimit=" + regionWaveLimit
        + " regionChangedTotal=" + regionChangedTotal
        + " regionSmallWaves=" + regionSmallWaves
        + " regionPartialWaves=" + regionPartialWaves
        + " regionOversizeWaves=" + regionOversizeWaves
        + " regionUnchangedWaves=" + regionUnchangedWaves
        + " sceneActiveEpoch="
        + (preparing && activeRequest != null ? activeRequest.ticket : 0L)
        + " scenePendingAgeMs=" + (pendingRequest == null ? 0L
            : (System.nanoTime() - pendingRequest.submittedAt) / 1_000_000L)
        + " sceneAdmissionWaitMs=" + (admissionWaitStart == 0L ? 0L
            : (System.nanoTime() - admissionWaitStart) / 1_000_000L);
  }
  /**
   * Inbox of completions delivered by onCompleted, keyed by unit. drain moves them out in one step
   * under the lock.
   */
  private final Map<Integer, WorldPreparation.Completion> completedByUnit =
      new HashMap<>();
  /**
   * Latest accepted completion per unit. It can still hold completions from older epochs until the
   * unit answers again, which is why compose checks the epochs.
   */
  private final Map<Integer, WorldPreparation.Completion> readyByUnit =
      new HashMap<>();
  /**
   * True while a drain task is queued or running; it is cleared only under the lock, just before
   * drain returns.
   */
  private boolean running;
  private boolean closed;
  /**
   * Source of tickets, shared by submit and invalidate, so invalidating also consumes a ticket.
   */
  private long sequence;
  /** Results for tickets below this value are discarded. */
  private long minTicket;
  /**
   * Incremented once per admitted wave, including each partial wave of the same ticket.
   */
  private long epochCounter;
  /**
   * Region-wave statistics: totals over all waves plus the changed, largest and limit values of
   * the most recent wave.
   */
  private long regionWaves;
  private int regionWaveChanged;
  private int regionWaveLargest;
  private int regionWaveLimit;
  private long regionChangedTotal;
  private long regionSmallWaves;
  private long regionPartialWaves;
  private long regionOversizeWaves;
  private long regionUnchangedWaves;
  private final RegionWork regionWork = new RegionWork();
  /**
   * Newest result, waiting to be taken by poll. Each publish overwrites it, so a slow poller sees
   * only the latest.
   */
  private volatile Result latestResult;
  /**
   * Scene last given to the listener, used to skip repeat notifications for the same scene object.
   */
  private WorldMirror.Scene lastScene;
  /**
   * Last error from prepareInitial or drain; error() reads and clears it.
   */
  private volatile Throwable failure;
  /**
   * Submits with no network edges.
   */
  synchronized long submit(List<Chunk> chunks, float ox, float oy,
      float oz) {
    return submit(chunks, ox, oy, oz, List.of());
  }
  /**
   * Every extension slot is null, so building snapshots are not merged in.
   */
  synchronized long submit(List<Chunk> chunks, float ox, float oy, float oz,
      List<UtilityNetwork.Edge> network) {
    return submitRequest(chunks, ox, oy, oz, network, new Object[systems.length]);
  }
  synchronized long submitExtensions(
      List<Chunk> chunks, float ox, float oy, float oz, Object[] extensionData) {
    return submitRequest(chunks, ox, oy, oz, List.of(), extensionData);
  }
  /**
   * Queues a request and returns its ticket, or -1 once closed. The extension array must have one
   * slot per subsystem; it is cloned so that later writes by the caller cannot change the queued
   * request.
   */
  private long submitRequest(List<Chunk> chunks, float ox, float oy, float oz,
      List<UtilityNetwork.Edge> network, Object[] extensionData) {
    if (closed) return -1L;
    if (extensionData.length != systems.length) {
      throw new IllegalArgumentException("Extension snapshot does not match session plan");
    }
    // Keyed by chunk key: a later chunk with the same key replaces the earlier value but keeps the
    // earlier position in iteration order.
    var selected = new LinkedHashMap<Key, Chunk>();
    for (var chunk : chunks) selected.put(chunk.key, chunk);
    // Chunks from building snapshots fill keys that are missing or have zero squares, so they
    // never replace a base chunk that has content.
    for (var extension : extensionData) {
      if (extension instanceof BuildingSubsystem.Snapshot snapshot) {
        for (var floor : snapshot.chunks()) {
          var base = selected.get(floor.key);
          if (base == null || base.squares == 0) selected.put(floor.key, floor);
        }
      }
    }
    // Submitting twice before drain admits means the first request is dropped; its ticket is never
    // published and only this counter records it.
    if (pendingRequest != null) sceneCoalesced++;
    // Epoch 0 stands until admission, where drain assigns the next epoch counter value.
    pendingRequest = new Request(
        ++sequence, 0L, true, System.nanoTime(), List.copyOf(selected.values()),
        ox, oy, oz, List.copyOf(network), extensionData.clone());
    ChunkBenchmark.wave(pendingRequest.chunks, "snapshot_queued");
    // The running flag prevents a second drain task while one is queued or running.
    if (!running) {
      running = true;
      composeLane.execute(this::drain);
    }
    return sequence;
  }
  /** Restarts the drain task when work is waiting and none is running. */
  synchronized void resume() {
    if (closed || running) return;
    // With no request, completion or reconfiguration waiting, there is nothing to start and the
    // stream stays idle.
    if (pendingRequest == null && completedByUnit.isEmpty() && pendingSystems == null) return;
    running = true;
    composeLane.execute(this::drain);
  }
  /**
   * Single worker loop. Each pass takes queued work under the lock, prepares outside it, and loops
   * back until the active epoch is coherent. It then composes once, publishes, re-arms through
   * resume and returns.
   */
  private void drain() {
    while (true) {
      Request start = null;
      WorldSubsystem[] reconfigure;
      Map<Integer, WorldPreparation.Completion> completions;
      synchronized (this) {
        if (closed) {
          running = false;
          return;
        }
        // A reconfiguration voids any in-flight epoch: preparation state from the old subsystems
        // is dropped before anything new is admitted.
        reconfigure = pendingSystems;
        pendingSystems = null;
        if (reconfigure != null) {
          preparing = false;
          completedByUnit.clear();
          activeRequest = null;
          readyByUnit.clear();
        }
        // Only one epoch is prepared at a time; a request that arrives mid-preparation waits in
        // pendingRequest.
        if (!preparing && pendingRequest != null) {
          if (admission.getAsBoolean()) {
            start = pendingRequest;
            pendingRequest = null;
            if (admissionWaitStart != 0L) {
              Telemetry.time(Telemetry.Stage.WORLD_ADMISSION, admissionWaitStart);
              admissionWaitStart = 0L;
            }
          } else if (admissionWaitStart == 0L) {
            admissionWaitStart = System.nanoTime();
          }
        }
        // Exiting with running cleared under the lock means a later submit or onCompleted will
        // start a new drain.
        if (start == null && completedByUnit.isEmpty() && reconfigure == null) {
          running = false;
          return;
        }
        // Copying and clearing in one step lets onCompleted keep filling the inbox while this pass
        // works outside the lock.
        completions = new HashMap<>(completedByUnit);
        completedByUnit.clear();
      }
      try {
        if (reconfigure != null) preparation.reconfigure(reconfigure);
        if (start != null) {
          // Region waves are used only when every subsystem that needs a coherent world is a
          // GuardedSubsystem with a "pz3d:" id. Otherwise the limit is 0 and the whole request is
          // prepared in one complete wave.
          var continuity = Arrays.stream(systems).allMatch(system ->
              !system.coherentWorld() || system instanceof GuardedSubsystem guarded
                  && guarded.id.startsWith("pz3d:"));
          var visualLimit = continuity ? WorkPool.regionAllowance() : 0;
          // Compares the previous frame's chunks and extension data with the new request, choosing
          // changed chunks up to visualLimit.
          var selection = continuity ? regionWork.select(
              buildFrame == null ? List.of() : buildFrame.chunks(),
              start.chunks,
              activeRequest == null ? new Object[0] : activeRequest.extensionData,
              start.extensionData, start.ox, start.oy, visualLimit)
              : new RegionWork.Selection(
                  start.chunks, true, start.chunks.size(), start.chunks.size());
          // A partial selection puts the original request back as pending unless a newer submit
          // already took that slot, so the remaining chunks are picked up in a later wave under
          // the same ticket.
          if (!selection.complete()) {
            synchronized (this) {
              if (pendingRequest == null) pendingRequest = start;
            }
          }
          // Each wave gets a fresh epoch, and completions are matched against it; finalWave
          // records whether this selection covered everything.
          start = new Request(
              start.ticket, ++epochCounter, selection.complete(), start.submittedAt,
              selection.chunks(), start.ox, start.oy, start.oz, start.network,
              start.extensionData);
          activeRequest = start;
          synchronized (this) {
            regionWaves++;
            regionWaveChanged = selection.changed();
            regionWaveLargest = selection.largest();
            regionWaveLimit = visualLimit;
            regionChangedTotal += regionWaveChanged;
            // Counts waves whose limit was exactly 4; waves are also counted as partial, as larger
            // than a positive limit, or as having no changes.
            if (visualLimit == 4) regionSmallWaves++;
            if (!selection.complete()) regionPartialWaves++;
            if (visualLimit > 0 && regionWaveChanged > visualLimit) {
              regionOversizeWaves++;
            }
            if (regionWaveChanged == 0) regionUnchangedWaves++;
          }
          ChunkBenchmark.wave(start.chunks, "prepare_begin");
          // Lists are gathered over the previous frame's lists, or over the compose caches when no
          // frame exists yet.
          var roofList = ChunkLists.gather(
              buildFrame == null ? cachedRoofs : buildFrame.roofs(), start.chunks, Chunk::roofs);
          var ceilingList = ChunkLists.gather(
              buildFrame == null ? cachedCeilings : buildFrame.ceilings(), start.chunks, Chunk::ceilings);
          var indoorList = ChunkLists.gather(
              buildFrame == null ? cachedIndoor : buildFrame.indoor(), start.chunks, Chunk::indoor);
          // The previous environment object is kept when it matches the new lists, which lets
          // later stages see that nothing changed.
          var environment = buildFrame != null && buildFrame.environment().matches(
              roofList, ceilingList, indoorList)
              ? buildFrame.environment()
              : new WorldEnvironment(roofList, ceilingList, indoorList);
          // Captured against the previous input so that changes between the two frames can be
          // computed in compose.
          var input = WorldInput.capture(buildFrame == null ? null : buildFrame.input(), start.chunks);
          buildFrame = new WorldBuildFrame(
              start.chunks, start.ox, start.oy, start.oz, roofList, ceilingList, indoorList,
              start.network, environment, input);
          // Counted before preparation starts, against the meshes as they stood before this wave's
          // compose.
          reusedMeshes = 0;
          for (var chunk : start.chunks) {
            var mesh = meshes.get(chunk.key);
            if (mesh != null && mesh.signature == chunk.signature) reusedMeshes++;
          }
          // Set before submit so that onCompleted callbacks arriving early find the epoch already
          // marked as preparing.
          preparing = true;
          preparation.submit(
              start.epoch, buildFrame, start.extensionData, this::onCompleted);
        }
        // Becomes true once any completion for the active epoch arrives in this pass.
        var terminal = false;
        for (var completion : completions.values()) {
          // Completions from earlier epochs or discarded configurations are dropped.
          if (activeRequest == null || completion.ticket() != activeRequest.epoch) continue;
          terminal = true;
          var previous = readyByUnit.get(completion.unit());
          // A failed unit keeps its previous components but is marked failed. For example, if unit
          // 2 fails in epoch 7 after succeeding in epoch 6, compose keeps its epoch 6 components
          // and reports the scene as incomplete.
          readyByUnit.put(completion.unit(), completion.failed() && previous != null
              ? new WorldPreparation.Completion(
                  completion.ticket(), completion.unit(), previous.components(), true)
              : completion);
        }
        // Compose waits until WorldPreparation reports a coherent set for this epoch; until then
        // the loop goes back to collect more completions or to exit.
        if (activeRequest == null || !preparing && !terminal
            || !preparation.coherentReady(activeRequest.epoch, readyByUnit)) {
          continue;
        }
        synchronized (this) {
          // An invalidate that happened after admission abandons this epoch without composing.
          if (activeRequest.ticket < minTicket) {
            preparing = false;
            continue;
          }
        }
        long meshStart = Telemetry.start();
        long meshCpuStart = Telemetry.cpuNanos(); var meshAllocationStart = Telemetry.allocatedBytes(); FrameTrace.begin(3, meshStart, meshCpuStart);
        Result result;
        try {
          // compose uses the cache fields with no lock held; only this drain touches them while it
          // runs.
          result = compose(activeRequest);
          ChunkDebug.prepared(result.scene(), activeRequest.chunks);
          ChunkBenchmark.prepared(result, activeRequest.chunks);
        } finally {
          Telemetry.time(Telemetry.Stage.MESH_BUILD, meshStart);
          Telemetry.cpuTime(Telemetry.Stage.MESH_BUILD, meshCpuStart);
          Telemetry.allocation(Telemetry.Stage.MESH_BUILD, meshAllocationStart); FrameTrace.end(Telemetry.start(), Telemetry.cpuNanos());
        }
        // Checked again under the lock, because close or invalidate may have run during compose.
        synchronized (this) {
          preparing = false;
          if (!closed && activeRequest.ticket >= minTicket) {
            latestResult = result;
            Telemetry.time(
                Telemetry.Stage.SCENE_READY_LATENCY, activeRequest.submittedAt);
            // The listener fires only when compose produced a new scene object, not when the
            // previous scene was handed back unchanged.
            if (sceneListener != null && result.scene() != lastScene) {
              sceneListener.accept(result);
              lastScene = result.scene();
            }
          }
        }
      } catch (Throwable error) { failure = error; preparing = false; }
      // Clearing running and then calling resume starts a fresh drain only if work arrived during
      // this pass.
      synchronized (this) {
        running = false;
        resume();
      }
      return;
    }
  }
  /**
   * Callback from WorldPreparation, possibly on another thread. It queues the completion and wakes
   * drain, and it ignores completions after close.
   */
  private synchronized void onCompleted(
      WorldPreparation.Completion completion) {
    if (closed) return;
    completedByUnit.put(completion.unit(), completion);
    resume();
  }
  /**
   * Hands over the newest published result at most once; it returns null until a later one is
   * published.
   */
  synchronized Result poll() {
    var result = latestResult;
    latestResult = null;
    return result;
  }
  /**
   * Raises minTicket to a newly consumed ticket, so every earlier ticket, queued or in flight, is
   * discarded. lastScene is cleared so that the next composed scene reaches the listener even if
   * it equals the old one.
   */
  synchronized void invalidate() {
    minTicket = ++sequence;
    latestResult = null;
    pendingRequest = null;
    lastScene = null;
  }
  /**
   * Reads and clears the volatile failure without the lock; one failure is reported at most once.
   */
  Throwable error() {
    var result = failure;
    failure = null;
    return result;
  }
  /**
   * Returns 0, 1 or 2: one for active work, plus one for a request waiting in the queue.
   */
  synchronized int queued() {
    return (running || preparing ? 1 : 0) + (pendingRequest == null ? 0 : 1);
  }
  synchronized String loadingStatus() {
    return " stream_running=" + running + " stream_preparing=" + preparing
        + " stream_pending=" + (pendingRequest != null)
        + " stream_epoch=" + (activeRequest == null ? 0L : activeRequest.epoch)
        + " stream_completed=" + completedByUnit.size()
        + " stream_admission_wait_ms=" + (admissionWaitStart == 0L ? 0L
            : (System.nanoTime() - admissionWaitStart) / 1_000_000L)
        + WorkPool.diagnostics();
  }
  /**
   * Stops accepting work at once; the actual release runs as a retirement task on the compose
   * lane, after any task already there, and the lane is then shut down.
   */
  @Override public synchronized void close() {
    if (closed) return;
    closed = true;
    pendingRequest = null;
    latestResult = null;
    sceneMemory.close();
    composeLane.executeRetirement(() -> {
      preparation.close();
      // Subsystems are closed in reverse order, skipping those whose prepares() returns true.
      for (var i = systems.length - 1; i >= 0; --i) {
        if (!systems[i].prepares()) systems[i].close();
      }
      meshes.clear();
      lampBuilder.clear();
      regionWork.clear();
      sceneParts.clear();
      groupCache = Map.of();
      opaqueCache = List.of();
      modelInstances = ModelInstances.EMPTY;
      modelSections.clear();
      openingBases.clear();
      lastInput = null;
      lastRequest = null;
      lastComponents = List.of();
      lastResult = null;
      activeRequest = null;
      buildFrame = null;
      lastScene = null;
      readyByUnit.clear();
      completedByUnit.clear();
    });
    composeLane.shutdownRetiring();
  }
  /**
   * Builds the scene for a request from readyByUnit. It either reuses the last scene when nothing
   * it depends on changed, or rebuilds only the changed region meshes and reassembles the scene
   * from cached parts, then refreshes the derived indexes and caches.
   */
  private Result compose(Request request) {
    // Components are flattened across units and ordered by index, so the same set always appears
    // in the same order.
    var components = readyByUnit.values().stream()
        .flatMap(completion -> completion.components().stream())
        .sorted(Comparator.comparingInt(WorldPreparation.Component::index))
        .toList();
    // Strict completeness: every unit present, answered for this epoch, and not failed; it is
    // stored on the scene.
    var complete = readyByUnit.size() == preparation.units()
        && readyByUnit.values().stream().allMatch(completion ->
            completion.ticket() == request.epoch && !completion.failed());
    // Looser completeness for the Result: a final wave whose units all answered this epoch or
    // failed.
    var reportComplete = request.finalWave
        && readyByUnit.size() == preparation.units()
        && readyByUnit.values().stream().allMatch(completion ->
            completion.ticket() == request.epoch || completion.failed());
    // If the origin, the chunk list and the component objects (by reference) all match the
    // previous build, the old scene is reused and only its completeness flag is updated.
    if (lastRequest != null && lastRequest.ox == request.ox
        && lastRequest.oy == request.oy && lastRequest.oz == request.oz
        && lastRequest.chunks.equals(request.chunks)
        && sameComponents(lastComponents, components)) {
      var scene = lastResult.scene().withShadowBaseComplete(complete);
      if (Telemetry.enabled) sceneMemory.offer(scene, memorySceneSupplier);
      sceneReuses++;
      if (Telemetry.enabled) {
        gauges = " sceneBuilds=" + sceneBuilds + " sceneReuses=" + sceneReuses
            + " sceneCoalesced=" + sceneCoalesced
            + preparation.diagnostics() + shadowDiagnostics;
      }
      if (reportComplete) StreamFade.complete(scene);
      return lastResult = new Result(request.ticket, scene, lastResult.chunks(),
          reusedMeshes, lastResult.roofs(), lastResult.ceilings(), reportComplete);
    }
    long meshStart = Telemetry.start();
    long meshCpuStart = Telemetry.cpuNanos(); var meshAllocationStart = Telemetry.allocatedBytes();
    // Region keys of the current input, used when every region must be treated as changed.
    var knownRegions = buildFrame.input().regions.keySet();
    // Starts from the input diff against the last built input; component changes are added below.
    var changedRegionKeys =
        new HashSet<>(buildFrame.input().changesFrom(lastInput));
    if (lastComponents.size() == components.size()) {
      for (var i = 0; i < components.size(); ++i) {
        var current = components.get(i);
        var previous = lastComponents.get(i);
        if (current.index() != previous.index()) {
          // Component order changed: treat every region as changed.
          changedRegionKeys.addAll(knownRegions);
          break;
        }
        // Only a component whose region map object was replaced adds its own region diff.
        if (current.chunks() != previous.chunks()) {
          changedRegionKeys.addAll(
              ((RegionMap) current.chunks()).changesFrom((RegionMap) previous.chunks()));
        }
      }
    } else changedRegionKeys.addAll(knownRegions);
    var opaque = new ArrayList<List<float[]>>();
    var grouped = new LinkedHashMap<BatchKey, List<List<float[]>>>();
    var textures = new HashMap<BatchKey, Texture>();
    long stageStart = Telemetry.start();
    long allocationStart = Telemetry.allocatedBytes();
    // Scene-wide box and target lists, gathered over the previous lists as base.
    var mergedAll = ChunkLists.gather(cachedAll, request.chunks, Chunk::all);
    var mergedTargets =
        ChunkLists.gather(cachedTargets, request.chunks, Chunk::targets);
    var mergedRoofs = buildFrame.roofs();
    var mergedCeilings = buildFrame.ceilings();
    var mergedIndoor = buildFrame.indoor();
    // A reference comparison: the enclosure is rebuilt only when gather returned a different list
    // object.
    var indoorChanged = cachedIndoor != mergedIndoor;
    Telemetry.time(Telemetry.Stage.WORLD_LISTS, stageStart);
    Telemetry.allocation(Telemetry.Stage.WORLD_LISTS, allocationStart);
    for (var region : changedRegionKeys) {
      var source = buildFrame.input().regions.get(region);
      // A changed region that is no longer in the input loses its cached mesh.
      if (source == null) {
        meshes.remove(region);
        continue;
      }
      var mesh = meshes.get(source.key);
      // Same component meshes: the merged geometry is kept and only the signature and material
      // grouping are refreshed, since the materials may have changed.
      if (mesh != null && mesh.matches(source.key, components)) {
        meshes.put(source.key, new Mesh(source.signature, mesh.components,
            mesh.vertices, mesh.batches,
            groupBatches(mesh.batches, source.materials)));
        continue;
      }
      var merged = new WorldChunkMesh();
      var componentMeshes = new WorldChunkMesh[components.size()];
      // Merges this region's mesh from every component in index order, skipping components that
      // have nothing for the key.
      for (var i = 0; i < componentMeshes.length; ++i) {
        var part = componentMeshes[i] = components.get(i).chunks().get(source.key());
        if (part == null) continue;
        // Empty opaque arrays are dropped so that they add no parts.
        for (var surface : part.opaque) if (surface.length > 0) merged.opaque.add(surface);
        merged.batches.addAll(part.batches);
      }
      // Details are appended after every component's batches, so they follow all base batches
      // within each group.
      for (var part : componentMeshes) if (part != null) merged.batches.addAll(part.details);
      meshes.put(source.key, new Mesh(source.signature, componentMeshes,
          MeshBounds.parts(merged.opaque, 9), List.copyOf(merged.batches),
          groupBatches(merged.batches, source.materials)));
    }
    var squares = 0;
    var reused = reusedMeshes;
    var placements = new ArrayList<ModelInstances.Group>();
    var placementGroups = new ArrayList<List<ModelInstances.Group>>();
    // Every request chunk is expected to have a cached mesh by now; mesh vertices, squares, model
    // placements and batch groups are collected per chunk.
    for (var chunk : request.chunks) {
      var mesh = meshes.get(chunk.key);
      opaque.add(mesh.vertices);
      squares += chunk.squares;
      for (var part : mesh.components) if (part != null) {
        placements.addAll(part.models);
        placementGroups.add(part.models);
      }
      for (var entry : mesh.groups.entrySet()) {
        grouped.computeIfAbsent(
                entry.getKey(),
                ignored -> new ArrayList<>()).add(entry.getValue().arrays);
        textures.putIfAbsent(entry.getKey(), entry.getValue().texture);
      }
    }
    // Accumulator for furniture and roof and ceiling counts from the component scenes.
    var furnitureMap = new WorldSceneParts(List.of());
    var retainedSources = new HashSet<Integer>();
    for (var component : components) {
      furnitureMap.furniture.putAll(component.scene().furniture);
      placements.addAll(component.scene().models);
      placementGroups.add(component.scene().models);
      retainedSources.add(component.index());
      furnitureMap.roofs += component.scene().roofs;
      furnitureMap.ceilings += component.scene().ceilings;
      var parts = sceneParts.get(component.index());
      // SceneParts is rebuilt only when the component's scene object changed; otherwise the cached
      // derivation is reused.
      if (parts == null || parts.source != component.scene()) {
        parts = new SceneParts(component.scene());
        sceneParts.put(component.index(), parts);
      }
      opaque.add(parts.opaque);
      for (var entry : parts.groups.entrySet()) {
        grouped.computeIfAbsent(
                entry.getKey(),
            ignored -> new ArrayList<>()).add(entry.getValue().arrays);
        textures.putIfAbsent(entry.getKey(), entry.getValue().texture);
      }
    }
    // Drops cached parts for component indexes that are no longer present.
    sceneParts.keySet().retainAll(retainedSources);
    // The previous opaque list is passed as the base, and the result becomes the next base.
    var opaqueArrays = ChunkLists.gather(opaqueCache, opaque, array -> array);
    opaqueCache = opaqueArrays;
    float[] opaqueBounds = new float[0];
    var batches = new ArrayList<Ground.Batch>();
    var nextGroupCache = new HashMap<BatchKey, List<float[]>>();
    var batchArrays = new IdentityHashMap<Ground.Batch, List<float[]>>();
    // Each group gets a gathered vertex list over last build's list for the same key; groups
    // absent now are dropped from the cache.
    for (var entry : grouped.entrySet()) {
      var previous = groupCache.getOrDefault(entry.getKey(), List.of());
      var vertices = ChunkLists.gather(previous, entry.getValue(), array -> array);
      // The batch carries an empty vertex array; its real arrays travel through batchArrays, keyed
      // by batch identity, into WorldGeometry.
      var batch = new Ground.Batch(textures.get(entry.getKey()),
          new float[0], entry.getKey().layer, entry.getKey().kind,
          entry.getKey().tint);
      batches.add(batch); batchArrays.put(batch, vertices);
      nextGroupCache.put(entry.getKey(), vertices);
    }
    groupCache = nextGroupCache; lastInput = buildFrame.input();
    Telemetry.time(Telemetry.Stage.WORLD_COMPOSE, meshStart);
    Telemetry.cpuTime(Telemetry.Stage.WORLD_COMPOSE, meshCpuStart);
    Telemetry.allocation(Telemetry.Stage.WORLD_COMPOSE, meshAllocationStart);
    // A stable sort orders batches by layer while keeping first-seen group order within each
    // layer.
    batches.sort(java.util.Comparator.comparingInt(Ground.Batch::layer));
    // Rebuilt when missing, when the indoor list changed, or when the integer part of the origin
    // moved. For example, moving ox from 10.2 to 10.7 keeps 10 and reuses the field.
    if (enclosure == null || indoorChanged
        || enclosureOx != (int) request.ox || enclosureOy != (int) request.oy) {
      var start = Telemetry.start(); var before = Telemetry.allocatedBytes();
      enclosure = Enclosure.build(mergedIndoor, request.ox, request.oy);
      enclosureOx = (int) request.ox; enclosureOy = (int) request.oy;
      Telemetry.time(Telemetry.Stage.FIELD_BUILD, start);
      Telemetry.allocation(Telemetry.Stage.FIELD_BUILD, before);
    }
    long modelStart = Telemetry.start();
    long modelCpuStart = Telemetry.cpuNanos();
    long modelAllocated = Telemetry.allocatedBytes();
    // Opening bases may replace the placement groups; the flat placement list is rebuilt from the
    // result so that both stay consistent.
    var preparedGroups = openingBases.prepare(placementGroups, System.nanoTime());
    placementGroups.clear();
    placementGroups.addAll(preparedGroups);
    placements.clear();
    for (var group : placementGroups) placements.addAll(group);
    var modelSections = this.modelSections.prepare(placementGroups);
    // New instances are made only when the flat placement list differs by equals; otherwise the
    // existing instances are kept.
    if (!modelInstances.groups().equals(placements)) {
      modelInstances = new ModelInstances(placements, modelSections); }
    modelInstances.prepareColorLayout();
    Telemetry.part(Telemetry.Stage.WORLD_MODEL_PREPARE,
        modelStart, modelCpuStart, -1);
    Telemetry.allocation(Telemetry.Stage.WORLD_MODEL_PREPARE, modelAllocated);
    // The signature map keeps the later value if a key repeats; the strict complete flag becomes
    // the scene's shadow-base completeness.
    var scene = new WorldMirror.Scene(0L, mergedAll, opaqueBounds, squares,
        request.ox, request.oy, request.oz, List.copyOf(batches),
        mergedTargets, enclosure,
        new WorldGeometry(opaqueArrays, batches.stream().map(batchArrays::get).toList(),
            true, new TreeInstances(request.chunks.stream()
            .map(Chunk::trunks).toList()), furnitureMap.furniture, modelInstances), null,
        request.chunks.stream().collect(java.util.stream.Collectors.toMap(
            Chunk::key, Chunk::signature, (left, right) -> right,
            java.util.HashMap::new)), complete);
    // Preview sources come only from chunks with squares, each paired with the preview stored on
    // its cached mesh.
    if (RegionPreview.ENABLED) {
      RegionPreview.prepare(scene, request.chunks.stream()
          .filter(chunk -> chunk.squares > 0)
          .map(chunk -> new RegionPreview.Source(
              chunk.key, meshes.get(chunk.key).preview)).toList());
    }
    long indexStart = Telemetry.start();
    long indexCpuStart = Telemetry.cpuNanos();
    long indexAllocated = Telemetry.allocatedBytes();
    lampBuilder.prepare(scene,
        ScenarioRendering.prepareShadowGeometry());
    if (Telemetry.enabled) {
      var prepared = LampGeometry.preparedFor(scene);
      shadowDiagnostics = " shadowSpatialEdits=" + prepared.spatialEdits
          + " shadowIndexRegions=" + prepared.indexRegions.size();
    }
    Telemetry.time(Telemetry.Stage.WORLD_INDEX, indexStart);
    Telemetry.cpuTime(Telemetry.Stage.WORLD_INDEX, indexCpuStart);
    Telemetry.allocation(Telemetry.Stage.WORLD_INDEX, indexAllocated);
    // The support index is rebuilt only when the merged box list is a different object from the
    // cached one.
    if (supportIndex == null || mergedAll != cachedAll) {
      var start = Telemetry.start(); var before = Telemetry.allocatedBytes();
      supportIndex = supportBuilder.build(buildFrame.input());
      Telemetry.time(Telemetry.Stage.SUPPORT_BUILD, start);
      Telemetry.allocation(Telemetry.Stage.SUPPORT_BUILD, before);
    }
    ContactShadows.prepare(scene, supportIndex);
    // The caches are updated only after the identity checks above, so the next compose compares
    // against this build.
    cachedAll = mergedAll;
    cachedTargets = mergedTargets; cachedRoofs = mergedRoofs;
    cachedCeilings = mergedCeilings; cachedIndoor = mergedIndoor;
    interactionBuilder.prepare(scene, request.chunks);
    // Only chunks with squares are passed to StreamFade as rebuilt.
    var rebuilt = new HashSet<Key>();
    for (var chunk : request.chunks) if (chunk.squares > 0) rebuilt.add(chunk.key);
    StreamFade.prepare(scene, rebuilt, true);
    if (Telemetry.enabled) sceneMemory.offer(scene, memorySceneSupplier);
    sceneBuilds++;
    if (Telemetry.enabled) gauges = " sceneBuilds=" + sceneBuilds
        + " sceneReuses=" + sceneReuses + " sceneCoalesced=" + sceneCoalesced
        + preparation.diagnostics() + shadowDiagnostics;
    // Recorded last; these three fields together form the key for the fast path at the top of
    // compose.
    lastRequest = request;
    lastComponents = components;
    return lastResult = new Result(request.ticket, scene,
        meshes.size(), reused, furnitureMap.roofs, furnitureMap.ceilings,
        reportComplete);
  }
  /**
   * Component lists match only when they have the same length and the same objects, by reference,
   * at every position.
   */
  private static boolean sameComponents(
      List<WorldPreparation.Component> previous,
      List<WorldPreparation.Component> current) {
    if (previous.size() != current.size()) return false;
    for (var i = 0; i < previous.size(); ++i) {
      if (previous.get(i) != current.get(i)) return false;
    }
    return true;
  }
  /**
   * Concatenates parts into one new array and shifts each vertex by the negated origin in its
   * first three floats, stepping by stride. For example, with stride 3, part {5, 6, 7} and origin
   * (1, 2, 3), the result is {4, 4, 4}.
   */
  static float[] join(
      List<float[]> parts, int stride, float ox, float oy, float oz) {
    long start = Telemetry.start();
    long cpuStart = Telemetry.cpuNanos(); var allocationStart = Telemetry.allocatedBytes();
    var total = 0;
    for (var part : parts) total += part.length;
    var merged = new float[total];
    var offset = 0;
    for (var part : parts) {
      System.arraycopy(part, 0, merged, offset, part.length);
      // Each part's length is expected to be a whole number of strides; the loop restarts at each
      // part's offset, so positions stay aligned to that part.
      for (var i = offset; i < offset + part.length; i += stride) {
        merged[i] -= ox;
        merged[i + 1] -= oy;
        merged[i + 2] -= oz;
      }
      offset += part.length;
    }
    Telemetry.time(Telemetry.Stage.MESH_JOIN, start);
    Telemetry.cpuTime(Telemetry.Stage.MESH_JOIN, cpuStart);
    Telemetry.allocation(Telemetry.Stage.MESH_JOIN, allocationStart);
    return merged;
  }
}
