/*
 * Drives a replacement loading screen on top of the engine's GameLoadingState by reading and
 * writing that class's private fields through reflection. begin resets all state and takes
 * ownership only when Main reports ready. Once native map construction is seen as done, each
 * update call clears the engine's done flag, runs the catalog and resource preparation, polls the
 * fast-track status and scene readiness, and sets done back to true exactly once. Engine-side
 * errors drop ownership, and Java failures are raised through the engine's unexpectedError flag.
 * beforeRender and afterRender bracket each frame to swap the intro timer, stage and client
 * loading string in and out, while draw paints progress text for non-client games.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import zombie.GameWindow;
import zombie.core.Core;
import zombie.core.Translator;
import zombie.gameStates.GameLoadingState;
import zombie.network.GameClient;
import zombie.ui.TextManager;
import zombie.ui.UIFont;

/**
 * Owns only the loading screen. Native loading is held until Java preparation
 * reports ready; meanwhile Java reports its preparation phase.
 */
public final class WorldLoading {

    /**
     * Handles to private GameLoadingState fields. done, unexpectedError and newGame are accessed
     * as statics with a null receiver, while time and stage are accessed per instance. A missing
     * field throws ExceptionInInitializerError, so the class fails to load.
     */
    private static final Field doneField = field("done");
    private static final Field unexpectedErrorField = field("unexpectedError");
    private static final Field newGameField = field("newGame");
    private static final Field timeField = field("time");
    private static final Field stageField = field("stage");

    /**
     * Null means nothing is owned; update, active and the render hooks all compare against this
     * before doing anything.
     */
    private static volatile GameLoadingState us; // loading state this class currently drives
    /**
     * Set once native map construction is seen as finished; Java preparation waits on it.
     */
    private static volatile boolean nativeReady;
    private static boolean started; // common preparation has been started
    /**
     * Becomes true only after the catalog runnable returns without throwing; catalogStarted
     * exposes it.
     */
    private static boolean catalogPrepared;
    /**
     * True while the fast-track status is ready but the scene is not yet, which switches progress
     * reporting to the Scene phase.
     */
    private static volatile boolean scenePreparingFlag;
    private static long startNanos;
    private static volatile boolean finished; // native entry has been unlocked
    private static float savedTime; // intro timer and stage restored after rendering
    private static int savedStage;
    /**
     * True between wrapIntro and afterRender, while the state's time and stage hold the wrapped
     * display values.
     */
    private static boolean introWrapped;
    /**
     * While true, the engine's loading string holds clientText, and savedLoadingString holds the
     * value it replaced until afterRender.
     */
    private static boolean clientTextActive;
    private static String savedLoadingString;
    private static String clientText;

    /** A new loading state owns us from entry. */
    public static void begin(GameLoadingState state) {
        begin(state, Main.ready());
    }

    static void begin(GameLoadingState state, boolean ready) {
        // Road surfaces are started only for an owned state; when Main is not ready, us stays null
        // and every later hook ignores this state.
        if (ready) RoadSurface.beginWorld();
        WorldFastTrack.close();
        us = ready ? state : null;
        scenePreparingFlag = false;
        catalogPrepared = false;
        // Every per-load flag is cleared so a previous load's unlock or preparation cannot leak
        // into this one.
        finished = started = nativeReady = false;
        Main.closeLoadingScene();
        startNanos = 0L;
        clientTextActive = false;
        introWrapped = false;
        clientText = savedLoadingString = null;
    }

    /** Native map construction opens Java preparation but never native entry. */
    public static void nativeDone() {
        // Ignored when nothing is owned or entry is already unlocked, so a late call cannot
        // re-hold an unlocked load.
        if (us == null || finished) return;
        // Clears the engine's done flag so it does not enter the world before Java preparation
        // finishes.
        writeFlag(doneField, false);
        nativeReady = true;
    }

    /**
     * Runs the Java preparation and unlocks native entry exactly once, when
     * the fast-track status is ready and the scene is prepared.
     */
    public static void update(GameLoadingState state) {
        update(state, Main::prepareLoadingCatalog, Main::prepareLoadingResources,
                WorldFastTrack::status, Main::prepareLoadingScene);
    }

