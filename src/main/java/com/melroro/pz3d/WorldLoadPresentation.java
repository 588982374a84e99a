package com.melroro.pz3d;

import java.util.Set;

/**
 * Tracks one prepared destination from its first drawn frame to its presentation: the near frame,
 * the first frame with the far profile, and the complete profile are each reported once, after
 * the swap that shows them.
 */
final class WorldLoadPresentation {
    /** One frame of this presentation, drawn for the given scene version. */
    record Frame(WorldLoadPresentation owner, long version) {
    }

    /**
     * What the swap presented: near is the first destination frame, far the first with the far
     * profile, full the first with far, terrain, instances and trees. waiting names what the
     * complete profile still lacks.
     */
    record Result(long version, long nanos, boolean near, boolean far, boolean full,
                  String waiting) {
    }

    private final long start;
    final Set<WorldStream.Key> keys;
    /** Frames count only from the destination's initial scene version on. */
    private long minVersion = Long.MAX_VALUE;
    private Drawn drawn;
    private boolean near;
    private boolean far;
    private boolean full;

    private record Drawn(long version, boolean terrain, boolean instances, boolean trees,
                         boolean far) {
    }

    WorldLoadPresentation(long start, Set<WorldStream.Key> keys) {
        this.start = start;
        this.keys = keys;
    }

    synchronized void scene(long version) {
        minVersion = version;
    }

    /** Null until the initial scene exists, or once everything was presented. */
    synchronized Frame beginFrame(long version) {
        return version < minVersion || full ? null : new Frame(this, version);
    }

    synchronized void drawn(Frame frame, boolean terrain, boolean instances, boolean trees,
                            boolean farDrawn) {
        drawn = new Drawn(frame.version(), terrain, instances, trees, farDrawn);
    }

    /** Null when the last swap showed nothing new for this presentation. */
    synchronized Result swapped(long now) {
        Drawn frame = drawn;
        drawn = null;
        if (frame == null) {
            return null;
        }
        boolean complete = frame.far && frame.terrain && frame.instances && frame.trees;
        boolean nearNew = !near;
        boolean farNew = frame.far && !far;
        boolean fullNew = complete && !full;
        near = true;
        far |= frame.far;
        full |= complete;
        if (!nearNew && !farNew && !fullNew) {
            return null;
        }
        String waiting = (frame.far ? "" : "far,") + (frame.terrain ? "" : "terrain,")
                + (frame.instances ? "" : "instances,") + (frame.trees ? "" : "trees,");
        return new Result(frame.version, now - start, nearNew, farNew, fullNew,
                waiting.isEmpty() ? "none" : waiting.substring(0, waiting.length() - 1));
    }
}
