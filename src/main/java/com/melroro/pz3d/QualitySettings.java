/*
 * Holds the active render quality and lets scenario diagnostics override it for a time. refresh
 * rebuilds current from client settings, using defaults where a key is unset. select checks the
 * request, saves the user's settings on its first call only, applies the new quality and logs it.
 * restore writes the saved settings back and clears the copy, so a later select takes a fresh one.
 */
package com.melroro.pz3d;

import java.util.Map;

final class QualitySettings {
    static final String[] KEYS = {"renderScale", "fogQuality", "rainQuality", "distantScenery", "shadowQuality",
            "campfireQuality"};
    static volatile RenderQuality current = RenderQuality.DEFAULT;
    private static Map<String, String> saved;

    static boolean accepts(String name) {
        return name.equals("renderScale") || name.equals("fogQuality") || name.equals("rainQuality")
                || name.equals("distantScenery") || name.equals("shadowQuality") || name.equals("campfireQuality");
    }

    static void refresh() {
        current = new RenderQuality(
                ClientSettings.key("renderScale", 100), ClientSettings.key("fogQuality", 3),
                ClientSettings.key("rainQuality", 4), ClientSettings.get("distantScenery"),
                ClientSettings.key("shadowQuality", 3), ClientSettings.key("campfireQuality", 2));
    }

    /**
     * The shorter overloads fill omitted fields from current, so select(75, 2, 3) keeps the
     * present scenery and shadow choices.
     */
    static boolean select(int scale, int fog, int rain) {
        return select(scale, fog, rain, current.scenery());
    }

    static boolean select(int scale, int fog, int rain, boolean scenery) {
        return select(scale, fog, rain, scenery, current.shadows());
    }

    /**
     * Makes no change and returns false unless diagnostics are available, controlled and active
     * and every value is in range: scale 50 to 100, fog 1 to 3, rain 1 to 4, shadows 1 to 3.
     * Campfire quality is always carried over from current.
     */
    static boolean select(int scale, int fog, int rain, boolean scenery, int shadows) {
        if (!ScenarioDiagnostics.available() || !ScenarioDiagnostics.controlled() || !ScenarioDiagnostics.active()
                || scale < 50 || scale > 100 || fog < 1 || fog > 3 || rain < 1 || rain > 4
                || shadows < 1 || shadows > 3) return false;
        // Only the first override since the last restore takes the snapshot, so a chain of selects
        // still restores the user's own settings.
        if (saved == null) saved = ClientSettings.qualitySnapshot();
        ClientSettings.quality(new RenderQuality(scale, fog, rain, scenery, shadows, current.campfires()));
        ScenarioDiagnostics.event("render-quality", current.diagnostics());
        return true;
    }

    static void restore() {
        if (saved == null) return;
        ClientSettings.restoreQuality(saved);
        saved = null;
    }

    private QualitySettings() {
    }
}
