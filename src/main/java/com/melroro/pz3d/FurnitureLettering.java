/*
 * Loads the handwriting texture on first use and wraps it in a Ground.Material covering 512×2048,
 * then returns the cached atlas. A missing texture gives null and is retried next call.
 */
package com.melroro.pz3d;

import zombie.core.textures.Texture;

//Loads and caches the handwriting atlas used for furniture legends.

final class FurnitureLettering {
	record Atlas(Texture texture, Ground.Material material){}

	static final String PATH = "media/textures/pz3d/example-handwriting.png";
	static final int COUNT = 6;
	private static Atlas cachedAtlas;

	static Atlas capture(){
		if(cachedAtlas == null){
			Texture atlas = Texture.getSharedTexture(PATH);
			if(atlas != null)
				cachedAtlas = new Atlas(atlas, new Ground.Material(
						atlas, 512.0F, 2048.0F, 0.0F, 0.0F, 512.0F, 2048.0F, 0.0F, 0.0F, 1.0F, 1.0F));
		}
		return cachedAtlas;
	}

	private FurnitureLettering(){
	}
}
