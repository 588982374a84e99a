/*
 * Answers whether a texel of a game texture is opaque, using alpha bits decoded from the texture
 * pack page that holds the texture. opaque drives the path: on a texture's first use it asks
 * request for the page. request reads the compressed page on one daemon thread and decodes it on a
 * work-pool lane, returning null until the decode is done. Finished pages are cached by pack and
 * page name within a byte budget, and each texture keeps its own cut-out Page in a weak map. The
 * maps and cacheBytes change only inside request, cachePage and the texture methods; the
 * background tasks touch only futures, permits and atomic counters.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.system.MemoryUtil;

import zombie.GameWindow;
import zombie.core.textures.PNGDecoder;
import zombie.core.textures.Texture;
import zombie.fileSystem.DeviceList;
import zombie.fileSystem.FileSystem;

/** Per-texel alpha coverage of textures, decoded from texture pack pages with bounded native memory. */
final class SurfacePixels {
    /**
     * One bit per pixel, set where alpha is at least 128, indexed y × width + x.
     */
    record Page(int width, int height, BitSet solid) {}

    /**
     * Weak keys let unloaded textures drop out. A null value marks a texture with no coverage, so
     * its page is not looked up again.
     */
    private static final Map<Texture, Page> pagesByTexture = new WeakHashMap<>();
    /**
     * Access order puts the least recently used page first, which is where cachePage starts
     * evicting.
     */
    private static final Map<String, Page> pagesByName = new LinkedHashMap<>(32, .75f, true);
    private static long cacheBytes;
    /**
     * When set, opaque throws the shared Pending instead of falling back to the texture's mask
     * while a page is still decoding.
     */
    static boolean deferred;

    /**
     * Carries no message, cause or stack trace, so the one shared instance is cheap to throw as a
     * signal.
     */
    static final class Pending extends RuntimeException {
        private Pending() { super(null, null, false, false); }
    }
    private static final Pending pendingSignal = new Pending();
    /**
     * A daemon thread, so pending reads do not keep the JVM running; it runs one read at a time.
     */
    private static final ExecutorService decodeExecutor = Executors
            .newSingleThreadExecutor(task -> { Thread thread = new Thread(task,
         "PZ3D-alpha-files");
                thread.setDaemon(true); return thread; });
    private static final WorkPool.Lane pageLane =
            WorkPool.lane("alpha-pages", 1, decoderThreads(), 24 * 1024 * 1024L, 2);
    /**
     * Counts pages from the start of their read to the end of their decode, so at most
     * decoderThreads compressed pages are held at once.
     */
    private static final Semaphore decodePermits =
            new Semaphore(decoderThreads());

    /**
     * Two only with at least 6 processors and a heap limit of at least 2 GiB; otherwise one.
     */
    static int decoderThreads() {
        return Runtime.getRuntime().availableProcessors() >= 6
         && Runtime.getRuntime().maxMemory() >= 2L * 1024 * 1024 * 1024 ? 2 : 1;
    }
    /**
     * In-flight pages by pack:page name; request starts no new read once 32 are waiting.
     */
    private static final Map<String, Future<Page>> pendingFutures = new LinkedHashMap<>();
    /**
     * Nothing here removes entries, so a page that failed once keeps failing for later requests.
     */
    private static final Set<String> failedPages = new HashSet<>();

    /**
     * Budget for the summed bit-mask sizes of cached pages, as pageBytes measures them.
     */
    private static final long cacheBudget = 16L * 1024 * 1024;

    static String diagnostics() {
        return " alphaPending=" + pendingFutures.size() + " alphaWorkers="
                + decoderThreads() + " alphaCacheKB=" + cacheBytes / 1024
                + " alphaScratchNativeMB=" + scratchNative.get() / (1024 * 1024)
                + " alphaScratchPeakMB=" + scratchPeak.get() / (1024 * 1024)
                + " alphaCompressedWaitingKB=" + compressedWaiting.get() / 1024;
    }

