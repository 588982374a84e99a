/*
 * Turns each list of draw records into a parallel array of texture ids. Five groups, one per kind
 * of record, each keep their own reusable array. invalidateNative resets the vanilla bound-texture
 * tracking.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.function.Function;

import zombie.core.SpriteRenderer;
import zombie.core.textures.Texture;

// Resolves texture IDs for native draw batches.
final class NativeTextureBindings {
	/**
	 * The array returned by prepare belongs to the group and is overwritten by its next call, so a
	 * caller must finish with it before preparing the same group again.
	 */
	static final class Group<T> {
		private final Function<T, Texture> mapper;
		private int[] textureIds = new int[0];

		Group(Function<T, Texture> mapper) {
			this.mapper = mapper;
		}

		int[] prepare(List<T> values) {
			// Reallocated only when the list size changes; an empty list yields a length-0 array.
			if (textureIds.length != values.size())
				textureIds = new int[values.size()];
			for (int i = 0; i < textureIds.length; i++)
				textureIds[i] = resolve(mapper.apply(values.get(i)));
			return textureIds;
		}
	}

	final Group<WorldProps.Prop> props = new Group<>(WorldProps.Prop::texture);
	final Group<WorldItems.Icon> items = new Group<>(WorldItems.Icon::texture);
	final Group<Ground.Batch> ground = new Group<>(Ground.Batch::texture);
	final Group<RegionPreview.SurfaceDraw> regions = new Group<>(RegionPreview.SurfaceDraw::texture);
	final Group<WorldProps.Prop> highlights = new Group<>(WorldProps.Prop::texture);

	/**
	 * Gives 0 for a null, destroyed or not-yet-ready texture, so such entries never carry a live
	 * id.
	 */
	static int resolve(Texture texture) {
		return texture != null && !texture.isDestroyed() && texture.isReady() ? texture.getID() : 0;
	}

	static void invalidateNative() {
		// Forget the last bound textures so vanilla rebinds them on its next draw.
		Texture.lastlastTextureID = -1;
		Texture.lastTextureID = -1;
		if (SpriteRenderer.ringBuffer != null)
			SpriteRenderer.ringBuffer.restoreBoundTextures = true;
	}
}
