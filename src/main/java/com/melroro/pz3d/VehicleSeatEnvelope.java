/*
 * Turns a seat's triangle soup, nine floats per triangle, into a closed mesh that stands on a
 * floor height. The static close method treats non-vertical triangles as pieces of height planes
 * over the x–z ground plane and merges coplanar ones into 2D areas. It trims parts that lie under
 * another surface and builds each remaining surface as a top, a mirrored bottom at the floor, and
 * walls down to the next surface or the floor. A private instance holds the shared vertex list,
 * position index and triangle list. The tessellation, seam-splitting and hole-capping steps all
 * read and append to that state in a fixed order before the triangles are flattened back into
 * floats.
 */
package com.melroro.pz3d;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;
import org.lwjgl.util.glu.GLUtessellator;
import org.lwjgl.util.glu.GLUtessellatorCallbackAdapter;

final class VehicleSeatEnvelope {
	/**
	 * Key for merging vertices: each coordinate is scaled by 10,000 and rounded, so positions
	 * within about 0.0001 fall into the same cell or a neighbouring one.
	 */
	private record Vertex(long x, long y, long z) {
		Vertex(Vector3f vector) {
			this(
				Math.round(vector.x * 10_000.0f),
				Math.round(vector.y * 10_000.0f),
				Math.round(vector.z * 10_000.0f)
			);
		}
	}

	private record Rim(Vector3f a, Vector3f b) {
	}

	/**
	 * Height plane y = x·X + z·Z + w over the x–z ground plane. at gives the height above a point,
	 * and clipPolygon uses the same linear value as a signed side test.
	 */
	private record Plane(double x, double z, double w) {
		double at(Point point) {
			return this.x * point.x + this.z * point.z + this.w;
		}
	}

	/**
	 * A plane together with the ground-plane region it covers; the area is mutated as more
	 * coplanar triangles join.
	 */
	private record Patch(Plane plane, Area area) {
	}

	/**
	 * A ground-plane position whose z becomes the Area's y axis in toArea; in face code it holds
	 * the two non-dominant axes instead.
	 */
	private record Point(double x, double z) {
	}

	/**
	 * x and z rounded to a 1e-5 grid, used to reuse one Point for nearly equal positions so that
	 * shared corners get identical coordinates.
	 */
	private record Flat(long x, long z) {
		Flat(Point point) {
			this(Math.round(point.x * 100_000.0), Math.round(point.z * 100_000.0));
		}
	}

	/**
	 * Normal with its largest-magnitude component (axis) made positive, offset w with normal·p + w
	 * = 0, and an area drawn in the other two axes, taken cyclically after axis.
	 */
	private record FacePlane(Vector3f normal, double w, int axis, Area area) {
	}

	/**
	 * Undirected edge: of stores the smaller index first, so both directions of an edge are the
	 * same map key.
	 */
	private record BoundaryEdge(int a, int b) {
		static BoundaryEdge of(int a, int b) {
			return a < b ? new BoundaryEdge(a, b) : new BoundaryEdge(b, a);
		}
	}

	/**
	 * Canonical Point per Flat cell, filled by addVertex.
	 */
	private final Map<Flat, Point> points = new HashMap<>();
	private final List<Vector3f> vertices = new ArrayList<>();
	/**
	 * Maps grid keys to indices in vertices; several keys can point at one index once a near match
	 * has been cached.
	 */
	private final Map<Vertex, Integer> byPosition = new HashMap<>();
	/**
	 * Index triples into vertices, appended through triangle() and by fillOpenEdges.
	 */
	private final List<int[]> triangles = new ArrayList<>();

