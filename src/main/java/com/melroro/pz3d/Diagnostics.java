/*
 * Collects frame timings, events and gauge readings from the game and render threads, then turns
 * them into snapshots on one low-priority daemon worker. The render-side hooks gameBegin/gameEnd,
 * capture and beforeSwap/afterSwap record samples into Telemetry, queue events and keep timestamps
 * in static fields. The worker runs drain, which calls pump on a 100 ms fixed-delay timer while
 * collection or the visible 3D overlay is active, and also on demand through scheduleDrain. Each
 * pump builds a Point, appends a compact copy to bounded history, drains queued events and
 * per-thread task meters, and publishes an immutable View through a volatile field for
 * DiagnosticOverlay. While recording is on, pump also appends CSV, event and log rows to
 * timestamped files. If pump throws, collection and the overlay are switched off and the writers
 * are closed.
 */
package com.melroro.pz3d;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.lwjglx.input.KeyCodes;

import zombie.GameWindow;
import zombie.characters.IsoPlayer;
import zombie.gameStates.GameLoadingState;

/** Coordinates collection, presentation and recording outside the render thread. */
public final class Diagnostics {
    /**
     * Upper bound on retained history points; pump evicts the oldest point before appending once
     * this size is reached.
     */
    static final int HISTORY = 3000;
    /**
     * One pump snapshot; charts holds six values in the order present, game, render, GPU, build
     * rate and heap in GB, matching the CSV header columns that follow mode.
     */
    record Point(long at, boolean threeD, double[] charts, Telemetry.Reading[] cpu, Telemetry.Reading[] gpu,
            Map<String, String> gauges, double overhead, double[][] samples, Telemetry.Reading[] threadCpu) { }

    /**
     * at is a System.nanoTime value and wall is in milliseconds; cpu is NaN when not measured, and
     * threeD and position are taken from the static fields when the event is queued.
     */
    record Event(long at, String kind, double wall, double cpu, Map<String, Double> parts, boolean threeD,
            String position) { }

    /**
     * Totals for one producer thread since the previous pump, with ms converted from accumulated
     * nanoseconds.
     */
    record Task(String name, String stage, double ms, long jobs) { }

    /**
     * Shared empty array for the history copies of points, so retained history does not hold
     * per-stage readings.
     */
    private static final Telemetry.Reading[] EMPTY_READINGS = new Telemetry.Reading[0];
    /**
     * Immutable snapshot read by the overlay; session holds the recording stamp, or the last error
     * text when there is one, and dropped counts events rejected by the full queue.
     */
    record View(List<Point> history, List<Event> events, List<Task> tasks, Point now, String session,
            long dropped, double workerMs) { }

    static final Telemetry.Stage[] stages = Telemetry.Stage.values();
    private static final ArrayDeque<Point> history = new ArrayDeque<>();
    private static final ArrayDeque<Event> events = new ArrayDeque<>();
    /**
     * Bounded to 128 entries; producers use offer, so they never block, and each rejected event
     * increments droppedEvents.
     */
    private static final ArrayBlockingQueue<Event> eventQueue = new ArrayBlockingQueue<>(128);
    /**
     * Keyed by producer thread id; work stops registering new threads once more than 32 entries
     * exist, while already-registered threads keep reporting.
     */
    private static final ConcurrentHashMap<Long, TaskMeter> taskMeters = new ConcurrentHashMap<>();
    private static final class TaskMeter {
        String name;
        String stage;
        long ns;
        long count;

        /**
         * Synchronized with take, so a producer adding a sample and the worker resetting the
         * totals cannot interleave.
         */
        synchronized void add(String taskName, String taskStage, long sample) {
            name = taskName; stage = taskStage; ns += sample; count++;
        }

        /**
         * Converts and resets the totals but keeps name and stage, so an idle thread reports zero;
         * three 2,000,000 ns samples give 6.0 ms and three jobs.
         */
        synchronized Task take() {
            Task result = new Task(name, stage, ns / 1_000_000.0, count);
            count = 0; ns = 0;
            return result;
        }
    }
    /**
     * Time the diagnostics code spends on the render thread; pump divides it by the number of
     * presented frames and then resets it.
     */
    private static final LongAdder costNanos = new LongAdder();
    private static final AtomicLong droppedEvents = new AtomicLong();
    private static final AtomicBoolean settingsDirty = new AtomicBoolean();
    private static final AtomicBoolean markerRequested = new AtomicBoolean();
    private static final AtomicBoolean snapshotRequested = new AtomicBoolean();

    /**
     * Starts with a null now point, so readers such as counterRate must handle a view built before
     * the first pump.
     */
    static volatile View view = new View(List.of(), List.of(), List.of(), null, "", 0, 0.0);
    static volatile boolean overlay;
    static volatile boolean expanded;
    static volatile boolean frozen;
    static volatile boolean inGame;
    static volatile boolean threeD;
    static volatile boolean loading;
    static volatile int viewKey = 259;
    static volatile int collectKey = 259;
    /**
     * Incremented by configure whenever collection turns on or off; pump compares it with
     * lastEpoch to discard all accumulated data.
     */
    static volatile long epoch;
    /**
     * Incremented once for each point appended to history.
     */
    static volatile long sequence;
    private static volatile String mirrorReport = "";
    private static volatile String rendererState = "";
    /**
     * Render-thread-only nanoTime deadline for the next refresh of rendererState.
     */
    private static long rendererReportAt;