    static void update(GameLoadingState state, Runnable catalog,
                       Runnable resources, Supplier<String> status) {
        // Treats the scene as ready at once, so the unlock depends only on the status reaching
        // ready.
        update(state, catalog, resources, status, () -> true);
    }

    static void update(GameLoadingState state, Runnable catalog,
                       Runnable resources, Supplier<String> status,
                       BooleanSupplier sceneReady) {
        // Calls for a state this class does not own, or after the unlock, do nothing.
        if (us != state || finished) return;
        // Any engine-side failure ends our ownership of the loading state.
        if (readFlag(unexpectedErrorField) || GameLoadingState.worldVersionError
                || GameLoadingState.playerWrongIP || GameWindow.serverDisconnected) {
            WorldFastTrack.close();
            us = null;
            return;
        }
        // Outside client games, a done flag the engine has already set counts as native
        // completion; client games depend on nativeDone being called.
        if (!nativeReady && !GameClient.client && readFlag(doneField)) nativeDone();
        // Preparation also waits while the engine's loader thread is still running.
        if (!nativeReady || (GameLoadingState.loader != null && GameLoadingState.loader.isAlive())) return;

        // Hold native entry until preparation has finished.
        writeFlag(doneField, false);
        try {
            // The catalog runs once per ownership, but resources run on every call until the
            // unlock.
            if (!started) {
                started = true;
                startNanos = System.nanoTime();
                catalog.run();
                catalogPrepared = true;
                System.out.println("[pz3d] Loading screen common preparation started");
            }
            resources.run();
            // An "error:" status is turned into an exception so it takes the same failure path as
            // a thrown preparation step.
            if (status.get().startsWith("error:")) throw new IllegalStateException(status.get());
            // Any other non-ready status returns with done still false, and the next update call
            // tries again.
            if (!status.get().equals("ready")) return;
            // Set before the scene check so progress and ownsDestination see the Scene phase while
            // the scene is still preparing.
            scenePreparingFlag = true;
            if (!sceneReady.getAsBoolean()) return;
            // finished is set before done is written, so later update calls return at the top
            // instead of clearing done again.
            finished = true;
            scenePreparingFlag = false;
            writeFlag(doneField, true);
            // Elapsed time in milliseconds, for example 2,500,000,000 ns gives 2500.0.
            System.out.println("[pz3d] Loading screen scene preparation ready; native entry unlocked loading_screen_ms=" + (System.nanoTime() - startNanos) / 1.0e6);
        } catch (Throwable t) {
            // Scene state is torn down first, so a failure does not leave scenePreparing reporting
            // true.
            scenePreparingFlag = false;
            Main.closeLoadingScene();
            // Report the Java-side failure through the engine's own error flag.
            System.err.println("[pz3d] Loading screen preparation failed: " + t);
            t.printStackTrace();
            WorldFastTrack.close();
            // On its next call, update sees this flag and drops ownership.
            writeFlag(unexpectedErrorField, true);
        }
    }

    static boolean catalogStarted() { return catalogPrepared; }
    /**
     * True only while the scene is preparing, entry is not unlocked and a state is owned; exited
     * and left make it false.
     */
    static boolean scenePreparing() { return scenePreparingFlag && !finished && us != null; }

    static boolean ownsDestination(long destination) {
        // A zero destination never matches, even if the fast track also reports zero.
        return scenePreparing() && destination != 0 && destination == WorldFastTrack.destination();
    }

    private static PreparationProgress progress() {
        // Reports a countless Scene phase while the scene prepares, and otherwise the fast track's
        // own progress.
        return scenePreparing() ? new PreparationProgress("Scene") : WorldFastTrack.progress();
    }

    /**
     * Unlike left, this keeps catalogPrepared, so catalogStarted still reports true afterwards.
     */
    public static void exited() {
        us = null;
        scenePreparingFlag = false;
        Main.closeLoadingScene();
    }

    static void left() {
        us = null;
        scenePreparingFlag = false;
        catalogPrepared = false;
        Main.closeLoadingScene();
    }

