package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wall-clock waterfalls of the latest game frame, render frame (kept open until its present) and
 * sampled world GPU frame. Spans nested inside another span record that stage as their parent,
 * which family matching follows.
 */
final class FrameWaterfall {
    /** A timed stage; start and end use the clock of the frame holding it. */
    record Span(Telemetry.Stage stage, long start, long end) { }

    /** Spans between start and end; overflow marks a frame cut at the span limit. */
    record Frame(long id, long start, long end, List<Span> spans, boolean overflow) { }

    /** Milliseconds from the frame start; a null stage is time no span covers. */
    record Slice(Telemetry.Stage stage, double start, double end) { }

    /**
     * A partitioned frame published at nanoTime at. costs holds the exact milliseconds of each
     * stage by ordinal, and the uncovered gap in its last entry.
     */
    record View(long id, long at, double ms, List<Slice> slices, double[] costs, boolean overflow) {
        double cost(Telemetry.Stage stage) {
            return costs[stage == null ? costs.length - 1 : stage.ordinal()];
        }
    }

    private static final Telemetry.Stage[] STAGES = Telemetry.Stage.values();
    /** Stage that last enclosed each stage; racy writes only move a stage between parents. */
    private static final Telemetry.Stage[] parents = new Telemetry.Stage[STAGES.length];
    /** Spans past this count per frame are dropped and the frame is marked cut. */
    private static final int LIMIT = 4096;

    /** A frame being timed; only its owning thread adds spans or closes it. */
    private static final class Lane {
        volatile Thread thread;
        long id, start;
        boolean overflow, rendered;
        final ArrayList<Span> spans = new ArrayList<>();
    }

    /** Lane 0 is the game frame and lane 1 the render frame; view 2 is the world GPU frame. */
    private static final Lane[] lanes = {new Lane(), new Lane()};
    private static final AtomicReferenceArray<View> published = new AtomicReferenceArray<>(3);
    private static final AtomicLong sequence = new AtomicLong();
    private static volatile long renderToken = -1;

    /** Latest game, render and world GPU views; an entry is null until its first frame. */
    static View[] views() {
        return new View[] {published.get(0), published.get(1), published.get(2)};
    }

    /** Drops open frames and published views, so nothing from before a collection change shows. */
    static void reset() {
        for (Lane lane : lanes) lane.thread = null;
        for (int index = 0; index < 3; index++) published.set(index, null);
        renderToken = -1;
    }

    static void begin(int lane, long at) {
        Lane open = lanes[lane];
        open.spans.clear();
        open.overflow = false;
        open.rendered = false;
        open.start = at;
        open.id = sequence.incrementAndGet();
        open.thread = Thread.currentThread();
    }

    static void end(int lane, long at) {
        Lane open = lanes[lane];
        if (open.thread != Thread.currentThread()) return;
        open.thread = null;
        published.set(lane, partition(new Frame(open.id, open.start, at, List.copyOf(open.spans),
                open.overflow), System.nanoTime()));
    }

    /** Opens the render frame; it stays open through the swap until presented. */
    static void beginPresented(long at) {
        begin(1, at);
        renderToken = lanes[1].id;
    }

    /** Marks the render work done; samples until the present still join the frame. */
    static void rendered() {
        Lane open = lanes[1];
        if (open.thread == Thread.currentThread()) open.rendered = true;
    }

    /** Closes a rendered frame at its present; a frame that never finished rendering is dropped. */
    static void presented(long at) {
        Lane open = lanes[1];
        if (open.thread != Thread.currentThread() || !open.rendered) return;
        renderToken = -1;
        end(1, at);
    }

    /** Id of the open render frame, or -1 outside one. */
    static long renderToken() {
        return renderToken;
    }

    /**
     * Adds a span to the frame open on this thread, the render frame first. A span starting at or
     * before the frame start is the frame's own total or an interval from an earlier frame, and is
     * skipped.
     */
    static void sample(Telemetry.Stage stage, long start, long end) {
        Thread current = Thread.currentThread();
        Lane lane = lanes[1].thread == current ? lanes[1] : lanes[0].thread == current ? lanes[0] : null;
        if (lane == null || start <= lane.start) return;
        if (lane.spans.size() < LIMIT) lane.spans.add(new Span(stage, start, end));
        else lane.overflow = true;
    }

