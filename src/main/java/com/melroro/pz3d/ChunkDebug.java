/*
 * Tracks how far each streamed chunk cell has got toward being drawn, and hands a sorted,
 * throttled marker list to ChunkDebugDraw. The stream side calls captureDue and publish to post a
 * snapshot of cells. prepared, inherit and revisions attach per-chunk revision indexes to scene
 * vertex arrays, kept in a weak map keyed by the array itself. On the drawing path, draw rebuilds
 * markers at most once per INTERVAL from the latest snapshot, using mask to compare cell revisions
 * with the prepared and drawn indexes. Cells that are fully done, or unfinished for less than
 * DELAY, get no marker. configure and reset bump a generation counter that draw checks before
 * touching its own fields.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

/** Диагностические маркеры стрима чанков. */
final class ChunkDebug {
    /**
     * Checked by captureDue, publish, prepared and draw; configure changes it only on an actual
     * flip, so reset runs on every change.
     */
    static volatile boolean enabled;
    static final int MAX_CELLS = 25 * 25;
    static final int MAX_VISIBLE = 24;
    /**
     * Minimum spacing in System.nanoTime units (200 ms) between captures and between marker
     * rebuilds; ChunkDebugDraw also uses it to throttle geometry uploads.
     */
    static final long INTERVAL = 200_000_000L;
    /**
     * A cell must stay unfinished this long before its marker appears, so cells that complete
     * within 200 ms are never shown.
     */
    static final long DELAY = 200_000_000L;

    /**
     * Arrays compare by identity, so each scene vertex buffer gets its own stamp; the weak keys
     * let an entry go once its array is no longer referenced elsewhere.
     */
    private static final Map<float[], Stamp> stampsByVertices =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Stamp of the most recently prepared scene, used as the uploaded index when building masks.
     */
    private static volatile Stamp preparedStamp;
    private static volatile Snapshot snapshot = new Snapshot(List.of(), 0.0f, 0.0f, 0);
    private static long nextCaptureTime;
    private static long nextDrawTime;
    /**
     * Used only on the drawing path; records when each unfinished cell was first seen and is
     * pruned to the current cells on every rebuild.
     */
    private static final Map<WorldStream.Key, Long> firstSeenTimes = new HashMap<>();
    private static List<Marker> markers = List.of();
    /**
     * Incremented by reset; draw compares it with appliedGeneration and clears firstSeenTimes,
     * markers and nextDrawTime itself rather than having reset touch them.
     */
    private static volatile int generation;
    private static int appliedGeneration;

    /** Клетка для отрисовки: высотный диапазон и битовая маска пройденных стадий. */
    record Marker(WorldStream.Key key, float low, float high, int mask) {}

    /** Состояние клетки в снимке стрима. */
    record Cell(WorldStream.Key key, long revision, boolean captured,
                boolean extracting, float low, float high) {}

    /** Опубликованные клетки, центр для сортировки и время публикации. */
    private record Snapshot(List<Cell> cells, float x, float y, long at) {}

    /** Ревизии чанков, из которых собран вершинный массив. */
    private record Stamp(Map<WorldStream.Key, Long> index) {}

    /** Переключает диагностику и сбрасывает состояние при изменении. */
    static void configure(boolean value) {
        if (enabled != value) {
            enabled = value;
            reset();
        }
    }

    /** Очищает данные старой сессии и инвалидирует уже собранные маркеры. */
    static void reset() {
        snapshot = new Snapshot(List.of(), 0.0f, 0.0f, 0);
        preparedStamp = null;
        stampsByVertices.clear();
        nextCaptureTime = 0;
        generation++;
    }

    /** Сообщает, пора ли снимать новый снимок, не чаще INTERVAL. */
    static boolean captureDue(long now) {
        if (!enabled || now < nextCaptureTime) return false;
        // The next deadline is set from now, not from the previous deadline, so a late call does
        // not cause a burst of catch-up captures.
        nextCaptureTime = now + INTERVAL;
        return true;
    }

    /** Публикует снимок клеток и точку, от которой сортируются маркеры. */
    static void publish(List<Cell> cells, float x, float y, long at) {
        // List.copyOf keeps the published snapshot from changing if the caller later edits its
        // list.
        if (enabled) snapshot = new Snapshot(List.copyOf(cells), x, y, at);
    }

    /** Связывает индекс ревизий чанков с вершинным массивом сцены. */
    static void prepared(WorldMirror.Scene scene, List<WorldStream.Chunk> chunks) {
        // Stamps are also recorded when only Telemetry is enabled, so revisions still returns data
        // in that case.
        if (!enabled && !Telemetry.enabled) return;
        Stamp stamp = stampsByVertices.get(scene.vertices());
        // An existing stamp for the same array is kept, so the index reflects the chunk revisions
        // present when that array was first prepared.
        if (stamp == null) {
            var index = new HashMap<WorldStream.Key, Long>();
            for (var chunk : chunks) index.put(chunk.key(), chunk.signature());
            stamp = new Stamp(Map.copyOf(index));
            stampsByVertices.put(scene.vertices(), stamp);
        }
        preparedStamp = stamp;
    }

    /** Возвращает сохранённый индекс ревизий сцены или пустую карту. */
    static Map<WorldStream.Key, Long> revisions(WorldMirror.Scene scene) {
        var stamp = stampsByVertices.get(scene.vertices());
        return stamp == null ? Map.of() : stamp.index();
    }

    /** Переносит индекс ревизий одной сцены на вершинный массив другой. */
    static void inherit(WorldMirror.Scene from, WorldMirror.Scene to) {
        var stamp = stampsByVertices.get(from.vertices());
        // Both scenes then share one Stamp object; if the source has none, the target keeps
        // whatever stamp it already had.
        if (stamp != null) stampsByVertices.put(to.vertices(), stamp);
    }

