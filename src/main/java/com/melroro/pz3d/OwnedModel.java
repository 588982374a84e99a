/*
 * Wraps one AnimatedModel together with the texture creator that textures() allocates for it.
 * close() tears both down once: it releases the creator when no render still refers to it, then
 * resets the model instance and releases the animation player.
 */
package com.melroro.pz3d;

import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.advancedanimation.AnimatedModel;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceTextureCreator;
import zombie.core.skinnedmodel.visual.ItemVisuals;

/**
 * An animated model owned by this bridge, which releases its texture creator, model instance and
 * animation player on close.
 */
final class OwnedModel {
	final AnimatedModel animated = new AnimatedModel();
	ModelInstanceTextureCreator creator;
	boolean closed;

	void textures(ItemVisuals visuals) {
		this.creator = ModelInstanceTextureCreator.alloc();
		creator.init(animated.getVisual(), visuals, animated.getModelInstance());
	}

	void close() {
		if (closed) return;
		// Set before any release, so a second close() returns at once.
		closed = true;
		// A creator with a nonzero renderRefCount is neither post-rendered nor cleared here.
		if (creator != null && creator.renderRefCount == 0) {
			creator.postRender();
			creator = null;
		}
		ModelInstance instance = animated.getModelInstance();
		if (instance != null) ModelManager.instance.resetModelInstanceRecurse(instance, animated);
		animated.releaseAnimationPlayer();
	}
}