    /**
     * Publishes a world GPU frame: marks 1..count-1 run back to back, each from the mark before it,
     * and the scopes lie over them relative to the first mark.
     */
    static void gpu(long id, long at, Telemetry.Stage[] stages, long[] elapsed, int count,
                    List<Span> scopes) {
        ArrayList<Span> spans = new ArrayList<>(count + scopes.size());
        long offset = 0;
        for (int index = 1; index < count; index++) {
            spans.add(new Span(stages[index], offset, offset + elapsed[index]));
            offset += elapsed[index];
        }
        spans.addAll(scopes);
        published.set(2, partition(new Frame(id, 0L, offset, spans, false), at));
    }

    /**
     * Splits a frame into slices owned by the innermost covering span. A span reaching past its
     * enclosing span is cut at the enclosing end; spans are clamped to the frame.
     */
    static View partition(Frame frame, long at) {
        ArrayList<Span> spans = new ArrayList<>(frame.spans());
        // Earlier start first; on equal starts the longer span encloses the shorter.
        spans.sort(Comparator.comparingLong(Span::start)
                .thenComparing(Comparator.comparingLong(Span::end).reversed()));
        long total = Math.max(0L, frame.end() - frame.start());
        ArrayList<Slice> slices = new ArrayList<>();
        double[] costs = new double[STAGES.length + 1];
        Telemetry.Stage[] open = new Telemetry.Stage[spans.size()];
        long[] ends = new long[spans.size()];
        int depth = 0;
        long cursor = 0;
        for (Span span : spans) {
            long start = Math.clamp(span.start() - frame.start(), 0L, total);
            long end = Math.clamp(span.end() - frame.start(), start, total);
            while (depth > 0 && ends[depth - 1] <= start) {
                depth--;
                cursor = emit(slices, costs, open[depth], cursor, ends[depth]);
            }
            cursor = emit(slices, costs, depth == 0 ? null : open[depth - 1], cursor, start);
            if (depth > 0) {
                end = Math.min(end, ends[depth - 1]);
                if (span.stage() != null && open[depth - 1] != span.stage()) {
                    parents[span.stage().ordinal()] = open[depth - 1];
                }
            }
            open[depth] = span.stage();
            ends[depth++] = end;
        }
        while (depth > 0) {
            depth--;
            cursor = emit(slices, costs, open[depth], cursor, ends[depth]);
        }
        emit(slices, costs, null, cursor, total);
        return new View(frame.id(), at, total / 1_000_000.0, List.copyOf(slices), costs,
                frame.overflow());
    }

    /** Appends from..to to the stage, merging with a touching slice of the same stage. */
    private static long emit(ArrayList<Slice> slices, double[] costs, Telemetry.Stage stage,
                             long from, long to) {
        if (to <= from) return from;
        double start = from / 1_000_000.0, end = to / 1_000_000.0;
        costs[stage == null ? costs.length - 1 : stage.ordinal()] += end - start;
        Slice last = slices.isEmpty() ? null : slices.getLast();
        if (last != null && last.stage() == stage && last.end() == start) {
            slices.set(slices.size() - 1, new Slice(stage, last.start(), end));
        } else {
            slices.add(new Slice(stage, start, end));
        }
        return to;
    }

    /** The stage itself or a stage nested inside it at any depth; null matches only the gap. */
    static boolean family(Telemetry.Stage stage, Telemetry.Stage slice) {
        if (stage == null || slice == null) return stage == slice;
        // The walk is bounded, since frames nesting two stages both ways can form a loop.
        for (int depth = 0; slice != null && depth < 32; depth++) {
            if (slice == stage) return true;
            slice = parents[slice.ordinal()];
        }
        return false;
    }

    /**
     * A pass's base is its own time plus its tile batches; the surface pass also owns its finish,
     * drawn after the far world.
     */
    static boolean base(Telemetry.Stage stage, Telemetry.Stage slice) {
        if (slice == stage) return true;
        if (slice == null) return false;
        return switch (slice) {
            case DEPTH_TILES -> stage == Telemetry.Stage.DEPTH_PREPASS;
            case SURFACE_TILES -> stage == Telemetry.Stage.WORLD_OPAQUE;
            case SURFACE_FINISH -> stage == Telemetry.Stage.WORLD_SURFACES;
            default -> false;
        };
    }

    static double familyCost(View view, Telemetry.Stage stage) {
        if (stage == null) return view.cost(null);
        double sum = 0;
        for (Telemetry.Stage slice : STAGES) if (family(stage, slice)) sum += view.cost(slice);
        return sum;
    }

    static double baseCost(View view, Telemetry.Stage stage) {
        if (stage == null) return view.cost(null);
        double sum = 0;
        for (Telemetry.Stage slice : STAGES) if (base(stage, slice)) sum += view.cost(slice);
        return sum;
    }

    private FrameWaterfall() {
    }
}
