/*
 * Gathers process, JVM, GPU and Java Flight Recorder figures into text gauges and periodic
 * reports. maintain starts a single background worker that runs a JFR recording plus an event
 * stream over the local repository; the stream's handlers fold CPU, native, allocation and wait
 * samples and VM pauses into capped maps guarded by lock. report and takeVmEvents format the
 * largest entries and then clear them, so each report covers the interval since the previous one.
 * profileTarget names an archive that saveProfile fills with periodic dumps of the live recording.
 * gauges and report keep separate CPU-time baselines, so calling one does not shift the other's
 * interval.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordedThread;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.NVXGPUMemoryInfo;

/**
 * Static-only holder; state shared between the caller threads and the profiling worker uses the
 * class monitor for recording and archive changes, and lock for the sample aggregates.
 */
final class ResourceTelemetry {
    /**
     * Null when the platform bean lacks the com.sun extension; each use checks this and falls back
     * to 0, -1 or leaves the OS fields out.
     */
    private static final com.sun.management.OperatingSystemMXBean osBean =
            ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean bean
                    ? bean : null;
    private static final List<BufferPoolMXBean> bufferPools =
            ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    /**
     * Guards every sample map, vmEvents, the stall counters and heap figures, and the
     * allocSampleWeight update and read.
     */
    private static final Object lock = new Object();
    private static final Map<String, Long> cpuSamples = new HashMap<>();
    private static final Map<String, Long> nativeSamples = new HashMap<>();
    private static final Map<String, Long> allocSamples = new HashMap<>();
    private static final Map<String, Long> waitTimes = new HashMap<>();
    /**
     * hostStacks holds on-CPU stacks of MainThread and GameThread; workerWaits holds waits of
     * non-foreground threads whose stack reaches a com.melroro.pz3d frame.
     */
    private static final Map<String, Long> hostStacks = new HashMap<>(), workerWaits = new HashMap<>();
    private static final Map<String, VmEvent> vmEvents = new HashMap<>();
    /**
     * Per-report values: report zeroes the stall counters and heapGcPeak after formatting, but
     * heapAfterGc keeps its last value.
     */
    private static long allocStalls, allocStallNanos, maxAllocStallNanos, heapAfterGc, heapGcPeak;
    private static long reportLastCpuTime, reportLastSampleNanos;
    private static String worstStallStack = "none";
    private static volatile String jfrState = "off";
    private static volatile long lastRequestNanos;
    /**
     * running is true while a worker thread exists; failed latches after a stream or startup error
     * and blocks any later startRecording.
     */
    private static volatile boolean running, failed, telemetryWanted, shutdownRequested;
    private static volatile jdk.jfr.consumer.EventStream eventStream;
    private static volatile Recording recording;
    /**
     * Cumulative for the process: report resets allocStalls but not these, and gauges only reads
     * them.
     */
    private static volatile long maxGcPauseNanos, allocationStallCount, allocSampleWeight;
    private static Path archivePath;
    private static JfrArchive jfrArchive;
    private static volatile String archiveError = "none";
    private static volatile long archiveBytes, archiveChunks;
    private static volatile double archiveSeconds;
    /**
     * Earliest System.nanoTime at which an unforced saveProfile may dump again.
     */
    private static long nextDumpNanos;
    /**
     * Baselines for gauges only; report keeps its own CPU baseline in reportLastCpuTime and
     * reportLastSampleNanos.
     */
    private static long gaugeLastCpuTime, gaugeLastSampleNanos, lastAllocSampleWeight, nextGpuQueryNanos;
    /**
     * Stay -1 until gpu() finds the NVX memory-info extension, which settingsMemory turns into -1
     * byte values.
     */
    private static volatile int gpuFreeMB = -1, gpuTotalMB = -1;
    private static volatile long gpuEvictions = -1, gpuEvictedKB = -1;
    private static volatile String gpuRenderer = "unavailable";

    /**
     * Per-key totals: event count, summed and largest duration in nanoseconds, and the start time
     * of the largest one.
     */
    private static final class VmEvent {
        long count, total, max; String at;
    }

