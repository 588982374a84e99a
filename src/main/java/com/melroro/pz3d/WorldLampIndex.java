/*
 * Holds prepared lamp sources, buckets each by the 32-unit cell of its centre, and answers box
 * queries. The list is cached in a file per recipe: magic, version, recipe, a source count and the
 * sources, with a CRC32 trailer over everything before it. `prepare` first tries `read`, which
 * accepts only a file with matching magic, version and recipe, a matching CRC and no trailing
 * bytes. On a miss it asks `Input` for the sources and replaces the file with `write`. `affecting`
 * widens the box by the widest radius and scans the covered cells. LongAdders count queries and
 * checked sources for `queryDiagnostics`.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.zip.CRC32;

/**
 * Prepared lamp sources with a 32-tile grid for area queries, cached in one file per recipe.
 */
final class WorldLampIndex {
    /** Supplies the sources when the cache cannot be used. */
    interface Input {
        /**
         * Called only when the cached file cannot be used, and its IOException reaches the caller
         * of `prepare`.
         */
        List<PreparedLighting.Source> get() throws IOException;
    }

    record Prepared(WorldLampIndex index, boolean cached, long bytes, long nanos) {
    }

    private static final int MAGIC = 0x505A4C49;
    /**
     * A file with another version is treated as missing and rebuilt.
     */
    private static final int VERSION = 1;
    private final List<PreparedLighting.Source> sources;
    /**
     * A source sits only in the cell of its centre, however far its radius spans. Queries make up
     * for this by widening with `reach`.
     */
    private final Map<Long, List<PreparedLighting.Source>> grid = new HashMap<>();
    /** Widest light radius, so a query reaches lights centred outside its box. */
    private final float reach;
    /**
     * LongAdders let concurrent queries count without a lock.
     */
    private final LongAdder queries = new LongAdder();
    private final LongAdder visited = new LongAdder();

    WorldLampIndex(List<PreparedLighting.Source> sources) {
        this.sources = List.copyOf(sources);
        float widest = 0f;
        for (var source : this.sources) {
            var light = source.light();
            widest = Math.max(widest, light.radius());
            grid.computeIfAbsent(cell(light.x(), light.y()), ignored -> new ArrayList<>()).add(source);
        }
        // Zero when there are no sources.
        reach = widest;
    }

    List<PreparedLighting.Source> sources() {
        return sources;
    }

    int size() {
        return sources.size();
    }

    /** Sources whose light reaches the box from (x0, y0) to (x1, y1). */
    List<PreparedLighting.Source> affecting(float x0, float y0, float x1, float y1) {
        queries.increment();
        var result = new ArrayList<PreparedLighting.Source>();
        // With x0 = 40, x1 = 50 and reach 10, the cells span floor(30/32) = 0 to floor(60/32) = 1.
        // So a light centred at x = 31 with radius 10 is still checked.
        int cx0 = (int) Math.floor((x0 - reach) / 32f), cx1 = (int) Math.floor((x1 + reach) / 32f);
        int cy0 = (int) Math.floor((y0 - reach) / 32f), cy1 = (int) Math.floor((y1 + reach) / 32f);
        for (int cy = cy0; cy <= cy1; cy++)
            for (int cx = cx0; cx <= cx1; cx++) {
                var bucket = grid.get(key(cx, cy));
                if (bucket == null) continue;
                // Counts every source tested in the bucket, not only the matches.
                visited.add(bucket.size());
                for (var source : bucket) {
                    var light = source.light();
                    // The test uses the square around each light, inclusive at the edges, so a
                    // light whose circle just misses a box corner is still returned.
                    if (light.x() + light.radius() >= x0 && light.x() - light.radius() <= x1
                            && light.y() + light.radius() >= y0 && light.y() - light.radius() <= y1)
                        result.add(source);
                }
            }
        return result;
    }

    String queryDiagnostics() {
        return " lampIndexQueries=" + queries.sum() + " lampIndexVisited=" + visited.sum();
    }

    /** Reads the file when it holds this recipe; otherwise builds from the input and writes it. */
    static Prepared prepare(Path file, String recipe, Input input) throws IOException {
        long started = System.nanoTime();
        var stored = read(file, recipe);
        if (stored != null) {
            // For a cached index, the byte count is the file's size on disk.
            return new Prepared(new WorldLampIndex(stored), true, Files.size(file),
                    System.nanoTime() - started);
        }
        var sources = input.get();
        // The file is written before the index is built. A failed write throws and no index is
        // returned.
        long bytes = write(file, recipe, sources);
        return new Prepared(new WorldLampIndex(sources), false, bytes, System.nanoTime() - started);
    }

