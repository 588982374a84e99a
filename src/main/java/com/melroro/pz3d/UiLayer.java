/*
 * Copies the game's UI framebuffer texture into a private RGBA8 texture on the render thread, then
 * draws that copy over the whole viewport as a premultiplied-alpha layer. enqueue queues a Capture
 * with the sprite renderer, and Capture.render blits only if the RetainedRender generation still
 * matches the one seen at enqueue. draw builds its fullscreen-triangle program on first use.
 * capture and draw restore the GL bindings they change, and clear releases every object so the
 * next capture and draw rebuild them.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;

import org.lwjglx.opengl.Display;

import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;
import zombie.ui.UIManager;

/**
 * Composite a successfully presented UI FBO once per frame.
 */
public final class UiLayer {
	/**
	 * Private copy of the UI image; nonzero means a capture has happened and draw has something to
	 * show.
	 */
	private static int texture;
	/**
	 * Holds the private texture as color attachment 0 and is the blit destination.
	 */
	private static int drawFramebuffer;
	/**
	 * Created empty; the game's texture is attached only for the duration of each blit.
	 */
	private static int readFramebuffer;
	/**
	 * Size of the current copy; a source of any other size makes capture reallocate.
	 */
	private static int width;
	private static int height;
	/**
	 * Program and VAO are made lazily by initialize; the VAO has no attributes because positions
	 * come from gl_VertexID.
	 */
	private static int program;
	private static int vao;

	static boolean ready() {
		return texture != 0;
	}

	public static void enqueue() {
		if (!Main.active() || Main.failed()) return;
		// Only frames where the game actually rendered its UI into its FBO are captured.
		if (!UIManager.useUiFbo || !Core.getInstance().uiRenderThisFrame || UIManager.uiFbo == null) return;
		SpriteRenderer.instance.drawGeneric(new Capture((Texture) UIManager.uiFbo.getTexture()));
	}

	static final class Capture extends TextureDraw.GenericDrawer {
		private final Texture texture;
		/**
		 * Set when enqueue builds the drawer; render compares it so a capture queued before a
		 * generation change is dropped.
		 */
		private final long generation = RetainedRender.generation();

		Capture(Texture texture) {
			this.texture = texture;
		}

		@Override
		public void render() {
			if (Main.active() && !Main.failed() && generation == RetainedRender.generation()) capture(texture);
		}

		@Override
		public void postRender() {}
	}

