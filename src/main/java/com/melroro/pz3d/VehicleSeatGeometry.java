/*
 * Picks out the seat surfaces of a vehicle mesh, given as a flat array of triangle coordinates
 * (nine floats per triangle) and optional per-vertex UVs. When UVs are given, triangles are first
 * grouped into islands whose edges match in both position and UV. For each seat, findSeed picks an
 * upward-facing triangle near the anchor. The mesh is then cut to a box around that seat and to
 * bisector planes against the other seats, and the pieces reachable from the seed are collected.
 * The result is either returned as a bare surface or passed to VehicleSeatEnvelope.close or
 * VehicleSeatMesh.close with a base height.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

final class VehicleSeatGeometry {

    /**
     * Position snapped to a 1/10000 grid, so vertices that differ only by float noise give equal
     * keys. For example, 0.5 becomes 5000.
     */
    private record Point(long x, long y, long z) implements Comparable<Point> {
        Point(Vector3f point) {
            this(Math.round(point.x * 10000F), Math.round(point.y * 10000F),
                    Math.round(point.z * 10000F));
        }

        /**
         * Orders by x, then y, then z, giving Edge and SurfaceVertex a fixed order for their
         * endpoints.
         */
        @Override
        public int compareTo(Point other) {
            int comparison = Long.compare(x, other.x);
            if (comparison == 0) {
                comparison = Long.compare(y, other.y);
            }
            return comparison == 0 ? Long.compare(z, other.z) : comparison;
        }
    }

    /**
     * Undirected edge keyed by snapped positions only, ignoring UVs.
     */
    private record Edge(Point a, Point b) {
        static Edge of(Vector3f a, Vector3f b) {
            Point pa = new Point(a), pb = new Point(b);
            // Puts the smaller point first, so the edges (a, b) and (b, a) give the same map key.
            return pa.compareTo(pb) < 0 ? new Edge(pa, pb) : new Edge(pb, pa);
        }
    }

    /**
     * Snapped position plus snapped UV. Two triangles meeting along a UV seam share positions but
     * not UVs, so they do not join the same island.
     */
    private record SurfaceVertex(Point point, long u, long v)
            implements Comparable<SurfaceVertex> {
        @Override
        public int compareTo(SurfaceVertex other) {
            int comparison = point.compareTo(other.point);
            if (comparison == 0) {
                comparison = Long.compare(u, other.u);
            }
            return comparison == 0 ? Long.compare(v, other.v) : comparison;
        }
    }

    /**
     * Built in islands with its endpoints already ordered by SurfaceVertex.compareTo, so either
     * winding gives the same key.
     */
    private record SurfaceEdge(SurfaceVertex a, SurfaceVertex b) {}

    /**
     * The index is matched against singleSeat. The anchor steers seed search, the clipping box and
     * the bisector planes.
     */
    record Seat(int index, String name, Vector3f anchor) {}

    /**
     * The triangles field holds the closed or returned mesh, and surface holds the clipped open
     * surface. Support is the seat height, or NaN when no seed was found.
     */
    record Mask(Seat seat, float[] triangles, float support, float[] surface) {
        Mask(Seat seat, float[] triangles, float support) {
            // Without a separate surface, the same array serves as both triangles and surface.
            this(seat, triangles, support, triangles);
        }
    }

    /**
     * The count of source triangles and the build time in System.nanoTime units, measured across
     * buildMasks.
     */
    record Result(List<Mask> masks, int sourceTriangles, long nanos) {}

    /**
     * A triangle of -1 means no seed; support is then NaN.
     */
    private record Seed(int triangle, float support) {}

    /**
     * JOML's add mutates the receiver, so a copy of mapOrigin is made first and neither argument
     * changes.
     */
    static Vector3f anchor(Vector3f mapOrigin, Vector3f triggeredPosition) {
        return new Vector3f(mapOrigin).add(triggeredPosition);
    }

    /**
     * Groups triangles into islands that are joined by edges sharing both
     * position and UV. Returns null when no UVs are given.
     */
    static int[] islands(float[] triangles, float[] uvs) {
        if (uvs == null) {
            return null;
        }
        // Two UV floats are needed for each vertex of nine floats per three vertices. For example,
        // 2 triangles are 18 floats, 6 vertices and 12 UVs.
        if (uvs.length != triangles.length / 3 * 2) {
            throw new IllegalArgumentException(
                    "Seat UV count differs from source vertices");
        }
        // Union-find array: each triangle starts as its own root.
        int count = triangles.length / 9;
        int[] component = new int[count];
        for (int triangle = 0; triangle < count; triangle++) {
            component[triangle] = triangle;
        }
        // The first triangle to claim an edge owns it. Any later triangle with the same edge is
        // merged into that owner's set.
        Map<SurfaceEdge, Integer> firstOwner = new HashMap<>();
        for (int triangle = 0; triangle < count; triangle++) {
            SurfaceVertex[] vertices = new SurfaceVertex[3];
            for (int index = 0; index < 3; index++) {
                int source = triangle * 9 + index * 3;
                int texture = triangle * 6 + index * 2;
                // Rejected because NaN or infinite UVs cannot be rounded to a stable key.
                if (!Float.isFinite(uvs[texture]) || !Float.isFinite(uvs[texture + 1])) {
                    throw new IllegalArgumentException("Non-finite seat UV");
                }
                vertices[index] = new SurfaceVertex(
                        new Point(new Vector3f(triangles[source], triangles[source + 1],
                                triangles[source + 2])),
                        Math.round(uvs[texture] * 10000F),
                        Math.round(uvs[texture + 1] * 10000F));
            }
            for (int vertex = 0; vertex < 3; vertex++) {
                SurfaceVertex first = vertices[vertex];
                SurfaceVertex second = vertices[(vertex + 1) % 3];
                // Edges collapsed to a single point are skipped, so degenerate triangles do not
                // glue unrelated islands together.
                if (first.point.equals(second.point)) {
                    continue;
                }
                SurfaceEdge edge = first.compareTo(second) < 0
                        ? new SurfaceEdge(first, second)
                        : new SurfaceEdge(second, first);
                // Union: the current triangle's root is hung under the owner's root.
                Integer owner = firstOwner.putIfAbsent(edge, triangle);
                if (owner != null) {
                    int other = findRoot(component, owner);
                    int current = findRoot(component, triangle);
                    component[current] = other;
                }
            }
        }
        // Flattens the sets so that every entry is its island's root triangle index, which callers
        // use directly as the island id.
        for (int triangle = 0; triangle < count; triangle++) {
            component[triangle] = findRoot(component, triangle);
        }
        return component;
    }

    /**
     * Path halving: each visited node is pointed at its grandparent while walking up, which
     * shortens later lookups.
     */
    private static int findRoot(int[] component, int node) {
        while (component[node] != node) {
            component[node] = component[component[node]];
            node = component[node];
        }
        return node;
    }

    /**
     * Returns every triangle when there are no islands; otherwise the seed's
     * island plus islands reached through shared edges that stay within the
     * seed island's bounds.
     */
    private static BitSet seatRegion(Vector3f[][] triangles, int[] islands,
            int seedTriangle) {
        BitSet included = new BitSet(triangles.length);
        if (islands == null) {
            included.set(0, triangles.length);
            return included;
        }

        // Bounding box of the seed's island only. Other islands are judged against it.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (int triangle = 0; triangle < triangles.length; triangle++) {
            if (islands[triangle] != islands[seedTriangle]) {
                continue;
            }
            for (Vector3f vertex : triangles[triangle]) {
                min.min(vertex);
                max.max(vertex);
            }
        }

        BitSet blocked = new BitSet();
        Map<Edge, List<Integer>> edgeOwners = new HashMap<>();
        for (int triangle = 0; triangle < triangles.length; triangle++) {
            for (Vector3f vertex : triangles[triangle]) {
                // Any island with even one vertex more than 0.002 outside the seed box is blocked.
                // Such islands can still border the region but cannot join it.
                if (vertex.x < min.x - 0.002F || vertex.y < min.y - 0.002F
                        || vertex.z < min.z - 0.002F
                        || vertex.x > max.x + 0.002F
                        || vertex.y > max.y + 0.002F
                        || vertex.z > max.z + 0.002F) {
                    blocked.set(islands[triangle]);
                }
            }
            for (int edge = 0; edge < 3; edge++) {
                // Edges here match by position alone. Islands split only by a UV seam are
                // therefore adjacent again at this step.
                edgeOwners.computeIfAbsent(Edge.of(triangles[triangle][edge],
                                triangles[triangle][(edge + 1) % 3]),
                        unused -> new ArrayList<>()).add(islands[triangle]);
            }
        }

        BitSet seedComponent = new BitSet();
        seedComponent.set(islands[seedTriangle]);
        boolean changed;
        // Repeats until a full pass over the edges adds no island. This lets growth run through
        // chains of islands in any map order. The seed island can never be blocked, because all
        // its vertices lie inside its own box.
        do {
            changed = false;
            for (List<Integer> owners : edgeOwners.values()) {
                if (owners.stream().noneMatch(seedComponent::get)) {
                    continue;
                }
                for (int owner : owners) {
                    if (!blocked.get(owner) && !seedComponent.get(owner)) {
                        seedComponent.set(owner);
                        changed = true;
                    }
                }
            }
        } while (changed);

        for (int triangle = 0; triangle < triangles.length; triangle++) {
            if (seedComponent.get(islands[triangle])) {
                included.set(triangle);
            }
        }
        return included;
    }

    /**
     * Recognizes every seat, without UVs, so islands is null and each triangle may enter a seat
     * region.
     */
    static Result recognize(float[] triangles, List<Seat> seats) {
        return recognize(triangles, seats, -1);
    }

    /**
     * @param singleSeat -1 for all seats, or the index of the only seat to
     *                   recognize.
     * */
    static Result recognize(float[] triangles, List<Seat> seats, int singleSeat) {
        return recognize(triangles, null, seats, singleSeat);
    }

    static Result recognize(float[] triangles, float[] uvs, List<Seat> seats,
            int singleSeat) {
        return buildMasks(triangles, uvs, seats, singleSeat, true);
    }

    /** Returns the clipped seat surfaces without closing them. */
    static Result surfaces(float[] triangles, float[] uvs, List<Seat> seats) {
        return buildMasks(triangles, uvs, seats, -1, false);
    }

    private static Result buildMasks(float[] triangles, float[] uvs, List<Seat> seats,
            int singleSeat, boolean recognizeSupport) {
        long start = System.nanoTime();
        int triangleCount = triangles.length / 9;
        // Island ids, or null when uvs is null. Every null check below chooses between the
        // island-based and the island-free rules.
        int[] islands = islands(triangles, uvs);
        Vector3f[][] vertices = new Vector3f[triangleCount][3];
        for (int triangle = 0; triangle < triangleCount; triangle++) {
            for (int vertex = 0; vertex < 3; vertex++) {
                vertices[triangle][vertex] = new Vector3f(
                        triangles[triangle * 9 + vertex * 3],
                        triangles[triangle * 9 + vertex * 3 + 1],
                        triangles[triangle * 9 + vertex * 3 + 2]);
            }
        }
        // Per-island bounds feed the compact-island test and the thinness cost in findSeed.
        Map<Integer, Vector3f> islandMin = new HashMap<>();
        Map<Integer, Vector3f> islandMax = new HashMap<>();
        if (islands != null) {
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                for (Vector3f vertex : vertices[triangle]) {
                    islandMin.computeIfAbsent(islands[triangle],
                            unused -> new Vector3f(Float.POSITIVE_INFINITY)).min(vertex);
                    islandMax.computeIfAbsent(islands[triangle],
                            unused -> new Vector3f(Float.NEGATIVE_INFINITY)).max(vertex);
                }
            }
        }

        // Seeds are found for all seats even when only one is built, because each seat's bisector
        // clipping needs the other seats' seeds.
        Map<Seat, Seed> seeds = new HashMap<>();
        for (Seat seat : seats) {
            seeds.put(seat, findSeed(vertices, islands, islandMin, islandMax, seat.anchor));
        }

        List<Mask> masks = new ArrayList<>();
        for (Seat seat : seats) {
            if (singleSeat >= 0 && seat.index() != singleSeat) {
                continue;
            }
            Seed seed = seeds.get(seat);
            int selectedSeed = seed.triangle;
            float support = seed.support;
            Vector3f anchor = seat.anchor;
            // No usable surface near the anchor: an empty mask with NaN support keeps one mask per
            // processed seat.
            if (selectedSeed < 0) {
                masks.add(new Mask(seat, new float[0], Float.NaN));
                continue;
            }
            BitSet allowed = seatRegion(vertices, islands, selectedSeed);
            Vector3f islandExtent = islands == null ? null
                    : new Vector3f(islandMax.get(islands[selectedSeed]))
                    .sub(islandMin.get(islands[selectedSeed]));
            // An island within 1.8 by 1.0 by 1.1 is kept whole along z, so the front and back
            // clipping below is skipped for it.
            boolean compactIsland = islandExtent != null
                    && islandExtent.x <= 1.8F && islandExtent.y <= 1.0F
                    && islandExtent.z <= 1.1F;
            List<List<Vector3f>> localByTriangle =
                    new ArrayList<>(triangleCount);
            // Half-width of the clip box in x. It shrinks for seats in the same row (z within
            // 0.35) at a different x. For example, a neighbour 0.5 away gives 0.5 × 0.5 + 0.06 =
            // 0.31.
            float maxLocalX = 0.45F;
            for (Seat other : seats) {
                if (other != seat && Math.abs(other.anchor.z - anchor.z) < 0.35F
                        && Math.abs(other.anchor.x - anchor.x) > 0.05F) {
                    float separation = Math.abs(other.anchor.x - anchor.x);
                    maxLocalX = Math.min(maxLocalX, separation * 0.5F + 0.06F);
                }
            }
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                Vector3f[] v = vertices[triangle];
                Vector3f normal = new Vector3f(v[1]).sub(v[0]).cross(
                        new Vector3f(v[2]).sub(v[0]));
                float minHeight = Math.min(v[0].y, Math.min(v[1].y, v[2].y));
                float maxHeight = Math.max(v[0].y, Math.max(v[1].y, v[2].y));
                // Drops triangles outside the region and zero-area triangles. Without islands it
                // also drops triangles lying wholly high above the seat; since && binds tighter
                // than ||, that last test applies only when islands is null.
                if (!allowed.get(triangle) || normal.length() < 1.0E-9F
                        || islands == null && minHeight > support + 0.32F
                        && maxHeight > support + 0.68F) {
                    localByTriangle.add(List.of());
                    continue;
                }
                List<Vector3f> polygon = new ArrayList<>(List.of(v));
                // clipPolygon keeps n·p + c ≥ 0. These two planes keep anchor.x − maxLocalX ≤ x ≤
                // anchor.x + maxLocalX.
                polygon = clipPolygon(polygon, 1F, 0F, 0F, -anchor.x + maxLocalX);
                polygon = clipPolygon(polygon, -1F, 0F, 0F, anchor.x + maxLocalX);
                // Keeps anchor.z − 0.46 ≤ z ≤ anchor.z + 0.40.
                if (!compactIsland) {
                    polygon = clipPolygon(polygon, 0F, 0F, 1F,
                            -anchor.z + 0.46F);
                    polygon = clipPolygon(polygon, 0F, 0F, -1F,
                            anchor.z + 0.40F);
                }
                // Keeps support − 0.25 ≤ y ≤ support + 0.68.
                polygon = clipPolygon(polygon, 0F, 1F, 0F, -support + 0.25F);
                polygon = clipPolygon(polygon, 0F, -1F, 0F,
                        support + 0.68F);
                for (Seat other : seats) {
                    if (other == seat) {
                        continue;
                    }
                    // With islands, a seat whose seed is missing or outside this region does not
                    // cut the surface. This keeps seats on separate cushions from trimming each
                    // other.
                    Seed otherSeed = seeds.get(other);
                    if (islands != null && (otherSeed.triangle < 0
                            || !allowed.get(otherSeed.triangle))) {
                        continue;
                    }
                    Vector3f otherAnchor = other.anchor;
                    // Keep the side of the bisector plane closer to this seat.
                    polygon = clipPolygon(polygon,
                            2F * (anchor.x - otherAnchor.x), 0F,
                            2F * (anchor.z - otherAnchor.z),
                            otherAnchor.x * otherAnchor.x
                                    + otherAnchor.z * otherAnchor.z
                                    - anchor.x * anchor.x - anchor.z * anchor.z);
                }
                localByTriangle.add(polygon);
            }

            // Triangles whose clipped polygons share an edge, at snapped positions, become
            // neighbours for the walk below.
            List<List<Integer>> adjacency = new ArrayList<>(triangleCount);
            Map<Edge, List<Integer>> localEdges = new HashMap<>();
            for (int triangle = 0; triangle < triangleCount; triangle++) {
                adjacency.add(new ArrayList<>());
                List<Vector3f> local = localByTriangle.get(triangle);
                if (local.size() < 3) {
                    continue;
                }
                for (int vertex = 0; vertex < local.size(); vertex++) {
                    Vector3f a = local.get(vertex);
                    Vector3f b = local.get((vertex + 1) % local.size());
                    // Near-zero edges are left out so they cannot link unrelated pieces through a
                    // shared point.
                    if (a.distanceSquared(b) > 1.0E-10F) {
                        localEdges.computeIfAbsent(Edge.of(a, b),
                                unused -> new ArrayList<>()).add(triangle);
                    }
                }
            }
            for (List<Integer> touching : localEdges.values()) {
                for (int a : touching) {
                    for (int b : touching) {
                        if (a != b) {
                            adjacency.get(a).add(b);
                        }
                    }
                }
            }

            boolean[] reached = new boolean[triangleCount];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(selectedSeed);
            // With islands, every clipped triangle of three or more points is queued, so all of
            // them are emitted, starting with the seed. Without islands, only pieces connected to
            // the seed are output.
            if (islands != null) {
                for (int triangle = 0; triangle < triangleCount; triangle++) {
                    if (localByTriangle.get(triangle).size() >= 3) {
                        queue.add(triangle);
                    }
                }
            }
            List<Float> clipped = new ArrayList<>();

            while (!queue.isEmpty()) {
                int triangle = queue.removeFirst();
                if (reached[triangle]) {
                    continue;
                }
                reached[triangle] = true;
                List<Vector3f> local = localByTriangle.get(triangle);
                if (local.size() < 3) {
                    continue;
                }
                // Each clipped polygon is convex, since it is a triangle cut by half-spaces. It is
                // fan-triangulated from its first point, so k points give k − 2 triangles.
                for (int vertex = 1; vertex + 1 < local.size(); vertex++) {
                    Vector3f[] triangleVertices = {
                            local.get(0), local.get(vertex), local.get(vertex + 1)};
                    for (Vector3f vertexPosition : triangleVertices) {
                        clipped.add(vertexPosition.x);
                        clipped.add(vertexPosition.y);
                        clipped.add(vertexPosition.z);
                    }
                }
                for (int neighbour : adjacency.get(triangle)) {
                    if (!reached[neighbour]) {
                        queue.add(neighbour);
                    }
                }
            }

            float[] mesh = new float[clipped.size()];
            for (int value = 0; value < mesh.length; value++) {
                mesh[value] = clipped.get(value);
            }
            float[] supportCap;
            // For surfaces(), the clipped mesh is returned as is.
            if (!recognizeSupport) {
                supportCap = mesh;
            } else if (islands != null) {
                float base = Float.POSITIVE_INFINITY;
                for (int triangle = 0; triangle < triangleCount; triangle++) {
                    if (allowed.get(triangle)) {
                        for (Vector3f vertex : vertices[triangle]) {
                            base = Math.min(base, vertex.y);
                        }
                    }
                }
                // The base is held between support − 0.25 and support − 0.02. For example, with
                // support 0.6 a lowest y of 0.1 gives 0.35, a lowest y of 0.5 stays 0.5, and a
                // lowest y of 0.59 gives 0.35.
                if (base > support - 0.02F) {
                    base = support - 0.25F;
                }
                supportCap = VehicleSeatEnvelope.close(mesh,
                        Math.max(base, support - 0.25F));
            } else {
                supportCap = VehicleSeatMesh.close(mesh, support - 0.25F);
            }
            masks.add(new Mask(seat, supportCap, support, mesh));
        }
        // List.copyOf gives an unmodifiable list.
        return new Result(List.copyOf(masks), triangleCount,
                System.nanoTime() - start);
    }

    /**
     * Samples near the anchor for the best-matching upward-facing triangle
     * and returns it with its height, or -1 when none is found.
     */
    private static Seed findSeed(Vector3f[][] triangles, int[] islands,
            Map<Integer, Vector3f> islandMin, Map<Integer, Vector3f> islandMax,
            Vector3f anchor) {
        int selectedSeed = -1;
        float support = Float.NaN;
        float bestCost = Float.POSITIVE_INFINITY;
        // Twelve sample points in x and z around the anchor, a 3 by 4 grid, each scored by the
        // cost below.
        for (float xOffset : new float[]{-0.10F, 0F, 0.10F}) {
            for (float zOffset : new float[]{-0.08F, 0F, 0.06F, 0.20F}) {
                Map<Integer, Integer> embeddedByIsland = new HashMap<>();
                Map<Integer, Float> heightByIsland = new HashMap<>();
                for (int triangle = 0; triangle < triangles.length; triangle++) {
                    Vector3f[] v = triangles[triangle];
                    Vector3f normal = new Vector3f(v[1]).sub(v[0]).cross(
                            new Vector3f(v[2]).sub(v[0]));
                    // Keeps triangles whose normal is within about 49.5° of vertical. Zero-area
                    // triangles pass this test but return NaN from interpolateHeight and are
                    // skipped.
                    if (Math.abs(normal.y) < normal.length() * 0.65F) {
                        continue;
                    }
                    float y = interpolateHeight(v, anchor.x + xOffset,
                            anchor.z + zOffset);
                    int island = islands == null ? 0 : islands[triangle];
                    // Heights must lie from 0.18 below to 0.55 above the anchor. Within each
                    // island only the highest hit at this sample is kept, and ties keep the first.
                    if (!Float.isFinite(y) || y < anchor.y - 0.18F
                            || y > anchor.y + 0.55F
                            || y <= heightByIsland.getOrDefault(island,
                            Float.NEGATIVE_INFINITY)) {
                        continue;
                    }
                    heightByIsland.put(island, y);
                    embeddedByIsland.put(island, triangle);
                }
                for (Map.Entry<Integer, Integer> candidate
                        : embeddedByIsland.entrySet()) {
                    int island = candidate.getKey();
                    float y = heightByIsland.get(island);
                    float thinness = 0F;
                    if (islands != null) {
                        Vector3f extent = new Vector3f(islandMax.get(island))
                                .sub(islandMin.get(island));
                        // Penalizes islands deeper than 1.1 in z, doubled, or taller than 1.0. For
                        // example, an extent of 1.5 in z and 1.2 in y adds 0.8 + 0.2 = 1.0.
                        thinness = 2F * Math.max(0F, extent.z - 1.1F)
                                + Math.max(0F, extent.y - 1.0F);
                    }
                    // Height gap plus half the sample offset. For example, a hit 0.05 above the
                    // anchor at offset (0.10, 0.06) costs 0.05 + 0.08 = 0.13 before thinness.
                    float cost = Math.abs(y - anchor.y) + 0.5F
                            * (Math.abs(xOffset) + Math.abs(zOffset)) + thinness;
                    // The strict comparison keeps the earliest candidate on equal cost.
                    if (cost < bestCost) {
                        bestCost = cost;
                        selectedSeed = candidate.getValue();
                        support = y;
                    }
                }
            }
        }
        return new Seed(selectedSeed, support);
    }

    private static float interpolateHeight(Vector3f[] triangle, float x, float z) {
        // Twice the signed area of the triangle projected onto the x–z plane. Near zero means a
        // vertical or degenerate triangle, which has no single height.
        float denominator = (triangle[1].z - triangle[2].z)
                * (triangle[0].x - triangle[2].x)
                + (triangle[2].x - triangle[1].x)
                * (triangle[0].z - triangle[2].z);
        if (Math.abs(denominator) < 1.0E-9F) {
            return Float.NaN;
        }
        // Barycentric weights of the sample point for vertices 0 and 1. Vertex 2 gets the rest.
        float first = ((triangle[1].z - triangle[2].z) * (x - triangle[2].x)
                + (triangle[2].x - triangle[1].x) * (z - triangle[2].z))
                / denominator;
        float second = ((triangle[2].z - triangle[0].z) * (x - triangle[2].x)
                + (triangle[0].x - triangle[2].x) * (z - triangle[2].z))
                / denominator;
        // The 0.0001 slack lets samples on shared edges hit both neighbouring triangles instead of
        // falling between them.
        if (first < -0.0001F || second < -0.0001F
                || first + second > 1.0001F) {
            return Float.NaN;
        }
        return first * triangle[0].y + second * triangle[1].y
                + (1F - first - second) * triangle[2].y;
    }

    /**
     * Cuts a convex polygon to the half-space n·p + planeConstant ≥ 0, one edge at a time. An
     * empty polygon is returned unchanged.
     */
    private static List<Vector3f> clipPolygon(List<Vector3f> polygon,
            float normalX, float normalY, float normalZ, float planeConstant) {
        if (polygon.isEmpty()) {
            return polygon;
        }
        List<Vector3f> output = new ArrayList<>();
        Vector3f previous = polygon.getLast();
        float previousDistance = normalX * previous.x + normalY * previous.y
                + normalZ * previous.z + planeConstant;
        for (Vector3f point : polygon) {
            float distance = normalX * point.x + normalY * point.y
                    + normalZ * point.z + planeConstant;
            // Points on the plane, at distance 0, count as inside and are kept.
            boolean previousInside = previousDistance >= 0F;
            boolean inside = distance >= 0F;
            if (previousInside != inside) {
                // Crossing point where the distance reaches zero. For example, distances of 2 and
                // −1 give t = 2 / 3.
                output.add(new Vector3f(previous)
                        .lerp(point, previousDistance / (previousDistance - distance)));
            }
            if (inside) {
                output.add(point);
            }
            previous = point;
            previousDistance = distance;
        }
        return output;
    }

    private VehicleSeatGeometry() {}
}