    /**
     * Caps distinct keys at 32: once full, an unseen key is merged into "other", which can itself
     * become a 33rd entry. The >= comparison means a tie moves the recorded location to the newer
     * event.
     */
    static void vmEvent(String key, long nanos, String at) {
        synchronized (lock) {
            if (vmEvents.size() >= 32 && !vmEvents.containsKey(key)) key = "other";
            VmEvent event = vmEvents.computeIfAbsent(key, ignored -> new VmEvent());
            event.count++; event.total += nanos;
            if (nanos >= event.max) { event.max = nanos; event.at = at; }
        }
    }

    /**
     * Returns the four keys with the largest single duration and clears everything. Example: count
     * 3, total 4,500,000 ns, max 2,000,000 ns prints "key=3/4.50/2.00@start".
     */
    static String takeVmEvents() {
        synchronized (lock) {
            List<Map.Entry<String, VmEvent>> events = new ArrayList<>(vmEvents.entrySet());
            events.sort((a, b) -> Long.compare(b.getValue().max, a.getValue().max));
            java.util.StringJoiner result = new java.util.StringJoiner(";", "[", "]");
            for (int i = 0; i < Math.min(4, events.size()); i++) {
                Map.Entry<String, VmEvent> entry = events.get(i); VmEvent event = entry.getValue();
                result.add(String.format(Locale.ROOT, "%s=%d/%.2f/%.2f@%s", entry.getKey(), event.count,
                        event.total / 1e6, event.max / 1e6, event.at));
            }
            vmEvents.clear(); return result.toString();
        }
    }

    static boolean active() { return jfrState.equals("active"); }

    /**
     * Callers are expected to invoke this repeatedly; each wanted call refreshes lastRequestNanos
     * through startRecording, which keeps the worker's 30 s flush watchdog from closing the
     * stream.
     */
    static void maintain(boolean wanted) {
        if (shutdownRequested) return;
        telemetryWanted = Telemetry.enabled && wanted;
        if (telemetryWanted) startRecording();
        else stop();
    }

    /**
     * Takes a final dump before closing the stream; the close makes the worker's blocking
     * stream.start() return so the worker exits and resets its state.
     */
    static void stop() {
        if (shutdownRequested) return; 
        telemetryWanted = false;
        HostProfiler.enabled = false;
        lastRequestNanos = 0;
        saveProfile(true);
        jdk.jfr.consumer.EventStream stream = eventStream;
        if (stream != null) { eventStream = null; stream.close(); }
    }

    /**
     * Only sets the flag; afterwards maintain, stop, profileTarget and saveProfile all return at
     * once, leaving a running recording to its configured exit dump.
     */
    static void shutdown() {
        shutdownRequested = true;
    }

    /**
     * Synchronized on the class, like saveProfile and the worker's start block. Dumps pending data
     * into the old archive before switching, re-points the exit dump, and delays the first
     * periodic dump by 20 s; passing the current path again does nothing.
     */
    static synchronized void profileTarget(Path path) {
        if (shutdownRequested || Objects.equals(path, archivePath)) return;
        saveProfile(true);
        archivePath = path;
        jfrArchive = path == null ? null : new JfrArchive(path);
        configureExitDump(recording);
        nextDumpNanos = System.nanoTime() + 20_000_000_000L;
    }

    /**
     * The exit dump goes beside the archive with ".jfr" replaced, e.g. "game.jfr" becomes
     * "game-exit.jfr"; a null path clears the destination and turns dump-on-exit off. Failures are
     * only logged.
     */
    private static void configureExitDump(Recording current) {
        if (current == null || current.getState() == RecordingState.CLOSED) return;
        try {
            current.setDestination(archivePath == null ? null : archivePath.resolveSibling(
                    archivePath.getFileName().toString().replace(".jfr", "-exit.jfr")));
            current.setDumpOnExit(archivePath != null);
        } catch (Exception e) {
            System.err.println("[pz3d] Cannot configure JVM exit profile: " + e);
        }
    }

