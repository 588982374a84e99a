/*
 * Collects benchmark diagnostics from hot code into a bounded queue and writes them to a fresh run
 * directory from one daemon writer thread. offer() never blocks: it reserves memory for captures,
 * enqueues, and counts any rejected record as a drop. The writer creates the directory and
 * manifest, streams each record type to its CSV or JSONL file, hands captures to a separate image
 * thread, and builds per-group summaries for MEASURE and PREPARE phases. After finish(), the
 * writer drains the queue and any in-flight offers, then writes summary.json, summary.txt and the
 * final manifest, and sets closed last.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/** One writer owns immutable copies; hot code never waits on file, image, or JSON I/O. */
final class ScenarioDiagnosticsLog {

    /**
     * Samples whose kind is "gpu" go to gpu-samples.csv and all others to frames.csv. nanos is
     * written as milliseconds, and boundary samples are kept out of the summary.
     */
    record Sample(Phase phase, long frame, long start, long end, String kind,
                  String stage, long nanos, boolean boundary) { }

    /**
     * Used as the prefix-cache key, so all five fields take part in equality; two phases that
     * differ only in start get separate cache entries but produce the same CSV prefix.
     */
    record Phase(String scenario, int repeat, int step, String name, long start) { }
    /** Per-frame aggregate of native host operations; stage indexes NATIVE_OPERATIONS. */
    record NativeOperations(Phase phase, long frame, int stage, long start, long end,
                            long count, long total, long worst, boolean boundary) { }
    /**
     * source and value are written as quoted CSV fields.
     */
    record Gauge(Phase phase, long at, String source, String value) { }
    /**
     * Serialized through CardJson as a map with the keys monotonic_ns, kind and detail.
     */
    record Event(long at, String kind, Object detail) { }
    /**
     * rgba holds four bytes per pixel, stored bottom row first. Its length counts against the 64
     * MiB capture budget until the PNG attempt ends.
     */
    record Capture(String name, int width, int height, byte[] rgba) { }
    /**
     * NativeOperations.stage selects the name written in the stage column of
     * native-operations.csv.
     */
    static final String[] NATIVE_OPERATIONS = {
            "HOST_CHUNK_OBJECTS", "HOST_CHUNK_EROSION", "HOST_CHUNK_LUA",
            "HOST_CHUNK_SQUARE_INIT"};