    /** Returns null while the page is decoding; throws once its decode has failed. */
    static Page request(String active, Source source) throws Exception {
        // Checks the cache first, then moves every finished future into the cache or the failed
        // set, then checks again. Only when the page is neither pending nor failed, and fewer than
        // 32 are pending, does it start a read. In every case that returns null, the caller asks
        // again on a later call.
        Page cached = pagesByName.get(active);
        if (cached != null) return cached;
        for (var it = pendingFutures.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            // Unfinished futures stay put; only done ones are harvested, so get below never
            // blocks.
            if (!entry.getValue().isDone()) continue;
            try { cachePage(entry.getKey(), entry.getValue().get()); }
            catch (Exception failure) {
                failedPages.add(entry.getKey());
                System.out.println("[pz3d] Alpha page unavailable: "
                    + entry.getKey() + ": " + failure);
            }
            it.remove();
        }
        cached = pagesByName.get(active);
        if (cached != null) return cached;
        if (failedPages.contains(active))
            throw new IOException("Alpha page decode failed: " + active);
        // A full queue also returns null, so the caller treats the page as still decoding.
        if (pendingFutures.containsKey(active) || pendingFutures.size() >= 32) return null;
        CompletableFuture<Page> future = new CompletableFuture<>();
        pendingFutures.put(active, future);
        decodeExecutor.execute(() -> {
            // Held from here until the decode ends or fails; each exit path below releases it
            // exactly once.
            decodePermits.acquireUninterruptibly();
            long readStarted = Telemetry.start();
            final PngPage compressed;
            try (InputStream input = source.open()) {
                compressed = readPage(input);
            } catch (Throwable failure) {
                // The read failed, so no decode will release the permit; it is released here.
                decodePermits.release();
                future.completeExceptionally(failure);
                return;
            } finally { Telemetry.time(Telemetry.Stage.ALPHA_READ, readStarted); }
            // Counts compressed bytes read but not yet decoded; each path below subtracts them
            // again.
            compressedWaiting.addAndGet(compressed.length);
            try {
                // The decode runs on the lane, charged with the page's estimated cost.
                pageLane.execute(() -> {
                    long decodeStarted = Telemetry.start(), cpu = Telemetry.cpuNanos(),
                        allocated = Telemetry.allocatedBytes();
                    try {
                        future.complete(decode(compressed.open()));
                    } catch (Throwable failure) {
                        future.completeExceptionally(failure);
                    } finally {
                        compressedWaiting.addAndGet(-compressed.length);
                        decodePermits.release();
                        Telemetry.time(Telemetry.Stage.ALPHA_PAGE, decodeStarted);
                        Telemetry.cpuTime(Telemetry.Stage.ALPHA_PAGE, cpu);
                        Telemetry.allocation(Telemetry.Stage.ALPHA_PAGE, allocated);
                    }
                }, pageCost(compressed));
            } catch (RuntimeException rejected) {
                // When the lane rejects the task, the accounting is undone here, because the
                // decode's own finally never runs.
                compressedWaiting.addAndGet(-compressed.length);
                decodePermits.release();
                future.completeExceptionally(rejected);
            }
        });
        return null;
    }

    static PngPage readPage(InputStream input) throws IOException {
        return PngPage.read(input);
    }

    /** Estimated memory cost of decoding a page: its bit mask plus per-row and fixed overhead, capped. */
    private static long pageCost(PngPage page) {
        // For a 1024 × 1024 page the cost is 131072 mask bytes + 16384 + 1048576 = 1196032. A page
        // with no positive size is charged 1 MiB.
        long width = page.width, height = page.height;
        if (width <= 0 || height <= 0) return 1024 * 1024L;
        long pixels = width * height, mask = ((pixels + 7) / 8);
        return Math.min(256L * 1024 * 1024, mask + width * 16 + 1024 * 1024);
    }