    /**
     * Unforced calls dump at most once every 20 s. The recording is written to a sibling ".tmp"
     * file and appended to the archive; the temp file is deleted and the dump time is reported
     * whether or not this succeeded.
     */
    static synchronized void saveProfile(boolean force) {
        Recording current = recording;
        long now = System.nanoTime();
        if (shutdownRequested || archivePath == null || current == null || !jfrState.equals("active")
                || !force && now < nextDumpNanos) return;
        nextDumpNanos = now + 20_000_000_000L;
        long start = System.nanoTime();
        Path temp = archivePath.resolveSibling(archivePath.getFileName() + ".tmp");
        try {
            current.dump(temp);
            jfrArchive.append(temp);
            archiveBytes = jfrArchive.bytes();
            archiveChunks = jfrArchive.chunks();
            archiveSeconds = jfrArchive.seconds();
            archiveError = "none";
        } catch (Exception e) {
            // Only the exception's simple name is kept for the gauges; the archive figures keep
            // their last successful values.
            archiveError = e.getClass().getSimpleName();
            System.err.println("[pz3d] Cannot save game profile: " + e);
        } finally {
            try { Files.deleteIfExists(temp); } catch (IOException ignored) { }
            Diagnostics.event(start, "JFR dump (diagnostics worker)", (System.nanoTime() - start)/1e6,
                    Double.NaN, java.util.Map.of());
        }
    }

    /**
     * Process CPU cores are CPU nanoseconds over wall nanoseconds since the previous call, e.g.
     * 1.5e9 over 1e9 gives 1.5; the first call reports 0.
     */
    static String gauges() {
        long now = System.nanoTime();
        long cpu = osBean == null ? 0 : osBean.getProcessCpuTime();
        double elapsed = (now - gaugeLastSampleNanos)/1e9;
        double cpuCores = gaugeLastSampleNanos == 0 ? 0 : (double)(cpu - gaugeLastCpuTime)/(now - gaugeLastSampleNanos);
        gaugeLastSampleNanos = now; gaugeLastCpuTime = cpu;
        synchronized (lock) {
            // Sampled allocation rate: a weight delta of 52,428,800 over 2 s gives 25 MB/s; a zero
            // elapsed time reports 0 instead of dividing by it.
            double allocMbPerSecond = elapsed <= 0 ? 0 : (allocSampleWeight-lastAllocSampleWeight)/1048576.0/elapsed;
            lastAllocSampleWeight = allocSampleWeight;
            return "gpuFreeMB=" + gpuFreeMB + " gpuTotalMB=" + gpuTotalMB + gpuEvictionGauges()
                    + " heapAfterGcMB=" + heapAfterGc/1048576
                    + " jfr=" + jfrState + " jfrArchiveChunks=" + archiveChunks
                    + " jfrArchiveMB=" + Diagnostics.fmt(archiveBytes/1048576.0)
                    + " jfrArchiveError=" + archiveError
                    + " jvmPauseMaxMs=" + Diagnostics.fmt(maxGcPauseNanos/1e6)
                    + " allocationStalls=" + allocationStallCount
                    + " allocSampleMBps=" + Diagnostics.fmt(allocMbPerSecond)
                    + " directMB=" + bufferPools.stream().filter(pool -> pool.getName().equals("direct"))
                    .mapToLong(BufferPoolMXBean::getMemoryUsed).sum()/1048576
                    + " processCpuCores=" + Diagnostics.fmt(cpuCores)
                    + (osBean == null ? "" : " systemFreeMB=" + osBean.getFreeMemorySize()/1048576
                    + " systemTotalMB=" + osBean.getTotalMemorySize()/1048576
                    + " processVirtualMB=" + osBean.getCommittedVirtualMemorySize()/1048576);
        }
    }

    static String gpuEvictionGauges() {
        return " gpuDriverEvictions=" + gpuEvictions + " gpuDriverEvictedKB=" + gpuEvictedKB;
    }

    /**
     * Caps each map at 512 distinct stacks; further new stacks add their weight to "other".
     */
    private static void addSample(Map<String, Long> target, String stack, long weight) {
        if (target.size() >= 512 && !target.containsKey(stack)) stack = "other";
        target.merge(stack, weight, Long::sum);
    }

