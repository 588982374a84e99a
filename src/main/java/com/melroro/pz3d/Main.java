/*
 * Static entry point and Lua-facing facade for a 3D view of the running game, with three view
 * modes: first person (1), third person (2) and top-down (3). Most public static methods forward
 * to helper classes for scenarios, placement, authoring, debug settings and diagnostics. The core
 * state machine runs through toggle, pollWorldEntry, enter, tick, exit and releaseScene. A toggle
 * sets entryRequested, and the inactive tick keeps polling world entry until the mirrored world is
 * ready. enter then snapshots the native player and builds a fresh Controller, and exit restores
 * the player flags it saved. While active, tick reads one input sample per call and runs movement,
 * interaction, combat and targeting, and enqueue submits a Renderer.Frame to the sprite renderer.
 * All state lives in static fields, and applyUi keeps uiFocused, the input grab and the OnPZ3DMode
 * Lua event in step.
 */
package com.melroro.pz3d;

import fmod.fmod.BaseSoundListener;
import fmod.fmod.SoundListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import me.zed_0xff.zombie_buddy.Exposer;
import me.zed_0xff.zombie_buddy.Patch;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.json.JSONArray;
import org.json.JSONObject;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.vm.KahluaTable;

import zombie.GameTime;
import zombie.GameWindow;
import zombie.Lua.LuaEventManager;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;
import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.opengl.RenderThread;
import zombie.core.textures.ColorInfo;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.debug.DebugOptions;
import zombie.input.Mouse;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.HandWeapon;
import zombie.inventory.types.InventoryContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoObjectPicker;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWindowFrame;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.modding.ActiveMods;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.ui.UIDebugConsole;
import zombie.ui.UIElementInterface;
import zombie.ui.UIManager;
import zombie.ui.UITextEntryInterface;
import zombie.vehicles.BaseVehicle;

/**
 * Published to Lua under the name PZ3D. The private constructor means the class is only a holder,
 * so every entry point is a static method working on the shared static state declared throughout
 * the class.
 */
@Exposer.LuaClass(name = "PZ3D")
public final class Main {
    /**
     * Printed in the load line from main and at the start of every stats() string.
     */
    public static final String VERSION = "0.9.12";

    /**
     * Pass-through so Lua can poll the menu preparation progress string.
     */
    public static String menuPreparationStatus() {
        return MenuPreparation.status();
    }

    /**
     * Skipped on a dedicated server. The campfire menu hook runs before the main-menu preparation,
     * and both share the one guard.
     */
    public static void preparationMainMenu() {
        if (!GameServer.server) {
            Campfire.menu();
            MenuPreparation.mainMenu();
        }
    }

    /**
     * Only a connected client prepares here. It uses the map name the server sent and the mod list
     * registered under the id "currentGame".
     */
    public static void prepareServerMap() {
        if (GameClient.client) {
            MenuPreparation.select(GameClient.gameMap, ActiveMods.getById("currentGame"));
        }
    }

    /**
     * Menu-side counterpart of prepareServerMap for a map chosen locally. Like
     * preparationMainMenu, it does nothing on a dedicated server.
     */
    public static void prepareMenuMap(String mapPath, ActiveMods mods) {
        if (!GameServer.server) {
            MenuPreparation.select(mapPath, mods);
        }
    }

    /**
     * Snapshot taken by scenarioTakeControls and replayed by scenarioReleaseControls: the debug
     * console object, whether it was visible, and the text box that had keyboard focus.
     */
    private static UIDebugConsole savedDebugConsole;
    private static boolean savedDebugConsoleVisible;
    private static UITextEntryInterface savedTextEntryBox;
    /**
     * True from the end of enter until releaseScene clears it. It is volatile because the prewarm
     * drawer in enqueue and the render-context lambda in leaveWorld read it when they run, outside
     * the tick call that queued them.
     */
    private static volatile boolean active;
    /**
     * Whether the UI, rather than the 3D view, owns the pointer. Most changes go through applyUi,
     * which pairs every change with Input.grab and an OnPZ3DMode event. enter, releaseScene,
     * beginDeathView, perspectiveControlsChanged and fail also write it directly.
     */
    private static volatile boolean uiFocused;
    /**
     * Latched by fail. While set, enqueue draws nothing, the next active tick exits, and
     * pollWorldEntry closes the mirror instead of prewarming. toggle and enter clear it again.
     */
    private static volatile boolean failed;
    /**
     * Set by beginDeathView once the tracked player dies. It keeps applyUi focused, blocks pointer
     * UI and routes tick to deathTick until exit.
     */
    private static boolean deathView;
    /**
     * Mirrors the map window state reported by Lua through mapUi. It forces UI focus and blocks
     * pointer picking while set.
     */
    private static boolean mapVisible;
    /**
     * Set from Lua through vehicleUi. Hiding it also hides the seat UI, because the seat panel
     * only exists inside the vehicle UI.
     */
    private static volatile boolean vehicleUiVisible;
    private static volatile boolean vehicleSeatUiVisible;
    /**
     * Element of the open context or inventory menu. tick closes the tracked menu state as soon as
     * this element is no longer visible, even if no close callback arrived.
     */
    private static UIElementInterface contextElement;

    /**
     * Only acts while scenario diagnostics hold control. It records whether the user had a manual
     * overlay open, drops UI focus, hides the debug console and unfocuses any text box, so
     * scripted input reaches the 3D view. scenarioReleaseControls undoes each of these steps from
     * the saved fields.
     */
    public static void scenarioTakeControls() {
        if (ScenarioDiagnostics.controlled()) {
            savedManualFocus = focusState.manual();
            focusState.closeOverlay();
            applyUi(false);
            savedDebugConsole = UIManager.getDebugConsole();
            savedDebugConsoleVisible = savedDebugConsole != null && savedDebugConsole.isVisible();
            if (savedDebugConsole != null) savedDebugConsole.setVisible(false);
            // A box is remembered only while text entry is actually in progress, so the release
            // step puts focus back only on a box that had it.
            savedTextEntryBox = Core.getInstance().isDoingTextEntry() ? Core.currentTextEntryBox : null;
            Core.UnfocusActiveTextEntryBox();
        }
    }

    /**
     * Lets a controlled scenario open or close the overlay and the UI focus together, so the focus
     * state and the input grab never disagree.
     */
    public static void scenarioUi(boolean visible) {
        if (ScenarioDiagnostics.controlled()) {
            if (visible) focusState.openOverlay();
            else focusState.closeOverlay();
            applyUi(visible);
        }
    }

    /**
     * Reopens the overlay only if the user had one open before control was taken. Every saved
     * field is cleared after use, so a second call restores nothing.
     */
    static void scenarioReleaseControls() {
        if (savedManualFocus) {
            focusState.openOverlay();
            applyUi(true);
        }
        savedManualFocus = false;
        if (savedDebugConsole != null) savedDebugConsole.setVisible(savedDebugConsoleVisible);
        savedDebugConsole = null;
        if (savedTextEntryBox != null) {
            Core.currentTextEntryBox = savedTextEntryBox;
            savedTextEntryBox.setDoingTextEntry(true);
            savedTextEntryBox = null;
        }
    }

    /**
     * Overloads forward to ScenarioDiagnostics.start, each adding one flag. The shorter forms
     * leave the defaults to that class.
     */
    public static boolean scenarioDiagnosticsStart(String id, String content) { return ScenarioDiagnostics.start(id, content); }
    public static boolean scenarioDiagnosticsStart(String id, String content, boolean vehicle) { return ScenarioDiagnostics.start(id, content, vehicle); }
    public static boolean scenarioDiagnosticsStart(String id, String content, boolean vehicle, boolean road) { return ScenarioDiagnostics.start(id, content, vehicle, road); }
    public static String scenarioStatus() { return ScenarioDiagnostics.status(); }
    /**
     * The road probe result is converted to a Lua value and cast, so Lua gets a table of coverage
     * data for tile (x, y).
     */
    public static KahluaTable scenarioRoadCoverage(int x, int y) { return (KahluaTable) ScenarioDiagnostics.lua(RoadSurface.probe(x, y)); }
    public static boolean lightingDebugAvailable() { return TreeDebug.allowed(); }
    public static void emitterDebugOpen(boolean open) { EmitterDebug.open(open); }
    public static void emitterDebugSelect(int side) { EmitterDebug.select(side); }
    public static void emitterDebugPicking(boolean picking) { EmitterDebug.picking(picking); }
    /**
     * Returns false unless debug tooling is allowed, pointer UI is usable and a controller exists.
     * It casts a ray through the screen point and queries the interaction index up to 128 units
     * along it. In top-down mode it adds the cutaway, so geometry hidden by the cut is not picked.
     */
    public static boolean emitterDebugPick(float x, float y) {
        if (!TreeDebug.allowed() || !pointerUi() || worldMirror == null || controller == null) return false;
        Camera.View view = pointerRay(x, y); InteractionIndex.Query scene = InteractionIndex.forScene(worldMirror.scene()).query(view.origin(), view.direction(), 128f);
        if (TopDown.active()) scene.cutaway = TopDownVisibility.picking(controller);
        return EmitterDebug.pick(scene, view);
    }
    public static void emitterDebugChange(String key, int value) { EmitterDebug.change(key, value); }
    public static void emitterDebugSave(boolean restore) { EmitterDebug.save(restore); }
    /**
     * Falls back to an empty map, so Lua always receives a table even when debug tooling is not
     * allowed.
     */
    public static KahluaTable emitterDebugState() { return TreeDebug.allowed() ? AuthorTools.table(EmitterDebug.state()) : AuthorTools.table(Map.of()); }
    public static boolean lightingModeKnown(String mode) { return LightingExperiment.known(mode); }
    public static boolean lightingMode(String mode, boolean shape, boolean sun, boolean torch, boolean freeze) {
        return LightingExperiment.select(mode, shape, sun, torch, freeze);
    }
    public static void lightingReset() { LightingExperiment.reset(); }
    public static boolean lightingReady() { return LightingExperiment.ready(); }
    public static KahluaTable lightingState() { return (KahluaTable) ScenarioDiagnostics.lua(LightingExperiment.state()); }
    /**
     * Returns the literal "unavailable" instead of probing when debug tooling is not allowed.
     */
    public static String lightingProbe() {
        return TreeDebug.allowed() ? NativeLightField.probe(IsoPlayer.getInstance()) : "unavailable";
    }
    public static String scenarioPath() { return ScenarioDiagnostics.path(); }
    public static void scenarioFloorOverlayProbe(boolean on) { if (on) GroundOverlayScenario.install(); else GroundOverlayScenario.clear(); }

    public static String distantWorldResearchUi() { return FarWorldBridge.manualUi(); }
    public static boolean distantWorldAvailable() { return FarWorldBridge.manualAvailable(); }
    public static boolean distantWorldMode(String mode) { return FarWorldBridge.manualSelect(mode); }
    public static boolean distantWorldRebuild() { return FarWorldBridge.manualRebuild(); }
    public static KahluaTable distantWorldState() { return (KahluaTable) ScenarioDiagnostics.lua(FarWorldBridge.manualState()); }

    /**
     * Picks the first non-empty cause. The log error comes first if a log exists, then the
     * recorded interruption. The far-world failure is used only when the far world is selected,
     * and otherwise the result is "". For example, an empty log error with interruption "timeout"
     * returns "timeout".
     */
    public static String scenarioInterruption() {
        String trace = ScenarioDiagnostics.log != null && !ScenarioDiagnostics.log.error.isEmpty()
                ? ScenarioDiagnostics.log.error : ScenarioDiagnostics.interruption;
        if (!trace.isEmpty()) return trace;
        return FarWorldBridge.selected() ? FarWorldBridge.failure() : "";
    }

    public static boolean scenarioLampIndex(int centerX, int centerY, int radius) { return LampIndexExperiment.start(centerX, centerY, radius); }
    public static boolean scenarioWholeLampIndex() { return LampIndexExperiment.startWhole(); }

    public static String scenarioLampIndexStatus() { return LampIndexExperiment.status(); }

    public static void scenarioLampIndexClear() { LampIndexExperiment.clear(); }

    public static boolean scenarioVariantKnown(String selected) { return ScenarioRendering.known(selected); }

    public static boolean scenarioVariant(String selected) { return ScenarioRendering.select(selected); }

    public static void scenarioVariantClear() { ScenarioRendering.reset(); }

    public static boolean scenarioRenderQuality(int scale, int fog, int rain) {
        return QualitySettings.select(scale, fog, rain);
    }

    public static boolean scenarioRenderQualityScenery(int scale, int fog,
            int rain, boolean scenery) {
        return QualitySettings.select(scale, fog, rain, scenery);
    }

    public static boolean scenarioRenderQualityShadows(int scale, int fog, int rain, boolean scenery, int shadows) {
        return QualitySettings.select(scale, fog, rain, scenery, shadows);
    }

    public static void scenarioRenderQualityClear() { QualitySettings.restore(); }

    /**
     * Delegates the settled test to ScenarioDiagnostics, giving it the mirror's current
     * diagnostics string.
     */
    public static boolean scenarioSettled() { return ScenarioDiagnostics.settled(worldMirror.diagnostics()); }

    /**
     * Builds a fixed-order report of "key=value " pairs: nine capture fields from the mirror, then
     * five render fields. Any key absent from the parsed diagnostics prints "?", as in "farPages=?
     * ".
     */
    public static String scenarioPreparationState() {
        Map<String, String> capture = Diagnostics.parse(worldMirror.diagnostics());
        Map<String, String> render = Diagnostics.parse(Diagnostics.scenarioRenderState());
        StringBuilder report = new StringBuilder();
        for (String field : List.of("captureRequiredPending", "captureInitialPending",
                "captureNativePending", "captureRequestedPending", "captureAtomic",
                "pending", "alphaPending", "gpuScenePending", "capturedChunks")) {
            report.append(field).append('=').append(capture.getOrDefault(field, "?")).append(' ');
        }
        for (String field : List.of("shadowPending", "shadowUpdates", "sunPending",
                "sunSlices", "farPages")) {
            report.append(field).append('=').append(render.getOrDefault(field, "?")).append(' ');
        }
        return report.toString();
    }

    /**
     * Returns null when no scenario is active, no sample exists yet, or the newest sample is not
     * later than after. Lua can therefore pass the previous "at" value and receive each sample
     * once. Only the first row of samples is reported, under "frames", together with a
     * completeness flag.
     */
    public static KahluaTable scenarioFrameSample(double after) {
        if (!ScenarioDiagnostics.active()) return null;
        Diagnostics.Point point = Diagnostics.view.now();
        if (point == null || point.at() <= after) return null;
        double[] values = point.samples()[0];
        return (KahluaTable) ScenarioDiagnostics.lua(Map.of(
                "at", point.at(), "complete", Telemetry.samplesComplete(values),
                "frames", Arrays.stream(values).boxed().toList()));
    }

    public static boolean scenarioVisualConditionsKnown(String scenario) {
        return VisualConditionScenario.known(scenario);
    }

    public static void scenarioVisualConditions(String scenario, String gameDirectory) throws IOException {
        VisualConditionScenario.start(scenario, gameDirectory);
    }

