package com.melroro.pz3d;

/** Camera tuning values loaded from client settings, stored in hundredths as floats. */
final class CameraSettings {
	static final String[] KEYS = {
			"cameraNear", "cameraFar", "cameraNearSide", "cameraFarSide",
			"cameraNearUp", "cameraFarUp", "cameraPivotSide", "cameraPivotForward",
			"cameraPivotUp", "cameraRadius", "cameraWallGap", "cameraBodyClearance",
			"cameraAimDistance", "cameraEyeSide", "cameraEyeForward", "cameraEyeUp"
	};
	/**
	 * Hundredths, index-aligned with KEYS: 45 becomes 0.45.
	 */
	static final int[] DEFAULTS = {45, 300, 38, 48, 8, 12, 0, 0, 0, 14, 3, 55, 400, 0, 0, 0};
	private static volatile float[] scales = defaultScales();
	/** First-person field of view, in degrees. */
	static volatile int firstPersonFov = 95;
	/** Signed offset added to {@link #firstPersonFov} for the view model. */
	static volatile int viewModelFovDelta = 0;

	static int viewModelFov() {
		return firstPersonFov + viewModelFovDelta;
	}

	private static float[] defaultScales() {
		float[] values = new float[DEFAULTS.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = DEFAULTS[i] / 100f;
		}
		return values;
	}

	static boolean accepts(String key) {
		if (WorldWarp.accepts(key) || VehicleCamera.accepts(key)) {
			return true;
		}
		if (key.equals("firstPersonFov") || key.equals("viewModelFovDelta")) {
			return true;
		}
		for (String owned : KEYS) {
			if (owned.equals(key)) {
				return true;
			}
		}
		return false;
	}

	static float get(int index) {
		return scales[index];
	}

	/** Reloads vehicle camera, warp and camera settings from the client settings. */
	static void refresh() {
		VehicleCamera.refresh();
		WorldWarp.refresh();
		// Out-of-range values are clamped, not rejected: 150 becomes 120.
		firstPersonFov = Math.clamp(ClientSettings.key("firstPersonFov", 95), 60, 120);
		viewModelFovDelta = Math.clamp(ClientSettings.key("viewModelFovDelta", 0), -30, 30);
		float[] candidate = defaultScales();
		for (int i = 0; i < candidate.length; i++) {
			// Indexes 13-15 stay within ±0.5 and 2-8 may go down to -3. Index 1 and 12 may go up
			// to 30, all others up to 5.
			float min = i >= 13 ? -0.5f : (i >= 2 && i <= 8 ? -3f : 0f);
			float max = i >= 13 ? 0.5f : (i == 1 || i == 12 ? 30f : 5f);
			candidate[i] = Math.clamp(ClientSettings.key(KEYS[i], DEFAULTS[i]) / 100f, min, max);
		}
		// Keeps far above near so blend never divides by zero: near 3, far 1 gives far 3.05.
		candidate[0] = Math.max(0.2f, candidate[0]);
		candidate[1] = Math.max(candidate[0] + 0.05f, candidate[1]);
		candidate[12] = Math.max(0.5f, candidate[12]);
		// The whole array is swapped in one volatile write, so readers see the old set or the new
		// one, never a mix.
		scales = candidate;
		Camera.settingsChanged();
	}

	/** Interpolates between two values by where the distance lies between near and far. */
	static float blend(float distance, int nearIndex, int farIndex) {
		float[] values = scales;
		// With near 0.45 and far 3, distance 1.725 gives t = 0.5. Distances outside that span
		// clamp to the end values.
		float t = Math.clamp((distance - values[0]) / (values[1] - values[0]), 0f, 1f);
		return values[nearIndex] + (values[farIndex] - values[nearIndex]) * t;
	}

	private CameraSettings() {
	}
}