    private static final AtomicLong scratchNative = new AtomicLong(),
            scratchPeak = new AtomicLong(), compressedWaiting = new AtomicLong();

    /**
     * Adds the page, subtracting the size of any page it replaces. It then removes least recently
     * used pages until the total fits, so a page larger than the whole budget is removed as well.
     */
    private static void cachePage(String active, Page page) {
        Page previous = pagesByName.put(active, page);
        if (previous != null) cacheBytes -= pageBytes(previous);
        cacheBytes += pageBytes(page);
        for (var it = pagesByName.entrySet().iterator(); cacheBytes > cacheBudget && it.hasNext();) {
            cacheBytes -= pageBytes(it.next().getValue());
            it.remove();
        }
    }

    /**
     * Bytes of the long words a BitSet of that many bits needs. Shifts bind looser than +, so this
     * is ((w × h + 63) >>> 6) << 3. For 2048 × 2048 pixels that is 65536 words, or 524288 bytes.
     */
    private static long pageBytes(Page page) {
        return (long) page.width * page.height + 63L >>> 6 << 3;
    }

    /**
     * Opens the compressed page; it is called on the read thread, which closes the stream.
     */
    @FunctionalInterface
    interface Source { InputStream open() throws IOException; }

    /** Decodes a PNG to RGBA in native scratch memory and keeps only its alpha coverage. */
    static Page decode(InputStream input) throws IOException {
        // Size products use multiplyExact, so an overflowing width or height throws instead of
        // wrapping. Pages over 256 MiB decoded are refused before any allocation, and the native
        // buffer is freed in finally even when decoding fails.
        PNGDecoder decoder = new PNGDecoder(input, false);
        int width = decoder.getWidth(), height = decoder.getHeight(),
                bytes = Math.multiplyExact(Math.multiplyExact(width, height), 4);
        if (bytes > 256 * 1024 * 1024) throw new IOException("PNG page exceeds decoded budget");
        ByteBuffer rgba = MemoryUtil.memAlloc(bytes);
        // The peak keeps the largest total of scratch memory held by concurrent decodes.
        scratchPeak.accumulateAndGet(scratchNative.addAndGet(bytes), Math::max);
        try {
            decoder.decode(rgba, width * 4, height, PNGDecoder.Format.RGBA, 1229209940);
            BitSet solid = new BitSet(width * height);
            // Byte 3 of each RGBA pixel is alpha; 128 or more counts as solid, the same threshold
            // the other decoders use.
            for (int pixel = 0; pixel < width * height; pixel++)
                if ((rgba.get(pixel * 4 + 3) & 0xFF) >= 128) solid.set(pixel);
            return new Page(width, height, solid);
        } finally { MemoryUtil.memFree(rgba); scratchNative.addAndGet(-bytes); }
    }

