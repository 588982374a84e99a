/*
 * Queues grid squares whose unexplored containers would otherwise get their loot during native
 * loading, and fills them in later through reflective handles to the game's item picker. defer
 * decides on the main thread whether a square is queued, places it in a near or far
 * insertion-ordered map and indexes it by chunk so unload can cancel a chunk's squares. frameBegin
 * must run each frame to record the main thread and start time. frameEnd then derives a time
 * allowance and calls pump, which handles one object per step, near squares first. Volatile copies
 * written by publish let pending and diagnostics read the queue state from other threads.
 */
package com.melroro.pz3d;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import zombie.GameTime;
import zombie.GameWindow;
import zombie.characters.IsoPlayer;
import zombie.iso.ContainerOverlays;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.TileOverlays;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.network.GameClient;
import zombie.network.GameServer;

/**
 * Defers the native loot initialization of grid squares and processes it in bounded slices at the end of each frame.
 *
 * <p>Squares near a player are processed before distant ones. Each slice is limited by a time allowance and a maximum
 * number of objects, and the queue itself is limited in squares and objects.</p>
 */
public final class DeferredLoot {
    /**
     * Caps on queued squares and on their summed snapshot objects; a square that would exceed
     * either is refused and counted as an overflow. Example: with 32760 objects queued, a square
     * of 10 objects gives 32770 > 32768 and is refused.
     */
    private static final int maxQueued = 4096;
    private static final int maxQueuedObjects = 32768;
    /**
     * Upper bound on any slice, 2 ms in nanoseconds, applied by allowance for both client and
     * server.
     */
    private static final long maxAllowance = 2_000_000L;

    /**
     * One queued square with the state needed to resume it across frames: the object list is
     * snapshotted at queue time, cursor is the index of the next object to process, and at records
     * the queue time for age reporting. Coordinates and chunk are kept so isStillLoaded can detect
     * the square being unloaded or reused.
     */
    private static final class Pending {
        final IsoGridSquare square;
        final IsoChunk chunk;
        final IsoObject[] objects;
        final int x, y, z;
        final long at = System.nanoTime();
        int cursor;

        Pending(IsoGridSquare square) {
            this.square = square;
            this.chunk = square.chunk;
            this.x = square.x;
            this.y = square.y;
            this.z = square.z;
            this.objects = Arrays.copyOf((IsoObject[]) square.getObjects().getElements(), square.getObjects().size());
        }
    }

    /**
     * Resolves the item picker's private singleton and binds its begin, checkObject and end
     * methods to it when this class is first used. Handles are looked up in that order, so a
     * failed lookup leaves that handle and every later one null and logs the error; defer checks
     * object before queuing anything.
     */
    private static final class Native {
        static final MethodHandle begin;
        static final MethodHandle object;
        static final MethodHandle end;
        static {
            MethodHandle beginHandle = null, objectHandle = null, endHandle = null;
            try {
                Class<?> type = Class.forName("zombie.LoadGridsquarePerformanceWorkaround$ItemPicker");
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
                Object instance = lookup.findStaticGetter(type, "instance", type).invoke();
                beginHandle = lookup.findVirtual(type, "begin", MethodType.methodType(boolean.class, IsoGridSquare.class)).bindTo(instance);
                objectHandle = lookup.findVirtual(type, "checkObject", MethodType.methodType(void.class, IsoObject.class)).bindTo(instance);
                endHandle = lookup.findVirtual(type, "end", MethodType.methodType(void.class, IsoGridSquare.class)).bindTo(instance);
            } catch (Throwable error) {
                System.err.println("[pz3d] Deferred loot unavailable; native loading retained: " + error);
            }
            begin = beginHandle;
            object = objectHandle;
            end = endHandle;
        }
    }

