package com.melroro.pz3d;

import java.io.IOException;
import java.util.Map;

import zombie.characters.IsoPlayer;
import zombie.core.Core;

/** Manual selection of the far-world mode for debug play. */
final class DistantWorldManual {
    static final String DEFAULT = "distant_geometry";
    /**
     * Read once at class load; later property changes have no effect.
     */
    private static final String configuredManual = System.getProperty(
            "pz3d.distantWorld.manual", DEFAULT);
    /**
     * An unknown configured mode falls back to the default.
     */
    private static volatile String currentManual = DistantWorld.known(configuredManual)
            ? configuredManual : DEFAULT;
    private DistantWorldManual() {}
    /** Manual control needs tree debugging and no controlled scenario. */
    static boolean available() { return TreeDebug.allowed() && !ScenarioDiagnostics.controlled(); }
    /**
     * Returns false and keeps the current mode when manual control is unavailable or the name is
     * null or unknown.
     */
    static boolean select(String manual) {
        if (!available() || manual == null || !DistantWorld.known(manual)) return false;
        currentManual = manual;
        return true;
    }
    /** Controlled runs use the requested mode if known, debug play the selected one, else the default. */
    static String choose(String requested, boolean controlled, boolean debugAccess,
            String committed) {
        if (controlled) return DistantWorld.known(requested) ? requested : DEFAULT;
        // Without debug access the manual selection is ignored.
        return debugAccess ? committed : DEFAULT;
    }
    /** Mode to use for the current frame. */
    static String frame(String requested) {
        return choose(requested, ScenarioDiagnostics.controlled(), Core.debug, currentManual);
    }
    static boolean rebuild() {
        IsoPlayer player = IsoPlayer.getInstance();
        // Needs manual control, active 3D and a player to center the new session on.
        if (available() && Main.active() && player != null) {
            DistantWorld.beginSession(player.getX(), player.getY());
            return true;
        }
        return false;
    }
    static Map<String, Object> state() {
        // Writes into the map that manualState returns, so that map must be mutable.
        Map<String, Object> state = DistantWorld.manualState();
        state.put("mode", currentManual);
        state.put("enabled3d", Main.active());
        // True only when the property is set explicitly and is not distant_off.
        state.put("autoOpen", System.getProperty("pz3d.distantWorld.manual") != null
                && !configuredManual.equals("distant_off"));
        return state;
    }
    /** Returns the debug panel script, or an empty string outside debug mode or on failure. */
    static String ui() {
        if (!Core.debug) return "";
        try { return DistantWorld.resource("distant_world_panel.lua"); }
        catch (IOException exception) {
            System.err.println("[pz3d] Distant-world panel unavailable: "
                    + exception.getMessage());
            return "";
        }
    }
}
