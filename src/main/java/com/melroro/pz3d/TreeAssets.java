/*
 * Loads the tree and snow meshes from classpath resources once, in the static initializer, and
 * checks every count, float, index and morph target before filling the shared meshes table. The
 * table is indexed by stage, level of detail and part, with parts 0 and 1 from the tree file and
 * part 2 from the snow file. While loading, it accumulates per-stage bounds (radius, low, high)
 * and byte totals that other code reads. Textures load separately and lazily through Bank on the
 * first call to bank. pack quantizes one mesh into the 16-byte vertex layout that gpuBytes counts.
 */
package com.melroro.pz3d;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

final class TreeAssets {
    /**
     * Set once bank has returned the texture bank, so retainedBytes counts the four textures only
     * after they have been loaded.
     */
    private static boolean bankUsed;

    static final int STAGES = 8;
    static final int LODS = 4;

    /**
     * Each vertex takes eight floats, and components 0 to 2 are the position used for bounds.
     * collapse holds one morph target per vertex, checked against the next coarser level.
     */
    record Mesh(float[] vertices, int[] indices, int[] collapse) {
        int triangles() {
            return indices.length / 3;
        }
    }

    static final class Model {
        final Mesh[][][] meshes = new Mesh[STAGES][LODS][3];
        final float[] radius = new float[STAGES];
        final float[] height = new float[STAGES];
        long heap;
        long gpu;

