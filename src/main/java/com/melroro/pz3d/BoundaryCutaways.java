/*
 * Finds the wall or opening that stands between a viewer and a target and marks it in a visibility
 * snapshot. capture turns the structural wall on a square's north or west side into an Edge. The
 * Edge holds the rooms on both sides, whether it is a door or a window, and whether a door is
 * closed. runs groups those edges into contiguous Runs per line and room pair. select tests each
 * Run against the view ray and sets bits for the nearest blocking Run in a copy of the snapshot's
 * cells.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import zombie.iso.IsoGridSquare;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;

final class BoundaryCutaways {
    /**
     * opening is 0 for a plain wall, 1 for a door and 2 for a window, as set by capture; north
     * edges lie along a row y, the others along a column x.
     */
    record Edge(int x, int y, boolean north, long room, long other, int opening, boolean closed) {
        boolean blocks(float px, float py, float eye, float tx, float ty, float target, float ceiling) {
            // Finds where the segment from (px, py) to (tx, ty) crosses the edge's line. On a west
            // edge with x = 2, px = 0 and tx = 4, d = 4 and a = 0.5, the midpoint.
            float d = north ? ty - py : tx - px;
            if (Math.abs(d) < 0.0001f) return false;
            float a = ((north ? y : x) - (north ? py : px)) / d;
            // Crossings at or behind the viewer, or at or past the target, do not count.
            if (a <= 0.001f || a >= 1) return false;
            float along = north ? px + (tx - px) * a - x : py + (ty - py) * a - y;
            // along is the position on the unit-long edge and z the ray height at the crossing,
            // measured up from ceiling.
            float z = eye + (target - eye) * a - ceiling;
            if (along < 0 || along > 1 || z < 0 || z > 2.44949f) return false;
            // A ray through the middle of an open door or window passes.
            return !(opening != 0 && !closed && along >= .1f && along <= .9f && z <= 2.05f
                    && (opening != 2 || z >= .85f));
        }
    }

    private static final float[] stepsAlong = {.45f, 1.05f, 1.65f}, stepsAcross = {-.22f, 0, .22f};

    /** Contiguous edges on one line between the same two rooms. */
    record Run(List<Edge> edges) {
        float distanceAlongView(float px, float py, float tx, float ty) {
            var edge = edges.getFirst();
            // Returns the fraction of the view ray at which the first edge's line is crossed, used
            // only to order blocking runs.
            return edge.north ? (edge.y - py) / (ty - py) : (edge.x - px) / (tx - px);
        }

        /**
         * Casts nine rays per edge: three raised eye heights from stepsAlong, times three viewer
         * shifts from stepsAcross parallel to the edge. Any single hit makes the run block.
         */
        boolean blocks(float px, float py, float eye, float tx, float ty, float target, float ceiling) {
            for (var edge : edges)
                for (float along : stepsAlong)
                    for (float across : stepsAcross)
                        if (edge.blocks(px + (edge.north ? across : 0), py + (edge.north ? 0 : across), eye + along,
                                tx, ty, target, ceiling)) return true;
            return false;
        }
    }

    private record Key(boolean north, int line, long room, long other) {}

    static void capture(List<Edge> out, IsoGridSquare sq, boolean north) {
        var wall = WallMaterials.structural(sq, north);
        if (wall == null) return;
        var props = wall.getProperties();
        // Hoppable walls, roof walls and eaves are not boundaries.
        if (props.has(north ? IsoFlagType.HoppableN : IsoFlagType.HoppableW) || WorldMirror.roofWall(wall)
                || props.has(IsoFlagType.isEave)) return;
        var side = north ? GridSquareEdgeFacingDirection.NORTH_SOUTH : GridSquareEdgeFacingDirection.EAST_WEST;
        var door = sq.getDoor(side);
        int opening = sq.getWindow(side) != null || props.has(north ? IsoFlagType.WindowN : IsoFlagType.WindowW) ? 2
                : door != null || props.has(north ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW) ? 1 : 0;
        // A plain wall without a collision flag on that side is not a boundary.
        if (opening == 0 && !props.has(north ? IsoFlagType.collideN : IsoFlagType.collideW)) return;
        // Only doors can be closed; a window edge with no door always has closed false.
        boolean closed = door instanceof IsoDoor d ? !d.IsOpen()
                : door instanceof IsoThumpable t && t.isDoor() && !t.IsOpen();
        // The square on the other side of the edge.
        var opposite = sq.getCell().getGridSquare(sq.x - (north ? 0 : 1), sq.y - (north ? 1 : 0), sq.z);
        // The other room is -1 when the square beyond the edge does not exist.
        out.add(new Edge(sq.x, sq.y, north, sq.getRoomID(), opposite == null ? -1 : opposite.getRoomID(),
                opening, closed));
    }

    /** Group edges by line and room pair, split where they are not contiguous. */
    static List<Run> runs(List<Edge> edges) {
        // Insertion order keeps the output order stable for a given input order.
        var lines = new LinkedHashMap<Key, List<Edge>>();
        for (var e : edges)
            lines.computeIfAbsent(new Key(e.north, e.north ? e.y : e.x, e.room, e.other), k -> new ArrayList<>())
                    .add(e);
        var out = new ArrayList<Run>();
        for (var edges2 : lines.values()) {
            // For example, west edges on line x = 5 at y = 3, 4 and 6 give one run for y = 3 and 4
            // and a second run for y = 6.
            edges2.sort(Comparator.comparingInt(e -> e.north ? e.x : e.y));
            var run = new ArrayList<Edge>();
            int next = Integer.MIN_VALUE;
            for (var edge : edges2) {
                int pos = edge.north ? edge.x : edge.y;
                if (!run.isEmpty() && pos != next) { out.add(new Run(List.copyOf(run))); run.clear(); }
                run.add(edge);
                next = pos + 1;
            }
            if (!run.isEmpty()) out.add(new Run(List.copyOf(run)));
        }
        return List.copyOf(out);
    }

    static TopDownVisibility.Snapshot select(TopDownVisibility.Snapshot snapshot, float px, float py, float eye,
            float tx, float ty, float target) {
        // Cloning leaves the input snapshot's cells unchanged.
        var cells = snapshot.cells().clone();
        float ceiling = snapshot.ceiling() + .17f - 2.44949f;
        Run chosen = null;
        float best = Float.POSITIVE_INFINITY;
        for (var run : snapshot.boundaries()) {
            if (!run.blocks(px, py, eye, tx, ty, target, ceiling)) continue;
            // The nearest blocking run wins; ties are broken by position for a stable choice.
            float distance = run.distanceAlongView(px, py, tx, ty);
            if (distance < best || distance == best && isEarlierRun(run, chosen)) { chosen = run; best = distance; }
        }
        if (chosen != null) for (var e : chosen.edges) {
            int cellX = e.x - snapshot.x(), cellY = e.y - snapshot.y();
            // Edges outside the 144 by 144 cell window are skipped.
            if (cellX < 0 || cellY < 0 || cellX >= 144 || cellY >= 144) continue;
            int index = cellY * 144 + cellX;
            // Each int packs eight cells of four bits, with north edges setting 4 and west edges
            // setting 8. A relative cell (3, 2) gives index 291, int 36 and shift 12.
            cells[index / 8] |= (e.north ? 4 : 8) << (index % 8 * 4);
        }
        return new TopDownVisibility.Snapshot(snapshot.x(), snapshot.y(), snapshot.ceiling(), cells);
    }

    /**
     * Orders by the first edge's x, then y, then a north edge before a west one.
     */
    private static boolean isEarlierRun(Run candidate, Run current) {
        if (current == null) return true;
        var candidateFirst = candidate.edges.getFirst();
        var currentFirst = current.edges.getFirst();
        if (candidateFirst.x != currentFirst.x) return candidateFirst.x < currentFirst.x;
        if (candidateFirst.y != currentFirst.y) return candidateFirst.y < currentFirst.y;
        return candidateFirst.north && !currentFirst.north;
    }

    private BoundaryCutaways() {}
}
