/*
 * Builds one compute program for the spot frame pass and dispatches it over a light header buffer,
 * leaving the caller's GL program and shader storage bindings as they were. prepare calls
 * prepareCommon, which compiles the program on first use, before each dispatch; retire deletes the
 * program so that the next prepareCommon rebuilds it. All state is static, and every call needs a
 * current GL context on the calling thread.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/** Runs the spot frame compute shader over a shader storage buffer of lights. */
final class SpotFrames {
	/**
	 * 0 means not built; prepareCommon checks it before compiling.
	 */
	private static int program;
	private static int lightCountLocation;
	/**
	 * Counts completed dispatches; retire does not reset it.
	 */
	private static long dispatchCount;

	static void prepareCommon() {
		if (!GraphicsCapabilities.current().spotFrames()) return;
		if (program != 0) return;
		int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
		int created = GL20.glCreateProgram();
		try {
			GL20.glShaderSource(shader, GraphicsCapabilities.shader(source()));
			GL20.glCompileShader(shader);
			// A compile or link failure throws with the info log and leaves program at 0, so the
			// next call retries.
			if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
				throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
			GL20.glAttachShader(created, shader);
			GL20.glLinkProgram(created);
			if (GL20.glGetProgrami(created, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
				throw new IllegalStateException(GL20.glGetProgramInfoLog(created));
			program = created;
			// Ownership passes to the static field; clearing created keeps the finally block from
			// deleting the live program.
			created = 0;
			lightCountLocation = GL20.glGetUniformLocation(program, "lightCount");
		} finally {
			// Deleted on both paths; once the shader is attached, GL keeps it alive until the
			// program is deleted.
			GL20.glDeleteShader(shader);
			if (created != 0) GL20.glDeleteProgram(created);
		}
	}

	static void prepare(int headers, int maxLights) {
		if (maxLights <= 0 || !GraphicsCapabilities.current().spotFrames()) return;
		prepareCommon();
		// Saves the current program, indexed binding 0 with its range, and the generic binding,
		// because glBindBufferBase below overwrites both the indexed and the generic binding.
		int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int previousBuffer = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 0);
		int previousSsboTarget = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
		// Offset and size are queried only when a buffer is bound.
		long previousSsboOffset = previousBuffer == 0 ? 0L : GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, 0);
		long previousSsboSize = previousBuffer == 0 ? 0L : GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, 0);
		try {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, headers);
			GL20.glUseProgram(program);
			GL20.glUniform1i(lightCountLocation, maxLights);
			// One work group per 64 lights, rounded up: 100 lights give 2 groups.
			GL43.glDispatchCompute((maxLights + 63) / 64, 1, 1);
			// Makes the shader's writes visible to later texture fetches.
			GL42.glMemoryBarrier(GL42.GL_TEXTURE_FETCH_BARRIER_BIT);
			++dispatchCount;
		} finally {
			// A recorded range is restored as a range; otherwise the whole buffer is rebound, or
			// none when the saved buffer was 0.
			if (previousBuffer != 0 && previousSsboSize > 0L)
				GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, 0, previousBuffer,
					previousSsboOffset, previousSsboSize);
			else GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, previousBuffer);
			// Runs after the indexed rebind, which also moved the generic binding.
			GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, previousSsboTarget);
			GL20.glUseProgram(previousProgram);
		}
	}

	private static String source() {
		try {
			return ShaderSource.read("spot_frames.comp");
		} catch (Exception exception) {
			throw new IllegalStateException("Spot frame shader", exception);
		}
	}

	static void retire() {
		if (program != 0) GL20.glDeleteProgram(program);
		lightCountLocation = 0;
		program = 0;
	}

	static long dispatches() {
		return dispatchCount;
	}

	private SpotFrames() {
	}
}
