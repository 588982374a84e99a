/*
 * Turns per-seat surface masks into closed seat volumes for meshes that have triangles facing
 * along x. Each seat's surface triangles are traced back to the input triangles that contain them,
 * and seats that share an input triangle are merged into one group with a union-find. For each
 * group, the traced selection is grown across neighbouring x-facing triangles. The selection is
 * then projected into a z/y silhouette and extruded between its x bounds into a prism. The prism
 * is split among the group's seats by bisector planes between seat anchors in x and z, and each
 * piece is capped by Mesh.close and stored back in its seat's mask, in input order.
 */
package com.melroro.pz3d;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VehicleSeatVolume {
    /**
     * Immutable 3D vector used for all geometry here; every operation returns a new instance.
     */
    private record Vec3(double x, double y, double z) {
        Vec3 sub(Vec3 v) {
            return new Vec3(x - v.x, y - v.y, z - v.z);
        }

        Vec3 add(Vec3 v) {
            return new Vec3(x + v.x, y + v.y, z + v.z);
        }

        Vec3 mul(double s) {
            return new Vec3(x * s, y * s, z * s);
        }

        double dot(Vec3 v) {
            return x * v.x + y * v.y + z * v.z;
        }

        /**
         * Right-handed cross product; for triangle edges u and v its length is twice the triangle
         * area.
         */
        Vec3 cross(Vec3 v) {
            return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        }

        /**
         * Selects a component by index: 0 gives x, 1 gives y, and any other value gives z.
         */
        double axis(int axis) {
            return axis == 0 ? x : axis == 1 ? y : z;
        }
    }

    /**
     * Input triangle with origin a, edge vectors u and v, and unnormalized normal n = u×v. uu, uv
     * and vv are the Gram matrix entries, and det is their determinant, which equals |n|². id is
     * the triangle's index in the input array.
     */
    private record Face(int id, Vec3 a, Vec3 u, Vec3 v, Vec3 n, double uu, double uv, double vv, double det) {
        boolean contains(Vec3 point) {
            Vec3 relative = point.sub(a);
            double planeError = relative.dot(n);
            // Rejects points farther than 1e-5 from the plane, compared in squared form against
            // |n|² so n need not be normalized.
            if (planeError * planeError > n.dot(n) * 1.0e-10) return false;
            double uValue = relative.dot(u);
            double vValue = relative.dot(v);
            // Solves the 2×2 Gram system for barycentric coordinates. For example, u=(1,0,0),
            // v=(0,1,0) and point a+(0.25,0.5,0) give uu=vv=1, uv=0, det=1, so x=0.25 and y=0.5,
            // which is inside.
            double x = (vv * uValue - uv * vValue) / det;
            double y = (uu * vValue - uv * uValue) / det;
            // A tolerance of 1e-4 lets points on or just past an edge count as contained.
            return x >= -1.0e-4 && y >= -1.0e-4 && x + y <= 1.0001;
        }

        /**
         * Rebuilds the three corners in their input winding order.
         */
        List<Vec3> points() {
            return List.of(a, a.add(u), a.add(v));
        }
    }

    /**
     * Undirected edge between vertex indices; build it through of() so both directions map to the
     * same key.
     */
    private record Edge(int a, int b) {
        static Edge of(int a, int b) {
            return a < b ? new Edge(a, b) : new Edge(b, a);
        }
    }

    /**
     * Returns the plain surface result when no triangle faces along x. Otherwise the surfaces are
     * computed first and passed to build, with a start time taken before that work, so the
     * reported duration covers both steps.
     */
    static VehicleSeatGeometry.Result recognize(float[] triangles, float[] seatMesh, List<VehicleSeatGeometry.Seat> seats) {
        // Only meshes with at least one triangle facing along x need the volume path
        boolean yz = false;
        for (int offset = 0; offset < triangles.length; offset += 9) {
            Vec3 a = point(triangles, offset);
            // Unnormalized normal; any x component above 1e-10, however small, switches to the
            // volume path.
            Vec3 normal = point(triangles, offset + 3)
                    .sub(a)
                    .cross(point(triangles, offset + 6).sub(a));
            if (Math.abs(normal.x) > 1.0e-10) {
                yz = true;
                break;
            }
        }
        if (!yz) return VehicleSeatGeometry.recognize(triangles, seatMesh, seats, -1);
        long started = System.nanoTime();
        return build(triangles,
                VehicleSeatGeometry.surfaces(triangles, seatMesh, seats), started);
    }

    /**
     * Every nondegenerate triangle of each mask surface must lie within some input triangle, or
     * IllegalArgumentException is thrown. It is also thrown when a group's silhouette is empty, a
     * mesh is nonmanifold or cannot be closed, or a boundary cannot be triangulated. Returned
     * masks keep the input order.
     */
    static VehicleSeatGeometry.Result build(float[] triangles, VehicleSeatGeometry.Result result, long started) {
        var faces = new ArrayList<Face>();
        for (int offset = 0; offset < triangles.length; offset += 9) {
            Vec3 a = point(triangles, offset);
            Vec3 u = point(triangles, offset + 3).sub(a);
            Vec3 v = point(triangles, offset + 6).sub(a);
            Vec3 n = u.cross(v);
            double uu = u.dot(u), uv = u.dot(v), vv = v.dot(v), det = uu * vv - uv * uv;
            // det is |u×v|², so triangles with zero or near-zero area never become faces and can
            // never be chosen as a source.
            if (det > 1.0e-16) faces.add(new Face(offset / 9, a, u, v, n, uu, uv, vv, det));
        }
        // groups holds each seat's source face ids, parent is the union-find forest over seat
        // indices, and owner maps a face id to the first seat that claimed it.
        var groups = new ArrayList<Set<Integer>>();
        int count = result.masks().size();
        var parent = new int[count];
        var owner = new HashMap<Integer, Integer>();
        for (int m = 0; m < count; m++) {
            parent[m] = m;
            var faceIds = new LinkedHashSet<Integer>();
            groups.add(faceIds);
            var surface = result.masks().get(m).surface();
            for (int offset = 0; offset < surface.length; offset += 9) {
                var tri = List.of(point(surface, offset), point(surface, offset + 3), point(surface, offset + 6));
                // Degenerate surface triangles are skipped before the lookup, so they never
                // trigger the provenance error.
                if (!nonDegenerate(tri, 0)) continue;
                Face source = null;
                // The first face in input order that contains all three corners wins, so
                // overlapping coplanar faces resolve to the lowest id.
                for (var face : faces) if (tri.stream().allMatch(face::contains)) { source = face; break; }
                if (source == null) throw new IllegalArgumentException("Seat surface has no source provenance");
                // A second test against the source's |n|² drops slivers that are tiny relative to
                // their source face, even though they passed the lookup.
                if (nonDegenerate(tri, source.n.dot(source.n))) faceIds.add(source.id);
            }
            // Seats sharing a source face end up in the same group
            for (int face : faceIds) {
                Integer previous = owner.putIfAbsent(face, m);
                // When a later seat claims a face, its root is attached under the earlier owner's
                // root, merging both groups.
                if (previous != null) parent[find(parent, m)] = find(parent, previous);
            }
        }
        var byRoot = new LinkedHashMap<Integer, List<Integer>>();
        // LinkedHashMap keeps groups in the order of their first seat.
        for (int m = 0; m < count; m++) byRoot.computeIfAbsent(find(parent, m), k -> new ArrayList<>()).add(m);
        var output = new VehicleSeatGeometry.Mask[count];
        for (var members : byRoot.values()) {
            var source = new LinkedHashSet<Integer>();
            for (int member : members) source.addAll(groups.get(member));
            // A group with no traced faces keeps its input masks unchanged.
            if (source.isEmpty()) {
                for (int member : members) output[member] = result.masks().get(member);
                continue;
            }
            // Axis-aligned bounds of the initial selection; they are not widened while the
            // selection grows.
            var min = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            var max = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (var face : faces) if (source.contains(face.id)) for (var point : face.points())
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], point.axis(axis));
                    max[axis] = Math.max(max[axis], point.axis(axis));
                }
            // Grow the selection by x-facing faces inside the bounds that close an open boundary edge
            boolean grew = true;
            while (grew) {
                grew = false;
                // The shell mesh is rebuilt each round, so faces added in one round contribute
                // open edges to the next. The loop ends after a round adds nothing, which must
                // happen because faces are finite.
                var shell = new ArrayList<Vec3>();
                for (var face : faces) if (source.contains(face.id)) shell.addAll(face.points());
                var mesh = new Mesh(shell);
                var openEdges = new ArrayList<List<Vec3>>();
                for (var edge : mesh.edges().entrySet()) {
                    // An edge used by exactly one selected triangle lies on the boundary of the
                    // selection.
                    if (edge.getValue().size() != 1) continue;
                    openEdges.add(List.of(mesh.vertices.get(edge.getKey().a), mesh.vertices.get(edge.getKey().b)));
                }
                for (var face : faces) {
                    // Only unselected faces whose normal's x magnitude is strictly larger than
                    // both y and z are candidates.
                    if (source.contains(face.id) || Math.abs(face.n.x) <= Math.max(Math.abs(face.n.y), Math.abs(face.n.z)))
                        continue;
                    var pts = face.points();
                    boolean inside = true;
                    for (var point : pts) for (int axis = 0; axis < 3; axis++)
                        if (point.axis(axis) < min[axis] - 0.002 || point.axis(axis) > max[axis] + 0.002) inside = false;
                    if (!inside) continue;
                    // A candidate closes an open edge when both of the edge's endpoints match
                    // corners of the candidate within a distance of 1e-5 (squared 1e-10).
                    var boundary = openEdges.stream().anyMatch(line -> line.stream().allMatch(vertex ->
                            pts.stream().anyMatch(candidate -> vertex.sub(candidate).dot(vertex.sub(candidate)) < 1.0e-10)));
                    if (boundary) {
                        source.add(face.id);
                        grew = true;
                    }
                }
            }
            // Side silhouette in the z/y plane, extruded across the selection's x range
            var side = new Path2D.Double(Path2D.WIND_NON_ZERO);
            // NON_ZERO winding lets overlapping triangles with the same orientation merge into one
            // filled region.
            for (var face : faces)
                if (source.contains(face.id) && Math.abs(face.n.x) > 1.0e-10) {
                    var pts = face.points();
                    for (int i = 0; i < 3; i++) {
                        // Projected into (z, y), a triangle's signed area is -n.x, so reversing
                        // the order when n.x < 0 gives every projected triangle negative area. For
                        // example, corners (0,0,0), (0,1,0), (0,0,1) give n.x=1 and a projected
                        // area2 of -1, the sign extractLoops keeps.
                        int index = face.n.x < 0 ? 2 - i : i;
                        // Rounding to 1e-6 makes nearly equal coordinates from adjacent triangles
                        // identical before the area union.
                        double u = Math.round(pts.get(index).z * 1_000_000.0) / 1_000_000.0;
                        double v = Math.round(pts.get(index).y * 1_000_000.0) / 1_000_000.0;
                        if (i == 0) side.moveTo(u, v);
                        else side.lineTo(u, v);
                    }
                    side.closePath();
                }
            var sideLoops = new ArrayList<Vec3>();
            // Each outer loop becomes a prism, with one copy of the loop at min x (indices 0..n-1)
            // and another at max x (n..2n-1).
            for (var loop : extractLoops(new Area(side))) {
                var wall = new ArrayList<Vec3>();
                for (var point : loop) wall.add(new Vec3(min[0], point.y, point.z));
                for (var point : loop) wall.add(new Vec3(max[0], point.y, point.z));
                int n = loop.size();
                var rings = new ArrayList<Integer>();
                for (int i = 0; i < n; i++) rings.add(i);
                // The cap at max x is emitted in reverse order, so the two caps face opposite
                // ways.
                for (var tri : triangulatePolygon(rings, wall)) {
                    for (int index : tri) sideLoops.add(wall.get(index));
                    for (int i = 2; i >= 0; i--) sideLoops.add(wall.get(tri[i] + n));
                }
                for (int i = 0; i < n; i++) {
                    int next = (i + 1) % n;
                    // Each loop edge i→next becomes a side quad split into two triangles that
                    // share the diagonal from i to next+n.
                    for (int index : new int[]{i, next, next + n, i, next + n, i + n}) sideLoops.add(wall.get(index));
                }
            }
            if (sideLoops.isEmpty()) throw new IllegalArgumentException("Seat selection has no side silhouette");
            var sideMesh = new Mesh(sideLoops);
            // A well-formed prism has no open edges, so close here mainly checks closure and makes
            // winding consistent.
            var closedVertices = sideMesh.close();
            for (int member : members) {
                var mask = result.masks().get(member);
                var closedPolygons = new ArrayList<List<Vec3>>();
                // Each seat starts from its own triangle list of the group's closed volume.
                for (int i = 0; i < closedVertices.size(); i += 3)
                    closedPolygons.add(closedVertices.subList(i, i + 3));
                var shared = mask.seat().anchor();
                // Keep the half-space closer to this seat's anchor than to each other anchor
                for (int other : members) {
                    if (other == member) continue;
                    var otherMask = result.masks().get(other);
                    var normal = otherMask.seat().anchor();
                    // Points nearer this anchor than the other satisfy p·(o−s) ≤ (|o|²−|s|²)/2 in
                    // x and z; y is ignored. For example, s at x=0,z=0 and o at x=2,z=0 give plane
                    // (2,0,0) and limit 2, which keeps x ≤ 1.
                    var plane = new Vec3((double) normal.x - shared.x, 0, (double) normal.z - shared.z);
                    double limit = ((double) normal.x * normal.x + (double) normal.z * normal.z -
                            (double) shared.x * shared.x - (double) shared.z * shared.z) / 2.0;
                    var clipped = new ArrayList<List<Vec3>>();
                    for (var polygon : closedPolygons) {
                        var part = clipByPlane(polygon, plane, limit);
                        // Clipped pieces are convex, so a fan from the first point retriangulates
                        // them; pieces with fewer than three points add nothing.
                        for (int i = 1; i + 1 < part.size(); i++) clipped.add(List.of(
                                part.getFirst(), part.get(i), part.get(i + 1)));
                    }
                    closedPolygons = clipped;
                }
                var polygonVertices = new ArrayList<Vec3>();
                for (var polygon : closedPolygons) polygonVertices.addAll(polygon);
                var masked = new Mesh(polygonVertices);
                // Closing caps the cut made by each bisector plane; with a single member nothing
                // was cut.
                var maskClosedVertices = masked.close();
                var coordinates = new float[maskClosedVertices.size() * 3];
                int out = 0;
                for (var vertex : maskClosedVertices) {
                    coordinates[out++] = (float) vertex.x;
                    coordinates[out++] = (float) vertex.y;
                    coordinates[out++] = (float) vertex.z;
                }
                // The new coordinates replace the mask's second component, while seat, support and
                // surface are carried over.
                output[member] = new VehicleSeatGeometry.Mask(mask.seat(), coordinates, mask.support(), mask.surface());
            }
        }
        // Elapsed time runs from the start value passed in, not from entry into build.
        return new VehicleSeatGeometry.Result(List.of(output), triangles.length / 9, System.nanoTime() - started);
    }

    /**
     * Union-find root lookup with recursive path compression.
     */
    private static int find(int[] parent, int value) {
        return parent[value] == value ? value : (parent[value] = find(parent, parent[value]));
    }

    /**
     * Reads one xyz triple; offsets step by 3 within a triangle and by 9 between triangles.
     */
    private static Vec3 point(float[] values, int offset) {
        return new Vec3(values[offset], values[offset + 1], values[offset + 2]);
    }
    /**
     * Compares the squared cross length against two floors. The shape floor is 1e-12 times the
     * longest squared edge, squared, which rejects needles. The absolute floor is facePlane times
     * 1e-16, and passing 0 disables it.
     */
    private static boolean nonDegenerate(List<Vec3> triangle, double facePlane) {
        var ab = triangle.get(1).sub(triangle.get(0));
        var ac = triangle.get(2).sub(triangle.get(0));
        var bc = triangle.get(2).sub(triangle.get(1));
        var normal = ab.cross(ac);
        double area = normal.dot(normal);
        double edges = Math.max(ab.dot(ab), Math.max(ac.dot(ac), bc.dot(bc)));
        return area > Math.max(edges * edges * 1.0e-12, facePlane * 1.0e-16);
    }

    /**
     * Clips a polygon against one plane, keeping points p with normal·p ≤ maximum in their
     * original order.
     */
    private static List<Vec3> clipByPlane(List<Vec3> polygon, Vec3 normal, double maximum) {
        var output = new ArrayList<Vec3>();
        if (polygon.isEmpty()) return output;
        var previous = polygon.getLast();
        double previousDistance = maximum - normal.dot(previous);
        for (var current : polygon) {
            double distance = maximum - normal.dot(current);
            // A sign change between neighbours inserts the crossing point at t =
            // previousDistance/(previousDistance − distance) along previous→current. For example,
            // distances 1 and −3 give t = 0.25.
            if (previousDistance >= 0 != distance >= 0)
                output.add(previous.add(current.sub(previous).mul(previousDistance / (previousDistance - distance))));
            // Points exactly on the plane count as kept.
            if (distance >= 0) output.add(current);
            previous = current;
            previousDistance = distance;
        }
        return output;
    }

    /**
     * Reads the Area outline back into (z, y) loops, because path x held z and path y held y. x is
     * left at 0 for the caller to set.
     */
    private static List<List<Vec3>> extractLoops(Area area) {
        var loops = new ArrayList<List<Vec3>>();
        var iterator = area.getPathIterator(null);
        var values = new double[6];
        List<Vec3> current = null;
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(values)) {
                case PathIterator.SEG_MOVETO -> {
                    current = new ArrayList<>();
                    current.add(new Vec3(0, values[1], values[0]));
                }
                case PathIterator.SEG_LINETO -> current.add(new Vec3(0, values[1], values[0]));
                case PathIterator.SEG_CLOSE -> {
                    if (current == null) break;
                    // Shoelace sum giving twice the signed area in the (z, y) plane.
                    double area2 = 0;
                    for (int i = 0; i < current.size(); i++) {
                        var a = current.get(i);
                        var b = current.get((i + 1) % current.size());
                        area2 += a.z * b.y - b.z * a.y;
                    }
                    // Only outer loops are kept; collinear vertices are dropped
                    if (area2 < 0) {
                        boolean changed = true;
                        // The scan restarts after each removal and stops at three vertices, so a
                        // triangle is never reduced further.
                        while (changed && current.size() > 3) {
                            changed = false;
                            for (int i = 0; i < current.size(); i++) {
                                var previous = current.get((i + current.size() - 1) % current.size());
                                var vertex = current.get(i);
                                var next = current.get((i + 1) % current.size());
                                // Cross product of previous→vertex and previous→next; below 1e-9
                                // the vertex lies on the line through its neighbours.
                                if (Math.abs((vertex.z - previous.z) * (next.y - previous.y) -
                                        (vertex.y - previous.y) * (next.z - previous.z)) < 1.0e-9) {
                                    current.remove(i);
                                    changed = true;
                                    break;
                                }
                            }
                        }
                        loops.add(current);
                    }
                }
            }
            iterator.next();
        }
        return loops;
    }

    /**
     * Indexed triangle mesh built from a flat list of corners, three per triangle.
     */
    private static final class Mesh {
        final List<Vec3> vertices = new ArrayList<>();
        final List<int[]> faces = new ArrayList<>();

        /**
         * Corners closer than 1e-8 are welded to the first matching vertex by linear search, so
         * building is quadratic in vertex count.
         */
        Mesh(List<Vec3> polygons) {
            var unique = new HashSet<List<Integer>>();
            for (int offset = 0; offset < polygons.size(); offset += 3) {
                var indexes = new int[3];
                for (int i = 0; i < 3; i++) {
                    var point = polygons.get(offset + i);
                    int found = -1;
                    for (int j = 0; j < vertices.size(); j++) {
                        var delta = point.sub(vertices.get(j));
                        if (delta.dot(delta) < 1.0e-16) {
                            found = j;
                            break;
                        }
                    }
                    if (found < 0) {
                        found = vertices.size();
                        vertices.add(point);
                    }
                    indexes[i] = found;
                }
                var canonical = indexes.clone();
                Arrays.sort(canonical);
                // Triangles that collapse after welding are dropped, as are repeats of an earlier
                // triangle in any order or winding; the first occurrence keeps its winding.
                if (canonical[0] != canonical[1] && canonical[1] != canonical[2] &&
                        unique.add(List.of(canonical[0], canonical[1], canonical[2])))
                    faces.add(indexes);
            }
        }

        /**
         * Maps each undirected edge to the faces that use it, in face order; in a closed manifold
         * mesh each edge has exactly two.
         */
        Map<Edge, List<Integer>> edges() {
            var output = new LinkedHashMap<Edge, List<Integer>>();
            for (int face = 0; face < faces.size(); face++) {
                var triangle = faces.get(face);
                for (int i = 0; i < 3; i++)
                    output.computeIfAbsent(Edge.of(triangle[i], triangle[(i + 1) % 3]),
                            k -> new ArrayList<>()).add(face);
            }
            return output;
        }

        /**
         * Caps each open boundary loop, checks closure, makes winding consistent, then returns the
         * corners flattened three per triangle. Faces are appended and flipped in place, so the
         * mesh itself is changed.
         */
        ArrayList<Vec3> close() {
            var next = new LinkedHashMap<Integer, Set<Integer>>();
            for (var edge : edges().entrySet()) {
                if (edge.getValue().size() > 2)
                    throw new IllegalArgumentException("Nonmanifold seat mask: " +
                            vertices.get(edge.getKey().a) + " " + vertices.get(edge.getKey().b) +
                            " owners=" + edge.getValue().size());
                // Only edges with one owner are boundary edges, and the adjacency built from them
                // is symmetric.
                if (edge.getValue().size() != 1) continue;
                int a = edge.getKey().a, b = edge.getKey().b;
                next.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
                next.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
            }
            // An odd count means a boundary vertex whose loops cannot be paired up.
            for (var list : next.values()) if (list.size() % 2 != 0)
                throw new IllegalArgumentException("Odd seat mask boundary");
            // Walk open boundary loops and cap each one with a triangulated face
            while (!next.isEmpty()) {
                var loop = new ArrayList<Integer>();
                int start = next.keySet().iterator().next();
                int previous = -1;
                int current = start;
                loop.add(current);
                while (true) {
                    int candidate = -1;
                    // Takes the first neighbour other than the one just left, in insertion order.
                    for (int value : next.get(current)) if (value != previous) {
                        candidate = value;
                        break;
                    }
                    int position = loop.indexOf(candidate);
                    // On reaching a vertex already in the walk, the part before it is a tail and
                    // is cut off, leaving a closed cycle. With degree-4 vertices this cycle may
                    // not pass through start.
                    if (position >= 0) {
                        loop = new ArrayList<>(loop.subList(position, loop.size()));
                        break;
                    }
                    loop.add(candidate);
                    previous = current;
                    current = candidate;
                }
                // Removing the cycle's edges keeps every degree even, so the remaining loops can
                // still be walked.
                for (int i = 0; i < loop.size(); i++) {
                    int a = loop.get(i), b = loop.get((i + 1) % loop.size());
                    next.get(a).remove(b);
                    next.get(b).remove(a);
                }
                loop.forEach(vertex -> {
                    if (next.get(vertex).isEmpty()) next.remove(vertex);
                });
                // Cap triangles follow the loop's walk order, which the orientation pass below may
                // then flip.
                faces.addAll(triangulatePolygon(loop, vertices));
            }
            var incidences = edges();
            // After capping, every edge must have exactly two faces.
            for (var owners : incidences.values())
                if (owners.size() != 2)
                    throw new IllegalArgumentException("Seat mask is not closed");
            // Make face orientation consistent across shared edges
            var visited = new boolean[faces.size()];
            for (int start = 0; start < faces.size(); start++) {
                if (visited[start]) continue;
                visited[start] = true;
                var queue = new ArrayDeque<Integer>();
                queue.add(start);
                while (!queue.isEmpty()) {
                    int face = queue.removeFirst();
                    var indices = faces.get(face);
                    for (int i = 0; i < 3; i++) {
                        int a = indices[i], b = indices[(i + 1) % 3];
                        var owners = incidences.get(Edge.of(a, b));
                        int other = owners.get(0) == face ? owners.get(1) : owners.get(0);
                        if (visited[other]) continue;
                        var neighbor = faces.get(other);
                        for (int j = 0; j < 3; j++)
                            if (neighbor[j] == a && neighbor[(j + 1) % 3] == b) {
                                int value = neighbor[0]; neighbor[0] = neighbor[2]; neighbor[2] = value;
                                break;
                            }
                        visited[other] = true;
                        queue.add(other);
                    }
                }
            }
            var result = new ArrayList<Vec3>();
            for (var indices : faces) for (int index : indices) result.add(vertices.get(index));
            return result;
        }
    }

    /**
     * Twice the signed area of a, b, c projected onto axes u and v; positive when c lies to the
     * left of a→b.
     */
    private static double edgeFunction(Vec3 a, Vec3 b, Vec3 c, int u, int v) {
        return (b.axis(u) - a.axis(u)) * (c.axis(v) - a.axis(v)) -
                (b.axis(v) - a.axis(v)) * (c.axis(u) - a.axis(u));
    }

    /**
     * Ear-clips a simple polygon given as indices into vertices and returns triangles with the
     * polygon's winding. Fewer than three indices yield no triangles.
     */
    private static List<int[]> triangulatePolygon(List<Integer> source, List<Vec3> vertices) {
        var output = new ArrayList<int[]>();
        if (source.size() < 3) return output;
        var normal = new Vec3(0, 0, 0);
        // Summing consecutive cross products gives twice the area vector, whose largest component
        // picks the projection that flattens the polygon least.
        for (int i = 0; i < source.size(); i++) normal = normal.add(vertices.get(source.get(i))
                .cross(vertices.get(source.get((i + 1) % source.size()))));
        int axis = 0;
        for (int i = 1; i < 3; i++) if (Math.abs(normal.axis(i)) > Math.abs(normal.axis(axis))) axis = i;
        // Drops the dominant axis: x keeps (y, z), y keeps (x, z), and z keeps (x, y).
        int u = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;
        double area = 0;
        for (int i = 0; i < source.size(); i++) {
            var a = vertices.get(source.get(i));
            var b = vertices.get(source.get((i + 1) % source.size()));
            area += a.axis(u) * b.axis(v) - b.axis(u) * a.axis(v);
        }
        // winding is the sign of the projected orientation. A polygon with zero projected area
        // gives 0, so no corner passes and any polygon of more than three points throws.
        double winding = Math.signum(area);
        // Ear clipping in the plane of the dominant normal axis
        var polygon = new ArrayList<>(source);
        while (polygon.size() > 3) {
            boolean clipped = false;
            for (int i = 0; i < polygon.size(); i++) {
                int a = polygon.get((i + polygon.size() - 1) % polygon.size());
                int b = polygon.get(i);
                int c = polygon.get((i + 1) % polygon.size());
                var A = vertices.get(a); var B = vertices.get(b); var C = vertices.get(c);
                double corner = edgeFunction(A, B, C, u, v) * winding;
                // Reflex or nearly straight corners are not ears.
                if (corner <= 1.0e-12) continue;
                boolean contained = false;
                for (int candidate : polygon) {
                    if (candidate == a || candidate == b || candidate == c) continue;
                    var P = vertices.get(candidate);
                    // Any other vertex inside or on the candidate triangle, within a tolerance of
                    // 1e-12, blocks the ear.
                    if (edgeFunction(A, B, P, u, v) * winding >= -1.0e-12 &&
                            edgeFunction(B, C, P, u, v) * winding >= -1.0e-12 &&
                            edgeFunction(C, A, P, u, v) * winding >= -1.0e-12) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    output.add(new int[]{a, b, c});
                    polygon.remove(i);
                    clipped = true;
                    break;
                }
            }
            if (!clipped) throw new IllegalArgumentException("Seat mask boundary cannot be triangulated");
        }
        // The last three indices form the final triangle without a convexity test.
        output.add(new int[]{polygon.get(0), polygon.get(1), polygon.get(2)});
        return output;
    }
}