    /**
     * Insertion-ordered, so the head of each map is the square that entered it earliest; pump
     * drains nearPending before touching farPending.
     */
    private static final LinkedHashMap<IsoGridSquare, Pending> nearPending = new LinkedHashMap<>();
    private static final LinkedHashMap<IsoGridSquare, Pending> farPending = new LinkedHashMap<>();
    /**
     * Identity-keyed index from chunk to its queued squares, letting unload cancel a chunk without
     * scanning both maps; dropPending removes sets once they are empty.
     */
    private static final Map<IsoChunk, Set<IsoGridSquare>> pendingByChunk = new IdentityHashMap<>();
    /**
     * Set by frameBegin; defer, unload and frameEnd compare the current thread against it, so
     * nothing is queued before the first frame begins.
     */
    private static Thread mainThread;
    private static IsoCell cell;
    private static long frameStartNanos;
    private static long scheduledCount, completedCount, cancelledCount, overflowCount, sliceOverrunCount, errorCount;
    private static int pendingObjectTotal;
    /**
     * True only while pump runs, so defer returns false for any square offered while the native
     * loot calls are executing.
     */
    private static boolean pumpActive;
    /**
     * Written only by publish and read by pending and diagnostics, possibly from other threads.
     */
    private static volatile int queued;
    private static volatile int queuedObjects;
    private static volatile long oldestPendingAt;

    static boolean configured() {
        return !GameServer.server && ClientSettings.deferLoot();
    }

    static void initialize() {
        if (configured() && Native.object == null) System.err.println("[pz3d] Native loot scheduling remains disabled.");
    }

    static boolean pumping() {
        return pumpActive;
    }

    static int pending() {
        return queued;
    }

    public static void frameBegin() {
        mainThread = Thread.currentThread();
        frameStartNanos = System.nanoTime();
        if (!GameServer.server) WorldCaptureBudget.begin(frameStartNanos);
    }

    private static boolean isNearAnyPlayer(IsoGridSquare square) {
        if (GameServer.server) {
            for (IsoPlayer player : (Iterable<IsoPlayer>) GameServer.Players) if (near(square, player)) return true;
            return false;
        }
        return near(square, IsoPlayer.getInstance());
    }

    /**
     * Box test of six tiles on x and y plus the same floor. Example: a player at (100.5, 200.2,
     * 0.9) is on floor 0, and square (106, 195, 0) is 5.5 and 5.2 tiles away, so it is near; a
     * null or dead player never counts.
     */
    static boolean near(IsoGridSquare square, IsoPlayer player) {
        return player != null && !player.isDead()
                && Math.abs(square.x - player.getX()) <= 6.0F && Math.abs(square.y - player.getY()) <= 6.0F
                && square.z == (int) player.getZ();
    }

    /**
     * Returns true when the square is queued or already queued, so its native loot work is
     * deferred; false leaves it to the native loader. It refuses during a pump, off the main
     * thread, on a network client, when not configured, on a non-server while Main is inactive or
     * failed, for null squares and for squares whose overlay is already done.
     */
    public static boolean defer(IsoGridSquare square) {
        if (pumpActive || Thread.currentThread() != mainThread || GameClient.client || !configured()
                || (!GameServer.server && (!Main.active() || Main.failed())) || square == null || square.isOverlayDone()) return false;
        IsoCell currentCell = IsoWorld.instance.currentCell;
        if (currentCell == null || Native.object == null) return false;
        // A new cell invalidates every queued square, so the queue is cleared before this square
        // joins it.
        if (cell != currentCell) {
            clear();
            cell = currentCell;
        }
        // A duplicate offer reports success without taking a new snapshot.
        if (nearPending.containsKey(square) || farPending.containsKey(square)) return true;

        boolean hasInteresting = false;
        var objects = square.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            IsoObject object = (IsoObject) objects.get(i);
            // A square qualifies through any object that is not a world item, has a named sprite
            // and holds an unexplored container.
            if (!(object instanceof IsoWorldInventoryObject) && object.getSprite() != null && object.getSprite().getName() != null
                    && object.getContainer() != null && !object.getContainer().isExplored()) {
                hasInteresting = true;
                break;
            }
        }
        // Only squares with an unexplored container are queued.
        if (!hasInteresting) return false;

        if (nearPending.size() + farPending.size() >= maxQueued || pendingObjectTotal + square.getObjects().size() > maxQueuedObjects) {
            overflowCount++;
            return false; // The square is left to the native loader.
        }
        Pending pending = new Pending(square);
        (isNearAnyPlayer(square) ? nearPending : farPending).put(square, pending);
        pendingObjectTotal += pending.objects.length;
        pendingByChunk.computeIfAbsent(pending.chunk, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(square);
        scheduledCount++;
        publish();
        return true;
    }

