/*
 * Turns a flat list of triangles (nine floats each) into a closed, welded triangle mesh and
 * returns it in the same flat form. Vertices are merged by quantized position, and faces are split
 * wherever another vertex lies on one of their edges. An optional cap closes the outline on a
 * given bottom Y plane, and up to four rounds then fill the remaining open loops. The vertex list,
 * the key-to-index map and the face list are shared by every step. Triangulation only appends
 * faces, while refinement replaces the whole face list.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

final class VehicleSeatMesh {
	private static final float VERTEX_SCALE = 10000.0f;
	private static final float PLANE_EPSILON = 1e-5f;
	private static final float AREA_EPSILON = 1e-10f;

	/**
	 * Vertex indices are stable: entries are only appended, and faces refer to them by position.
	 */
	private final List<Vector3f> vertices = new ArrayList<>();
	/**
	 * Maps a quantized position to its index in vertices, so equal keys reuse the first vertex
	 * stored for that cell.
	 */
	private final Map<Key, Integer> vertexIndices = new LinkedHashMap<>();
	private List<int[]> faces = new ArrayList<>();

	static float[] close(float[] coords) {
		return close(coords, Float.NaN);
	}

	/**
	 * A non-finite expectedBottomY (such as NaN from the one-argument overload) skips the cap. A
	 * coords length that is not a multiple of nine ends in an index exception on the last partial
	 * triangle.
	 */
	static float[] close(float[] coords, float expectedBottomY) {
		VehicleSeatMesh mesh = new VehicleSeatMesh();
		for (int i = 0; i < coords.length; i += 9) {
			mesh.addTriangle(
					new Vector3f(coords[i], coords[i + 1], coords[i + 2]),
					new Vector3f(coords[i + 3], coords[i + 4], coords[i + 5]),
					new Vector3f(coords[i + 6], coords[i + 7], coords[i + 8]));
		}
		// Exact duplicate faces are dropped first, because two copies of one triangle make each of
		// its edges count twice and would hide it from the odd-count boundary test.
		mesh.refineFaces(true);
		if (Float.isFinite(expectedBottomY)) mesh.capPlane(expectedBottomY);
		// The cap hull skips collinear plane vertices and the fan adds centroids, so faces are
		// split again where vertices now lie on new edges.
		mesh.refineFaces(false);
		for (int pass = 0; pass < 4 && !mesh.boundaryEdges().isEmpty(); pass++) {
			mesh.fillBoundaryLoops();
			mesh.refineFaces(false);
		}
		// Edges still used an odd number of times after four fill rounds make the input unusable.
		if (!mesh.boundaryEdges().isEmpty()) {
			throw new IllegalArgumentException("Seat surface has an open boundary");
		}
		float[] result = new float[mesh.faces.size() * 9];
		int write = 0;
		for (int[] face : mesh.faces) {
			for (int vertex : face) {
				Vector3f point = mesh.vertices.get(vertex);
				result[write++] = point.x;
				result[write++] = point.y;
				result[write++] = point.z;
			}
		}
		return result;
	}

	private void addTriangle(Vector3f a, Vector3f b, Vector3f c) {
		// Degenerate (zero-area) triangles are skipped
		if (new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).lengthSquared() > 1e-16f) {
			faces.add(new int[] { vertexIndex(a), vertexIndex(b), vertexIndex(c) });
		}
	}

	// Caps the open boundary lying on the given Y plane with its convex hull (monotone chain in XZ)
	private void capPlane(float expectedY) {
		// Only vertices on boundary edges whose two endpoints both lie within PLANE_EPSILON of the
		// plane feed the hull.
		Set<Integer> planeVertices = new HashSet<>();
		for (Edge edge : boundaryEdges()) {
			if (isOnPlane(edge.from, expectedY) && isOnPlane(edge.to, expectedY)) {
				planeVertices.add(edge.from);
				planeVertices.add(edge.to);
			}
		}
		List<Integer> ordered = new ArrayList<>(planeVertices);
		ordered.sort(Comparator.<Integer>comparingDouble(v -> vertices.get(v).x)
				.thenComparingDouble(v -> vertices.get(v).z));
		if (ordered.size() < 3) return;
		List<Integer> hull = new ArrayList<>();
		for (int vertex : ordered) {
			// signedArea2 with axis 1 projects onto (z, x); collinear or clockwise turns within
			// AREA_EPSILON pop the last hull point.
			while (hull.size() >= 2 && signedArea2(vertices.get(hull.get(hull.size() - 2)),
					vertices.get(hull.getLast()), vertices.get(vertex), 1) <= AREA_EPSILON) hull.removeLast();
			hull.add(vertex);
		}
		// The upper chain walks back from the second-to-last sorted point and may only pop points
		// it added itself.
		int lower = hull.size();
		for (int i = ordered.size() - 2; i >= 0; i--) {
			int vertex = ordered.get(i);
			while (hull.size() > lower && signedArea2(vertices.get(hull.get(hull.size() - 2)),
					vertices.get(hull.getLast()), vertices.get(vertex), 1) <= AREA_EPSILON) hull.removeLast();
			hull.add(vertex);
		}
		// The last point added is the first sorted point again, which closes the chain, so it is
		// dropped.
		hull.removeLast();
		if (hull.size() >= 3) triangulatePolygon(hull);
	}

	private boolean isOnPlane(int vertex, float expectedY) {
		return Math.abs(vertices.get(vertex).y - expectedY) < PLANE_EPSILON;
	}

	private void fillBoundaryLoops() {
		Set<Edge> boundary = boundaryEdges();
		// Links are undirected, so a loop may be walked against the winding of its neighbouring
		// faces.
		Map<Integer, List<Integer>> links = new HashMap<>();
		for (Edge edge : boundary) {
			links.computeIfAbsent(edge.from, k -> new ArrayList<>()).add(edge.to);
			links.computeIfAbsent(edge.to, k -> new ArrayList<>()).add(edge.from);
		}
		while (!boundary.isEmpty()) {
			Edge firstEdge = boundary.iterator().next();
			List<Integer> loop = new ArrayList<>();
			loop.add(firstEdge.from);
			int current = firstEdge.to;
			boundary.remove(firstEdge);
			// Each step takes the first linked neighbour whose edge is still unused. A vertex with
			// no unused edge left before returning to the start ends the walk with an exception.
			while (current != firstEdge.from) {
				loop.add(current);
				int next = -1;
				for (int candidate : links.getOrDefault(current, List.of())) {
					if (boundary.contains(Edge.of(current, candidate))) {
						next = candidate;
						break;
					}
				}
				if (next < 0) throw new IllegalArgumentException("Seat boundary is not a closed loop");
				boundary.remove(Edge.of(current, next));
				current = next;
			}
			if (loop.size() >= 3) triangulatePolygon(loop);
		}
	}

	// Edges used an odd number of times are treated as open boundary
	private Set<Edge> boundaryEdges() {
		Map<Edge, Integer> counts = new LinkedHashMap<>();
		for (int[] face : faces) {
			for (int i = 0; i < 3; i++) {
				counts.merge(Edge.of(face[i], face[(i + 1) % 3]), 1, Integer::sum);
			}
		}
		Set<Edge> boundary = new LinkedHashSet<>();
		counts.forEach((edge, count) -> {
			// Self-loop edges are excluded. Counting modulo two means an edge shared by three
			// faces is still treated as open.
			if (edge.from != edge.to && (count & 1) != 0) boundary.add(edge);
		});
		return boundary;
	}

	private void refineFaces(boolean mergeDuplicateVertices) {
		List<int[]> refined = new ArrayList<>();
		Set<Face> seen = new HashSet<>();
		Map<Edge, List<Integer>> splitEdges = new HashMap<>();
		// Only vertices that existed before this pass can split edges, so centroids added below
		// never split faces in the same pass.
		int sourceVertexCount = vertices.size();
		for (int[] face : faces) {
			// Face.of sorts indices, so the same three vertices with either winding count as a
			// duplicate.
			if (mergeDuplicateVertices && !seen.add(Face.of(face[0], face[1], face[2]))) continue;
			List<Integer> polygon = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				int from = face[i];
				int to = face[(i + 1) % 3];
				if (from == to) continue;
				Edge edge = Edge.of(from, to);
				List<Integer> split = splitEdges.computeIfAbsent(edge, e -> pointsOnEdge(e, sourceVertexCount));
				// Example: edge (2,7) with 5 between them gives split [2,5,7]. Walking 2→7 adds 2
				// and 5, and walking 7→2 adds 7 and 5, so the end point is always left to the next
				// edge.
				if (from == edge.from) {
					for (int j = 0; j + 1 < split.size(); j++) polygon.add(split.get(j));
				} else {
					for (int j = split.size() - 1; j > 0; j--) polygon.add(split.get(j));
				}
			}
			if (polygon.size() < 3) continue;
			if (polygon.size() == 3) {
				refined.add(face);
				continue;
			}
			// A face with split edges becomes a fan from its centroid, so neighbours sharing those
			// edges meet at the same vertices.
			int center = vertexIndex(new Vector3f(vertices.get(face[0])).add(vertices.get(face[1])).add(vertices.get(face[2])).div(3f));
			for (int i = 0; i < polygon.size(); i++) {
				refined.add(new int[] { center, polygon.get(i), polygon.get((i + 1) % polygon.size()) });
			}
		}
		faces = refined;
	}

	// Returns the edge endpoints plus every vertex lying strictly inside the edge, sorted along it
	private List<Integer> pointsOnEdge(Edge edge, int sourceVertexCount) {
		Vector3f from = vertices.get(edge.from);
		Vector3f to = new Vector3f(vertices.get(edge.to)).sub(from);
		float denominator = to.lengthSquared();
		List<Integer> points = new ArrayList<>();
		points.add(edge.from);
		points.add(edge.to);
		for (int i = 0; i < sourceVertexCount; i++) {
			if (i == edge.from || i == edge.to) continue;
			Vector3f relative = new Vector3f(vertices.get(i)).sub(from);
			// t is the projection fraction along the edge. Points must fall strictly between the
			// ends and lie within a squared distance of 1e-10 of the line.
			float t = relative.dot(to) / denominator;
			if (t > PLANE_EPSILON && t < 0.99999f && new Vector3f(to).mul(t).distanceSquared(relative) < AREA_EPSILON) {
				points.add(i);
			}
		}
		// Sorting by distance from edge.from keeps from first and to last, because inner points
		// are nearer.
		points.sort(Comparator.comparingDouble(point -> vertices.get(point).distanceSquared(from)));
		return points;
	}

	// Ear clipping projected onto the plane of the dominant normal axis; falls back to a center fan
	private void triangulatePolygon(List<Integer> polygon) {
		Vector3f normal = new Vector3f();
		// Newell's method sums cross terms over the edges. The largest absolute component picks
		// the axis to drop when projecting.
		for (int i = 0; i < polygon.size(); i++) {
			Vector3f current = vertices.get(polygon.get(i));
			Vector3f next = vertices.get(polygon.get((i + 1) % polygon.size()));
			normal.add((current.y - next.y) * (current.z + next.z),
					(current.z - next.z) * (current.x + next.x),
					(current.x - next.x) * (current.y + next.y));
		}
		int axis = normal.absolute(new Vector3f()).maxComponent();
		List<Integer> remaining = new ArrayList<>(polygon);
		float area = 0f;
		for (int i = 0; i < polygon.size(); i++) {
			// Using the origin as the third point turns the sum into the shoelace formula, so its
			// sign gives the projected winding.
			area += signedArea2(vertices.get(polygon.get(i)), vertices.get(polygon.get((i + 1) % polygon.size())), new Vector3f(), axis);
		}
		float orientation = Math.signum(area);
		while (remaining.size() > 3) {
			boolean clipped = false;
			for (int i = 0; i < remaining.size(); i++) {
				int previous = remaining.get((i + remaining.size() - 1) % remaining.size());
				int current = remaining.get(i);
				int next = remaining.get((i + 1) % remaining.size());
				Vector3f p0 = vertices.get(previous);
				Vector3f p1 = vertices.get(current);
				Vector3f p2 = vertices.get(next);
				// An ear must turn the same way as the polygon by more than AREA_EPSILON, and no
				// other remaining vertex may lie inside or on it.
				if (orientation * signedArea2(p0, p1, p2, axis) < AREA_EPSILON) continue;
				boolean containsPoint = false;
				for (int other : remaining) {
					if (other == previous || other == current || other == next) continue;
					Vector3f p = vertices.get(other);
					if (orientation * signedArea2(p0, p1, p, axis) >= -AREA_EPSILON
							&& orientation * signedArea2(p1, p2, p, axis) >= -AREA_EPSILON
							&& orientation * signedArea2(p2, p0, p, axis) >= -AREA_EPSILON) {
						containsPoint = true;
						break;
					}
				}
				if (!containsPoint) {
					faces.add(new int[] { previous, current, next });
					remaining.remove(i);
					clipped = true;
					break;
				}
			}
			// A pass with no ear fans the rest from its centroid and ends triangulation.
			if (!clipped) {
				Vector3f center = new Vector3f();
				for (int vertex : remaining) center.add(vertices.get(vertex));
				center.div(remaining.size());
				int centerIndex = vertexIndex(center);
				for (int i = 0; i < remaining.size(); i++) {
					faces.add(new int[] { centerIndex, remaining.get(i), remaining.get((i + 1) % remaining.size()) });
				}
				return;
			}
		}
		if (remaining.size() == 3) {
			faces.add(new int[] { remaining.get(0), remaining.get(1), remaining.get(2) });
		}
	}

	private static float signedArea2(Vector3f a, Vector3f b, Vector3f c, int axis) {
		// u and v are the two axes other than axis, in cyclic order. Example: a=(0,0,0),
		// b=(1,0,0), c=(0,1,0) with axis 2 gives (1)(1)-(0)(0)=1.
		int u = (axis + 1) % 3;
		int v = (axis + 2) % 3;
		return (b.get(u) - a.get(u)) * (c.get(v) - a.get(v))
				- (b.get(v) - a.get(v)) * (c.get(u) - a.get(u));
	}

	private int vertexIndex(Vector3f vector) {
		return vertexIndices.computeIfAbsent(new Key(vector), key -> {
			vertices.add(new Vector3f(vector));
			return vertices.size() - 1;
		});
	}

	private VehicleSeatMesh() {}

	// Quantized position used to weld nearly identical vertices
	private record Key(long x, long y, long z) {
		/**
		 * Example: x values 0.12341 and 0.12344 both round to 1234 and weld, but 0.12344 and
		 * 0.12346 round to 1234 and 1235 and stay apart.
		 */
		private Key(Vector3f vector) {
			this(Math.round(vector.x * VERTEX_SCALE),
					Math.round(vector.y * VERTEX_SCALE),
					Math.round(vector.z * VERTEX_SCALE));
		}
	}

	private record Face(int first, int second, int third) {
		private static Face of(int a, int b, int c) {
			int[] sorted = { a, b, c };
			Arrays.sort(sorted);
			return new Face(sorted[0], sorted[1], sorted[2]);
		}
	}

	/**
	 * Stores the smaller index first, so both directions of an edge compare equal.
	 */
	private record Edge(int from, int to) {
		private static Edge of(int a, int b) {
			return a < b ? new Edge(a, b) : new Edge(b, a);
		}
	}
}