    public static void beforeRender(GameLoadingState state) {
        if (!active(state)) return;
        wrapIntro(state);
        // Client games show progress through the engine's loading string; draw skips them.
        if (started && GameClient.client) clientProgressText(progressText(progress()));
    }

    static void clientProgressText(String progress) {
        // The replaced value is kept so afterRender can put it back once the frame is drawn.
        savedLoadingString = GameLoadingState.gameLoadingString;
        clientText = progress;
        clientTextActive = true;
        GameLoadingState.gameLoadingString = progress;
    }

    static void wrapIntro(GameLoadingState state) {
        try {
            float time = timeField.getFloat(state);
            int stage = stageField.getInt(state);
            // Only a new game whose stage is non-negative and whose timer has reached 33 seconds
            // is wrapped.
            if (!readFlag(newGameField) || stage < 0 || time < 33.0f) return;
            savedTime = time;
            savedStage = stage;
            introWrapped = true;
            // Render the intro as if its timer were still in the first 33-second cycle.
            float displayed = time % 33.0f;
            timeField.setFloat(state, displayed);
            stageField.setInt(state, displayed < 7.0f ? 0 : displayed < 15.0f ? 1 : 2);
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    public static void afterRender(GameLoadingState state) {
        if (clientTextActive) {
            // The saved string is restored only if ours is still in place, so a value the engine
            // set during rendering is kept.
            if (Objects.equals(GameLoadingState.gameLoadingString, clientText)) {
                GameLoadingState.gameLoadingString = savedLoadingString;
            }
            clientTextActive = false;
            clientText = savedLoadingString = null;
        }
        if (!introWrapped) return;
        try {
            // Restores the real timer plus whatever the render advanced: with saved 40.0,
            // displayed 7.0 and a render that reached 7.5, the result is 40.5.
            timeField.setFloat(state, savedTime + (timeField.getFloat(state) - savedTime % 33.0f));
            stageField.setInt(state, savedStage);
            introWrapped = false;
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    private static boolean active(GameLoadingState state) {
        // Requires ownership of this exact state, no unlock yet, and none of the engine error
        // flags that make update drop ownership.
        return us != null && us == state && !finished
                && !readFlag(unexpectedErrorField) && !GameLoadingState.worldVersionError
                && !GameLoadingState.playerWrongIP && !GameWindow.serverDisconnected;
    }

    /** States only the phase and counts. */
    static String progressText(PreparationProgress progress) {
        // The translation key comes from the stage name, for example "UI_PZ3D_Load_Scene".
        String phase = Translator.getText("UI_PZ3D_Load_" + progress.stage());
        // A positive total shows completed and total counts. A Gpu stage without a total shows
        // completed bytes in whole MiB, so 5,242,880 bytes shows as 5. Otherwise only the phase
        // name is shown.
        return progress.total() > 0
                ? Translator.getText("UI_PZ3D_Load_Count", phase,
                progress.completed(), progress.total())
                : progress.stage().equals("Gpu")
                ? Translator.getText("UI_PZ3D_Load_Transferred", phase,
                progress.completed() / (1024L * 1024L))
                : phase;
    }

    /** One progress string near the bottom of the loading screen. */
    public static void draw() {
        // Draws only when the owned state is active and is the current game state, preparation has
        // started, and the game is not a client.
        if (!active(us) || !started || GameClient.client
                || GameWindow.states.current != us) return;
        double x = Core.getInstance().getScreenWidth() / 2;
        // Places the text baseline 40 pixels, plus the font height and 5 more pixels, above the
        // bottom of the screen.
        double y = Core.getInstance().getScreenHeight()
                - 40 - TextManager.instance.getFontHeight(
                UIFont.NewSmall) - 5;
        TextManager.instance.DrawStringCentre(UIFont.NewSmall, x, y,
                progressText(progress()), 0.5, 0.5, 0.5, 1);
    }

    private static Field field(String name) {
        try {
            Field field = GameLoadingState.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

    private static boolean readFlag(Field field) {
        try { return field.getBoolean(null); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static void writeFlag(Field field, boolean value) {
        try { field.setBoolean(null, value); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private WorldLoading() {
    }
}