    /**
     * Builds "thread:topFrame<-gameFrame", where gameFrame is the first frame from the top in
     * com.melroro.pz3d, else the first in zombie; it is dropped if absent or equal to the top.
     * sampledThread picks the field used by execution and native samples; with no frames only the
     * thread name is returned.
     */
    private static String threadAndTopFrame(RecordedEvent event, boolean sampledThread) {
        RecordedThread thread = event.getThread(sampledThread ? "sampledThread" : "eventThread");
        String threadName = thread == null ? "unknown" : thread.getJavaName();
        RecordedStackTrace stack = event.getStackTrace();
        if (stack == null || stack.getFrames().isEmpty()) return threadName;
        java.util.List<RecordedFrame> frames = stack.getFrames();
        String topFrame = frameLabel(frames.getFirst());
        String gameFrame = "";
        for (RecordedFrame scanned : frames) {
            if (scanned.getMethod().getType().getName().startsWith("com.melroro.pz3d.")) {
                gameFrame = frameLabel(scanned); break;
            }
        }
        if (gameFrame.isEmpty()) for (RecordedFrame scanned : frames) {
            if (scanned.getMethod().getType().getName().startsWith("zombie.")) {
                gameFrame = frameLabel(scanned); break;
            }
        }
        return threadName + ":" + topFrame + (gameFrame.isEmpty() || gameFrame.equals(topFrame) ?
                "" : "<-" + gameFrame);
    }

    /**
     * Formats a frame as fully qualified class, method and line, e.g. "a.B.run:42".
     */
    private static String frameLabel(RecordedFrame frame) {
        var method = frame.getMethod();
        return method.getType().getName() + "." + method.getName() + ":" + frame.getLineNumber();
    }

    static boolean foreground(String name) {
        return name.equals("MainThread") || name.equals("GameThread") || name.equals("RenderThread")
                || name.equals("main");
    }

    /**
     * topFrame begins with the thread name, so this matches compute-pool threads whose game frame
     * is WorkPool.run, i.e. idle pool waits, which the wait handlers drop.
     */
    static boolean idleWorkerWait(String eventName, String topFrame) {
        return eventName.equals("jdk.JavaMonitorWait") && topFrame.startsWith("PZ3D-compute-")
                && topFrame.contains("com.melroro.pz3d.WorkPool.run:");
    }

    /**
     * Thread name, then the top frame always, then up to nine more frames from zombie or
     * com.melroro.pz3d, joined by "<-"; other library frames below the top are skipped. Without a
     * stack trace it falls back to threadAndTopFrame.
     */
    private static String stackSummary(RecordedEvent event) {
        RecordedStackTrace stack = event.getStackTrace();
        if (stack == null) return threadAndTopFrame(event, false);
        java.util.StringJoiner result = new java.util.StringJoiner("<-");
        RecordedThread thread = event.getThread();
        result.add(thread == null ? "unknown" : thread.getJavaName());
        int frames = 0;
        for (RecordedFrame frame : stack.getFrames()) {
            String type = frame.getMethod().getType().getName();
            if (frames != 0 && !type.startsWith("zombie.") && !type.startsWith("com.melroro.pz3d."))
                continue;
            result.add(frameLabel(frame));
            if (++frames == 10) break;
        }
        return result.toString();
    }

    /**
     * Only events of at least 20 ms are reported. JFR end time is mapped onto the nanoTime scale
     * by subtracting how long ago the event ended, e.g. 5 ms ago gives nanoTime minus 5,000,000;
     * an end time in the future counts as now.
     */
    private static void reportSlowEvent(RecordedEvent event, String what) {
        if (event.getDuration().toMillis() < 20) return;
        long wall = System.nanoTime()-Math.max(0, Duration.between(event.getEndTime(),
                Instant.now()).toNanos());
        Diagnostics.event(wall, what, event.getDuration().toNanos()/1e6, Double.NaN, java.util.Map.of());
    }