    /**
     * Guards against reuse: the cell must still return this same square object at the recorded
     * coordinates, and the square's own coordinates and chunk must be unchanged.
     */
    private static boolean isStillLoaded(Pending pending) {
        return cell != null && cell.getGridSquare(pending.x, pending.y, pending.z) == pending.square
                && pending.square.x == pending.x && pending.square.y == pending.y && pending.square.z == pending.z
                && pending.square.chunk == pending.chunk;
    }

    private static void dropPending(Pending pending) {
        // The non-short-circuit | attempts removal in both maps; totals are only adjusted when the
        // square was actually queued.
        boolean removed = nearPending.remove(pending.square) != null | farPending.remove(pending.square) != null;
        if (!removed) return;
        pendingObjectTotal -= pending.objects.length;
        Set<IsoGridSquare> squares = pendingByChunk.get(pending.chunk);
        if (squares != null) {
            squares.remove(pending.square);
            if (squares.isEmpty()) pendingByChunk.remove(pending.chunk);
        }
    }

    /**
     * Cancels every queued square of an unloading chunk, counting each one as cancelled.
     */
    public static void unload(IsoChunk chunk) {
        if (Thread.currentThread() != mainThread) return;
        Set<IsoGridSquare> squares = pendingByChunk.remove(chunk);
        if (squares == null) return;
        for (IsoGridSquare square : squares) {
            Pending pending = nearPending.remove(square);
            if (pending == null) pending = farPending.remove(square);
            if (pending != null) {
                pendingObjectTotal -= pending.objects.length;
                cancelledCount++;
            }
        }
        publish();
    }

    static void clear() {
        nearPending.clear();
        farPending.clear();
        pendingByChunk.clear();
        pendingObjectTotal = 0;
        cell = null;
        publish();
    }

    static long allowance(long frameStart, long now) {
        return allowance(frameStart, now, WorldCaptureBudget.TARGET);
    }

    /**
     * Example with a 10 ms target: 9 ms into the frame leaves 1 ms; 5 ms in leaves 5 ms, capped to
     * 2 ms; 12 ms in gives a negative value clamped to 0, which makes frameEnd skip the slice.
     */
    static long allowance(long frameStart, long now, long target) {
        // Remaining time until the target, capped at maxAllowance.
        return Math.max(0, Math.min(maxAllowance, target - (now - frameStart)));
    }

