/*
 * Loads triangulated OBJ models, their MTL material libraries and texture images, and turns them
 * into vertex arrays placed in the world. read parses the OBJ and resolves every referenced file
 * under a root through readMaterials and readTexture, recording each in a source set, then groups
 * triangles by material into the Parts of a Data. The ModelAsset constructor derives bounds and
 * texture, emission and surface lists that line up index by index with data.parts, sharing
 * ModelTexture objects through a caller-supplied Raster cache. place transforms each part by a
 * Placement into one opaque array of 9 floats per vertex plus textured batches of 10 floats per
 * vertex. clipping derives variants that share the data but tag their output with a clip offset.
 */
package com.melroro.pz3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

final class ModelAsset {
	/**
	 * Prebuilt vertices with 10 floats per vertex, as place reads them: position in slots 0 to 2,
	 * normal in 5 to 7, slot 8 whose sign selects normal transformation, and a type code in slot
	 * 9; kind and layer go straight to the Ground.Batch.
	 */
	record Surface(float[] vertices, int kind, int layer) {}

	/**
	 * When simple is true, degrees and scale describe the same Z rotation and scale as transform,
	 * and place uses them directly instead of the matrix; the key, owner, control and motion
	 * fields are only passed on to pose and the remember calls.
	 */
	record Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple,
			Geometry.Boundary boundary, FurnitureSubsystem.Key author, FixtureShadow.Owner owner,
			MaterialEmission.Key control, OpeningAnimations.Part motion) {
		/**
		 * Level 0 keeps this placement; any other level swaps in the clipped variant of the asset
		 * and keeps every other field.
		 */
		Placement clipping(int level) { return level == 0 ? this :
				new Placement(asset.clipping(level), transform, degrees, scale, simple,
						boundary, author, owner, control, motion); }
		Placement animated(OpeningAnimations.Part motion) { return new Placement(asset, transform, degrees, scale,
				simple, boundary, author, owner, control, motion); }
		/**
		 * The shorter constructors chain down to the full record, filling each trailing field they
		 * omit with null.
		 */
		Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple, Geometry.Boundary boundary, FurnitureSubsystem.Key author, FixtureShadow.Owner owner) {
			this(asset, transform, degrees, scale, simple, boundary, author, owner, null);
		}
		Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple,
				Geometry.Boundary boundary, FurnitureSubsystem.Key author, FixtureShadow.Owner owner,
				MaterialEmission.Key control) {
			this(asset, transform, degrees, scale, simple, boundary, author, owner, control, null);
		}
		Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple, Geometry.Boundary boundary, FurnitureSubsystem.Key author) {
			this(asset, transform, degrees, scale, simple, boundary, author, null);
		}
		Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple, Geometry.Boundary boundary) {
			this(asset, transform, degrees, scale, simple, boundary, null);
		}
		Placement(ModelAsset asset, Matrix4fc transform, float degrees, float scale, boolean simple) {
			this(asset, transform, degrees, scale, simple, null);
		}
		Placement boundary(Geometry.Boundary boundary) { return new Placement(asset, transform, degrees, scale,
				simple, boundary, author, owner, control, motion); }
		Placement authored(FurnitureSubsystem.Key author) {
			return new Placement(asset, transform, degrees, scale, simple, boundary, author, owner, control, motion);
		}
		Placement owned(FixtureShadow.Owner owner) {
			return new Placement(asset, transform, degrees, scale, simple, boundary, author, owner, control, motion);
		}
		Placement controlled(MaterialEmission.Key control) {
			return new Placement(asset, transform, degrees, scale, simple, boundary, author, owner, control, motion);
		}
		/**
		 * The transform is copied into a fresh Matrix4f, so a caller that later changes its own
		 * matrix does not move this placement.
		 */
		@SuppressWarnings("SuspiciousNameCombination")
		Placement {
			transform = new Matrix4f(transform);
		}
		/**
		 * A matrix-only placement is never simple, so place always transforms it through the full
		 * matrix and normal matrix.
		 */
		Placement(ModelAsset asset, Matrix4fc transform) { this(asset, transform, 0, 1, false); }
		/**
		 * The matrix is translate, then rotate about Z, then uniform scale, which is exactly what
		 * the simple path in place computes from x, y, z, degrees and scale.
		 */
		Placement(ModelAsset asset, float x, float y, float z, float degrees, float scale) {
			this(asset, new Matrix4f().translation(x, y, z).rotateZ((float)Math.toRadians(degrees))
					.scale(scale), degrees, scale, true);
		}
		/**
		 * JOML keeps the translation in the fourth column, m30 to m32.
		 */
		float x() { return transform.m30(); }
		float y() { return transform.m31(); }
		float z() { return transform.m32(); }
		/**
		 * Only a pure Z rotation with unit scale on every axis counts as simple.
		 */
		private static boolean simple(ModelCard.Placement placement) {
			return placement.rotationX() == 0 && placement.rotationY() == 0 &&
					placement.scaleX() == 1 && placement.scaleY() == 1 && placement.scaleZ() == 1;
		}
		/**
		 * If either card placement tilts or scales per axis, the matrices are multiplied as offset
		 * times parent times child; otherwise the child position is rotated by the parent yaw,
		 * scaled and added, yaws add and scales multiply. Example: parent yaw 90 and scale 1,
		 * child at (1, 0, 0) gives cos 0 and sin 1, so the child lands one unit along +Y from the
		 * parent.
		 */
		static Placement compose(ModelAsset asset, ModelCard.Placement child, ModelCard.Placement parent,
				float x, float y, float z) {
			if (!simple(child) || !simple(parent))
				return new Placement(asset, new Matrix4f().translation(x, y, z).mul(parent.matrix())
						.mul(child.matrix()));
			double yaw = Math.toRadians(parent.rotation());
			float cos = (float)Math.cos(yaw), sin = (float)Math.sin(yaw);
			return new Placement(asset, x + parent.x() + (child.x() * cos - child.y() * sin) * parent.scale(),
					y + parent.y() + (child.x() * sin + child.y() * cos) * parent.scale(),
					z + parent.z() + child.z() * parent.scale(), parent.rotation() + child.rotation(),
					parent.scale() * child.scale());
		}
	}

	/**
	 * The four-argument form has no depth map and a depth scale of 0.
	 */
	record Pbr(float roughness, float metallic, Raster roughnessMap, Raster metallicMap, Raster depthMap, float depthScale) {
		Pbr(float roughness, float metallic, Raster roughnessMap, Raster metallicMap) {
			this(roughness, metallic, roughnessMap, metallicMap, null, 0);
		}
	}

	/**
	 * vertices holds 8 floats per vertex: position, normal, then texture u and v; pixels is the
	 * texture already tinted by the material, and a non-null surface replaces vertices entirely in
	 * place.
	 */
	record Part(float[] vertices, Material material, Raster pixels, Surface surface) {
		Part(float[] vertices, Material material, Raster pixels) { this(vertices, material, pixels, null); }
	}

	/**
	 * opaque concatenates every untextured part at 9 floats per vertex; textured keeps one batch
	 * per textured part.
	 */
	record Mesh(float[] opaque, List<Ground.Batch> textured) {}

	record Material(float r, float g, float b, float alpha, Raster image,
			float er, float eg, float eb, Raster emission, Pbr surface) {
		Material(float r, float g, float b, float alpha, Raster image,
				float er, float eg, float eb, Raster emission) {
			this(r, g, b, alpha, image, er, eg, eb, emission, null);
		}
		Material(float r, float g, float b, float alpha, Raster image) {
			this(r, g, b, alpha, image, 0, 0, 0, null);
		}
		/**
		 * Only a positive emission colour channel makes a material emit; an emission map on its
		 * own does not.
		 */
		boolean emits() { return er > 0 || eg > 0 || eb > 0; }
	}

	/**
	 * bytes is an estimate of retained memory from storageBytes, or whatever the caller passes to
	 * the two-argument form.
	 */
	record Data(List<Part> parts, long bytes, Set<Path> sourceFiles) {
		Data(List<Part> parts, long bytes) { this(parts, bytes, Set.of()); }
		Data(List<Part> parts) { this(List.copyOf(parts), storageBytes(parts)); }
		Data(List<Part> parts, Set<Path> sourceFiles) {
			this(List.copyOf(parts), storageBytes(parts), Set.copyOf(sourceFiles));
		}
		/**
		 * Each array is counted once by identity, so parts that share a vertex array or raster do
		 * not double the total; a 64 x 64 raster used by three parts adds 16384 bytes once.
		 * Rasters count at their decoded RGBA size from byteSize, even when they are stored
		 * compressed.
		 */
		private static long storageBytes(List<Part> parts) {
			var seen = Collections.<Object>newSetFromMap(new IdentityHashMap<>());
			long bytes = 0;
			for (var part : parts) {
				if (seen.add(part.vertices)) bytes += (long)part.vertices.length * Float.BYTES;
				if (part.surface != null && seen.add(part.surface.vertices)) bytes += (long)part.surface.vertices.length * Float.BYTES;
				if (part.material.image != null && seen.add(part.material.image.storage())) bytes += part.material.image.byteSize();
				if (part.pixels != null && seen.add(part.pixels.storage())) bytes += part.pixels.byteSize();
				if (part.material.emission != null && seen.add(part.material.emission.storage())) bytes += part.material.emission.byteSize();
				if (part.material.surface != null)
					for (var raster : new Raster[] { part.material.surface.roughnessMap, part.material.surface.metallicMap, part.material.surface.depthMap })
						if (raster != null && seen.add(raster.storage())) bytes += raster.byteSize();
			}
			return bytes;
		}
	}

	/**
	 * Pixels are 4 RGBA bytes each, kept either raw or compressed; compressed pixels are inflated
	 * on demand and held only through a soft reference, so the garbage collector may drop them and
	 * the next rgba call inflates again.
	 */
	static final class Raster {
		final int width, height;
		private final byte[] bytes;
		private final boolean compressed;
		private SoftReference<byte[]> decodedCache;
		private SurfacePixels.Page coveragePage;
		Raster(int width, int height, byte[] bytes) {
			this(width, height, bytes, false);
		}
		Raster(int width, int height, byte[] bytes, boolean compressed) {
			this.width = width; this.height = height; this.bytes = bytes; this.compressed = compressed;
		}
		int width() { return width; }
		int height() { return height; }
		/**
		 * multiplyExact throws ArithmeticException instead of wrapping; a 2048 x 2048 raster gives
		 * 16777216.
		 */
		int byteSize() { return Math.multiplyExact(Math.multiplyExact(width, height), 4); }
		byte[] storage() { return bytes; }
		/**
		 * For uncompressed rasters this returns the backing array itself, so a caller that writes
		 * to it must clone first, as tint does.
		 */
		byte[] rgba() {
			if (!compressed) return bytes;
			// The lock makes concurrent callers share a single inflate while the cached array is
			// alive.
			synchronized (this) {
				var cached = decodedCache == null ? null : decodedCache.get();
				if (cached == null) {
					// Inflation is asked for exactly byteSize bytes; failure becomes an unchecked
					// IllegalStateException.
					try { cached = ModelResourcePack.inflate(bytes, byteSize()); } catch (IOException exception) {
						throw new IllegalStateException("Invalid retained prepared pixels", exception);
					}
					decodedCache = new SoftReference<>(cached);
				}
				return cached;
			}
		}
		synchronized SurfacePixels.Page coverage() { return coveragePage; }
		synchronized void coverage(SurfacePixels.Page page) { coveragePage = page; }
		/**
		 * Returns the decoded array only if one is still held, without inflating; null when never
		 * decoded, released or collected.
		 */
		synchronized byte[] decodedStorage() { return decodedCache == null ? null : decodedCache.get(); }
		synchronized void releaseDecoded() {
			if (decodedCache == null) return;
			decodedCache.clear();
			decodedCache = null;
		}
		/**
		 * Equality compares the backing array by identity, not by content, so the Raster-keyed
		 * texture cache shares one texture only between rasters over the same array; hashCode uses
		 * the identity hash to match.
		 */
		@Override public boolean equals(Object other) {
			return other instanceof Raster raster && width == raster.width && height == raster.height &&
					compressed == raster.compressed && bytes == raster.bytes;
		}
		@Override public int hashCode() {
			return Objects.hash(width, height, compressed, System.identityHashCode(bytes));
		}
	}

	final Data data;
	final Geometry.Box bounds;
	/**
	 * Each list has one entry per part in data.parts order, with null where a part needs no such
	 * texture.
	 */
	final List<ModelTexture> textures, emissionTextures;
	final List<MaterialSurface.State> surfaces;
	/**
	 * Built lazily by template and returned as is by residentTemplate.
	 */
	private ModelInstances.Template templateCache;
	/**
	 * 0 for a base asset; a clipped variant holds its level, and place adds it as an offset to
	 * vertex type codes.
	 */
	private int clipLevel;
	/**
	 * baseAsset is null in a base asset and points at the unclipped asset in a variant; the other
	 * two fields cache variants.
	 */
	private ModelAsset baseAsset, clipSixAsset, clipOtherAsset;

	/**
	 * Level 0, or the level this asset already has, returns this; level 6 has its own cache slot
	 * and every other level shares the second slot.
	 */
	synchronized ModelAsset clipping(int level) {
		if (level == 0 || clipLevel == level) return this;
		var cached = level == 6 ? clipSixAsset : clipOtherAsset;
		if (cached != null) return cached;
		var clipped = new ModelAsset(this, level);
		if (level == 6) clipSixAsset = clipped; else clipOtherAsset = clipped;
		return clipped;
	}
	/**
	 * The variant shares data, bounds, emission and surface lists with its source, but rebuilds
	 * textures from the base asset with each null replaced by one shared white texture, so place
	 * sends every part down the textured path and treats those parts as default surfaces.
	 */
	private ModelAsset(ModelAsset source, int level) {
		data = source.data;
		bounds = source.bounds;
		emissionTextures = source.emissionTextures;
		surfaces = source.surfaces;
		clipLevel = level;
		baseAsset = source.baseAsset == null ? source : source.baseAsset;
		var parts = new ArrayList<>(baseAsset.textures);
		ModelTexture neutral = null;
		for (int index = 0; index < parts.size(); index++) if (parts.get(index) == null) {
			// tint with a null raster and all factors 1 yields a single opaque white pixel; it is
			// built at most once per variant.
			if (neutral == null) neutral = new ModelTexture(tint(null, 1, 1, 1, 1));
			parts.set(index, neutral);
		}
		textures = Collections.unmodifiableList(parts);
	}
	synchronized ModelInstances.Template residentTemplate() { return templateCache; }
	/**
	 * Synchronized so two threads cannot each build a template for the same asset.
	 */
	synchronized ModelInstances.Template template() {
		if (templateCache == null) templateCache = new ModelInstances.Template(this);
		return templateCache;
	}

	ModelAsset(Data data) { this(data, new IdentityHashMap<>()); }
	/**
	 * A part gets no texture only when it has no pixels, does not emit and has no PBR surface;
	 * such parts become plain coloured opaque vertices in place. Otherwise its texture comes from
	 * its pixels or from a 1 x 1 pixel of the material colour, tinted with sRGB handling when PBR
	 * is set.
	 */
	ModelAsset(Data data, Map<Raster, ModelTexture> textureCache) {
		this.data = data;
		bounds = computeBounds(data);
		// Keyed by Material identity, so parts sharing one Material object reuse a texture within
		// this asset, while textureCache shares textures across assets by Raster.
		var uploads = new IdentityHashMap<Material, ModelTexture>();
		var parts = new ArrayList<ModelTexture>();
		var emissions = new ArrayList<ModelTexture>();
		var surfaces = new ArrayList<MaterialSurface.State>();
		for (var part : data.parts) {
			parts.add(part.pixels == null && !part.material.emits() && part.material.surface == null ? null :
				uploads.computeIfAbsent(part.material, _ -> textureCache.computeIfAbsent(
						part.pixels == null ? part.material.surface == null ?
								tint(null, part.material.r, part.material.g, part.material.b,
										part.material.alpha) :
								tintPbr(null, part.material.r, part.material.g, part.material.b,
										part.material.alpha) : part.pixels,
						ModelTexture::new)));
			// Emission maps and the three PBR maps each go through the shared cache, so the same
			// raster used by several materials uploads once.
			emissions.add(part.material.emission == null ? null :
					textureCache.computeIfAbsent(part.material.emission, ModelTexture::new));
			var pbr = part.material.surface;
			surfaces.add(pbr == null ? null : new MaterialSurface.State(pbr.roughness, pbr.metallic,
					pbr.roughnessMap == null ? null : textureCache.computeIfAbsent(pbr.roughnessMap, ModelTexture::new),
					pbr.metallicMap == null ? null : textureCache.computeIfAbsent(pbr.metallicMap, ModelTexture::new),
					pbr.depthMap == null ? null : textureCache.computeIfAbsent(pbr.depthMap, ModelTexture::new),
					pbr.depthScale));
		}
		textures = Collections.unmodifiableList(parts);
		emissionTextures = Collections.unmodifiableList(emissions);
		this.surfaces = Collections.unmodifiableList(surfaces);
	}

	/**
	 * Positions are the first three of every 8 floats; surface vertices do not count. With no
	 * vertices the minimums stay at positive infinity and the maximums at negative infinity.
	 */
	private static Geometry.Box computeBounds(Data data) {
		float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
		float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		for (var part : data.parts) {
			var vertices = part.vertices;
			for (int offset = 0; offset < vertices.length; offset += 8) {
				minX = Math.min(minX, vertices[offset]); minY = Math.min(minY, vertices[offset + 1]);
				minZ = Math.min(minZ, vertices[offset + 2]); maxX = Math.max(maxX, vertices[offset]);
				maxY = Math.max(maxY, vertices[offset + 1]); maxZ = Math.max(maxZ, vertices[offset + 2]);
			}
		}
		return new Geometry.Box(minX, minY, minZ, maxX, maxY, maxZ, 0, 0, 0, false, false);
	}
	/**
	 * Every byte is multiplied by its factor clamped to 0..1 and rounded, so red 0.5 turns 200
	 * into 100. A raster is returned untouched when all factors are 1; otherwise its pixels are
	 * cloned, and a null raster stands for one white pixel, giving a solid colour pixel.
	 */
	static Raster tint(Raster raster, float red, float green, float blue, float alpha) {
		if (raster != null && red == 1 && green == 1 && blue == 1 && alpha == 1) return raster;
		int width = raster == null ? 1 : raster.width, height = raster == null ? 1 : raster.height;
		var pixels = raster == null ? new byte[] { (byte)255, (byte)255, (byte)255, (byte)255 } :
				raster.rgba().clone();
		for (int index = 0; index < pixels.length; index += 4) {
			pixels[index] = (byte)Math.round((pixels[index] & 255) * Math.clamp(red, 0, 1));
			pixels[index + 1] = (byte)Math.round((pixels[index + 1] & 255) * Math.clamp(green, 0, 1));
			pixels[index + 2] = (byte)Math.round((pixels[index + 2] & 255) * Math.clamp(blue, 0, 1));
			pixels[index + 3] = (byte)Math.round((pixels[index + 3] & 255) * Math.clamp(alpha, 0, 1));
		}
		return new Raster(width, height, pixels);
	}
	/**
	 * Same as tint, but each colour channel is decoded from sRGB to linear light, multiplied, then
	 * encoded back; alpha stays linear. Example: 255 with factor 0.5 becomes linear 0.5, encodes
	 * to about 0.7354 and rounds to 188, where tint would give 128.
	 */
	static Raster tintPbr(Raster raster, float red, float green, float blue, float alpha) {
		if (raster != null && red == 1 && green == 1 && blue == 1 && alpha == 1) return raster;
		int width = raster == null ? 1 : raster.width, height = raster == null ? 1 : raster.height;
		var pixels = raster == null ? new byte[] { (byte)255, (byte)255, (byte)255, (byte)255 } :
				raster.rgba().clone();
		float[] tint = { red, green, blue };
		for (int index = 0; index < pixels.length; index += 4) {
			for (int channel = 0; channel < 3; channel++) {
				float value = (pixels[index + channel] & 255) / 255f;
				value = (value <= 0.04045f ? value / 12.92f : (float)Math.pow((value + 0.055f) / 1.055f, 2.4)) *
						Math.clamp(tint[channel], 0, 1);
				value = value <= 0.0031308f ? value * 12.92f : 1.055f * (float)Math.pow(value, 1 / 2.4) - 0.055f;
				pixels[index + channel] = (byte)Math.round(value * 255f);
			}
			pixels[index + 3] = (byte)Math.round((pixels[index + 3] & 255) * Math.clamp(alpha, 0, 1));
		}
		return new Raster(width, height, pixels);
	}

	/**
	 * Output depends on call time: pose reads System.nanoTime, so an animated placement yields a
	 * different mesh on each call. The normal matrix, JOML's inverse transpose, is built up front
	 * only for non-simple placements.
	 */
	Mesh place(Placement request) {
		var placement = OpeningAnimations.pose(request, System.nanoTime());
		var opaque = new ArrayList<float[]>();
		var textured = new ArrayList<Ground.Batch>();
		var matrix = placement.transform();
		var normals = placement.simple() ? null : matrix.normal(new Matrix3f());
		var position = new Vector3f();
		var normal = new Vector3f();
		double yaw = Math.toRadians(placement.degrees());
		float cos = (float)Math.cos(yaw);
		float sin = (float)Math.sin(yaw);
		float scale = placement.scale();
		for (int index = 0; index < data.parts.size(); index++) {
			var part = data.parts.get(index);
			var texture = textures.get(index);
			// True only in a clipped variant, for parts the base asset left untextured; their
			// vertices carry the material colour in the texture slots instead of coordinates.
			boolean defaultSurface = baseAsset != null && baseAsset.textures.get(index) == null;
			if (part.material.emits()) texture = texture.emitting(new MaterialEmission.State(
					part.material.er, part.material.eg, part.material.eb,
					emissionTextures.get(index), placement.control()));
			// Emission and PBR state wrap the part texture in that order, so a part may end up
			// with both.
			if (surfaces.get(index) != null) texture = texture.surfaced(surfaces.get(index));
			// Prebuilt surface positions always go through the matrix, even for simple placements,
			// and their normals are transformed only where slot 8 is negative. When clipped, a
			// type code gains 2000 at level 6 or 3000 otherwise unless its last digit is 6 or 7,
			// so type 3 becomes 2003 at level 6.
			if (part.surface != null) {
				var vertices = part.surface.vertices.clone();
				for (int offset = 0; offset < vertices.length; offset += 10) {
					matrix.transformPosition(position.set(vertices[offset], vertices[offset + 1], vertices[offset + 2]));
					vertices[offset] = position.x; vertices[offset + 1] = position.y; vertices[offset + 2] = position.z;
					if (vertices[offset + 8] < 0) {
						(normals != null ? normals : matrix.normal(new Matrix3f())).transform(normal.set(
								vertices[offset + 5], vertices[offset + 6], vertices[offset + 7])).normalize();
						vertices[offset + 5] = normal.x; vertices[offset + 6] = normal.y; vertices[offset + 7] = normal.z;
					}
				}
				if (clipLevel != 0) for (int offset = 9; offset < vertices.length; offset += 10) {
					float type = vertices[offset] % 10;
					if (type == 6 || type == 7) continue;
					vertices[offset] += clipLevel == 6 ? 2000 : 3000;
				}
				textured.add(new Ground.Batch(texture, vertices, part.surface.layer, part.surface.kind));
				continue;
			}
			// Opaque vertices hold position, normal and colour, 9 floats; textured vertices hold
			// position, u and v, normal, a marker and a type code, 10 floats.
			int stride = texture == null ? 9 : 10;
			var vertices = new float[part.vertices.length / 8 * stride];
			int output = 0;
			for (int input = 0; input < part.vertices.length; input += 8) {
				var source = part.vertices;
				// Simple path example: vertex (1, 0, 0) at 90 degrees with scale 2, placed at (5,
				// 5, 0), comes out at about (5, 7, 0); Z is scaled only.
				if (placement.simple()) {
					vertices[output++] = placement.x() + (source[input] * cos - source[input + 1] * sin) * scale;
					vertices[output++] = placement.y() + (source[input] * sin + source[input + 1] * cos) * scale;
					vertices[output++] = placement.z() + source[input + 2] * scale;
				} else {
					matrix.transformPosition(position.set(source[input], source[input + 1], source[input + 2]));
					vertices[output++] = position.x; vertices[output++] = position.y; vertices[output++] = position.z;
				}
				if (texture == null) {
					if (placement.simple()) {
						vertices[output++] = source[input + 3] * cos - source[input + 4] * sin;
						vertices[output++] = source[input + 3] * sin + source[input + 4] * cos;
						vertices[output++] = source[input + 5];
					} else {
						// Normals go through the normal matrix and are renormalized, since
						// rotation with scale changes their length.
						normals.transform(normal.set(source[input + 3], source[input + 4], source[input + 5])).normalize();
						vertices[output++] = normal.x; vertices[output++] = normal.y; vertices[output++] = normal.z;
					}
					vertices[output++] = part.material.r;
					vertices[output++] = part.material.g;
					vertices[output++] = part.material.b;
				} else {
					// The v coordinate is flipped to 1 minus v; default surfaces store material
					// red and green here instead.
					vertices[output++] = defaultSurface ? part.material.r : source[input + 6];
					vertices[output++] = defaultSurface ? part.material.g : 1 - source[input + 7];
					if (placement.simple()) {
						vertices[output++] = source[input + 3] * cos - source[input + 4] * sin;
						vertices[output++] = source[input + 3] * sin + source[input + 4] * cos;
						vertices[output++] = source[input + 5];
					} else {
						normals.transform(normal.set(source[input + 3], source[input + 4], source[input + 5])).normalize();
						vertices[output++] = normal.x; vertices[output++] = normal.y; vertices[output++] = normal.z;
					}
					// The marker is -1 for textured vertices and -2 minus blue for default
					// surfaces, so blue 0.4 gives -2.4 and the two cases never overlap.
					vertices[output++] = defaultSurface ? -2 - part.material.b : -1;
					// The type code is 3 for opaque materials and 8 when alpha is below 1, plus
					// 2000 at clip level 6 or 3000 at other clip levels; a translucent part at
					// level 6 gets 2008.
					vertices[output++] = (clipLevel == 0 ? 0 : clipLevel == 6 ? 2000 : 3000) +
							(part.material.alpha < 1 ? 8 : 3);
				}
			}
			// Default-surface batches go on layer -1, all other textured batches on layer 0.
			if (texture == null) opaque.add(vertices);
			else textured.add(new Ground.Batch(texture, vertices, defaultSurface ? -1 : 0,
					part.material.alpha < 1 ? 8 : 3));
			// Emitting parts record their finished vertices under the placement control key.
			if (part.material.emits()) MaterialEmission.remember(vertices, placement.control());
		}
		var mesh = new float[opaque.stream().mapToInt(vertices -> vertices.length).sum()];
		int output = 0;
		for (var piece : opaque) {
			System.arraycopy(piece, 0, mesh, output, piece.length);
			output += piece.length;
		}
		// Boundary recording is told the stride: 9 for the opaque mesh and 10 for textured
		// batches.
		BoundaryMesh.remember(mesh, 9, placement.boundary());
		FixtureShadow.remember(mesh, placement.owner());
		for (var vertices : textured) FixtureShadow.remember(vertices.vertices(), placement.owner());
		for (var vertices : textured) BoundaryMesh.remember(vertices.vertices(), 10, placement.boundary());
		return new Mesh(mesh, List.copyOf(textured));
	}

	/**
	 * The name is resolved and normalized under the root, and anything that lands outside it, such
	 * as "../other.png", throws IOException.
	 */
	static Path within(Path root, String name) throws java.io.IOException {
		var path = root.resolve(name).normalize().toAbsolutePath();
		if (!path.startsWith(root.toAbsolutePath().normalize()))
			throw new java.io.IOException("Resource escapes its package: " + name);
		return path;
	}
	/**
	 * The OBJ's own folder serves as the root.
	 */
	static Data read(Path obj) throws java.io.IOException {
		return read(obj, obj.getParent());
	}
	static Data read(Path obj, Path root) throws java.io.IOException {
		// The callback does nothing.
		return read(obj, root, _ -> {});
	}
	/**
	 * Every file read, whether OBJ, MTL or texture, is added to sources and announced to
	 * readStarted before its size is checked, and the finally block hands sources to
	 * AuthorFiles.dependencies even when reading fails.
	 */
	static Data read(Path obj, Path root, SourceRead readStarted) throws java.io.IOException {
		AssetArchive.check(root);
		var objPath = obj.toAbsolutePath().normalize();
		var rootPath = root.toAbsolutePath().normalize();
		var files = new CardFiles.Root(rootPath);
		files.within(rootPath.relativize(objPath).toString());
		readStarted.reading(objPath);
		if (Files.size(objPath) > 32 * 1024 * 1024)
			throw new java.io.IOException("Model exceeds 32 MiB: " + objPath.getFileName());
		var positions = new ArrayList<float[]>();
		var normals = new ArrayList<float[]>();
		var uvs = new ArrayList<float[]>();
		var sources = new LinkedHashSet<Path>();
		sources.add(objPath);
		var materials = new HashMap<String, Material>();
		var fallback = new Material(0.65f, 0.65f, 0.65f, 1, null);
		// Faces before any usemtl, or after a usemtl with an empty name, use this grey fallback.
		materials.put("", fallback);
		var grouped = new LinkedHashMap<Material, List<float[]>>();
		var material = fallback;
		int triangles = 0;
		/* Decoded texture size summed over all materials of this model, checked before each decode. */
		long[] spatialBudget = new long[1];
		try {
			try (var lines = PreparationInputs.reader(objPath)) {
				String line; int number = 0;
				while ((line = lines.readLine()) != null) {
					number++;
					var tokens = tokenize(line);
					if (tokens.length == 0) continue;
					// Any RuntimeException, such as a malformed number, a missing token or an
					// out-of-range index, becomes an IOException with file name and line number,
					// like "chair.obj:12: ...". IOExceptions thrown inside pass through without a
					// line number.
					try {
						switch (tokens[0]) {
						case "v" -> positions.add(parseFloats(tokens, 3));
						case "vt" -> uvs.add(parseFloats(tokens, 2));
						case "vn" -> normals.add(parseFloats(tokens, 3));
						// The rest of the line is taken whole as one relative path; a later
						// library replaces earlier materials of the same name.
						case "mtllib" -> materials.putAll(readMaterials(resolveRelative(rootPath, files, objPath,
								line.substring(6).trim()), spatialBudget, rootPath, files, sources, readStarted));
						case "usemtl" -> {
							material = materials.get(line.substring(6).trim());
							if (material == null) throw new java.io.IOException("Unknown material");
						}
						case "f" -> {
							// Each face must list exactly three vertices; the triangle count is
							// checked before degenerate faces are skipped, so those still count
							// toward 200000.
							if (tokens.length != 4) throw new java.io.IOException("Export triangulated faces");
							if (++triangles > 200_000) throw new java.io.IOException("Model exceeds 200000 triangles");
							var vertices = new float[3][];
							for (int index = 0; index < 3; index++) {
								// A limit of -1 keeps empty fields, so "4//2" has an empty texture
								// index; a missing texture coordinate becomes (0, 0) and a missing
								// normal becomes zeros.
								var parts = tokens[index + 1].split("/", -1);
								// OBJ indices start at 1, and negative ones count back from the
								// newest entry.
								var position = positions.get(resolveIndex(parts[0], positions.size()));
								var uv = parts.length > 1 && !parts[1].isEmpty() ?
										uvs.get(resolveIndex(parts[1], uvs.size())) : new float[2];
								var normal = parts.length > 2 && !parts[2].isEmpty() ?
										normals.get(resolveIndex(parts[2], normals.size())) : null;
								vertices[index] = new float[] { position[0], position[1], position[2],
										normal == null ? 0 : normal[0], normal == null ? 0 : normal[1],
										normal == null ? 0 : normal[2], uv[0], uv[1] };
							}
							// The face normal is (v1 - v0) cross (v2 - v0); faces whose squared
							// cross length is below 1e-15 have no area and are dropped.
							var cross = new Vector3f(vertices[1][0] - vertices[0][0], vertices[1][1] - vertices[0][1],
									vertices[1][2] - vertices[0][2]).cross(new Vector3f(
											vertices[2][0] - vertices[0][0], vertices[2][1] - vertices[0][1],
											vertices[2][2] - vertices[0][2]));
							if (cross.lengthSquared() < 1.0e-15f) continue;
							cross.normalize();
							for (var vertex : vertices) {
								// Only vertices without a usable normal take the face normal,
								// giving them flat shading.
								if (vertex[3] * vertex[3] + vertex[4] * vertex[4] + vertex[5] * vertex[5] < 1.0e-15)
									System.arraycopy(new float[] { cross.x, cross.y, cross.z }, 0, vertex, 3, 3);
								// A LinkedHashMap keeps materials in first-use order; Materials
								// are records, so two materials with equal components share one
								// group.
								grouped.computeIfAbsent(material, unused -> new ArrayList<>()).add(vertex);
							}
						}
						default -> { }
						}
					} catch (RuntimeException invalid) {
						throw new java.io.IOException(objPath.getFileName() + ":" + number + ": " + invalid.getMessage(), invalid);
					}
				}
			}
			var parts = new ArrayList<Part>();
			for (var entry : grouped.entrySet()) {
				var vertices = new float[entry.getValue().size() * 8];
				int offset = 0;
				for (var vertex : entry.getValue()) {
					System.arraycopy(vertex, 0, vertices, offset, 8);
					offset += 8;
				}
				var value = entry.getKey();
				// A part gets no pixels only when it has no image and is fully opaque; otherwise
				// the image, or one pixel of the colour, is tinted now. The stored Material drops
				// its image, so only the tinted pixels are kept.
				var texture = value.image == null && value.alpha >= 1 ? null :
						value.surface == null ? tint(value.image, value.r, value.g, value.b, value.alpha) :
						tintPbr(value.image, value.r, value.g, value.b, value.alpha);
				parts.add(new Part(vertices, new Material(value.r, value.g, value.b, value.alpha, null,
						value.er, value.eg, value.eb, value.emission, value.surface), texture));
			}
			// This also covers a model whose every face was degenerate.
			if (parts.isEmpty()) throw new java.io.IOException("Model has no triangles: " + objPath.getFileName());
			return new Data(parts, sources);
		} finally { AuthorFiles.dependencies(objPath, sources); }
	}

	/**
	 * Absolute paths and anything with a colon, such as drive letters or URL schemes, are refused;
	 * the rest resolves against the referring file's folder and is checked by files.within
	 * relative to the root.
	 */
	private static Path resolveRelative(Path rootPath, CardFiles.Root files, Path objPath, String reference) throws java.io.IOException {
		if (Path.of(reference).isAbsolute() || reference.indexOf(':') >= 0)
			throw new java.io.IOException("Expected relative material/texture path: " + reference);
		return files.within(rootPath.relativize(objPath.getParent().resolve(reference).normalize()).toString());
	}

	/**
	 * Properties build up until the next newmtl or end of file, which stores them under the
	 * current name; anything before the first newmtl is dropped because the name is still empty.
	 */
	private static Map<String, Material> readMaterials(Path mtl, long[] spatialBudget, Path rootPath, CardFiles.Root files, Set<Path> sources, SourceRead readStarted) throws java.io.IOException {
		sources.add(mtl);
		readStarted.reading(mtl);
		if (Files.size(mtl) > 1024 * 1024) throw new java.io.IOException("Material library exceeds 1 MiB");
		var result = new HashMap<String, Material>();
		String name = ""; float red = .65f, green = .65f, blue = .65f, alpha = 1;
		float er = 0, eg = 0, eb = 0;
		float roughness = .5f, metallic = 0, depthScale = 0; Raster image = null, emission = null;
		Raster roughnessMap = null, metallicMap = null, depthMap = null; boolean pbr = false;
		for (var line : PreparationInputs.lines(mtl)) {
			var tokens = tokenize(line);
			if (tokens.length == 0) continue;
			switch (tokens[0]) {
			case "newmtl" -> {
				if (!name.isEmpty()) result.put(name, new Material(red, green, blue, alpha, image,
						er, eg, eb, emission, pbr ? new Pbr(roughness, metallic, roughnessMap, metallicMap,
								depthMap, depthScale) : null));
				// Every property is reset to its default, so nothing leaks from one material into
				// the next.
				name = line.substring(6).trim(); red = green = blue = .65f; alpha = 1; er = eg = eb = 0;
				roughness = .5f; metallic = 0; depthScale = 0; image = emission = null;
				roughnessMap = metallicMap = depthMap = null; pbr = false;
			}
			case "Kd" -> { red = parseFiniteFloat(tokens[1]); green = parseFiniteFloat(tokens[2]); blue = parseFiniteFloat(tokens[3]); }
			// Each emission channel must lie within 0..64.
			case "Ke" -> { er = parseFiniteFloat(tokens[1]); eg = parseFiniteFloat(tokens[2]); eb = parseFiniteFloat(tokens[3]);
				if (er < 0 || eg < 0 || eb < 0 || Math.max(er, Math.max(eg, eb)) > 64)
					throw new java.io.IOException("Emission must be between 0 and 64"); }
			// Pr, Pm, depth_scale or any PBR map turns PBR on, so a material that sets only a
			// roughness value still gets a Pbr record.
			case "Pr" -> { roughness = parseUnitFloat(tokens[1]); pbr = true; }
			case "Pm" -> { metallic = parseUnitFloat(tokens[1]); pbr = true; }
			case "depth_scale" -> { depthScale = parseFiniteFloat(tokens[1]);
				if (depthScale < 0 || depthScale > 16) throw new java.io.IOException("Material depth scale must be between 0 and 16 world units");
				pbr = true; }
			// d is opacity and Tr is transparency turned into opacity; whichever comes last wins,
			// and values outside 0..1 are clamped later by tint.
			case "d" -> alpha = parseFiniteFloat(tokens[1]);
			case "Tr" -> alpha = 1 - parseFiniteFloat(tokens[1]);
			// Each map's substring skips its keyword, and the rest of the line, trimmed, is taken
			// whole as the file path.
			case "map_Kd" -> image = readTexture(mtl, line.substring(6).trim(), spatialBudget, rootPath, files, sources, readStarted);
			case "map_Ke" -> emission = readTexture(mtl, line.substring(6).trim(), spatialBudget, rootPath, files, sources, readStarted);
			case "map_Pr" -> { roughnessMap = readTexture(mtl, line.substring(7).trim(), spatialBudget, rootPath, files, sources, readStarted); pbr = true; }
			case "map_Pm" -> { metallicMap = readTexture(mtl, line.substring(7).trim(), spatialBudget, rootPath, files, sources, readStarted); pbr = true; }
			case "map_depth" -> { depthMap = readTexture(mtl, line.substring(10).trim(), spatialBudget, rootPath, files, sources, readStarted); pbr = true; }
			default -> {}
			}
		}
		// Stores the last material, which no following newmtl flushes.
		if (!name.isEmpty()) result.put(name, new Material(red, green, blue, alpha, image, er, eg, eb,
				emission, pbr ? new Pbr(roughness, metallic, roughnessMap, metallicMap, depthMap, depthScale) : null));
		return result;
	}

	/**
	 * Called with each file before it is opened; throwing aborts the read.
	 */
	@FunctionalInterface
	interface SourceRead { void reading(Path file) throws java.io.IOException; }

	/**
	 * File size is capped at 32 MiB before opening, and dimensions come from the image header
	 * before any pixel is decoded.
	 */
	private static Raster readTexture(Path mtl, String reference, long[] spatialBudget, Path rootPath, CardFiles.Root files, Set<Path> sources, SourceRead readStarted) throws java.io.IOException {
		var file = resolveRelative(rootPath, files, mtl, reference);
		sources.add(file);
		readStarted.reading(file);
		if (Files.size(file) > 32 * 1024 * 1024) throw new java.io.IOException("Texture file too large");
		try (var input = PreparationInputs.input(file); var imageInput = ImageIO.createImageInputStream(input)) {
			var readers = ImageIO.getImageReaders(imageInput);
			if (!readers.hasNext()) throw new java.io.IOException("Unsupported texture");
			var reader = readers.next();
			try {
				reader.setInput(imageInput);
				// Each side must be 1..2048 pixels.
				int width = reader.getWidth(0), height = reader.getHeight(0);
				if (width < 1 || height < 1 || width > 2048 || height > 2048)
					throw new java.io.IOException("Textures must be at most 2048 x 2048");
				// Every texture adds 8 bytes per pixel to the model's running budget: two 2048 x
				// 2048 textures total exactly 67108864, which still passes, and any further
				// texture fails.
				spatialBudget[0] += (long)width * height * 8;
				if (spatialBudget[0] > 64 * 1024 * 1024)
					throw new java.io.IOException("Model textures exceed 64 MiB decoding budget");
				return raster(reader.read(0));
			} finally { reader.dispose(); }
		}
	}
	/**
	 * Produces 4 RGBA bytes per pixel, row by row from the top.
	 */
	static Raster raster(BufferedImage source) {
		int width = source.getWidth(), height = source.getHeight();
		var pixels = new byte[width * height * 4];
		// For 3-byte BGR and 4-byte ABGR images the per-pixel data elements come out in band
		// order, red, green, blue then alpha, so they are copied straight across, with alpha 255
		// for the 3-byte type.
		if (source.getType() == BufferedImage.TYPE_3BYTE_BGR || source.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
			int channels = source.getType() == BufferedImage.TYPE_3BYTE_BGR ? 3 : 4;
			var row = new byte[width * channels];
			var raster = source.getRaster();
			int offset = 0;
			for (int y = 0; y < height; y++) {
				raster.getDataElements(0, y, width, 1, row);
				for (int x = 0; x < row.length; x += channels) {
					pixels[offset++] = row[x];
					pixels[offset++] = row[x + 1];
					pixels[offset++] = row[x + 2];
					pixels[offset++] = channels == 4 ? row[x + 3] : (byte)255;
				}
			}
			return new Raster(width, height, pixels);
		}
		// Other image types go through getRGB, which yields packed ARGB ints; 0x80FF0000 becomes
		// bytes 255, 0, 0, 128.
		int[] row = new int[width];
		int offset = 0;
		for (int y = 0; y < height; y++) {
			source.getRGB(0, y, width, 1, row, 0, width);
			for (int value : row) {
				pixels[offset++] = (byte)(value >> 16);
				pixels[offset++] = (byte)(value >> 8);
				pixels[offset++] = (byte)value;
				pixels[offset++] = (byte)(value >>> 24);
			}
		}
		return new Raster(width, height, pixels);
	}

	/**
	 * Everything from the first '#' is dropped, and tokens are runs of characters above space. The
	 * first pass counts tokens and the second fills an array of that size; "v 1 2 3 # note" gives
	 * v, 1, 2 and 3.
	 */
	private static String[] tokenize(String line) {
		int end = line.indexOf('#');
		if (end < 0) end = line.length();
		int count = 0;
		for (int index = 0; index < end;) {
			while (index < end && line.charAt(index) <= ' ') index++;
			if (index == end) break;
			count++;
			while (index < end && line.charAt(index) > ' ') index++;
		}
		var result = new String[count];
		int slot = 0;
		for (int index = 0; index < end;) {
			while (index < end && line.charAt(index) <= ' ') index++;
			if (index == end) break;
			int start = index;
			while (index < end && line.charAt(index) > ' ') index++;
			result[slot++] = line.substring(start, index);
		}
		return result;
	}
	/**
	 * Only tokens 1 to count are read and extra tokens are ignored; too few tokens throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static float[] parseFloats(String[] tokens, int count) {
		var result = new float[count];
		for (int index = 0; index < count; index++) result[index] = parseFiniteFloat(tokens[index + 1]);
		return result;
	}
	/**
	 * Bad text throws NumberFormatException from parseFloat; NaN and infinities are also rejected.
	 */
	private static float parseFiniteFloat(String value) {
		float result = Float.parseFloat(value);
		if (!Float.isFinite(result)) throw new IllegalArgumentException("Non-finite number");
		return result;
	}
	private static float parseUnitFloat(String value) throws java.io.IOException {
		float result = parseFiniteFloat(value);
		if (result < 0 || result > 1)
			throw new java.io.IOException("Material roughness and metallic must be between 0 and 1");
		return result;
	}
	/**
	 * "1" maps to 0, and "-1" with 10 entries maps to 9; an index of 0 maps to -1 and fails on
	 * lookup.
	 */
	private static int resolveIndex(String text, int size) {
		int value = Integer.parseInt(text);
		return value < 0 ? size + value : value - 1;
	}
}