    /** Собирает битовую маску стадий, которые клетка уже прошла. */
    static int mask(Cell item,
                    Map<WorldStream.Key, Long> prepared, Map<WorldStream.Key, Long> scene,
                    Set<WorldStream.Key> geometry, boolean flip) {
        // Bit 0 is always set, so a cell that is not captured, or is still extracting, yields
        // exactly 1.
        int value = 1;
        if (item.captured && !item.extracting) {
            value |= 1 << 1;
            // With no scene index, presence in the covered geometry set decides; otherwise the
            // scene's recorded revision must equal the cell's. Example: cell revision 7 with the
            // scene holding 6 is not drawn.
            boolean drawn = scene == null
                    ? geometry.contains(item.key)
                    : Objects.equals(scene.get(item.key), item.revision);
            // Bit 2 is set when the cell is drawn, or when the prepared index already holds this
            // exact revision.
            if (drawn || prepared != null
                    && Objects.equals(prepared.get(item.key), item.revision))
                value |= 1 << 2;
            if (drawn) value |= 1 << 3;
            // Bit 4 needs drawn and flip false; a cell passing every stage gives 0x1f.
            if (drawn && !flip) value |= 1 << 4;
        }
        return value;
    }

    /** Показывает клетку только после задержки DELAY с момента её первого появления. */
    static boolean delayed(long now, long firstSeen) {
        // Example: first seen at 1_000_000_000 and now 1_150_000_000 is 150 ms, not yet shown; at
        // 1_200_000_000 it is.
        return now - firstSeen >= DELAY;
    }

    /** Пересобирает список маркеров из последнего снимка. */
    private static void rebuildMarkers(WorldMirror.Scene scene, long now) {
        var current = snapshot;
        // A snapshot more than 2 s of nanoTime old is treated as stale, so all markers and
        // first-seen times are dropped.
        if (now - current.at > 2_000_000_000L) {
            firstSeenTimes.clear();
            markers = List.of();
            return;
        }
        var drawn = stampsByVertices.get(scene.vertices());
        var uploaded = preparedStamp;
        var drawnIndex = drawn == null ? null : drawn.index();
        var uploadedIndex = uploaded == null ? null : uploaded.index();
        var geometry = StreamFade.covered(scene);
        var next = new ArrayList<Marker>();
        var visibleKeys = new HashSet<WorldStream.Key>();
        for (var cell : current.cells) {
            // flip is always false here, so bit 4 depends only on drawn and the shadow check
            // below.
            int item = mask(cell, uploadedIndex, drawnIndex, geometry, false);
            // A drawn cell loses bit 4 while PointShadows reports pending work for its 8-unit
            // column between low and high.
            if ((item & 1 << 3) != 0
                    && PointShadows.debugPending(cell.key.x() * 8,
                            cell.key.y() * 8, cell.low, cell.high))
                item &= ~(1 << 4);
            // A fully finished cell gets no marker and forgets its first-seen time, so if it later
            // regresses, the delay starts over.
            if (item == 0x1f) { firstSeenTimes.remove(cell.key); continue; }
            visibleKeys.add(cell.key);
            // Only the first sighting is stored, so the delay counts from when the cell first
            // appeared unfinished.
            long first = firstSeenTimes.computeIfAbsent(cell.key, key -> now);
            if (delayed(now, first)) next.add(new Marker(cell.key, cell.low, cell.high, item));
        }
        // Cells that left the snapshot drop their timestamps here.
        firstSeenTimes.keySet().retainAll(visibleKeys);
        // Sorts by squared distance from each cell centre (key*8+4) to the published point;
        // ChunkDebugDraw keeps this order when it picks at most MAX_VISIBLE.
        next.sort(Comparator.comparingDouble(item -> {
            double cx = item.key.x() * 8 + 4 - current.x;
            double cy = item.key.y() * 8 + 4 - current.y;
            return cx * cx + cy * cy;
        }));
        markers = List.copyOf(next);
    }

    /** Рисует маркеры; при ошибке отключает диагностику, время учитывается в телеметрии. */
    static void draw(WorldMirror.Scene scene, Matrix4f viewProjection,
                     float originX, float originY, float originZ,
                     int width, int height) {
        // While disabled, this runs every call; release deletes only non-zero handles and then
        // zeroes them.
        if (!enabled) {
            ChunkDebugDraw.release();
            return;
        }
        long started = System.nanoTime();
        try {
            // Applies a pending configure or reset by clearing the state that only this path
            // touches.
            if (appliedGeneration != generation) {
                appliedGeneration = generation;
                firstSeenTimes.clear();
                markers = List.of();
                nextDrawTime = 0;
            }
            // Between rebuilds the same markers list object is passed on, which lets
            // ChunkDebugDraw detect a new list by reference.
            if (started >= nextDrawTime) {
                nextDrawTime = started + INTERVAL;
                rebuildMarkers(scene, started);
            }
            ChunkDebugDraw.draw(markers, viewProjection, originX, originY, originZ,
                    width, height);
        } catch (RuntimeException | LinkageError exception) {
            // Any runtime or linkage failure turns diagnostics off, which also resets state; the
            // next draw call then releases the GL resources.
            configure(false);
            System.err.println("[pz3d] Chunk diagnostics disabled: " + exception);
        } finally {
            // Elapsed time is reported even after a failure or when nothing was drawn.
            long spent = System.nanoTime() - started;
            Telemetry.sample(Telemetry.Stage.DIAG_DRAW, spent);
            Diagnostics.cost(spent);
        }
    }

    private ChunkDebug() {}
}
