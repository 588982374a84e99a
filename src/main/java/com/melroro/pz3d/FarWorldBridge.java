/*
 * Static bridge between live game state and the distant-scenery code. `capture` runs `content`
 * behind a guard that reports only the first runtime failure. `content` passes wind to `FogBanks`,
 * builds an ambient colour, hands fog, rain, cloud and wetness values to `WorldAtmosphere`, and
 * finally calls `position`. `position` does nothing until `beginSession` or `beginPrepared` has
 * set the in-game flag, and it opens or closes `DistantWorld` sessions whenever the scenery
 * quality setting flips. Most remaining methods forward straight to `DistantWorld` or
 * `DistantWorldManual`.
 */
package com.melroro.pz3d;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Vector3f;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.core.Color;
import zombie.core.opengl.RenderSettings;
import zombie.iso.IsoPuddles;
import zombie.iso.weather.ClimateManager;

final class FarWorldBridge {
    /**
     * Latch for the failure report; nothing in this class clears it once set.
     */
    private static boolean error;
    /**
     * Set by both session starters and cleared by `endSession`; `position` ignores calls while it
     * is false.
     */
    private static boolean inGame;
    /**
     * Last scenery setting seen, compared in `position` to detect a change of setting mid-session.
     */
    private static boolean enabled;
    /**
     * Starts true, so the first `beginFrame` called with `preserve` false also triggers a GL
     * reset.
     */
    private static boolean lastManualFrame = true;

    static void capture(IsoPlayer player) {
        capture(player, FarWorldBridge::content);
    }

    private static void content(IsoPlayer player) {
        ClimateManager climate = ClimateManager.getInstance();
        FogBanks.wind(climate.getWindAngleRadians(), climate.getWindIntensity(), GameTime.isGamePaused());
        Color fog = climate.getColorNewFog().getExterior();
        RenderSettings.PlayerRenderSettings render = RenderSettings.getInstance().getPlayerSettings(player.getPlayerNum());
        // Exterior fog colour is scaled per channel by the player's render modifiers, then by the
        // ambient factor; e.g. fog red 0.5, Rmod 0.8 and ambient 0.5 give a red of 0.2.
        Vector3f ambient = new Vector3f(fog.r * render.getRmod(), fog.g * render.getGmod(), fog.b * render.getBmod())
                .mul(render.getAmbient());
        WorldAtmosphere.capture(
            climate.getFogIntensity(),
            climate.getPrecipitationIntensity(),
            climate.getCloudIntensity(),
            ambient,
            IsoPuddles.getInstance().getWetGroundFinalValue()
        );
        // Runs after the atmosphere capture, so a session toggle inside `position` happens with
        // this frame's weather already stored.
        position(player.getX(), player.getY());
    }

    // Only the first failure is reported; later ones keep the previous scenery state silently.
    static void capture(IsoPlayer player, Consumer<IsoPlayer> update) {
        try {
            update.accept(player);
        } catch (RuntimeException failure) {
            if (!error) {
                error = true;
                System.err.println("[pz3d] Distant scenery update failed; retaining previous scenery state.");
                failure.printStackTrace();
            }
        }
    }

    static void weather(float fog, float rain, float clouds) {
        // Unlike `content`, this passes no ambient colour, only fog, rain, clouds and ground
        // wetness.
        WorldAtmosphere.capture(fog, rain, clouds, null, IsoPuddles.getInstance().getWetGroundFinalValue());
    }

    static void position(float x, float y) {
        if (!inGame) {
            return;
        }
        boolean scenery = QualitySettings.current.scenery();
        // A change of setting turns into a session start at the current position, or a session end
        // plus clearing of observed data.
        if (scenery != enabled) {
            enabled = scenery;
            if (scenery) {
                DistantWorld.beginSession(x, y);
            } else {
                DistantWorld.endSession();
                DistantWorldObserved.clear();
            }
        }
        // With scenery off, no position, power or observed capture is made.
        if (!scenery) {
            return;
        }
        DistantWorld.position(x, y);
        DistantWorldPower.capture();
        DistantWorldObserved.capture(x, y);
    }

