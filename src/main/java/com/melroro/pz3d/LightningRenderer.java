/*
 * Draws the current lightning bolt as additive lines through a lazily built vertex, geometry and
 * fragment shader program. draw saves the GL bindings it changes, builds the program and buffers
 * on first use, and re-uploads vertices only when the bolt changes. It restores everything
 * afterwards, including the 3D texture on unit 0. reset deletes the GL objects so that the next
 * draw rebuilds them.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

final class LightningRenderer {
	private static int program, vao, vbo;
	private static Lightning.Bolt currentBolt;

	static void draw(Matrix4f viewProjection, int width, int height, WorldMirror.Scene scene, Lighting.State lighting,
			float cameraWorldX, float cameraWorldY, float cameraAltitude, Lightning.Frame frame) throws Exception {
		if (frame == null) return;
		int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
				previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
				previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING),
				previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int previousTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
		GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
		try {
			createProgram(); GL20.glUseProgram(program); GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			// Compared by identity, so each new strike is uploaded once and reused for the frames
			// that follow.
			if (currentBolt != frame.bolt()) {
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, frame.bolt().vertices(), GL15.GL_STATIC_DRAW);
				currentBolt = frame.bolt();
			}
			ShadowMap.uniform(program, "viewProjection", viewProjection);
			WorldWarp.upload(program);
			Lighting.vector(program, "boltOffset", new Vector3f(
					currentBolt.x() - scene.ox(), currentBolt.y() - scene.oy(),
					currentBolt.z() - scene.oz()));
			GL20.glUniform2f(GL20.glGetUniformLocation(program, "viewport"), width, height);
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "age"), frame.age());
			// pulse is 0 until the first flash at .025 s, so this floor keeps the bolt visible
			// during that gap.
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "power"), frame.age() < .025f ? .025f : frame.power());
			WorldAtmosphere.uploadRain(program, lighting, cameraWorldX, cameraWorldY, cameraAltitude);
			// Depth-tested without writing depth, unculled, and blended ONE, ONE so the glow adds
			// to whatever is behind it.
			GL11.glEnable(GL11.GL_DEPTH_TEST); GL11.glDepthMask(false); GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glEnable(GL11.GL_BLEND); GL14.glBlendEquation(GL14.GL_FUNC_ADD); GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
			// Each vertex is four floats, so the vertex count is the array length divided by 4.
			GL11.glDrawArrays(GL11.GL_LINES, 0, currentBolt.vertices().length / 4);
		} finally {
			GraphicsState.pop(); GL30.glBindVertexArray(previousVertexArray);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
			GL20.glUseProgram(previousProgram); GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL12.GL_TEXTURE_3D, previousTexture);
			GL13.glActiveTexture(previousActiveTexture);
		}
	}

	private static void createProgram() throws Exception {
		// Shaders are deleted in the finally block whether or not linking succeeds. The program is
		// kept only once program is set, so a compile or link failure deletes it and throws with
		// the GL log, and the next draw tries again.
		if (program != 0) return; int built = GL20.glCreateProgram(); int[] shaders = new int[3];
		try {
			String[] names = {"lightning.vert", "lightning.geom", "lightning.frag"};
			int[] types = {GL20.GL_VERTEX_SHADER, GL32.GL_GEOMETRY_SHADER, GL20.GL_FRAGMENT_SHADER};
			for (int i = 0; i < shaders.length; i++) {
				shaders[i] = GL20.glCreateShader(types[i]);
				GL20.glShaderSource(shaders[i], GraphicsCapabilities.shader(Renderer.source(names[i])));
				GL20.glCompileShader(shaders[i]);
				if (GL20.glGetShaderi(shaders[i], GL20.GL_COMPILE_STATUS) == 0)
					throw new IllegalStateException(GL20.glGetShaderInfoLog(shaders[i]));
				GL20.glAttachShader(built, shaders[i]);
			}
			GL20.glLinkProgram(built);
			if (GL20.glGetProgrami(built, GL20.GL_LINK_STATUS) == 0)
				throw new IllegalStateException(GL20.glGetProgramInfoLog(built));
			vao = GL30.glGenVertexArrays(); vbo = GL15.glGenBuffers();
			GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			GL20.glEnableVertexAttribArray(0);
			// Attribute 0 reads x, y, z and width as four floats with a 16-byte stride, matching
			// the layout from Lightning.channel.
			GL20.glVertexAttribPointer(0, 4, GL11.GL_FLOAT, false, 16, 0L);
			program = built;
		} finally {
			for (int s : shaders) if (s != 0) GL20.glDeleteShader(s);
			if (program == 0) GL20.glDeleteProgram(built);
		}
	}

	static void reset() {
		if (program != 0) GL20.glDeleteProgram(program);
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		if (vbo != 0) GL15.glDeleteBuffers(vbo);
		// Clearing currentBolt forces a fresh upload into the next buffer, and the pending strike
		// is dropped as well.
		program = vao = vbo = 0; currentBolt = null; Lightning.clear();
	}
}