    /** Renderer state refreshed at most every ten seconds. */
    static String rendererReport() {
        return rendererState;
    }

    /** Latest render-thread diagnostics for scenario reports. */
    static String scenarioRenderState() {
        return scenarioState;
    }
    private static volatile String position = "";
    private static volatile String scenarioState = "";
    /**
     * Stays NaN until the first LAMP_ACTIVATE reading, which fmt writes as N/A.
     */
    private static volatile double lampReadyMs = Double.NaN;
    /**
     * Render-thread timestamps; for frameStartAt, swapStartAt, lastFrameAt and lastPresentAt a
     * zero value means there is no measurement to close.
     */
    private static long nextCaptureAt;
    private static long lastPresentAt;
    private static long swapStartAt;
    private static long swapStartCpu;
    private static long frameStartAt;
    private static long frameStartCpu;
    private static long lastFrameAt;
    private static long nextGpuSampleAt;
    private static volatile long lastCaptureAt;
    private static volatile boolean recordingEnabled;
    private static volatile boolean detailsEnabled;
    private static volatile ScheduledExecutorService executor;
    private static ScheduledFuture<?> pumpTask;
    private static final AtomicBoolean pumpQueued = new AtomicBoolean();

    private static Path directory;
    private static volatile BufferedWriter csvWriter;
    private static BufferedWriter logWriter;
    private static BufferedWriter eventWriter;
    private static String sessionStamp = "";
    private static String lastError = "";
    private static long bytes;
    private static long nextFlushAt;
    private static volatile String pendingNotice = "";
    private static long lastMode = -1;