    /** Null when the file is missing, damaged or made for another recipe. */
    private static List<PreparedLighting.Source> read(Path file, String recipe) {
        try {
            if (!Files.isRegularFile(file)) return null;
            byte[] bytes = Files.readAllBytes(file);
            // The file must at least hold the 8-byte CRC trailer.
            if (bytes.length < Long.BYTES) return null;
            var crc = new CRC32();
            // The CRC covers everything except the trailer itself.
            crc.update(bytes, 0, bytes.length - Long.BYTES);
            try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                if (in.readInt() != MAGIC || in.readInt() != VERSION || !in.readUTF().equals(recipe))
                    return null;
                var sources = new ArrayList<PreparedLighting.Source>();
                // A zero or negative count reads no sources.
                for (int count = in.readInt(); count > 0; count--) sources.add(readSource(in));
                // A mismatched CRC or leftover bytes reject the whole file.
                if (in.readLong() != crc.getValue() || in.available() != 0) return null;
                return sources;
            }
        } catch (IOException | RuntimeException damaged) {
            return null;
        }
    }

    /** Replaces the file atomically and returns its size. */
    private static long write(Path file, String recipe, List<PreparedLighting.Source> sources) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(recipe);
            out.writeInt(sources.size());
            for (var source : sources) writeSource(out, source);
            var crc = new CRC32();
            // `DataOutputStream` writes straight into `bytes`, so the CRC covers every byte
            // written so far.
            crc.update(bytes.toByteArray());
            out.writeLong(crc.getValue());
        }
        CardFiles.write(file, bytes.toByteArray());
        // The size includes the 8-byte CRC trailer.
        return bytes.size();
    }

    private static void writeSource(DataOutputStream out, PreparedLighting.Source source) throws IOException {
        var light = source.light();
        out.writeInt(source.chunk().x());
        out.writeInt(source.chunk().y());
        out.writeBoolean(source.street());
        // Fourteen floats in a fixed order, which `readSource` reads back into `v[0]` to `v[13]`
        // for the `Light` constructor.
        for (float value : new float[] {light.x(), light.y(), light.z(), light.radius(), light.r(),
                light.g(), light.b(), light.dx(), light.dy(), light.dz(), light.inner(), light.outer(),
                light.intensity(), light.edge()})
            out.writeFloat(value);
        var owner = light.owner();
        out.writeBoolean(owner != null);
        if (owner != null) {
            out.writeInt(owner.x());
            out.writeInt(owner.y());
            out.writeInt(owner.floor());
            out.writeInt(owner.family());
        }
        writeKey(out, light.control());
        // Stored as an ordinal in one byte, so reordering `Lights.Kind` changes how existing files
        // decode unless `VERSION` changes.
        out.writeByte(light.kind().ordinal());
        writeKey(out, light.sourceIdentity());
    }

    private static PreparedLighting.Source readSource(DataInputStream in) throws IOException {
        var chunk = new WorldStream.Key(in.readInt(), in.readInt());
        boolean street = in.readBoolean();
        float[] v = new float[14];
        for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
        FixtureShadow.Owner owner = in.readBoolean()
                ? new FixtureShadow.Owner(in.readInt(), in.readInt(), in.readInt(), in.readInt()) : null;
        var control = readKey(in);
        // An ordinal past the enum's end throws, which `read` treats as a damaged file.
        var kind = Lights.Kind.values()[in.readUnsignedByte()];
        var identity = readKey(in);
        return new PreparedLighting.Source(chunk, new Lights.Light(v[0], v[1], v[2], v[3], v[4], v[5], v[6],
                v[7], v[8], v[9], v[10], v[11], v[12], v[13], owner, control, kind, identity), street);
    }

    private static void writeKey(DataOutputStream out, MaterialEmission.Key key) throws IOException {
        // A presence flag, then x, y, floor and sprite, as `readKey` expects.
        out.writeBoolean(key != null);
        if (key == null) return;
        out.writeInt(key.x());
        out.writeInt(key.y());
        out.writeInt(key.floor());
        out.writeUTF(key.sprite());
    }

    private static MaterialEmission.Key readKey(DataInputStream in) throws IOException {
        return in.readBoolean() ? new MaterialEmission.Key(in.readInt(), in.readInt(), in.readInt(), in.readUTF())
                : null;
    }

    private static long cell(float x, float y) {
        // Floor puts negative coordinates in the right cell: x = -5 gives floor(-0.16) = -1, not
        // 0.
        return key((int) Math.floor(x / 32f), (int) Math.floor(y / 32f));
    }

    private static long key(int x, int y) {
        // Masking keeps a negative y from filling the high half. `key(1, -1)` is
        // 0x00000001_FFFFFFFF, while `key(0, -1)` is 0x00000000_FFFFFFFF.
        return ((long) x << 32) | (y & 0xffff_ffffL);
    }
}