    /**
     * Must not exist yet, because runWriter creates it with createDirectory; an existing directory
     * ends the run as failed.
     */
    final Path directory;
    /**
     * Capacity is fixed by the constructor and reported in the manifest as queueCapacity.
     */
    final ArrayBlockingQueue<Object> queue;
    /**
     * Sum of both drop causes; any nonzero value turns a "complete" finish into "invalid".
     */
    final AtomicLong dropped = new AtomicLong();
    private final AtomicLong queueDropCount = new AtomicLong();
    private final AtomicLong captureBudgetDropCount = new AtomicLong();
    /**
     * Zero means no drop has happened yet; compareAndSet keeps only the first timestamp.
     */
    private final AtomicLong firstDropNanoTime = new AtomicLong();
    private final AtomicLong lastDropNanoTime = new AtomicLong();
    /**
     * Counts offer() calls in progress. The writer keeps looping while this is nonzero, so an
     * offer that passed the finishing check just before finish() still has its record drained.
     */
    private final AtomicLong activeOffers = new AtomicLong();
    /**
     * Bytes of captures that are queued or being encoded, capped at 64 MiB.
     */
    private final AtomicLong queuedCaptureBytes = new AtomicLong();
    volatile String error = "";
    volatile String result = "running";
    /**
     * Set once the directory, manifest and all CSV headers have been written.
     */
    volatile boolean ready;
    volatile boolean closed;
    /** Set by finish(); the writer drains the remaining records and then stops. */
    volatile boolean finishing;
    private volatile String finishStatus = "aborted";
    private volatile String finishReason = "process ended before cleanup";
    /**
     * Private copy of the caller's map; only the writer thread mutates it afterward.
     */
    private final Map<String, Object> manifest;
    private final Thread writerThread;
    private volatile String imageError = "";
    /** Single image thread with a small bounded work queue; when it is full the writer encodes. */
    private final ExecutorService imageExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), runnable -> {
        // Daemon thread, so pending encodes do not keep the JVM alive.
        var thread = new Thread(runnable, "pz3d-benchmark-images");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Starts the writer at once, so the directory is created asynchronously. ArrayBlockingQueue
     * rejects a capacity below one with IllegalArgumentException.
     */
    ScenarioDiagnosticsLog(Path directory, Map<String, Object> manifest, int capacity) {
        this.directory = directory;
        this.manifest = new LinkedHashMap<>(manifest);
        queue = new ArrayBlockingQueue<>(capacity);
        writerThread = new Thread(this::runWriter, "PZ3D-benchmark-writer");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * Returns immediately in every case. After finish() or close, a record is discarded silently
     * without counting as a drop.
     */
    void offer(Object message) {
        activeOffers.incrementAndGet();
        try {
            if (finishing || closed) return;
            // Only captures reserve bytes; for other records bytes is 0, and the later rollback is
            // a no-op.
            long bytes = message instanceof Capture capture ? capture.rgba.length : 0;
            /* Reserve capture bytes before queueing; they are released after the PNG is written. */
            if (bytes > 0 && queuedCaptureBytes.addAndGet(bytes) > 64L * 1024 * 1024) {
                // Example: with 60 MiB reserved, an 8 MiB capture brings the total to 68 MiB, over
                // the cap, so the reservation is undone and counted as a capture-budget drop.
                queuedCaptureBytes.addAndGet(-bytes);
                recordDrop(true);
                return;
            }
            if (!queue.offer(message)) {
                // A full queue undoes the reservation so the budget tracks only records that were
                // actually accepted.
                queuedCaptureBytes.addAndGet(-bytes);
                recordDrop(false);
            }
        } finally {
            activeOffers.decrementAndGet();
        }
    }

    private void recordDrop(boolean captureBudget) {
        dropped.incrementAndGet();
        (captureBudget ? captureBudgetDropCount : queueDropCount).incrementAndGet();
        long now = System.nanoTime();
        firstDropNanoTime.compareAndSet(0, now);
        lastDropNanoTime.set(now);
    }

    /**
     * status and reason are assigned before the volatile write to finishing, so the writer sees
     * them once it reads finishing as true. A later call overwrites them if the writer has not yet
     * read them.
     */
    void finish(String status, String reason) {
        finishStatus = status;
        finishReason = reason;
        finishing = true;
    }

    /**
     * A timeout returns silently; callers can check closed or result to see whether the writer
     * ended.
     */
    void join(long millis) throws InterruptedException { writerThread.join(millis); }

    /**
     * Writes to a .tmp file and then renames it, so readers see either the old or the new JSON.
     * Where atomic moves are unsupported, it falls back to a plain replacing move.
     */
    private void writeJsonFile(String fileName, Object value) throws IOException {
        var temporary = directory.resolve(fileName + ".tmp");
        var destination = directory.resolve(fileName);
        Files.writeString(temporary, CardJson.write(value));
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unavailable) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static BufferedWriter openUtf8Writer(Path file) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file),
                StandardCharsets.UTF_8), 64 * 1024);
    }

    /** Caches the CSV prefix per phase; the cache is cleared once it holds 128 entries. */
    private static String cachedPrefix(Map<Phase, String> cache, Phase phase) {
        var cached = cache.get(phase);
        if (cached != null) return cached;
        // Clearing everything bounds memory by a simple rule; the only cost is recomputing
        // prefixes.
        if (cache.size() >= 128) cache.clear();
        var created = prefix(phase);
        cache.put(phase, created);
        return created;
    }

    /**
     * All maps, counters and the batch are confined to this thread. Any exception ends the run as
     * "failed", and the finally block always marks the log closed.
     */
    private void runWriter() {
        TreeMap<String, MeasurementSummary> stats = new TreeMap<>();
        var bounds = new HashMap<String, long[]>();
        var histogramBudget = new MeasurementSummary.Budget();
        boolean partialSummary = false;
        Map<Phase, String> prefixes = new HashMap<>();
        List<Object> batch = new ArrayList<>(1024);
        long batches = 0, messages = 0;
        int observedQueueHighWater = 0;
        try {
            // The parent may already exist, but the run directory itself must be new.
            Files.createDirectories(directory.getParent());
            Files.createDirectory(directory);
            Files.createDirectory(directory.resolve("screenshots"));
            manifest.put("status", "running");
            manifest.put("startedUtc", Instant.now().toString());
            writeJsonFile("manifest.json", manifest);
            String csvHeader = "scenario,repeat,step,phase,frame,start_ns,end_ns,kind,stage,ms," +
                    "crosses_boundary\n";
            try (var frames = openUtf8Writer(directory.resolve("frames.csv"));
                 var nativeOperations = openUtf8Writer(directory.resolve("native-operations.csv"));
                 var gpu = openUtf8Writer(directory.resolve("gpu-samples.csv"));
                 var events = openUtf8Writer(directory.resolve("events.jsonl"));
                 var gauges = openUtf8Writer(directory.resolve("gauges.csv"))) {
                nativeOperations.write("scenario,repeat,step,phase,host_frame,first_start_ns," +
                        "last_end_ns,stage,count,total_ms,worst_ms,crosses_boundary\n");
                frames.write(csvHeader); gpu.write(csvHeader);
                gauges.write("scenario,repeat,step,phase,monotonic_ns,source,values\n");
                ready = true; long lastFlush = System.nanoTime();
                // Exits only when finish() has been called, the queue is empty, and no offer is
                // still in flight.
                while (!finishing || !queue.isEmpty() || activeOffers.get() != 0) {
                    // The timeout makes the loop recheck the exit condition at least every 100 ms
                    // while idle.
                    var first = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (first != null) {
                        batch.add(first);
                        /* Best effort: concurrent producers may add during drain, so this
                           high-water mark is advisory only. */
                        observedQueueHighWater = Math.max(observedQueueHighWater, queue.size() + 1);
                        // The first record plus up to 1023 drained records caps a batch at 1024.
                        queue.drainTo(batch, 1023);
                        batches++; messages += batch.size();
                    }
                    // When poll timed out, the batch is empty and only the flush check runs.
                    for (Object raw : batch) {
                        if (raw instanceof Sample sample) {
                            // Holds the four-column phase prefix, not just the scenario name.
                            var scenario = cachedPrefix(prefixes, sample.phase);
                            (sample.kind.equals("gpu") ? gpu : frames).write(scenario + "," +
                                    sample.frame + "," + sample.start + "," + sample.end + "," +
                                    sample.kind + "," + sample.stage + "," + (sample.nanos / 1_000_000.0) +
                                    "," + sample.boundary + "\n");
                            if (!sample.boundary && summarize(sample.phase)) {
                                // Kind and stage are appended unquoted; for example, a key ending
                                // in ",cpu,PRESENT_INTERVAL" later receives an fps value.
                                String key = scenario + "," + sample.kind + "," + sample.stage;
                                var sample_ = stats.get(key);
                                // New groups stop at 4096. A sample for an untracked group, or one
                                // MeasurementSummary.add rejects, marks the summary as truncated.
                                if (sample_ == null && stats.size() < 4096) {
                                    sample_ = new MeasurementSummary(histogramBudget);
                                    stats.put(key, sample_);
                                }
                                if (sample_ == null || !sample_.add(sample.nanos)) partialSummary = true;
                                // Tracks the earliest start and latest end per key, which later
                                // gives the covered wall time.
                                var bound = bounds.computeIfAbsent(key,
                                        ignored -> new long[] {Long.MAX_VALUE, Long.MIN_VALUE});
                                bound[0] = Math.min(bound[0], sample.start);
                                bound[1] = Math.max(bound[1], sample.end);
                            }
                        } else if (raw instanceof NativeOperations overlap) {
                            nativeOperations.write(cachedPrefix(prefixes, overlap.phase) + "," +
                                    overlap.frame + "," + overlap.start + "," + overlap.end + "," +
                                    NATIVE_OPERATIONS[overlap.stage] + "," + overlap.count + "," +
                                    (overlap.total / 1_000_000.0) + "," +
                                    (overlap.worst / 1_000_000.0) + "," + overlap.boundary + "\n");
                        } else if (raw instanceof Event event) {
                            events.write(CardJson.write(Map.of("monotonic_ns", event.at,
                                    "kind", event.kind, "detail", event.detail)));
                        } else if (raw instanceof Gauge gauge) {
                            gauges.write(cachedPrefix(prefixes, gauge.phase) + "," +
                                    gauge.at + "," + csv(gauge.source) + "," + csv(gauge.value) + "\n");
                        } else if (raw instanceof Capture capture) {
                            /* Keep PNG CPU and possible disk stall off the queue-drain path. */
                            imageExecutor.execute(() -> {
                                try {
                                    var row = new BufferedImage(capture.width, capture.height,
                                            BufferedImage.TYPE_INT_RGB);
                                    var data = ((DataBufferInt) row.getRaster().getDataBuffer()).getData();
                                    /* Rows are flipped vertically; RGBA bytes are packed as RGB. */
                                    for (int y = 0; y < capture.height; y++) {
                                        for (int x = 0; x < capture.width; x++) {
                                            // Example: with height 2 and width 3, output row 0, x
                                            // 0 reads i = 4*(1*3+0) = 12, the first pixel of the
                                            // last stored row. The fourth (alpha) byte is skipped.
                                            int i = 4 * ((capture.height - 1 - y) * capture.width + x);
                                            data[y * capture.width + x] =
                                                    ((capture.rgba[i] & 0xff) << 16) |
                                                    ((capture.rgba[i + 1] & 0xff) << 8) |
                                                    (capture.rgba[i + 2] & 0xff);
                                        }
                                    }
                                    if (!ImageIO.write(row, "PNG", directory.resolve("screenshots")
                                            .resolve(capture.name + ".png").toFile())) {
                                        throw new IOException("PNG writer unavailable");
                                    }
                                } catch (Throwable problem) {
                                    imageError = problem.toString();
                                } finally {
                                    // Released even when encoding fails, so a bad capture never
                                    // holds budget permanently.
                                    queuedCaptureBytes.addAndGet(-capture.rgba.length);
                                }
                            });
                        }
                    }
                    batch.clear();
                    // Flushes at most about once per second; the files are fully flushed when
                    // try-with-resources closes them.
                    if (System.nanoTime() - lastFlush > 1_000_000_000L) {
                        frames.flush(); gpu.flush(); events.flush(); gauges.flush();
                        nativeOperations.flush();
                        lastFlush = System.nanoTime();
                    }
                }
            }
            // Runs after the CSV writers are closed. The writer then waits up to 60 seconds for
            // queued encodes, and a timeout fails the run.
            imageExecutor.shutdown();
            if (!imageExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                throw new IOException("Diagnostic images did not finish");
            }
            // Any image failure fails the whole run with the last recorded error text.
            if (!imageError.isEmpty()) throw new IOException(imageError);
            var summary = new LinkedHashMap<String, Object>();
            for (var entry : stats.entrySet()) {
                var row = new LinkedHashMap<String, Object>(entry.getValue().statistics());
                var range = bounds.get(entry.getKey());
                // Example: min start 1e9 and max end 3e9 give 2.0 seconds; 120 PRESENT_INTERVAL
                // samples then give 60 fps.
                double seconds = (range[1] - range[0]) / 1e9;
                row.put("covered_wall_seconds", seconds);
                if (entry.getKey().endsWith(",cpu,PRESENT_INTERVAL") && seconds > 0) {
                    row.put("fps", entry.getValue().count() / seconds);
                }
                summary.put(entry.getKey(), row);
            }
            /* A complete run with dropped records or a truncated summary is reported as invalid. */
            result = dropped.get() <= 0 && !partialSummary || !finishStatus.equals("complete")
                    ? finishStatus : "invalid";
            manifest.put("summaryTruncated", partialSummary);
            manifest.put("summaryPercentiles",
                    "nearest-rank upper bin bound; relative error < 1/1024, exact below 1024 ns; raw CSV exact");
            manifest.put("summaryHistogramPages", histogramBudget.pages);
            manifest.put("summaryHistogramPageLimit", 65536);
            manifest.put("summaryGroupLimit", 4096);
            manifest.put("summaryScope", "MEASURE* and PREPARE* only; all phases remain in raw CSV");
            manifest.put("writerBatches", batches);
            manifest.put("writerMessages", messages);
            manifest.put("writerObservedQueueHighWater", observedQueueHighWater);
            // size plus remainingCapacity always equals the constructor's capacity.
            manifest.put("queueCapacity", queue.size() + queue.remainingCapacity());
            manifest.put("queueDrops", queueDropCount.get());
            manifest.put("captureBudgetDrops", captureBudgetDropCount.get());
            manifest.put("firstDropMonotonicNs", firstDropNanoTime.get());
            manifest.put("lastDropMonotonicNs", lastDropNanoTime.get());
            if (result.equals("invalid")) {
                error = dropped.get() > 0 ? "Diagnostic records dropped: " + dropped.get() :
                        "Measurement summary histogram/group memory capacity exceeded; raw CSV retained";
            }
            manifest.put("status", result);
            manifest.put("reason", finishReason);
            manifest.put("droppedRecords", dropped.get());
            manifest.put("endedUtc", Instant.now().toString());
            // Written before the final manifest, so a manifest with a final status follows the
            // summary files.
            writeJsonFile("summary.json", Map.of("schema", 1, "status", result, "groups", summary));
            var text = new StringBuilder("pz3d benchmark: " + result + "\n" + finishReason +
                    "\nDropped records: " + dropped.get() +
                    "\nGPU values are sampled (1/8 render submissions), not all-frame percentiles." +
                    "\nSummary percentile upper-bin error < 1/1024; raw CSV remains exact." +
                    "\nCPU wall and GPU durations overlap; do not add them.\n");
            // Each group's statistics map is appended using its toString form.
            summary.forEach((key, value) -> text.append(key).append(' ').append(value).append('\n'));
            Files.writeString(directory.resolve("summary.txt"), text);
            writeJsonFile("manifest.json", manifest);
        } catch (Throwable problem) {
            // The manifest reason becomes the exception text instead of the finish reason.
            error = problem.toString(); result = "failed";
            /* Last-resort update only; a second I/O failure must not hide the original problem. */
            try {
                manifest.put("status", result); manifest.put("reason", error);
                writeJsonFile("manifest.json", manifest);
            } catch (Throwable ignored) { }
        } finally {
            // Also reached on failure, where it interrupts any image work still running.
            imageExecutor.shutdownNow();
            /* Terminal state is the handoff barrier; new work is already a no-op. */
            closed = true;
        }
    }

    /** Only MEASURE* and PREPARE* phases are summarized. */
    static boolean summarize(Phase phase) {
        // Matching is by name prefix, so for example "MEASURE_2" is included.
        return phase.name.startsWith("MEASURE") || phase.name.startsWith("PREPARE");
    }

    /**
     * Four CSV columns: scenario, repeat, step and phase name; Phase.start is not written.
     */
    static String prefix(Phase phase) {
        return csv(phase.scenario) + "," + phase.repeat + "," + phase.step + "," + csv(phase.name);
    }
    /**
     * Example: a"b plus newline plus c becomes "a""b c", with quotes doubled and line breaks
     * turned into spaces.
     */
    static String csv(String value) {
        return "\"" + value.replace("\"", "\"\"").replace('\n', ' ').replace('\r', ' ') + "\"";
    }

    /**
     * Sorts a copy of the values, so the input list is untouched. An empty list yields only n = 0.
     * Thresholds 16.67, 33.33 and 50 ms are the frame times at 60, 30 and 20 fps.
     */
    static Map<String, Object> statistics(List<Double> values) {
        double[] data = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        if (data.length == 0) return Map.of("n", 0);
        double sum = Arrays.stream(data).sum();
        var result = new LinkedHashMap<String, Object>();
        result.put("n", data.length); result.put("mean_ms", sum / data.length);
        result.put("p50_ms", percentile(data, 0.50));
        result.put("p95_ms", percentile(data, 0.95));
        result.put("p99_ms", percentile(data, 0.99));
        result.put("worst_ms", data[data.length - 1]);
        result.put("over16_67", Arrays.stream(data).filter(value -> value > 16.6666667).count());
        result.put("over33_33", Arrays.stream(data).filter(value -> value > 33.3333333).count());
        result.put("over50", Arrays.stream(data).filter(value -> value > 50.0).count());
        result.put("sum_ms", sum);
        return result;
    }

    /**
     * Nearest rank on a non-empty sorted array. For example, with 10 values, 0.95 gives ceil(9.5)
     * = 10, which is index 9, and 0.50 gives index 4.
     */
    static double percentile(double[] sorted, double fraction) {
        return sorted[Math.max(0, (int) Math.ceil(fraction * sorted.length) - 1)];
    }
}
