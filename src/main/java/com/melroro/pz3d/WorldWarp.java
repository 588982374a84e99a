/*
 * Displaces distant world geometry in the shader by a wave field whose strength grows with
 * horizontal distance from the eye, and widens CPU culling bounds to match. refresh fills the
 * volatile requested record from client settings. begin runs once per frame: it takes one snapshot
 * of that record, bumps the generation and revision counters when inputs change, and stores the
 * origin and eye frame. boundsWeight, the frustum helpers and upload all read those stored fields.
 * end clears the applied flag, so the helpers fall back to plain frustum tests and upload sends
 * zero amplitudes until the next begin.
 */
package com.melroro.pz3d;

import java.util.Map;

import org.joml.FrustumIntersection;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Distance-shaped coordinate displacement in the world shader.
 */
final class WorldWarp {
	/**
	 * The compact constructor clamps every component, so any Settings stays in range, including
	 * one built from raw client values: mode 0..3, amplitudes 0..200 percent, scale 1000..8000,
	 * near 160..512.
	 */
	record Settings(int mode, int lateral, int vertical, int scale, int near) {
		Settings {
			mode = Math.clamp(mode, 0, 3);
			lateral = Math.clamp(lateral, 0, 200);
			vertical = Math.clamp(vertical, 0, 200);
			scale = Math.clamp(scale, 1000, 8000);
			near = Math.clamp(near, 160, 512);
		}

		/** Mode bit 1 enables lateral displacement. */
		float horizontal() {
			// With the defaults (scale 2000, lateral 200) this gives 2000 × .03 × 2 = 120, so the
			// amplitude grows with the wavelength.
			return (mode & 1) == 0 ? 0f : scale * .03f * lateral / 100f;
		}

		/** Mode bit 2 enables vertical displacement. */
		float height() {
			// With the defaults this gives 2000 × .01 × 2 = 40, a third of the lateral amplitude.
			return (mode & 2) == 0 ? 0f : scale * .01f * vertical / 100f;
		}

		/**
		 * A set mode bit with zero percent still leaves the warp inactive, because only the
		 * computed amplitudes are checked.
		 */
		boolean active() {
			return horizontal() != 0f || height() != 0f;
		}
	}

	/**
	 * KEYS and DEFAULTS are parallel arrays in Settings component order; refresh, state and reset
	 * index both by that position.
	 */
	static final String[] KEYS = {
			"warpMode", "warpLateral", "warpVertical", "warpScale", "warpNear"
	};

	static final int[] DEFAULTS = {
			3, 200, 200, 2000, 160
	};

	static boolean accepts(String key) {
		for (String known : KEYS) if (known.equals(key)) return true;
		return false;
	}

	private static Settings defaultSettings() {
		return new Settings(DEFAULTS[0], DEFAULTS[1], DEFAULTS[2],
				DEFAULTS[3], DEFAULTS[4]);
	}

	/** Requested values, owned and replaced by the shared settings layer. */
	static volatile Settings requested = defaultSettings();
	private static Settings appliedSettings = requested;
	/**
	 * True only between a begin that applies the warp and the next end; every helper below treats
	 * false as no displacement.
	 */
	private static boolean applied;
	private static boolean worldCoords;
	/**
	 * Counters that callers poll to notice that cached bounds went stale; begin shows what bumps
	 * each one.
	 */
	private static long boundsGen;
	private static long boundsInputGen;
	private static float originX, originY, frameX, frameY;
	/**
	 * Bumped only when the settings or the on/off state change, never when the origin or eye
	 * moves.
	 */
	private static volatile long revision;

	static long boundsGeneration() {
		return boundsGen;
	}

	static long boundsInputGeneration() {
		return boundsInputGen;
	}
	private static volatile String diagnosticText =
			" warpMode=0 warpApplied=false warpRevision=0";
	/**
	 * lastApplied keeps its value across end, so only a real on/off change rebuilds the
	 * diagnostics; initialized forces the first begin through every change branch.
	 */
	private static boolean lastApplied, initialized;