    /**
     * Each call appends one JSON line to model-residency.jsonl in the given directory. CREATE
     * makes the file on the first call and APPEND keeps earlier lines. The "json" key is added
     * only after writing, so the file line does not contain its own text but the returned table
     * does.
     */
    public static KahluaTable scenarioModelResidency(String directory) throws IOException {
        IsoPlayer player = IsoPlayer.getInstance();
        Map<String, Object> residency = new LinkedHashMap<>(
                WorldFastTrack.modelMemory(authorWorld(), player.getX(), player.getY()));
        // The LinkedHashMap copy keeps the insertion order of the memory report and allows the
        // later put, whatever map type modelMemory returned.
        String json = CardJson.write(residency);
        Files.writeString(Path.of(directory).resolve("model-residency.jsonl"), json + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        residency.put("json", json);
        return AuthorTools.table(residency);
    }

    public static KahluaTable scenarioAssetMemory() { return AuthorTools.table(PreviewMemory.snapshot()); }

    public static String scenarioVisualConditionsStatus() { return VisualConditionScenario.status(); }
    public static boolean scenarioInteractionKnown(String action) { return InteractionScenario.known(action); }
    public static void scenarioWindowBreak() { WindowBreakScenario.start(); }
    public static String scenarioWindowBreakStatus() { return WindowBreakScenario.status(); }
    public static void scenarioWindowBreakClear() { WindowBreakScenario.clear(); }

    public static void scenarioInteraction(String action, String kind, float range) {
        InteractionScenario.start(action, kind, range);
    }

    public static String scenarioInteractionStatus() { return InteractionScenario.status(); }

    /**
     * Throws unless scenario controls are held. For each target named EmptyGraves it aims at up to
     * nine points on the target box and reads what the normal choice path picks. The first aim
     * that resolves to a grave decides the result: true if the grave is a burial target or has a
     * non-empty hint, false otherwise. If no aim reaches a grave, it returns false.
     */
    public static boolean scenarioBurialAim() {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        for (WorldHit hit : worldMirror.scene().targets()) {
            if (!"EmptyGraves".equals(hit.object().getName())) continue;
            Geometry.Box box = hit.box();
            for (float vertical : new float[] {0.10f, 0.90f, 0.50f})
                for (float horizontal : new float[] {0.25f, 0.75f, 0.50f}) {
                    // Aims at fractions of the box. With x0 = 10, x1 = 11 and a horizontal
                    // fraction of 0.25, x is 10.25. Height is 80% of the box top but at least
                    // 0.015, so flat graves are still aimed slightly above ground.
                    scenarioAim(box.x0() + (box.x1() - box.x0()) * horizontal,
                            box.y0() + (box.y1() - box.y0()) * vertical,
                            Math.max(0.015f, box.z1() * 0.8f));
                    Interaction.Choice choice = currentChoice();
                    if (choice != null && "EmptyGraves".equals(choice.object().getName())) {
                        if (!NativeInteraction.burialTarget(choice.object())
                                && NativeInteraction.hint(player, choice.object()).isEmpty())
                            return false;
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * Drives the same handlers that real input uses: "click" is a left click, "tap" and "hold" are
     * the short and long use paths, and "quick" is a wheel notch of 120. It throws when no Lua
     * handler claims the wheel.
     */
    public static void scenarioBurialAction(String route) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        switch (route) {
            case "click" -> handleLeftClick();
            case "tap" -> useInteraction(false);
            case "hold" -> useInteraction(true);
            case "quick" -> { if (!interactionWheel(120)) throw new IllegalStateException("Burial quick action did not open"); }
            default -> throw new IllegalArgumentException("Unknown burial route");
        }
    }

    public static void scenarioInteractionClear() { InteractionScenario.clear(); }
    public static boolean scenarioInteractionRestored() { return InteractionScenario.restore(); }

    /**
     * Exercises the quick interaction the way a player would reach it. A door must be what the
     * normal aimed choice picks, and a window must be on the aimed traversal edge. Other objects
     * get a synthetic choice at distance 1 labelled "scenario". Any mismatch throws instead of
     * silently falling back.
     */
    static void scenarioQuick(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) return;
        if (object instanceof IsoDoor) {
            Interaction.Choice choice = Interaction.choose(player, controller, worldMirror);
            if (choice == null || choice.object() != object)
                throw new IllegalStateException(
                        "Door is not selectable through the normal aimed interaction");
            if (!Interaction.quick(player, controller, choice))
                throw new IllegalStateException("Door has no quick interaction");
            // Zero makes the next tick's sampledAt >= refreshDueNanos test pass, so the mirror is
            // refreshed at once and shows the changed door.
            refreshDueNanos = 0L;
            return;
        }
        Traversal.Edge edge = object instanceof IsoWindow
                ? Traversal.aimed(controller, worldMirror) : null;
        if (object instanceof IsoWindow && (edge == null || edge.object() != object))
            throw new IllegalStateException(
                    "Window is not on the native reachable aimed edge");
        if (!Interaction.quick(player, controller, new Interaction.Choice(
                object, edge, 1f, "scenario")))
            throw new IllegalStateException("Object has no quick interaction");
        refreshDueNanos = 0L;
    }

    /**
     * Reverses a window toggle through the native call with the tracked player, then forces a
     * mirror refresh on the next tick.
     */
    static void scenarioRestoreWindow(IsoWindow window) {
        if (!ScenarioDiagnostics.controlled()) return;
        window.ToggleWindow(player);
        refreshDueNanos = 0L;
    }

    public static void scenarioVisualConditionsClear() { VisualConditionScenario.clear(); }

    public static boolean scenarioAssetReloadKnown(String action) { return AssetReloadScenario.known(action); }

    public static void scenarioAssetReload(String action, String directory) { AssetReloadScenario.start(action, directory); }

    public static String scenarioAssetReloadStatus() { return AssetReloadScenario.status(); }

    public static void scenarioAssetReloadClear() { AssetReloadScenario.clear(); }

    /**
     * Forces the mirror to rebuild the visual chunk that holds the object. Only a controlled
     * scenario may do this.
     */
    static void scenarioReloadVisualChunk(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) return;
        worldMirror.reloadVisualChunk(object);
    }

    static int scenarioVisualWatchCount() { return worldMirror.visualWatchCount(); }

    public static boolean scenarioAnimalRendered(IsoAnimal animal) {
        return AnimalModels.wasRendered(animal);
    }

    /**
     * Matches by identity, so the result is true only if this exact body object was drawn in the
     * latest visible set.
     */
    public static boolean scenarioCorpseRendered(IsoDeadBody body) {
        return Corpses.visible().stream().anyMatch(entry -> entry.body() == body
                && entry.rendered);
    }

    public static void scenarioAnimalDeathProbe(IsoAnimal animal) { Renderer.animalDeathProbe(animal); }

    public static String scenarioAnimalDeathStatus() { return Renderer.animalDeathProbeStatus(); }

    /**
     * Ready requires an active scenario, whose log then exists, and that log reporting ready.
     */
    public static boolean scenarioReady() {
        return ScenarioDiagnostics.active()
                && ScenarioDiagnostics.log.ready;
    }

    /**
     * Initial readiness means the fast track no longer defers optional work.
     */
    public static boolean scenarioInitialReady() {
        return !WorldFastTrack.deferOptionalWork();
    }

    /**
     * True only after a log exists and has been closed. Before any scenario has started, the
     * result is false.
     */
    public static boolean scenarioFinished() {
        return ScenarioDiagnostics.log != null
                && ScenarioDiagnostics.log.closed;
    }

    public static void scenarioStop() { ScenarioDiagnostics.stop("Stop requested"); }
    public static void scenarioEnd(String level, String reason) { ScenarioDiagnostics.end(level, reason); }

    public static void scenarioPhase(int number, int total, String name) { ScenarioDiagnostics.phase(number, total, name); }
    public static void scenarioEvent(String name, String state) { ScenarioDiagnostics.event(name, state); }
    /**
     * Seconds from System.nanoTime. The origin is arbitrary, so values are only comparable with
     * other scenarioClock readings in the same process.
     */
    public static double scenarioClock() { return System.nanoTime() * 1e-9d; }
    public static void scenarioHeartbeat() { ScenarioDiagnostics.heartbeat(); }
    /**
     * Turning chunk mode on also leaves the 3D view and closes the mirror. Turning it off leaves
     * both alone.
     */
    public static void scenarioChunkMode(boolean on) { ChunkBenchmark.mode(on); if (on) { cameraMode(0); worldMirror.close(); } }
    public static void scenarioChunkStart(String root, String name, int tileX, int tileY) { ChunkBenchmark.start(root, name, tileX, tileY); }

    public static String scenarioChunkPoll() { return ChunkBenchmark.poll(); }
    public static boolean scenarioChunkFinish(String status) { return ChunkBenchmark.finish(status); }
    /**
     * Clears only the flag that makes pollWorldEntry skip world entry; the benchmark's other state
     * is left as is.
     */
    public static void scenarioChunkReset() { ChunkBenchmark.isometry = false; }

    public static void scenarioCapture() { ScenarioDiagnostics.capture(); }

    public static void scenarioCaptureTrail(int id, double publicOrigin) { ScenarioDiagnostics.captureTrail(id, publicOrigin); }

    public static boolean scenarioCaptured() { return ScenarioDiagnostics.captured(); }

    public static String scenarioRenderState() { return Diagnostics.scenarioRenderState(); }

    /**
     * LookState is read twice, so yaw and pitch come from two separate reads of the current look.
     */
    public static KahluaTable scenarioView() {
        return (KahluaTable) ScenarioDiagnostics.lua(Map.of("yaw", LookState.get().yaw(), "pitch", LookState.get().pitch()));
    }

    /**
     * Requires owned scenario control. The result is JSON such as
     * {"position":[x,y,z],"direction":[dx,dy,dz],"mode":1}, with the mode code taken from
     * cameraMode().
     */
    public static String scenarioRenderView() {
        if (!ScenarioDiagnostics.controlled())
            throw new IllegalStateException("Render view requires owned scenario control");
        Camera.View view = Camera.view(controller);
        Vector3f eye = view.origin();
        Vector3f aim = view.direction();
        return new JSONObject()
                .put("position", new JSONArray(new float[] {eye.x, eye.y, eye.z}))
                .put("direction", new JSONArray(new float[] {aim.x, aim.y, aim.z}))
                .put("mode", cameraMode()).toString();
    }

    /**
     * Motion is queued only while the scenario owns controls, so a stray call from Lua cannot move
     * the player.
     */
    public static void scenarioMotion(float forward, float strafe, boolean sprint) {
        if (ScenarioDiagnostics.controlled()) ScenarioDiagnostics.motion(forward, strafe, sprint);
    }

    public static void scenarioClearMotion() { ScenarioDiagnostics.clearMotion(); }

    public static void scenarioBodyMotion(float forward, float strafe, boolean sprint, boolean aim) {
        if (ScenarioDiagnostics.controlled()) ScenarioDiagnostics.bodyMotion(forward, strafe, sprint, aim);
    }

    /**
     * Accepts action codes 1 to 3 only. requestFire uses 1 and meleeAttack uses 2 for the same
     * avatar requests.
     */
    public static boolean scenarioBodyAttack(int action) {
        return ScenarioDiagnostics.controlled() && action >= 1 && action <= 3
                && NativeAvatar.request(action);
    }

    public static String scenarioVehicleCombatState() { return VehicleCombat.audit(); }

    /**
     * Mirrors the native firing preconditions: aiming, able to attack, no attack already started,
     * recoil delay elapsed, and no queued character actions.
     */
    public static boolean scenarioVehicleCombatCanFire() {
        return ScenarioDiagnostics.controlled() && player != null && player.isAiming()
                && player.CanAttack() && !player.isAttackStarted()
                && player.getRecoilDelay() <= 0 && player.getCharacterActions().isEmpty();
    }

    /**
     * Feeds the scripted aim and fire input and tells the vehicle-combat audit which pose to
     * expect next.
     */
    public static void scenarioVehicleCombatInput(boolean aim, boolean fire) {
        if (ScenarioDiagnostics.controlled()) {
            ScenarioDiagnostics.vehicleCombat(aim, fire);
            VehicleCombat.expectPose(fire);
        }
    }

    public static void scenarioVehicleCombatVisibility(boolean body, boolean vehicle) {
        if (ScenarioDiagnostics.controlled()) VehicleCombat.visibility(body, vehicle);
    }

    /**
     * Requires a controlled, seated player. It returns -π/2 when the seat's local x is positive
     * and +π/2 otherwise, giving a yaw that faces away from the vehicle on that side.
     */
    public static float scenarioVehicleCombatOutwardYaw() {
        if (!ScenarioDiagnostics.controlled() || player == null || !player.isSeatedInVehicle())
            throw new IllegalStateException("Controlled vehicle seat required");
        var vehicle = player.getVehicle();
        Vector3f seat = vehicle.getPassengerLocalPos(vehicle.getSeat(player), new Vector3f());
        return seat.x > 0 ? -1.5707964f : 1.5707964f;
    }

    /**
     * Aim correction matrix for the current controller, taken from Camera.
     */
    static Matrix4f vehicleAimCorrection() { return Camera.aimCorrection(controller); }

    public static void scenarioBodyBackfaces(boolean enabled) {
        if (ScenarioDiagnostics.controlled()) FirstPersonBody.backfaces = enabled;
    }

    public static String scenarioBodyState() {
        return FirstPersonBody.status() + " " + NativeAvatar.describe() + " "
                + NativeAvatar.bodySightState(controller);
    }

    /**
     * Yaw is atan2 of the sun's y and x, and pitch is asin of its z, clamped to [-1, 1] so a
     * component slightly past 1 cannot yield NaN. A sun vector of (0, 1, 0) gives yaw π/2 and
     * pitch 0.
     */
    public static void scenarioLookSun() {
        if (!ScenarioDiagnostics.controlled()) return;
        Lighting.State light = Lighting.capture(IsoPlayer.getInstance());
        scenarioLook((float) Math.atan2(light.sun().y, light.sun().x),
                (float) Math.asin(Math.clamp(light.sun().z, -1f, 1f)));
    }

    /**
     * Writes both LookState and the controller. The controller takes effect now, and the next tick
     * that copies LookState into the controller keeps the same angles.
     */
    public static void scenarioLook(float yaw, float pitch) {
        if (!ScenarioDiagnostics.controlled()) return;
        LookState.reset(yaw, pitch);
        controller.yaw = yaw;
        controller.pitch = pitch;
    }

    /**
     * Only in debug, on a non-client, NoSave game with an active view. It snaps the controller to
     * the player with zero vertical and native speed, and forces a refresh. Pitch is clamped to
     * ±1.5 radians, just short of straight up or down.
     */
    public static void architecturePreviewView(float yaw, float pitch) {
        if (!Core.debug || GameClient.client || !Core.getInstance().isNoSave()
                || !active || player == null) return;
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        controller.x = player.getX();
        controller.y = player.getY();
        controller.z = player.getZ() * 2.44949f;
        controller.vz = 0f;
        controller.nativeSpeed = 0f;
        refreshDueNanos = 0;
        motionPredicted = false;
        savePosition();
        LookState.reset(yaw, Math.clamp(pitch, -1.5f, 1.5f));
        controller.yaw = yaw;
        controller.pitch = Math.clamp(pitch, -1.5f, 1.5f);
    }

    /**
     * Runs four passes, each re-reading the interaction origin after the previous look change. If
     * the origin moves with the view, the aim settles; if not, later passes repeat the same
     * angles. A target 3 east, 4 north and level with the eye gives yaw atan2(4, 3) ≈ 0.927 and
     * pitch 0.
     */
    static void scenarioAim(float x, float y, float z) {
        if (!ScenarioDiagnostics.controlled()) return;
        for (int i = 0; i < 4; i++) {
            Vector3f origin = Camera.interactionView(controller).origin();
            float dx = x - origin.x;
            float dy = y - origin.y;
            float dz = z - origin.z;
            scenarioLook((float) Math.atan2(dy, dx), (float) Math.atan2(dz, Math.hypot(dx, dy)));
        }
    }

    public static void scenarioControlBackground(boolean on) { ScenarioDiagnostics.background(on); }
    public static boolean scenarioControlStart() { return ScenarioDiagnostics.controlStart(); }
    public static void scenarioControlEnd() { ScenarioDiagnostics.controlEnd(); }
    public static void scenarioCampfireHandoff() { ScenarioDiagnostics.controlEnd(true); }
    /**
     * Resetting refreshDueNanos makes the next tick refresh the mirror, so the configured campfire
     * appears at once.
     */
    public static void scenarioCampfire(int mode, int x, int y, int floor) {
        Campfire.configure(mode, x, y, floor); refreshDueNanos = 0;
    }
    /**
     * Requires owned NoSave control. Any NaN or infinite argument makes the sum non-finite and is
     * rejected. The eye must lie within 24 horizontal units of the player and between heights 0
     * and 12. A target closer than about 0.0316 to the eye (squared length under 0.001) has no
     * usable direction and throws.
     */
    public static void scenarioPhoto(float x, float y, float z, float targetX, float targetY, float targetZ) {
        if (!ScenarioDiagnostics.controlled() || !Core.getInstance().isNoSave())
            throw new IllegalStateException("Photo view requires owned NoSave control");
        if (!Float.isFinite(x + y + z + targetX + targetY + targetZ) || player == null
                || Math.hypot(x - player.getX(), y - player.getY()) > 24
                || z < 0 || z > 12)
            throw new IllegalArgumentException("Photo view out of bounds");
        Vector3f eye = new Vector3f(x, y, z);
        Vector3f direction = new Vector3f(targetX, targetY, targetZ).sub(eye);
        if (direction.lengthSquared() < 1e-3f)
            throw new IllegalArgumentException("Photo target equals eye");
        FreeCamera.enter(new Camera.View(eye, direction.normalize(), false));
    }
    public static boolean scenarioCampfireReady() { return Campfire.ready(); }
    public static String scenarioCampfireAudit() { return Campfire.diagnostics(); }
    public static void scenarioPhotoCapture(String filename) { ScenarioDiagnostics.captureNamed(filename); }
    public static void scenarioPhotoClear() { if (ScenarioDiagnostics.controlled()) FreeCamera.leave(); }
    /**
     * Resets the controller onto the native player's position and zeroes aim, speed and
     * prediction. It then teleports the fast-track world there, so the mirror streams around the
     * adopted spot.
     */
    public static void scenarioAdoptNativePosition() {
        if (!ScenarioDiagnostics.controlled() || !active || player == null) return;
        controller.x = player.getX();
        controller.y = player.getY();
        controller.z = player.getZ() * 2.44949f;
        controller.vz = 0f;
        controller.nativeSpeed = 0f;
        refreshDueNanos = 0;
        aimAmount = 0f;
        positionAdopted = true;
        motionPredicted = false;
        savePosition();
        WorldFastTrack.teleport(worldMirror, controller.x, controller.y, controller.z);
    }

    /**
     * Builds the frame on the calling thread, detaches it, then hands it to the render context to
     * prepare. It does nothing unless the view is active, has not failed and tracks a player.
     */
    static void prepareDestinationView() {
        if (!active || failed || player == null) return;
        Renderer.Frame frame = new Renderer.Frame(worldMirror.scene(), controller, player);
        frame.detach();
        WorldFastTrack.phase("view_captured");
        RenderThread.invokeOnRenderContext(() -> RetainedRender.prepare(frame));
    }

    /**
     * True only while the view is active and showing the death view.
     */
    public static boolean dead() { return active && deathView; }
    public static boolean vehicleSeatUi() { return vehicleSeatUiVisible; }
    public static void vehicleSeatUi(boolean visible) { vehicleSeatUiVisible = visible; }
    public static boolean vehicleNativeInput() { return VehicleControllers.nativeInput(); }

    public static boolean vehicleUi() { return vehicleUiVisible; }
    /**
     * Hiding the vehicle UI also hides the seat UI. UI focus stays on while the map, a manual
     * overlay or the pause still needs it.
     */
    public static void vehicleUi(boolean visible) {
        vehicleUiVisible = visible;
        if (!visible) vehicleSeatUiVisible = false;
        if (active) applyUi(visible || mapVisible || focusState.manual() || GameTime.isGamePaused());
    }
    /**
     * Only releases the native movement block when the vehicle action reports that it took effect.
     */
    public static void vehicleAction(boolean down) {
        if (Vehicles.action(down) && active && player != null)
            player.setBlockMovement(false);
    }
    public static void nativeUseHint(String hint) { NativeInteraction.hint(hint); }
    /**
     * Barricade mode is forwarded only while the view is active.
     */
    public static void interactionBurialTarget(IsoObject object, boolean barricade) { NativeInteraction.burialTarget(object, active && barricade); }
    public static void interactionAction(boolean use) {
        if (active && player != null) NativeInteraction.lease(player, use);
    }
    public static boolean interactionBodyTransition() {
        return active && NativeInteraction.bodyTransition(player);
    }
    public static boolean interactionTraversal() {
        return active && Traversal.active();
    }
    /**
     * Records the menu element and highlight target. Visible menus outside top-down mode also take
     * UI focus through openInteractionUi.
     */
    public static void pointerContext(IsoObject object, UIElementInterface ui) {
        if (!active) return;
        contextElement = ui;
        ObjectHighlight.context(object, ui);
        if (ui != null && ui.isVisible() && !TopDown.active()) openInteractionUi();
    }
    /**
     * The highlight is always told about the close. The tracked state is cleared only when ui is
     * the element being tracked, so closing a stale menu cannot drop the current one.
     */
    public static void pointerContextClosed(UIElementInterface ui) {
        ObjectHighlight.closed(ui);
        if (ui != contextElement) return;
        contextElement = null;
        if (interactionUiKind != InteractionUiKind.NONE) closeContextUi();
    }
    /**
     * Inventory menus take focus directly and are marked INVENTORY, which inventoryUi uses to tell
     * them apart from context menus.
     */
    public static void pointerInventory(IsoObject object, UIElementInterface ui) {
        if (!active || ui == null || !ui.isVisible()) return;
        contextElement = ui;
        interactionUiKind = InteractionUiKind.INVENTORY;
        ObjectHighlight.context(object, ui);
        focusState.openOverlay();
        applyUi(true);
    }
    /**
     * Outside top-down mode, the hovered object is highlighted only when native3D is set;
     * otherwise the point highlight is cleared.
     */
    public static void interactionHover(IsoObject object, boolean native3D) {
        if (active && !TopDown.active()) ObjectHighlight.point(native3D ? object : null);
    }
    public static void objectHighlightChanged(IsoObject object) { ObjectHighlight.changed(object); }
    static WorldItems.Snapshot highlightItem(IsoWorldInventoryObject item) { return worldMirror.highlightItem(item); }
    /**
     * Combat interaction means the control layer allows combat and the latest input sample has aim
     * held.
     */
    public static boolean combatInteraction() {
        return controlAccess().combat && Input.latest().aim();
    }
    public static boolean sightsActive() { return adsActive; }

    static InventoryItem sightWeapon() {
        return aimWeapon;
    }

    /**
     * Only ranged firearms that are aimed count as having sights. The pattern match also rejects
     * null and non-weapons.
     */
    static boolean hasSights(InventoryItem item) {
        return item instanceof HandWeapon w && w.isRanged() && w.isAimedFirearm();
    }

    /**
     * Kind of overlay that owns UI focus. CONTEXT comes from openInteractionUi and INVENTORY from
     * pointerInventory. applyUi resets the kind to NONE whenever it unfocuses.
     */
    private enum InteractionUiKind {NONE, CONTEXT, INVENTORY}

    private static InteractionUiKind interactionUiKind = InteractionUiKind.NONE;
    /**
     * Per-perspective click settings from Lua. configuredClicks picks between them by the selected
     * controls mode.
     */
    private static volatile boolean firstPersonClicks;
    private static volatile boolean thirdPersonClicks;
    /**
     * Written back by the Lua wheel handler through interactionWheelHandled while
     * interactionWheel's event is being dispatched.
     */
    private static boolean wheelHandled;
    private static volatile boolean quickActive;

    /**
     * Ignored in top-down mode and while inactive. Otherwise it marks a context menu and takes UI
     * focus.
     */
    public static void openInteractionUi() {
        if (!active || TopDown.active()) return;
        interactionUiKind = InteractionUiKind.CONTEXT;
        focusState.openOverlay();
        applyUi(true);
    }

    /**
     * Focus is released unless the map, the vehicle UI or the pause still needs it.
     */
    private static void closeContextUi() {
        interactionUiKind = InteractionUiKind.NONE;
        focusState.closeOverlay();
        applyUi(mapVisible || vehicleUiVisible || GameTime.isGamePaused());
    }

    /**
     * Always returns the manual focus state from before the call, even when inactive or in
     * top-down mode, so the caller can restore it later. Any context or inventory kind is dropped
     * first.
     */
    public static boolean assetManagerUi(boolean open) {
        boolean previous = focusState.manual();
        interactionUiKind = InteractionUiKind.NONE;
        if (!active || TopDown.active()) return previous;
        if (open) focusState.openOverlay();
        else focusState.closeOverlay();
        applyUi(open || mapVisible || vehicleUiVisible || GameTime.isGamePaused());
        return previous;
    }

    public static void interactionClicks(boolean first, boolean third) {
        firstPersonClicks = first;
        thirdPersonClicks = third;
    }

    /**
     * First person returns the first flag and third person the third flag. Any other mode, such as
     * top-down, returns false.
     */
    static boolean configuredClicks() {
        return PlayerControls.selected() == PlayerControls.Mode.FIRST_PERSON ? firstPersonClicks : PlayerControls.selected() == PlayerControls.Mode.THIRD_PERSON && thirdPersonClicks;
    }

    public static String interactionPerspective() {
        return TopDown.active() ? "topDown" : PlayerControls.selected() == PlayerControls.Mode.THIRD_PERSON ? "thirdPerson" : "firstPerson";
    }

    /**
     * Returns null without a player or in free camera, and uses the mouse in top-down mode.
     * Otherwise it casts the aimed interaction ray. If a targetable surface is closer than the
     * chosen object, it returns null so the aimed surface wins. For example, a surface at 2.0
     * against an object at 3.5 yields null.
     */
    private static Interaction.Choice currentChoice() {
        if (player == null || FreeCamera.active()) return null;
        if (TopDown.active()) return pointerChoice(Mouse.getXA(), Mouse.getYA());
        var view = Camera.interactionView(controller);
        Interaction.Choice incoming = Interaction.choose(player, controller, worldMirror,
                view.origin(), view.direction(), true);
        Targeting.Target surface = Targeting.pointed(player, controller, worldMirror);
        return surface != null && (incoming == null
                || view.origin().distance(surface.point()) < incoming.distance()) ? null : incoming;
    }

    public static boolean quickInteraction() {
        return quickActive;
    }

    public static void interactionQuick(boolean active) {
        quickActive = active;
    }

    public static void interactionWheelHandled(boolean handled) {
        wheelHandled = handled;
    }

    /**
     * Returns false for a zero rotation, when inactive, in free camera or during combat aim. While
     * seated, the vehicle is sent as the object with no choice. wheelHandled is reset first, so
     * the result is only what a Lua handler stored during this event.
     */
    public static boolean interactionWheel(int rotation) {
        if (rotation == 0 || !active || FreeCamera.active() || combatInteraction()) return false;
        BaseVehicle seatedVehicle = player == null ? null : player.getVehicle();
        wheelHandled = false;
        Interaction.Choice choice = seatedVehicle == null ? currentChoice() : null;
        LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, seatedVehicle != null
                        ? seatedVehicle : choice == null ? null : choice.object(),
                choice == null ? null : choice.container(), "wheel", rotation);
        return wheelHandled;
    }

    /**
     * Uses the context choice that Input captured when the right click happened, not a fresh aim,
     * so the menu matches what was under the crosshair at that moment.
     */
    private static void handleRightClick() {
        Interaction.Choice choice = Input.takeContext();
        if (choice == null || !controlAccess().actions) return;
        LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, choice.object(), choice.container(), "right", 0, choice.curtain());
    }

