/*
 * Holds six rain tuning values in a volatile array that set replaces with a clamped copy, so
 * snapshot readers always see a complete array without locking; state copies the current values
 * into a Lua table.
 */
package com.melroro.pz3d;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.vm.KahluaTable;

/**
 * Rain tuning values, readable from Lua as a table.
 */
final class RainSettings {
    static final String[] KEYS =
        {"density", "size", "streak", "speed", "visibility", "light"};

    private static final float[] DEFAULTS = {2f, 2.35f, 0.85f, 1.70f, 0.95f, 0.35f};
    private static volatile float[] values = DEFAULTS.clone();

    static float[] snapshot() {
        return values;
    }

    static synchronized void set(String key, float value) {
        if (!Float.isFinite(value)) {
            return;
        }
        for (int index = 0; index < KEYS.length; index++) {
            if (KEYS[index].equals(key)) {
                float[] next = values.clone();
                // Density clamps to 0..2, size, streak and speed to 0.25..4, visibility and light
                // to 0..4; speed 10 becomes 4, and unknown keys or non-finite values leave the
                // array unchanged.
                float lower = index == 0 || index >= 4 ? 0f : 0.25f;
                float upper = index == 0 ? 2f : 4f;
                next[index] = Math.clamp(value, lower, upper);
                values = next;
                return;
            }
        }
    }

    static synchronized void reset() {
        values = DEFAULTS.clone();
    }

    static KahluaTable state() {
        KahluaTable table = J2SEPlatform.getInstance().newTable();
        float[] current = values;
        for (int index = 0; index < KEYS.length; index++) {
            table.rawset(KEYS[index], (double)current[index]);
        }
        return table;
    }
}
