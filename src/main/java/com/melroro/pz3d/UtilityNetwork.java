/*
 * Turns utility tiles into wire geometry. build links pole tiles into edges, using the
 * direction-marked tiles around them to decide which pairs connect. rods turns each edge into
 * catenary segments between crossarm anchors, and reconstruct chains both steps starting from rod
 * markers. build keeps, for each pole, the nearest acceptable partner in each of eight 45-degree
 * sectors. isLinkable accepts a pair only if the straight line between them is mostly accompanied
 * by tiles whose direction bit matches the sector's axis.
 */
package com.melroro.pz3d;

import gnu.trove.map.hash.TLongIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.joml.Vector3f;

final class UtilityNetwork {
    record Edge(UtilityMap.Tile a, UtilityMap.Tile b) {
        /**
         * Measures from the point to the segment joining the centres of the two pole squares.
         */
        boolean near(float x, float y, float range) {
            return distance(
                x,
                y,
                a.x() + .5f,
                a.y() + .5f,
                b.x() + .5f,
                b.y() + .5f
            ) < range;
        }
    }

    /**
     * Largest distance in squares between linked poles.
     */
    static final int MAX_SPAN = 256;

    static List<Edge> build(Collection<UtilityMap.Tile> input) {
        // Sorting by x, y, z and id fixes the pole indices, so tie-breaking, edge orientation and
        // output order do not depend on input order.
        var poles = input.stream()
            .filter(UtilityMap.Tile::pole)
            .distinct()
            .sorted(Comparator.comparingInt(UtilityMap.Tile::x)
                .thenComparingInt(UtilityMap.Tile::y)
                .thenComparingInt(UtilityMap.Tile::z)
                .thenComparingInt(UtilityMap.Tile::id))
            .toList();
        // Several direction tiles on one square OR their bits together; a missing key reads as 0,
        // the map's default no-entry value.
        var directions = new TLongIntHashMap();
        for (var tile : input) {
            int bit = direction(tile.id());
            if (bit >= 0) {
                directions.put(tile.key(), directions.get(tile.key()) | 1 << bit);
            }
        }
        var result = new LinkedHashSet<Edge>();
        for (int i = 0; i < poles.size(); i++) {
            var from = poles.get(i);
            var best = new int[8];
            var bestDistance = new float[8];
            Arrays.fill(best, -1);
            Arrays.fill(bestDistance, Float.POSITIVE_INFINITY);
            for (int j = 0; j < poles.size(); j++) if (j != i) {
                var to = poles.get(j);
                if (from.z() != to.z()) continue;
                float dx = to.x() - from.x();
                float dy = to.y() - from.y();
                float distance = (float) Math.hypot(dx, dy);
                // A candidate must share the pole's z and lie 2 to 256 squares away.
                if (distance < 2 || distance > MAX_SPAN) continue;
                // Rounds the angle to the nearest multiple of 45 degrees, with sector 0 pointing
                // along +x and counting toward +y. For example, dx=10, dy=9 is about 42 degrees,
                // which gives sector 1.
                int sector = Math.floorMod(
                    (int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)),
                    8
                );
                float along = (float) Math.cos(sector * Math.PI / 4);
                float across = (float) Math.sin(sector * Math.PI / 4);
                // The perpendicular offset from the sector's line may be at most 1.6 squares. For
                // dx=10, dy=9 in sector 1, |10*0.707 - 9*0.707| ≈ 0.71, which passes.
                if (Math.abs(dx * across - dy * along) > 1.60f) continue;
                if (distance >= bestDistance[sector]) continue;
                // Opposite sectors share a bit through sector % 4, so a link and its reverse test
                // the same direction tiles.
                if (!isLinkable(directions, from, to, sector % 4, distance)) continue;
                best[sector] = j;
                bestDistance[sector] = distance;
            }
            // A pole yields up to eight edges. Each pair is stored in sorted-index order, so a
            // link found from both ends is kept only once by the set.
            for (int partner : best) if (partner >= 0) {
                result.add(
                    i < partner
                        ? new Edge(from, poles.get(partner))
                        : new Edge(poles.get(partner), from)
                );
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the axis bit a tile id marks, in the same numbering as sector % 4, or -1 for pole
     * ids and any other id.
     */
    static int direction(int id) {
        if (id >= 96 && id <= 101) return 2;
        if (id == 102 || id == 103 || (id >= 110 && id <= 119)) return 3;
        if (id >= 104 && id <= 109) return 0;
        if ((id >= 120 && id <= 126) || (id >= 132 && id <= 135)) return 1;
        return -1;
    }

    private static boolean isLinkable(
        TLongIntHashMap directions,
        UtilityMap.Tile from,
        UtilityMap.Tile to,
        int bit,
        float distance
    ) {
        // Samples the line at steps-1 interior points about one square apart, measured from square
        // centres; a distance of 2 gives a single sample. A sample passes if a square within a 5
        // by 5 window, centred within 2.1 of the sample, carries the bit. Consecutive failures add
        // up their spacing, and more than 2.1 squares without cover rejects the link. Overall, at
        // least 90% of samples must pass.
        int steps = (int) Math.ceil(distance);
        int passed = 0;
        int measured = 0;
        float gap = 0;
        for (int i = 1; i < steps; i++) {
            float t = i / (float) steps;
            float x = from.x() + .5f + (to.x() - from.x()) * t;
            float y = from.y() + .5f + (to.y() - from.y()) * t;
            boolean compatible = false;
            int cellX = (int) Math.floor(x);
            int cellY = (int) Math.floor(y);
            scan:
            for (int yy = -2; yy <= 2; yy++) {
                for (int xx = -2; xx <= 2; xx++) {
                    var key = UtilityMap.Tile.key(
                        cellX + xx,
                        cellY + yy,
                        from.z()
                    );
                    if ((directions.get(key) & 1 << bit) != 0
                        && Math.hypot(cellX + xx + .5f - x, cellY + yy + .5f - y) <= 2.1f) {
                        compatible = true;
                        break scan;
                    }
                }
            }
            measured += 1;
            if (compatible) {
                passed += 1;
                gap = 0;
            } else if ((gap += distance / steps) > 2.1f) {
                return false;
            }
        }
        return measured > 0 && passed >= measured * .9f;
    }

    /**
     * Offsets the rod's start by side * 0.65 times its x1, y1 values and keeps the start's height;
     * side 0 returns the start itself.
     */
    static Vector3f anchor(UtilityWires.Rod cross, int side) {
        return new Vector3f(
            cross.x0() + cross.x1() * side * .65f,
            cross.y0() + cross.y1() * side * .65f,
            cross.z0()
        );
    }

    static List<UtilityWires.Rod> rods(Edge edge) {
        var first = UtilityWires.poleMarker(edge.a());
        var second = UtilityWires.poleMarker(edge.b());
        var miterCandidate = new ArrayList<UtilityWires.Rod>();
        float direct =
            anchor(first, -1).distanceSquared(anchor(second, -1))
                + anchor(first, 1).distanceSquared(anchor(second, 1));
        float crossed =
            anchor(first, -1).distanceSquared(anchor(second, 1))
                + anchor(first, 1).distanceSquared(anchor(second, -1));
        // If pairing each outer side with the opposite side at the other pole gives a smaller
        // summed squared distance, the outer wires swap ends so they do not cross; the middle wire
        // is unaffected.
        int miter = crossed < direct ? -1 : 1;
        for (int side = -1; side <= 1; side++) {
            addCatenary(
                miterCandidate,
                anchor(first, side),
                anchor(second, side * miter)
            );
        }
        return List.copyOf(miterCandidate);
    }

    /**
     * Markers that UtilityWires.tile maps to null are dropped before building.
     */
    static List<UtilityWires.Rod> reconstruct(List<UtilityWires.Rod> markers) {
        return build(
            markers.stream()
                .map(UtilityWires::tile)
                .filter(Objects::nonNull)
                .toList()
        ).stream().flatMap(edge -> rods(edge).stream()).toList();
    }

    static float distance(
        float px,
        float py,
        float ax,
        float ay,
        float bx,
        float by
    ) {
        // Projects the point onto the segment, clamped to its ends; a degenerate segment, with
        // squared length under 1e-6, uses point a. For example, point (0,1) against segment
        // (-1,0)-(1,0) gives 1.
        float vx = bx - ax;
        float vy = by - ay;
        float projection = vx * vx + vy * vy;
        float t = projection < 1.0e-6f
            ? 0
            : Math.clamp(
                ((px - ax) * vx + (py - ay) * vy) / projection,
                0,
                1
            );
        return (float) Math.hypot(px - ax - vx * t, py - ay - vy * t);
    }

    private static void addCatenary(
        List<UtilityWires.Rod> output,
        Vector3f from,
        Vector3f to
    ) {
        double span = Math.hypot(to.x - from.x, to.y - from.y);
        if (span < .005) return;
        // The target sag is 1.2% of the horizontal span, clamped to 0.06..1.2; for example, a span
        // of 50 gives 0.6.
        double slack = Math.min(1.2, Math.max(.06, span * .012));
        double minimum = span * .1;
        double maximum = span * span / (4 * slack);
        // Bisection finds the catenary parameter whose midspan sag for level ends equals the
        // target sag. Sag shrinks as height grows, so too much sag raises the lower bound.
        for (int i = 0; i < 40; i++) {
            double height = (minimum + maximum) * .5;
            if (height * (Math.cosh(span / (2 * height)) - 1) > slack) {
                minimum = height;
            } else {
                maximum = height;
            }
        }
        double height = (minimum + maximum) * .5;
        double parameter =
            (to.z - from.z)
                / (2 * height * Math.sinh(span / (2 * height)));
        // Uses asinh of parameter to place the lowest point along the span so that the curve ends
        // at the height difference between the anchors.
        double origin =
            span * .5
                - height * Math.log(
                parameter + Math.sqrt(parameter * parameter + 1)
            );
        // One segment per roughly 3 units of span, with at least 2. The last point copies the
        // anchor exactly, so the wire meets it; x and y are interpolated linearly.
        int steps = Math.max(2, (int) Math.ceil(span / 3));
        var previous = from;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            var current = i == steps ? new Vector3f(to) : new Vector3f(from).lerp(to, (float) t);
            if (i != steps) {
                current.z =
                    (float) (
                        from.z
                            + height
                            * (Math.cosh((span * t - origin) / height)
                            - Math.cosh(origin / height))
                    );
            }
            output.add(
                new UtilityWires.Rod(
                    previous.x,
                    previous.y,
                    previous.z,
                    current.x,
                    current.y,
                    current.z
                )
            );
            previous = current;
        }
    }

    private UtilityNetwork() {}
}
