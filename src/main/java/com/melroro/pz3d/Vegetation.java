package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import zombie.core.Core;
import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

final class Vegetation {
	/**
	 * stage and species default to 0, and mesh draws only trunks with stage 0.
	 */
	record Trunk(float x, float y, float z, float radius, float height,
			int stage, int species) {
		Trunk(float x, float y, float z, float radius, float height) {
			this(x, y, z, radius, height, 0, 0);
		}
	}

	static boolean upright(IsoObject object) {
		IsoSprite sprite = object.getSprite();
		String name = sprite == null ? null : sprite.getName();
		// && binds tighter than ||, so a Movement property counts only when its value starts with
		// Hedge; solid floor sprites never count.
		return sprite != null && !sprite.solidfloor && (uprightName(name)
				|| sprite.getProperties().has("Bush")
				|| sprite.getProperties().has("Movement")
						&& sprite.getProperties().get("Movement").startsWith("Hedge"));
	}

	/**
	 * Tree prefixes are tested first and give 7, other upright names give 6, and anything else,
	 * including null, gives 0.
	 */
	static int clipRole(String name) {
		return name != null && (name.startsWith("e_americanholly_")
				|| name.startsWith("e_canadianhemlock_")
				|| name.startsWith("e_riverbirch_")
				|| name.startsWith("e_carolinasilverbell_")
				|| name.startsWith("e_cockspurhawthorn_")
				|| name.startsWith("e_dogwood_")
				|| name.startsWith("e_redmaple_")
				|| name.startsWith("e_easternredbud_")
				|| name.startsWith("e_newtree_")
				|| name.startsWith("jumbo_tree")) ? 7 : uprightName(name) ? 6 : 0;
	}

	static boolean uprightName(String name) {
		return name != null && (name.startsWith("blends_grassoverlays_")
				|| name.startsWith("e_newgrass") || name.startsWith("e_newbushes")
				|| name.startsWith("f_bushes_") || name.startsWith("d_generic_1_")
				|| name.startsWith("d_plants_") || name.startsWith("vegetation_"));
	}

	static Texture texture(IsoObject object) {
		IsoSprite sprite = object.getSprite();
		Texture texture = sprite == null ? null
				: sprite.getTextureForCurrentFrame(object.getDir(), object);
		return texture != null && texture.isReady() ? texture : null;
	}

	static void capture(List<Ground.Quad> quads, IsoObject object, float x, float y, float z,
			boolean profiled, boolean overlayOnly) {
		Texture texture = texture(object);
		// metres converts texture pixels to world units. centre and top come from the base texture
		// so that every layer lines up with it, and both are 0 when the base texture is missing.
		float metres = 2.44949f / (96f * Core.tileScale);
		float top = texture == null ? 0f : texture.getOffsetY() + texture.getHeight();
		float centre = texture == null ? 0f : texture.getOffsetX() + texture.getWidth() * 0.5f;
		if (!overlayOnly && texture != null)
			addQuad(quads, texture, x, y, z, metres, centre, top, 0, profiled);
		IsoSprite overlay = object.getOverlaySprite();
		if (overlayOnly && NativeVisualLayers.baseOverlay(object, overlay)) overlay = null;
		Texture overlayTexture = overlay == null ? null
				: overlay.getTextureForCurrentFrame(object.getDir(), object);
		// Layers that reuse the base texture are skipped so that image is not drawn twice. The
		// overlay and the first attached sprite both get layer 1.
		if (overlayTexture != null && overlayTexture.isReady() && overlayTexture != texture)
			addQuad(quads, overlayTexture, x, y, z, metres, centre, top, 1, profiled);
		ArrayList sprites = object.getAttachedAnimSprite();
		if (sprites == null) return;
		for (int i = 0; i < sprites.size(); i++) {
			IsoSprite attached = ((IsoSpriteInstance) sprites.get(i)).parentSprite;
			if (NativeVisualLayers.fireAnimation(attached)) continue;
			Texture attachedTexture = attached == null ? null
					: attached.getTextureForCurrentFrame(object.getDir(), object);
			if (attachedTexture != null && attachedTexture.isReady() && attachedTexture != texture)
				addQuad(quads, attachedTexture, x, y, z, metres, centre, top, i + 1, profiled);
		}
	}

