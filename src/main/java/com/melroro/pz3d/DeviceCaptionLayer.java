/*
 * Draws caption quads in screen pixels over the scene, one anchor per caption. uploadQuads turns a
 * caption list into interleaved vertices plus batches of consecutive quads that share a caption
 * and a texture. draw sets each caption's anchor once and issues one draw per batch. Vertex data
 * is rebuilt only when a different list object arrives. initialize creates the GL objects lazily,
 * and clear releases them, after which the next draw builds them again.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.core.textures.Texture;

/**
 	Draws device captions as textured quads over the scene.
 */
final class DeviceCaptionLayer {
	/**
	 * Compared by reference, so changes made inside the same list object are not uploaded again.
	 */
	private static List<DeviceCaptions.Caption> captions = List.of();
	private static final ArrayList<Batch> batches = new ArrayList<>();

	/**
	 * caption indexes the caption list; first and count are vertex ranges in the buffer, six
	 * vertices per quad.
	 */
	private record Batch(Texture texture, int caption, int first, int count) {
	}

	private static int program;
	private static int vao;
	private static int vbo;
	private static int anchorLocation;
	private static int viewportLocation;
	private static int texturedLocation;
	/**
	 * Two triangles per quad, from corners 0 top-left, 1 top-right, 2 bottom-right and 3
	 * bottom-left, with y growing downward.
	 */
	private static final int[] cornerIndex = {0, 1, 2, 0, 2, 3};