    /**
     * Same frame filtering as stackSummary without the thread-name prefix, and only for samples of
     * MainThread or GameThread; returns null otherwise or when there is no stack.
     */
    private static String mainThreadStack(RecordedEvent event) {
        RecordedThread thread = event.getThread("sampledThread");
        if (thread == null || !thread.getJavaName().equals("MainThread") &&
                !thread.getJavaName().equals("GameThread")) return null;
        RecordedStackTrace stack = event.getStackTrace();
        if (stack == null) return null;
        java.util.StringJoiner result = new java.util.StringJoiner("<-");
        int frames = 0;
        for (RecordedFrame frame : stack.getFrames()) {
            String type = frame.getMethod().getType().getName();
            if (frames != 0 && !type.startsWith("zombie.") && !type.startsWith("com.melroro.pz3d."))
                continue;
            result.add(frameLabel(frame));
            if (++frames == 10) break;
        }
        return result.toString();
    }

    /**
     * The timestamp is refreshed before the running check so repeated requests keep an existing
     * worker alive; at most one daemon worker is started while running is set.
     */
    private static synchronized void startRecording() {
        lastRequestNanos = System.nanoTime();
        if (running || failed) return;
        running = true; jfrState = "starting";
        Thread worker = new Thread(ResourceTelemetry::runProfileLoop, "PZ3D-resource-profile");
        worker.setDaemon(true); worker.start();
    }

