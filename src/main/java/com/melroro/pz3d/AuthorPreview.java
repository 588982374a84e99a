/*
 * Builds preview textures for the model files listed on a model card and reports their state to
 * Lua as tables: cached still thumbnails at four quarter-turn yaws, and one live scene that can be
 * orbited. Requests resolve pack, item and file to a File record through a cache keyed with the
 * card fingerprint. previewTable and live then queue decoding on one shared daemon worker, and
 * textures are created and destroyed on the render context. The static maps and live fields are
 * never touched by the worker lambdas, which write only Preview and scene fields. exports and
 * clear drop cached entries and retire their textures.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.krka.kahlua.vm.KahluaTable;

import zombie.core.opengl.RenderThread;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;

final class AuthorPreview {
    /**
     * A single daemon thread runs thumbnail and live decodes one after another and never keeps the
     * JVM alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PZ3D-model-preview");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Insertion-ordered, so the eviction in resolveFile removes the oldest inserted entry rather
     * than the least recently used one.
     */
    private static final Map<String, File> sourceFiles = new LinkedHashMap<>();
    /**
     * Access order is true, so every get moves an entry to the end and the iterator's first
     * element is the least recently used preview.
     */
    private static final Map<String, Preview> previews = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * At most one thumbnail job is in flight; requests made while it runs only report current
     * state and get their turn on a later poll.
     */
    private static Future<?> pending;
    private static Future<?> liveJob;
    private static AssetPreviewScene liveScene;
    private static String liveKey = "";
    private static boolean liveStarted;

    private AuthorPreview() {
    }

    /**
     * The fields are volatile because the worker writes error and missing, the render thread
     * writes texture, and the caller reads them all. done means a job was submitted, not that it
     * finished.
     */
    private static final class Preview {
        volatile Texture texture;
        volatile String error = "";
        volatile boolean done;
        volatile boolean retired;
        volatile boolean missing;
    }

    record File(Path root, Path path, String key) { }

    static int cached() {
        return previews.size();
    }

    static int sources() {
        return sourceFiles.size();
    }

    static List<String> files(ModelCard card) {
        return card.variants().values().stream().distinct().sorted().toList();
    }

    static KahluaTable get(String pack, String item, boolean sandbox, String file, int yaw) {
        return previewTable(resolveFile(pack, item, sandbox, file), yaw);
    }

    private static File resolveFile(String pack, String item, boolean sandbox, String file) {
        ModelCards.Pack metadata = ModelCards.supplying(pack, sandbox);
        ModelCard card = metadata == null ? null : metadata.metadata.get(item);
        // Only files named in the card's variants ever get a resolved path.
        if (card == null || !card.variants().containsValue(file)) return null;
        // The fingerprint is part of the key, so an edited card misses the cache and the file is
        // resolved again.
        String key = pack + "|" + item + "|" + sandbox + "|" + file + "|" + card.fingerprint();
        File cached = sourceFiles.get(key);
        if (cached != null) return cached;
        File value = buildFile(pack, item, sandbox, file);
        // Drops the oldest insertion once 32 are held, keeping the cache at 32 entries at most.
        if (sourceFiles.size() >= 32) sourceFiles.remove(sourceFiles.keySet().iterator().next());
        sourceFiles.put(key, value);
        return value;
    }

    private static File buildFile(String pack, String item, boolean sandbox, String file) {
        ModelCard card = ModelCards.card(pack, item, sandbox);
        if (!card.variants().containsValue(file)) throw new IllegalArgumentException("Unknown model file");
        return new File(card.packRoot(), card.directory().resolve(file),
                AssetArchive.identity(card.directory()) + "|" + card.fingerprint() + "|" + file);
    }

    static KahluaTable thumbnail(String pack, String item, boolean sandbox, String file) {
        return previewTable(resolveFile(pack, item, sandbox, file), 0);
    }

    private static KahluaTable previewTable(File resolved, int yaw) {
        if (resolved == null) return unavailableTable();
        // The yaw is folded to 0..3 for the key, e.g. yaw -1 gives suffix 3 and yaw 5 gives suffix
        // 1.
        String key = resolved.key() + "|" + Math.floorMod(yaw, 4);
        Preview preview = previews.get(key);
        if (preview == null) {
            preview = new Preview();
            previews.put(key, preview);
        }
        // The new entry sits at the end, so eviction past 24 removes older previews first and
        // retires them to free their textures.
        while (previews.size() > 24) {
            var iterator = previews.values().iterator();
            Preview old = iterator.next();
            iterator.remove();
            retirePreview(old);
        }
        // done is set before submitting, so the same preview is never queued twice.
        if (!preview.done && (pending == null || pending.isDone())) {
            Preview current = preview;
            current.done = true;
            PreviewMemory.jobs.incrementAndGet();
            pending = worker.submit(() -> {
                try {
                    ModelAsset.Data model = ModelAsset.read(resolved.path(), resolved.root());
                    // 134217728 bytes is 128 MiB of decoded model data.
                    if (model.bytes() > 134217728L) throw new IOException("Model exceeds 128 MiB decoded");
                    byte[] pixels = ModelThumbnail.render(model, 384, yaw);
                    // retired is checked again on the render thread because the preview may be
                    // retired after this point but before the callback runs.
                    if (!current.retired) RenderThread.invokeOnRenderContext(() -> {
                        if (!current.retired) {
                            current.texture = new Texture(new TextureID(384, 384, ByteBuffer.wrap(pixels)), "pz3d-preview");
                            PreviewMemory.thumbnails.incrementAndGet();
                            // Counts 384 * 384 * 4 = 589,824 bytes of RGBA texture memory, the
                            // same amount retirePreview subtracts.
                            PreviewMemory.gpu.addAndGet(384L * 384 * 4);
                        }
                    });
                } catch (Exception cause) {
                    String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                    if (cause instanceof NoSuchFileException missing) {
                        current.missing = true;
                        message = "File missing: " + missing.getFile();
                    }
                    // Strips the pack root and separator so the message shows a path relative to
                    // the pack.
                    current.error = message.replace(resolved.root().toString() + java.io.File.separator, "");
                } finally {
                    PreviewMemory.jobs.decrementAndGet();
                }
            });
        }
        // texture stays null until the render callback runs, so Lua keeps polling until it appears
        // or error is set.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("file", resolved.path().getFileName().toString());
        result.put("missing", preview.missing);
        result.put("error", preview.error);
        result.put("texture", preview.texture);
        return AuthorTools.table(result);
    }

    static KahluaTable live(String pack, String item, boolean sandbox, String file, float yaw, float pitch, float zoom,
            boolean animate) {
        File resolved = resolveFile(pack, item, sandbox, file);
        if (resolved == null) return unavailableTable();
        // A different file key, or no scene, replaces the scene and closes the old one, so only
        // one live scene exists.
        if (!resolved.key().equals(liveKey) || liveScene == null) {
            if (liveScene != null) liveScene.close();
            liveScene = new AssetPreviewScene();
            liveKey = resolved.key();
            liveStarted = false;
        }
        AssetPreviewScene live = liveScene;
        // liveStarted keeps each scene to one decode; a new scene waits until the previous live
        // job has finished.
        if (!liveStarted && (liveJob == null || liveJob.isDone())) {
            liveStarted = true;
            PreviewMemory.jobs.incrementAndGet();
            liveJob = worker.submit(() -> {
                try {
                    ModelAsset.Data model = ModelAsset.read(resolved.path(), resolved.root());
                    if (model.bytes() > 134217728L) throw new IOException("Model exceeds 128 MiB decoded");
                    live.decoded(model);
                } catch (Exception cause) {
                    if (!live.retired) {
                        live.missing = cause instanceof NoSuchFileException;
                        live.error = (live.missing ? "File missing: " : "") + String.valueOf(cause.getMessage())
                                .replace(resolved.root().toString() + java.io.File.separator, "");
                    }
                } finally {
                    PreviewMemory.jobs.decrementAndGet();
                }
            });
        }
        // Rejects NaN and infinite camera values; this check runs after the decode job may already
        // have been queued.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(zoom))
            throw new IllegalArgumentException("Invalid preview camera");
        // Pitch is held to ±89 degrees and zoom to 0.25..4, e.g. zoom 10 renders at 4.
        if (animate) live.render(yaw, Math.clamp(pitch, -89f, 89f), Math.clamp(zoom, 0.25f, 4f));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("texture", live.texture);
        result.put("error", live.error);
        result.put("missing", live.missing);
        // Earlier stages win: a texture means ready even if data is also set, and worker-done
        // shows a finished job that produced no data.
        result.put("phase", live.texture != null ? "ready"
                : live.queued ? "queued"
                : live.data != null ? "decoded"
                : liveJob != null && liveJob.isDone() ? "worker-done" : "decoding");
        return AuthorTools.table(result);
    }

    /**
     * Keys are collected before the removal because preview keys are a file key plus "|" and a yaw
     * suffix.
     */
    static void exports(Set<Path> removed) {
        Set<String> removedKeys = new HashSet<>();
        for (File file : sourceFiles.values()) {
            if (removed.contains(file.path())) removedKeys.add(file.key());
        }
        sourceFiles.entrySet().removeIf(entry -> removed.contains(entry.getValue().path()));
        var iterator = previews.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // The trailing "|" prevents a key from also matching a longer key that merely starts
            // with it.
            if (removedKeys.stream().anyMatch(key -> entry.getKey().startsWith(key + "|"))) {
                retirePreview(entry.getValue());
                iterator.remove();
            }
        }
        if (removedKeys.contains(liveKey)) {
            if (liveScene != null) liveScene.close();
            liveScene = null;
            liveKey = "";
            liveStarted = false;
        }
    }

    static void clear() {
        if (liveScene != null) liveScene.close();
        liveScene = null;
        liveKey = "";
        AssetCatalog.clear();
        sourceFiles.clear();
        for (Preview preview : previews.values()) retirePreview(preview);
        previews.clear();
    }

    private static KahluaTable unavailableTable() {
        return AuthorTools.table(Map.of("unavailable", true, "error", "", "missing", false,
                "phase", "unavailable"));
    }

    /**
     * retired is set at once so pending worker callbacks skip texture creation; the texture is
     * destroyed later on the render context.
     */
    private static void retirePreview(Preview preview) {
        if (preview.retired) return;
        preview.retired = true;
        PreviewMemory.retirements.incrementAndGet();
        RenderThread.queueInvokeOnRenderContext(() -> {
            try {
                Texture texture = preview.texture;
                if (texture != null) {
                    texture.destroy();
                    preview.texture = null;
                    PreviewMemory.thumbnails.decrementAndGet();
                    PreviewMemory.gpu.addAndGet(-384L * 384 * 4);
                }
            } finally {
                PreviewMemory.retirements.decrementAndGet();
            }
        });
    }
}