    static void atmosphere(int display, Lighting.State lighting, float x, float y, float z, boolean dimensional) {
        WorldAtmosphere.upload(display, lighting, x, y, z, dimensional);
    }

    static String manualUi() {
        return DistantWorldManual.ui();
    }

    static boolean manualAvailable() {
        return DistantWorldManual.available();
    }

    static boolean manualSelect(String mode) {
        return DistantWorldManual.select(mode);
    }

    static boolean manualRebuild() {
        // Short-circuits, so the manual rebuild is never attempted while scenery is disabled; it
        // then returns false.
        return QualitySettings.current.scenery() && DistantWorldManual.rebuild();
    }

    static java.util.Map<String, Object> manualState() {
        return DistantWorldManual.state();
    }

    static boolean known(String name) {
        return DistantWorld.known(name);
    }

    static boolean select(String name) {
        return DistantWorld.select(name);
    }

    static void resetVariant() {
        DistantWorld.resetVariant();
    }

    static String variant() {
        return DistantWorld.variant();
    }

    static void beginSession(float x, float y) {
        inGame = true;
        enabled = QualitySettings.current.scenery();
        if (enabled) {
            // Avoids restarting a session that is already prepared for these coordinates.
            if (!DistantWorld.preparedAt(x, y)) {
                DistantWorld.beginSession(x, y);
            }
        } else {
            DistantWorld.endSession();
        }
    }

    static void beginPrepared(float x, float y, UtilityMap.Catalog catalog, Path path, String recipe) {
        // Defaults `complete` to false.
        beginPrepared(x, y, catalog, path, recipe, false);
    }

    static void beginPrepared(
        float x,
        float y,
        UtilityMap.Catalog catalog,
        Path path,
        String recipe,
        boolean complete
    ) {
        inGame = true;
        enabled = QualitySettings.current.scenery();
        if (enabled) {
            DistantWorld.beginPrepared(x, y, catalog, path, recipe, complete);
            // Power and observed data are captured right away, so the prepared session has them
            // before the first `position` call.
            DistantWorldPower.capture();
            DistantWorldObserved.capture(x, y);
        } else {
            DistantWorld.endSession();
        }
    }

    static void endSession() {
        // Clearing both flags makes later `position` calls no-ops until a new session begins.
        enabled = false;
        inGame = false;
        DistantWorld.endSession();
        DistantWorldObserved.clear();
    }

    static void beginFrame(int targetSize, int viewSize, String requested, boolean authoring) {
        // Defaults `preserve` to true, so this overload always requests the manual frame.
        beginFrame(targetSize, viewSize, requested, authoring, true);
    }

    static void beginFrame(int targetSize, int viewSize, String requested, boolean authoring, boolean preserve) {
        // GL state is reset only on the transition from a preserved frame to a non-preserved one;
        // consecutive non-preserved frames do not reset again.
        if (lastManualFrame && !preserve) {
            DistantWorld.resetGL();
        }
        lastManualFrame = preserve;
        // Non-preserved frames request "distant_off" instead of asking `DistantWorldManual` for a
        // frame name.
        DistantWorld.beginFrame(targetSize, viewSize, preserve ? DistantWorldManual.frame(requested) : "distant_off", authoring);
    }

    static boolean render(
        WorldMirror.Scene scene,
        Lighting.State lighting,
        float cameraX,
        float cameraY,
        float cameraZ,
        float targetX,
        float targetY,
        float targetZ,
        float verticalFieldOfView,
        boolean perspective,
        boolean suppressed
    ) {
        return DistantWorld.render(scene, lighting, cameraX, cameraY, cameraZ, targetX, targetY, targetZ, verticalFieldOfView, perspective, suppressed);
    }

    static boolean ready() {
        return DistantWorld.ready();
    }

    static boolean selected() {
        return DistantWorld.selected();
    }

    static String failure() {
        return DistantWorld.failure();
    }

    static String diagnostics() {
        return DistantWorld.diagnostics();
    }

    static void resetGL() {
        DistantWorld.resetGL();
    }

    private FarWorldBridge() {}
}