	/**
	 * Each key is read with its default, and the Settings constructor clamps whatever comes back;
	 * the volatile write publishes the new record to the next begin.
	 */
	static void refresh() {
		requested = new Settings(ClientSettings.key(KEYS[0], DEFAULTS[0]),
				ClientSettings.key(KEYS[1], DEFAULTS[1]),
				ClientSettings.key(KEYS[2], DEFAULTS[2]),
				ClientSettings.key(KEYS[3], DEFAULTS[3]),
				ClientSettings.key(KEYS[4], DEFAULTS[4]));
	}

	/** Export the requested settings into a Lua table. */
	static void state(KahluaTable table) {
		// The volatile field is read once so all five values come from the same record; they are
		// cast to double to be stored as Lua numbers.
		Settings current = requested;
		int[] values = {current.mode, current.lateral, current.vertical,
				current.scale, current.near};
		for (int i = 0; i < values.length; i++)
			table.rawset(KEYS[i], (double) values[i]);
	}

	/** Restore every world warp key to its default value. */
	static void reset() {
		// Writes only to ClientSettings; requested keeps its old values until refresh runs.
		for (int i = 0; i < KEYS.length; i++)
			ClientSettings.set(KEYS[i], Integer.toString(DEFAULTS[i]));
	}

	static long revision() {
		return revision;
	}

	/**
	 * A mirror scene without geometry is treated as using local coordinates.
	 */
	static void begin(WorldMirror.Scene scene, float eye, float fwd, boolean off) {
		begin(scene.ox(), scene.oy(), eye, fwd, scene.geometry() != null
				&& scene.geometry().worldCoordinates(), off);
	}

	static void begin(float x, float y, float eye, float fwd,
	                  boolean world, boolean off) {
		// Reading requested once means a concurrent refresh cannot mix two records within one
		// frame.
		Settings wanted = requested;
		boolean requestedApplied = off && wanted.active();
		// Both generation checks must run before the fields are overwritten below. Floats compare
		// by bit pattern, so equal NaNs count as unchanged while 0 and -0 count as changed. This
		// check compares against lastApplied, which end does not clear.
		if (!initialized || !wanted.equals(appliedSettings) || requestedApplied != lastApplied
				|| worldCoords != world
				|| Float.floatToIntBits(originX) != Float.floatToIntBits(x)
				|| Float.floatToIntBits(originY) != Float.floatToIntBits(y)
				|| Float.floatToIntBits(frameX)
				!= Float.floatToIntBits(eye + x)
				|| Float.floatToIntBits(frameY)
				!= Float.floatToIntBits(fwd + y)) boundsInputGen++;
		// This check compares against applied, which end resets to false. After an end, a begin
		// with the warp requested bumps boundsGen but not boundsInputGen.
		if (!initialized || !wanted.equals(appliedSettings) || requestedApplied != applied
				|| worldCoords != world
				|| Float.floatToIntBits(originX) != Float.floatToIntBits(x)
				|| Float.floatToIntBits(originY) != Float.floatToIntBits(y)
				|| Float.floatToIntBits(frameX)
				!= Float.floatToIntBits(eye + x)
				|| Float.floatToIntBits(frameY)
				!= Float.floatToIntBits(fwd + y)) boundsGen++;
		// Camera and origin moves skip this block, so revision and telemetry change only with the
		// settings or the on/off state.
		if (!initialized || !wanted.equals(appliedSettings) || requestedApplied != lastApplied) {
			initialized = true;
			appliedSettings = wanted;
			lastApplied = requestedApplied;
			revision++;
			diagnosticText = " warpMode=" + wanted.mode
					+ " warpApplied=" + requestedApplied
					+ " warpRevision=" + revision
					+ " warpLateral=" + wanted.lateral
					+ " warpVertical=" + wanted.vertical
					+ " warpScaleM=" + wanted.scale
					+ " warpNearM=" + wanted.near
					+ " warpHorizontalM=" + wanted.horizontal()
					+ " warpHeightM=" + wanted.height() + " warpField=waves1";
			if (Telemetry.enabled)
				Diagnostics.event(System.nanoTime(), "World warp"
						+ diagnosticText, 0, Double.NaN, Map.of());
			ScenarioDiagnostics.event("world-warp", diagnosticText.trim());
		}
		appliedSettings = wanted;
		applied = requestedApplied;
		originX = x;
		originY = y;
		// The frame is the eye in world coordinates, because eye and fwd are measured relative to
		// the origin.
		frameX = eye + originX;
		frameY = fwd + originY;
		worldCoords = world;
	}

