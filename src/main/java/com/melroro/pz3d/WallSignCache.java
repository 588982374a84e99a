/*
 * Builds north and west edge images for every discovered wall sign and caches them on disk, keyed
 * by a hash of each tile's texture floats and pixels. A snapshot groups sign tiles by source page
 * and records the pack files behind them. prepare then either reuses a stored whole catalog, when
 * its description and source-file signature still match, or decodes each page once on a worker
 * pool. For each tile it takes the edge images from the old catalog's profile, a per-key file, or
 * a fresh bake and deflate. The results are deduplicated, counted and written back as a new
 * catalog.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import zombie.GameWindow;
import zombie.ZomboidFileSystem;
import zombie.fileSystem.DeviceList;
import zombie.fileSystem.FileSystem;

/// Decodes source pages once and caches north and west edge images keyed by source pixels.
final class WallSignCache {
    /**
     * First int of every per-key cache file; a file that starts with any other value is treated as
     * stale and rebuilt.
     */
    private static final int MAGIC = 0x57534731;

    /**
     * One sign tile: its entry plus the pixel origin of its rectangle inside the page image.
     */
    record Tile(WallSigns.Entry entry, int x, int y) {}
    /**
     * Holds the game file system and the pack devices looked up per pack name, so a captured
     * snapshot keeps hold of the sources its page openers use.
     */
    private record SourceOwner(Object filesystem, Map<String, Object> devices) {}
    /**
     * Page keys are "pack/page" strings; containers maps a page key to the normalized absolute
     * path of its pack file, present only when that path is a regular file.
     */
    record Snapshot(Map<String, Page> pages, Map<String, Path> containers, Object owner) {
        /**
         * Has no containers, so prepare for a non-empty snapshot built this way never gets a
         * source signature and never reuses a whole catalog.
         */
        Snapshot(Map<String, Page> pages) { this(pages, Map.of(), null); }
        /**
         * Map.copyOf gives immutable maps and rejects null keys or values.
         */
        Snapshot {
            pages = Map.copyOf(pages); containers = Map.copyOf(containers);
        }
    }
    /**
     * built and reused count tile lookups, and bytes counts each distinct compressed payload once.
     */
    record Result(Map<String, WallSigns.Entry> entries, long bytes, int built, int reused) {}

    /**
     * Half the processors, clamped to 1..8: for example 12 processors give 6, 2 give 1, and 32
     * give 8.
     */
    static int threads() { return Math.min(8, Math.max(1, Runtime.getRuntime().availableProcessors() / 2)); }

    static Snapshot capture() {
        FileSystem fileSystem = GameWindow.fileSystem;
        TreeMap<String, Object> devices = new TreeMap<>();
        // Each page source reopens the page stream lazily through the captured device, so nothing
        // is read until prepare opens it.
        var raw = capture(GameWindow.texturePackTextures, texture -> {
            DeviceList device = fileSystem.getTexturePackDevice(texture.packName);
            devices.put(texture.packName, device);
            String page = texture.pageName;
            return () -> fileSystem.openStream(device, page);
        }, pack -> {
            // A null path leaves the page without a container entry.
            String path = ZomboidFileSystem.instance.getString("media/texturepacks/" + pack + ".pack");
            return path == null ? null : Path.of(path);
        }, fileSystem);
        return new Snapshot(raw.pages, raw.containers, new SourceOwner(fileSystem, Map.copyOf(devices)));
    }

    /**
     * Only metadata entries that have a matching subtexture are kept. The first tile seen for a
     * page creates its Page and, if the pack file exists, its container path.
     */
    static Snapshot capture(Map<String, FileSystem.SubTexture> textures,
                            Function<FileSystem.SubTexture, SurfacePixels.Source> sourceOf, Function<String, Path> pathOf, Object owner) {
        TreeMap<String, Page> pages = new TreeMap<>(); HashMap<String, Path> containers = new HashMap<>();
        for (WallSigns.Entry discovered : WallSigns.metadata().entries().values()) {
            FileSystem.SubTexture texture = textures.get(discovered.name); if (texture == null) continue;
            Page page = pages.computeIfAbsent(texture.packName + "/" + texture.pageName, source -> {
                Path container = pathOf.apply(texture.packName); if (container != null && Files.isRegularFile(container)) containers.put(source, container.toAbsolutePath().normalize());
                return new Page(sourceOf.apply(texture), new ArrayList<>());
            });
            // The texture array order is fixed as w, h, ox, oy, fx, fy, because prepare reads [0]
            // and [1] as the tile size and the cache key hashes the array's text. The Baked array
            // starts empty and is filled by prepare.
            page.tiles().add(new Tile(new WallSigns.Entry(discovered.name, new float[]{texture.info.w, texture.info.h, texture.info.ox, texture.info.oy, texture.info.fx, texture.info.fy},
                    discovered.hint, discovered.emits, new WallSigns.Baked[2], discovered.geometryBoundary, discovered.facing), texture.info.x, texture.info.y));
        }
        // Tile lists are copied to immutable lists so the snapshot cannot change while worker
        // threads read it.
        TreeMap<String, Page> frozen = new TreeMap<>(); pages.forEach((key, page) -> frozen.put(key, new Page(page.source(), List.copyOf(page.tiles()))));
        return new Snapshot(frozen, containers, owner);
    }
    /**
     * The TreeMap orders lines by entry name, so the same snapshot always gives the same hash. Any
     * change to a tile's page, position, texture, hint, emits, boundary or facing, or to the
     * catalog's north or west maximum, changes the description and so invalidates a stored
     * catalog.
     */
    static String description(Snapshot snapshot) {
        TreeMap<String, String> entries = new TreeMap<>();
        for (var page : snapshot.pages.entrySet()) for (Tile tile : page.getValue().tiles()) {
            var entry = tile.entry();
            entries.put(entry.name, List.of(
                    page.getKey(), tile.x(), tile.y(), Arrays.toString(entry.texture), entry.hint, entry.emits,
                    entry.geometryBoundary, entry.facing).toString());
        }
        WallSigns.Catalog catalog = WallSigns.metadata();
        return CardFiles.hash("straight-edges-java-3/2.44949/" + catalog.northMax() + "/" + catalog.westMax() + "/" + CardJson.write(entries));
    }

    static Result prepare(Snapshot snapshot, Path directory, int workers) throws IOException {
        String expected = description(snapshot);
        PreparationCache.Token sources = PreparationCache.capture(expected, new TreeSet<>(snapshot.containers.values()));
        // The source signature is kept only when every page has a pack file behind it. Otherwise
        // the token's signature is null, which turns off whole-catalog reuse but not per-tile
        // reuse.
        PreparationCache.Token signature = !snapshot.pages.isEmpty() && snapshot.containers.keySet().containsAll(snapshot.pages.keySet())
                ? sources : new PreparationCache.Token(sources.context(), sources.paths(), null);
        WallSignCatalogCache.Store cached = WallSignCatalogCache.read(directory);
        // A description mismatch drops the stored catalog entirely, so its profiles are not used
        // for promotion either.
        if (cached != null && !expected.equals(cached.description())) cached = null;
        if (cached != null && signature.signature() != null && signature.signature().equals(cached.signature())) {
            try {
                Result result = cached.result(snapshot);
                // The signature is captured again after reading. A source changing mid-read throws
                // into the catch, which drops the catalog and falls through to a full rebuild.
                PreparationCache.Token after = PreparationCache.capture(signature.context(), signature.paths());
                if (!signature.signature().equals(after.signature())) throw new IOException("Wall sign sources changed during cache read");
                System.out.println("[pz3d] Wall sign catalog reused=" + result.reused() + " bytes="
                        + result.bytes() + " directory=" + directory);
                return result;
            } catch (IOException ignored) { cached = null; }
        }
        // An effectively final copy for the worker lambdas. It is null after a failed reuse
        // attempt.
        WallSignCatalogCache.Store inherited = cached;
        var profiles = new java.util.concurrent.ConcurrentHashMap<String, WallSignCatalogCache.Profile>();
        var cachedPayloads = new java.util.concurrent.ConcurrentHashMap<String, Cached>();
        Files.createDirectories(directory); var entries = new java.util.concurrent.ConcurrentHashMap<String, WallSigns.Entry>();
        var images = new java.util.concurrent.ConcurrentHashMap<String, WallSigns.Image>();
        var bytes = new java.util.concurrent.atomic.LongAdder();
        var built = new java.util.concurrent.atomic.LongAdder();
        var reused = new java.util.concurrent.atomic.LongAdder();
        // The pool never has more threads than pages and never fewer than one: for example 8
        // workers and 3 pages give 3 threads.
        try (var executor = Executors.newFixedThreadPool(Math.max(1, Math.min(workers, Math.max(1, snapshot.pages.size())))) ) {
            var tasks = new ArrayList<java.util.concurrent.Future<?>>();
            // Each task owns one page, so a sheet is decoded once no matter how many tiles it
            // holds.
            for (Page page : snapshot.pages.values()) tasks.add(executor.submit(() -> {
                try (var input = page.source.open()) {
                    BufferedImage sheet = ImageIO.read(input); if (sheet == null) throw new IOException("Unsupported wall sign page");
                    try {
                        for (Tile tile : page.tiles) {
                            // Checked per tile so that shutdownNow after a failure stops long
                            // pages early.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Wall sign preparation interrupted");
                            var entry = tile.entry; int width = (int) entry.texture[0], height = (int) entry.texture[1];
                            // The bounds are tested by subtraction, so x plus width cannot
                            // overflow.
                            if (width <= 0 || height <= 0 || tile.x < 0 || tile.y < 0 || width > sheet.getWidth() - tile.x || height > sheet.getHeight() - tile.y)
                                throw new IOException("Wall sign outside native page: " + entry.name);
                            // getRGB yields ARGB ints, which the loop reorders to R, G, B, A
                            // bytes: for example 0x80FF2010 becomes FF 20 10 80. multiplyExact
                            // throws instead of wrapping on huge tiles.
                            int[] source = sheet.getRGB(tile.x, tile.y, width, height, null, 0, width); byte[] pixels = new byte[Math.multiplyExact(source.length, 4)];
                            for (int index = 0; index < source.length; index++) {
                                int offset = index * 4; int value = source[index]; pixels[offset] = (byte) (value >> 16);
                                pixels[offset + 1] = (byte) (value >> 8); pixels[offset + 2] = (byte) value; pixels[offset + 3] = (byte) (value >>> 24);
                            }
                            String pixelKey = key(entry.texture, pixels);
                            java.util.concurrent.atomic.AtomicBoolean generated = new java.util.concurrent.atomic.AtomicBoolean();
                            // Identical pixel keys share one computation across all threads. Only
                            // the thread that actually built the images sets generated, so a
                            // second entry with the same pixels, or one promoted from the old
                            // catalog, counts as reused.
                            Cached compressed = cachedPayloads.computeIfAbsent(pixelKey, key -> {
                                if (inherited != null) {
                                    // Promotion needs both the same entry name and an unchanged
                                    // pixel key.
                                    WallSignCatalogCache.Profile promoted = inherited.profiles().get(entry.name);
                                    if (promoted != null && promoted.key().equals(pixelKey)) return new Cached(new byte[][]{
                                            promoted.variants()[0].image().compressed(),
                                            promoted.variants()[1].image().compressed()}, true);
                                }
                                try {
                                    // Passing false skips writing a per-key file; these results
                                    // persist through the catalog written at the end.
                                    Cached result = readOrBuild(directory, entry.texture, pixels, false);
                                    if (!result.cached) generated.set(true); return result;
                                } catch (IOException error) { throw new java.io.UncheckedIOException(error); }
                            });
                            if (generated.get()) built.increment(); else reused.increment();
                            var baked = new WallSigns.Baked[2];
                            for (int variant = 0; variant < baked.length; variant++) {
                                byte[] payload = compressed.images[variant];
                                // Images are shared by size plus the SHA-256 of the compressed
                                // payload, so bytes counts each distinct payload once.
                                var image = images.computeIfAbsent(width + ":" + height + ":" + HexFormat.of().formatHex(
                                        digest().digest(payload)), ignored -> { bytes.add(payload.length);
                                        return new WallSigns.Image(width, height, payload); });
                                baked[variant] = new WallSigns.Baked(image);
                            }
                            profiles.put(entry.name, new WallSignCatalogCache.Profile(pixelKey, baked));
                            entries.put(entry.name, new WallSigns.Entry(entry.name, entry.texture,
                                    entry.hint, entry.emits, baked, entry.geometryBoundary, entry.facing));
                        }
                    } finally { sheet.flush(); }
                } catch (IOException error) { throw new java.io.UncheckedIOException(error); }
            }));
            // Results are awaited in submission order. The first failure or an interrupt stops the
            // remaining tasks and surfaces as an IOException.
            try { for (var task : tasks) task.get(); }
            catch (InterruptedException error) { executor.shutdownNow(); Thread.currentThread().interrupt(); throw new IOException("Wall sign preparation interrupted", error); }
            catch (java.util.concurrent.ExecutionException error) { executor.shutdownNow(); throw new IOException("Wall sign preparation failed", error.getCause()); }
        }
        // A source change during preparation aborts before the catalog is written, so mixed old
        // and new pixels are never stored.
        if (signature.signature() != null && !signature.signature().equals(PreparationCache.capture(signature.context(),
                signature.paths()).signature())) throw new IOException("Wall sign sources changed during preparation");
        WallSignCatalogCache.write(directory, expected, signature.signature(), profiles);
        System.out.println("[pz3d] Wall sign cache built=" + built.sum() + " reused=" + reused.sum()
                + " bytes=" + bytes.sum() + " directory=" + directory);
        // The entries map holds only tiles that finished, which after a successful wait is every
        // tile.
        return new Result(Map.copyOf(entries), bytes.sum(), built.intValue(), reused.intValue());
    }
    /**
     * Identical pixels with different texture floats get different keys, because the array's text
     * is hashed first.
     */
    static String key(float[] texture, byte[] pixels) {
        MessageDigest digest = digest();
        digest.update(("straight-edges-java-3/2.44949/" + java.util.Arrays.toString(texture)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        digest.update(pixels);
        return HexFormat.of().formatHex(digest.digest());
    }
    record Page(SurfacePixels.Source source, List<Tile> tiles) {}
    /// Compressed edge images and whether they were read from an existing cache.
    record Cached(byte[][] images, boolean cached) {}
    /**
     * SHA-256 must be present on every Java platform, so its absence is treated as impossible.
     */
    static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); } }
    /// Returns compressed north and west images for one source tile.
    static Cached loadOrBuild(Path directory, float[] texture, byte[] pixels) throws IOException {
        // Passing true also stores a freshly baked result as a per-key file.
        return readOrBuild(directory, texture, pixels, true);
    }
    private static Cached readOrBuild(Path directory, float[] texture, byte[] pixels, boolean createDirectory)
            throws IOException {
        // The file layout is MAGIC, the key as UTF, then two records of length, 32-byte SHA-256
        // and payload, with nothing after them.
        String key = key(texture, pixels);
        Path file = directory.resolve(key + ".bin");
        // A payload may be at most 64 KiB larger than the raw RGBA size: a 32 by 64 tile has 8192
        // raw bytes, giving a limit of 73728.
        int maximum = pixels.length;
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            if (input.readInt() != MAGIC || !input.readUTF().equals(key)) throw new IOException("Stale wall sign cache");
            byte[][] loaded = new byte[2][];
            for (int variant = 0; variant < loaded.length; variant++) {
                int length = input.readInt(); if (length <= 0 || length > maximum + 65_536)
                    throw new IOException("Invalid wall sign cache length");
                byte[] expected = input.readNBytes(32); byte[] payload = input.readNBytes(length);
                if (payload.length != length || !java.util.Arrays.equals(expected, digest().digest(payload)))
                    throw new IOException("Damaged wall sign cache");
                // The inflated bytes are not kept; only the stored compressed payload goes into
                // the result.
                ModelResourcePack.inflate(payload, maximum); loaded[variant] = payload;
            }
            if (input.read() != -1) throw new IOException("Trailing wall sign cache data");
            return new Cached(loaded, true);
        } catch (IOException ignored) {}
        byte[][] edges = new byte[2][];
        // Variant 0 is baked with true for north and variant 1 with false for west, matching the
        // Baked array order.
        for (int variant = 0; variant < edges.length; variant++)
                edges[variant] = compress(WallSignEdges.bake(pixels, texture, variant == 0));
        if (!createDirectory) return new Cached(edges, false);
        // The temporary file sits in the target directory so the move can be atomic. The finally
        // deletes it if writing or moving fails, and is a no-op after a successful move.
        Path temporary = Files.createTempFile(directory, key + "-", ".tmp");
        try {
            try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(temporary))) {
                output.writeInt(MAGIC); output.writeUTF(key);
                for (byte[] image : edges) { output.writeInt(image.length); output.write(digest().digest(image));
                    output.write(image); }
            }
            try { Files.move(temporary, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
            catch (java.nio.file.AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
        return new Cached(edges, false);
    }
    static byte[] compress(byte[] unfiltered) throws IOException {
        // The true flag gives raw deflate data with no zlib header or checksum. end releases the
        // deflater's native memory even when writing fails.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (var buffer = new ByteArrayOutputStream()) {
            try (var output = new DeflaterOutputStream(buffer, deflater)) { output.write(unfiltered); }
            return buffer.toByteArray();
        }
        finally { deflater.end(); }
    }
    /**
     * Only static members are used, so no instances are made.
     */
    private WallSignCache() {}
}