    /**
     * A bare middle click event with no object. It is suppressed while combat aim is held.
     */
    private static void handleMiddleClick() {
        if (!controlAccess().actions || combatInteraction()) return;
        LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, null, null, "middle", 0);
    }

    /**
     * Gives up when actions are blocked, combat aim is held, a traversal runs, or a vehicle owns
     * motion. It also gives up when a native interaction owns motion, unless the player is
     * dragging a corpse. In quick mode it sends a bare left event with no object.
     */
    private static void handleLeftClick() {
        if (!controlAccess().actions || combatInteraction() || Traversal.active()
                || NativeInteraction.ownsMotion(player) && !player.isDraggingCorpse()
                || Vehicles.ownsMotion(player)) return;
        if (quickActive) {
            LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, null, null, "left", 0);
            return;
        }
        // The search presentation may consume the click first, but not while a native interaction
        // owns motion.
        if (!NativeInteraction.ownsMotion(player)
                && SearchPresentation.click(controller)) return;
        var view = Camera.interactionView(controller);
        Interaction.Choice incoming = Interaction.choose(player, controller, worldMirror,
                view.origin(), view.direction(), true);
        // While dragging a corpse, only a burial target accepts the click; anything else is
        // dropped.
        if (NativeInteraction.ownsMotion(player)
                && (incoming == null || !NativeInteraction.burialTarget(incoming.object()))) return;
        Targeting.Target surface = Targeting.pointed(player, controller, worldMirror);
        // A targetable surface closer than the chosen object turns the click into an avatar click
        // request instead of an interaction.
        if (surface != null && (incoming == null || view.origin().distance(surface.point())
                < incoming.distance())) {
            NativeAvatar.requestClick();
            return;
        }
        if (incoming != null) {
            ObjectHighlight.click(incoming.object());
            LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, incoming.object(), incoming.container(), "left", 0, incoming.curtain());
        }
    }

    /**
     * Lua numbers arrive as doubles and are narrowed to float for the solver. The resulting pose
     * is packed into a table by poseTable.
     */
    public static KahluaTable placementSolve(KahluaTable selected, double floor, double free, double rotation,
                                             double size, boolean capture) {
        return poseTable(CursorPlacement.solve(selected, (float) floor, (float) free, (float) rotation,
                (float) size, capture));
    }

    /**
     * Same as placementSolve, but the pointer position is given as a world point instead of a
     * size.
     */
    public static KahluaTable placementResolve(KahluaTable selected, double floor, double free, double rotation,
                                               double pointerX, double pointerY, double pointerZ, boolean capture) {
        return poseTable(CursorPlacement.solve(selected, (float) floor, (float) free, (float) rotation,
                new PlacementTool.Point((float) pointerX, (float) pointerY, (float) pointerZ), capture));
    }

    /**
     * Rotation components go out as rotationU, rotationV and rotationNormal. Floats are widened to
     * double like every other numeric rawset in this class, and slot is sent as a number.
     */
    private static KahluaTable poseTable(PlacementTool.Pose pose) {
        KahluaTable table = LuaManager.platform.newTable();
        table.rawset("x", (double) pose.position().x());
        table.rawset("y", (double) pose.position().y());
        table.rawset("z", (double) pose.position().z());
        table.rawset("rotationU", (double) pose.rotation().x());
        table.rawset("rotationV", (double) pose.rotation().y());
        table.rawset("rotationNormal", (double) pose.rotation().z());
        table.rawset("valid", pose.valid());
        table.rawset("reason", pose.reason());
        table.rawset("slot", (double) pose.slot());
        return table;
    }

    /**
     * Throws without a player or controller. reach is passed as the z of the point (0, 0, reach),
     * and the player's level is scaled by 2.44949 for both the selection and the origin point.
     */
    public static KahluaTable placementPointer(KahluaTable selected, double screenX, double screenY, double reach, boolean capture) {
        IsoPlayer player = IsoPlayer.getInstance();
        if (player == null || controller == null) throw new IllegalStateException("Placement requires an active world");
        return poseTable(PlacementTool.solve(PlacementTool.read(selected, player.getZ() * 2.44949f),
                pointerRay((float) screenX, (float) screenY), new PlacementTool.Point(0f, 0f, (float) reach),
                new PlacementTool.Point(player.getX(), player.getY(), player.getZ() * 2.44949f), capture));
    }

    public static void placementExample(String type, KahluaTable selected, double floor, double free, double rotation, double size, boolean vertical) {
        CursorPlacement.example(type, CursorPlacement.solve(selected, (float)floor, (float)free, (float)rotation, (float)size, vertical));
    }
    public static void placementConfigure(KahluaTable config) { CursorPlacement.configure(config); }
    /**
     * The one factor this class uses for every level-to-height conversion, exposed so Lua converts
     * the same way. Level 3 becomes 7.34847.
     */
    public static double placementFloorHeight() { return 2.44949f; }
    public static void placementValid(boolean valid) { CursorPlacement.valid(valid); }
    public static void placementPreviewValidation(boolean allow) { CursorPlacement.previewValidation(allow); }
    /**
     * Ignored unless placement is active, every value is finite and the width and depth are
     * positive.
     */
    public static void placementArea(double x, double y, double z, double width, double depth) {
        if (!CursorPlacement.active() || !Double.isFinite(x + y + z + width + depth) || width <= 0 || depth <= 0) return;
        TopDownCursor.addFloor((float) x, (float) y, (float) z, (float) width, (float) depth, 2.44949f);
    }
    public static void scenarioPlacementMouse(double x, double y, double radius, boolean buttonDown) {
        PlacementPointerProbe.set(x, y, radius, buttonDown);
    }
    public static void scenarioPlacementMouseClear() { PlacementPointerProbe.clear(); }
    /**
     * Expects the model at the square plus the furniture offset, falling back to the card's
     * default/base lookup. It scans for placements of the same asset within 1 unit in x and y and
     * 0.1 in height, and returns "match" when a transform agrees within 0.001. Otherwise it
     * reports the yaw of the last candidate within tolerance, plus the native sprite name and
     * whether a native sprite model exists.
     */
    public static String scenarioFurnitureVisual(IsoObject object, String expectedType) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        IsoGridSquare square = object == null ? null : object.getSquare();
        if (scene == null || square == null) return "no-scene";
        float x = square.x + FurnitureSubsystem.offset(object, "X");
        float y = square.y + FurnitureSubsystem.offset(object, "Y");
        float z = square.getZ() * 2.44949f;
        ModelCards.Plan plan = VisualPacks.resolve().cards();
        ModelAsset.Placement expected = plan.furniture(expectedType, x, y, z);
        if (expected == null) {
            ModelCards.Match match = plan.lookup(expectedType, "default", "base", object);
            if (match.visual() != null) expected = match.visual().placement(x, y, z, 0);
        }
        if (expected == null) return "no-expected-model:" + expectedType;
        String nearest = "missing";
        for (ModelInstances.Group group : WorldGeometry.forScene(scene).models().groups()) {
            for (ModelAsset.Placement actual : group.placements()) {
                if (actual.asset() != expected.asset()) continue;
                if (Math.abs(actual.x() - expected.x()) > 1 || Math.abs(actual.y() - expected.y()) > 1
                        || Math.abs(actual.z() - expected.z()) > 0.1f) continue;
                // The angle comes from the transform's m01 and m00 entries. An identity transform
                // reports angle 0.
                nearest = "angle=" + Math.toDegrees(Math.atan2(actual.transform().m01(), actual.transform().m00()))
                        + " expected=" + expected.degrees();
                if (actual.transform().equals(expected.transform(), 0.001f)) return "match";
            }
        }
        return nearest + " native="
                + (object.getSprite() == null ? "null" : object.getSprite().getName())
                + " nativeModel=" + (object.getSpriteModel() != null);
    }
    public static boolean placementActive() { return CursorPlacement.active(); }
    public static void placementTarget(IsoObject object) { CursorPlacement.target(object); }
    public static int placementTargetCount() {
        return ObjectHighlight.placementTargetCount(authorWorld());
    }
    /**
     * Reports the object type, sprite name and type, whether its square has stairs, how many index
     * hits it has, how many of them carry a highlight, and the scene version.
     */
    public static String scenarioPlacementTargetState(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        if (object == null || scene == null) return "missing";
        IsoGridSquare square = object.getSquare();
        List<WorldHit> targets = InteractionIndex.forScene(scene).targets(object);
        long visuals = targets.stream().filter(hit -> hit.highlight() != null).count();
        return "object=" + object.getType()
                + " sprite=" + (object.getSprite() == null ? "null" : object.getSprite().getName()
                + ":" + object.getSprite().getType())
                + " stairs=" + (square != null && square.HasStairs())
                + " hits=" + targets.size() + " visuals=" + visuals
                + " scene=" + scene.version();
    }
    /**
     * Checks two routes. First, whether a model placement carries the author key computed for the
     * object's binding. Failing that, whether the ground geometry holds triangles with the
     * object's texture and UV rectangle.
     */
    public static boolean scenarioPlacementGraveCaptured(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        if (scene == null || object == null) return false;
        IsoGridSquare square = object.getSquare();
        if (square != null && object.getSprite() != null && scene.geometry() != null) {
            VisualPacks.Resolved model = VisualPacks.resolve().lookup(object.getSprite().getName(),
                    NativeVisualState.of(object), "base", object);
            if (model != null) {
                FurnitureSubsystem.Key captured = VisualPacks.authorKey(model.binding().owner(),
                        model.binding().asset(), square.x, square.y, square.z * 2.44949f);
                for (ModelInstances.Group group : scene.geometry().models().groups()) {
                    for (ModelAsset.Placement placement : group.placements())
                        if (captured.equals(placement.author())) return true;
                }
            }
        }
        Texture texture = Ground.texture(object);
        if (texture == null) return false;
        boolean found = false;
        Ground.Material material = Ground.Material.capture(texture);
        WorldGeometry geometry = WorldGeometry.forScene(scene);
        for (int batchIndex = 0; batchIndex < scene.ground().size(); batchIndex++) {
            Ground.Batch batch = scene.ground().get(batchIndex);
            if (batch.texture() == null || batch.texture().getTextureId() != texture.getTextureId())
                continue;
            // Each record is 30 floats, one triangle of three 10-float vertices, with positions at
            // offsets 0, 10 and 20 and the UV rectangle at offsets 5 to 8. The vertex + 29 bound
            // visits only complete records, so a 60-float chunk is read at 0 and 30.
            for (float[] chunk : geometry.ground().get(batchIndex))
                for (int vertex = 0; vertex + 29 < chunk.length; vertex += 30)
            if (chunk[vertex + 5] == material.getXStart()
                    && chunk[vertex + 6] == material.getYStart()
                    && chunk[vertex + 7] == material.getXEnd()
                    && chunk[vertex + 8] == material.getYEnd()) {
                // A matching triangle outside batch kind 1, or with its three heights more than
                // 0.001 apart, fails the check at once. Otherwise each match marks the grave as
                // found.
                if (batch.kind() != 1
                        || Math.abs(chunk[vertex + 2] - chunk[vertex + 12]) > 0.001f
                        || Math.abs(chunk[vertex + 2] - chunk[vertex + 22]) > 0.001f) return false;
                found = true;
            }
        }
        return found;
    }
    public static boolean scenarioHeldModelVisible() {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        IsoPlayer player = IsoPlayer.getInstance();
        return active() && player != null && Renderer.heldVisible(player.primaryHandModel);
    }
    /**
     * Rebuilds the expected placements from the object's sprite and cell, then requires every one
     * to be present with the same asset and a transform within 0.001. An empty expectation counts
     * as not captured.
     */
    public static boolean scenarioArchitectureCaptured(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        IsoGridSquare square = object == null ? null : object.getSquare();
        if (scene == null || square == null || object.getSprite() == null) return false;
        ArrayList<ModelAsset.Placement> expected = new ArrayList<>();
        if (!Architecture.source(new WorldSource(object.getSprite().getName(),
                square.x, square.y, square.z, NativeVisualState.of(object)),
                Architecture.nativeCells(square.getCell()), expected) || expected.isEmpty()) return false;
        ModelInstances instances = WorldGeometry.forScene(scene).models();
        for (ModelAsset.Placement want : expected) {
            boolean found = false;
            for (ModelInstances.Group group : instances.groups())
                for (ModelAsset.Placement actual : group.placements())
                    if (actual.asset() == want.asset()
                            && actual.transform().equals(want.transform(), 0.001f)) found = true;
            if (!found) return false;
        }
        return true;
    }
    /**
     * Looks for a ground triangle with the overlay's texture, tint and UV rectangle whose centroid
     * falls on the object's square. Tint defaults to white when the object has no overlay colour.
     */
    public static boolean scenarioPlacementOverlayCaptured(IsoObject object) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        IsoSprite sprite = object == null ? null : object.getOverlaySprite();
        if (scene == null || sprite == null) return false;
        Texture texture = sprite.getTextureForCurrentFrame(object.getDir(), object);
        ColorInfo source = object.getOverlaySpriteColor();
        Ground.Tint tint = source == null ? Ground.Tint.WHITE
                : new Ground.Tint(source.getR(), source.getG(), source.getB());
        if (texture == null || object.getSquare() == null) return false;
        Ground.Material material = Ground.Material.capture(texture);
        WorldGeometry geometry = WorldGeometry.forScene(scene);
        IsoGridSquare square = object.getSquare();
        // Geometry stored relative to the scene origin is shifted by the scene offset before the
        // centroid is compared with world squares.
        float offsetX = geometry.worldCoordinates() ? 0 : scene.ox();
        float offsetY = geometry.worldCoordinates() ? 0 : scene.oy();
        for (int batchIndex = 0; batchIndex < scene.ground().size(); batchIndex++) {
            Ground.Batch batch = scene.ground().get(batchIndex);
            if (batch.texture() == null
                    || batch.texture().getTextureId() != texture.getTextureId()
                    || !batch.tint().equals(tint)) continue;
            for (float[] chunk : geometry.ground().get(batchIndex))
                for (int vertex = 0; vertex + 29 < chunk.length; vertex += 30) {
                    if (chunk[vertex + 5] != material.getXStart()
                            || chunk[vertex + 6] != material.getYStart()
                            || chunk[vertex + 7] != material.getXEnd()
                            || chunk[vertex + 8] != material.getYEnd()) continue;
                    float vertexX = (chunk[vertex] + chunk[vertex + 10]
                            + chunk[vertex + 20]) / 3f + offsetX;
                    float vertexY = (chunk[vertex + 1] + chunk[vertex + 11]
                            + chunk[vertex + 21]) / 3f + offsetY;
                    // The square is widened by 0.15 on each side. For a square at x = 100, a
                    // centroid x from 99.85 to 101.15 counts.
                    if (vertexX >= square.x - 0.15f && vertexX <= square.x + 1.15f
                            && vertexY >= square.y - 0.15f && vertexY <= square.y + 1.15f)
                        return true;
                }
        }
        return false;
    }

    /**
     * Same centroid test as the overlay check, but it takes the texture of the named sprite facing
     * north and does not compare tint.
     */
    public static boolean scenarioPlacementTextureCaptured(
            IsoObject object, String textureName) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        WorldMirror.Scene scene = authorWorld();
        IsoGridSquare square = object == null ? null : object.getSquare();
        IsoSprite sprite = IsoSpriteManager.instance.getSprite(textureName);
        Texture texture = sprite == null ? null : sprite.getTextureForCurrentFrame(IsoDirections.N);
        if (scene == null || square == null || texture == null) return false;
        Ground.Material material = Ground.Material.capture(texture);
        WorldGeometry geometry = WorldGeometry.forScene(scene);
        float offsetX = geometry.worldCoordinates() ? 0 : scene.ox();
        float offsetY = geometry.worldCoordinates() ? 0 : scene.oy();
        for (int batchIndex = 0; batchIndex < scene.ground().size(); batchIndex++) {
            Ground.Batch batch = scene.ground().get(batchIndex);
            if (batch.texture() == null
                    || batch.texture().getTextureId() != texture.getTextureId()) continue;
            for (float[] chunk : geometry.ground().get(batchIndex))
                for (int vertex = 0; vertex + 29 < chunk.length; vertex += 30) {
                    if (chunk[vertex + 5] != material.getXStart()
                            || chunk[vertex + 6] != material.getYStart()
                            || chunk[vertex + 7] != material.getXEnd()
                            || chunk[vertex + 8] != material.getYEnd()) continue;
                    float vertexX = (chunk[vertex] + chunk[vertex + 10]
                            + chunk[vertex + 20]) / 3f + offsetX;
                    float vertexY = (chunk[vertex + 1] + chunk[vertex + 11]
                            + chunk[vertex + 21]) / 3f + offsetY;
                    if (vertexX >= square.x - 0.15f && vertexX <= square.x + 1.15f
                            && vertexY >= square.y - 0.15f && vertexY <= square.y + 1.15f)
                        return true;
                }
        }
        return false;
    }
    /**
     * Only while targeting without a fixed probe. It returns the tile object under the current
     * mouse, or null if nothing is picked.
     */
    public static IsoObject placementPickedObject() {
        if (!CursorPlacement.targeting() || CursorPlacement.probe() != null) return null;
        IsoObjectPicker.ClickObject result = NativePointer.pick(Mouse.getXA(), Mouse.getYA());
        return result == null ? null : result.tile;
    }
    /**
     * Observes first so the mode is current. Lower-casing uses Locale.ROOT so the name is the same
     * in every locale.
     */
    public static String placementMode() { CursorPlacement.observe(); return CursorPlacement.mode().name().toLowerCase(Locale.ROOT); }
    public static void scenarioPointerUpdate() { if (ScenarioDiagnostics.controlled()) PlacementPointerProbe.apply(); }
    /**
     * Scripted Shift state. placementShift reports it only while a scenario holds control.
     */
    private static boolean shiftHeld;
    public static void scenarioPlacementShift(boolean enabled) {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        shiftHeld = enabled;
    }
    public static boolean placementShift() { return ScenarioDiagnostics.controlled() && shiftHeld; }
    private static boolean placementCameraScripted;
    /**
     * Requires scenario control without an active recording. The flag makes exit skip stopping the
     * scenario while the camera switches, and finally clears it even if the switch throws.
     */
    public static void scenarioPlacementCamera(int mode) {
        if (!ScenarioDiagnostics.controlled() || ScenarioDiagnostics.active()) throw new IllegalStateException("Non-recording scenario controls required");
        placementCameraScripted = true;
        try { cameraMode(mode); } finally { placementCameraScripted = false; }
    }
    /**
     * Submits one synthetic focused input sample with no motion and one other flag set, for
     * placement to handle as an escape.
     */
    public static void scenarioPlacementEscape() {
        if (!ScenarioDiagnostics.controlled()) throw new IllegalStateException("Scenario controls required");
        Input.submit(new Input.Sample(true, false, false, true, 0, 0,
                false, false, false, false, false, 0, 0));
    }
    public static void placementFloor(boolean enabled) { CursorPlacement.floor = enabled; }
    public static void placementFree(boolean enabled) { CursorPlacement.free = enabled; }
    public static double placementOffset(double level) { return CursorPlacement.offset((float) level); }
    /**
     * z arrives as a level and is scaled by 2.44949 before probing.
     */
    public static void placementProbe(double x, double y, double z) { CursorPlacement.probe((float) x, (float) y, (float) z * 2.44949f); }
    public static void placementProbeClear() { CursorPlacement.clearProbe(); }
    public static String placementModelState() { return CursorPlacement.modelState(); }

    /**
     * Counts both preview entries and preview models from one capture each.
     */
    public static int placementPreviewCount() {
        return CursorPlacement.capture().previews().size()
                + CursorPlacement.capture().models().size();
    }

    public static int placementCellCount() {
        return TopDownCursor.capture().size();
    }

    /**
     * In top-down mode without an author scene, the native game keeps its own controls. capture()
     * then returns false and consumeCameraWheel hands the wheel back.
     */
    public static boolean nativeControls() { return active && TopDown.active() && !AuthorScene.active(); }
    private static volatile boolean settingsOpen;
    private static volatile boolean bindingCapture;
    public static boolean searchPresentation() {
        return SearchPresentation.enabled() && UIManager.visibleAllUi;
    }

    public static boolean firstPersonView() {
        return DeviceCaptions.firstPerson();
    }

    public static void searchEye(KahluaTable state) {
        DeviceCaptions.searchEye(state);
    }

    /**
     * The anchor's height is divided back into levels because project takes level z, as
     * searchProject receives it from Lua. The name height is written into the same result table.
     */
    public static boolean searchPlayerHead(KahluaTable result) {
        IsoPlayer character = IsoPlayer.getInstance();
        if (character == null) return false;
        Vector3f eye = DeviceCaptions.characterAnchor(character);
        boolean visible = SearchPresentation.project(controller, eye.x, eye.y,
                eye.z / 2.44949f, result);
        result.rawset("nameHeight", (double) DeviceCaptions.nameHeight(character));
        return visible;
    }

    public static void searchIcons(KahluaTable worldMarkers) {
        SearchPresentation.update(worldMarkers);
    }

    public static boolean searchProject(double x, double y, double z, KahluaTable result) {
        return SearchPresentation.project(controller, x, y, z, result);
    }

    public static double searchAnchor(KahluaTable marker) {
        return SearchPresentation.anchor(marker);
    }

    /**
     * Pointer picking needs the view active, no menu, free camera, death view, map or pause, and a
     * player. Outside top-down mode it also requires the pointer not to be captured.
     */
    public static boolean pointerUi() {
        return !menuOpen && !FreeCamera.active() && active && !deathView && (TopDown.active() || !capture())
                && !mapVisible && !GameTime.isGamePaused() && player != null;
    }

    /**
     * Returns null whenever pointerUi() is false. Outside top-down mode it casts a perspective ray
     * through the screen point.
     */
    static Interaction.Choice pointerChoice(float x, float y) {
        if (!pointerUi()) return null;
        if (TopDown.active()) {
            Camera.View scene = TopDown.screenRay(controller, x, y);
            Interaction.Choice first = Interaction.choose(player, controller, worldMirror,
                    scene.origin(), scene.direction(), true);
            // When no object is hit, the player's floor is used instead. With the player at z 1.4,
            // the plane sits at level 1, height 2.44949, and the floor of the square under the hit
            // is offered.
            if (first != null) return first;
            Vector3f hit = TopDown.point(scene, (float) Math.floor(player.getZ()) * 2.44949f);
            IsoGridSquare square = player.getCell().getGridSquare((int) Math.floor(hit.x),
                    (int) Math.floor(hit.y), (int) Math.floor(player.getZ()));
            if (square == null || square.getFloor() == null) return null;
            float distance = scene.origin().distance(hit);
            InteractionIndex.Query query = InteractionIndex.forScene(worldMirror.scene())
                    .query(scene.origin(), scene.direction(), distance);
            query.cutaway = TopDownVisibility.picking(controller);
            // The floor is rejected when the cutaway hides the hit point or the floor is not
            // visible along the query ray.
            return TopDownVisibility.latest != null
                    && TopDownVisibility.latest.hidden(hit.x, hit.y, hit.z)
                    || !query.visible(square.getFloor(), distance) ? null
                    : new Interaction.Choice(square.getFloor(), null, distance, "", null);
        }
        Camera.View view = pointerRay(x, y);
        return Interaction.choose(player, controller, worldMirror, view.origin(), view.direction(), true);
    }

    /**
     * Priority order: a fixed placement probe, then a picked tile on the same level while
     * targeting, then the ray meeting the given height. Null means no controller yet.
     */
    static Vector3f pointerWorld(float x, float y, float z) {
        if (controller == null) return null;
        Vector3f buildTarget = CursorPlacement.probe();
        if (buildTarget != null) return buildTarget;
        if (CursorPlacement.targeting()) {
            IsoObjectPicker.ClickObject picked = NativePointer.pick(Math.round(x), Math.round(y));
            IsoGridSquare square = picked == null ? null : picked.square;
            // The tile is used only when it is on the level of the requested height. z = 5.0 gives
            // level 2.
            if (square != null && square.getZ() == (int) Math.floor(z / 2.44949f))
                return CursorPlacement.targetPoint(picked.tile, z);
        }
        return CursorPlacement.point(pointerRay(x, y), z);
    }

    /**
     * Top-down mode uses its own screen ray. Otherwise the direction is bent from the view forward
     * by the screen position and the current field of view, and the origin is copied so the caller
     * may change it.
     */
    static Camera.View pointerRay(float x, float y) {
        if (TopDown.active()) return TopDown.screenRay(controller, x, y);
        Camera.View view = Camera.view(controller);
        Core core = Core.getInstance();
        Vector3f origin = view.origin();
        Vector3f forward = view.direction();
        return new Camera.View(new Vector3f(origin), ViewMath.pointerDirection(x, y,
                core.getScreenWidth(), core.getScreenHeight(), forward,
                fieldOfView()), false);
    }

    /**
     * Projects relative to the controller, so the result is the point's position around the view
     * centre in normalised device coordinates.
     */
    private static Vector3f topDownProject(double x, double y, double z) {
        Camera.View camera = TopDown.view(0f, 0f, 0f, controller.yaw, controller.pitch, TopDown.distance());
        Core core = Core.getInstance();
        return TopDown.projection((float) core.getScreenWidth() / core.getScreenHeight(),
                camera, ViewMath.FOV, TopDown.orthographic(), TopDown.distance())
                .transformProject(new Vector3f((float) x - controller.x, (float) y - controller.y,
                        (float) z * 2.44949f - controller.z));
    }

    /**
     * Maps device x from [-1, 1] to pixels. An x of 0 lands at half the screen width.
     */
    public static double topDownScreenX(double x, double y, double z) {
        return (topDownProject(x, y, z).x + 1f) * 0.5 * Core.getInstance().getScreenWidth();
    }

    /**
     * Device y is flipped because screen y grows downward. A y of 1 maps to pixel row 0.
     */
    public static double topDownScreenY(double x, double y, double z) {
        return (1f - topDownProject(x, y, z).y) * 0.5 * Core.getInstance().getScreenHeight();
    }

    /**
     * -10000 signals that no point could be found. z arrives as a level and is scaled before the
     * lookup.
     */
    public static double topDownWorldX(double screenX, double screenY, double z) {
        Vector3f world = pointerWorld((float) screenX, (float) screenY, (float) z * 2.44949f);
        return world == null ? -10000 : world.x;
    }

    public static double topDownWorldY(double screenX, double screenY, double z) {
        Vector3f world = pointerWorld((float) screenX, (float) screenY, (float) z * 2.44949f);
        return world == null ? -10000 : world.y;
    }

    public static String interactionKeyLabel() {
        return Input.keyLabel(Core.getInstance().getKey("Interact"));
    }

    public static boolean inVehicle() { return active && Vehicles.seated(); }

    /**
     * Null unless seated in first person outside free camera. The pitch is printed in degrees with
     * one decimal, using Locale.ROOT.
     */
    public static String vehicleHeadPitchDebug() {
        return inVehicle() && !Camera.thirdView() && !FreeCamera.active()
                ? String.format(Locale.ROOT, "%.1f",
                Math.toDegrees(LookState.get().pitch())) : null;
    }

    public static String vehicleHeadYawDebug() {
        return String.format(Locale.ROOT, "%+.1f",
                Math.toDegrees(LookState.get().yaw()));
    }

    /**
     * -1 when no transition is timed; otherwise the milliseconds since entry was requested or exit
     * began.
     */
    public static double transitionMillis() {
        long started = transitionStartNanos;
        return started == 0 ? -1 : (System.nanoTime() - started) / 1_000_000d;
    }

    static boolean mapOpen() { return mapVisible; }
    public static void mapUi(boolean visible) {
        mapVisible = visible;
        if (active)
            applyUi(visible || vehicleUiVisible || focusState.manual() || GameTime.isGamePaused());
    }

    public static void cameraWheel(int rotation) { Camera.wheel(rotation); }

    /**
     * Placement mode always takes the wheel for the camera. An interaction that claims the wheel
     * comes next. In native top-down controls the wheel is left to the game, and otherwise it
     * zooms the camera.
     */
    public static boolean consumeCameraWheel(int rotation) {
        if (rotation == 0) return false;
        if (CursorPlacement.active()) {
            cameraWheel(rotation);
            return true;
        }
        if (interactionWheel(rotation)) return true;
        if (nativeControls()) return false;
        cameraWheel(rotation);
        return true;
    }
    /**
     * -1 means no mode is waiting. Otherwise it holds mode 1 to 3, which enter passes to
     * Camera.bind.
     */
    private static int pendingCameraMode = -1;
    /**
     * nanoTime deadline for the next mirror refresh. Writing 0 forces a refresh on the next tick,
     * since any sampledAt passes the test.
     */
    private static long refreshDueNanos;
    /**
     * Next time tick prints a stats line while telemetry is on, ten seconds after the last one.
     */
    private static long telemetryDueNanos;
    private static long lastShotNanos;
    private static long lastHitNanos;
    private static boolean lastHitCritical;
    private static InventoryItem lastEquipped;
    /**
     * Weapon with sights in the primary hand, or null. It is set each active tick and cleared
     * while inactive. It is volatile because sightWeapon may be read outside tick.
     */
    private static volatile InventoryItem aimWeapon;
    private static float moveAmount;
    private static float idleSeconds;
    private static float recoverSeconds;
    private static boolean sneaking;
    private static float aimAmount;
    private static long targetDueNanos;
    private static Targeting.Target currentTarget;
    /**
     * Third-person aim point cached by combatAimPoint with the time it was computed.
     */
    private static Vector3f cachedAimPoint;
    private static long cachedAimNanos;

    /**
     * 0 while inactive. Otherwise 3 for top-down, 2 for third person and 1 for first person.
     */
    public static int cameraMode() {
        return active
                ? TopDown.selected() ? 3 : Camera.third() ? 2 : 1
                : 0;
    }

    /**
     * Starts the view with the stored defaultView mode, 1 if unset, unless a view is active or
     * already requested.
     */
    public static void startPlayer() {
        if (!active && !entryRequested) cameraMode(ClientSettings.key("defaultView", 1));
    }

    public static boolean topDownOrthographic() { return TopDown.orthographic(); }

    /**
     * Stored as a preview setting. An active view is told the projection changed so the retained
     * render rebuilds.
     */
    public static void topDownOrthographic(boolean enabled) {
        ClientSettings.previewSet("topDownOrthographic", Boolean.toString(enabled));
        if (active) RetainedRender.perspectiveChanged();
    }

    /**
     * Modes the permissions reject are ignored. Mode 0 cancels any pending entry and exits. While
     * active the camera switches in place, and while inactive the mode waits in pendingCameraMode
     * and entry is requested once.
     */
    public static void cameraMode(int mode) {
        if (!cameraModeAllowed(mode)) return;
        if (mode == 0) {
            pendingCameraMode = -1;
            entryRequested = false;
            transitionStartNanos = 0;
            if (active) exit();
            return;
        }
        if (active) {
            Camera.select(mode == 3 ? PlayerControls.Mode.TOP_DOWN
                    : mode == 1 ? PlayerControls.Mode.FIRST_PERSON
                    : PlayerControls.Mode.THIRD_PERSON, player, controller);
        }
        else {
            pendingCameraMode = mode;
            if (!entryRequested) toggle();
        }
    }

    /**
     * Ignored in the death view. While inactive it only requests entry; while active it moves to
     * the next permitted mode.
     */
    public static void togglePerspective() {
        if (deathView) return;
        if (!active) {
            if (!entryRequested) toggle();
            return;
        }
        cameraMode(ViewPermissions.next(cameraMode()));
    }

    public static boolean cameraModeAllowed(int mode) { return ViewPermissions.allowed(mode); }

    /**
     * Checks the mode's bit in the server mask. A mask of 0b0101 allows modes 0 and 2 only.
     */
    public static boolean cameraModeServerAllowed(int mode) {
        return mode >= 0 && mode <= 3
                && (ViewPermissions.serverMask() & 1 << mode) != 0;
    }

    public static boolean settingsUi() { return settingsOpen; }
    public static boolean settingsBinding() { return bindingCapture; }

    /**
     * Drops any input queued so far, so the key pressed to start or stop capturing is not also
     * used as game input.
     */
    public static void settingsBinding(boolean capturing) {
        bindingCapture = capturing;
        Input.quarantine();
    }
    /**
     * Opening settings leaves free camera. Both opening and closing drop the overlays, sights and
     * native combat, and quarantine input. An active view then takes or releases UI focus, regrabs
     * the pointer when no UI is focused and notifies Lua.
     */
    public static void settingsUi(boolean open) {
        if (open && FreeCamera.active()) leaveFreeCamera();
        settingsOpen = open;
        bindingCapture = false;
        focusState.closeOverlay();
        mapVisible = false;
        vehicleUiVisible = false;
        if (open) Input.refreshBindings();
        resetSights();
        NativeCombat.release();
        Input.quarantine();
        if (!active) return;
        applyUi(open || GameTime.isGamePaused());
        Input.grab(!open && !uiFocused);
        if (player != null) notifyMode(player, open ? "settings" : "resume");
    }

    /**
     * Cancels sights when first person is no longer allowed and moves an active view to a
     * permitted mode. A pending entry either moves to the fallback mode or is cancelled when no
     * mode remains.
     */
    private static void normalizeViewPermissions() {
        if (!cameraModeAllowed(1) && adsActive) resetSights();
        if (active && !cameraModeAllowed(cameraMode()))
            cameraMode(ViewPermissions.fallback(cameraMode()));
        if (!entryRequested) return;
        int requested = pendingCameraMode != -1 ? pendingCameraMode
                : PlayerControls.selected().code();
        int allowed = ViewPermissions.fallback(requested);
        if (allowed == 0) {
            entryRequested = false;
            pendingCameraMode = -1;
            transitionStartNanos = 0;
        } else if (allowed != requested) pendingCameraMode = allowed;
    }
    /**
     * Dropping sights also zeroes the aim blend and cancels combat input, so no aim state carries
     * over.
     */
    static void resetSights() { adsActive = false; aimAmount = 0; Input.cancelCombat(); }
    static float topDownAimYaw() { return TopDown.aimYaw(controller); }
    static float facingYaw() {
        return player == null ? controller.yaw : NativeLocomotion.aimYaw(player);
    }

    /**
     * Only in third person with a captured pointer and a player owned by the avatar. It recomputes
     * at most every 16 ms; calls in between reuse the cached point.
     */
    static Vector3f combatAimPoint() {
        if (TopDown.active()) return null;
        if (!Camera.thirdView() || worldMirror == null || controller == null
                || player != NativeAvatar.player() || !capture()) return null;
        long now = System.nanoTime();
        if (cachedAimPoint == null || now - cachedAimNanos > 16_000_000) {
            cachedAimPoint = Targeting.aimPoint(controller, worldMirror.scene());
            cachedAimNanos = now;
        }
        return cachedAimPoint;
    }

    public static boolean treeDebugAvailable() { return TreeDebug.allowed(); }

    public static boolean cameraDebugAvailable() { return TreeDebug.allowed(); }

    public static boolean weatherDebugAvailable() { return TreeDebug.allowed(); }

    public static boolean rainDebugAvailable() { return TreeDebug.allowed(); }

    public static KahluaTable rainDebugState() { return RainSettings.state(); }

    /**
     * Changes apply only while debug tooling is allowed, like the fog setters below.
     */
    public static void rainDebugSet(String id, float value) {
        if (rainDebugAvailable()) RainSettings.set(id, value);
    }

    public static void rainDebugReset() {
        if (rainDebugAvailable()) RainSettings.reset();
    }

    public static String lightningNearby() { return Lightning.nearby(); }

    public static void lightningEvent(float x, float y) { Lightning.event(x, y); }

    public static boolean fogDebugAvailable() { return TreeDebug.allowed(); }

    public static KahluaTable fogDebugState() { return FogSettings.table(); }

    public static void fogDebugSet(String id, float value) {
        if (fogDebugAvailable()) FogSettings.set(id, value);
    }

    public static void fogDebugReset() {
        if (fogDebugAvailable()) FogSettings.reset();
    }

    public static void fogDebugObserve() {
        if (fogDebugAvailable()) FogMetrics.observe();
    }

    /**
     * The step is clamped to ±100 before it reaches the vehicle camera.
     */
    public static void vehicleCameraDebugAdjust(int value) {
        if (cameraDebugAvailable()) VehicleCamera.adjust(Math.clamp(value, -100, 100));
    }

    public static String vehicleCameraDebugSpawn(String id) { return VehicleDebug.spawn(id); }

    /**
     * Recognises the seats of the player's current vehicle, or passes null on foot.
     */
    public static void vehicleSeatDebugRecognize() {
        if (cameraDebugAvailable()) {
            IsoPlayer player = IsoPlayer.getInstance();
            VehicleSeatDebug.recognize(player == null ? null : player.getVehicle());
        }
    }

    public static void vehicleSeatDebugHide() { VehicleSeatDebug.hide(); }
    public static KahluaTable scenarioVehicleState() { return VehicleCompatibilityScenario.state(); }
    public static String scenarioVehicleLampCheck(boolean enabled, boolean brake) {
        return VehicleLampScenario.check(enabled, brake);
    }
    public static boolean scenarioVehicleAim(int seat) { return VehicleCompatibilityScenario.aim(seat); }
    public static boolean scenarioVehicleUse() { return VehicleCompatibilityScenario.use(); }

    public static void vehicleSeatHighlightStyle(int style) {
        if (cameraDebugAvailable()) VehicleSeatHighlight.style(style);
    }

    public static String vehicleCameraDebugGroup(String action) { return VehicleCamera.group(action); }

    /**
     * The limit setters and reset first select the camera profile of the current vehicle's script,
     * or the default profile when not seated, so they change that vehicle's limits.
     */
    public static void vehicleCameraDebugClearLimit(boolean down) {
        if (!cameraDebugAvailable()) return;
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        VehicleCamera.select(vehicle == null ? null : vehicle.getScriptName());
        VehicleCamera.clearLimit(down);
    }

    public static void vehicleCameraDebugSetLimit(boolean down) {
        if (!cameraDebugAvailable()) return;
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        VehicleCamera.select(vehicle == null ? null : vehicle.getScriptName());
        VehicleCamera.setLimit(down);
    }

    public static void vehicleCameraDebugReset() {
        if (!cameraDebugAvailable()) return;
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        VehicleCamera.select(vehicle == null ? null : vehicle.getScriptName());
        VehicleCamera.reset();
    }

    /**
     * Limits are added only while seated and when they differ from the Integer.MIN_VALUE and
     * MAX_VALUE sentinels, so unset limits are simply absent.
     */
    public static KahluaTable vehicleCameraDebugState() {
        IsoPlayer player = IsoPlayer.getInstance();
        BaseVehicle vehicle = player == null ? null : player.getVehicle();
        VehicleCamera.select(vehicle == null ? null : vehicle.getScriptName());
        KahluaTable state = J2SEPlatform.getInstance().newTable();
        VehicleSeatDebug.observe(vehicle);
        VehicleSeatDebug.state(state);
        state.rawset("offset", (double) VehicleCamera.offset);
        if (vehicle != null) {
            if (VehicleCamera.downLimit != Integer.MIN_VALUE) {
                state.rawset("downLimit", (double) VehicleCamera.downLimit);
            }
            if (VehicleCamera.upLimit != Integer.MAX_VALUE) {
                state.rawset("upLimit", (double) VehicleCamera.upLimit);
            }
        }
        state.rawset("vehicle", vehicle == null ? "" : vehicle.getScriptName());
        return state;
    }
    /**
     * Settings are sent as rounded percentages, so 0.85 becomes 85.
     */
    public static KahluaTable cameraDebugState() {
        KahluaTable state = J2SEPlatform.getInstance().newTable();
        for (int index = 0; index < CameraSettings.KEYS.length; index++) {
            state.rawset(CameraSettings.KEYS[index],
                    (double) Math.round(CameraSettings.get(index) * 100f));
        }
        WorldWarp.state(state);
        state.rawset("distance", (double) Camera.distance());
        return state;
    }
    /**
     * Unknown ids are rejected, so only known camera keys are written to client settings.
     */
    public static void cameraDebugSet(String id, int value) {
        if (cameraDebugAvailable() && CameraSettings.accepts(id)) {
            ClientSettings.set(id, Integer.toString(value));
        }
    }
    /**
     * Writes every key back to its default from the matching DEFAULTS slot.
     */
    public static void cameraDebugReset() {
        if (!cameraDebugAvailable()) return;
        for (int index = 0; index < CameraSettings.KEYS.length; index++) {
            ClientSettings.set(CameraSettings.KEYS[index],
                    Integer.toString(CameraSettings.DEFAULTS[index]));
        }
    }
    public static void cameraWarpReset() { if (cameraDebugAvailable()) WorldWarp.reset(); }

    /**
     * target reads like "120, 340 | 3 / 8", the trunk position and its stage, or "" when no trunk
     * is aimed at.
     */
    public static KahluaTable treeDebugState() {
        KahluaTable state = LuaManager.platform.newTable();
        state.rawset("stats", TreeDebug.statistics);
        state.rawset("snow", (double) TreeDebug.snow);
        state.rawset("active", active);
        Vegetation.Trunk trunk = aimedTrunk();
        state.rawset("target", trunk == null ? ""
                : String.format(Locale.ROOT, "%.0f, %.0f | %d / 8",
                trunk.x(), trunk.y(), TreeDebug.stage(trunk)));
        return state;
    }

    /**
     * Passes the first obstruction within 40 units along the view, so trunks behind walls are not
     * chosen.
     */
    private static Vegetation.Trunk aimedTrunk() {
        if (!active) return null;
        Camera.View view = Camera.view(controller);
        return TreeDebug.pointed(
                view.origin(), view.direction(), Targeting.obstruction(worldMirror.scene(),
                view.origin(), view.direction(), 40));
    }

    public static boolean timeDebugAvailable() { return TimeDebug.allowed(); }

    /**
     * The month is sent with 1 added to the value GameTime returns.
     */
    public static KahluaTable timeDebugState() {
        KahluaTable state = LuaManager.platform.newTable();
        GameTime time = GameTime.getInstance();
        state.rawset("year", (double) time.getYear());
        state.rawset("month", time.getMonth() + 1d);
        state.rawset("day", (double) time.getDayPlusOne());
        state.rawset("time", (double) time.getTimeOfDay());
        state.rawset("frozen", DebugOptions.instance.freezeTimeOfDay.getValue());
        return state;
    }

    public static void timeDebugFreeze(boolean frozen) {
        if (TimeDebug.allowed()) DebugOptions.instance.freezeTimeOfDay.setValue(frozen);
    }

    public static void timeDebugDate(int year, int month, int day) {
        if (TimeDebug.allowed()) TimeDebug.setDate(TimeDebug.date(year, month, day));
    }

    /**
     * Each step is clamped to -1, 0 or +1, so one call moves at most one month and one day.
     */
    public static void timeDebugShift(int days, int months) {
        if (TimeDebug.allowed()) {
            LocalDate target = TimeDebug.currentDate().plusMonths(Math.clamp(months, -1, 1))
                    .plusDays(Math.clamp(days, -1, 1));
            TimeDebug.setDate(TimeDebug.date(target.getYear(), target.getMonthValue(),
                    target.getDayOfMonth()));
        }
    }

    /**
     * Hour and minute are clamped and combined, so 14:30 becomes 14.5. The tree environment is
     * recaptured to match.
     */
    public static void timeDebugTime(int hour, int minute) {
        if (TimeDebug.allowed()) {
            GameTime.getInstance().setTimeOfDay(Math.clamp(hour, 0, 23) + Math.clamp(minute, 0, 59) / 60f);
            TreeEnvironment.capture();
        }
    }

    /**
     * A negative percentage stores -1. Otherwise the value is clamped to 0–100 and divided, so 250
     * gives 1.0.
     */
    public static void treeDebugSnow(int percentage) {
        if (TreeDebug.allowed()) {
            TreeDebug.snow = percentage < 0 ? -1f : Math.clamp(percentage, 0, 100) / 100f;
            TreeEnvironment.capture();
        }
    }

    /**
     * Changes the aimed trunk or every trunk within radius of the controller. It returns -1 when
     * debug is not allowed or the view is inactive.
     */
    public static int treeDebugAge(int stage, boolean nearby, int radius) {
        if (!TreeDebug.allowed() || !active) return -1;
        Vegetation.Trunk trunk = aimedTrunk();
        return TreeDebug.change(nearby ? TreeDebug.nearby(controller.x, controller.y,
                controller.z, radius) : trunk == null ? List.of() : List.of(trunk), stage);
    }

    public static void treeDebugReset() {
        if (TreeDebug.allowed()) {
            TreeDebug.reset();
            TreeEnvironment.capture();
        }
    }

    static Camera.View captionView() {
        return Camera.view(controller);
    }


    /**
     * Replaced by a new instance on every enter, so nothing from a previous session carries into
     * the controller.
     */
    private static Controller controller = new Controller();
    /**
     * The one mirror for the whole process. It is closed and reused rather than replaced.
     */
    private static final WorldMirror worldMirror = new WorldMirror();
    /**
     * Start of the current entry or exit, or 0. Used by transitionMillis and passed to the
     * fast-track entry.
     */
    private static volatile long transitionStartNanos;
    /**
     * Set by toggle while waiting for the world to be ready, and cleared by enter, exit,
     * cancellation or an ineligible player.
     */
    private static volatile boolean entryRequested;
    /**
     * True while the inactive tick is streaming the mirror ahead of entry. enqueue then schedules
     * upload steps on the render side.
     */
    private static volatile boolean worldPrewarming;
    /**
     * Cell the mirror was built for. syncWorld closes the mirror when the loaded cell changes.
     */
    private static IsoCell currentCell;
    private static final FocusState focusState = new FocusState();
    /**
     * Throttle deadline for mirror updates during prewarm.
     */
    private static long nextWorldSyncNanos;
    /**
     * When the view was last released. pollWorldEntry waits ten seconds after it before prewarming
     * again.
     */
    private static long lastWorldReleaseNanos;
    /**
     * Created lazily by prepareLoadingScene and closed by closeLoadingScene.
     */
    private static LoadingScenePreparation loadingScene;

    /**
     * Native player captured by enter and cleared by releaseScene. Tick and the helpers act on
     * this player, not on the current instance.
     */
    private static IsoPlayer player;
    /**
     * Flags saved at entry and restored on exit, in death view and on perspective changes.
     */
    private static boolean savedBlockMovement;
    private static boolean savedIgnoreContextKey;
    /**
     * Last position written by savePosition, or the native position when a vehicle or traversal
     * owned motion at exit.
     */
    private static float exitX;
    private static float exitY;
    private static float exitZ;
    private static boolean savedUiFocus;
    private static boolean savedManualFocus;
    private static volatile boolean menuOpen;
    /**
     * Time of the last input sample. tick derives its clamped step from it.
     */
    private static long lastInputNanos;
    /**
     * Planar speed and heading from the last free-roam tick, read by motionPose for prediction.
     */
    private static float speed;
    private static long motionNanos;
    private static boolean motionPredicted;
    private static long telemetryNanos;
    private static float heading;
    private static boolean adsActive;
    /**
     * Set when a scenario snaps the controller to the player, and cleared on the next active tick.
     */
    private static boolean positionAdopted;
    /**
     * Start of the host logic frame while telemetry is on in game, 0 otherwise.
     */
    private static long logicStartNanos;

    @SneakyThrows
    public static void main(String[] args) {
        ClientRuntime.discover();

        NativeHostLauncher.install();

        for (Class<?> patch : Patches.class.getDeclaredClasses()) {
            Patch target = patch.getAnnotation(Patch.class);
            if (target == null) {
                continue;
            }

            try {
                // false loads the class without running its static initialisers, so the check has
                // no side effects in the target.
                Class.forName(target.className(), false, Main.class.getClassLoader());
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Missing patch target " + target.className(), exception);
            }
        }

        ChunkProbe.install();
        NativeWorldGen.install();
        ClientSettings.load(Path.of(ZomboidFileSystem.instance.getCacheDir(), "Lua", "PZ3D.properties"));
        DeferredLoot.initialize();
        try { AuthorTools.init(Path.of(ZomboidFileSystem.instance.getCacheDir(), "Lua")); }
        catch (IOException exception) { System.err.println("[pz3d] Author settings: " + exception.getMessage()); }
        Diagnostics.initialize(Path.of(ZomboidFileSystem.instance.getCacheDir(), "PZ3D", "diagnostics"));
        Sky.preload();

        ShaderPrograms.initialize(Path.of(ZomboidFileSystem.instance.getCacheDir(), "PZ3D", "shader-cache"));
        ModelImportCache.initialize(Path.of(ZomboidFileSystem.instance.getCacheDir(), "pz3d", "fast-track"));
        System.out.println("[pz3d] Java prototype " + VERSION + " loaded; patch targets resolved; view key: Options > Mods > pz3d.");
        try (InputStream identity = Main.class.getResourceAsStream("/META-INF/pz3d-build.properties")) {
            if (identity != null) {
                Properties properties = new Properties();
                properties.load(identity);
                System.out.println("[pz3d] Release build=" + properties.getProperty("buildId")
                        + " commit=" + properties.getProperty("commit")
                        + " dirty=" + properties.getProperty("dirty"));
            }
        } catch (IOException exception) {
            System.err.println("[pz3d] Cannot read release identity: " + exception);
        }
    }

    /**
     * Never ready on a dedicated server.
     */
    public static boolean ready() {
        return !GameServer.server && ClientRuntime.ready();
    }

    public static boolean localClientActive() {
        return ready() && ClientRuntime.retained();
    }

    public static void configureClient(String commonDirectory, boolean modActive) {
        ClientRuntime.configure(commonDirectory, modActive);
    }

    public static boolean newsInitialized() { return NewsReadState.local().initialized(); }
    public static boolean newsRead(String id) { return NewsReadState.local().read(id); }
    public static void newsMarkRead(String id) { NewsReadState.local().markRead(id); }
    public static boolean newsSave() { return NewsReadState.local().save(); }

    public static boolean clientOption(String id) { return ClientSettings.get(id); }
    public static int clientKey(String id, int value) { return ClientSettings.key(id, value); }

    /**
     * Stored as a preview value, and diagnostics re-read settings at once so the change shows.
     */
    public static void setClientOption(String id, boolean enabled) {
        ClientSettings.previewSet(id, Boolean.toString(enabled));
        Diagnostics.configure();
    }

    public static void setClientKey(String id, int value) {
        ClientSettings.previewSet(id, Integer.toString(value));
        Diagnostics.configure();
    }

    public static boolean settingsPreviewBegin() { return ClientSettings.beginPreview(); }

    public static KahluaTable settingsMemory() {
        return AuthorTools.table(ResourceTelemetry.settingsMemory());
    }

    public static void settingsPreviewApply() { ClientSettings.applyPreview(); }

    /**
     * Compares the projection before and after ending the preview, so the retained render rebuilds
     * only when it actually changed.
     */
    public static void settingsPreviewEnd() {
        boolean previousProjection = TopDown.orthographic();
        ClientSettings.endPreview();
        Diagnostics.configure();
        Input.refreshBindings();
        if (active && previousProjection != TopDown.orthographic()) RetainedRender.perspectiveChanged();
    }

    public static KahluaTable authorMenu() { return AuthorTools.snapshot(); }
    public static KahluaTable authorPreview(String packId, String assetPath, boolean instance, String modelId, int yaw) {
        return AuthorPreview.get(packId, assetPath, instance, modelId, yaw);
    }
    public static void authorPreviewClear() { AuthorPreview.clear(); }

    public static KahluaTable assetPreview(String packId, String assetPath, boolean instance, String modelId, float yaw, float pitch, float zoom, boolean animate) {
        return AuthorPreview.live(packId, assetPath, instance, modelId, yaw, pitch, zoom, animate);
    }

    public static KahluaTable assetThumbnail(String packId, String assetPath, boolean instance, String modelId) {
        return AuthorPreview.thumbnail(packId, assetPath, instance, modelId);
    }

    public static void assetChoose(String packId, String assetPath, boolean instance, String modelId) {
        AssetCatalog.choose(packId, assetPath, instance, modelId);
    }

    public static void assetDefault(String packId) { AssetCatalog.automatic(packId); }

    public static void assetDeselect(String packId, String assetPath, boolean instance, String source) {
        ModelCards.deselect(packId, assetPath, instance, source);
    }

    public static void assetDisable(String packId, String assetPath, boolean instance, String modelId) {
        AssetCatalog.disable(packId, assetPath, instance, modelId);
    }

    public static void authorPackDetails(String title, String description, String url) { AuthorTools.packDetails(title, description, url); }

    public static void authorProjects() { AuthorTools.scan(); }
    /**
     * Lua passes one-based project numbers. The tools index from zero.
     */
    public static void authorSelectProject(int number) { AuthorTools.select(number - 1); }
    public static void authorCreateProject(String name, String description, String url) { AuthorTools.newProject(name, description, url); }

    public static void authorProfile(String name, String url, boolean repack) {
        AuthorTools.setProfile(name, url, repack);
    }

    public static void authorMode(boolean enabled) { AuthorTools.mode(enabled); }

    public static boolean authorEnabled() { return AuthorTools.ready(); }

    public static void authorStart() {
        if (!WorldLoading.catalogStarted()) AuthorTools.start();
    }

    /**
     * The mirror is synced to the loaded cell before the catalog starts.
     */
    static void prepareLoadingCatalog() {
        syncWorld();
        AuthorTools.start();
    }

    /**
     * False until the player stands on a square. The preparation is created once per load, with
     * the camera bound first, and polled on later calls.
     */
    static boolean prepareLoadingScene() {
        IsoPlayer loadingPlayer = IsoPlayer.getInstance();
        if (loadingPlayer == null || loadingPlayer.getCurrentSquare() == null) return false;
        if (loadingScene == null) {
            Camera.bind(loadingPlayer);
            loadingScene = new LoadingScenePreparation(worldMirror, loadingPlayer);
        }
        return loadingScene.poll();
    }

    /**
     * The field is cleared before close, so a failing close cannot leave the old preparation in
     * place.
     */
    static void closeLoadingScene() {
        LoadingScenePreparation preparation = loadingScene;
        loadingScene = null;
        if (preparation != null) preparation.close();
    }

    /**
     * The fast track is polled only when the author tools are not preparing.
     */
    static void prepareLoadingResources() {
        AuthorTools.poll();
        ModelCards.poll(true);
        if (!AuthorTools.preparing()) WorldFastTrack.poll(worldMirror);
    }

    public static void authorPoll() {
        AuthorTools.poll();
        ModelCards.poll();
    }

    public static KahluaTable authorInspect(IsoObject object) { return AuthorTools.inspect(object); }
    public static void authorCreate(IsoObject object, boolean fromSelection) throws IOException { AuthorTools.create(object, fromSelection); }
    public static void authorChoose(String project, String model, boolean instance) { AuthorTools.choose(project, model, instance); }
    public static void authorAutomatic(String conflictId, String modelId) { AuthorTools.automatic(conflictId, modelId); }
    public static void authorRefresh(String packId, String modelId, boolean instance) { AuthorTools.refresh(packId, modelId, instance); }

    /**
     * Any exception during the lookup counts as having no Blender file.
     */
    public static boolean assetHasBlender(String packId, String assetPath, boolean instance) {
        try { return AuthorTools.blenderFile(ModelCards.supplying(packId, instance), ModelCards.card(packId, assetPath, instance)) != null; }
        catch (Exception exception) { return false; } }

    public static void assetBlender(String packId, String assetPath, boolean instance) { AuthorTools.blender(packId, assetPath, instance); }
    public static void authorBlender(String id) { AuthorTools.blender(id); }
    public static void authorCopy(KahluaTable table) { AuthorTools.copy(table); }
    public static void authorCancelPlacement() { AuthorTools.cancelEdit(); }
    public static void authorSavePlacement() { AuthorTools.saveEdit(); }
    /**
     * Scene version that the upload path currently holds for the mirror's latest scene.
     */
    static WorldMirror.Scene authorWorld() { return worldMirror.uploads().current(worldMirror.scene()); }
    static float scenarioOpeningPose(IsoObject object) { return worldMirror.openingPose(object); }
    static List<WindowBreakAnimations.Effect> windowBreakEffects() { return worldMirror.windowBreakEffects(); }

    /**
     * Opening saves the current UI focus. Closing restores it, or keeps focus while paused, and
     * resets the input time so the idle stretch is not counted as one long step.
     */
    static void authorFocus(boolean on) {
        if (on) {
            savedUiFocus = uiFocused;
            applyUi(true);
        } else {
            lastInputNanos = System.nanoTime();
            applyUi(savedUiFocus || GameTime.isGamePaused());
        }
        Input.quarantine();
    }

    public static boolean authorSceneActive() { return AuthorScene.active(); }
    public static void authorSceneOpen(String target, IsoObject source) throws Exception {
        AuthorScene.open(target, source);
    }
    public static KahluaTable authorSceneMenu(int width, int height) { return AuthorScene.menu(width, height); }
    public static void authorSceneCommand(String command) { AuthorScene.command(command); }
    public static void authorSceneZoom(float amount) { AuthorScene.zoom(amount); }

    public static void authorMetadata(String id, String name, String description) {
        AuthorTools.metadata(id, name, description);
    }

    public static void assetRemove(String packId, String assetPath) { AuthorTools.remove(packId, assetPath); }
    public static void authorRemove(String id) { AuthorTools.remove(id); }
    public static void authorPrepare() { AuthorTools.prepare(); }
    public static void authorCredits() { AuthorTools.credits(); }
    public static void authorPackOrder(String project, int order) { ModelCards.order(project, order); }
    public static void authorPackEnabled(String project, boolean enabled) { ModelCards.enabled(project, enabled); }

    public static boolean active() {
        return active;
    }

    /**
     * Only the tracked player gets a drop square while active; anyone else gets null.
     */
    public static IsoGridSquare dropCandidate(IsoGameCharacter character, InventoryItem item, int sequence) {
        return active && character == player
                ? WorldDrops.prepare(character, item, controller, worldMirror.collision(), sequence) : null;
    }

    public static float dropClearance() { return WorldDrops.clearance(); }
    public static boolean dropMatches(IsoGameCharacter character, InventoryItem item, IsoGridSquare square) {
        return active && WorldDrops.matches(character, item, square);
    }

    public static float dropX() { return WorldDrops.x(); }
    public static float dropY() { return WorldDrops.y(); }
    public static float dropZ() { return WorldDrops.z(); }
    public static void cancelDrop() { WorldDrops.cancel(); }

    /**
     * The mirror is told about the landing square so the dropped item appears.
     */
    public static void finishDrop(InventoryItem item) {
        IsoGridSquare square = WorldDrops.finish(item);
        if (active && square != null) worldMirror.dropped(square);
    }


    public static boolean menuUi() {
        return menuOpen;
    }

    /**
     * Unchanged states are ignored. Changes always release the pointer and quarantine input. An
     * active view then keeps focus while any overlay, pause or the menu needs it.
     */
    public static void menuUi(boolean open) {
        if (menuOpen == open) return;
        menuOpen = open;
        Input.menuChanged();
        Input.grab(false);
        Input.quarantine();
        if (!active) return;
        applyUi(settingsOpen || mapVisible || vehicleUiVisible || focusState.manual() || open || GameTime.isGamePaused());
    }

    /**
     * Priority order: the menu, then settings, then placement, each unless the death view, map or
     * vehicle UI overrides it. ControlRouting decides every other case.
     */
    static ControlRouting.Layer controlLayer() {
        return menuOpen ? ControlRouting.Layer.UI
                : settingsOpen && !deathView && !mapVisible && !vehicleUiVisible
                ? ControlRouting.Layer.SETTINGS
                : CursorPlacement.active()
                && !deathView && !mapVisible && !vehicleUiVisible
                ? ControlRouting.Layer.PLACEMENT
                : ControlRouting.layer(uiFocused, focusState.manual(), Input.pointerReleased(),
                deathView || mapVisible || vehicleUiVisible);
    }

    static ControlRouting.Access controlAccess(boolean captured) {
        return ControlRouting.resolve(controlLayer(), active, captured,
                GameTime.isGamePaused(), bindingCapture
                || Core.getInstance().isDoingTextEntry(), Input.overlayLook());
    }

    /**
     * The pointer counts as captured when the view captures it or the latest sample was focused.
     */
    static ControlRouting.Access controlAccess() {
        return controlAccess(capture() || Input.latest().focused());
    }

    /**
     * Native top-down controls never capture the pointer.
     */
    public static boolean capture() {
        return !nativeControls() && ControlRouting.capturesPointer(active, controlLayer());
    }

    static boolean movementInput() {
        return !FreeCamera.active() && controlAccess().movement;
    }

    /**
     * Emits at most one event every 250 ms and only with telemetry on. Times are reported in
     * milliseconds.
     */
    private static void logMovementGap(String reason, long tickGapNanos,
                                       float rootDistance, float appliedDistance) {
        if (!Telemetry.enabled || System.nanoTime() - telemetryNanos < 250_000_000L) return;
        telemetryNanos = System.nanoTime();
        Diagnostics.event(telemetryNanos, "Movement " + reason, tickGapNanos / 1_000_000.0,
                Double.NaN, Map.of("tick_gap_ms", tickGapNanos / 1_000_000.0,
                        "root_distance", (double) rootDistance,
                        "applied_distance", (double) appliedDistance));
    }
    /**
     * Local prediction runs only while the last tick marked motion predictable, free movement is
     * allowed and the player is grounded. Heading is NaN when native locomotion faces the camera,
     * so the prediction uses the camera direction instead.
     */
    static MotionPrediction.Pose motionPose(Controller camera, long now) {
        boolean movingLocally = motionPredicted && movementInput() && !Traversal.active()
                && !NativeInteraction.ownsMotion(player) && !Vehicles.ownsMotion(player)
                && !GameTime.isGamePaused() && camera.grounded && player != null
                && !player.getIgnoreMovement();
        return new MotionPrediction.Pose(now, motionNanos, camera.x, camera.y, camera.z,
                camera.height, speed, movingLocally, worldMirror.collision(),
                Vehicles.hulls(), NativeLocomotion.cameraFacing(player)
                ? Float.NaN : heading);
    }
    public static boolean ui() {
        return uiFocused;
    }

    /**
     * Context menus are excluded, so this is true only for the inventory layer while unpaused.
     */
    public static boolean inventoryUi() {
        return active && interactionUiKind != InteractionUiKind.CONTEXT
                && controlLayer() == ControlRouting.Layer.INVENTORY
                && !GameTime.isGamePaused();
    }

    public static boolean failed() {
        return failed;
    }

    public static IsoObject traversalFence(IsoGameCharacter character, IsoObject object) {
        return Traversal.fence(character, object);
    }

    public static boolean fenceSound(IsoGameCharacter character) {
        return Traversal.fenceSound(character);
    }

    /**
     * Ranged weapons append loaded rounds plus one if chambered. Fourteen in the magazine with one
     * chambered shows [15].
     */
    public static String weaponStatus() {
        if (player == null || player.getPrimaryHandItem() == null) return "";
        return player.getPrimaryHandItem().getDisplayName()
                + (player.getPrimaryHandItem() instanceof HandWeapon weapon && weapon.isRanged()
                ? " [" + (weapon.getCurrentAmmoCount() + (weapon.isRoundChambered() ? 1 : 0)) + "]" : "");
    }

    public static int fps() {
        return Renderer.fps;
    }
    static float aiming() { return aimAmount; }
    static boolean adsView() { return adsActive; }
    /**
     * Sights need first person to be allowed, a controls mode that supports sights, the aim input
     * and a weapon with sights.
     */
    static boolean wantsAim(Input.Sample sample, InventoryItem item) {
        return cameraModeAllowed(1) && PlayerControls.selected().sights()
                && sample.ads() && hasSights(item);
    }
    static SceneUpload uploads() { return worldMirror.uploads(); }
    static List<WorldProps.Prop> props() { return worldMirror.models(); }
    static List<WorldItems.Icon> itemIcons() { return worldMirror.itemIcons(); }
    static List<WorldItems.Pick> itemTargets() { return worldMirror.itemTargets(); }
    public static void scenarioLightProbe(
            String definition, String type, int x, int y, boolean flag) {
        LightProbe.start(definition, type, x, y, flag);
    }
    public static String scenarioLightProbeStatus() { return LightProbe.status(); }
    public static void scenarioLightProbeClear() { LightProbe.clear(); }
    static List<Lights.Light> lights() { return worldMirror.lights(); }
    static float magnification() { return Optics.magnification(player); }

    /**
     * Free camera and top-down use the base field of view. Third person blends by aim. First
     * person uses the configured field of view, the aspect ratio with each side at least 1, the
     * aim blend and the scope magnification.
     */
    static float fieldOfView() {
        if (FreeCamera.active()) return ViewMath.FOV;
        if (TopDown.active()) return ViewMath.FOV;
        if (Camera.thirdView()) {
            return ViewMath.fieldOfView(aimAmount, 1f);
        }
        Core core = Core.getInstance();
        return ViewMath.firstPersonFov(CameraSettings.firstPersonFov,
                (float) Math.max(1, core.getScreenWidth()) / Math.max(1, core.getScreenHeight()),
                aimAmount, Optics.magnification(player));
    }

    /**
     * Feedback is dropped as soon as the targeted zombie dies.
     */
    static boolean targetFeedback() {
        return currentTarget != null && !currentTarget.zombie().isDead();
    }

    /**
     * Outlines the target only when the pointer is captured, sights are not in use and the melee
     * outline option is on.
     */
    static IsoZombie outlineTarget() {
        return capture() && !sightsActive() && Core.getInstance().getOptionMeleeOutline() && targetFeedback()
                ? currentTarget.zombie() : null;
    }

    /**
     * Audio follows the controller only while the view is active.
     */
    public static void updateListener(BaseSoundListener listener) {
        if (active && player != null) Audio.update(listener, player, controller);
    }
    static float spreadCone() { return 0; }
    /**
     * Returns 2 for a critical hit or 1 for a normal hit within 180 ms of the last hit, and 0
     * after that.
     */
    static int hitFeedback() { return System.nanoTime() - lastHitNanos < 180_000_000L ? lastHitCritical ? 2 : 1 : 0; }
    /**
     * 0 without a player, a weapon in the primary hand or an ammo type. The equipped weapon itself
     * is excluded from the count.
     */
    public static int reserveAmmo() {
        InventoryItem item;
        if (player == null || !((item = player.getPrimaryHandItem()) instanceof HandWeapon weapon)) return 0;
        return weapon.getAmmoType() == null ? 0
                : reserve(player.getInventory(), weapon.getAmmoType().getItemKey(),
                weapon.getMagazineType(), weapon);
    }

    /**
     * Walks nested containers recursively. A loose round matching the ammo type counts as one, and
     * a matching magazine adds its current ammo. Five rounds plus a magazine holding 10 give 15.
     * The ignored weapon is skipped so its loaded rounds are not counted twice.
     */
    static int reserve(ItemContainer container, String ammo, String magazine, HandWeapon ignored) {
        int total = 0;
        for (InventoryItem item : container.getItems()) {
            if (item == ignored) continue;
            if (ammo.equals(item.getFullType())) total++;
            else if (magazine != null && magazine.equals(item.getFullType())) total += item.getCurrentAmmoCount();
            if (item instanceof InventoryContainer child) total += reserve(child.getInventory(), ammo, magazine, ignored);
        }
        return total;
    }
    /**
     * 1 at the moment of a shot, falling linearly to 0 at 140 ms. 70 ms later it is 0.5.
     */
    static float recoil() { return Math.max(0f, 1f - (System.nanoTime() - lastShotNanos) / 140_000_000f); }

    /**
     * Converts fractional hours to minutes and wraps at a day. 13.75 gives "13:45", and 24.5 wraps
     * to "00:30".
     */
    public static String gameClock() {
        int minutes = Math.floorMod((int) (GameTime.getInstance().getTimeOfDay() * 60f), 24 * 60);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Format: version | clock | mirrored squares / boxes / models | frame time.
     */
    public static String stats() {
        return "pz3d " + VERSION + " | " + gameClock() + " | "
                + worldMirror.scene().squares() + " / " + worldMirror.scene().boxes().size() + " / "
                + Renderer.modelCount + " | " + Renderer.frameMs + " ms";
    }



    /**
     * While active it exits. Otherwise each call flips the request: the first call asks for entry
     * once a mode is permitted, and a second call before entry cancels it. When no mode is
     * permitted, nothing is requested.
     */
    public static void toggle() {
        if (active) {
            exit();
            return;
        }

        if (!entryRequested) {
            int requested = pendingCameraMode != -1 ? pendingCameraMode
                    : PlayerControls.selected().code();
            int allowed = ViewPermissions.fallback(requested);
            if (allowed == 0) return;
            // A refused mode is replaced by its fallback, so entry comes up in a permitted mode.
            if (allowed != requested) pendingCameraMode = allowed;
        }

        entryRequested = !entryRequested;
        transitionStartNanos = entryRequested ? System.nanoTime() : 0;
        if (!entryRequested) pendingCameraMode = -1;
        failed = false;
        nextWorldSyncNanos = 0L;
    }

    /**
     * Only a living single local player on a non-server build whose version string starts with
     * "42.21.0" can enter.
     */
    private static boolean isEligiblePlayer(IsoPlayer player) {
        return player != null
                && !player.isDead()
                && !GameServer.server
                && IsoPlayer.numPlayers == 1
                && Core.getInstance().getVersion().startsWith("42.21.0");
    }

    /**
     * On a cell change the far-world session ends, the mirror closes and both throttles reset, so
     * nothing from the old cell is kept.
     */
    private static void syncWorld() {
        IsoCell loaded = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;

        if (currentCell != loaded) {
            FarWorldBridge.endSession();
            worldMirror.close();
            currentCell = loaded;
            lastWorldReleaseNanos = 0L;
            nextWorldSyncNanos = 0L;
        }
    }

    /**
     * Runs every inactive tick. It cancels the request for an ineligible player, waits on the fast
     * track, enters when either entry path is ready, and otherwise decides whether to keep
     * prewarming the mirror.
     */
    private static void pollWorldEntry() {
        if (ChunkBenchmark.isometry) {
            worldPrewarming = false;
            return;
        }

        IsoPlayer entryPlayer = IsoPlayer.getInstance();
        syncWorld();

        if (currentCell == null || !isEligiblePlayer(entryPlayer)) {
            entryRequested = false;
            pendingCameraMode = -1;
            worldPrewarming = false;
            transitionStartNanos = 0;
            return;
        }

        long now = System.nanoTime();
        boolean retained = ClientSettings.get("warmWorld");
        WorldFastTrack.poll(worldMirror);
        if (WorldFastTrack.waiting()) {
            worldPrewarming = true;
            return;
        }
        // Nothing is requested, the fast track has no destination and reports "ready", so
        // prewarming stops here.
        if (!entryRequested && WorldFastTrack.destination() == 0L
                && WorldFastTrack.status().equals("ready")) {
            worldPrewarming = false;
            return;
        }
        // Fast-track entry. If enter does not activate the view, for example because permissions
        // fall back to 0, the regular readiness check below still runs.
        if (entryRequested && WorldFastTrack.enter(worldMirror,
                entryPlayer.getX(), entryPlayer.getY(), entryPlayer.getZ() * 2.44949f,
                transitionStartNanos) && entryPlayer.getCurrentSquare() != null) {
            enter();
            if (active) {
                prepareDestinationView();
                return;
            }
        }
        if (entryRequested && worldMirror.entryReady(entryPlayer.getX(), entryPlayer.getY(),
                entryPlayer.getZ() * 2.44949f)) {
            enter();
            return;
        }
        // For ten seconds after a release the mirror is left alone, unless entry is requested.
        if (!entryRequested && lastWorldReleaseNanos != 0L
                && now - lastWorldReleaseNanos < 10_000_000_000L) {
            worldPrewarming = false;
            return;
        }
        // Without the warmWorld setting, or after a failure, an unrequested mirror is closed
        // rather than kept warm.
        if (!entryRequested && (!retained || failed)) {
            worldPrewarming = false;
            if (worldMirror.started()) {
                worldMirror.close();
                lastWorldReleaseNanos = 0L;
            }
            return;
        }
        // A mirror that was never released and needs no trim is only warmed when WarmWorld reports
        // spare memory.
        if (!entryRequested && lastWorldReleaseNanos == 0L
                && !worldMirror.needsTrim()
                && !WarmWorld.memoryAvailable()) {
            worldPrewarming = false;
            return;
        }

        worldPrewarming = true;
        if (now < nextWorldSyncNanos) return;
        // A requested entry updates every 16 ms with the larger 2,000,000 budget argument;
        // background prewarm runs every 100 ms with 750,000, the same pair enqueue gives the
        // upload step.
        nextWorldSyncNanos = now + (entryRequested ? 16_000_000L : 100_000_000L);
        float x = entryPlayer.getX();
        float y = entryPlayer.getY();
        float z = entryPlayer.getZ() * 2.44949f;
        worldMirror.refresh(x, y, z);
        worldMirror.update(x, y, z, true, entryRequested
                ? 2_000_000L : 750_000L);
        lastWorldReleaseNanos = 0L;
        if (entryRequested && worldMirror.entryReady(x, y, z)) enter();
    }

    /**
     * Ends every session, closes the mirror and forgets the cell. GPU-side resources are released
     * on the render context only if no new view or prewarm has started by the time that task runs.
     */
    public static void leaveWorld() {
        WorldLoading.left();
        WorldFastTrack.close();
        FarWorldBridge.endSession();
        ScenarioDiagnostics.stop("left world");
        entryRequested = false;
        pendingCameraMode = -1;
        worldPrewarming = false;
        exit();
        worldMirror.close();
        TreeDebug.clear();
        currentCell = null;
        nextWorldSyncNanos = 0L;
        lastWorldReleaseNanos = 0L;
        RenderThread.invokeOnRenderContext(() -> {
            if (active || worldPrewarming) return;
            TreeGrowth.clear();
            CursorPlacement.releaseResources();
            ModelTexture.retain(null, null);
        });
    }

    /**
     * Aborts if no camera mode is permitted, the player is not eligible or not on a square.
     * Otherwise it snapshots the player's native flags and starts a fresh Controller at the
     * player's position.
     */
    private static void enter() {
        normalizeViewPermissions();
        if (ViewPermissions.fallback(pendingCameraMode != -1
                ? pendingCameraMode : PlayerControls.selected().code()) == 0) return;
        IsoPlayer p = IsoPlayer.getInstance();
        if (!isEligiblePlayer(p)) return;
        if (!Core.getInstance().getVersion().startsWith("42.21.0")) return;
        if (p.getCurrentSquare() == null) return;

        player = p;
        deathView = false;
        savedBlockMovement = p.isBlockMovement();
        savedIgnoreContextKey = p.isIgnoreContextKey();
        failed = false;
        controller = new Controller();
        controller.x = p.getX();
        controller.y = p.getY();
        controller.z = p.getZ() * 2.44949f;
        // Initial yaw follows the player's forward direction, so the view starts facing where the
        // character faces.
        controller.yaw = (float) Math.atan2(p.getForwardDirection().y, p.getForwardDirection().x);
        controller.pitch = 0f;
        controller.vz = 0f;
        aimAmount = 0f;
        recoverSeconds = 0f;
        idleSeconds = 0f;
        moveAmount = 0f;
        adsActive = false;
        targetDueNanos = 0;
        lastHitNanos = 0;
        currentTarget = null;
        cachedAimPoint = null;
        cachedAimNanos = 0;
        ShotEffects.clear();
        lastEquipped = null;
        Traversal.clear();
        NativeInteraction.clear();
        savePosition();
        // The mirror must match the current cell before the refresh at the new position.
        syncWorld();
        FarWorldBridge.beginSession(p.getX(), p.getY());
        worldMirror.refresh(controller.x, controller.y, controller.z);
        entryRequested = false;
        worldPrewarming = false;
        lastWorldReleaseNanos = 0L;
        // The pending mode is used once here and cleared, so a later entry starts from the
        // selected controls.
        Camera.bind(p, pendingCameraMode);
        pendingCameraMode = -1;
        Input.stance(p.isSneaking());
        NativeAvatar.acquire(p, controller);
        positionAdopted = false;
        Renderer.resetTiming();
        failed = false;
        // active becomes true only after the avatar is acquired and the render timing is reset.
        active = true;
        uiFocused = false;
        interactionUiKind = InteractionUiKind.NONE;
        contextElement = null;
        ObjectHighlight.clear();
        focusState.reset();
        mapVisible = false;
        lastInputNanos = System.nanoTime();
        refreshDueNanos = 0;
        p.resetEquippedHandsModels();
        LookState.reset(controller.yaw, controller.pitch);
        Vehicles.reset();
        vehicleUiVisible = false;
        Vehicles.update(p, controller);
        RetainedRender.enter();
        if (TopDown.selected()) TopDown.enter(controller, p);
        // If settings are open, entry starts with UI focus and no pointer grab.
        uiFocused = settingsOpen;
        Input.quarantine();
        Input.grab(!settingsOpen);
        // First and third person suppress the native context key; top-down keeps the player's
        // saved setting.
        p.setIgnoreContextKey(TopDown.active() ? savedIgnoreContextKey : true);
        Input.refreshBindings();
        notifyMode(p, "enter");
        System.out.println("[pz3d] Enter "
                + controller.x + "," + controller.y + "," + controller.z);
        WorldFastTrack.phase("entered");
        transitionStartNanos = 0;
    }

    /**
     * transitionStartNanos is set only for the span of releaseScene, so transitionMillis reports
     * during teardown and goes back to -1 afterwards even on error.
     */
    public static void exit() {
        FarWorldBridge.endSession();
        if (!placementCameraScripted) ScenarioDiagnostics.stop("3D disabled");
        transitionStartNanos = System.nanoTime();
        entryRequested = false;
        try { releaseScene(); } finally { transitionStartNanos = 0; }
    }

    /**
     * Tears down every view feature. When no view ever started, it only releases the pointer and
     * the actor models.
     */
    private static void releaseScene() {
        FreeCamera.leave();
        if (active && TopDown.selected()) TopDown.leave(player);
        LightingExperiment.reset();
        AuthorScene.close();
        DeviceCaptions.clear();
        deathView = false;
        Camera.clearScene();
        Input.mapTick(false, true);
        Input.vehicleTick(false, true);
        vehicleUiVisible = false;
        WorldDrops.reset();
        if (!active && player == null) {
            Input.grab(false);
            ZombieModels.release();
            AnimalModels.release();
            HumanModels.release();
            return;
        }

        // A vehicle may own motion away from the controller, so the exit position comes from the
        // native player.
        if (Vehicles.ownsMotion(player) && player != null) {
            exitX = player.getX();
            exitY = player.getY();
            exitZ = player.getZ() * 2.44949f;
        }
        active = false;
        uiFocused = false;
        interactionUiKind = InteractionUiKind.NONE;
        contextElement = null;
        ObjectHighlight.clear();
        Input.grab(false);
        Input.quarantine();
        RetainedRender.leave();
        FrameLease.drain();
        lastWorldReleaseNanos = System.nanoTime();
        worldPrewarming = false;
        entryRequested = false;
        if (player != null) player.resetEquippedHandsModels();
        ShotEffects.clear();
        currentTarget = null;
        aimAmount = 0f;
        adsActive = false;
        if (Traversal.active() && player != null) {
            exitX = player.getX();
            exitY = player.getY();
            exitZ = player.getZ() * 2.44949f;
        }
        Traversal.clear();
        NativeInteraction.clear();
        IsoPlayer oldPlayer = player;
        player = null;
        // The nested finally blocks release the model caches and restore the saved player flags
        // even if avatar release throws. fail records such an error.
        try {
            try {
                Renderer.clearDeaths();
                Corpses.clear();
            } finally {
                NativeAvatar.release();
            }
        } catch (Throwable error) {
            fail("release avatar", error);
        } finally {
            try {
                ZombieModels.release();
                AnimalModels.release();
                HumanModels.release();
            } finally {
                if (oldPlayer != null) {
                    oldPlayer.setBlockMovement(savedBlockMovement);
                    oldPlayer.setIgnoreContextKey(savedIgnoreContextKey);
                }
            }
        }
        if (oldPlayer != null) {
            notifyMode(oldPlayer, "exit");
            // Ticks the native sound listener once after exit, when it is a SoundListener.
            if (oldPlayer.soundListener instanceof SoundListener) oldPlayer.soundListener.tick();
            System.out.println("[pz3d] Exit state="
                    + (oldPlayer.getCurrentState() == null ? "none"
                    : oldPlayer.getCurrentState().getClass().getSimpleName())
                    + " blockMovement=" + oldPlayer.isBlockMovement()
                    + " loading=" + oldPlayer.getVariableString("isLoading")
                    + " inputGuardMs=200");
        }
        System.out.println("[pz3d] Exit; native input restored.");
        Vehicles.reset();
    }

    /**
     * One pass per host update. It retires leases and polls assets first, then runs the phases in
     * order: hover, input, permissions and exit checks, UI, world refresh, movement, actors,
     * avatar, targeting and diagnostics. Any error calls fail and leaves the world.
     */
    public static void tick() {
        long iteration = Telemetry.start();
        FrameTrace.begin(2, iteration, Telemetry.cpuNanos());
        FrameLease.drain();
        long stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_RETIRE, iteration);
        VisualPacks.poll();
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_ASSETS, stageStarted);
        try {
        // Catches a menu closed without a close callback, so UI state does not stay stuck.
        if (contextElement != null && !contextElement.isVisible()) pointerContextClosed(contextElement);
        motionPredicted = false;
        // The hovered choice is computed once and shared by the menu target, the carry target and
        // the Lua hover event.
        Interaction.Choice menuChoice = active && (capture() || nativeControls())
                ? currentChoice() : null;
        Input.menuTarget = TopDown.active() ? null : menuChoice;
        NativeInteraction.carryingTarget(active ? player : null, menuChoice);
        if (active) {
            IsoObject hovered = menuChoice == null ? null : menuChoice.object();
            if (TopDown.active()) ObjectHighlight.point(null);
            LuaEventManager.triggerEvent("OnPZ3DInteractionInput", player, hovered,
                    menuChoice == null ? null : menuChoice.container(), "hover", 0,
                    menuChoice != null && menuChoice.curtain());
        }
        // The input sample is consumed exactly once per tick.
        Input.Sample sample = Input.consume();
        normalizeViewPermissions();
        if (Input.exitRequested() || failed && active) {
            exit();
            return;
        }
        if (sample.toggle()) toggle();
        if (!active) {
            // The perspective key also starts entry while inactive, unless the same sample already
            // toggled.
            if (!sample.toggle() && (sample.actions() & Input.PERSPECTIVE) != 0) togglePerspective();
            aimWeapon = null;
            pollWorldEntry();
            return;
        }
        // The player changed after a death and the new one is eligible. The view exits and
        // re-enters in the old mode or its fallback.
        if (player != null && (deathView || player.isDead())
                && player != IsoPlayer.getInstance() && isEligiblePlayer(IsoPlayer.getInstance())) {
            int restoreMode = cameraMode();
            exit();
            cameraMode(ViewPermissions.fallback(restoreMode));
            return;
        }
        // A living player swapped out, a server build or a changed cell leaves the world entirely.
        if (player == null || !deathView && !player.isDead() && player != IsoPlayer.getInstance() || GameServer.server
                || IsoWorld.instance.currentCell == null || IsoWorld.instance.currentCell != currentCell) {
            leaveWorld();
            return;
        }
        if (deathView || player.isDead()) {
            FreeCamera.leave();
            AuthorScene.close();
            deathTick();
            return;
        }
        if (AuthorScene.active()) {
            if (FreeCamera.active()) leaveFreeCamera();
            AuthorTools.poll();
            ModelCards.poll();
            AuthorScene.tick();
            lastInputNanos = System.nanoTime();
            return;
        }

        // Free camera exists only in debug builds and is dropped once debug is off.
        if (FreeCamera.active() && !Core.debug) leaveFreeCamera();
        if ((sample.actions() & Input.FREE_CAMERA) != 0 && Core.debug
                && controlAccess().actions) {
            if (FreeCamera.active()) leaveFreeCamera();
            else if (!Traversal.active() && !NativeInteraction.ownsMotion(player)) {
                Camera.View released = Camera.view(controller);
                resetSights();
                NativeCombat.release();
                FreeCamera.enter(released);
                Input.freeCameraChanged();
                VehicleControllers.sync();
                player.setBlockMovement(true);
                player.setIgnoreContextKey(true);
                notifyMode(player, "perspective");
                RetainedRender.perspectiveChanged();
            }
            // The sample is neutralised so the free-camera key press cannot also move, use or
            // fire.
            sample = new Input.Sample(sample.focused(), false, false, false, 0, 0,
                    false, false, false, false, false, 0, 0);
        }
        InventoryItem weapon = player.getPrimaryHandItem();
        aimWeapon = hasSights(weapon) ? weapon : null;
        if (!FreeCamera.active() && (sample.actions() & Input.PERSPECTIVE) != 0
                && controlAccess().actions) togglePerspective();
        if (!TopDown.active()) {
            Input.timeControls(sample.actions());
            Input.mapTick(sample.focused(), FreeCamera.active() || sample.escape() || sample.toggle());
            Input.vehicleTick(sample.focused(), FreeCamera.active() || sample.escape()
                    || sample.toggle() || mapVisible);
            Input.nativeTick(sample.focused(), sample.escape() || sample.toggle() || mapVisible);
        }

        // Escape closes the topmost layer first: placement, then menu, settings and map. With none
        // open, it focuses UI and asks Lua to pause.
        if (sample.escape()) {
            if (CursorPlacement.active()) notifyMode(player, "placementCancel");
            else if (menuOpen) notifyMode(player, "pause");
            else if (settingsOpen) notifyMode(player, "settingsClose");
            else if (mapVisible) notifyMode(player, "closeMap");
            else {
                applyUi(true);
                notifyMode(player, "pause");
            }
        }

        // Focus is also forced while settings, the map or the vehicle UI are open.
        applyUi(settingsOpen || mapVisible || vehicleUiVisible || focusState.update(
                sample.focused(), menuOpen || GameTime.isGamePaused(), sample.ui()));
        // Up and down add +1 and -1, so pressing both leaves the camera unchanged.
        if (Input.vehicleCameraInput() && sample.focused() && !sample.escape()
                && !sample.toggle()) {
            VehicleCamera.adjust(((sample.actions() & Input.VEHICLE_CAMERA_UP) != 0 ? 1 : 0)
                    - ((sample.actions() & Input.VEHICLE_CAMERA_DOWN) != 0 ? 1 : 0));
        }

        long sampledAt = System.nanoTime();
        long elapsedNanos = sampledAt - lastInputNanos;
        // The step is capped at 0.05 s, so after a 200 ms stall everything advances 0.05 s instead
        // of jumping.
        double deltaSeconds = Math.min(0.05, elapsedNanos * 1e-9);
        lastInputNanos = sampledAt;
        WorldDrops.tick(deltaSeconds, GameTime.isGamePaused());
        Vehicles.update(player, controller);
        float previousRootX = controller.x;
        float previousRootY = controller.y;
        float previousRootZ = controller.z;
        // A server relocation resets aim, forces a refresh and teleports the fast track to the
        // corrected position.
        boolean serverCorrection = NativeMovement.followRelocated(player, controller);
        if (serverCorrection) {
            refreshDueNanos = 0;
            aimAmount = 0;
            WorldFastTrack.teleport(worldMirror, controller.x, controller.y, controller.z);
        }
        Camera.track(controller, player.isTurning() || player.isTurningAround()
                || player.isTurning90() || player.shouldBeTurning(),
                sample.forward() != 0 || sample.strafe() != 0
                        || player.isPathing() || player.isAutoWalk(),
                Camera.thirdView() && !TopDown.active() && controller.grounded
                        && !Traversal.active() && !Vehicles.ownsMotion(player), deltaSeconds);
        positionAdopted = false;
        if (!TopDown.active()) {
            // Eye lift decays by 4 per second and never goes below 0.
            if (!Traversal.active()) controller.eyeLift = Math.max(0f, controller.eyeLift
                    - (float) deltaSeconds * 4f);
            Traversal.observeContextAction(player, controller, worldMirror);
            // Native movement stays blocked while the 3D view refuses movement input, unless a
            // traversal, a native interaction or the vehicle UI needs the player to move.
            if (!Vehicles.ownsMotion(player)) player.setBlockMovement(savedBlockMovement
                    || (!movementInput() && !Traversal.active() && !NativeInteraction.ownsMotion(player) && !vehicleUiVisible));
            if (Traversal.active()) Traversal.update(player, controller, worldMirror);
        }
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_INPUT, stageStarted);
        // Refreshes at most every 250 ms and never during a traversal, so the scene cannot change
        // under a climb.
        if (sampledAt >= refreshDueNanos && !Traversal.active()) {
            worldMirror.refresh(controller.x, controller.y, controller.z);
            Input.refreshBindings();
            refreshDueNanos = sampledAt + 250_000_000L;
        }
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_REFRESH, stageStarted);
        worldMirror.update(controller.x, controller.y, controller.z);
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_WORLD, stageStarted);
        // Combat needs combat access, no free camera, traversal or native interaction, and either
        // no vehicle owning motion or a vehicle seat that allows combat.
        boolean combatAvailable = !FreeCamera.active() && controlAccess().combat
                && !Traversal.active() && !NativeInteraction.ownsMotion(player)
                && (!Vehicles.ownsMotion(player) || VehicleCombat.seated(player));
        boolean wantsAds = combatAvailable && (Input.adsFor(weapon)
                || ScenarioDiagnostics.adsFor(weapon)) && wantsAim(sample, weapon);
        if (adsActive != wantsAds) {
            // Each change of aim-down-sights resets the camera aim and tells the retained render
            // the perspective changed.
            adsActive = wantsAds; Camera.resetAim();
            RetainedRender.perspectiveChanged();
        }
        boolean sprinting = player.isRunning() || player.isSprinting();
        // The aim blend rises 7 per second only once above 0.1 or with the avatar ready to fire,
        // falls 10 per second otherwise, and is clamped to [0, 1]. From 0 with fire ready, a 0.05
        // s step gives 0.35.
        aimAmount = Math.max(0f, Math.min(1f, aimAmount + (float) deltaSeconds
                * (wantsAds && (aimAmount > 0.1f || NativeAvatar.fireReady(controller)) ? 7f : -10f)));
        Camera.scene(worldMirror.scene());
        float deltaX = controller.x - previousRootX;
        float deltaY = controller.y - previousRootY;
        // In top-down mode the look state drives the angles even when movement input is blocked.
        if (TopDown.active()) {
            LookState.View look = LookState.get();
            controller.yaw = look.yaw();
            controller.pitch = look.pitch();
        }
        if (movementInput() && !TopDown.active()) {
            // Stick magnitude is capped at 1 and sprinting multiplies it by 1.6.
            moveAmount = Math.min(1f, (float) Math.hypot(sample.forward(), sample.strafe()))
                    * (sprinting ? 1.6f : 1f);
            sneaking = player.isSneaking();
            Input.stance(sneaking);
            idleSeconds = moveAmount > 0f ? 0f : Math.min(1f, idleSeconds + (float) deltaSeconds);
            recoverSeconds = Math.max(0f, recoverSeconds - (float) deltaSeconds * 1.8f);
            LookState.sensitivity(0.0021f * ViewMath.lookScale(fieldOfView()));
            LookState.View look = LookState.get();
            controller.yaw = look.yaw();
            controller.pitch = look.pitch();
            // The HOLD_USE bit and the use flag both count as "use". A vehicle or native interaction
            // that owns motion gets it before the free-roam branch below.
            if (Vehicles.ownsMotion(player)
                    && (sample.use() || (sample.actions() & Input.HOLD_USE) != 0))
                Vehicles.use(player);
            // Use goes to the native interaction that owns motion, with the hold bit deciding a
            // long use.
            if (NativeInteraction.ownsMotion(player)
                    && (sample.use() || (sample.actions() & Input.HOLD_USE) != 0))
                useInteraction((sample.actions() & Input.HOLD_USE) != 0);
            // While dragging a corpse, clicks still reach the handlers.
            if (NativeInteraction.ownsMotion(player) && player.isDraggingCorpse()) {
                if ((sample.actions() & Input.WORLD_CLICK) != 0) handleLeftClick();
                if ((sample.actions() & Input.WORLD_CONTEXT) != 0) handleRightClick();
                if ((sample.actions() & Input.WORLD_MIDDLE) != 0) handleMiddleClick();
            }
            if (!Traversal.active() && !NativeInteraction.ownsMotion(player) && !Vehicles.ownsMotion(player)) {
                if (deltaX != 0 || deltaY != 0) {
                    heading = (float) Math.atan2(deltaY, deltaX);
                }
                // Speed is horizontal displacement over the real step. Moving 0.1 units in 16 ms
                // gives 6.25 per second.
                speed = elapsedNanos > 0
                        ? (float) (Math.hypot(deltaX, deltaY) / (elapsedNanos * 1e-9)) : 0f;
                motionNanos = System.nanoTime();
                // Prediction is allowed only for an ordinary step: no server correction, 0 to 150
                // ms elapsed, under 0.75 units horizontally and under 0.05 in height.
                motionPredicted = !serverCorrection && elapsedNanos > 0
                        && elapsedNanos < 150_000_000L && Math.hypot(deltaX, deltaY) < 0.75
                        && Math.abs(controller.z - previousRootZ) < 0.05f;
                savePosition();
                if (sample.use() || (sample.actions() & Input.HOLD_USE) != 0)
                    useInteraction((sample.actions() & Input.HOLD_USE) != 0);
                if ((sample.actions() & Input.WORLD_CLICK) != 0) handleLeftClick();
                if ((sample.actions() & Input.WORLD_CONTEXT) != 0) handleRightClick();
                if ((sample.actions() & Input.WORLD_MIDDLE) != 0) handleMiddleClick();
                if (controlAccess().actions && !Traversal.active()
                        && !NativeInteraction.ownsMotion(player) && !Vehicles.ownsMotion(player)) {
                    // Bit 0x4000 triggers a callout, and 0x400 and 0x10000 request avatar actions
                    // 3 and 4.
                    if ((sample.actions() & 0x4000) != 0) player.Callout(true);
                    if ((sample.actions() & 0x400) != 0) NativeAvatar.request(3);
                    if ((sample.actions() & 0x10000) != 0) NativeAvatar.request(4);
                    // The low ten bits map to Lua actions: bit 0 is "reload", bit 1 is "rack", and
                    // bits 2 to 9 are "slot" with the value action - 1, so bit 3 sends slot 2.
                    for (int action = 0; action < 10; action++) if ((sample.actions() & 1 << action) != 0) LuaEventManager.triggerEvent(
                            "OnPZ3DAction", player, action == 0 ? "reload" : action == 1 ? "rack" : "slot", (double)(action - 1));
                }
            }
        }
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_MOVEMENT, stageStarted);
        long actorStarted = Telemetry.start();
        ZombieModels.update(controller.x, controller.y, controller.z);
        AnimalModels.update(controller.x, controller.y, controller.z);
        HumanModels.update(controller.x, controller.y, controller.z);
        Telemetry.time(Telemetry.Stage.ZOMBIES, actorStarted);
        actorStarted = Telemetry.start();
        Corpses.settle();
        Telemetry.time(Telemetry.Stage.CORPSES, actorStarted);
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_ACTORS, stageStarted);
        // Logs each change of the primary hand item once.
        if (lastEquipped != player.getPrimaryHandItem()) {
            lastEquipped = player.getPrimaryHandItem();
            System.out.println("[pz3d] Equipped primary="
                    + (lastEquipped == null ? "none" : lastEquipped.getFullType() + "#" + lastEquipped.getID())
                    + ", handModel=" + (player.primaryHandModel != null));
        }
        player.checkUpdateModelTextures();
        NativeAvatar.intent(sample, deltaX, deltaY);
        if (!FreeCamera.active() && controlAccess().look && !TopDown.active()
                && Camera.thirdView() && !Vehicles.ownsMotion(player) && !Traversal.active()) {
            Camera.followMotion(controller.yaw, deltaX, deltaY,
                    sample.aim() || NativeAvatar.cameraAttack(),
                    sample.forward() != 0 || sample.strafe() != 0
                            || player.getPath2() != null || player.isAutoWalk(),
                    deltaSeconds);
        }
        NativeAvatar.updateEye(deltaSeconds);
        // Fire is sent to Lua only under the same combat rules as aim-down-sights.
        if (sample.fire() && Input.attackCombat() && controlAccess().combat
                && !Traversal.active() && !NativeInteraction.ownsMotion(player)
                && (!Vehicles.ownsMotion(player) || VehicleCombat.seated(player))) {
            LuaEventManager.triggerEvent("OnPZ3DAction", player, "fire", 0d);
        }

        savePosition();
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_AVATAR, stageStarted);
        // Targeting runs every 33 ms while the pointer is captured. Otherwise the target is
        // cleared and the deadline reset, so the next captured tick targets at once.
        if (!FreeCamera.active() && capture() && !Traversal.active()
                && !Vehicles.ownsMotion(player)) {
            if (sampledAt >= targetDueNanos) {
                long started = Telemetry.start();
                long allocations = Telemetry.allocatedBytes();
                long cpu = Telemetry.cpuNanos();
                currentTarget = Targeting.pointed(player, controller, worldMirror);
                targetDueNanos = sampledAt + 33_000_000L;
                Telemetry.time(Telemetry.Stage.TARGETING, started);
                Telemetry.allocation(Telemetry.Stage.TARGETING, allocations);
                Telemetry.cpuTime(Telemetry.Stage.TARGETING, cpu);
            }
        } else {
            currentTarget = null;
            targetDueNanos = 0;
        }
        stageStarted = Telemetry.checkpoint(Telemetry.Stage.TICK_TARGET, stageStarted);
        // Prints one stats line every ten seconds while telemetry is on.
        if (Telemetry.enabled && sampledAt >= telemetryDueNanos) {
            telemetryDueNanos = sampledAt + 10_000_000_000L;
            System.out.println("[pz3d] " + stats()
                    + " position=" + controller.x + "," + controller.y + "," + controller.z
                    + " " + NativeAvatar.describe());
        }
        Diagnostics.capture(worldMirror);
        if (ScenarioDiagnostics.active()) ScenarioDiagnostics.gameGauges(worldMirror);
        Telemetry.time(Telemetry.Stage.TICK_REPORT, stageStarted);
        } catch (Throwable error) {
            fail("tick", error);
            leaveWorld();
        } finally {
            // Tick time is recorded only while still active, but the frame trace and capture
            // budget always close.
            if (active) Telemetry.time(Telemetry.Stage.TICK, iteration);
            FrameTrace.end(Telemetry.start(), Telemetry.cpuNanos());
            if (!active) Diagnostics.capture(worldMirror);
            WorldCaptureBudget.end();
        }
    }

    /**
     * Restores movement and the context-key state for the current perspective, then tells Lua and
     * the renderer.
     */
    private static void leaveFreeCamera() {
        FreeCamera.leave();
        Input.freeCameraChanged();
        VehicleControllers.sync();
        if (player != null) {
            player.setBlockMovement(savedBlockMovement);
            player.setIgnoreContextKey(TopDown.active() ? savedIgnoreContextKey : true);
            notifyMode(player, "perspective");
        }
        RetainedRender.perspectiveChanged();
    }

    /**
     * Keeps the mirror and actors updating around the fixed controller after death, refreshing
     * every 250 ms.
     */
    private static void deathTick() {
        if (!deathView) beginDeathView();
        long sampledAt = System.nanoTime();
        lastInputNanos = sampledAt;
        if (sampledAt >= refreshDueNanos) {
            worldMirror.refresh(controller.x, controller.y, controller.z);
            refreshDueNanos = sampledAt + 250_000_000L;
        }
        worldMirror.update(controller.x, controller.y, controller.z);
        Camera.scene(worldMirror.scene());
        ZombieModels.update(controller.x, controller.y, controller.z);
        AnimalModels.update(controller.x, controller.y, controller.z);
        HumanModels.update(controller.x, controller.y, controller.z);
        Corpses.settle();
    }

    /**
     * Clears all motion, aim and overlays, releases the avatar, restores the player's flags and
     * hands focus to the UI. Lua receives "exit" even though the view stays active.
     */
    static void beginDeathView() {
        deathView = true;
        recoverSeconds = 0f;
        moveAmount = 0f;
        aimAmount = 0f;
        adsActive = false;
        currentTarget = null;
        motionPredicted = false;
        Input.mapTick(false, true);
        Input.vehicleTick(false, true);
        Input.nativeTick(false, true);
        Traversal.clear();
        NativeInteraction.clear();
        WorldDrops.reset();
        NativeAvatar.release();
        Vehicles.reset();
        vehicleUiVisible = false;
        mapVisible = false;
        player.setBlockMovement(savedBlockMovement);
        player.setIgnoreContextKey(savedIgnoreContextKey);
        uiFocused = true;
        Input.grab(false);
        Input.quarantine();
        notifyMode(player, "exit");
    }

    /**
     * Timing and native perf run only while telemetry is on in game. Otherwise the zero start
     * makes logicEnd a no-op.
     */
    public static void logicBegin() {
        logicStartNanos = Telemetry.enabled && GameWindow.isIngameState()
                ? System.nanoTime() : 0L;
        if (logicStartNanos != 0L) NativePerf.frameBegin();
    }

    public static void logicEnd() {
        if (logicStartNanos != 0L) {
            Telemetry.time(Telemetry.Stage.HOST_LOGIC, logicStartNanos);
            NativePerf.frameEnd();
            logicStartNanos = 0L;
        }
    }

    /**
     * Exit position always follows the controller unless a vehicle or traversal overrides it at
     * exit.
     */
    private static void savePosition() {
        exitX = controller.x;
        exitY = controller.y;
        exitZ = controller.z;
    }

    /**
     * Lua receives enter, exit, ui, resume, settings, pause and the other mode strings through
     * this one event.
     */
    private static void notifyMode(IsoPlayer target, String state) {
        LuaEventManager.triggerEvent("OnPZ3DMode", target, state);
    }

    /**
     * A controls change clears traversal, interaction and overlays, then snaps the controller back
     * to the player so the new perspective starts where the character is.
     */
    static void perspectiveControlsChanged() {
        if (!active || player == null) return;
        Traversal.clear();
        NativeInteraction.clear();
        focusState.reset();
        uiFocused = settingsOpen;
        mapVisible = false;
        vehicleUiVisible = false;
        player.setBlockMovement(savedBlockMovement);
        player.setIgnoreContextKey(TopDown.active() ? savedIgnoreContextKey : true);
        Input.grab(!settingsOpen);
        controller.x = player.getX();
        controller.y = player.getY();
        controller.z = player.getZ() * 2.44949f;
        controller.vz = 0f;
        motionPredicted = false;
        savePosition();
        notifyMode(player, "perspective");
    }

    /**
     * Death view and the menu always force focus. Losing focus drops any menu kind. A repeated
     * state returns early, so grab, quarantine and the event fire only on a real change.
     */
    private static void applyUi(boolean focused) {
        focused = focused || deathView || menuOpen;
        if (!focused) interactionUiKind = InteractionUiKind.NONE;
        if (uiFocused == focused) return;
        uiFocused = focused;
        Input.quarantine();
        Input.grab(!uiFocused);
        if (player != null) notifyMode(player, uiFocused ? "ui" : "resume");
    }

    /**
     * Ignores use while a native interaction owns motion, unless the player is grappling. In
     * combat the quick action comes first, and without sights a short tap falls back to the native
     * action.
     */
    private static void useInteraction(boolean hold) {
        if (NativeInteraction.ownsMotion(player) && !player.isGrappling()) return;
        Interaction.Choice choice = Interaction.choose(player, controller, worldMirror);
        if (combatInteraction()) {
            if (Interaction.combatQuick(player, controller, choice, hold))
                refreshDueNanos = 0;
            else if (!sightsActive() && !hold && choice != null)
                NativeInteraction.perform(player, choice.object(), false);
            return;
        }
        if (player.isGrappling()) {
            NativeInteraction.perform(player, choice == null ? null : choice.object(), hold);
            return;
        }
        // Edges that are not doors or windows are crossed through the native fence action.
        boolean fenceEdge = choice != null && choice.edge() != null
                && !(choice.object() instanceof IsoWindow)
                && !(choice.object() instanceof IsoWindowFrame)
                && !(choice.object() instanceof IsoDoor)
                && !(choice.object() instanceof IsoThumpable thumpable && (thumpable.isDoor() || thumpable.isWindow()));
        // Empty aim or a fence edge tries the native fence action first, and success cancels the
        // aim blend.
        if ((choice == null || fenceEdge) && NativeFence.use(player, hold)) {
            aimAmount = 0f;
            return;
        }
        // A fence edge never falls through to the generic paths when the fence action did not
        // start.
        if (fenceEdge) return;
        if (choice == null) {
            Vehicles.use(player);
            return;
        }
        // Holding on a corpse starts the native hold action.
        if (hold && choice.object() instanceof IsoDeadBody) {
            NativeInteraction.perform(player, choice.object(), true);
            return;
        }
        // A hold on an edge with a hold label climbs when traversal allows it.
        if (hold && choice.edge() != null && !choice.hold().isEmpty()
                && Traversal.climb(player, controller, choice.edge())) {
            aimAmount = 0f;
            return;
        }
        if (choice.tap().isEmpty()) return;
        // A handled quick action forces a refresh so the changed object shows.
        if (Interaction.quick(player, controller, choice)) {
            refreshDueNanos = 0;
            return;
        }
        ItemContainer container = choice.container();
        // Loot taps open the container overlay in Lua instead of the native action.
        if (container != null && "IGUI_Controller_Loot".equals(choice.tap())) {
            focusState.openOverlay();
            applyUi(true);
            LuaEventManager.triggerEvent("OnPZ3DContainer", player, container);
        } else {
            NativeInteraction.perform(player, choice.object(), hold);
        }
    }


    public static boolean requestFire() {
        return NativeAvatar.request(1);
    }
    public static boolean meleeAttack() { return NativeAvatar.request(2); }

    /**
     * Only swings by the owned avatar count. Ranged swings stamp the shot time used by recoil, and
     * every swing forces a refresh.
     */
    public static void combatSwing(IsoGameCharacter source, HandWeapon weapon) {
        if (!NativeAvatar.owns(source)) return;
        if (weapon != null && weapon.isRanged()) lastShotNanos = System.nanoTime();
        refreshDueNanos = 0;
    }

    /**
     * Marks a hit for hitFeedback when the owned avatar is the hit character.
     */
    public static void combatHit(IsoGameCharacter target) {
        if (NativeAvatar.owns(target)) {
            lastHitNanos = System.nanoTime();
            lastHitCritical = false;
        }
    }

    static void refreshWorld() { refreshDueNanos = 0; }

    /**
     * Forces a refresh only while active, so the new corpse is mirrored.
     */
    public static void corpseSpawned() {
        if (active) refreshDueNanos = 0;
    }

    /**
     * Captions are cleared when inactive or failed, and nothing is drawn after a failure. While
     * prewarming, an upload step is queued; an active view queues a frame instead.
     */
    public static void enqueue() {
        if (!active || failed) DeviceCaptions.clear();
        if (failed) return;
        if (!active) {
            if (worldPrewarming) {
                SceneUpload uploads = worldMirror.uploads();
                WorldMirror.Scene scene = worldMirror.scene();
                // The drawer runs later on the render side. It re-checks active and
                // worldPrewarming because entry may have started by then, and it binds the scene
                // and uploads from this moment.
                SpriteRenderer.instance.drawGeneric(
                    new TextureDraw.GenericDrawer() {
                        public void render() {
                            if (active || !worldPrewarming) return;
                            long started = System.nanoTime();
                            try {
                                uploads.step(scene, entryRequested
                                        ? 2_000_000L : 750_000L, 524_288);
                                StreamFade.prewarmed(uploads.current(scene));
                            } catch (Throwable error) { fail("world prewarm", error); }
                            finally { Telemetry.time(Telemetry.Stage.SCENE_TRANSFER, started); }
                        }
                        public void postRender() {}
                    });
            }
            return;
        }
        try {
            SpriteRenderer.instance.drawGeneric(new Renderer.Frame(worldMirror.scene(),
                    controller, player));
        } catch (Throwable error) {
            fail("frame", error);
        }
    }

    /**
     * Prints the trace only for the first failure. Every call still latches failed, cancels entry
     * and releases the pointer, and an active view takes UI focus directly, without a mode event.
     */
    public static void fail(String stage, Throwable error) {
        if (!failed) {
            System.err.println("[pz3d] Failure in " + stage);
            error.printStackTrace();
        }
        failed = true;
        entryRequested = false;
        transitionStartNanos = 0;
        if (active) uiFocused = true;
        Input.grab(false);
        Input.quarantine();
    }

    /**
     * Private so the class is only used through its static members.
     */
    private Main() {}
}