	static boolean active() {
		return applied;
	}

	/** Whether the warp field cannot reach this scene-space volume. */
	static boolean unwarped(MeshBounds b) {
		// Treats the bounds as world coordinates, so the weight is measured against the eye in
		// world space.
		return !applied || boundsWeight(b.x0(), b.y0(), b.x1(), b.y1(), true) == 0;
	}

	/** {@link #unwarped} for bounds already in mirror-local coordinates. */
	static boolean unwarpedLocal(MeshBounds b) {
		return !applied || boundsWeight(b.x0(), b.y0(), b.x1(), b.y1(), false) == 0;
	}

	/** The applied mode, or 0 while the warp is inactive. */
	static int mode() {
		return applied ? appliedSettings.mode : 0;
	}

	static void end() {
		applied = false;
	}

	static String diagnostics() {
		return diagnosticText;
	}

	static void upload(int p) {
		upload(p, originX, originY);
	}

	static void upload(int p, float localX, float localY) {
		// The program is bound first because glUniform writes to the current program.
		GL20.glUseProgram(p);
		DrawUniforms u = DrawUniforms.shared(p);
		// The amplitudes are zeroed when the warp is not applied. Frequency 2π/scale and near are
		// always sent, taken from the last settings begin saw.
		GL20.glUniform4f(u.at(DrawUniforms.Slot.WARP_SHAPE),
				applied ? appliedSettings.horizontal() : 0, applied ? appliedSettings.height() : 0,
				(float) (Math.PI * 2.0 / appliedSettings.scale), appliedSettings.near);
		GL20.glUniform4f(u.at(DrawUniforms.Slot.WARP_FRAME),
				frameX, frameY, localX, localY);
	}

	/**
	 * Smootherstep of how far past near the point lies, measured in half wavelengths. With the
	 * defaults (near 160, scale 2000), distance 660 gives t = .5 and weight .5, and 1160 or more
	 * gives 1; anything within near gives 0.
	 */
	static float weight(float distance, Settings s) {
		float t = Math.clamp((distance - s.near) / (s.scale * .5f), 0f, 1f);
		return t * t * t * (t * (t * 6f - 15f) + 10f);
	}

	/** CPU counterpart of the shader's displacement. */
	static Vector3f offset(float x, float y, float eye, float fwd, Settings s) {
		float distance = (float) Math.hypot(x - eye, y - fwd);
		float t = weight(distance, s);
		float frequency = (float) (Math.PI * 2.0 / s.scale);
		// Two axes rotated by the .8/.6 unit vector. The sine weights sum to one (.65 + .35 and
		// .60 + .40), so a lateral component never exceeds weight × horizontal and the vertical
		// never exceeds weight × height, which are the margins the frustum helpers add.
		double ax = (x * .8f + y * .6f) * frequency;
		double ay = (-x * .6f + y * .8f) * frequency;
		return new Vector3f(
				(float) (t * s.horizontal() * (.65 * Math.sin(ax + .7)
						+ .35 * Math.sin(ay + 2.1))),
				(float) (t * s.horizontal() * (.65 * Math.sin(ay + 1.3)
						+ .35 * Math.sin(ax + 3.4))),
				(float) (t * s.height() * (.60 * Math.sin(ax + .7)
						+ .40 * Math.sin(ay + 1.3))));
	}

	/** The same expanded test the shader uses for displaced geometry. */
	static boolean visible(FrustumIntersection frustum,
	                       float minX, float minY, float minZ,
	                       float maxX, float maxY, float maxZ) {
		return visible(frustum, minX, minY, minZ, maxX, maxY, maxZ, worldCoords);
	}