    /**
     * Runs one loot slice at the end of a main-thread frame, and does nothing while the client
     * game is paused.
     */
    public static void frameEnd() {
        if (Thread.currentThread() != mainThread) return;
        // Outside the game or after a cell change, the queued work no longer applies.
        boolean server = GameServer.server;
        if ((!server && !GameWindow.isIngameState()) || IsoWorld.instance.currentCell != cell) {
            clear();
            return;
        }
        if (nearPending.isEmpty() && farPending.isEmpty() || !server && GameTime.isGamePaused()) return;
        if (server) {
            // Checks up to 64 far squares per frame and promotes those now near a player.
            int promoted = 0;
            for (var iterator = farPending.entrySet().iterator(); iterator.hasNext() && promoted++ < 64;) {
                var entry = iterator.next();
                if (isNearAnyPlayer(entry.getKey())) {
                    nearPending.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }
        }

        long now = System.nanoTime();
        // The server measures against a 50 ms target and the client against the shared capture
        // target; both are capped at 2 ms, and at most 32 steps run.
        long allowance = server ? allowance(frameStartNanos, now, 50_000_000L) : allowance(frameStartNanos, now);
        if (allowance == 0) return;
        pump(allowance, 32);
    }

    /**
     * Returns false without native calls for world items and objects that left the square; after
     * the native call, the tile overlay sprite is refreshed only for an object still in its loaded
     * square with a named sprite and no container overlays.
     */
    private static boolean processObject(Pending pending, IsoObject object) throws Throwable {
        // Skip objects that have left the square since it was queued.
        if (object.getSquare() != pending.square || !pending.square.getObjects().contains(object)
                || object instanceof IsoWorldInventoryObject) return false;
        Native.object.invokeExact(object);
        // The object may have been removed while it was processed.
        if (isStillLoaded(pending) && object.getSquare() == pending.square && pending.square.getObjects().contains(object)
                && object.sprite != null && object.sprite.name != null && !ContainerOverlays.instance.hasOverlays(object)) {
            TileOverlays.instance.updateTileOverlaySprite(object);
        }
        return true;
    }

    /**
     * Each step either drops a stale or refused square or processes exactly one object of the head
     * square, and every step counts toward maxObjects. begin runs before each object, not once per
     * square; a false result drops the square without counting it completed or cancelled. After
     * the last snapshot object, end runs and the square completes. A throwable drops only that
     * square and is logged, with stack traces for the first three errors.
     */
    static void pump(long budgetNanos, int maxObjects) {
        long t0 = System.nanoTime();
        long deadline = t0 + budgetNanos;
        int done = 0;
        pumpActive = true;
        try {
            while (done < maxObjects && System.nanoTime() < deadline && !(nearPending.isEmpty() && farPending.isEmpty())) {
                // Far squares are reached only once nearPending is empty.
                var source = nearPending.isEmpty() ? farPending : nearPending;
                Pending pending = source.values().iterator().next();
                // A square whose overlay was finished by other code since queuing is dropped
                // without any native call.
                if (!isStillLoaded(pending) || pending.square.isOverlayDone()) {
                    dropPending(pending);
                    cancelledCount++;
                    done++;
                    continue;
                }
                try {
                    if (!(boolean) Native.begin.invokeExact(pending.square)) {
                        dropPending(pending);
                        done++;
                        continue;
                    }
                    IsoObject object = pending.objects[pending.cursor++];
                    done++;
                    processObject(pending, object);
                    if (pending.cursor == pending.objects.length) {
                        // The square may have been dequeued while its objects were processed; only finish it if it
                        // is still queued and loaded.
                        boolean markerRemoved = !nearPending.containsKey(pending.square) && !farPending.containsKey(pending.square);
                        if (!markerRemoved && isStillLoaded(pending)) Native.end.invokeExact(pending.square);
                        dropPending(pending);
                        completedCount++;
                    }
                } catch (Throwable error) {
                    dropPending(pending);
                    errorCount++;
                    System.err.println("[pz3d] Deferred native loot failed at " + pending.x + "," + pending.y + "," + pending.z + ": " + error);
                    if (errorCount <= 3) error.printStackTrace(System.err);
                }
            }
        } finally {
            pumpActive = false;
            long elapsed = System.nanoTime() - t0;
            // A slice is an overrun when it exceeds its budget by more than 1 ms, for example 3.1
            // ms against a 2 ms budget.
            if (elapsed > budgetNanos + 1_000_000L) sliceOverrunCount++;
            if (!GameServer.server) Telemetry.sample(Telemetry.Stage.HOST_LOOT_DEFERRED, elapsed);
            publish();
        }
    }

    /**
     * Copies queue size, object total and the earlier of the two head timestamps into the volatile
     * fields; 0 means nothing is queued.
     */
    private static void publish() {
        long oldest = Long.MAX_VALUE;
        if (!nearPending.isEmpty()) oldest = nearPending.values().iterator().next().at;
        if (!farPending.isEmpty()) oldest = Math.min(oldest, farPending.values().iterator().next().at);
        queued = nearPending.size() + farPending.size();
        queuedObjects = pendingObjectTotal;
        oldestPendingAt = oldest == Long.MAX_VALUE ? 0 : oldest;
    }

    /**
     * lootOldestMs is the age in milliseconds of the older head entry, or 0 when the queue is
     * empty.
     */
    static String diagnostics() {
        return " deferLoot=" + configured()
                + " lootQueued=" + queued
                + " lootQueuedObjects=" + queuedObjects
                + " lootOldestMs=" + (oldestPendingAt == 0 ? 0 : (System.nanoTime() - oldestPendingAt) / 1_000_000)
                + " lootScheduled=" + scheduledCount
                + " lootCompleted=" + completedCount
                + " lootCancelled=" + cancelledCount
                + " lootQueueOverflow=" + overflowCount
                + " lootSliceOverruns=" + sliceOverrunCount
                + " lootDeferredErrors=" + errorCount;
    }

    private DeferredLoot() {
    }
}
