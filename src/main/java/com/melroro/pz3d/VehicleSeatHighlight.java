/*
 * Draws a translucent highlight over a hovered vehicle seat mask. The mask triangles are rendered
 * into a private offscreen colour and depth target, which is then blended over the caller's
 * framebuffer with a fullscreen triangle. The hover entry point finds the hovered vehicle's ready
 * draw, gets its world frame, and takes its opacity from the Fade state machine. All GL objects,
 * the uploaded mask and its height range are static and shared across calls. Every piece of GL
 * state the render changes is captured first and put back in a finally block.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class VehicleSeatHighlight {
	/**
	 * GL handles are created lazily on first draw; width and height record the size the offscreen
	 * target was allocated at, and vertices is the vertex count of the uploaded mask.
	 */
	private static int program, overlayProgram, vao, overlayVao, vbo, vertices, framebuffer, texture, depth, width, height;
	private static VehicleSeatGeometry.Mask mask;
	/**
	 * Volatile so a style set from another thread is seen by the render thread; always within 0..5
	 * because the setter clamps.
	 */
	private static volatile int styleMode = 1;
	/**
	 * Starts at -1 so the first draw always counts as a style change and resets the fade.
	 */
	private static int lastStyleMode = -1;
	/**
	 * Minimum and maximum Y of the uploaded mask's vertices, sent to the shader as heightRange.
	 */
	private static float bottom, top;

	static int style() {
		return styleMode;
	}

	static void style(final int value) {
		// Out-of-range values are clamped, so 9 becomes 5 and -2 becomes 0.
		styleMode = Math.clamp(value, 0, 5);
	}

	// Fades the mask in while one target stays hovered and out once its point has not moved for HOLD.
	static final class Fade {
		// Fade-in takes IN seconds; after HOLD without movement the weight fades out over OUT seconds.
		static final long HOLD = 1_000_000_000L; static final float IN = 0.1F, OUT = 0.3F;
		private Object target;
		private final Vector3f lastPoint = new Vector3f();
		private long lastTime, anchorTime;
		private boolean exiting;
		private float weight;

		/**
		 * A null or different target resets the state and returns 0, so the first frame on a new
		 * target is never drawn; later frames move the weight up or down by elapsed time.
		 */
		float update(final Object current, final Vector3f point, final long now) {
			// Any other target change, including vehicle to vehicle, starts a new entry lifecycle.
			if (current == null || target != current) {
				target = current;
				weight = 0.0F;
				exiting = false;
				lastTime = now;
				anchorTime = now;
				if (point != null) lastPoint.set(point);
				return 0.0F;
			}
			// delta is the time since the last call that falls before the hold deadline, and exit
			// is the time since the later of the last call and that deadline. For example, with
			// anchor 0, last call 0.95 s and now 1.05 s, delta and exit are both 0.05 s.
			final long delta = Math.min(now, anchorTime + HOLD) - lastTime,
					exit = now - Math.max(lastTime, anchorTime + HOLD);
			if (exit > 0) exiting = true;
			// Continuing that example from weight 1: exiting is already set, so delta adds
			// 0.05/0.3 and is capped at 1, then exit subtracts 0.167, giving 0.833. The exiting
			// flag stays set until the target changes, so any gain after that point also uses the
			// OUT rate.
			weight = Math.max(0.0F, Math.min(1.0F, weight + Math.max(0L, delta) / 1e9F / (exiting ? OUT : IN))
					- Math.max(0L, exit) / 1e9F / OUT);
			lastTime = now;
			// Moving the point restarts the hold period.
			if (lastPoint.distanceSquared(point) > 9e-6F) { lastPoint.set(point); anchorTime = now; }
			return weight;
		}
	}

	private static final Fade fade = new Fade();

	/**
	 * Per-frame entry. It always advances the fade, even when nothing is drawn, so elapsed time
	 * keeps accumulating.
	 */
	static void draw(final VehicleSeats.Target hover, final List<VehicleRenderer.Draw> draws, final WorldMirror.Scene mirror,
			final Matrix4f view, final int outerFramebuffer, final int viewportWidth, final int viewportHeight) throws Exception {
		final long now = System.nanoTime();
		// Calling update with null resets the fade, so the next call begins a fresh fade-in from
		// 0.
		if (lastStyleMode != styleMode) {
			lastStyleMode = styleMode;
			fade.update(null, null, now); // A style change restarts the fade-in.
		}
		final float weight = fade.update(hover == null ? null : hover.mask(),
				hover == null ? null : hover.point(), now);
		// Dropping the cached mask forces a re-upload the next time a target is hovered.
		if (hover == null) {
			mask = null;
			return;
		}
		if (weight <= 0f) return;
		// Only a draw for the hovered vehicle that is ready is used; if none matches, nothing is
		// drawn this frame.
		for (final VehicleRenderer.Draw draw : draws)
			if (draw.pose.key() == hover.vehicle() && draw.ready) {
				draw(hover.mask(), VehicleSeats.frame(draw, mirror), view, outerFramebuffer, viewportWidth, viewportHeight, weight);
				return;
			}
	}

	/**
	 * Draws at full opacity with no fade.
	 */
	static void draw(final VehicleSeatGeometry.Mask mask, final Matrix4f world, final Matrix4f view,
			final int outerFramebuffer, final int viewportWidth, final int viewportHeight) throws Exception {
		draw(mask, world, view, outerFramebuffer, viewportWidth, viewportHeight, 1.0F);
	}

	/**
	 * The mask must have triangles, since an empty mask returns before any GL state is read. The
	 * active texture unit is read before switching to unit 0, so it can be restored afterwards.
	 */
	static void draw(final VehicleSeatGeometry.Mask mask, final Matrix4f world, final Matrix4f view,
			final int outerFramebuffer, final int viewportWidth, final int viewportHeight,
			final float opacity) throws Exception {
		if (mask.triangles().length == 0) return;
		final int sourceProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
				sourceVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
				sourceBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING),
				sourceTextureUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),
				sourceRenderBuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
		// The 2D texture binding is saved and restored on texture unit 0.
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		final int sourceTexture2d = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D),
				sourceDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
				sourcePolygonMode = GL11.glGetInteger(GL11.GL_POLYGON_MODE);
		final boolean sourceDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
				sourceDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
				sourceCull = GL11.glIsEnabled(GL11.GL_CULL_FACE),
				sourceBlend = GL11.glIsEnabled(GL11.GL_BLEND),
				sourceSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB),
				sourceScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
				sourceStencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST),
				sourcePolygonOffsetLine = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_LINE),
				sourcePolygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
		final float sourcePolygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR),
				sourcePolygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS),
				sourceLineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
		final int sourceBlendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
				sourceBlendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
				sourceBlendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
				sourceBlendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
				sourceBlendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
				sourceBlendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
		final IntBuffer sourceViewport = BufferUtils.createIntBuffer(4); GL11.glGetIntegerv(GL11.GL_VIEWPORT, sourceViewport);
		final ByteBuffer sourceColorMask = BufferUtils.createByteBuffer(4); GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, sourceColorMask);
		try {
			// Both programs and the buffers are created together, and program equal to 0 means
			// none of them exist yet.
			if (program == 0) {
				program = Renderer.program("seat_highlight.vert", "seat_highlight.frag");
				overlayProgram = Renderer.program("target_outline.vert", "seat_highlight_overlay.frag");
				vao = GL30.glGenVertexArrays(); overlayVao = GL30.glGenVertexArrays(); vbo = GL15.glGenBuffers();
			}
			// This is called on every draw, and it rebinds the offscreen framebuffer only when it
			// has to recreate it.
			ensureFramebuffer(viewportWidth, viewportHeight);
			// The mask is checked by identity: a different Mask object causes a re-upload even
			// when its triangles are equal.
			if (VehicleSeatHighlight.mask != mask) {
				final float[] triangles = mask.triangles();
				final FloatBuffer buffer = BufferUtils.createFloatBuffer(triangles.length);
				buffer.put(triangles).flip();
				bottom = Float.POSITIVE_INFINITY; top = Float.NEGATIVE_INFINITY;
				// Triangles are packed as x,y,z, so starting at index 1 with a step of 3 visits
				// only the Y values.
				for (int i = 1; i < triangles.length; i += 3) {
					bottom = Math.min(bottom, triangles[i]); top = Math.max(top, triangles[i]);
				}
				GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
				GL20.glEnableVertexAttribArray(0);
				// Attribute 0 reads three floats per vertex with a 12-byte stride from the start
				// of the buffer.
				GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
				vertices = triangles.length / 3; VehicleSeatHighlight.mask = mask;
			}
			// The offscreen target matches the viewport size, so the overlay can sample it one
			// texel per pixel.
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer); GL11.glViewport(0,0,viewportWidth,viewportHeight);
			GL11.glDisable(GL11.GL_SCISSOR_TEST); GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL11.GL_CULL_FACE); GL11.glDisable(GL11.GL_BLEND);
			GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB); GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
			GL11.glDisable(GL11.GL_POLYGON_OFFSET_LINE);
			GL11.glColorMask(true, true, true, true); GL11.glDepthMask(true);
			// Colour is cleared to transparent so that pixels outside the mask add nothing when
			// composited; depth is cleared to the far value 1.
			GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[]{0,0,0,0});
			GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[]{1});
			GL20.glUseProgram(program); GL30.glBindVertexArray(vao);
			ShadowMap.uniform(program, "viewProjection", view); ShadowMap.uniform(program, "world", world);
			WorldWarp.upload(program);
			final int style = styleMode;
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "style"), style);
			GL20.glUniform2f(GL20.glGetUniformLocation(program, "heightRange"), bottom, top);
			// Styles 2 and 5 need the camera position; a non-finite origin falls back to (0, 0,
			// -3).
			if (style == 2 || style == 5) {
				final Vector3f eye = view.perspectiveOrigin(new Vector3f());
				if (!eye.isFinite()) eye.set(0, 0, -3);
				GL20.glUniform3f(GL20.glGetUniformLocation(program, "eye"), eye.x, eye.y, eye.z);
				if (style == 2) {
					// Style 2 moves the eye into the mask's own space with the inverse world
					// matrix, and measures the nearest and farthest vertex distances from it for
					// distanceRange.
					final Vector3f seatEye = new Matrix4f(world).invert().transformPosition(eye), point = new Vector3f();
					float minimum = Float.POSITIVE_INFINITY, maximum = Float.NEGATIVE_INFINITY; final float[] triangles = mask.triangles();
					for (int i = 0; i < triangles.length; i += 3) {
						final float d = point.set(triangles[i], triangles[i + 1], triangles[i + 2]).distance(seatEye);
						minimum = Math.min(minimum, d); maximum = Math.max(maximum, d);
					}
					GL20.glUniform3f(GL20.glGetUniformLocation(program, "seatEye"), seatEye.x, seatEye.y, seatEye.z);
					GL20.glUniform2f(GL20.glGetUniformLocation(program, "distanceRange"), minimum, maximum);
				}
			}
			// With depth testing against the offscreen depth, only the nearest mask surface is
			// written to each pixel.
			GL11.glEnable(GL11.GL_DEPTH_TEST); GL11.glDepthFunc(GL11.GL_LESS);
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
			// Depth writes are turned off before compositing so the outer depth buffer is not
			// changed.
			GL11.glDepthMask(false);
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, outerFramebuffer);
			GL11.glDisable(GL11.GL_DEPTH_TEST); GL20.glUseProgram(overlayProgram);
			// Texture unit 0 is still active from the earlier switch, which matches the mask
			// sampler value 0. No buffer is attached to overlayVao, so the overlay vertex shader
			// has to produce the triangle's corners by itself.
			GL30.glBindVertexArray(overlayVao); GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL20.glUniform1i(GL20.glGetUniformLocation(overlayProgram, "mask"), 0);
			GL20.glUniform1f(GL20.glGetUniformLocation(overlayProgram, "opacity"), opacity);
			GL20.glUniform1i(GL20.glGetUniformLocation(overlayProgram, "style"), style);
			// Colour is added weighted by source alpha and one minus source
			// alpha, while destination alpha is kept.
			GL11.glEnable(GL11.GL_BLEND); GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			// Fullscreen triangle composited over the outer framebuffer.
			GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE); GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		} finally {
			// This runs even when a step above throws. It leaves outerFramebuffer bound rather
			// than whatever was bound before, and the texture is restored before the active unit
			// so the binding goes back onto unit 0.
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, outerFramebuffer);
			GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, sourceRenderBuffer);
			GL11.glViewport(sourceViewport.get(0), sourceViewport.get(1), sourceViewport.get(2), sourceViewport.get(3));
			GL11.glColorMask(sourceColorMask.get(0) != 0, sourceColorMask.get(1) != 0,
					sourceColorMask.get(2) != 0, sourceColorMask.get(3) != 0);
			setCapability(GL11.GL_DEPTH_TEST, sourceDepthTest); setCapability(GL11.GL_CULL_FACE, sourceCull);
			setCapability(GL11.GL_BLEND, sourceBlend); setCapability(GL30.GL_FRAMEBUFFER_SRGB, sourceSrgb);
			setCapability(GL11.GL_SCISSOR_TEST, sourceScissor); setCapability(GL11.GL_STENCIL_TEST, sourceStencil);
			setCapability(GL11.GL_POLYGON_OFFSET_LINE, sourcePolygonOffsetLine);
			setCapability(GL11.GL_POLYGON_OFFSET_FILL, sourcePolygonOffset);
			GL11.glPolygonOffset(sourcePolygonOffsetFactor, sourcePolygonOffsetUnits); GL11.glLineWidth(sourceLineWidth);
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, sourcePolygonMode); GL11.glDepthFunc(sourceDepthFunc);
			GL11.glDepthMask(sourceDepthMask); GL14.glBlendFuncSeparate(sourceBlendSrcRgb, sourceBlendDstRgb,
					sourceBlendSrcAlpha, sourceBlendDstAlpha);
			GL20.glBlendEquationSeparate(sourceBlendEquationRgb, sourceBlendEquationAlpha);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, sourceTexture2d); GL13.glActiveTexture(sourceTextureUnit);
			GL20.glUseProgram(sourceProgram); GL30.glBindVertexArray(sourceVao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, sourceBuffer);
		}
	}

	// Restores a capability to its saved enabled state.
	private static void setCapability(final int capability, final boolean enabled) {
		if (enabled) GL11.glEnable(capability); else GL11.glDisable(capability);
	}

	/**
	 * The target is reused while the size stays the same; a size change deletes the old texture,
	 * framebuffer and renderbuffer before allocating new ones.
	 */
	private static void ensureFramebuffer(final int w, final int h) {
		if (framebuffer != 0 && width == w && height == h) return;
		if (framebuffer != 0) {
			GL30.glDeleteFramebuffers(framebuffer); GL11.glDeleteTextures(texture); GL30.glDeleteRenderbuffers(depth);
		}
		// The colour texture is RGBA8 with nearest filtering, and depth is a 24-bit renderbuffer.
		// This leaves the new framebuffer bound.
		width = w; height = h; framebuffer = GL30.glGenFramebuffers(); texture = GL11.glGenTextures();
		depth = GL30.glGenRenderbuffers(); GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
				w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
		GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
		GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, w, h);
		GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
				GL30.GL_RENDERBUFFER, depth);
		// An incomplete framebuffer fails immediately; the exception passes through draw's finally
		// block, which restores the saved state.
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
			throw new IllegalStateException("Seat highlight framebuffer");
	}

	private VehicleSeatHighlight() {}
}