    /**
     * Only the first call has an effect, and that call fixes the output directory. The shutdown
     * hook waits up to 1.5 s for the worker to stop. If the wait times out or is interrupted, it
     * returns without closing the writers.
     */
    static synchronized void initialize(Path diagnosticsDirectory) {
        if (executor != null) return;
        directory = diagnosticsDirectory;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PZ3D-diagnostics");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        configure();
        scheduleDrain();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ResourceTelemetry.shutdown();
            ScheduledExecutorService shutdownExecutor = executor;
            if (shutdownExecutor != null) {
                shutdownExecutor.shutdown();
                try {
                    if (!shutdownExecutor.awaitTermination(1500, TimeUnit.MILLISECONDS)) return;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            closeWriters();
        }, "PZ3D-diagnostics-close"));
    }

    /**
     * Collection is on during a benchmark, otherwise it follows the scenario when one is in
     * control, and the diagnostics setting when none is. A change bumps epoch and zeroes the
     * interval baselines, so the first frame after re-enabling does not measure an interval across
     * the pause.
     */
    static void configure() {
        boolean benchmark = ChunkBenchmark.active();
        boolean collect = benchmark || (ScenarioDiagnostics.controlled()
                ? ScenarioDiagnostics.active() : ClientSettings.get("diagnostics"));
        if (collect != Telemetry.enabled) {
            Telemetry.enabled = collect;
            epoch++;
            FrameWaterfall.reset();
            lastFrameAt = 0;
            lastPresentAt = 0;
            DiagnosticOverlay.invalidate();
        }
        boolean visible = ScenarioDiagnostics.controlled()
                ? ScenarioDiagnostics.active() && ScenarioDiagnostics.overlayVisible()
                : ClientSettings.get("diagnosticOverlay");
        if (visible != overlay) DiagnosticOverlay.invalidate();
        overlay = visible;
        recordingEnabled = ClientSettings.get("diagnosticRecording");
        detailsEnabled = ScenarioDiagnostics.profiling() || ClientSettings.get("diagnosticDetails");
        // The host profiler runs only when collection, detail mode and resource telemetry are all
        // active.
        HostProfiler.enabled = collect && detailsEnabled && ResourceTelemetry.active(); viewKey = KeyCodes.toGlfwKey(ClientSettings.key("diagnosticViewKey", 14));
        collectKey = KeyCodes.toGlfwKey(ClientSettings.key("diagnosticCollectKey", 14));
    }

    /**
     * pumpQueued merges a burst of requests into one queued drain; the flag is cleared before
     * drain runs, so a request that arrives during a drain queues another one.
     */
    private static void scheduleDrain() {
        ScheduledExecutorService scheduler = executor;
        if (scheduler == null || scheduler.isShutdown() || !pumpQueued.compareAndSet(false, true)) return;
        scheduler.execute(() -> { pumpQueued.set(false); drain(); });
    }

    /**
     * Records the change and lets the worker run configure and persist, instead of doing that on
     * the caller's thread.
     */
    static void settingsChanged() { settingsDirty.set(true); scheduleDrain(); }

    /** Keeps the timer alive only while collection or the visible UI is active. */
    private static synchronized void rescheduleDrain() {
        ScheduledExecutorService scheduler = executor;
        if (scheduler == null || scheduler.isShutdown()) return;
        // && binds tighter than ||, so the timer runs whenever collection is on, or when the
        // overlay is visible in game in 3D mode; cancel(false) lets a drain that is already
        // running finish.
        if (Telemetry.enabled || overlay && inGame && threeD) {
            if (pumpTask == null) {
                pumpTask = scheduler.scheduleWithFixedDelay(Diagnostics::drain, 100, 100, TimeUnit.MILLISECONDS);
            }
        } else if (pumpTask != null) {
            pumpTask.cancel(false);
            pumpTask = null;
        }
    }

    /**
     * While collecting it turns both overlay and recording off; otherwise it turns the overlay on,
     * and configure then applies the new settings.
     */
    public static void toggleCollection() {
        if (Telemetry.enabled) {
            ClientSettings.set("diagnosticOverlay", "false");
            ClientSettings.set("diagnosticRecording", "false");
        } else {
            ClientSettings.set("diagnosticOverlay", "true");
        }
        configure();
    }

    /**
     * The first press shows the overlay in its compact form; later presses switch between compact
     * and expanded.
     */
    public static void toggleView() {
        if (!overlay) {
            ClientSettings.set("diagnosticOverlay", "true"); configure();
            expanded = false;
        } else {
            expanded = !expanded;
        }
        DiagnosticOverlay.invalidate();
    }

    /**
     * Any unrecognised command text becomes pendingNotice, which the next pump hands to the
     * overlay and then clears. Every command schedules a drain so its effect shows without waiting
     * for the timer.
     */
    public static void command(String command) {
        switch (command) {
            case "collect" -> toggleCollection();
            case "expand" -> toggleView();
            // Clears the overlay flag directly, without calling configure.
            case "hide" -> { ClientSettings.set("diagnosticOverlay", "false"); overlay = false; }
            case "record" -> { ClientSettings.set("diagnosticRecording", Boolean.toString(!recordingEnabled)); configure(); }
            case "mark" -> { if (Telemetry.enabled) markerRequested.set(true); }
            case "snapshot" -> snapshotRequested.set(true);
            case "freeze" -> { frozen = !frozen; DiagnosticOverlay.invalidate(); }
            default -> pendingNotice = command;
        }
        scheduleDrain();
    }

    static void cost(long nanos) {
        if (Telemetry.enabled) costNanos.add(nanos);
    }

    /**
     * && binds tighter than ||, so the method returns when collection is off or when the stage is
     * not one of the six build and read stages listed.
     */
    static void work(Telemetry.Stage stage, long nanos) {
        if (!Telemetry.enabled || stage != Telemetry.Stage.MESH_BUILD
                && stage != Telemetry.Stage.EXTENSION_BUILD && stage != Telemetry.Stage.ALPHA_PAGE
                && stage != Telemetry.Stage.GRID_BUILD && stage != Telemetry.Stage.BUILDING_READ
                && stage != Telemetry.Stage.BUILDING_MESH) return;
        Thread producer = Thread.currentThread();
        if (taskMeters.size() > 32 && !taskMeters.containsKey(producer.threadId())) return;
        taskMeters.computeIfAbsent(producer.threadId(), id -> new TaskMeter())
                .add(producer.getName(), stage.name(), nanos);
    }

    /**
     * Uses offer so producer threads are never blocked by a full queue; such events are only
     * counted as dropped.
     */
    static void event(long at, String kind, double wall, double cpu, Map<String, Double> parts) {
        if (Telemetry.enabled && !eventQueue.offer(new Event(at, kind, wall, cpu, parts, threeD, position))) {
            droppedEvents.incrementAndGet();
        }
    }

    /**
     * Runs once per game frame. A change of in-game, 3D or loading state schedules a drain so
     * rescheduleDrain can start or stop the timer. frameStartAt is left at zero when the frame is
     * not timed, and gameEnd checks for that. Frames starting at 1,000,000,000 and 1,016,666,667
     * ns record a 16,666,667 ns GAME_INTERVAL.
     */
    public static void gameBegin() {
        boolean nextInGame = GameWindow.isIngameState();
        boolean nextThreeD = Main.active();
        boolean nextLoading = GameWindow.states.current instanceof GameLoadingState;
        boolean changed = nextInGame != inGame || nextThreeD != threeD || nextLoading != loading;
        inGame = nextInGame;
        threeD = nextThreeD;
        loading = nextLoading;
        if (changed && (Telemetry.enabled || overlay)) scheduleDrain();
        if (!Telemetry.enabled || !inGame) { frameStartAt = 0; return; }
        frameStartAt = System.nanoTime();
        FrameWaterfall.begin(0, frameStartAt);
        frameStartCpu = Telemetry.cpuNanos();
        HostProfiler.frameBegin();
        if (lastFrameAt != 0) Telemetry.sample(Telemetry.Stage.GAME_INTERVAL, frameStartAt - lastFrameAt);
        lastFrameAt = frameStartAt;
    }

    /**
     * frameEnd is called before the guard, so the host profiler is closed even for frames that
     * were not timed; a negative start CPU time skips the per-thread CPU report.
     */
    public static void gameEnd() {
        HostProfiler.frameEnd();
        if (frameStartAt == 0 || !Telemetry.enabled) return;
        long now = System.nanoTime();
        Telemetry.sample(Telemetry.Stage.GAME_TOTAL, now - frameStartAt);
        Telemetry.cpuTime(Telemetry.Stage.GAME_TOTAL, frameStartCpu);
        if (frameStartCpu >= 0) ScenarioDiagnostics.threadCpu(Telemetry.Stage.GAME_TOTAL, frameStartAt, now, Telemetry.cpuNanos() - frameStartCpu);
        FrameWaterfall.end(0, now);
        frameStartAt = 0;
    }

    /** Samples mirror diagnostics and the player position at most every 250 ms. */
    static void capture(WorldMirror mirror) {
        if (!Telemetry.enabled || !inGame) return;
        long start = System.nanoTime();
        if (start < nextCaptureAt) return;
        nextCaptureAt = start + 250_000_000L;
        // The view=isometric prefix becomes its own key/value pair when parse splits the report.
        mirrorReport = (threeD ? "" : "view=isometric ") + mirror.diagnostics();
        IsoPlayer player = IsoPlayer.getInstance();
        // Coordinates are truncated to integers and joined as x,y,z, which is why the CSV writer
        // quotes this value.
        position = player == null ? "" : (int) player.getX() + "," + (int) player.getY() + "," + (int) player.getZ();
        if (player != null) StreamingLead.capture(mirror, player.getX(), player.getY());
        lastCaptureAt = start;
        Telemetry.sample(Telemetry.Stage.DIAG_CAPTURE, System.nanoTime() - start);
        cost(System.nanoTime() - start);
    }

    /**
     * Any Throwable from the probes turns collection and the overlay off. The finally block still
     * stores the swap start, as zero when collection is off, which makes afterSwap skip
     * PRESENT_WAIT.
     */
    public static void beforeSwap() {
        try {
            ScenarioDiagnostics.publishReadiness();
            renderProbe();
            NativeFrameGpu.end();
        } catch (Throwable failure) {
            Telemetry.enabled = false;
            overlay = false;
            System.err.println("[pz3d] Diagnostics disabled after render probe failure: " + failure);
        } finally {
            ScenarioDiagnostics.beforeSwap();
            swapStartAt = Telemetry.enabled ? System.nanoTime() : 0;
            swapStartCpu = Telemetry.cpuNanos();
        }
    }

    /**
     * Runs on the render thread before the swap, so the overlay is drawn into the frame being
     * presented. Renderer diagnostics are gathered at most every 250 ms, and rendererState is
     * copied from them at most every 10 s.
     */
    private static void renderProbe() {
        if (Main.settingsUi()) ResourceTelemetry.gpu();
        if (!Telemetry.enabled && (!overlay || !Main.active())) return;
        if (!inGame) return;
        long start = System.nanoTime();
        if (Telemetry.enabled && start >= nextGpuSampleAt) {
            nextGpuSampleAt = start + 250_000_000L;
            ResourceTelemetry.gpu();
            scenarioState = threeD ? PointShadows.peekDiagnostics() + FragmentWork.diagnostics() + " " + ShadowMap.diagnostics() + " "
                    + Renderer.worldDiagnostics() + " " + LightGrid.diagnostics() + " "
                    + PoseData.diagnostics() + " " + RetainedRender.diagnostics() + " "
                    + Input.diagnostics() + " " + Renderer.motionDiagnostics() : "";
            if (start >= rendererReportAt) {
                rendererReportAt = start + 10_000_000_000L;
                rendererState = scenarioState;
                if (threeD) PointShadows.diagnostics();
            }
            cost(System.nanoTime() - start);
        }
        // Scenario gauges are updated on every call, using the last gathered diagnostics string.
        if (ScenarioDiagnostics.active()) ScenarioDiagnostics.renderGauges(scenarioState + ResourceTelemetry.gpuEvictionGauges());
        if (overlay && Main.active()) DiagnosticOverlay.draw();
    }

    /**
     * A present interval above 33,333,333 ns is queued as a Present gap event, so a 50 ms interval
     * gives an event with wall 50.00. The cpuNow >= swapStartCpu check keeps a negative CPU delta
     * from being recorded.
     */
    public static void afterSwap() {
        NativeFrameGpu.afterSwap();
        WorldFastTrack.afterSwap();
        if (!inGame || !Telemetry.enabled) { lastPresentAt = 0; return; }
        long now = System.nanoTime();
        if (lastPresentAt != 0) {
            long interval = now - lastPresentAt;
            Telemetry.sample(Telemetry.Stage.PRESENT_INTERVAL, interval);
            if (interval > 33_333_333L) event(now, "Present gap", interval / 1_000_000.0, Double.NaN, Map.of());
        }
        if (swapStartAt != 0) {
            Telemetry.sample(Telemetry.Stage.PRESENT_WAIT, now - swapStartAt, now);
            long cpuNow = Telemetry.cpuNanos();
            if (swapStartCpu >= 0 && cpuNow >= swapStartCpu) {
                Telemetry.cpuSample(Telemetry.Stage.PRESENT_WAIT, cpuNow - swapStartCpu);
                ScenarioDiagnostics.threadCpu(Telemetry.Stage.PRESENT_WAIT, swapStartAt, now, cpuNow - swapStartCpu);
            }
        }
        FrameWaterfall.presented(now);
        lastPresentAt = now;
    }

    /**
     * After a failure the flags are off, so rescheduleDrain in the finally block cancels the
     * timer. Later drains are then only those queued by scheduleDrain.
     */
    private static void drain() {
        try {
            pump();
        } catch (Throwable failure) {
            SceneMemory.clear();
            lastError = failure.getClass().getSimpleName() + ": " + failure.getMessage();
            Telemetry.enabled = false;
            overlay = false;
            HostProfiler.enabled = false;
            ResourceTelemetry.stop();
            System.err.println("[pz3d] Diagnostics stopped: " + lastError);
            closeWriters();
        } finally {
            rescheduleDrain();
        }
    }

    /**
     * Starts at -1 so the first pump always performs the epoch reset.
     */
    private static long lastEpoch = -1;
    /**
     * Set at the end of pump, after the View is built, so each view shows the duration of the
     * previous pump.
     */
    private static double workerMs;

    private static void pump() {
        long start = System.nanoTime(); long allocationBefore = Telemetry.allocatedBytes();
        if (settingsDirty.getAndSet(false)) {
            configure();
            ClientSettings.persist();
        }
        // Clears all accumulated data when collection has been toggled since the last pump, so
        // readings from before the toggle are not mixed with new ones.
        if (lastEpoch != epoch) {
            lastEpoch = epoch;
            Telemetry.reset(); history.clear(); events.clear(); eventQueue.clear();
            taskMeters.clear(); costNanos.reset(); DiagnosticOverlay.invalidate();
        }
        // Writes the view published by the previous pump, because the current point has not been
        // built yet.
        if (snapshotRequested.getAndSet(false)) writeSnapshot(view);
        // Parsed as !enabled || (!inGame && !loading). The overlay still receives the last view
        // and any pending notice while collection is idle.
        if (!Telemetry.enabled || !inGame && !loading) {
            SceneMemory.clear(); ResourceTelemetry.stop(); closeWriters();
            DiagnosticOverlay.prepare(view, pendingNotice); pendingNotice = "";
            return;
        }
        // Resource counters are also maintained while loading.
        ResourceTelemetry.maintain(detailsEnabled);
        // While loading, only the resource counters above are kept up to date; no points or events
        // are produced.
        if (!inGame) return;

        SceneMemory.pump();
        Telemetry.Reading[] cpuReadings = Telemetry.live(false);
        Telemetry.Reading[] gpuReadings = Telemetry.live(true);
        if (cpuReadings[Telemetry.Stage.LAMP_ACTIVATE.ordinal()].count() > 0) {
            lampReadyMs = cpuReadings[Telemetry.Stage.LAMP_ACTIVATE.ordinal()].last();
        }
        long wall = System.nanoTime();
        String streaming = StreamingLead.report();
        // Merges several space-separated key=value reports into one map; when a key appears twice,
        // the later report's value wins.
        Map<String, String> sample = parse(mirrorReport + " " + scenarioState + " " + streaming + " " + ResourceTelemetry.gauges()
                + NativeStreamTelemetry.gauges() + DeferredLoot.diagnostics() + RenderAdmission.diagnostics() + NativeAnimation.diagnostics()
                + NativeTextureMips.diagnostics());
        sample.put("lampReadyMs", fmt(lampReadyMs));
        sample.put("position", position);
        // Shows how old the last capture is; a large value means capture has stopped running.
        sample.put("captureAgeMs", Long.toString((wall - lastCaptureAt) / 1_000_000L));
        Runtime runtime = Runtime.getRuntime();
        sample.put("heapMB", Long.toString((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)));
        sample.put("heapMaxMB", Long.toString(runtime.maxMemory() / (1024 * 1024)));

        // Seconds since the previous history point, with 0.1 used for the first point; 12 mesh
        // builds over 0.1 s chart as 120 builds per second.
        double elapsed = history.isEmpty() ? 0.1 : (wall - history.getLast().at()) / 1_000_000_000.0;
        double[] chart = {
                cpuReadings[Telemetry.Stage.PRESENT_INTERVAL.ordinal()].max(),
                cpuReadings[Telemetry.Stage.GAME_TOTAL.ordinal()].max(),
                cpuReadings[(threeD ? Telemetry.Stage.RENDER_CPU : Telemetry.Stage.ISO_WORLD).ordinal()].max(),
                gpuReadings[(threeD ? Telemetry.Stage.GPU_TOTAL : Telemetry.Stage.ISO_WORLD).ordinal()].max(),
                threeD ? cpuReadings[Telemetry.Stage.MESH_BUILD.ordinal()].count() / elapsed : Double.NaN,
                number(sample, "heapMB") / 1024.0
        };
        long frameCount = cpuReadings[Telemetry.Stage.PRESENT_INTERVAL.ordinal()].count();
        // Diagnostics cost per presented frame; 3,000,000 ns over 6 frames gives 0.5 ms, and
        // Math.max keeps a pump with no presented frames from dividing by zero.
        double overhead = costNanos.sumThenReset() / 1_000_000.0 / Math.max(1, frameCount);
        Point current = new Point(wall, threeD, chart, cpuReadings, gpuReadings, Map.copyOf(sample), overhead, Telemetry.drainSamples(), Telemetry.liveCpu());
        // The history keeps a compact copy without per-stage readings.
        if (history.size() == HISTORY) history.removeFirst();
        history.addLast(new Point(wall, threeD, chart, EMPTY_READINGS, EMPTY_READINGS, historyGauges(sample), overhead, current.samples(), EMPTY_READINGS));
        sequence++;

        // Writers open lazily once recording is on and there is no open CSV writer, which also
        // starts a new file set after the size cap closes the old one.
        if (recordingEnabled && csvWriter == null) openWriters();
        else if (!recordingEnabled) closeWriters();
        ResourceTelemetry.saveProfile(false);

        // lastMode starts at -1, so the first pump always queues an Enter event; it is not reset
        // by the epoch reset.
        long mode = threeD ? 1 : 0;
        if (mode != lastMode) {
            event(wall, threeD ? "Enter 3D" : "Enter isometry", 0, Double.NaN, Map.of());
            lastMode = mode;
        }
        // The event queued here is picked up by the loop below in the same pump.
        if (markerRequested.getAndSet(false)) event(wall, "Manual marker", 0, Double.NaN, Map.of());
        Event event;
        // Moves queued events into a ring of the latest 128 and writes each one to the event file
        // while recording.
        while ((event = eventQueue.poll()) != null) {
            if (events.size() == 128) events.removeFirst();
            events.addLast(event);
            writeEventRow(event);
        }
        ArrayList<Task> drainedTasks = new ArrayList<>();
        // take resets each meter; tasks are then sorted with the most time first.
        for (TaskMeter meter : taskMeters.values()) drainedTasks.add(meter.take());
        drainedTasks.sort(Comparator.comparingDouble(Task::ms).reversed());
        // The lists are copied so the overlay reads a fixed snapshot while the worker keeps
        // changing history and events.
        view = new View(List.copyOf(history), List.copyOf(events), List.copyOf(drainedTasks), current,
                lastError.isEmpty() ? sessionStamp : lastError, droppedEvents.get(), workerMs);
        writeCsvRow(current);
        Telemetry.report(mirrorReport + " " + streaming);
        DiagnosticOverlay.prepare(view, pendingNotice);
        pendingNotice = "";
        workerMs = (System.nanoTime() - start) / 1_000_000.0;
        Telemetry.sample(Telemetry.Stage.DIAG_WORKER, (long) (workerMs * 1_000_000.0)); Telemetry.allocation(Telemetry.Stage.DIAG_WORKER, allocationBefore);
        // Flushes at most once a second; a failed flush records the error and closes all three
        // writers.
        if (csvWriter != null && wall >= nextFlushAt) {
            nextFlushAt = wall + 1_000_000_000L;
            try { csvWriter.flush(); logWriter.flush(); eventWriter.flush(); }
            catch (IOException e) { lastError = e.toString(); closeWriters(); }
        }
        // bytes counts written characters, not encoded bytes; past 32 MiB the files are closed,
        // and the next pump with recording on opens a new set.
        if (bytes > 32L * 1024 * 1024) closeWriters();
    }

    private static double readingMean(Telemetry.Reading[] readings, Telemetry.Stage stage) {
        return readings[stage.ordinal()].mean();
    }

    /** Keeps only scalar probes needed by heuristics; text-only gauges remain in the latest point. */
    static Map<String, String> historyGauges(Map<String, String> source) {
        HashMap<String, String> kept = new HashMap<>();
        for (String key : List.of("position", "lampExactChecks", "lampReusedChecks",
                "lampValidationStale", "shadowSharedCommits")) {
            String value = source.get(key);
            if (value != null) kept.put(key, value);
        }
        return Map.copyOf(kept);
    }

    /** Returns the per-second rate of a counter gauge over at least one second of retained history. */
    static double counterRate(View view, String key) {
        Point latest = view.now();
        Point reference = null;
        if (latest != null) {
            for (int index = view.history().size() - 2; index >= 0; index--) {
                reference = view.history().get(index);
                if (latest.at() - reference.at() >= 1_000_000_000L) break;
            }
        }
        double current = reference == null ? Double.NaN : number(latest.gauges(), key);
        double previous = reference == null ? Double.NaN : number(reference.gauges(), key);
        double seconds = reference == null ? 0 : (latest.at() - reference.at()) / 1_000_000_000.0;
        return seconds > 0 && current >= previous ? (current - previous) / seconds : Double.NaN;
    }

    /**
     * A missing key falls back to the text NaN, and unparsable text also gives NaN, so callers
     * only need to test for NaN.
     */
    static double number(Map<String, String> source, String key) {
        try { return Double.parseDouble(source.getOrDefault(key, "NaN")); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    /**
     * Tokens without '=' or starting with '=' are skipped, and the value keeps anything after the
     * first '='. For example, a=1 view=isometric b gives a=1 and view=isometric.
     */
    static Map<String, String> parse(String text) {
        HashMap<String, String> result = new HashMap<>();
        for (String token : text.split(" ")) {
            int equals = token.indexOf('=');
            if (equals > 0) result.put(token.substring(0, equals), token.substring(equals + 1));
        }
        return result;
    }

    /** Appends a line to the session log while recording. */
    static void writeLegacy(String line) {
        if (logWriter == null) return;
        try {
            logWriter.write(line);
            logWriter.newLine();
            bytes += line.length();
        } catch (IOException e) {
            lastError = e.toString();
            closeWriters();
        }
    }

    /**
     * The same array builds the header in openWriters and each row in writeCsvRow, so column order
     * stays aligned; gauges that are missing become empty cells.
     */
    private static final String[] csvColumns = {"streamProbeAgeMs", "streamProbeValid", "streamMoving",
            "streamProbeHorizon", "streamNativeTiles", "streamCapturedTiles", "streamPreparedTiles",
            "streamAheadTiles", "streamNativeSeconds", "streamAheadSeconds",
            "streamResourcesTiles", "streamResourcesSeconds", "streamSpeed",
            "streamAtEdge", "pendingLampsAhead", "nativeVisualChanges", "nativeVisualCoalesced", "nativeVisualPendingObjects",
            "meshCensusState", "meshCensusSlices", "meshCensusWorkMs", "meshCensusAgeMs",
            "zombiesNative", "zombiesSquareMissing", "zombiesCandidates", "zombiesSelected",
            "zombiesCaptured", "zombiesPrepared", "zombiesWaitingWorld", "zombieModelPending", "zombieModelOldestMs",
            "zombieModelOverflow", "vehiclesNative", "vehiclesSquareMissing", "vehiclesSelected",
            "vehiclesCaptured", "vehiclesPrepared", "vehicleModelPending", "vehicleModelOldestMs", "vehicleModelOverflow",
            "fragmentCounters", "fragmentSamples", "opaqueFragments", "surfaceFragments",
            "farTreeColorFragments", "farTreeEarlyTests", "farTreePassedSamples", "farTreeDepthFragments",
            "renderAdmitted", "renderAdmissionSkipped", "renderAdmissionMaxStreak",
            "sunPending", "sunSlices", "sunPublishMs", "sunSliceGpuMs", "sunTriangleBudget",
            "coneHand", "coneVehicle", "coneLightbar", "coneCasterVisits", "coneCasterSelected", "coneCasterTotal",
            "lampChangedBounds", "lampChangedCoarsenings", "lampLocalSkips",
            "shadowVisiblePending", "shadowHiddenPending", "shadowVisibleOldestMs",
            "shadowHiddenOldestMs", "lampIndexPending", "shadowReady", "shadowEmpty",
            "shadowNewPending", "shadowRefreshPending", "shadowReactivationPending",
            "shadowOldestMs", "shadowOldestDependencyMs", "shadowOldestSource", "shadowOldestStage",
            "shadowOldestCauses", "shadowCubeMs", "shadowUpdates", "lampInvalidations",
            "lampReinvalidations", "lampWorldInvalidations", "lampMaterialInvalidations",
            "lampTreeInvalidations", "lampPropInvalidations", "shadowStaleCommits",
            "shadowCancelPreempt", "shadowCancelTree", "shadowCancelRemoved", "shadowCancelEmpty",
            "lampValidationChanged", "lampValidationUnchanged", "lampValidationStale",
            "lampSnapshotStarted", "lampSnapshotReady", "lampSnapshotAborted", "lampSnapshotWasteMs",
            "shadowCancelledTriangles", "shadowCancelledFaces", "shadowStaleTriangles",
            "shadowUsefulTriangles", "lampBudgetMode", "shadowCreated", "shadowRetired",
            "shadowRetiredPending", "shadowSettled", "lampExactChecks", "lampReusedChecks",
            "shadowFaces", "shadowTriangles", "shadowCubeFace", "modelShaderWarmed",
            "modelShaderWarmMs", "modelShaderMisses", "animalPrewarm", "animalPrewarmCount",
            "animalPrewarmStates", "animalPrewarmNodes", "animalPrewarmMs",
            "animalPrewarmAllocMB", "animalPrewarmHeapDeltaMB", "animalModels",
            "animalPoseSamples", "animalPoseSkipped", "animalIsoHiddenSamples"};

    /**
     * Files share a local timestamp with milliseconds, which also sorts them by time. The CSV
     * header has 13 fixed columns, matching the 13 leading values of each row. Any failure records
     * the error and closes every writer.
     */
    private static void openWriters() {
        if (directory == null) return;
        try {
            Files.createDirectories(directory);
            sessionStamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now());
            bytes = 0;
            csvWriter = Files.newBufferedWriter(directory.resolve(sessionStamp + ".csv"));
            logWriter = Files.newBufferedWriter(directory.resolve(sessionStamp + ".log"));
            eventWriter = Files.newBufferedWriter(directory.resolve(sessionStamp + "-events.tsv"));
            csvWriter.write("monotonic_ns,mode,present_ms,game_ms,render_ms,gpu_ms,builds_s,heap_gb,telemetry_ms,position,state_age_ms,shadow_pending,upload_pending,"
                    + String.join(",", csvColumns) + "\n");
            eventWriter.write("monotonic_ns\tkind\twall_ms\tcpu_ms\tmode\tposition\tinclusive_stages\n");
            logWriter.write("PZ3D 0.9.12 UTC=" + Instant.now() + " origin_ns=" + System.nanoTime()
                    + " present=swap_return GPU_sample=1/8 history=100ms_limit" + HISTORY + "\n");
            lastError = "";
            updateProfileTarget();
            pruneOldFiles();
        } catch (IOException e) {
            lastError = e.toString();
            closeWriters();
        }
    }

    /**
     * Files whose names start with a digit are sorted newest first by name, and their sizes are
     * summed. Once the running total passes 128 MiB, each older file is deleted unless it belongs
     * to the current session. With 100 MiB then 40 MiB, the second file is deleted. Snapshot files
     * start with letters, so they are never matched.
     */
    private static void pruneOldFiles() throws IOException {
        try (var files = Files.list(directory)) {
            List<Path> data = files.filter(path -> path.getFileName().toString().matches("[0-9].*\\.(csv|log|tsv|jfr)"))
                    .sorted(Comparator.reverseOrder()).toList();
            long retained = 0;
            for (Path path : data) {
                retained += Files.size(path);
                if (retained > 128L * 1024 * 1024 && !path.getFileName().toString().startsWith(sessionStamp)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Position is quoted because it contains commas; the next three fixed cells map to the
     * state_age_ms, shadow_pending and upload_pending header names.
     */
    private static void writeCsvRow(Point point) {
        if (csvWriter == null) return;
        try {
            StringBuilder row = new StringBuilder();
            row.append(point.at()).append(',').append(point.threeD() ? "3D" : "ISO");
            for (double value : point.charts()) row.append(',').append(fmt(value));
            row.append(',').append(fmt(point.overhead())).append(",\"").append(point.gauges().get("position")).append("\",")
                    .append(point.gauges().getOrDefault("poseAgeMs", "")).append(',')
                    .append(point.gauges().getOrDefault("shadowPending", "")).append(',')
                    .append(point.gauges().getOrDefault("gpuScenePending", ""));
            for (String column : csvColumns) row.append(',').append(point.gauges().getOrDefault(column, ""));
            row.append('\n');
            csvWriter.write(row.toString());
            bytes += row.length();
        } catch (IOException e) {
            lastError = e.toString();
            closeWriters();
        }
    }

    /**
     * Writes a tab-separated row with the parts map in its toString form; a failure closes all
     * writers.
     */
    private static void writeEventRow(Event event) {
        if (eventWriter == null) return;
        try {
            eventWriter.write(event.at() + "\t" + event.kind() + "\t" + fmt(event.wall()) + "\t"
                    + fmt(event.cpu()) + "\t" + (event.threeD() ? "3D" : "ISO") + "\t"
                    + event.position() + "\t" + event.parts() + "\n");
        } catch (IOException e) {
            lastError = e.toString();
            closeWriters();
        }
    }

    /**
     * The file name uses wall-clock milliseconds. A failure only records the error and leaves the
     * recording writers open. On success the overlay receives the snapshotSaved notice at the end
     * of this pump.
     */
    private static void writeSnapshot(View current) {
        if (directory == null) return;
        try {
            Files.createDirectories(directory);
            Path snapshot = directory.resolve("snapshot-" + System.currentTimeMillis() + ".tsv");
            try (BufferedWriter writer = Files.newBufferedWriter(snapshot)) {
                writer.write("PZ3D 0.9.12 " + Instant.now() + "\n");
                for (Point point : current.history()) {
                    writer.write(point.at() + "\t" + (point.threeD() ? "3D" : "ISO") + "\t"
                            + Arrays.toString(point.charts()) + "\t" + point.gauges() + "\n");
                }
                for (Event event : current.events()) writer.write(event.toString() + "\n");
            }
            pendingNotice = "snapshotSaved";
        } catch (IOException e) {
            lastError = e.toString();
        }
    }

    /**
     * A scenario profile path takes priority; otherwise the profile goes to a .jfr file beside the
     * current session while recording, and the target is null when there is neither.
     */
    private static void updateProfileTarget() {
        Path target = ScenarioDiagnostics.profilePath();
        if (target == null && csvWriter != null) target = directory.resolve(sessionStamp + ".jfr");
        ResourceTelemetry.profileTarget(target);
    }

    /**
     * Synchronized on the class, so the shutdown hook and the worker do not close the writers at
     * the same time; the fields are cleared before updateProfileTarget reads csvWriter.
     */
    private static synchronized void closeWriters() {
        for (BufferedWriter writer : new BufferedWriter[] { csvWriter, logWriter, eventWriter }) {
            if (writer != null) try { writer.close(); } catch (IOException ignored) { }
        }
        eventWriter = logWriter = csvWriter = null;
        updateProfileTarget();
    }

    /**
     * Locale.ROOT always uses a dot as the decimal mark, so values do not add commas to CSV rows;
     * 16.6667 becomes 16.67 and NaN becomes N/A.
     */
    static String fmt(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "N/A";
    }

    private Diagnostics() { }
    /**
     * True while a CSV writer is open, which happens only while recording is enabled and the files
     * opened successfully.
     */
    static boolean recording() { return csvWriter != null; }
}
