/*
 * Turns a static object's box geometry into triangle data in tile coordinates, merges the boxes of
 * every part of a multi-tile object into one shape, and picks a face to carry a label. capture
 * checks each box and collects its world bounds; shape needs complete to pass, removes duplicate
 * boxes through unique, then asks label for a plane. label scores faces by size and facing, and
 * rejects any plane that isUnobstructed finds covered by another piece. Boxes are y-up in local
 * space, while the output puts height in z and shifts x and y by half a tile. ray tests a single
 * triangle in the same 9-float vertex layout.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.tileDepth.TileGeometryFile;

//Owns the native box geometry of static objects and places labels on its faces.

final class FurnitureGeometry {
	/**
	 * Local min/max corners plus a translation and a rotation in degrees, applied as translation
	 * then XYZ rotation.
	 */
	record Box(FurnitureBounds.Bounds local, float tx, float ty, float tz, float rx, float ry, float rz){
		Matrix4f transform(){
			float radians = (float)Math.PI / 180.0F;
			return new Matrix4f()
					.translation(tx, ty, tz)
					.rotateXYZ(rx * radians, ry * radians, rz * radians);
		}

		FurnitureBounds.Bounds bounds(){
			Matrix4f transform = transform();
			FurnitureBounds.Bounds result = null;
			// Bits of mask pick each of the 8 corners: bit 0 picks x, bit 1 picks y, bit 2 picks
			// z, so mask 5 gives (x1, y0, z1).
			for(int mask = 0; mask < 8; mask++){
				Vector3f point = transform.transformPosition(new Vector3f(
						(mask & 1) == 0 ? local.x0() : local.x1(),
						(mask & 2) == 0 ? local.y0() : local.y1(),
						(mask & 4) == 0 ? local.z0() : local.z1()));
				// Maps each point to tile space (x+0.5, z+0.5, height y) as a zero-size bounds,
				// and the union over all corners is the rotated box's extent.
				FurnitureBounds.Bounds cell = new FurnitureBounds.Bounds(
						point.x + 0.5F, point.z + 0.5F, point.y,
						point.x + 0.5F, point.z + 0.5F, point.y);
				result = result == null ? cell : result.union(cell);
			}
			return result;
		}

		float[] vertices(float xOffset, float yOffset, float zOffset){
			// Each vertex spans 9 floats, with the position in 0-2 and the normal in 3-5; only
			// these six are rewritten below.
			float[] data = Geometry.vertices(List.of(local.box(false, false)));
			Matrix4f transform = transform();
			for(int offset = 0; offset < data.length; offset += 9){
				Vector3f point = transform.transformPosition(new Vector3f(data[offset], data[offset + 1], data[offset + 2]));
				// transformDirection skips the translation, so normals are only rotated.
				Vector3f normal = transform.transformDirection(new Vector3f(data[offset + 3], data[offset + 4], data[offset + 5]));
				data[offset] = point.x + 0.5F + xOffset;
				data[offset + 1] = point.z + 0.5F + yOffset;
				data[offset + 2] = point.y + zOffset;
				data[offset + 3] = normal.x;
				data[offset + 4] = normal.z;
				data[offset + 5] = normal.y;
			}
			// Swapping the second and third vertex of every 27-float triangle reverses its
			// winding, which the y/z swap above had mirrored.
			for(int vertex = 0; vertex < data.length; vertex += 27)
				for(int component = 0; component < 9; component++){
					float saved = data[vertex + 9 + component];
					data[vertex + 9 + component] = data[vertex + 18 + component];
					data[vertex + 18 + component] = saved;
				}
			return data;
		}
	}

	record Native(FurnitureBounds.Bounds bounds, List<Box> boxes){
		Native{ boxes = List.copyOf(boxes); }
	}

	/**
	 * Per-component tolerance used by sameGeometry when matching positions and normals.
	 */
	static final float COPY_EPSILON = 0.00025F;

	static Native capture(List<TileGeometryFile.Geometry> geometry){
		ArrayList<Box> boxes = new ArrayList<>();
		FurnitureBounds.Bounds bounds = null;
		for(TileGeometryFile.Geometry item : geometry){
			// A single non-box item makes the whole capture fail with null.
			if(!item.isBox())
				return null;
			TileGeometryFile.Box box = item.asBox();
			// Non-finite values or an inverted min/max also reject the whole list.
			if(!box.min.isFinite() || !box.max.isFinite() || !box.translate.isFinite() || !box.rotate.isFinite()
					|| box.min.x > box.max.x || box.min.y > box.max.y || box.min.z > box.max.z)
				return null;
			Box native_box = new Box(
					new FurnitureBounds.Bounds(box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z),
					box.translate.x, box.translate.y, box.translate.z,
					box.rotate.x, box.rotate.y, box.rotate.z);
			boxes.add(native_box);
			FurnitureBounds.Bounds box_bounds = native_box.bounds();
			bounds = bounds == null ? box_bounds : bounds.union(box_bounds);
		}
		// An empty geometry list leaves bounds null, so the result is null.
		return bounds == null || !bounds.valid() ? null : new Native(bounds, boxes);
	}

	/**
	 * True only when the distinct (x, y, z) positions and the contributor count both equal the
	 * largest expectedParts, which is at least 1. Two parts at distinct cells with expectedParts 2
	 * pass; two parts on the same cell give 1 key and fail.
	 */
	static boolean complete(List<FurnitureSubsystem.Part> contributors){
		HashSet<List<Object>> keys = new HashSet<>();
		int expected = 1;
		for(FurnitureSubsystem.Part contributor : contributors){
			keys.add(List.of(contributor.x(), contributor.y(), contributor.z()));
			expected = Math.max(expected, contributor.expectedParts());
		}
		return keys.size() == expected && contributors.size() == expected;
	}

	static List<float[]> unique(List<FurnitureSubsystem.Part> contributors){
		// The first contributor is the anchor, so the list must not be empty; getFirst throws on
		// an empty list.
		FurnitureSubsystem.Key anchor = contributors.getFirst().key();
		// The anchor's level times 2.44949 gives its base height, and each box is offset from
		// there, raised by the anchor's lift.
		float anchorZ = anchor.level() * 2.44949F;
		ArrayList<float[]> pieces = new ArrayList<>();
		for(FurnitureSubsystem.Part contributor : contributors)
			for(Box box : contributor.geometry()){
				float[] vertices = box.vertices(contributor.x() - anchor.x(),
						contributor.y() - anchor.y(),
						contributor.z() - anchorZ + anchor.lift());
				// A box already present within COPY_EPSILON, for example one shared by two parts,
				// is kept once.
				if(pieces.stream().noneMatch(existing -> sameGeometry(existing, vertices)))
					pieces.add(vertices);
			}
		return pieces;
	}

	private static boolean sameGeometry(float[] a, float[] b){
		// Only components 0-5 (position and normal) are compared, over the length of a.
		for(int vertex = 0; vertex < a.length; vertex += 9)
			for(int component = 0; component < 6; component++)
				if(Math.abs(a[vertex + component] - b[vertex + component]) > COPY_EPSILON)
					return false;
		return true;
	}

	static FurnitureShapes.Shape shape(List<FurnitureSubsystem.Part> contributors){
		// Falls back to the bounding shape when parts are missing or any part has no boxes.
		if(!complete(contributors) || contributors.stream().anyMatch(contributor -> contributor.geometry().isEmpty()))
			return FurnitureShapes.bounding(contributors);
		List<float[]> pieces = unique(contributors);
		FurnitureSubsystem.Key anchor = contributors.getFirst().key();
		float anchorZ = anchor.level() * 2.44949F;
		FurnitureBounds.Bounds bounds = contributors.getFirst().bounds();
		for(FurnitureSubsystem.Part contributor : contributors)
			bounds = bounds.union(contributor.bounds());
		// The label is found in anchor-relative coordinates, and its center is moved back to world
		// space below.
		FurniturePhoto.Plane plane = label(pieces,
				bounds.move(-anchor.x(), -anchor.y(), -anchorZ),
				contributors.getFirst().facing(),
				contributors.getFirst().z() - anchorZ);
		if(plane != null)
			plane = new FurniturePhoto.Plane(
					new Vector3f(plane.center()).add(anchor.x(), anchor.y(), anchorZ),
					plane.right(), plane.up(), plane.normal(),
					plane.width(), plane.height(), plane.top());
		// Sized for 36 vertices of 9 floats per piece, the 12 triangles of one box.
		float[] vertices = new float[pieces.size() * 36 * 9];
		int index = 0;
		for(float[] piece : pieces)
			for(int offset = 0; offset < piece.length; offset += 9){
				vertices[index++] = piece[offset] + anchor.x();
				vertices[index++] = piece[offset + 1] + anchor.y();
				vertices[index++] = piece[offset + 2] + anchorZ;
				for(int component = 3; component < 9; component++)
					vertices[index++] = piece[offset + component];
			}
		return new FurnitureShapes.Shape(List.of(), bounds, vertices, plane);
	}

	private static Vector3f readVector(float[] data, int offset){
		return new Vector3f(data[offset], data[offset + 1], data[offset + 2]);
	}

	static FurniturePhoto.Plane label(List<float[]> pieces, FurnitureBounds.Bounds bounds, String facing, float base){
		// Objects at most 0.95 tall above base get a label on an upward face, and taller ones get
		// it on the wall facing the right face.
		boolean top = bounds.z1() - base <= 0.95F;
		Vector3f wallNormal = switch(FurniturePhoto.rightFace(facing)){
			case "E" -> new Vector3f(1.0F, 0.0F, 0.0F);
			case "N" -> new Vector3f(0.0F, -1.0F, 0.0F);
			case "W" -> new Vector3f(-1.0F, 0.0F, 0.0F);
			// "S" and any other value map to +y.
			default -> new Vector3f(0.0F, 1.0F, 0.0F);
		};
		FurniturePhoto.Plane best = null;
		float bestScore = -1.0F;
		for(float[] piece : pieces)
			for(int offset = 0; offset < piece.length; offset += 54){
				Vector3f normal = readVector(piece, offset + 3);
				float facingScore = top ? normal.z : normal.dot(wallNormal);
				// Faces whose facing score is under 0.45 are skipped.
				if(facingScore < 0.45F)
					continue;
				Vector3f origin = readVector(piece, offset);
				Vector3f u = readVector(piece, offset + 18).sub(origin);
				Vector3f v = readVector(piece, offset + 36).sub(origin);
				float uLength = u.length();
				float vLength = v.length();
				// Faces with an edge under 0.04 are too small for a label.
				if(uLength < 0.04F || vLength < 0.04F)
					continue;
				Vector3f center = new Vector3f(origin).fma(0.5F, u).fma(0.5F, v);
				u.div(uLength);
				v.div(vLength);
				// Swaps the edges so that v runs along y on top faces and along z on walls,
				// leaving u as the label's horizontal axis.
				if(top ? Math.abs(u.y) > Math.abs(v.y) : Math.abs(u.z) > Math.abs(v.z)){
					Vector3f swapVector = u;
					u = v;
					v = swapVector;
					float swapLength = uLength;
					uLength = vLength;
					vLength = swapLength;
				}
				// v is made to point toward -y on top faces and upward on walls.
				if(top ? v.y > 0.0F : v.z < 0.0F)
					v.negate();
				// u is flipped when needed so that u×v never points along the normal.
				if(new Vector3f(u).cross(v).dot(normal) > 0.0F)
					u.negate();

				// A 1.0×1.0 wall face gives width min(0.56, 0.70)=0.56 and height min(0.64,
				// 0.40)=0.40.
				float width = Math.min(top ? 0.60F : 0.56F, uLength * 0.70F);
				float height = Math.min(0.64F, vLength * (top ? 0.70F : 0.40F));
				// Wall labels move up by 12% of the face height; top faces centered below 28% of
				// the height above base are skipped (base 0, z1 0.9 gives a cutoff of 0.252).
				if(!top)
					center.fma(vLength * 0.12F, v);
				else if(center.z < base + (bounds.z1() - base) * 0.28F)
					continue;
				// Smaller scales and vertical offsets are tried in case the full-size label is
				// blocked.
				for(float scale : new float[]{1.0F, 0.8F, 0.6F, 0.4F})
					for(float vertical : new float[]{0.0F, -0.1F, 0.1F}){
						FurniturePhoto.Plane candidate = new FurniturePhoto.Plane(
								new Vector3f(center).fma(vertical * vLength, v),
								u, v, normal, width * scale, height * scale, top);
						// Vertical offset leaves the score unchanged, so an equal score never
						// replaces the earlier candidate.
						float score = width * height * scale * scale * facingScore;
						if(!(score <= bestScore) && isUnobstructed(candidate, piece, pieces)){
							best = candidate;
							bestScore = score;
						}
					}
			}
		return best;
	}

	/**
	 * Projects every vertex of each other piece onto the label's right, up and normal axes. The
	 * label is blocked when some vertex sits over 0.002 in front of it and the piece's extent
	 * overlaps the label rectangle, whose upward limit is widened to 0.56 of the height.
	 */
	private static boolean isUnobstructed(FurniturePhoto.Plane label, float[] source, List<float[]> pieces){
		for(float[] piece : pieces){
			if(piece == source)
				continue;
			float rightMin = Float.POSITIVE_INFINITY;
			float rightMax = Float.NEGATIVE_INFINITY;
			float upMin = Float.POSITIVE_INFINITY;
			float upMax = Float.NEGATIVE_INFINITY;
			float normalMax = Float.NEGATIVE_INFINITY;
			for(int offset = 0; offset < piece.length; offset += 9){
				Vector3f relative = readVector(piece, offset).sub(label.center());
				float right = relative.dot(label.right());
				float up = relative.dot(label.up());
				rightMin = Math.min(rightMin, right);
				rightMax = Math.max(rightMax, right);
				upMin = Math.min(upMin, up);
				upMax = Math.max(upMax, up);
				normalMax = Math.max(normalMax, relative.dot(label.normal()));
			}
			if(normalMax > 0.002F
					&& rightMin < label.width() * 0.5F && rightMax > -label.width() * 0.5F
					&& upMin < label.height() * 0.56F && upMax > -label.height() * 0.5F)
				return false;
		}
		return true;
	}

	//Ray/triangle intersection; returns the distance along direction, or -1 on a miss.
	static float ray(float[] vertices, int offset, Vector3f origin, Vector3f direction){
		// Edges run from the first vertex to the vertices at +9 and +18.
		float edge1x = vertices[offset + 9] - vertices[offset];
		float edge1y = vertices[offset + 10] - vertices[offset + 1];
		float edge1z = vertices[offset + 11] - vertices[offset + 2];
		float edge2x = vertices[offset + 18] - vertices[offset];
		float edge2y = vertices[offset + 19] - vertices[offset + 1];
		float edge2z = vertices[offset + 20] - vertices[offset + 2];
		float px = direction.y * edge2z - direction.z * edge2y;
		float py = direction.z * edge2x - direction.x * edge2z;
		float pz = direction.x * edge2y - direction.y * edge2x;
		float determinant = edge1x * px + edge1y * py + edge1z * pz;
		if(Math.abs(determinant) < 0.0000001F)
			return -1.0F;
		float tx = origin.x - vertices[offset];
		float ty = origin.y - vertices[offset + 1];
		float tz = origin.z - vertices[offset + 2];
		float inverse = 1.0F / determinant;
		// u and v are barycentric coordinates, and the hit must have u, v ≥ 0 and u+v ≤ 1.
		float u = (tx * px + ty * py + tz * pz) * inverse;
		if(u < 0.0F || u > 1.0F)
			return -1.0F;
		float qx = ty * edge1z - tz * edge1y;
		float qy = tz * edge1x - tx * edge1z;
		float qz = tx * edge1y - ty * edge1x;
		float v = (direction.x * qx + direction.y * qy + direction.z * qz) * inverse;
		if(v < 0.0F || u + v > 1.0F)
			return -1.0F;
		// A hit behind origin gives a negative distance, returned unchanged.
		return (edge2x * qx + edge2y * qy + edge2z * qz) * inverse;
	}

	private FurnitureGeometry(){
	}
}
