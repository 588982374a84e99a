/*
 * Computes which view modes 0–3 are allowed, as a 4-bit mask. Mode 0 is always allowed. Bits 1–3
 * come from server sandbox options, intersected with a client setting.
 */
package com.melroro.pz3d;

import zombie.SandboxOptions;
import zombie.network.GameClient;

public final class ViewPermissions {
    // A missing option, or any value other than "false", allows that view.
    static final String[] OPTIONS = { "pz3d.AllowFirstPerson", "pz3d.AllowThirdPerson",
            "pz3d.AllowTopDown" };
    static final int ALL = 0xF;
    /**
     * Preferred order when the requested mode is not allowed.
     */
    private static final int[] FALLBACK_ORDER = { 2, 1, 3 };

    static int serverMask() {
        // Outside a network client, every mode is allowed.
        if (!GameClient.client) return ALL;
        int mask = 1;
        for (int index = 0; index < OPTIONS.length; index++) {
            SandboxOptions.SandboxOption option = SandboxOptions.instance.getOptionByName(OPTIONS[index]);
            if (option == null || !"false".equals(option.asConfigOption().getValueAsString())) {
                // Option index i maps to bit i + 1, so the first option controls mode 1.
                mask |= 1 << (index + 1);
            }
        }
        return mask;
    }

    static int mask() {
        // The client setting stores modes 1–3 in bits 0–2; it defaults to 7 and is shifted up with
        // bit 0 forced on. For example, server 0b1011 and client 0b101 give 0b1011 & 0b1011, which
        // allows modes 0, 1 and 3.
        return serverMask()
                & (((ClientSettings.key("viewModes", ALL >> 1) & (ALL >> 1)) << 1) | 1);
    }

    static boolean allowed(int mode) {
        return mode >= 0 && mode <= 3 && (mask() & (1 << mode)) != 0;
    }

    static int fallback(int mode) {
        // Mode 0 is returned only when nothing else is allowed, even if requested.
        if (mode > 0 && allowed(mode)) return mode;
        for (int candidate : FALLBACK_ORDER) if (allowed(candidate)) return candidate;
        // No view allowed: fall back to mode 0.
        return 0;
    }

    static int next(int mode) {
        for (int step = 1; step <= 3; step++) {
            // Cycles 1→2→3→1, skipping disallowed modes. From 3 the first candidate is 1 + 3 % 3 =
            // 1, and from 0 it is also 1.
            int candidate = 1 + (mode + step - 1) % 3;
            if (allowed(candidate)) return candidate;
        }
        return 0;
    }

    private ViewPermissions() {}
}