	static boolean visible(FrustumIntersection frustum,
	                       float minX, float minY, float minZ,
	                       float maxX, float maxY, float maxZ,
	                       boolean world) {
		if (!applied)
			return frustum.testAab(minX, minY, minZ, maxX, maxY, maxZ);
		// The box grows by the largest displacement the weight allows at its farthest point.
		float s = boundsWeight(minX, minY, maxX, maxY, world);
		if (s == 0) return frustum.testAab(minX, minY, minZ, maxX, maxY, maxZ);
		float h = s * appliedSettings.horizontal(), v = s * appliedSettings.height();
		return frustum.testAab(minX - h, minY - h, minZ - v,
				maxX + h, maxY + h, maxZ + v);
	}

	/** Contribution-volume classifier for terrain prepared as one AABB. */
	static boolean sideVisible(FrustumIntersection frustum,
	                           float minX, float minY, float minZ,
	                           float maxX, float maxY, float maxZ) {
		float s = applied ? boundsWeight(minX, minY, maxX, maxY, true) : 0;
		float h = s * appliedSettings.horizontal(), v = s * appliedSettings.height();
		// Mask 15 tests only JOML's NX, PX, NY and PY planes, skipping near and far; a negative
		// result means the box is outside none of them. This method always treats its bounds as
		// world coordinates.
		return frustum.intersectAab(minX - h, minY - h, minZ - v,
				maxX + h, maxY + h, maxZ + v, 15) < 0;
	}

	/** Conservative classifier for chunks and displaced contribution volumes. */
	static int classify(FrustumIntersection frustum,
	                    float minX, float minY, float minZ,
	                    float maxX, float maxY, float maxZ) {
		float s = applied ? boundsWeight(minX, minY, maxX, maxY, worldCoords) : 0;
		if (s == 0) return frustum.intersectAab(minX, minY, minZ, maxX, maxY, maxZ);
		float h = s * appliedSettings.horizontal(), v = s * appliedSettings.height();
		return frustum.intersectAab(minX - h, minY - h, minZ - v,
				maxX + h, maxY + h, maxZ + v);
	}

	/** Classifier that starts testing at a previously reported plane. */
	static int classify(FrustumIntersection frustum,
	                    float minX, float minY, float minZ,
	                    float maxX, float maxY, float maxZ,
	                    int inheritedPlane) {
		// A start plane outside 0..5 cannot be a previous outside result, so this falls back to a
		// full classify.
		if (inheritedPlane < 0 || inheritedPlane > 5)
			return classify(frustum, minX, minY, minZ, maxX, maxY, maxZ);
		float s = applied ? boundsWeight(minX, minY, maxX, maxY, worldCoords) : 0;
		float h = s * appliedSettings.horizontal(), v = s * appliedSettings.height();
		// All six frustum planes.
		int mask = 63;
		return s == 0 ? frustum.intersectAab(minX, minY, minZ, maxX, maxY, maxZ,
				mask, inheritedPlane) : frustum.intersectAab(minX - h, minY - h,
				minZ - v, maxX + h, maxY + h, maxZ + v, mask, inheritedPlane);
	}

	/**
	 * Taking the farther edge on each axis gives the farthest horizontal distance from the eye to
	 * any point of the box. Since weight never falls as distance grows, the result bounds the
	 * weight anywhere inside the box. For local bounds the eye is first shifted back by the
	 * origin.
	 */
	private static float boundsWeight(float minX, float minY,
	                                  float maxX, float maxY,
	                                  boolean world) {
		float eyeX = frameX - (world ? 0f : originX);
		float eyeY = frameY - (world ? 0f : originY);
		float dx = Math.max(Math.abs(minX - eyeX), Math.abs(maxX - eyeX));
		float dy = Math.max(Math.abs(minY - eyeY), Math.abs(maxY - eyeY));
		float horizontal = dx * dx + dy * dy;
		// Within near the weight would be zero anyway; this early test also skips the square root.
		return horizontal <= appliedSettings.near * appliedSettings.near
				? 0 : weight((float) Math.sqrt(horizontal), appliedSettings);
	}

	private WorldWarp() {
	}
}