	static void draw(List<DeviceCaptions.Caption> captionList, Matrix4f viewProj, float cameraX, float cameraY, float cameraZ, int viewportW, int viewportH) {
		// An empty list drops the cache and touches no GL state.
		if (captionList.isEmpty()) {
			captions = List.of();
			batches.clear();
			return;
		}
		int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int buffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		// The texture binding is read after selecting unit 0 because that unit is used below; the
		// finally block rebinds it there before restoring the active unit.
		int alias = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		// GraphicsState.push saves the remaining state, and the finally block pops it even if
		// drawing throws.
		GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
		try {
			initialize();
			GL30.glBindVertexArray(DeviceCaptionLayer.vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, DeviceCaptionLayer.vbo);
			if (DeviceCaptionLayer.captions != captionList) uploadQuads(captionList);
			GL20.glUseProgram(DeviceCaptionLayer.program);
			GL20.glUniform2f(viewportLocation, viewportW, viewportH);
			GL11.glViewport(0, 0, viewportW, viewportH);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GraphicsCapabilities.disableAlpha();
			GL11.glColorMask(true, true, true, true);
			GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
			GL11.glEnable(GL11.GL_BLEND);
			// Color uses ordinary alpha blending, while destination alpha accumulates as srcAlpha
			// + dstAlpha * (1 - srcAlpha).
			GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			// -1 matches no caption, so the first batch always sets the anchor.
			int captionIndex = -1;
			boolean visible = false;
			for (Batch batch : batches) {
				if (captionIndex != batch.caption) {
					captionIndex = batch.caption;
					DeviceCaptions.Caption caption = captionList.get(captionIndex);
					// Screen-space captions give x and y as fractions of the viewport.
					Vector3f screen = caption.screen() ? new Vector3f(caption.x() * viewportW, caption.y() * viewportH, 0.0f) : DeviceCaptions.project(viewProj, caption.x() - cameraX, caption.y() - cameraY, caption.z() - cameraZ, viewportW, viewportH);
					// A caption that cannot be projected, or whose size is not positive, skips all
					// of its batches.
					visible = screen != null && caption.size() > 0.0f;
					if (visible) GL20.glUniform3f(anchorLocation, screen.x, screen.y, caption.size());
				}
				if (!visible) continue;
				Texture labelTexture = batch.texture;
				// Textures that are not ready or are destroyed are skipped; a null texture draws
				// untextured, with the tint alone.
				if (labelTexture != null && (!labelTexture.isReady() || labelTexture.isDestroyed())) continue;
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, labelTexture == null ? 0 : labelTexture.getID());
				GL20.glUniform1i(texturedLocation, labelTexture == null ? 0 : 1);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, batch.first, batch.count);
			}
		}
		finally {
			GraphicsState.pop();
			GL20.glUseProgram(program);
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL13.glActiveTexture(alias);
		}
	}

	private static void uploadQuads(List<DeviceCaptions.Caption> captionList) {
		int quads = 0;
		for (DeviceCaptions.Caption caption : captionList) quads += caption.quads().size();
		float[] values = new float[quads * 6 * 8];
		int offset = 0;
		batches.clear();
		for (int index = 0; index < captionList.size(); index++) for (DeviceCaptions.Quad quad : captionList.get(index).quads()) {
			// Vertex index of this quad, at eight floats per vertex.
			int first = offset / 8;
			for (int corner : cornerIndex) {
				boolean right = corner == 1 || corner == 2, bottom = corner >= 2;
				values[offset++] = quad.x() + (right ? quad.w() : 0.0f);
				values[offset++] = quad.y() + (bottom ? quad.h() : 0.0f);
				values[offset++] = right ? quad.u1() : quad.u0();
				values[offset++] = bottom ? quad.v1() : quad.v0();
				values[offset++] = quad.r();
				values[offset++] = quad.g();
				values[offset++] = quad.b();
				values[offset++] = quad.a();
			}
			Batch last = batches.isEmpty() ? null : batches.getLast();
			// Example: caption 0 with quads on textures T, T and U yields batches (T, 0, 0, 12)
			// and (U, 0, 12, 6).
			if (last != null && last.caption == index && sameTexture(last.texture, quad.texture())) batches.set(batches.size() - 1, new Batch(quad.texture(), index, last.first, last.count + 6));
			else batches.add(new Batch(quad.texture(), index, first, 6));
		}
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, values, GL15.GL_DYNAMIC_DRAW);
		DeviceCaptionLayer.captions = captionList;
	}

	private static boolean sameTexture(Texture left, Texture right) {
		// Two distinct objects count as the same when their texture ids match.
		return left == right || left != null && right != null && left.getTextureId() == right.getTextureId();
	}

	private static void initialize() {
		if (program != 0) return;
		// Each vertex sits at anchor.xy plus position scaled by anchor.z, then pixels map to clip
		// space with y flipped, so (0, 0) is the viewport's top-left. The atlas sampler is never
		// set and keeps its default unit 0, which is why draw binds on TEXTURE0.
		String vertex = "#version 460 core\nlayout(location=0) in vec2 position;layout(location=1) in vec2 texcoord;layout(location=2) in vec4 tint;uniform vec3 anchor;uniform vec2 viewport;out vec2 uv;out vec4 rgba;void main(){vec2 p=anchor.xy+position*anchor.z;gl_Position=vec4(p.x/viewport.x*2-1,1-p.y/viewport.y*2,0,1);uv=texcoord;rgba=tint;}";
		String fragment = "#version 460 core\nin vec2 uv;in vec4 rgba;uniform sampler2D atlas;uniform bool textured;out vec4 color;void main(){color=rgba*(textured?texture(atlas,uv):vec4(1));}";
		int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertex);
		int fragmentShader = 0;
		int staged = 0;
		try {
			fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragment);
			staged = GL20.glCreateProgram();
			GL20.glAttachShader(staged, vertexShader);
			GL20.glAttachShader(staged, fragmentShader);
			GL20.glLinkProgram(staged);
			if (GL20.glGetProgrami(staged, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) throw new IllegalStateException(GL20.glGetProgramInfoLog(staged));
			// staged is zeroed once program owns it, so the finally block deletes only a program
			// that failed.
			program = staged;
			staged = 0;
			vao = GL30.glGenVertexArrays();
			vbo = GL15.glGenBuffers();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			// Vertex layout is position xy, texcoord uv and tint rgba, with a stride of 8 floats.
			GL20.glEnableVertexAttribArray(0);
			GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8 * Float.BYTES, 0);
			GL20.glEnableVertexAttribArray(1);
			GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 8 * Float.BYTES, 2 * Float.BYTES);
			GL20.glEnableVertexAttribArray(2);
			GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, 8 * Float.BYTES, 4 * Float.BYTES);
			anchorLocation = GL20.glGetUniformLocation(program, "anchor");
			viewportLocation = GL20.glGetUniformLocation(program, "viewport");
			texturedLocation = GL20.glGetUniformLocation(program, "textured");
		}
		finally {
			// Shaders are deleted whether or not linking succeeded; a linked program keeps working
			// without them.
			GL20.glDeleteShader(vertexShader);
			if (fragmentShader != 0) GL20.glDeleteShader(fragmentShader);
			if (staged != 0) GL20.glDeleteProgram(staged);
		}
	}

	private static int compileShader(int type, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, GraphicsCapabilities.shader(source));
		GL20.glCompileShader(shader);
		// On failure the shader is deleted and its info log becomes the exception message.
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			String log = GL20.glGetShaderInfoLog(shader);
			GL20.glDeleteShader(shader);
			throw new IllegalStateException(log);
		}
		return shader;
	}

	static void clear() {
		captions = List.of();
		batches.clear();
		if (program != 0) GL20.glDeleteProgram(program);
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		if (vbo != 0) GL15.glDeleteBuffers(vbo);
		// With the names zeroed and captions reset, the next draw runs initialize again and
		// re-uploads its list.
		program = vbo = vao = 0;
	}

	private DeviceCaptionLayer() {
	}
}
