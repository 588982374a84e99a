/*
 * Emits two JFR events on whichever thread calls it. One is a game-frame event from frameBegin to
 * frameEnd; the other is a container-generation event from the outermost lootBegin to its lootEnd,
 * with three sub-timers summed in between. Per-thread State holds the open events, nesting depths
 * and start times. It is cleared whenever Diagnostics.epoch changes, so events left open across
 * the change are dropped. Every entry point returns at once unless both enabled and
 * Telemetry.enabled are set.
 */
package com.melroro.pz3d;

import java.util.Arrays;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Threshold;
import jdk.jfr.Timespan;

import zombie.inventory.ItemContainer;
import zombie.iso.IsoGridSquare;

/** JFR events for game-thread frames and native container generation. */
public final class HostProfiler {
    /**
     * Read without locking by every calling thread; volatile makes a change visible to all of
     * them.
     */
    static volatile boolean enabled;
    private static final ThreadLocal<State> threadState = new ThreadLocal<>();

    private static State currentState() {
        State state = threadState.get();
        if (state == null) {
            state = new State();
            threadState.set(state);
        }
        // A new epoch discards open events and resets the loot depth; part depths and totals are
        // reset by the next lootBegin instead.
        if (state.epoch != Diagnostics.epoch) {
            state.frame = null;
            state.loot = null;
            state.depth = 0;
            state.epoch = Diagnostics.epoch;
        }
        return state;
    }

    private HostProfiler() {
    }

    private static final class State {
        GameFrame frame;
        LootFill loot;
        int depth;
        long epoch;
        long cpuNanos;
        /**
         * Indexed by part: lootEnd reports 0 as roll, 1 as item creation and 2 as Lua time, so
         * part must be 0..2.
         */
        final long[] partStart = new long[3];
        final long[] partTotal = new long[3];
        final int[] partDepth = new int[3];
    }

    @Name("pz3d.GameFrame")
    @Label("Game thread frame")
    @Category("PZ3D")
    @Threshold("20 ms")
    @StackTrace(false)
    public static final class GameFrame extends Event {
        public boolean threeD;
        @Timespan(Timespan.NANOSECONDS)
        public long cpuNanos;
    }

    @Name("pz3d.LootFill")
    @Label("Native container generation")
    @Category("PZ3D")
    @Threshold("2 ms")
    @StackTrace(true)
    public static final class LootFill extends Event {
        public String type;
        public int x;
        public int y;
        public int z;
        public boolean deferred;
        @Timespan(Timespan.NANOSECONDS)
        public long cpuNanos;
        @Timespan(Timespan.NANOSECONDS)
        public long rollNanos;
        @Timespan(Timespan.NANOSECONDS)
        public long itemCreateNanos;
        @Timespan(Timespan.NANOSECONDS)
        public long luaNanos;
    }

    static void frameBegin() {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = currentState();
        GameFrame frame = new GameFrame();
        if (!frame.isEnabled()) {
            return;
        }
        state.frame = frame;
        // CPU time is read before begin and subtracted in frameEnd, clamped at zero.
        state.cpuNanos = Telemetry.cpuNanos();
        frame.threeD = Main.active();
        frame.begin();
    }

    static void frameEnd() {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = currentState();
        GameFrame frame = state.frame;
        state.frame = null;
        if (frame == null) {
            return;
        }
        frame.end();
        // JFR's threshold means only frames of 20 ms or more pass shouldCommit, so the CPU time is
        // read only for those.
        if (frame.shouldCommit()) {
            frame.cpuNanos = Math.max(0L, Telemetry.cpuNanos() - state.cpuNanos);
            frame.commit();
        }
    }

    public static void lootBegin(ItemContainer container) {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = currentState();
        // depth counts nested calls even when the event is disabled, so each lootEnd still pairs
        // with a lootBegin. Only the outermost call opens an event.
        if (state.depth++ != 0) {
            return;
        }
        LootFill loot = new LootFill();
        if (!loot.isEnabled()) {
            return;
        }
        Arrays.fill(state.partTotal, 0L);
        Arrays.fill(state.partDepth, 0);
        loot.type = container == null ? "unknown" : container.getType();
        loot.deferred = DeferredLoot.pumping();
        IsoGridSquare square = container == null ? null : container.getSourceGrid();
        // -1 in all three coordinates marks a container without a source square.
        loot.x = -1;
        loot.y = -1;
        loot.z = -1;
        if (square != null) {
            loot.x = square.x;
            loot.y = square.y;
            loot.z = square.z;
        }
        state.loot = loot;
        // cpuNanos holds the start reading until lootEnd replaces it with the elapsed CPU time.
        loot.cpuNanos = Telemetry.cpuNanos();
        loot.begin();
    }

    public static void lootEnd() {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = currentState();
        if (state.depth == 0) {
            return;
        }
        if (--state.depth != 0) {
            return;
        }
        LootFill loot = state.loot;
        state.loot = null;
        if (loot == null) {
            return;
        }
        loot.end();
        if (loot.shouldCommit()) {
            loot.cpuNanos = Math.max(0L, Telemetry.cpuNanos() - loot.cpuNanos);
            loot.rollNanos = state.partTotal[0];
            loot.itemCreateNanos = state.partTotal[1];
            loot.luaNanos = state.partTotal[2];
            loot.commit();
        }
    }

    public static void partBegin(int part) {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = threadState.get();
        // Uses get rather than currentState, so a thread with no state or no open loot event
        // records nothing. Only the outermost begin of a part starts its clock.
        if (state != null && state.loot != null && state.partDepth[part]++ == 0) {
            state.partStart[part] = System.nanoTime();
        }
    }

    public static void partEnd(int part) {
        if (!enabled || !Telemetry.enabled) {
            return;
        }
        State state = threadState.get();
        if (state == null || state.loot == null || state.partDepth[part] <= 0) {
            return;
        }
        if (--state.partDepth[part] == 0) {
            // Nested pairs of the same part add time once: begin at 100, begin at 150, end at 200
            // and end at 260 add 160. Part times are wall-clock nanoseconds, unlike the CPU time
            // above.
            state.partTotal[part] += System.nanoTime() - state.partStart[part];
        }
    }
}