	static void floorAttachments(List<Ground.Quad> quads, IsoObject object, float x, float y, float z) {
		IsoSprite overlay = object.getOverlaySprite();
		// Each layer here is anchored on its own texture, so addQuad computes zero sideways and
		// vertical offsets, and the quad sits centred on the tile's base.
		if (overlay != null && uprightName(overlay.getName())) {
			Texture texture = overlay.getTextureForCurrentFrame(object.getDir(), object);
			if (texture != null && texture.isReady())
				addQuad(quads, texture, x, y, z, 2.44949f / (96f * Core.tileScale),
						texture.getOffsetX() + texture.getWidth() * 0.5f,
						texture.getOffsetY() + texture.getHeight(), 1, false);
		}
		ArrayList sprites = object.getAttachedAnimSprite();
		if (sprites == null) return;
		for (int i = 0; i < sprites.size(); i++) {
			IsoSprite attached = ((IsoSpriteInstance) sprites.get(i)).parentSprite;
			if (attached == null || !uprightName(attached.getName())) continue;
			Texture texture = attached.getTextureForCurrentFrame(object.getDir(), object);
			if (texture != null && texture.isReady())
				addQuad(quads, texture, x, y, z, 2.44949f / (96f * Core.tileScale),
						texture.getOffsetX() + texture.getWidth() * 0.5f,
						texture.getOffsetY() + texture.getHeight(), i + 1, false);
		}
	}

	private static void addQuad(List<Ground.Quad> quads, Texture texture, float x, float y, float z,
			float metres, float centre, float top, int layer, boolean profiled) {
		float width = texture.getWidth() * metres;
		float height = texture.getHeight() * metres;
		// localX is this layer's centre measured from the base centre. bottom is the base's
		// offset-plus-height minus this layer's, in world units.
		float localX = (texture.getOffsetX() + texture.getWidth() * 0.5f - centre) * metres;
		float bottom = (top - texture.getOffsetY() - texture.getHeight()) * metres;
		if (!profiled && legacyGrass(texture.getName())) {
			// Unprofiled legacy grass shrinks to fit within 1.35 by 0.85 but is never enlarged; a
			// 2.7 by 0.5 quad gets scale min(1, 0.5, 1.7) = 0.5 and becomes 1.35 by 0.25.
			float scale = Math.min(1f, Math.min(1.35f / width, 0.85f / height));
			width *= scale;
			height *= scale;
			localX *= scale;
			bottom *= scale;
		}
		float half = width * 0.5f;
		// The quad is a vertical plane along x on the tile's centre line y+0.5. It starts at
		// z+bottom, and a Foliage profile is attached only when profiled.
		quads.add(new Ground.Quad(x + 0.5f + localX - half, y + 0.5f, x + 0.5f + localX + half, y + 0.5f,
				z + bottom, height, texture, layer, true, profiled ? Foliage.profile(texture) : null));
	}

	static boolean legacyGrass(String name) {
		return name != null && (name.startsWith("blends_grassoverlays_")
				|| name.startsWith("e_newgrass"));
	}

	static Trunk fallback(float x, float y, float z, int stage) {
		// Stage is clamped to 1..8, so stage 3 gives radius 0.026 and height 1.06; these trunks
		// are never stage 0, so mesh skips them.
		stage = Math.max(1, Math.min(8, stage));
		return new Trunk(x + 0.5f, y + 0.5f, z, 0.008f + stage * 0.006f,
				0.4f + stage * 0.22f);
	}

	static float[] mesh(List<Trunk> trunks) {
		ArrayList<Float> data = new ArrayList<>();
		int sides = 7;
		for (Trunk trunk : trunks) {
			if (trunk.stage() != 0) continue;
			for (int i = 0; i < sides; i++) {
				float a = i * 2f * (float) Math.PI / sides;
				float b = (i + 1) * 2f * (float) Math.PI / sides;
				Vector3f lowA = new Vector3f(trunk.x + trunk.radius * (float) Math.cos(a),
						trunk.y + trunk.radius * (float) Math.sin(a), trunk.z);
				Vector3f lowB = new Vector3f(trunk.x + trunk.radius * (float) Math.cos(b),
						trunk.y + trunk.radius * (float) Math.sin(b), trunk.z);
				// Each face is one triangle rising to an apex shifted 12% of the radius along x,
				// so the cone leans slightly and has no base cap.
				Vector3f top = new Vector3f(trunk.x + trunk.radius * 0.12f, trunk.y, trunk.z + trunk.height);
				// The normal comes from the face's own edges, which gives flat shading with a
				// fixed colour.
				Vector3f normal = new Vector3f(lowB).sub(lowA).cross(new Vector3f(top).sub(lowA)).normalize();
				for (Vector3f vertex : List.of(lowA, lowB, top))
					for (float value : new float[]{vertex.x, vertex.y, vertex.z, normal.x, normal.y, normal.z,
							0.29f, 0.21f, 0.12f}) data.add(value);
			}
		}
		float[] floats = new float[data.size()];
		for (int i = 0; i < floats.length; i++) floats[i] = data.get(i);
		return floats;
	}

	private Vegetation() {}
}
