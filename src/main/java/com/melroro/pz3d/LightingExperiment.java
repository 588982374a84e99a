/*
 * Switches the 3D renderer between its existing lighting and a sampled native light field, which
 * is held on the GPU as two textures. select issues a request with a new serial id. capture
 * samples the field for that request, and begin accepts the snapshot only if the id still matches.
 * prepare, material and upload then turn the accepted field into textures, a shader variant and
 * uniforms. Three volatile option fields track what was requested, what the current frame uses and
 * what reporting shows, and ready, state and diagnostics compare them.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

import zombie.characters.IsoPlayer;

final class LightingExperiment {
	/**
	 * id is the selection serial; begin rejects any snapshot whose id differs from the latest
	 * request.
	 */
	record Options(long id, String mode, boolean shape, boolean sun, boolean torch, boolean freeze) {}

	record Snapshot(Options options, NativeLightField.Field field) {}

	/**
	 * active() compares against this instance by identity, so a new Options with equal values
	 * would still count as active.
	 */
	static final Options CURRENT = new Options(0, "current", false, false, false, false);

	private static volatile Options requestedOptions = CURRENT;
	private static volatile Options appliedOptions = CURRENT;
	private static volatile Options liveOptions = CURRENT;
	private static NativeLightField.Field field;
	/**
	 * prepare compares this with field by identity, so an unchanged field is not uploaded again.
	 */
	private static NativeLightField.Field uploadedField;
	private static int colorTexture;
	private static int directionTexture;
	private static ByteBuffer scratchBuffer;
	private static volatile long selectionSerial;
	private static volatile long uploads;
	private static volatile long uploadedBytes;
	private static volatile String lastError = "";
	private static final Map<Integer, Integer> programByMaterial = new HashMap<>();
	private static final Map<Integer, Integer> materialByProgram = new HashMap<>();

	static boolean known(String mode) {
		return "current".equals(mode) || "native".equals(mode) || "hybrid".equals(mode);
	}

	/**
	 * Flags used only by hybrid are forced false for other modes, and freeze is dropped for
	 * current: select("native", true, true, true, true) stores freeze alone as true. The logged
	 * event shows the flags as they were passed, before this masking.
	 */
	static synchronized boolean select(String mode, boolean shape, boolean sun, boolean torch, boolean freeze) {
		if (!TreeDebug.allowed() || !known(mode)) return false;
		requestedOptions = new Options(
				++selectionSerial,
				mode,
				"hybrid".equals(mode) && shape,
				"hybrid".equals(mode) && sun,
				"hybrid".equals(mode) && torch,
				freeze && !"current".equals(mode));
		// Clearing the error lets ready() turn true again after a failed capture.
		lastError = "";
		if ("current".equals(mode)) NativeLightField.clear();
		ScenarioDiagnostics.event("lighting-mode", mode + " shape=" + shape + " sun=" + sun + " torch=" + torch
				+ " freeze=" + freeze);
		return true;
	}

	static void reset() {
		requestedOptions = CURRENT;
		NativeLightField.clear();
		lastError = "";
	}

	/**
	 * Returns null for current mode. A sampling failure keeps the error and falls back to current,
	 * so ready() stays false until select or reset clears it.
	 */
	static Snapshot capture(IsoPlayer player) {
		Options requested = requestedOptions;
		if ("current".equals(requested.mode)) return null;
		try {
			return new Snapshot(requested, NativeLightField.capture(player, requested.torch, requested.freeze));
		} catch (RuntimeException e) {
			lastError = e.toString();
			requestedOptions = CURRENT;
			NativeLightField.clear();
			return null;
		}
	}

	/**
	 * A stale id, a missing field or zero valid() falls back to CURRENT and frees the textures;
	 * with request id 5, a snapshot taken under id 4 is dropped.
	 */
	static void begin(Snapshot snapshot) {
		Options requested = requestedOptions;
		if ("current".equals(requested.mode) || snapshot == null || snapshot.options.id != requested.id
				|| snapshot.field == null || snapshot.field.valid() == 0) {
			liveOptions = CURRENT;
			field = null;
		} else {
			liveOptions = snapshot.options;
			field = snapshot.field;
		}
		appliedOptions = liveOptions;
		if (liveOptions == CURRENT) releaseField();
	}

	/**
	 * Clearing uploadedField forces the next prepare to upload again; the GL deletes need the
	 * render context to be current.
	 */
	static void releaseField() {
		if (colorTexture != 0) {
			GL11.glDeleteTextures(colorTexture);
			GL11.glDeleteTextures(directionTexture);
			colorTexture = directionTexture = 0;
		}
		field = null;
		uploadedField = null;
		if (scratchBuffer != null) {
			MemoryUtil.memFree(scratchBuffer);
			scratchBuffer = null;
		}
	}

	static void leave() {
		releaseField();
		liveOptions = CURRENT;
		appliedOptions = CURRENT;
	}

	static boolean active() {
		return liveOptions != CURRENT;
	}

	/**
	 * While inactive, sun, lamps and torch all stay on as usual; once active, lamps are off and
	 * sun and torch follow the hybrid flags.
	 */
	static boolean sun() {
		return !active() || liveOptions.sun;
	}

	static boolean lamps() {
		return !active();
	}

	static boolean torch() {
		return !active() || liveOptions.torch;
	}

	/**
	 * Example: with base 5 while active, variant 9 is built with the PZ3D_NATIVE_LIGHT define and
	 * both directions are recorded. Later calls with 5 or 9 return 9, and once inactive, a caller
	 * holding 9 gets 5 back.
	 */
	static int material(int baseProgram, String vertexName, String fragmentName) throws Exception {
		if (!active() && materialByProgram.isEmpty()) return baseProgram;
		int mapped = materialByProgram.getOrDefault(baseProgram, baseProgram);
		if (!active()) return mapped;
		Integer cached = programByMaterial.get(mapped);
		if (cached != null) return cached;
		int program = ShaderPrograms.program(vertexName, fragmentName, "PZ3D_NATIVE_LIGHT");
		programByMaterial.put(mapped, program);
		materialByProgram.put(program, mapped);
		return program;
	}

	static void prepare() {
		if (!active() || uploadedField == field) return;
		long t = Telemetry.start();
		try {
			// One texture is 96 x 96 x 8 cells times 4 RGBA bytes; the scratch buffer and texture
			// names are created once and reused.
			int bytes = 294912;
			if (scratchBuffer == null) scratchBuffer = MemoryUtil.memAlloc(bytes);
			if (colorTexture == 0) {
				colorTexture = GL11.glGenTextures();
				directionTexture = GL11.glGenTextures();
			}
			uploadTexture(3, colorTexture, field.colors());
			uploadTexture(2, directionTexture, field.directions());
			uploadedField = field;
			uploads++;
			uploadedBytes += bytes * 2L;
		} finally {
			// Runs even if an upload throws, leaving unit 0 active and the time recorded.
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			Telemetry.time(Telemetry.Stage.NATIVE_LIGHT_UPLOAD, t);
		}
	}

	/**
	 * data must fit the 294912-byte scratch buffer or put throws. The unpack alignment is set to 1
	 * only for this upload, and nearest filtering returns single cells without blending
	 * neighbours.
	 */
	private static void uploadTexture(int unit, int texture, byte[] data) {
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		scratchBuffer.clear();
		scratchBuffer.put(data).flip();
		int previousAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		// 96 x 96 x 8 RGBA cells, stacked into a 96 x 768 texture
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 96, 768, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
				scratchBuffer);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousAlignment);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
	}

	static void upload(int shaderProgram, WorldMirror.Scene scene) {
		if (!active()) return;
		GL20.glUseProgram(shaderProgram);
		// Units 3 and 2 match the textures bound below. The size must match the 96 x 768 layout
		// from uploadTexture, and the origin is made relative to the scene origin; the program
		// stays in use afterwards.
		GL20.glUniform1i(GL20.glGetUniformLocation(shaderProgram, "nativeColors"), 3);
		GL20.glUniform1i(GL20.glGetUniformLocation(shaderProgram, "nativeDirections"), 2);
		GL20.glUniform3f(GL20.glGetUniformLocation(shaderProgram, "nativeOrigin"), field.x() - scene.ox(),
				field.y() - scene.oy(), field.z() * 2.44949F - scene.oz());
		GL20.glUniform3i(GL20.glGetUniformLocation(shaderProgram, "nativeSize"), 96, 96, 8);
		GL20.glUniform1i(GL20.glGetUniformLocation(shaderProgram, "nativeShape"), liveOptions.shape ? 1 : 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(shaderProgram, "nativeSun"), liveOptions.sun ? 1 : 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(shaderProgram, "nativeTorch"), liveOptions.torch ? 1 : 0);
		GL13.glActiveTexture(GL13.GL_TEXTURE3);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, directionTexture);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}

	/**
	 * For current mode, ready once current is applied; otherwise, ready once begin has applied a
	 * snapshot with the requested id. A stored error keeps it false either way.
	 */
	static boolean ready() {
		boolean selected = "current".equals(requestedOptions.mode) ? "current".equals(appliedOptions.mode)
				: appliedOptions.id == requestedOptions.id;
		return selected && lastError.isEmpty();
	}

	static Map<String, Object> state() {
		Options requested = requestedOptions;
		// Flags come from the request, while active shows the applied mode; gpuBytes counts both
		// 294912-byte textures whenever they exist.
		return Map.ofEntries(
				Map.entry("mode", requested.mode),
				Map.entry("active", appliedOptions.mode),
				Map.entry("ready", ready()),
				Map.entry("shape", requested.shape),
				Map.entry("sun", requested.sun),
				Map.entry("torch", requested.torch),
				Map.entry("freeze", requested.freeze),
				Map.entry("cells", NativeLightField.readyCells),
				Map.entry("estimated", NativeLightField.estimatedCells),
				Map.entry("held", NativeLightField.heldCells),
				Map.entry("captureMs", NativeLightField.captureMs),
				Map.entry("error", lastError),
				Map.entry("reads", NativeLightField.totalReads),
				Map.entry("uploads", uploads),
				Map.entry("gpuBytes", colorTexture == 0 ? 0 : 589824));
	}

	static String diagnostics() {
		return " lightingMode=" + appliedOptions.mode + " lightingRequested=" + requestedOptions.mode
				+ " nativeLightCells=" + NativeLightField.readyCells
				+ " nativeLightEstimated=" + NativeLightField.estimatedCells
				+ " nativeLightHeld=" + NativeLightField.heldCells
				+ " nativeLightReads=" + NativeLightField.totalReads
				+ " nativeLightSweeps=" + NativeLightField.sweepCount
				+ " nativeLightUploads=" + uploads + " nativeLightUploadBytes=" + uploadedBytes
				+ " nativeLightGpuBytes=" + (colorTexture == 0 ? 0 : 589824)
				+ " nativeLightFrozen=" + appliedOptions.freeze;
	}

	private LightingExperiment() {}
}
