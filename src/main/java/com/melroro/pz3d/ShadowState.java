/*
 * Records the GL bindings, the program, the texture on unit 0, the sRGB flag and the viewport when
 * built, and puts them back in close, so a shadow pass can run in try-with-resources and leave the
 * caller's state unchanged. The constructor also pushes all tracked state through GraphicsState,
 * and close pops it, so each instance must be closed exactly once. The static helpers set
 * depth-only raster state and create depth textures and depth-only framebuffers for the passes.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/// Captures and restores OpenGL state around shadow rendering.
final class ShadowState implements AutoCloseable {
	/**
	 * Field initializers run before the constructor body, so these bindings are read before unit 0
	 * is made active.
	 */
	final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
	final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
	final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
	final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
	final int buffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
	final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
	/**
	 * Holds the texture bound on unit 0, not on the active unit; the constructor switches units
	 * before reading it.
	 */
	final int texture;

	private final boolean srgbEnabled = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
	final int[] viewport = new int[4];

	ShadowState() {
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		// Save every tracked state group.
		GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
	}

	/// Sets depth-only raster state.
	static void depthOnly() {
		GL11.glDisable(GL11.GL_BLEND);
		// Alpha testing is turned off through GraphicsCapabilities rather than a direct GL call.
		GraphicsCapabilities.disableAlpha();
		GL11.glDisable(GL11.GL_STENCIL_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LESS);
		GL11.glDepthMask(true);
		GL11.glDepthRange(0, 1);
		// With color writes off, only depth is written; clearing depth to 1 with LESS lets any
		// fragment nearer than the far plane pass.
		GL11.glColorMask(false, false, false, false);
		GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
		GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glClearDepth(1);
	}

	@Override
	public void close() {
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
		GL20.glUseProgram(program);
		// sRGB and the viewport are set after the pop, so their captured values win over whatever
		// the pop restores.
		GraphicsState.pop();
		if (srgbEnabled) {
			GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
		} else {
			GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
		}
		GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		// Rebinds unit 0's texture first, then reactivates the saved unit, reversing the
		// constructor's order.
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL13.glActiveTexture(active);
	}

	/// Creates a 2D depth texture with nearest filtering and clamped edges.
	static int depthTexture(int width, int height) {
		int texture = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		try {
			depthStorage(GL11.GL_TEXTURE_2D, width, height, 1);
		} catch (RuntimeException e) {
			// Deletes the texture before rethrowing, so a failed allocation leaves no texture
			// behind.
			GL11.glDeleteTextures(texture);
			throw e;
		}
		// With a non-mipmap min filter, level 0 alone makes the texture complete.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		return texture;
	}

	/// Allocates storage and verifies the GL-selected dimensions immediately.
	static void depthStorage(int target, int width, int height, int layers) {
		// Unbind the unpack buffer so the null data pointer means no upload.
		int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		try {
			if (target == GL11.GL_TEXTURE_2D) {
				GL11.glTexImage2D(target, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0,
						GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
			} else {
				GL12.glTexImage3D(target, 0, GL14.GL_DEPTH_COMPONENT24, width, height, layers, 0,
						GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
			}
			// Depth is checked only for non-2D targets; a 4096x4096x1 request that GL reports as 0
			// wide throws with the GL error in hex.
			if (GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH) != width ||
					GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT) != height ||
					target != GL11.GL_TEXTURE_2D &&
							GL11.glGetTexLevelParameteri(target, 0, GL12.GL_TEXTURE_DEPTH) != layers) {
				throw new IllegalStateException("Shadow storage allocation failed: " +
						width + "x" + height + "x" + layers + " GL error=0x" +
						Integer.toHexString(GL11.glGetError()));
			}
		} finally {
			// Runs even when the size check throws, so the caller's unpack binding always comes
			// back.
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
		}
	}

	/// Creates a framebuffer that renders only depth into the supplied texture.
	static int framebuffer(int depthTexture) {
		int framebuffer = GL30.glGenFramebuffers();
		// Leaves the new framebuffer bound to both targets; ShadowState.close restores the
		// previous bindings.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
				depthTexture, 0);
		// With no color attachment, both buffers must be NONE for a depth-only framebuffer to be
		// complete.
		GL11.glDrawBuffer(GL11.GL_NONE);
		GL11.glReadBuffer(GL11.GL_NONE);
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
			throw new IllegalStateException("Incomplete lighting framebuffer");
		return framebuffer;
	}
}