        /**
         * Accumulates the same byte totals and per-stage bounds as the static loader, but over all
         * three parts. height takes the largest absolute z instead of separate low and high
         * values, and every mesh slot must be filled first.
         */
        void measure() {
            for (int stage = 0; stage < STAGES; stage++) {
                for (int lod = 0; lod < LODS; lod++) {
                    for (int part = 0; part < 3; part++) {
                        Mesh mesh = meshes[stage][lod][part];
                        int vertexCount = mesh.vertices.length / 8;
                        heap += mesh.vertices.length * 4L + mesh.indices.length * 4L + mesh.collapse.length * 4L;
                        // GPU cost is 16 bytes per vertex, the eight 16-bit values putVertex
                        // writes. Indices take 2 bytes while the vertex count fits 16 bits and 4
                        // bytes otherwise, so 65,535 vertices with 300 indices cost 1,048,560 +
                        // 600 bytes.
                        gpu += vertexCount * 16L + (long) mesh.indices.length * (vertexCount <= 65535 ? 2 : 4);
                        for (int i = 0; i < mesh.vertices.length; i += 8) {
                            radius[stage] = Math.max(radius[stage], (float) Math.hypot(mesh.vertices[i], mesh.vertices[i + 1]));
                            height[stage] = Math.max(height[stage], Math.abs(mesh.vertices[i + 2]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Filled by the static initializer as [stage][lod][part]: parts 0 and 1 come from the tree
     * file and part 2 from the snow file.
     */
    static final Mesh[][][] meshes = new Mesh[STAGES][LODS][3];
    static final float[] radius = new float[STAGES];
    /**
     * low starts at 0 and only decreases, and high starts at 0 and only increases, so each stage's
     * vertical range always includes z = 0.
     */
    static final float[] low = new float[STAGES];
    static final float[] high = new float[STAGES];
    /**
     * bytes counts heap arrays at 4 bytes per float or int, and gpuBytes counts the packed size;
     * both are summed over every loaded mesh.
     */
    static long bytes;
    static long gpuBytes;

    static {
        // After a three-int header, the tree file holds one block for each stage, level and part 0
        // and 1, in that order: vertex count, index count, eight floats per vertex, the indices,
        // and one collapse int per vertex.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(resource("linden.mesh")))) {
            if (data.readInt() != 0x455A5432 || data.readInt() != STAGES || data.readInt() != LODS) {
                throw new IOException("Invalid tree mesh header");
            }
            for (int stage = 0; stage < STAGES; stage++) {
                for (int lod = 0; lod < LODS; lod++) {
                    for (int part = 0; part < 2; part++) {
                        int vertexCount = data.readInt();
                        int indexCount = data.readInt();
                        // The caps bound allocation before any array is made: at most 1,000,000
                        // vertices (8,000,000 floats) and 3,000,000 indices, which must form whole
                        // triangles.
                        if (vertexCount < 0 || vertexCount > 1_000_000
                                || indexCount < 0 || indexCount > 3_000_000
                                || indexCount % 3 != 0) {
                            throw new IOException("Invalid tree mesh size");
                        }
                        float[] vertices = new float[vertexCount * 8];
                        int[] indices = new int[indexCount];
                        for (int i = 0; i < vertices.length; i++) {
                            vertices[i] = data.readFloat();
                            if (!Float.isFinite(vertices[i])) throw new IOException("Nonfinite tree vertex");
                        }
                        for (int i = 0; i < indices.length; i++) {
                            indices[i] = data.readInt();
                            if (indices[i] < 0 || indices[i] >= vertexCount) throw new IOException("Invalid tree index");
                        }
                        // Bounds come only from parts 0 and 1; the snow meshes read later never
                        // widen radius, low or high.
                        for (int i = 0; i < vertices.length; i += 8) {
                            radius[stage] = Math.max(radius[stage], (float) Math.hypot(vertices[i], vertices[i + 1]));
                            low[stage] = Math.min(low[stage], vertices[i + 2]);
                            high[stage] = Math.max(high[stage], vertices[i + 2]);
                        }
                        int[] collapse = new int[vertexCount];
                        // Collapse targets can point into the next level, which is not loaded yet,
                        // so they are only read here and are checked in the second pass below.
                        for (int i = 0; i < collapse.length; i++) collapse[i] = data.readInt();
                        meshes[stage][lod][part] = new Mesh(vertices, indices, collapse);
                        bytes += vertices.length * 4L + indices.length * 4L + collapse.length * 4L;
                        gpuBytes += vertexCount * 16L + (long) indexCount * (vertexCount <= 65535 ? 2 : 4);
                    }
                }
            }
            for (int stage = 0; stage < STAGES; stage++) {
                for (int lod = 0; lod < LODS; lod++) {
                    for (int part = 0; part < 2; part++) {
                        Mesh mesh = meshes[stage][lod][part];
                        // next is the vertex count of the next coarser level. The coarsest level
                        // uses its own count, so at level 3 targets must stay inside itself.
                        int next = meshes[stage][Math.min(LODS - 1, lod + 1)][part].vertices.length / 8;
                        for (int target : mesh.collapse) {
                            // A negative target t means own vertex -t - 1, shifted by 3 for part 1:
                            // with 10 vertices, -1 to -7 pass there. The long cast keeps
                            // Integer.MIN_VALUE from wrapping.
                            if (target >= next || target < 0 && -(long) target - 1L + (part == 1 ? 3 : 0) >= mesh.vertices.length / 8) {
                                throw new IOException("Invalid morph index");
                            }
                        }
                    }
                }
            }
            // Any byte after the last mesh means the file does not fit the STAGES by LODS layout,
            // so it is rejected.
            if (data.read() != -1) throw new IOException("Trailing tree mesh data");
            try (DataInputStream snow = new DataInputStream(new BufferedInputStream(resource("linden-snow.mesh")))) {
                if (snow.readInt() != 0x534E5731) throw new IOException("Invalid snow mesh header");
                for (int stage = 0; stage < STAGES; stage++) {
                    for (int lod = 0; lod < LODS; lod++) {
                        int vertexCount = snow.readInt();
                        int indexCount = snow.readInt();
                        // Snow meshes have smaller caps and one part per level, stored in slot 2,
                        // and their header is a single int with no stage or level counts.
                        if (vertexCount < 0 || vertexCount > 150_000
                                || indexCount < 0 || indexCount > 600_000
                                || indexCount % 3 != 0) {
                            throw new IOException("Invalid snow mesh size");
                        }
                        float[] vertices = new float[vertexCount * 8];
                        int[] indices = new int[indexCount];
                        int[] collapse = new int[vertexCount];
                        for (int i = 0; i < vertices.length; i++) {
                            vertices[i] = snow.readFloat();
                            if (!Float.isFinite(vertices[i])) throw new IOException("Invalid snow vertex");
                        }
                        for (int i = 0; i < indices.length; i++) {
                            indices[i] = snow.readInt();
                            if (indices[i] < 0 || indices[i] >= vertexCount) throw new IOException("Invalid snow index");
                        }
                        for (int i = 0; i < collapse.length; i++) collapse[i] = snow.readInt();
                        meshes[stage][lod][2] = new Mesh(vertices, indices, collapse);
                        bytes += vertices.length * 4L + indices.length * 4L + collapse.length * 4L;
                        gpuBytes += vertexCount * 16L + (long) indexCount * (vertexCount <= 65535 ? 2 : 4);
                    }
                }
                for (int stage = 0; stage < STAGES; stage++) {
                    for (int lod = 0; lod < LODS; lod++) {
                        for (int target : meshes[stage][lod][2].collapse) {
                            // Unlike parts 0 and 1, snow allows no negative self-targets: every
                            // target must name a vertex of the next coarser snow level, or of the
                            // same level at the last one.
                            if (target < 0 || target >= meshes[stage][Math.min(LODS - 1, lod + 1)][2].vertices.length / 8) {
                                throw new IOException("Invalid snow morph index");
                            }
                        }
                    }
                }
                if (snow.read() != -1) throw new IOException("Trailing snow mesh data");
            }
            // Generator sizes act as floors: a stage whose width value is 2 gets a radius of at
            // least 3, and high is at least 1.3 times the height value; low stays as loaded.
            for (int stage = 0; stage < STAGES; stage++) {
                radius[stage] = Math.max(radius[stage], (float) LindenGenerator.value("width", stage) * 1.5f);
                high[stage] = Math.max(high[stage], (float) LindenGenerator.value("height", stage) * 1.3f);
            }
        } catch (IOException failure) {
            // Any read or validation failure makes TreeAssets fail to initialize, so no code can
            // see a half-filled mesh table.
            throw new ExceptionInInitializerError(failure);
        }
    }

    /**
     * Pairs the shared meshes with four 256×256 RGBA textures at index species * 2 + part, where
     * part 0 is bark and part 1 is leaves.
     */
    static final class Bank {
        final Mesh[][][] meshes = TreeAssets.meshes;
        final byte[][] textures = new byte[4][];

        Bank() {
            for (int species = 0; species < 2; species++) {
                for (int part = 0; part < 2; part++) {
                    try (InputStream input = resource((part == 0 ? "bark" : "leaves") + species + ".rgba")) {
                        textures[species * 2 + part] = input.readAllBytes();
                        // Each texture must be exactly 262,144 bytes, at four bytes per texel.
                        if (textures[species * 2 + part].length != 256 * 256 * 4) throw new IOException("Invalid tree texture");
                    } catch (IOException failure) {
                        // The failure is rethrown unchecked, so it surfaces as an initializer
                        // error of Source on the first bank call.
                        throw new UncheckedIOException(failure);
                    }
                }
            }
        }
    }

    /**
     * Holder class: class initialization builds BANK and reads its textures only when bank first
     * touches Source, and only once.
     */
    private static final class Source {
        static final Bank BANK = new Bank();
    }

    /**
     * variation selects nothing; every call returns the same bank.
     */
    static Bank bank(int variation) {
        Bank bank = Source.BANK;
        bankUsed = true;
        return bank;
    }

    static long retainedBytes() {
        // Adds 1,048,576 bytes, four textures of 256 × 256 × 4, once bank has been called.
        return bytes + (bankUsed ? 256L * 256L * 4L * 4L : 0L);
    }

    static InputStream resource(String name) throws IOException {
        // Names resolve under /shaders/trees/ on the classpath, and a missing resource becomes a
        // FileNotFoundException instead of a null stream.
        InputStream input = TreeAssets.class.getResourceAsStream("/shaders/trees/" + name);
        if (input == null) throw new FileNotFoundException(name);
        return input;
    }

    /**
     * Counts parts 0 and 1 only; the snow mesh in slot 2 is left out.
     */
    static int triangles(int stage, int lod) {
        return meshes[stage][lod][0].triangles() + meshes[stage][lod][1].triangles();
    }

    /**
     * Levels 0 and 1 scale by the horizontal radius, and coarser levels by the larger of |low| and
     * |high|, so low -0.4 and high 12 give 12. The 0.001 floor keeps pack from dividing by zero
     * for an empty stage.
     */
    static float extent(int stage, int lod) {
        return Math.max(0.001f, lod < 2 ? radius[stage] : Math.max(Math.abs(low[stage]), Math.abs(high[stage])));
    }

    /**
     * Clamps to [-1, 1] and scales by 32767, so 0.5 becomes round(16383.5) = 16384 and 2 becomes
     * 32767.
     */
    private static short toSnorm16(float value) {
        return (short) Math.round(Math.max(-1f, Math.min(1f, value)) * 32767f);
    }

    /**
     * Writes eight shorts (16 bytes). x and y are divided by the horizontal extent and z by the
     * vertical extent, and values past the extent clamp to ±1. Components 3 to 5 are scaled the
     * same way only when component 7 is below -100, and are otherwise written as they are.
     * Components 6 and 7 are written as half floats.
     */
    private static void putVertex(ByteBuffer buffer, float[] source, int offset, float horizontalExtent, float verticalExtent) {
        for (int i = 0; i < 3; i++) {
            buffer.putShort(toSnorm16(source[offset + i] / (i < 2 ? horizontalExtent : verticalExtent)));
        }
        for (int i = 3; i < 6; i++) {
            buffer.putShort(toSnorm16(source[offset + i] / (source[offset + 7] < -100f ? (i < 5 ? horizontalExtent : verticalExtent) : 1f)));
        }
        buffer.putShort(Float.floatToFloat16(source[offset + 6])).putShort(Float.floatToFloat16(source[offset + 7]));
    }

    /**
     * The buffer must hold 16 bytes per vertex. clear then flip leave it at position 0 with its
     * limit at the written size, in the buffer's own byte order.
     */
    static void pack(Mesh mesh, ByteBuffer buffer, float horizontalExtent, float verticalExtent) {
        buffer.clear();
        for (int i = 0; i < mesh.vertices.length; i += 8) putVertex(buffer, mesh.vertices, i, horizontalExtent, verticalExtent);
        buffer.flip();
    }

    private TreeAssets() {
    }
}