    /** Alpha coverage of an already decoded image. */
    static Page decode(BufferedImage image) {
        // getRGB returns ARGB ints, so the top byte is alpha; rows are read one at a time into one
        // reused array.
        BitSet solid = new BitSet(image.getWidth() * image.getHeight());
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int x = 0; x < row.length; x++) if (row[x] >>> 24 >= 128) solid.set(y * row.length + x);
        }
        return new Page(image.getWidth(), image.getHeight(), solid);
    }

    /** Computes a raster's alpha coverage once and stores it on the raster. */
    static Page prepare(ModelAsset.Raster raster) {
        // The page is stored on the raster, so later calls return it without scanning. rgba holds
        // four bytes per texel with alpha last.
        Page cached = raster.coverage();
        if (cached != null) return cached;
        final int pixels = Math.multiplyExact(raster.width(), raster.height());
        byte[] rgba = raster.rgba();
        BitSet solid = new BitSet(pixels);
        for (int texel = 0; texel < pixels; texel++)
            if ((rgba[texel * 4 + 3] & 0xFF) >= 128) solid.set(texel);
        Page page = new Page(raster.width(), raster.height(), solid);
        raster.coverage(page);
        return page;
    }

    /** Installs coverage for a texture of matching size and invalidates its wall surfaces. */
    static boolean installPrepared(Texture texture, Page page) {
        // Refuses a page whose size differs from the texture's, since opaque indexes the page with
        // the texture's own coordinates.
        if (texture == null || page == null || texture.getWidth() != page.width()
                || texture.getHeight() != page.height()) return false;
        pagesByTexture.put(texture, page);
        WallSurface.invalidate(texture);
        return true;
    }

    /**
     * Copies the texture's rectangle out of the atlas page, starting at atlas pixel (x, y), into a
     * page of the texture's size. For example, for a texture placed at (100, 40), texel (2, 1) is
     * read from atlas bit 41 × atlas width + 102.
     */
    static void capture(Texture texture, Page atlas, int x, int y) {
        BitSet solid = new BitSet(texture.getWidth() * texture.getHeight());
        for (int row = 0; row < texture.getHeight(); row++)
            for (int column = 0; column < texture.getWidth(); column++)
                if (atlas.solid.get((y + row) * atlas.width + x + column))
                    solid.set(row * texture.getWidth() + column);
        pagesByTexture.put(texture, new Page(texture.getWidth(), texture.getHeight(), solid));
    }

    /** Whether the texture's coverage is available, requesting its page if not. */
    static boolean ready(Texture texture) {
        // Probes texel (0, 0) with deferred forced on, so a pending page throws Pending and this
        // returns false. The previous flag is restored in finally, keeping an outer caller's
        // setting. A texture with no pack entry or a failed page counts as ready.
        boolean wasDeferred = deferred;
        deferred = true;
        try { opaque(texture, 0, 0); return true; }
        catch (Pending pending) { return false; }
        finally { deferred = wasDeferred; }
    }

    /** The coverage installed for the texture, or null. */
    static Page snapshot(Texture texture) {
        return pagesByTexture.get(texture);
    }

    /**
     * On a texture's first use its pack page is requested, and a texture outside any pack gets a
     * null entry and uses its mask. While the page decodes, deferred callers get Pending, and
     * others get a mask answer that is not stored, so the next call asks again. A loaded page is
     * cut out for the texture, and a failure stores null so the page is not retried.
     */
    static boolean opaque(Texture texture, int x, int y) {
        if (!pagesByTexture.containsKey(texture)) {
            FileSystem.SubTexture sub = (FileSystem.SubTexture) GameWindow.texturePackTextures.get(texture.getName());
            if (sub == null || GameWindow.fileSystem == null) pagesByTexture.put(texture, null);
            else try {
                String active = sub.packName + ":" + sub.pageName;
                FileSystem fileSystem = GameWindow.fileSystem;
                DeviceList device = fileSystem.getTexturePackDevice(sub.packName);
                String pageName = sub.pageName;
                Page page = request(active, () -> fileSystem.openStream(device, pageName));
                if (page == null) {
                    if (deferred) throw pendingSignal;
                    // Opaque when there is no mask or its bit is set; a clear bit falls through to
                    // the same mask check below.
                    if (texture.getMask() == null || texture.getMask().get(x, y)) return true;
                } else capture(texture, page, sub.info.x, sub.info.y);
            } catch (Pending pending) {
                // Rethrown before the general catch, so a pending page is not recorded as failed.
                throw pending;
            } catch (Exception failure) {
                System.out.println("[pz3d] Alpha coverage unavailable: "
                    + texture.getName() + ": " + failure);
                pagesByTexture.put(texture, null);
            }
        }
        Page atlas = pagesByTexture.get(texture);
        // With no coverage page, a missing mask counts as opaque.
        return atlas == null ? texture.getMask() == null || texture.getMask().get(x, y)
            : atlas.solid.get(y * atlas.width + x);
    }

    private SurfacePixels() {}
}
