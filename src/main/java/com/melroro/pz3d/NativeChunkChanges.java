/*
 * Tracks per-chunk edit counters so that cached render data can tell whether the chunks it was
 * built from have changed. The game reports chunk changes as bit masks to changed(), which bumps
 * counters on a Revision only for chunks that already have one. Revisions are created on demand by
 * ObjectStamp and Stamp, which copy the counters and later compare them with the live values.
 * Per-thread effect and screen depths, set by balanced begin/end calls, route some modification
 * bits into separate counts. All counter updates happen under the class lock.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;

public final class NativeChunkChanges {
    /**
     * GeometryMask covers bits 0x40, 0x80 and 0x100, and ContentMask adds 0x2, 0x4, 0x8 and 0x10,
     * so a mask carrying none of those seven bits (for example only 0x1) is ignored entirely.
     */
    private static final long GeometryMask = 0x1C0L;
    private static final long ContentMask = 0x1DEL;
    /**
     * Weak keys let an entry disappear once the game drops its chunk; every access goes through
     * the class lock because WeakHashMap is not synchronized.
     */
    private static final WeakHashMap<IsoChunk, Revision> revisions = new WeakHashMap<>();
    private static long objectsAdded;
    private static long objectsRemoved;
    private static long objectsModified;
    private static long corpsesChanged;
    private static long itemsAdded;
    private static long itemsRemoved;
    private static long itemsModified;
    private static long effectChanges;
    private static long animatedChanges;
    /**
     * Per-thread nesting depths, so begin/end pairs can nest and one thread's scope never affects
     * changes reported from another thread.
     */
    private static final ThreadLocal<Integer> effectDepth = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Integer> screenDepth = ThreadLocal.withInitial(() -> 0);

    public static void beginEffect() {
        effectDepth.set(effectDepth.get() + 1);
    }

    public static void endEffect() {
        int depth = effectDepth.get();
        // An end without a matching begin throws instead of letting the depth go negative.
        if (depth <= 0) throw new IllegalStateException("Unbalanced native effect notification");
        effectDepth.set(depth - 1);
    }

    public static void beginScreen() {
        screenDepth.set(screenDepth.get() + 1);
    }

    public static void endScreen() {
        int depth = screenDepth.get();
        if (depth <= 0) throw new IllegalStateException("Unbalanced native screen notification");
        screenDepth.set(depth - 1);
    }

    private static final boolean traceEnabled = Boolean.getBoolean("pz3d.nativeChanges.trace");
    /**
     * Holds each distinct mask-plus-stack string already printed, capped at 32 in changed(), so
     * tracing prints each call path once.
     */
    private static final Set<String> seenTraces = new HashSet<>();

    /**
     * The fields are volatile because Stamp reads them without the class lock while changed()
     * writes them under it.
     */
    private static final class Revision {
        volatile long content;
        volatile long stableContent;
        volatile long geometry;
    }

    private static synchronized Revision revisionFor(IsoChunk chunk) {
        return chunk == null ? null : revisions.computeIfAbsent(chunk, ignored -> new Revision());
    }

    /**
     * Bits outside ContentMask are rejected before taking the lock, and a chunk with no Revision
     * is skipped because nothing has snapshotted it yet.
     */
    public static void changed(IsoChunk chunk, long mask) {
        if ((mask & ContentMask) == 0) return;
        synchronized (NativeChunkChanges.class) {
            Revision revision = revisions.get(chunk);
            if (revision == null) return;

            // Inside an effect scope the 0x100 bit is removed and only counted; a mask of exactly
            // 0x100 then has nothing left and returns at the next check.
            if (effectDepth.get() > 0 && (mask & 0x100L) != 0) {
                effectChanges++;
                mask &= ~0x100L;
            }
            if ((mask & ContentMask) == 0) return;

            revision.content++;
            // Inside a screen scope a mask of exactly 0x100 bumps content but not stableContent,
            // so stamps report it as animation-only; a mask of 0x140 there still counts as a
            // stable edit and bumps geometry through bit 0x40.
            if (screenDepth.get() > 0 && mask == 0x100L) {
                animatedChanges++;
            } else {
                revision.stableContent++;
                if ((mask & GeometryMask) != 0) revision.geometry++;
            }
            if ((mask & 0x40L) != 0) objectsAdded++;
            if ((mask & 0x80L) != 0) objectsRemoved++;
            if ((mask & 0x100L) != 0) objectsModified++;
            if ((mask & 0x2L) != 0) corpsesChanged++;
            if ((mask & 0x4L) != 0) itemsAdded++;
            if ((mask & 0x8L) != 0) itemsRemoved++;
            if ((mask & 0x10L) != 0) itemsModified++;
            // skip(1) drops this method's own frame, so the eight frames shown start at its
            // caller.
            if (traceEnabled && Telemetry.enabled && seenTraces.size() < 32) {
                String trace = mask + " " + StackWalker.getInstance().walk(frames -> frames.skip(1).limit(8)
                        .map(frame -> frame.getClassName() + "." + frame.getMethodName())
                        .collect(Collectors.joining(" -> ")));
                if (seenTraces.add(trace)) System.out.println("[pz3d] Native capture change: " + trace);
            }
        }
    }

    static synchronized String diagnostics() {
        return " nativeObjectsAdded=" + objectsAdded
                + " nativeObjectsRemoved=" + objectsRemoved
                + " nativeObjectsModified=" + objectsModified
                + " nativeCorpsesChanged=" + corpsesChanged
                + " nativeItemsAdded=" + itemsAdded
                + " nativeItemsRemoved=" + itemsRemoved
                + " nativeItemsModified=" + itemsModified
                + " nativeEffectChanges=" + effectChanges
                + " nativeAnimatedChanges=" + animatedChanges;
    }

    /**
     * Captures one chunk's identity, loaded flag and geometry counter; a null chunk gets no
     * Revision and a geometry value of 0.
     */
    static final class ObjectStamp {
        private final IsoChunk chunk;
        private final Revision revision;
        private final long geometry;
        private final boolean loaded;

        ObjectStamp(IsoChunk chunk) {
            this.chunk = chunk;
            this.revision = revisionFor(chunk);
            this.geometry = revision == null ? 0 : revision.geometry;
            this.loaded = chunk != null && chunk.loaded;
        }

        /**
         * True only while the same chunk object is in place, its loaded flag matches the snapshot
         * and its geometry counter has not moved.
         */
        boolean current(IsoChunk candidate) {
            return candidate == chunk && (candidate != null && candidate.loaded) == loaded
                    && (revision == null ? 0 : revision.geometry) == geometry;
        }
    }

    /**
     * Snapshots the 3x3 block of chunks around a key, with index 4 as the centre; the centre is
     * compared by content counters and the eight neighbours by geometry only.
     */
    static final class Stamp {
        private final int originX;
        private final int originY;
        /**
         * Bit i selects whether index i takes part in change() and edited(); all nine are selected
         * by default.
         */
        private int mask = 0x1FF;

        void retain(int value) {
            // OR-ing 0x10 (1 << 4) keeps the centre chunk selected whatever value is passed.
            mask = value | 0x10;
        }

        private final IsoChunk[] chunks = new IsoChunk[9];
        private final Revision[] revisions = new Revision[9];
        private final long[] contentSnapshot = new long[9];
        private final long[] stableSnapshot = new long[9];

        Stamp(IsoCell cell, WorldStream.Key key) {
            // Key coordinates are multiplied by 8 to get grid squares, and chunkAt steps by 8
            // squares to the neighbouring chunks.
            originX = key.x() * 8;
            originY = key.y() * 8;
            for (int index = 0; index < 9; index++) {
                IsoChunk chunk = chunkAt(cell, index);
                chunks[index] = chunk;
                Revision revision = revisionFor(chunk);
                revisions[index] = revision;
                contentSnapshot[index] = contentOf(revision, index);
                stableSnapshot[index] = stableOf(revision, index);
            }
        }

        private IsoChunk chunkAt(IsoCell cell, int index) {
            // index % 3 gives the column and index / 3 the row, each shifted to -1..1; index 0
            // with origin (80, 40) looks up square (72, 32), and index 4 looks up the origin
            // itself.
            int x = originX + (index % 3 - 1) * 8;
            int y = originY + (index / 3 - 1) * 8;
            return cell.getChunkForGridSquare(x, y, 0);
        }

        /**
         * A missing chunk reads as 0, so a chunk that appears later is caught by the identity
         * check in change().
         */
        private static long contentOf(Revision revision, int index) {
            return revision == null ? 0
                    : index == 4 ? revision.content : revision.geometry;
        }

        private static long stableOf(Revision revision, int index) {
            return revision == null ? 0
                    : index == 4 ? revision.stableContent : revision.geometry;
        }

        // 0: unchanged, 1: chunk replaced or edited, 2: only animated content changed.
        int change(IsoCell cell) {
            int result = 0;
            for (int index = 0; index < 9; index++) {
                if ((mask & 1 << index) == 0) continue;
                // A replaced chunk or a stable-counter change returns 1 at once, ahead of any
                // animation-only result found at earlier indices.
                if (chunks[index] != chunkAt(cell, index) || stableSnapshot[index] != stableOf(revisions[index], index)) {
                    return 1;
                }
                if (contentSnapshot[index] != contentOf(revisions[index], index)) result = 2;
            }
            return result;
        }

        /**
         * Unlike change(), this ignores the retain mask and builds bit masks over all nine
         * indices; an index counts as animated only when it has no stable edit.
         */
        String evidence(IsoCell cell) {
            int attach = 0;
            int edit = 0;
            int animation = 0;
            for (int index = 0; index < 9; index++) {
                if (chunks[index] != chunkAt(cell, index)) attach |= 1 << index;
                if (stableSnapshot[index] != stableOf(revisions[index], index)) edit |= 1 << index;
                else if (contentSnapshot[index] != contentOf(revisions[index], index)) animation |= 1 << index;
            }
            return "native_attach_mask=" + attach
                    + " native_edit_mask=" + edit
                    + " native_animation_mask=" + animation;
        }

        /**
         * Considers only stable-counter edits at selected indices and ignores chunk replacement.
         */
        boolean edited() {
            for (int index = 0; index < 9; index++) {
                if ((mask & 1 << index) != 0 && stableSnapshot[index] != stableOf(revisions[index], index)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each changed index appears as
         * index:identity-or-revision:oldStable>newStable:oldContent>newContent, joined by '|', for
         * all nine indices regardless of the mask.
         */
        String detail(IsoCell cell) {
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < 9; index++) {
                IsoChunk current = chunkAt(cell, index);
                long stable = stableOf(revisions[index], index);
                long content = contentOf(revisions[index], index);
                if (chunks[index] == current && stableSnapshot[index] == stable && contentSnapshot[index] == content) {
                    continue;
                }
                if (!result.isEmpty()) result.append('|');
                result.append(index).append(':')
                        .append(chunks[index] != current ? "identity" : "revision").append(':')
                        .append(stableSnapshot[index]).append('>').append(stable).append(':')
                        .append(contentSnapshot[index]).append('>').append(content);
            }
            return result.isEmpty() ? "unchanged" : result.toString();
        }

        boolean current(IsoCell cell) {
            return change(cell) == 0;
        }
    }
}
