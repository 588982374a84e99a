/*
 * Produces the tree model for a seed on one low-priority daemon thread, first trying a checksummed
 * file in a cache directory and otherwise generating the meshes and writing them back. start
 * submits the job, poll hands out the finished model once and frees the slot, and cancel
 * interrupts and drops the job, so at most one job is outstanding. read and write share one binary
 * layout: a magic number, the seed, meshes in tree, growth, leaf order (read expects 8 by 4 by 3),
 * and a trailing CRC32 of all earlier bytes. After each write, the directory's tree files are
 * pruned to 128 MiB, keeping the newest.
 */
package com.melroro.pz3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

/** Background tree mesh producer with a bounded disk cache. */
final class TreeGeneration {
    /** Seed and cache directory of the current request. */
    record Request(int seed, Path directory) {
    }

    /**
     * One worker runs jobs one after another; as a daemon it does not keep the JVM alive at exit.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PZ3D tree generation");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private static Future<TreeAssets.Model> producer;
    private static Request request;
    /**
     * Stats written by the worker and read elsewhere for diagnostics, hence volatile.
     */
    static volatile double generationMs;
    static volatile long heapBytes;
    static volatile boolean cacheHit;
    static volatile String error = "none";

    static boolean pending() {
        return producer != null;
    }

    static int seed() {
        return request.seed();
    }

    /**
     * Throws while a previous job is neither polled nor cancelled, since producer holds a single
     * job.
     */
    static void start(int seed, Path cache) {
        if (producer != null) {
            throw new IllegalStateException("Tree producer already occupied");
        }
        request = new Request(seed, cache);
        error = "none";
        producer = executor.submit(() -> {
            long startedAt = System.nanoTime();
            // A missing or invalid cache file yields null and falls through to generation.
            var model = read(seed, cache);
            cacheHit = model != null;
            if (model == null) {
                model = LindenMeshes.generate(seed);
                write(seed, cache, model);
            }
            // Checking the interrupt flag and writing stats under the same lock that cancel takes
            // means a cancel either comes first and the write is skipped, or comes after and
            // zeroes heapBytes.
            synchronized (TreeGeneration.class) {
                // A cancelled job leaves the stats untouched.
                if (!Thread.currentThread().isInterrupted()) {
                    generationMs = (System.nanoTime() - startedAt) / 1.0e6;
                    heapBytes = model.heap;
                }
            }
            return model;
        });
    }

    /** Returns the finished model once, or null while pending or after a failure. */
    static TreeAssets.Model poll() {
        // Returns null while running; once done, the result is taken and producer is cleared in
        // finally, so the next poll returns null and start may be called again.
        if (producer == null || !producer.isDone()) {
            return null;
        }
        try {
            return producer.get();
        } catch (Exception exception) {
            // Only the exception's simple class name is kept for diagnostics.
            error = exception.getClass().getSimpleName();
            System.err.println("[pz3d] Tree generation failed: " + exception);
            return null;
        } finally {
            producer = null;
        }
    }

    /**
     * Interrupts a running job; the job's own interrupt checks then skip the stats and the disk
     * write if the interrupt arrives before them.
     */
    static void cancel() {
        synchronized (TreeGeneration.class) {
            if (producer != null) {
                producer.cancel(true);
            }
            producer = null;
            request = null;
            heapBytes = 0;
        }
    }

    /**
     * The name ties a file to the generator configuration hash and the seed, both printed
     * unsigned, so a configuration change misses old files; seed -1 prints as 4294967295.
     */
    static Path file(int seed, Path directory) {
        return directory.resolve("linden-v4-"
                + Integer.toUnsignedString(LindenGenerator.CONFIG.hashCode(), 16)
                + "-" + Integer.toUnsignedString(seed) + ".pzt");
    }