	// Returns the index of a vertex at the given position, reusing one that lies within rounding distance.
	private int addVertex(Point point, double y) {
		// Snapping the ground position to the first Point seen in its 1e-5 cell makes nearly equal
		// points produce the same float coordinates.
		Point canonical = this.points.computeIfAbsent(new Flat(point), key -> point);
		Vector3f position = new Vector3f((float) canonical.x, (float) y, (float) canonical.z);
		Vertex key = new Vertex(position);
		Integer existing = this.byPosition.get(key);
		if (existing != null)
			return existing;
		// Two positions 0.00001 apart can round into adjacent cells, so the 27 cells around the
		// key are searched. A hit within a distance of 0.0001 (squared 1e-8) is accepted and
		// cached under this key.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					Integer near = this.byPosition.get(new Vertex(key.x + dx, key.y + dy, key.z + dz));
					if (near != null && this.vertices.get(near).distanceSquared(position) < 1.0e-8) {
						this.byPosition.put(key, near);
						return near;
					}
				}
			}
		}
		int index = this.vertices.size();
		this.vertices.add(position);
		this.byPosition.put(key, index);
		return index;
	}

	/**
	 * Adds a triangle unless two indices repeat or the corners are nearly collinear.
	 */
	private void triangle(int a, int b, int c) {
		if (a == b || b == c || a == c)
			return;
		Vector3f first = new Vector3f(this.vertices.get(b)).sub(this.vertices.get(a));
		Vector3f second = new Vector3f(this.vertices.get(c)).sub(this.vertices.get(a));
		// scale is the longest edge squared, and the squared cross product must exceed 1e-12 of
		// it. With unit edges the triangle needs an area above 5e-7.
		double scale = Math.max(first.lengthSquared(), Math.max(second.lengthSquared(), this.vertices.get(b).distanceSquared(this.vertices.get(c))));
		if (new Vector3f(first).cross(second).lengthSquared() > scale * 1.0e-12)
			this.triangles.add(new int[] { a, b, c });
	}

	/**
	 * Builds a closed polygon Area from x–z points; fewer than three points give an empty Area.
	 */
	private static Area toArea(List<Point> points) {
		Path2D.Double path = new Path2D.Double();
		if (points.size() < 3)
			return new Area();
		path.moveTo(points.getFirst().x, points.getFirst().z);
		for (int i = 1; i < points.size(); i++)
			path.lineTo(points.get(i).x, points.get(i).z);
		path.closePath();
		return new Area(path);
	}

	/**
	 * Keeps the part of a polygon where plane.at is at least zero, edge by edge, starting with the
	 * closing edge from the last point. Each edge that crosses the line adds the crossing point.
	 * With distances 2 at previous and −1 at current, ratio is 2/(2+1), which lies 2/3 of the way
	 * along the edge.
	 */
	private static List<Point> clipPolygon(List<Point> input, Plane plane) {
		List<Point> output = new ArrayList<>();
		if (input.isEmpty())
			return output;
		Point previous = input.getLast();
		double previousDistance = plane.at(previous);
		for (Point current : input) {
			double currentDistance = plane.at(current);
			boolean previousInside = previousDistance >= 0.0;
			boolean currentInside = currentDistance >= 0.0;
			if (previousInside != currentInside) {
				double ratio = previousDistance / (previousDistance - currentDistance);
				output.add(new Point(previous.x + (current.x - previous.x) * ratio, previous.z + (current.z - previous.z) * ratio));
			}
			if (currentInside)
				output.add(current);
			previous = current;
			previousDistance = currentDistance;
		}
		return output;
	}

	/**
	 * points must hold whole triangles of nine floats each, and the result uses the same layout in
	 * a new array. IllegalArgumentException comes from the later steps when boundaries cannot be
	 * closed or tessellation fails.
	 */
	static float[] close(float[] points, float floorY) {
		points = bridgeRimGaps(points, floorY);
		List<Patch> input = new ArrayList<>();
		List<Vector3f[]> degenerateTriangles = new ArrayList<>();
		for (int offset = 0; offset < points.length; offset += 9) {
			Vector3f[] triangle = { new Vector3f(points[offset], points[offset + 1], points[offset + 2]),
				new Vector3f(points[offset + 3], points[offset + 4], points[offset + 5]),
				new Vector3f(points[offset + 6], points[offset + 7], points[offset + 8]) };
			for (Vector3f vertex : triangle) {
				// Rounding x and z to 1e-5 and y to 1e-6 lets copies of one corner from different
				// triangles compare equal in the tolerance checks below.
				vertex.x = Math.round(vertex.x * 100_000.0f) / 100_000.0f;
				vertex.y = Math.round(vertex.y * 1_000_000.0f) / 1_000_000.0f;
				vertex.z = Math.round(vertex.z * 100_000.0f) / 100_000.0f;
			}
			// denominator is twice the signed area of the triangle's x–z projection. When it falls
			// under 1e-4 of the 3D cross-product length, or under 1e-9, the triangle is nearly
			// vertical and has no usable height plane. Such triangles are set aside until the
			// faces are rebuilt.
			double denominator = ((double) triangle[1].x - triangle[0].x) * (triangle[2].z - triangle[0].z)
				- ((double) triangle[1].z - triangle[0].z) * (triangle[2].x - triangle[0].x);
			if (Math.abs(denominator) < Math.max(1.0e-9, new Vector3f(triangle[1]).sub(triangle[0])
				.cross(new Vector3f(triangle[2]).sub(triangle[0])).length() * 1.0e-4)) {
				degenerateTriangles.add(triangle);
				continue;
			}
			// Cramer's rule gives the slopes dy/dx and dy/dz, and w then places the plane through
			// the first corner. For corners (0,0,0), (1,1,0) and (0,2,1) as x,y,z, the denominator
			// is 1, the x slope 1, the z slope 2, and w is 0.
			double x = (((double) triangle[1].y - triangle[0].y) * (triangle[2].z - triangle[0].z)
				- ((double) triangle[2].y - triangle[0].y) * (triangle[1].z - triangle[0].z)) / denominator;
			double z = (((double) triangle[1].x - triangle[0].x) * (triangle[2].y - triangle[0].y)
				- ((double) triangle[2].x - triangle[0].x) * (triangle[1].y - triangle[0].y)) / denominator;
			Plane plane = new Plane(x, z, triangle[0].y - x * triangle[0].x - z * triangle[0].z);
			List<Point> polygon = List.of(new Point(triangle[0].x, triangle[0].z), new Point(triangle[1].x, triangle[1].z),
				new Point(triangle[2].x, triangle[2].z));
			// A triangle joins the first patch whose plane gives heights within 2e-5 of its own
			// plane at all three corners; its projected area is then united into that patch.
			Patch target = null;
			for (Patch patch : input) {
				if (polygon.stream().allMatch(point -> Math.abs(patch.plane.at(point) - plane.at(point)) < 2.0e-5)) {
					target = patch;
					break;
				}
			}
			Area area = toArea(polygon);
			if (target == null)
				input.add(new Patch(plane, area));
			else
				target.area.add(area);
		}

		// Each patch is trimmed against every other patch whose bounds touch it. The above plane
		// is positive where the other patch is higher; a rectangle one unit larger than the
		// remaining area is clipped to that side, intersected with the other's area and
		// subtracted. Only copies are trimmed, so each patch is compared with untrimmed areas, and
		// patches left empty are dropped.
		List<Patch> deduplicated = new ArrayList<>();
		for (int i = 0; i < input.size(); i++) {
			Patch patch = input.get(i);
			Area area = new Area(patch.area);
			for (int j = 0; j < input.size() && !area.isEmpty(); j++) {
				if (i == j)
					continue;
				Patch other = input.get(j);
				var bounds = area.getBounds2D();
				if (!bounds.intersects(other.area.getBounds2D()))
					continue;
				Plane above = new Plane(other.plane.x - patch.plane.x, other.plane.z - patch.plane.z,
					other.plane.w - patch.plane.w);
				List<Point> clip = clipPolygon(List.of(new Point(bounds.getMinX() - 1.0, bounds.getMinY() - 1.0),
					new Point(bounds.getMaxX() + 1.0, bounds.getMinY() - 1.0), new Point(bounds.getMaxX() + 1.0, bounds.getMaxY() + 1.0),
					new Point(bounds.getMinX() - 1.0, bounds.getMaxY() + 1.0)), above);
				Area overlap = toArea(clip);
				overlap.intersect(other.area);
				area.subtract(overlap);
			}
			if (!area.isEmpty())
				deduplicated.add(new Patch(patch.plane, area));
		}

		// Contours of every surviving patch, indexed like deduplicated, plus one flat list of all
		// their points for the T-junction pass.
		List<List<List<Point>>> allContours = new ArrayList<>();
		List<Point> allContourPoints = new ArrayList<>();
		for (Patch patch : deduplicated) {
			List<List<Point>> contours = areaContours(patch.area);
			allContours.add(contours);
			for (List<Point> contour : contours)
				allContourPoints.addAll(contour);
		}
		// Insert contour points of other patches that lie on an edge, so neighbouring patches share vertices.
		for (List<List<Point>> contours : allContours) {
			for (int c = 0; c < contours.size(); c++) {
				List<Point> contour = contours.get(c);
				List<Point> output = new ArrayList<>();
				for (int i = 0; i < contour.size(); i++) {
					Point a = contour.get(i);
					Point b = contour.get((i + 1) % contour.size());
					double dx = b.x - a.x;
					double dz = b.z - a.z;
					double lengthSquared = dx * dx + dz * dz;
					TreeMap<Double, Point> edgePoints = new TreeMap<>();
					edgePoints.put(0.0, a);
					// Each edge collects its start at fraction 0, plus any contour point whose
					// projection falls strictly inside the edge (1e-6 to 0.999999) and lies within
					// 1e-6 of it. The TreeMap orders these points along the edge, and the end
					// point arrives as the next edge's start.
					if (lengthSquared > 1.0e-14) {
						for (Point point : allContourPoints) {
							double fraction = ((point.x - a.x) * dx + (point.z - a.z) * dz) / lengthSquared;
							if (fraction <= 1.0e-6 || fraction >= 0.999999)
								continue;
							double distance = Math.pow(a.x + fraction * dx - point.x, 2.0) + Math.pow(a.z + fraction * dz - point.z, 2.0);
							if (distance < 1.0e-12)
								edgePoints.put(fraction, point);
						}
					}
					output.addAll(edgePoints.values());
				}
				contours.set(c, output);
			}
		}

		VehicleSeatEnvelope result = new VehicleSeatEnvelope();
		for (int surface = 0; surface < deduplicated.size(); surface++) {
			Patch patch = deduplicated.get(surface);
			List<List<Point>> contours = allContours.get(surface);
			// Tops and mirrored bottoms go in first, and the walls below reuse the same vertices
			// through addVertex.
			result.tessellateContours(contours, patch.plane, floorY);

			// Build walls from each contour edge down to the highest neighbouring patch or the floor.
			for (List<Point> rim : contours)
				for (int i = 0; i < rim.size(); i++) {
					Point a = rim.get(i);
					Point b = rim.get((i + 1) % rim.size());
					Point middle = new Point((a.x + b.x) * 0.5, (a.z + b.z) * 0.5);
					double edge = Math.hypot(b.x - a.x, b.z - a.z);
					if (edge < 1.0e-7)
						continue;
					// A perpendicular offset of 1e-6 samples both sides of the edge midpoint, so a
					// patch sharing the edge from either side is found. Among those patches, the
					// highest at the midpoint becomes the neighbour.
					double offsetX = (b.z - a.z) / edge * 1.0e-6;
					double offsetZ = (a.x - b.x) / edge * 1.0e-6;
					Patch neighbour = null;
					for (int i2 = 0; i2 < deduplicated.size(); i2++)
						if (i2 != surface) {
							Patch other = deduplicated.get(i2);
							if (other.area.contains(middle.x + offsetX, middle.z + offsetZ)
								|| other.area.contains(middle.x - offsetX, middle.z - offsetZ))
								if (neighbour == null || other.plane.at(middle) > neighbour.plane.at(middle))
									neighbour = other;
						}

					// The wall reaches down to the neighbour's height at each end, or to floorY
					// when there is no neighbour. Only the higher patch builds it, since an edge
					// not above the neighbour by more than 1e-6 at its midpoint is skipped.
					double lower = neighbour == null ? floorY : neighbour.plane.at(middle);
					double localLower = neighbour == null ? floorY : neighbour.plane.at(a);
					double localLower2 = neighbour == null ? floorY : neighbour.plane.at(b);
					if (patch.plane.at(middle) <= lower + 1.0e-6)
						continue;
					// a0 and a1 are the top corners, and b1 and b0 are the bottom corners under a
					// and b; the two triangles cover the quad a0, a1, b0, b1.
					int a0 = result.addVertex(a, patch.plane.at(a));
					int a1 = result.addVertex(b, patch.plane.at(b));
					int b0 = result.addVertex(b, localLower2);
					int b1 = result.addVertex(a, localLower);
					result.triangle(a0, a1, b0);
					result.triangle(a0, b0, b1);
				}
		}

		// buildFacePlanes clears and renumbers all vertices, so it runs before the deferred
		// vertical triangles are added by index.
		result.buildFacePlanes();
		for (Vector3f[] source : degenerateTriangles) {
			// A deferred triangle is kept only if its mean height is more than 1e-4 above the
			// highest patch covering a 2e-6 square at its x–z centroid. With no covering patch,
			// upper stays negative infinity and the triangle is kept. Both windings are added.
			Point centroid = new Point((source[0].x + source[1].x + source[2].x) / 3.0, (source[0].z + source[1].z + source[2].z) / 3.0);
			double upper = Double.NEGATIVE_INFINITY;
			for (Patch patch : deduplicated)
				if (patch.area.intersects(centroid.x - 1.0e-6, centroid.z - 1.0e-6, 2.0e-6, 2.0e-6))
					upper = Math.max(upper, patch.plane.at(centroid));
			if ((source[0].y + source[1].y + source[2].y) / 3.0 <= upper + 1.0e-4)
				continue;
			int a = result.addVertex(new Point(source[0].x, source[0].z), source[0].y);
			int b = result.addVertex(new Point(source[1].x, source[1].z), source[1].y);
			int c = result.addVertex(new Point(source[2].x, source[2].z), source[2].y);
			result.triangle(a, b, c);
			result.triangle(c, b, a);
		}

		// The first seam pass splits triangles at vertices on their edges, so edges shared by
		// neighbours carry the same indices before open edges are counted. traceContours then caps
		// the remaining holes, the second pass splits the new cap triangles at existing vertices,
		// and fillOpenEdges closes nearly flat gaps last.
		result.retriangulateSeams();
		result.traceContours();
		result.retriangulateSeams();
		result.fillOpenEdges();

		// Flattens the triangles back to nine floats each, in list order.
		float[] output = new float[result.triangles.size() * 9];
		int index = 0;
		for (int[] triangle : result.triangles)
			for (int vertexIndex : triangle) {
				Vector3f vertex = result.vertices.get(vertexIndex);
				output[index++] = vertex.x;
				output[index++] = vertex.y;
				output[index++] = vertex.z;
			}
		return output;
	}

	// Adds quads between pairs of open, roughly horizontal edges along x that lie close to each other above the floor.
	private static float[] bridgeRimGaps(float[] points, float floorY) {
		// Edges are keyed by the sorted string forms of their two quantized corners, so both
		// directions match. counts holds how many triangles use each edge, and an edge used once
		// is open. Each Rim is stored with its smaller-x end first.
		Map<String, Rim> rims = new LinkedHashMap<>();
		Map<String, Integer> counts = new HashMap<>();
		for (int offset = 0; offset < points.length; offset += 9)
			for (int i = 0; i < 3; i++) {
				int aOffset = offset + i * 3;
				int bOffset = offset + (i + 1) % 3 * 3;
				Vector3f a = new Vector3f(points[aOffset], points[aOffset + 1], points[aOffset + 2]);
				Vector3f b = new Vector3f(points[bOffset], points[bOffset + 1], points[bOffset + 2]);
				String aKey = new Vertex(a).toString();
				String bKey = new Vertex(b).toString();
				String key = aKey.compareTo(bKey) < 0 ? aKey + '|' + bKey : bKey + '|' + aKey;
				counts.merge(key, 1, Integer::sum);
				rims.put(key, a.x < b.x ? new Rim(a, b) : new Rim(b, a));
			}

		List<Rim> boundaryRims = new ArrayList<>();
		rims.forEach((key, rim) -> {
			float length = rim.b.x - rim.a.x;
			// A boundary rim is open, longer than 0.05 along x, changes y and z by under 5% of
			// that length, and lies wholly more than 0.35 above the floor.
			if (counts.get(key) == 1 && length > 0.05f
				&& Math.abs(rim.b.y - rim.a.y) < length * 0.05f
				&& Math.abs(rim.b.z - rim.a.z) < length * 0.05f
				&& Math.min(rim.a.y, rim.b.y) > floorY + 0.35f)
				boundaryRims.add(rim);
		});

		List<Vector3f> triangles = new ArrayList<>();
		for (int i = 0; i < boundaryRims.size(); i++)
			for (int j = i + 1; j < boundaryRims.size(); j++) {
				Rim a = boundaryRims.get(i);
				Rim b = boundaryRims.get(j);
				// Two rims are bridged only over a shared x range of at least 0.05. The average z
				// gap at the two ends must lie between 0.002 and 0.3, and the heights at each end
				// may differ by at most 0.08. The quad a0, a1, b0, b1 is then added as two
				// triangles.
				float start = Math.max(a.a.x, b.a.x);
				float end = Math.min(a.b.x, b.b.x);
				if (end - start < 0.05f)
					continue;
				Vector3f a0 = interpolateRim(a, start);
				Vector3f a1 = interpolateRim(a, end);
				Vector3f b0 = interpolateRim(b, end);
				Vector3f b1 = interpolateRim(b, start);
				float zRidge = Math.abs((a0.z + a1.z - b0.z - b1.z) * 0.5f);
				if (zRidge < 0.002f || zRidge > 0.3f || Math.abs(a0.y - b1.y) > 0.08f || Math.abs(a1.y - b0.y) > 0.08f)
					continue;
				triangles.addAll(List.of(a0, a1, b0, a0, b0, b1));
			}
		// With nothing to bridge, the input array itself is returned; otherwise a longer copy
		// carries the new triangles after the original ones.
		if (triangles.isEmpty())
			return points;
		float[] output = Arrays.copyOf(points, points.length + triangles.size() * 3);
		int index = points.length;
		for (Vector3f vertex : triangles) {
			output[index++] = vertex.x;
			output[index++] = vertex.y;
			output[index++] = vertex.z;
		}
		return output;
	}

	/**
	 * Point on the rim at the given x, by linear interpolation; the division needs distinct end x
	 * values, which the 0.05 length check ensures for boundary rims.
	 */
	private static Vector3f interpolateRim(Rim rim, float x) {
		float fraction = (x - rim.a.x) / (rim.b.x - rim.a.x);
		return new Vector3f(rim.a).lerp(rim.b, fraction);
	}

	/**
	 * Edge use is counted over undirected edges, and an odd count marks an edge as open.
	 */
	private void fillOpenEdges() {
		Map<BoundaryEdge, Integer> edgeCounts = new LinkedHashMap<>();
		for (int[] triangle : this.triangles)
			for (int edge = 0; edge < 3; edge++)
				edgeCounts.merge(BoundaryEdge.of(triangle[edge], triangle[(edge + 1) % 3]), 1, Integer::sum);
		Set<BoundaryEdge> open = new LinkedHashSet<>();
		edgeCounts.forEach((edge, count) -> {
			if ((count & 1) != 0)
				open.add(edge);
		});

		// Close three open edges that form a nearly degenerate triangle.
		for (BoundaryEdge outer : new ArrayList<>(open)) {
			if (!open.contains(outer))
				continue;
			for (BoundaryEdge inner : new ArrayList<>(open)) {
				// inner must share outer.b, and opposite is its other end. If inner is outer
				// itself, its far end is outer.a and the check below skips it.
				int opposite = inner.a == outer.b ? inner.b : inner.b == outer.b ? inner.a : -1;
				if (opposite < 0 || opposite == outer.a)
					continue;
				BoundaryEdge closing = BoundaryEdge.of(opposite, outer.a);
				if (!open.contains(closing))
					continue;
				Vector3f pa = this.vertices.get(outer.a);
				Vector3f pb = this.vertices.get(outer.b);
				Vector3f pc = this.vertices.get(opposite);
				Vector3f ab = new Vector3f(pb).sub(pa);
				Vector3f ac = new Vector3f(pc).sub(pa);
				double scale = Math.max(ab.lengthSquared(),
					Math.max(ac.lengthSquared(), pb.distanceSquared(pc)));
				// The triangle is skipped when its squared cross product exceeds 4e-8 of the
				// longest squared edge; with unit edges, that means an area above 1e-4. Otherwise
				// it is added and its three edges leave the open set. Holes that are not such
				// slivers stay open.
				if (new Vector3f(ab).cross(ac).lengthSquared() > scale * 4.0e-8)
					continue;
				open.remove(outer);
				open.remove(inner);
				open.remove(closing);
				this.triangles.add(new int[] { outer.a, outer.b, opposite });
				break;
			}
		}
	}

	// Walks the open edges into loops and caps every simple sub-loop with a planar face.
	private void traceContours() {
		// Open edges are those used an odd number of times, counted as in fillOpenEdges.
		Map<BoundaryEdge, Integer> edgeCounts = new LinkedHashMap<>();
		for (int[] triangle : this.triangles)
			for (int edge = 0; edge < 3; edge++)
				edgeCounts.merge(BoundaryEdge.of(triangle[edge], triangle[(edge + 1) % 3]), 1, Integer::sum);
		Set<BoundaryEdge> open = new LinkedHashSet<>();
		edgeCounts.forEach((edge, count) -> {
			if ((count & 1) != 0)
				open.add(edge);
		});
		// Each walk starts from the first remaining open edge and follows the first open edge
		// touching the current vertex until it returns to the start. A dead end throws, so every
		// open edge must belong to a closed walk.
		while (!open.isEmpty()) {
			BoundaryEdge first = open.iterator().next();
			open.remove(first);
			List<Integer> loop = new ArrayList<>();
			loop.add(first.a);
			int current = first.b;
			while (current != loop.getFirst()) {
				loop.add(current);
				BoundaryEdge next = null;
				for (BoundaryEdge edge : open)
					if (edge.a == current || edge.b == current) {
						next = edge;
						break;
					}
				if (next == null)
					throw new IllegalArgumentException("Seat boundary does not form a contour");
				open.remove(next);
				current = next.a == current ? next.b : next.a;
			}
			// A walk may pass a vertex twice. Vertices are pushed onto unique, and on a repeat the
			// stretch since the earlier position forms a simple loop; appending the start vertex
			// emits the final loop. For walk 1,2,3,4,2,5, the second 2 caps 2,3,4 and drops unique
			// back to 1,2, and the closing 1 then caps 1,2,5.
			List<Integer> unique = new ArrayList<>();
			Map<Integer, Integer> lastPosition = new HashMap<>();
			List<Integer> closedLoop = new ArrayList<>(loop);
			closedLoop.add(loop.getFirst());
			for (int vertex : closedLoop) {
				Integer position = lastPosition.get(vertex);
				if (position == null) {
					lastPosition.put(vertex, unique.size());
					unique.add(vertex);
					continue;
				}
				List<Integer> simpleLoop = new ArrayList<>(unique.subList(position, unique.size()));
				if (simpleLoop.size() >= 3)
					this.addContourFace(simpleLoop);
				while (unique.size() > position + 1)
					lastPosition.remove(unique.removeLast());
			}
		}
	}

	/**
	 * Newell's method sums the loop's edges into a normal that works for any planar polygon, even
	 * one with collinear runs. A near-zero normal means the loop encloses no area, and it is
	 * skipped.
	 */
	private void addContourFace(List<Integer> loop) {
		double nx = 0.0;
		double ny = 0.0;
		double nz = 0.0;
		for (int i = 0; i < loop.size(); i++) {
			Vector3f a = this.vertices.get(loop.get(i));
			Vector3f b = this.vertices.get(loop.get((i + 1) % loop.size()));
			nx += ((double) a.y - b.y) * ((double) a.z + b.z);
			ny += ((double) a.z - b.z) * ((double) a.x + b.x);
			nz += ((double) a.x - b.x) * ((double) a.y + b.y);
		}
		Vector3f normal = new Vector3f((float) nx, (float) ny, (float) nz);
		if (normal.lengthSquared() < 1.0e-20)
			return;
		normal.normalize();
		// The normal is flipped so its largest-magnitude component is positive, as in
		// buildFacePlanes. Every loop vertex must lie within 0.0003 of the plane or an exception
		// is thrown. The loop is then projected onto the other two axes and tessellated.
		int axis = normal.absolute(new Vector3f()).maxComponent();
		if (normal.get(axis) < 0.0f)
			normal.negate();
		Vector3f anchor = this.vertices.get(loop.getFirst());
		double w = -((double) normal.x * anchor.x + (double) normal.y * anchor.y + (double) normal.z * anchor.z);
		for (int vertex : loop)
			if (Math.abs(normal.dot(this.vertices.get(vertex)) + w) > 0.0003)
				throw new IllegalArgumentException("Seat closing contour is not planar: "
					+ loop.stream().map(this.vertices::get).toList() + " normal=" + normal);
		int u = (axis + 1) % 3;
		int v = (axis + 2) % 3;
		List<Point> contour = new ArrayList<>();
		for (int vertex : loop) {
			Vector3f position = this.vertices.get(vertex);
			contour.add(new Point(position.get(u), position.get(v)));
		}
		this.tessellateFace(new FacePlane(normal, w, axis, toArea(contour)));
	}

	// Merges coplanar triangles into faces and rebuilds the mesh from them.
	private void buildFacePlanes() {
		// Triangles are grouped into faces that share a dominant axis, have normals with a dot
		// product above 0.999999, and hold all three corners within 2e-5 of the face plane.
		// Flipping normals to a positive dominant component lets triangles of either winding on
		// one plane join the same face.
		List<FacePlane> faces = new ArrayList<>();
		for (int[] triangle : this.triangles) {
			Vector3f a = this.vertices.get(triangle[0]);
			Vector3f b = this.vertices.get(triangle[1]);
			Vector3f c = this.vertices.get(triangle[2]);
			Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
			int axis = normal.absolute(new Vector3f()).maxComponent();
			if (normal.get(axis) < 0.0f)
				normal.negate();
			double w = -normal.dot(a);
			FacePlane target = null;
			for (FacePlane face : faces) {
				if (face.axis == axis && face.normal.dot(normal) > 0.999999
					&& Math.abs(face.normal.dot(a) + face.w) < 2.0e-5
					&& Math.abs(face.normal.dot(b) + face.w) < 2.0e-5
					&& Math.abs(face.normal.dot(c) + face.w) < 2.0e-5) {
					target = face;
					break;
				}
			}
			int u = (axis + 1) % 3;
			int v = (axis + 2) % 3;
			// Each triangle is projected onto the two axes after the dominant one and united into
			// its face's Area.
			Area area = toArea(List.of(new Point(a.get(u), a.get(v)), new Point(b.get(u), b.get(v)),
				new Point(c.get(u), c.get(v))));
			if (target == null)
				faces.add(new FacePlane(normal, w, axis, area));
			else
				target.area.add(area);
		}
		// Every earlier vertex index is discarded here, and the mesh is rebuilt only from the face
		// areas, so no index may be held across this call.
		this.triangles.clear();
		this.vertices.clear();
		this.byPosition.clear();
		this.points.clear();
		for (FacePlane face : faces)
			this.tessellateFace(face);
	}

	/**
	 * Triangulates a face's area with the GLU tessellator in projected (u, v) coordinates and maps
	 * every output corner back onto the face plane as a vertex index.
	 */
	private void tessellateFace(FacePlane face) {
		GLUtessellator tessellator = GLU.gluNewTess();
		GLUtessellatorCallbackAdapter callback = new GLUtessellatorCallbackAdapter() {
			private final int[] emitted = new int[3];
			private int emittedCount;

			@Override
			public void begin(int primitive) {
				// Registering an edge-flag callback, even an empty one, makes GLU emit separate
				// triangles instead of fans or strips, so any other primitive is rejected.
				if (primitive != GL11.GL_TRIANGLES)
					throw new IllegalArgumentException("Unexpected seat face mode");
				this.emittedCount = 0;
			}

			@Override
			public void edgeFlag(boolean edgeFlag) {
			}

			@Override
			public void vertex(Object data) {
				// Corners arrive one at a time, and every third corner completes a triangle in
				// emission order.
				this.emitted[this.emittedCount++ % 3] = (Integer) data;
				if (this.emittedCount % 3 == 0)
					triangle(this.emitted[0], this.emitted[1], this.emitted[2]);
			}

			@Override
			public void combine(double[] coordinates, Object[] data, float[] weights, Object[] output) {
				// Vertices that GLU creates where contours cross are projected onto the face plane
				// and merged like any other vertex.
				output[0] = projectToVertex(face, new Point(coordinates[0], coordinates[1]));
			}

			@Override
			public void error(int errorCode) {
				throw new IllegalArgumentException("Seat face tessellation failed: " + errorCode);
			}
		};
		try {
			// A fixed +z normal tells GLU which plane the input lies in, and the odd winding rule
			// treats nested contours of an Area as holes.
			tessellator.gluTessNormal(0.0, 0.0, 1.0);
			tessellator.gluTessProperty(GLU.GLU_TESS_WINDING_RULE, GLU.GLU_TESS_WINDING_ODD);
			tessellator.gluTessCallback(GLU.GLU_TESS_BEGIN, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_VERTEX, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_EDGE_FLAG, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_COMBINE, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_ERROR, callback);
			tessellator.gluTessBeginPolygon(null);
			for (List<Point> contour : areaContours(face.area)) {
				tessellator.gluTessBeginContour();
				for (Point point : contour) {
					double[] input = { point.x, point.z, 0.0 };
					tessellator.gluTessVertex(input, 0, this.projectToVertex(face, point));
				}
				tessellator.gluTessEndContour();
			}
			tessellator.gluTessEndPolygon();
		} finally {
			tessellator.gluDeleteTess();
		}
	}

	/**
	 * Rebuilds the 3D point from its two projected coordinates by solving normal·p + w = 0 for the
	 * dominant component. That component is nonzero because it is the largest. Example: normal
	 * (0,1,0) with w = −2 gives y = 2 for any x and z.
	 */
	private int projectToVertex(FacePlane face, Point point) {
		int u = (face.axis + 1) % 3;
		int v = (face.axis + 2) % 3;
		Vector3f vertex = new Vector3f();
		vertex.setComponent(u, (float) point.x);
		vertex.setComponent(v, (float) point.z);
		vertex.setComponent(face.axis, (float) ((-face.w - face.normal.get(u) * point.x
			- face.normal.get(v) * point.z) / face.normal.get(face.axis)));
		return this.addVertex(new Point(vertex.x, vertex.z), vertex.y);
	}

	/**
	 * Twice the signed area of the triangle origin, a, b; the value is positive when the three
	 * points turn counterclockwise.
	 */
	private static double cross2D(double[] origin, double[] a, double[] b) {
		return (a[0] - origin[0]) * (b[1] - origin[1]) - (a[1] - origin[1]) * (b[0] - origin[0]);
	}

	// Splits triangles at vertices lying on their edges, using ear clipping in barycentric coordinates.
	private void retriangulateSeams() {
		// Only vertices that exist at the start serve as split points, so vertices added during
		// this pass are not tested.
		List<int[]> originalTriangles = new ArrayList<>(this.triangles);
		this.triangles.clear();
		int originalVertexCount = this.vertices.size();
		for (int[] triangle : originalTriangles) {
			List<Integer> loop = new ArrayList<>();
			Map<Integer, double[]> barycentric = new HashMap<>();
			// Each triangle gets its own 2D frame in which its corners map to (0,0), (1,0) and
			// (0,1). A point at fraction f along edge 0, 1 or 2 maps to (f,0), (1−f,f) or (0,1−f),
			// so the perimeter runs counterclockwise.
			barycentric.put(triangle[0], new double[] { 0.0, 0.0 });
			barycentric.put(triangle[1], new double[] { 1.0, 0.0 });
			barycentric.put(triangle[2], new double[] { 0.0, 1.0 });
			for (int edge = 0; edge < 3; edge++) {
				int a = triangle[edge];
				int b = triangle[(edge + 1) % 3];
				Vector3f origin = this.vertices.get(a);
				Vector3f direction = new Vector3f(this.vertices.get(b)).sub(origin);
				double lengthSquared = direction.lengthSquared();
				TreeMap<Double, Integer> cuts = new TreeMap<>();
				cuts.put(0.0, a);
				if (lengthSquared > 1.0e-16)
					for (int candidate = 0; candidate < originalVertexCount; candidate++) {
						if (candidate == a || candidate == b)
							continue;
						Vector3f relative = new Vector3f(this.vertices.get(candidate)).sub(origin);
						double fraction = relative.dot(direction) / lengthSquared;
						if (fraction <= 1.0e-5 || fraction >= 0.99999)
							continue;
						Vector3f offset = new Vector3f(direction).mul((float) fraction);
						if (offset.distanceSquared(relative) < 1.0e-12)
							cuts.put(fraction, candidate);
					}
				for (Map.Entry<Double, Integer> entry : cuts.entrySet()) {
					int vertex = entry.getValue();
					// Each edge's end reappears as the next edge's start, so vertices already in
					// the loop are skipped.
					if (loop.contains(vertex))
						continue;
					loop.add(vertex);
					double fraction = entry.getKey();
					barycentric.putIfAbsent(vertex, edge == 0 ? new double[] { fraction, 0.0 }
						: edge == 1 ? new double[] { 1.0 - fraction, fraction }
						: new double[] { 0.0, 1.0 - fraction });
				}
			}
			// A corner is clipped as an ear when it turns counterclockwise by more than 1e-12 and
			// no other loop vertex lies inside or on the ear. For loop a, m, b, c with m at
			// fraction 0.5 on edge 0, the ear c, a, m passes, leaving m, b, c as the last
			// triangle. If no ear is found, an exception is thrown.
			while (loop.size() > 3) {
				boolean removed = false;
				for (int i = 0; i < loop.size(); i++) {
					int previous = loop.get((i + loop.size() - 1) % loop.size());
					int current = loop.get(i);
					int next = loop.get((i + 1) % loop.size());
					double[] ap = barycentric.get(previous);
					double[] ac = barycentric.get(current);
					double[] an = barycentric.get(next);
					if (cross2D(ap, ac, an) <= 1.0e-12)
						continue;
					boolean ear = true;
					for (int vertex : loop) {
						if (vertex == previous || vertex == current || vertex == next)
							continue;
						double[] point = barycentric.get(vertex);
						if (cross2D(ap, ac, point) >= -1.0e-12 && cross2D(ac, an, point) >= -1.0e-12
							&& cross2D(an, ap, point) >= -1.0e-12) {
							ear = false;
							break;
						}
					}
					if (ear) {
						this.triangle(previous, current, next);
						loop.remove(i);
						removed = true;
						break;
					}
				}
				if (!removed)
					throw new IllegalArgumentException("Seat seam has an invalid perimeter");
			}
			if (loop.size() == 3)
				this.triangle(loop.get(0), loop.get(1), loop.get(2));
		}
	}

	/**
	 * Reads an Area's outline as point lists, one per closed subpath. Areas built from polygons
	 * hold only straight segments, and any curve segment throws.
	 */
	private static List<List<Point>> areaContours(Area area) {
		List<List<Point>> contours = new ArrayList<>();
		List<Point> contour = null;
		double[] coordinates = new double[6];
		for (PathIterator path = area.getPathIterator(null); !path.isDone(); path.next()) {
			switch (path.currentSegment(coordinates)) {
				case PathIterator.SEG_MOVETO -> {
					contour = new ArrayList<>();
					contours.add(contour);
					contour.add(new Point(coordinates[0], coordinates[1]));
				}
				case PathIterator.SEG_LINETO -> contour.add(new Point(coordinates[0], coordinates[1]));
				case PathIterator.SEG_CLOSE -> {
				}
				default -> throw new IllegalArgumentException("Curved seat contour");
			}
		}
		// Drop zero-length edges and points where the contour doubles back on itself.
		for (List<Point> itemContour : contours)
			for (boolean changed = true; changed && itemContour.size() >= 3;) {
				changed = false;
				for (int j = 0; j < itemContour.size(); j++) {
					Point a = itemContour.get((j + itemContour.size() - 1) % itemContour.size());
					Point b = itemContour.get(j);
					Point c = itemContour.get((j + 1) % itemContour.size());
					double abX = b.x - a.x;
					double abZ = b.z - a.z;
					double bcX = c.x - b.x;
					double bcZ = c.z - b.z;
					// A backtrack means the contour reverses direction while both edges are
					// collinear within 1e-9 of the longer edge's length; removing b flattens that
					// spike. After each removal the scan restarts.
					boolean backtrack = abX * bcX + abZ * bcZ < 0.0
						&& Math.abs(abX * bcZ - abZ * bcX) < 1.0e-9 * Math.max(Math.hypot(abX, abZ), Math.hypot(bcX, bcZ));
					if (Math.hypot(abX, abZ) < 1.0e-9 || backtrack) {
						itemContour.remove(j);
						changed = true;
						break;
					}
				}
			}
		// Contours with fewer than three points, or whose doubled signed area is under 1e-9 of
		// their perimeter, enclose almost no area and are dropped.
		contours.removeIf(itemContour -> {
			double signedArea = 0.0;
			double length = 0.0;
			for (int i = 0; i < itemContour.size(); i++) {
				Point a = itemContour.get(i);
				Point b = itemContour.get((i + 1) % itemContour.size());
				signedArea += a.x * b.z - b.x * a.z;
				length += Math.hypot(b.x - a.x, b.z - a.z);
			}
			return itemContour.size() < 3 || Math.abs(signedArea) < length * 1.0e-9;
		});
		return contours;
	}

	// Tessellates the top of a patch and adds the mirrored bottom at floor height.
	private void tessellateContours(List<List<Point>> input, Plane plane, float floorY) {
		GLUtessellator tessellator = GLU.gluNewTess();
		GLUtessellatorCallbackAdapter callback = new GLUtessellatorCallbackAdapter() {
			private final int[] emitted = new int[3];
			private int emittedCount;

			@Override
			public void begin(int primitive) {
				if (primitive != GL11.GL_TRIANGLES)
					throw new IllegalArgumentException("Unexpected seat tessellation mode");
				this.emittedCount = 0;
			}

			@Override
			public void edgeFlag(boolean edgeFlag) {
			}

			@Override
			public void vertex(Object data) {
				this.emitted[this.emittedCount++ % 3] = (Integer) data;
				if (this.emittedCount % 3 == 0) {
					int a = this.emitted[0];
					int b = this.emitted[1];
					int c = this.emitted[2];
					// The bottom copy lists the corners in reverse order at floorY, so its winding
					// is opposite to the top's.
					triangle(a, b, c);

					Vector3f pa = vertices.get(a);
					Vector3f pb = vertices.get(b);
					Vector3f pc = vertices.get(c);
					triangle(
						addVertex(new Point(pc.x, pc.z), floorY),
						addVertex(new Point(pb.x, pb.z), floorY),
						addVertex(new Point(pa.x, pa.z), floorY)
					);
				}
			}

			@Override
			public void combine(double[] coordinates, Object[] data, float[] weights, Object[] output) {
				// Crossing points that GLU creates take their height from the patch plane.
				Point point = new Point(coordinates[0], coordinates[1]);
				output[0] = addVertex(point, plane.at(point));
			}

			@Override
			public void error(int errorCode) {
				throw new IllegalArgumentException("Seat contour tessellation failed: " + errorCode);
			}
		};
		try {
			tessellator.gluTessNormal(0.0, 0.0, 1.0);
			tessellator.gluTessProperty(GLU.GLU_TESS_WINDING_RULE, GLU.GLU_TESS_WINDING_ODD);
			tessellator.gluTessCallback(GLU.GLU_TESS_BEGIN, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_VERTEX, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_EDGE_FLAG, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_COMBINE, callback);
			tessellator.gluTessCallback(GLU.GLU_TESS_ERROR, callback);
			tessellator.gluTessBeginPolygon(null);
			for (List<Point> contour : input) {
				tessellator.gluTessBeginContour();
				for (Point point : contour) {
					double[] vertex = { point.x, point.z, 0.0 };
					tessellator.gluTessVertex(vertex, 0, this.addVertex(point, plane.at(point)));
				}
				tessellator.gluTessEndContour();
			}
			tessellator.gluTessEndPolygon();
		} finally {
			tessellator.gluDeleteTess();
		}
	}

	/**
	 * Instances exist only inside close, which creates one and reads its triangles out at the end.
	 */
	private VehicleSeatEnvelope() {
	}
}
