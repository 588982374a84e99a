/*
 * Times host-side engine work into Telemetry stages. The int constants are Telemetry.Stage
 * ordinals, used by begin and end as indices into per-thread arrays. begin and end keep a
 * per-stage nesting depth, so only the outermost pair of a stage records a time, and frameBegin
 * clears depths left open. The lock, addObject, removeObject and removeObjectToMeta wrappers time
 * a single call each. Recording happens only while FrameTrace.host() is true, except that LootFill
 * is also recorded whenever Telemetry.enabled is set.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import zombie.iso.IsoObject;

public final class NativePerf {
    public static final int RemoveCollision = Telemetry.Stage.HOST_REMOVE_COLLISION.ordinal();
    public static final int RemoveAnimals = Telemetry.Stage.HOST_REMOVE_ANIMALS.ordinal();
    public static final int RemovePopulation = Telemetry.Stage.HOST_REMOVE_POPULATION.ordinal();
    public static final int SavePopulation = Telemetry.Stage.HOST_REMOVE_SAVE_POPULATION.ordinal();
    public static final int RemovePath = Telemetry.Stage.HOST_REMOVE_PATH.ordinal();
    /**
     * Shares HOST_REMOVE_PATH with RemovePath, so both names feed one stage.
     */
    public static final int RemovePathLegacy = Telemetry.Stage.HOST_REMOVE_PATH.ordinal();
    public static final int RemoveFbo = Telemetry.Stage.HOST_REMOVE_FBO.ordinal();
    public static final int RemoveCutaway = Telemetry.Stage.HOST_REMOVE_CUTAWAY.ordinal();
    public static final int RemoveVisibility = Telemetry.Stage.HOST_REMOVE_VISIBILITY.ordinal();
    public static final int RemoveSquare = Telemetry.Stage.HOST_REMOVE_SQUARE.ordinal();
    public static final int RemoveNeighbors = Telemetry.Stage.HOST_REMOVE_NEIGHBORS.ordinal();
    public static final int LootFill = Telemetry.Stage.HOST_LOOT_FILL.ordinal();
    public static final int AnimReload = Telemetry.Stage.HOST_ANIM_RELOAD.ordinal();
    public static final int FileWatch = Telemetry.Stage.HOST_FILE_WATCH.ordinal();

    public static final int ChunkBuildings = Telemetry.Stage.HOST_CHUNK_BUILDINGS.ordinal();
    public static final int ChunkAdjacent = Telemetry.Stage.HOST_CHUNK_ADJACENT.ordinal();
    public static final int ChunkSquareInit = Telemetry.Stage.HOST_CHUNK_SQUARE_INIT.ordinal();
    public static final int ChunkVisibility = Telemetry.Stage.HOST_CHUNK_VISIBILITY.ordinal();
    public static final int ChunkCollision = Telemetry.Stage.HOST_CHUNK_COLLISION.ordinal();
    public static final int ChunkPopulation = Telemetry.Stage.HOST_CHUNK_POPULATION.ordinal();
    public static final int ChunkPath = Telemetry.Stage.HOST_CHUNK_PATH.ordinal();
    public static final int ChunkRemove = Telemetry.Stage.HOST_CHUNK_REMOVE.ordinal();
    public static final int ChunkRequest = Telemetry.Stage.HOST_CHUNK_REQUEST.ordinal();

    /**
     * The four scroll directions share one ground stage and one lighting stage, so their times
     * land together rather than per direction.
     */
    public static final int GroundScrollLeft = Telemetry.Stage.HOST_GROUND_SCROLL.ordinal();
    public static final int LightingScrollLeft = Telemetry.Stage.HOST_LIGHTING_SCROLL.ordinal();
    public static final int GroundScrollRight = Telemetry.Stage.HOST_GROUND_SCROLL.ordinal();
    public static final int LightingScrollRight = Telemetry.Stage.HOST_LIGHTING_SCROLL.ordinal();
    public static final int GroundScrollUp = Telemetry.Stage.HOST_GROUND_SCROLL.ordinal();
    public static final int LightingScrollUp = Telemetry.Stage.HOST_LIGHTING_SCROLL.ordinal();
    public static final int GroundScrollDown = Telemetry.Stage.HOST_GROUND_SCROLL.ordinal();
    public static final int LightingScrollDown = Telemetry.Stage.HOST_LIGHTING_SCROLL.ordinal();
    public static final int State = Telemetry.Stage.HOST_STATE.ordinal();
    public static final int Stuff = Telemetry.Stage.HOST_STUFF.ordinal();
    public static final int Lua = Telemetry.Stage.HOST_LUA.ordinal();

    public static final int Simulation = Telemetry.Stage.HOST_SIMULATION.ordinal();
    public static final int WorldUpdate = Telemetry.Stage.HOST_WORLD_UPDATE.ordinal();
    public static final int Cell = Telemetry.Stage.HOST_CELL.ordinal();

    public static final int Chunks = Telemetry.Stage.HOST_CHUNKS.ordinal();

    public static final int ChunkPosition = Telemetry.Stage.HOST_CHUNK_POS.ordinal();
    public static final int MovingObjects = Telemetry.Stage.HOST_OBJECTS.ordinal();

    public static final int Items = Telemetry.Stage.HOST_ITEMS.ordinal();
    public static final int StaticObjects = Telemetry.Stage.HOST_STATIC.ordinal();
    public static final int SpottedRooms = Telemetry.Stage.HOST_SPOTTED.ordinal();
    public static final int Models = Telemetry.Stage.HOST_MODELS.ordinal();
    public static final int Ui = Telemetry.Stage.HOST_UI.ordinal();
    public static final int Lighting = Telemetry.Stage.HOST_LIGHTING.ordinal();

    public static final int Buildings = Telemetry.Stage.HOST_BUILDINGS.ordinal();
    public static final int Databases = Telemetry.Stage.HOST_DATABASES.ordinal();
    public static final int Physics = Telemetry.Stage.HOST_PHYSICS.ordinal();
    public static final int Entities = Telemetry.Stage.HOST_ENTITIES.ordinal();
    public static final int Sound = Telemetry.Stage.HOST_SOUND.ordinal();

    public static final int ChunkAttach = Telemetry.Stage.HOST_CHUNK_ATTACH.ordinal();
    public static final int ChunkLoad = Telemetry.Stage.HOST_CHUNK_LOAD.ordinal();
    public static final int ChunkSet = Telemetry.Stage.HOST_CHUNK_SET.ordinal();
    public static final int ChunkShift = Telemetry.Stage.HOST_CHUNK_SHIFT.ordinal();
    public static final int ChunkCache = Telemetry.Stage.HOST_CHUNK_CACHE.ordinal();
    public static final int ChunkUnload = Telemetry.Stage.HOST_CHUNK_UNLOAD.ordinal();
    public static final int ChunkErosion = Telemetry.Stage.HOST_CHUNK_EROSION.ordinal();
    public static final int ErosionSave = Telemetry.Stage.HOST_EROSION_SAVE.ordinal();
    public static final int ChunkLua = Telemetry.Stage.HOST_CHUNK_LUA.ordinal();

    /**
     * Measures how long the caller waits to acquire the lock. The time is recorded in finally, so
     * a wait that ends in an exception is still reported.
     */
    public static void lock(ReentrantLock lock) {
        if (!FrameTrace.host()) {
            lock.lock();
            return;
        }
        long started = System.nanoTime();
        try {
            lock.lock();
        } finally {
            Telemetry.time(Telemetry.Stage.HOST_CHUNK_LOCK, started);
        }
    }

    /**
     * Records addToWorld time under HOST_CHUNK_OBJECTS. When host tracing is off, the object is
     * added without touching the clock.
     */
    public static void addObject(IsoObject object) {
        if (!FrameTrace.host()) {
            object.addToWorld();
            return;
        }
        long started = System.nanoTime();
        try {
            object.addToWorld();
        } finally {
            Telemetry.time(Telemetry.Stage.HOST_CHUNK_OBJECTS, started);
        }
    }

    /**
     * Shares HOST_REMOVE_OBJECTS with removeObjectToMeta, so both kinds of removal add up in one
     * stage.
     */
    public static void removeObject(IsoObject object) {
        if (!FrameTrace.host()) {
            object.removeFromWorld();
            return;
        }
        long started = System.nanoTime();
        try {
            object.removeFromWorld();
        } finally {
            Telemetry.time(Telemetry.Stage.HOST_REMOVE_OBJECTS, started);
        }
    }

    public static void removeObjectToMeta(IsoObject object) {
        if (!FrameTrace.host()) {
            object.removeFromWorldToMeta();
            return;
        }
        long started = System.nanoTime();
        try {
            object.removeFromWorldToMeta();
        } finally {
            Telemetry.time(Telemetry.Stage.HOST_REMOVE_OBJECTS, started);
        }
    }

    /**
     * Cached once so that stage ordinals index straight into these arrays and every State array
     * has one slot per stage.
     */
    private static final Telemetry.Stage[] stages = Telemetry.Stage.values();

    /** One instance per thread. */
    private static final class State {
        /**
         * The start time of the outermost open begin, and for CPU-tracked stages the CPU and
         * allocation readings taken at that moment.
         */
        final long[] start = new long[stages.length];
        final long[] cpu = new long[stages.length];
        final long[] bytes = new long[stages.length];
        /**
         * The number of begin calls for each stage that are still waiting for their end.
         */
        final int[] depth = new int[stages.length];
    }

    /**
     * Per-thread so that threads timing the same stage never overwrite each other's start times or
     * depths.
     */
    private static final ThreadLocal<State> states = ThreadLocal.withInitial(State::new);

    /** Stages that also sample CPU time and allocated bytes. */
    private static boolean tracksCpu(int stage) {
        // Only these four stages pay for the extra CPU and allocation readings. All other stages
        // record wall time alone.
        return stage == ChunkAttach || stage == LootFill
            || stage == SavePopulation || stage == ErosionSave;
    }

    public static void begin(int stage) {
        // The same gate as in end. With tracing off, LootFill still counts when Telemetry is
        // enabled.
        if (!FrameTrace.host() && !(Telemetry.enabled && stage == LootFill)) return;
        final var state = states.get();
        // Only the first begin of a nest stores readings. For example, begin(X), begin(X), end(X),
        // end(X) records one span, from the first begin to the last end.
        if (state.depth[stage]++ == 0) {
            state.start[stage] = System.nanoTime();
            if (tracksCpu(stage)) {
                state.cpu[stage] = Telemetry.cpuNanos();
                state.bytes[stage] = Telemetry.allocatedBytes();
            }
        }
    }

    public static void end(int stage) {
        if (!FrameTrace.host() && !(Telemetry.enabled && stage == LootFill)) return;
        final var state = states.get();
        // An end without an open begin is ignored, which keeps the depth from going below zero.
        if (state.depth[stage] <= 0) return;
        // Records only when the outermost level closes, passing the start values stored by the
        // matching begin.
        if (--state.depth[stage] == 0) {
            Telemetry.time(stages[stage], state.start[stage]);
            if (tracksCpu(stage)) {
                Telemetry.cpuTime(stages[stage], state.cpu[stage]);
                Telemetry.allocation(stages[stage], state.bytes[stage]);
            }
        }
    }

    /** Clears this thread's nesting depths left by {@link #begin} calls without a paired {@link #end}. */
    static void frameBegin() {
        // Resets only the calling thread's depths. It then starts a FrameTrace frame with the
        // current wall and CPU clocks, after which begin and end pairs nest cleanly again.
        ScenarioDiagnostics.nativeFrameBegin();
        Arrays.fill(states.get().depth, 0);
        FrameTrace.begin(0, System.nanoTime(), Telemetry.cpuNanos());
    }

    static void frameEnd() {
        // Closes the FrameTrace frame opened by frameBegin, using fresh wall and CPU readings.
        ScenarioDiagnostics.nativeFrameEnd();
        FrameTrace.end(System.nanoTime(), Telemetry.cpuNanos());
    }

    private NativePerf() {
    }
}