    /** Reads only the declared finite topology; O(content), bounded to 24 MiB; every failure falls through. */
    static TreeAssets.Model read(int seed, Path directory) {
        try {
            if (directory == null) {
                return null;
            }
            Path path = file(seed, directory);
            // Files over 24 MiB are rejected before any byte is read.
            if (!Files.isRegularFile(path) || Files.size(path) > 24 << 20) {
                return null;
            }
            CRC32 checksum = new CRC32();
            try (DataInputStream input = new DataInputStream(new CheckedInputStream(
                    new BufferedInputStream(Files.newInputStream(path)), checksum))) {
                // Magic number and seed must both match, so a file written for another seed is not
                // used.
                if (input.readInt() != 0x505A5434 || input.readInt() != seed) {
                    return null;
                }
                var model = new TreeAssets.Model();
                long total = 0;
                for (int tree = 0; tree < 8; tree++) {
                    for (int growth = 0; growth < 4; growth++) {
                        for (int leaf = 0; leaf < 3; leaf++) {
                            int vertexCount = input.readInt();
                            int indexCount = input.readInt();
                            // Counts are bounded before any allocation, and the index count must
                            // be a multiple of three so it forms whole triangles.
                            if (vertexCount < 0 || vertexCount > 150_000 || indexCount < 0
                                    || indexCount > 600_000 || indexCount % 3 != 0) {
                                return null;
                            }
                            // Each vertex costs 36 bytes (eight floats plus one collapse int) and
                            // each index 4; the running sum caps the memory allocated from
                            // declared counts at 24 MiB before the stream is read.
                            total += vertexCount * 36L + indexCount * 4L;
                            if (total > 24 << 20) {
                                return null;
                            }
                            var vertices = new float[vertexCount * 8];
                            var indices = new int[indexCount];
                            var collapse = new int[vertexCount];
                            for (int i = 0; i < vertices.length; i++) {
                                vertices[i] = input.readFloat();
                                if (!Float.isFinite(vertices[i])) {
                                    return null;
                                }
                            }
                            for (int i = 0; i < indices.length; i++) {
                                indices[i] = input.readInt();
                                // Every index must name a vertex of the same mesh.
                                if (indices[i] < 0 || indices[i] >= vertexCount) {
                                    return null;
                                }
                            }
                            for (int i = 0; i < collapse.length; i++) {
                                collapse[i] = input.readInt();
                            }
                            model.meshes[tree][growth][leaf] = new TreeAssets.Mesh(vertices, indices, collapse);
                        }
                    }
                }
                // Collapse targets are checked only after all meshes are read: a target of zero or
                // more must be a vertex of the next growth stage of the same tree and leaf (the
                // last stage checks against itself), and a negative target -k-1 needs k below this
                // mesh's vertex count, or k+3 below it for leaf 1.
                for (int tree = 0; tree < 8; tree++) {
                    for (int growth = 0; growth < 4; growth++) {
                        for (int leaf = 0; leaf < 3; leaf++) {
                            var current = model.meshes[tree][growth][leaf];
                            int currentVertices = current.vertices().length / 8;
                            int nextVertices = model.meshes[tree][Math.min(3, growth + 1)][leaf]
                                    .vertices().length / 8;
                            for (int target : current.collapse()) {
                                if (target >= nextVertices || (target < 0 && (-(long) target - 1L
                                        + (leaf == 1 ? 3 : 0)) >= currentVertices)) {
                                    return null;
                                }
                            }
                        }
                    }
                }
                // The checksum is taken before the trailing long, since reading that long would
                // feed its bytes into the CRC; read() returning -1 then rejects trailing data.
                long expected = checksum.getValue();
                if (input.readLong() != expected || input.read() != -1) {
                    return null;
                }
                model.measure();
                return model;
            }
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    static void write(int seed, Path directory, TreeAssets.Model model) {
        // A cancelled job does not write, so an abandoned result is not cached.
        if (directory == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        Path path = file(seed, directory);
        // The model is written to a sibling .tmp file and then moved over the target; with an
        // atomic move, readers see either the old file or the complete new one, and the plain move
        // is the fallback.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(directory);
            CRC32 checksum = new CRC32();
            try (DataOutputStream output = new DataOutputStream(new CheckedOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary)), checksum))) {
                output.writeInt(0x505A5434);
                output.writeInt(seed);
                for (var tree : model.meshes) {
                    for (var growth : tree) {
                        for (var leaf : growth) {
                            output.writeInt(leaf.vertices().length / 8);
                            output.writeInt(leaf.indices().length);
                            for (float value : leaf.vertices()) {
                                output.writeFloat(value);
                            }
                            for (int value : leaf.indices()) {
                                output.writeInt(value);
                            }
                            for (int value : leaf.collapse()) {
                                output.writeInt(value);
                            }
                        }
                    }
                }
                // The CRC covers every byte written before this point, matching what read checks.
                output.writeLong(checksum.getValue());
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Retain every non-tree file unchanged, then prune only old topology files to 128 MiB.
            try (Stream<Path> files = Files.list(directory)) {
                // Only files named like tree caches are considered, sorted newest first; an
                // unreadable timestamp counts as 0 and sorts last.
                List<Path> cache = files.filter(file -> file.getFileName().toString()
                        .startsWith("linden-v") && file.toString().endsWith(".pzt") && Files.isRegularFile(file))
                        .sorted(Comparator.comparingLong(TreeGeneration::modified).reversed()).toList();
                long total = 0;
                // Sizes accumulate from newest to oldest and deleted files still count: with 100
                // MiB counted, a 40 MiB file brings the sum to 140 and is deleted, and a later 10
                // MiB file at 150 is deleted too.
                for (var file : cache) {
                    total += Files.size(file);
                    if (total > 128 << 20) {
                        Files.deleteIfExists(file);
                    }
                }
            }
        } catch (IOException exception) {
            // Cache failures are reported but not rethrown, so the job still returns its generated
            // model.
            System.err.println("[pz3d] Tree disk cache: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // The temporary file is left behind.
            }
        }
    }

    /**
     * Returns 0 when the time cannot be read, which puts the file at the old end of the prune
     * order.
     */
    static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return 0;
        }
    }

    private TreeGeneration() {
    }
}