    /**
     * Runs on the worker thread: enables events, registers handlers, then blocks in stream.start()
     * until stop, the watchdog or an error closes the stream. Both resources are closed on exit
     * and the finally block clears shared state.
     */
    private static void runProfileLoop() {
        try (Recording jfrRecording = new Recording();
             var stream = jdk.jfr.consumer.EventStream.openRepository()) {
            eventStream = stream;
            // Re-checked because stop may have run between startRecording and this thread
            // starting.
            if (!Telemetry.enabled || !telemetryWanted) return;
            jfrRecording.setMaxAge(Duration.ofMinutes(5));
            jfrRecording.setMaxSize(32 * 1024 * 1024);
            // Starts the stream at the current time so older data already in the repository is not
            // replayed.
            stream.setStartTime(Instant.now());
            // Reuse lets JFR recycle event objects, so handlers copy out strings and numbers and
            // keep no event references.
            stream.setReuse(true);
            jfrRecording.enable("jdk.ZAllocationStall").withThreshold(Duration.ofMillis(1)).withStackTrace();
            jfrRecording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(20));
            jfrRecording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(20));
            jfrRecording.enable("jdk.ObjectAllocationSample").with("throttle", "100/s").withStackTrace();
            jfrRecording.enable("jdk.GCHeapSummary");
            jfrRecording.enable("jdk.GarbageCollection");
            jfrRecording.enable("jdk.ThreadCPULoad").withPeriod(Duration.ofSeconds(1));
            jfrRecording.enable("jdk.ClassLoad").withThreshold(Duration.ofMillis(10)).withStackTrace();
            jfrRecording.enable("jdk.Compilation").withThreshold(Duration.ofMillis(10));
            new HostProfiler.GameFrame();
            new HostProfiler.LootFill();
            jfrRecording.enable(NativeTextureMips.ResizeEvent.class).withThreshold(Duration.ofMillis(1));
            jfrRecording.enable(HostProfiler.GameFrame.class).withThreshold(Duration.ofMillis(20));
            jfrRecording.enable(HostProfiler.LootFill.class).withThreshold(Duration.ofMillis(2)).withStackTrace();
            jfrRecording.enable("jdk.CPULoad").withPeriod(Duration.ofSeconds(1));
            // Blocking events of 20 ms or more, with stacks, feed waitTimes or workerWaits.
            for (String eventName : List.of("jdk.JavaMonitorEnter", "jdk.JavaMonitorWait", "jdk.ThreadPark",
                    "jdk.ThreadSleep", "jdk.FileRead", "jdk.FileWrite")) {
                jfrRecording.enable(eventName).withThreshold(Duration.ofMillis(20)).withStackTrace();
                stream.onEvent(eventName, event -> {
                    String topFrame = threadAndTopFrame(event, false);
                    RecordedThread thread = event.getThread();
                    boolean foreground = thread != null && foreground(thread.getJavaName());
                    if (idleWorkerWait(eventName, topFrame)) return;
                    // Background waits count only when their stack reaches a com.melroro.pz3d
                    // frame.
                    if (!foreground && !topFrame.contains("com.melroro.pz3d.")) return;
                    String stack = stackSummary(event);
                    // Keyed by event name plus stack and weighted by duration in nanoseconds;
                    // report divides by 1,000,000 to print milliseconds.
                    synchronized (lock) { addSample(foreground ? waitTimes : workerWaits,
                            eventName + ":" + stack, event.getDuration().toNanos()); }
                    if (foreground) reportSlowEvent(event, "Wait " + eventName + ": " + stack);
                });
            }
            for (String eventName : List.of("jdk.GCPhasePause", "jdk.SafepointStateSynchronization",
                    "jdk.ExecuteVMOperation")) {
                jfrRecording.enable(eventName).withThreshold(Duration.ofMillis(1));
                stream.onEvent(eventName, event -> {
                    String key = eventName;
                    if (eventName.equals("jdk.ExecuteVMOperation")) {
                        // VM operations count only when they need a safepoint or block the caller;
                        // the operation name, or the GC phase name for pauses, is appended so each
                        // kind aggregates separately.
                        if (!event.getBoolean("safepoint") && !event.getBoolean("blocking")) return;
                        key += ":" + event.getString("operation");
                    } else if (eventName.equals("jdk.GCPhasePause")) key += ":" + event.getString("name");
                    long duration = event.getDuration().toNanos();
                    if (eventName.equals("jdk.GCPhasePause")) maxGcPauseNanos = Math.max(maxGcPauseNanos, duration);
                    vmEvent(key, duration, event.getStartTime().toString());
                });
            }
            stream.onEvent("jdk.ZAllocationStall", event -> {
                long duration = event.getDuration().toNanos();
                String stack = threadAndTopFrame(event, false);
                synchronized (lock) {
                    allocStalls++; allocationStallCount++; allocStallNanos += duration;
                    if (duration > maxAllocStallNanos) { maxAllocStallNanos = duration; worstStallStack = stack; }
                }
                reportSlowEvent(event, "Allocation stall: " + stack);
            });
            stream.onEvent("jdk.ExecutionSample", event -> {
                String stack = threadAndTopFrame(event, true);
                String onCpuMainStack = mainThreadStack(event);
                // Samples of this profiling thread are discarded so the profiler does not appear
                // in its own results.
                if (stack.startsWith("PZ3D-resource-profile")) return;
                synchronized (lock) { addSample(cpuSamples, stack, 1); if (onCpuMainStack != null) addSample(hostStacks, onCpuMainStack, 1); }
            });
            stream.onEvent("jdk.NativeMethodSample", event -> {
                String stack = threadAndTopFrame(event, true);
                // Native samples are kept only for the foreground threads or stacks with a game
                // frame.
                if (stack.startsWith("PZ3D-resource-profile") || !(stack.startsWith("MainThread:")
                        || stack.startsWith("GameThread:") || stack.startsWith("RenderThread:")
                        || stack.contains("com.melroro.pz3d."))) return;
                synchronized (lock) { addSample(nativeSamples, stack, 1); }
            });
            stream.onEvent("jdk.ObjectAllocationSample", event -> {
                RecordedThread thread = event.getThread();
                if (thread != null && thread.getJavaName().startsWith("PZ3D-resource-profile")) return;
                // The allocated class is appended in brackets, so one stack allocating two classes
                // makes two entries.
                String stack = threadAndTopFrame(event, false) + "["
                        + event.getClass("objectClass").getName() + "]";
                synchronized (lock) { allocSampleWeight += event.getLong("weight"); addSample(allocSamples, stack, event.getLong("weight")); }
            });
            stream.onEvent("jdk.GCHeapSummary", event -> {
                long used = event.getLong("heapUsed");
                synchronized (lock) {
                    heapGcPeak = Math.max(heapGcPeak, used);
                    // The peak uses every summary, while heapAfterGc only takes summaries taken
                    // after a collection.
                    if ("After GC".equals(event.getString("when"))) heapAfterGc = used;
                }
            });
            // Watchdog: if no request has refreshed lastRequestNanos for 30 s, the stream closes
            // and the worker ends.
            stream.onFlush(() -> {
                if (System.nanoTime() - lastRequestNanos > 30_000_000_000L) stream.close();
            });
            // Any stream error latches failed, which stops later maintain calls from restarting
            // the worker.
            stream.onError(error -> { jfrState = "error:" + error.getClass().getSimpleName(); failed = true; stream.close(); });
            if (Telemetry.enabled && telemetryWanted) {
                // Held on the class monitor so saveProfile and profileTarget cannot see the
                // recording before its exit dump and state are set up.
                synchronized (ResourceTelemetry.class) {
                    configureExitDump(jfrRecording);
                    jfrRecording.start();
                    recording = jfrRecording;
                    jfrState = "active";
                    HostProfiler.enabled = Telemetry.enabled && telemetryWanted;
                }
                // stream.start() blocks; once it returns, a last forced dump is taken while the
                // recording is still published, then the reference is cleared before the recording
                // closes.
                try { stream.start(); } finally { synchronized (ResourceTelemetry.class) { saveProfile(true); recording = null; } }
            }
        } catch (Exception | LinkageError e) {
            // Failure is latched only when telemetry was still wanted; errors during a requested
            // stop leave the state to reset to "off".
            if (Telemetry.enabled && telemetryWanted) {
                failed = true;
                jfrState = "unavailable:" + e.getClass().getSimpleName();
            }
        } finally {
            HostProfiler.enabled = false;
            recording = null; eventStream = null; running = false;
            if (!failed) jfrState = "off";
        }
    }

    /**
     * Queries the OpenGL context current on the calling thread, at most once a second, and only
     * with telemetry or the settings UI active. The extension reports kilobytes, so 8,388,608 KB
     * becomes 8192 MB; eviction counters are read as unsigned.
     */
    static void gpu() {
        if (!Telemetry.enabled && !Main.settingsUi()) return;
        long now = System.nanoTime();
        if (now < nextGpuQueryNanos) return;
        nextGpuQueryNanos = now+1_000_000_000L;
        gpuRenderer = GL11.glGetString(GL11.GL_RENDERER);
        if (GL.getCapabilities().GL_NVX_gpu_memory_info) {
            // NVX_gpu_memory_info queries: current available, dedicated, eviction count, evicted memory (KB)
            gpuFreeMB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX)/1024;
            gpuTotalMB = GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX)/1024;
            gpuEvictions = Integer.toUnsignedLong(GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_EVICTION_COUNT_NVX));
            gpuEvictedKB = Integer.toUnsignedLong(GL11.glGetInteger(NVXGPUMemoryInfo.GL_GPU_MEMORY_INFO_EVICTED_MEMORY_NVX));
        }
    }

    /**
     * All values in bytes, with -1 where unknown; javaAvailable is limit minus used, floored at 0,
     * and GPU megabytes are scaled back, e.g. 8192 MB gives 8,589,934,592.
     */
    static java.util.Map<String, Long> settingsMemory() {
        Runtime java = Runtime.getRuntime();
        long total = java.totalMemory(), used = total - java.freeMemory(), max = java.maxMemory();
        return Map.of("javaUsed", used, "javaCommitted", total, "javaLimit", max,
                "javaAvailable", Math.max(0, max - used),
                "ramTotal", osBean == null ? -1 : osBean.getTotalMemorySize(),
                "ramFree", osBean == null ? -1 : osBean.getFreeMemorySize(),
                "gpuTotal", gpuTotalMB < 0 ? -1 : gpuTotalMB * 1_048_576L,
                "gpuFree", gpuFreeMB < 0 ? -1 : gpuFreeMB * 1_048_576L);
    }

    /**
     * Builds one RESOURCE line from live gauges plus the aggregates gathered since the last call;
     * under lock, each map is printed as its top three and cleared, and the stall and peak
     * counters are reset.
     */
    static String report() {
        long now = System.nanoTime();
        Runtime runtime = Runtime.getRuntime();
        StringBuilder result = new StringBuilder("RESOURCE heapCommittedMB=").append(runtime.totalMemory()/1048576)
                .append(" heapMaxMB=").append(runtime.maxMemory()/1048576);
        if (osBean != null) {
            long cpuTime = osBean.getProcessCpuTime();
            // Uses report's own baseline, so the first report shows 0 cores and later ones show
            // the average since the previous report.
            double cpuCores = reportLastSampleNanos == 0 ? 0
                    : (double)(cpuTime-reportLastCpuTime)/(now-reportLastSampleNanos);
            reportLastCpuTime = cpuTime; reportLastSampleNanos = now;
            result.append(String.format(Locale.ROOT, " cpuCores=%.2f/%d systemFreeMB=%d/%d processVirtualMB=%d",
                    cpuCores, runtime.availableProcessors(), osBean.getFreeMemorySize()/1048576,
                    osBean.getTotalMemorySize()/1048576, osBean.getCommittedVirtualMemorySize()/1048576));
        }
        for (BufferPoolMXBean bufferPool : bufferPools) {
            result.append(' ').append(bufferPool.getName()).append("MB=")
                    .append(bufferPool.getMemoryUsed()/1048576);
        }
        result.append(" gpuFreeMB=").append(gpuFreeMB).append('/').append(gpuTotalMB)
                .append(" gpu=\"").append(gpuRenderer).append("\" JFR=").append(jfrState);
        result.append(gpuEvictionGauges());
        result.append(" jfrArchiveChunks=").append(archiveChunks)
                .append(" jfrArchiveMB=").append(Diagnostics.fmt(archiveBytes/1048576.0))
                .append(" jfrArchiveSeconds=").append(Diagnostics.fmt(archiveSeconds))
                .append(" jfrArchiveError=").append(archiveError);
        synchronized (lock) {
            result.append(" heapGcPeakMB=").append(heapGcPeak/1048576)
                    .append(" heapAfterGcMB=").append(heapAfterGc/1048576);
            result.append(String.format(Locale.ROOT, " allocStall=count:%d,totalMs:%.2f,maxMs:%.2f[%s]",
                    allocStalls, allocStallNanos/1e6, maxAllocStallNanos/1e6, worstStallStack));
            result.append(" cpuSamples=").append(topSamples(cpuSamples, 1))
                    .append(" nativeSamples=").append(topSamples(nativeSamples, 1))
                    .append(" allocSampleMB~=").append(topSamples(allocSamples, 1024*1024))
                    .append(" waitMs=").append(topSamples(waitTimes, 1_000_000));
            result.append(" workerWaitMs=").append(topSamples(workerWaits, 1_000_000));
            result.append(" hostStacks=").append(topSamples(hostStacks, 1));
            result.append(" vmEventsCountTotalMaxMs=").append(takeVmEvents());
            heapGcPeak = 0; maxAllocStallNanos = 0; allocStallNanos = 0; allocStalls = 0;
            worstStallStack = "none";
        }
        return result.toString();
    }

    /**
     * Prints the three largest values divided by divisor to one decimal, e.g. 45,000,000 ns with
     * divisor 1,000,000 gives "45.0@stack", then clears the whole map; callers hold lock.
     */
    private static String topSamples(Map<String, Long> samples, long divisor) {
        java.util.List<Map.Entry<String, Long>> sorted = new java.util.ArrayList<>(samples.entrySet());
        sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        java.util.StringJoiner result = new java.util.StringJoiner(";", "[", "]");
        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            Map.Entry<String, Long> sample = sorted.get(i);
            result.add(String.format(Locale.ROOT, "%.1f@%s", sample.getValue()/(double)divisor, sample.getKey()));
        }
        samples.clear();
        return result.toString();
    }

    private ResourceTelemetry() { }
}