	static void capture(Texture source) {
		if (source == null || !source.isReady() || source.isDestroyed()) return;

		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		if (sourceWidth < 1 || sourceHeight < 1) return;
		// Bindings are saved before any change so the finally block restores the caller's state
		// even if a GL call throws.
		int previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
		int previousDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
		int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
		boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
		try {
			// The scissor test clips blits, so it is off during the copy and re-enabled
			// afterwards.
			if (scissor) glDisable(GL_SCISSOR_TEST);
			// Starts at 0x0, so the first 1920x1080 source allocates; clear also deletes the
			// program and VAO, which initialize rebuilds on the next draw.
			if (width != sourceWidth || height != sourceHeight) {
				clear();
				width = sourceWidth;
				height = sourceHeight;
				texture = glGenTextures();
				glBindTexture(GL_TEXTURE_2D, texture);
				// A null buffer allocates storage without uploading data; the blit fills it.
				glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
				drawFramebuffer = glGenFramebuffers();
				glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
				glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
				readFramebuffer = glGenFramebuffers();
			}

			glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
			// Attached each frame because the source texture ID can differ between calls.
			glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, source.getID(), 0);
			glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
			glReadBuffer(GL_COLOR_ATTACHMENT0);
			glDrawBuffer(GL_COLOR_ATTACHMENT0);
			// Same rectangle on both sides, so this is a 1:1 texel copy and GL_NEAREST does no
			// filtering.
			glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
			// Detached so the read framebuffer keeps no attachment to a texture the game may
			// delete.
			glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
		} finally {
			glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead);
			glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previousDraw);
			glBindTexture(GL_TEXTURE_2D, previousTexture);
			if (scissor) glEnable(GL_SCISSOR_TEST);
		}
	}

	static void draw() {
		// Uses the window framebuffer size in pixels.
		draw(Display.getFramebufferWidth(), Display.getFramebufferHeight());
	}

	static void draw(int viewWidth, int viewHeight) {
		if (texture == 0) return;
		int previousProgram = glGetInteger(GL_CURRENT_PROGRAM);
		int previousUnit = glGetInteger(GL_ACTIVE_TEXTURE);
		int previousVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
		// Texture bindings are per unit, so unit 0 is selected before its binding is read,
		// matching what is rebound in finally.
		glActiveTexture(GL_TEXTURE0);
		int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
		// Other fixed state changed below (blend, viewport, tests, masks) is popped in finally;
		// program, VAO, texture and unit are restored separately.
		GraphicsState.push(GL_ALL_ATTRIB_BITS);
		try {
			initialize();
			glUseProgram(program);
			glBindVertexArray(vao);
			glBindTexture(GL_TEXTURE_2D, texture);
			glViewport(0, 0, viewWidth, viewHeight);
			glDisable(GL_DEPTH_TEST);
			glDisable(GL_STENCIL_TEST);
			glDisable(GL_SCISSOR_TEST);
			glDisable(GL_CULL_FACE);
			GraphicsCapabilities.disableAlpha();
			glColorMask(true, true, true, true);
			glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
			glEnable(GL_BLEND);
			// Premultiplied alpha: the UI color is added as is and the scene is scaled by one
			// minus UI alpha, so a texel with alpha 0.25 keeps 75% of the scene.
			glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
			glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
			glUniform1i(glGetUniformLocation(program, "layer"), 0);
			// Three vertices form one oversized triangle covering the viewport.
			glDrawArrays(GL_TRIANGLES, 0, 3);
		} finally {
			GraphicsState.pop();
			glUseProgram(previousProgram);
			glBindVertexArray(previousVao);
			glBindTexture(GL_TEXTURE_2D, previousTexture);
			glActiveTexture(previousUnit);
		}
	}

	private static void initialize() {
		if (program != 0) return;

		// gl_VertexID 0, 1, 2 give p = (0,0), (2,0), (0,2), clip positions (-1,-1), (3,-1),
		// (-1,3); uv spans 0 to 1 across the visible part.
		String vertex = "#version 460 core\n"
			+ "out vec2 uv;"
			+ "void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);"
			+ "uv=p;gl_Position=vec4(p*2.0-1.0,0,1);}";
		String fragment = "#version 460 core\n"
			+ "in vec2 uv;uniform sampler2D layer;out vec4 color;"
			+ "void main(){color=texture(layer,uv);}";

		// Compiled outside the try because compileShader deletes a failed shader itself.
		int shader = compileShader(GL_VERTEX_SHADER, vertex);
		int fragmentShader = 0;
		int linkedProgram = 0;
		try {
			fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragment);
			linkedProgram = glCreateProgram();
			glAttachShader(linkedProgram, shader);
			glAttachShader(linkedProgram, fragmentShader);
			glLinkProgram(linkedProgram);
			if (glGetProgrami(linkedProgram, GL_LINK_STATUS) == 0)
				throw new IllegalStateException(glGetProgramInfoLog(linkedProgram));
			// Ownership moves to the field; zeroing linkedProgram keeps finally from deleting it.
			// Shaders are deleted either way, which a linked program survives.
			program = linkedProgram;
			linkedProgram = 0;
			vao = glGenVertexArrays();
		} finally {
			glDeleteShader(shader);
			if (fragmentShader != 0) glDeleteShader(fragmentShader);
			if (linkedProgram != 0) glDeleteProgram(linkedProgram);
		}
	}

	private static int compileShader(int type, String source) {
		int shader = glCreateShader(type);
		// Source is passed through GraphicsCapabilities.shader before compiling; on failure the
		// shader is deleted and its info log thrown.
		glShaderSource(shader, GraphicsCapabilities.shader(source));
		glCompileShader(shader);
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
			String log = glGetShaderInfoLog(shader);
			glDeleteShader(shader);
			throw new IllegalStateException(log);
		}
		return shader;
	}

	static void clear() {
		if (texture != 0) glDeleteTextures(texture);
		if (drawFramebuffer != 0) glDeleteFramebuffers(drawFramebuffer);
		if (readFramebuffer != 0) glDeleteFramebuffers(readFramebuffer);
		if (program != 0) glDeleteProgram(program);
		if (vao != 0) glDeleteVertexArrays(vao);
		// Zeroed sizes force the next capture to reallocate, and a zero program makes draw rebuild
		// it.
		texture = drawFramebuffer = readFramebuffer = width = height = program = vao = 0;
	}
}
