/*
 * Holds the fog tuning values: ten named values clamped to per-key ranges, under two modes that
 * each remember their own values. Writers are synchronized and publish a new State with a bumped
 * revision through a volatile field, so readers get mode, values and revision from one commit.
 */
package com.melroro.pz3d;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.vm.KahluaTable;

final class FogSettings {
    record State(int mode, float[] values, long revision) {
    }

    static final String[] KEYS = {
            "density", "banks", "scale", "contrast", "speed",
            "detail", "shade", "light", "turn", "rate"
    };
    static final float[] LOW = {.25f, 0, .5f, .5f, 0, 0, 0, 0, 0, 5};
    static final float[] HIGH = {2, 1, 3, 3, 3, 1, 2, 2, 1, 20};
    /**
     * Current values per mode. A State shares its mode's array, and set() swaps in an edited
     * clone, so published snapshots never change. Switching back to a mode restores its last
     * values.
     */
    private static final float[][] defaultValues = {defaults(0), defaults(1)};
    // Settings, mode and revision commit together so observers never pair old values with a new
    // invalidation identity.
    private static volatile State state = new State(0, defaultValues[0], 0);

    static float[] defaults(int mode) {
        return new float[]{1, 1, 1, mode == 0 ? 1f : 1.6f, 1, mode == 0 ? 1f : .35f, 1, 1, 1, 10};
    }

    static State snapshot() {
        return state;
    }

    /**
     * Non-finite values and unknown keys are ignored. For "mode", 0.7 gives mode 1. Other values
     * are clamped: "rate" 30 becomes 20.
     */
    static synchronized void set(String key, float value) {
        if (!Float.isFinite(value)) return;
        if (key.equals("mode")) {
            int mode = value >= .5f ? 1 : 0;
            state = new State(mode, defaultValues[mode], state.revision + 1);
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                float[] next = state.values.clone();
                next[i] = Math.clamp(value, LOW[i], HIGH[i]);
                if (i == 2 && next[i] != state.values[i] && state.mode == 1) FogFlow.invalidate();
                defaultValues[state.mode] = next;
                state = new State(state.mode, next, state.revision + 1);
                return;
            }
        }
    }

    static synchronized void reset() {
        if (state.mode == 1) FogFlow.invalidate();
        defaultValues[state.mode] = defaults(state.mode);
        state = new State(state.mode, defaultValues[state.mode], state.revision + 1);
    }

    static KahluaTable table() {
        KahluaTable table = J2SEPlatform.getInstance().newTable();
        // Reads the field once so every exported value comes from one commit.
        State snapshot = state;
        table.rawset("mode", (double) snapshot.mode);
        for (int i = 0; i < KEYS.length; i++) {
            table.rawset(KEYS[i], (double) snapshot.values[i]);
        }
        FogMetrics.table(table);
        FogFlow.table(table);
        return table;
    }
}
