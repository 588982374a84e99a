package com.melroro.pz3d;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import zombie.GameWindow;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.shader.Shader;
import zombie.core.skinnedmodel.shader.ShaderManager;
import zombie.gameStates.GameLoadingState;

/** Caches shaders by name and static flag for reuse on models. */
public final class NativeModelShaders {
	/**
	 * rigid holds the requested no-shadow flag, which assign matches against model.isStatic.
	 */
	private record Key(String name, boolean rigid) {}

	private static final ConcurrentHashMap<Key, Shader> cache = new ConcurrentHashMap<>();
	private static final LongAdder reusedCount = new LongAdder();
	private static final LongAdder missCount = new LongAdder();
	private static int warmedCount;
	private static double warmMillis;
	private static boolean warmFailed;
	// Shader variants created ahead of time while the game is loading.
	static final String[] WARM_NAMES = {
		"basicEffect", "basicEffect", "vehicle_multiuv", "vehiclewheel",
		"vehicle_norandom_multiuv"
	};

	/** Warm one shader variant per call while the game is loading. */
	static boolean warmStep() {
		// Returns false when there is nothing left to warm or warming is not allowed now. Returns
		// true after one attempt, even a failed one.
		if (warmedCount == WARM_NAMES.length || warmFailed ||
				!ClientSettings.skipIsoPreparation() || Main.active() ||
				!(GameWindow.states.current instanceof GameLoadingState) ||
				ModelManager.noOpenGL)
			return false;
		long start = System.nanoTime();
		try {
			warmVariant(ShaderManager.instance, WARM_NAMES[warmedCount],
				warmedCount != 0);
			++warmedCount;
		} catch (Exception ex) {
			// Stop warming after the first failure.
			warmFailed = true;
			System.err.println("[pz3d] Native shader prewarm deferred: " + ex);
		} finally {
			// Time spent in a failed attempt is counted too.
			warmMillis += (System.nanoTime() - start) / 1e6;
		}
		return true;
	}

	static void warmVariant(ShaderManager manager, boolean noStaticShadow) {
		warmVariant(manager, "basicEffect", noStaticShadow);
	}

	static void warmVariant(ShaderManager manager, String name,
			boolean noStaticShadow) {
		remember(name, noStaticShadow, false,
			manager.getOrCreateShader(name, noStaticShadow, false));
	}

	/** Store the shader returned by getOrCreateShader. */
	public static void remember(String source, boolean requestedNoShadows,
			boolean verticesHasPosition, Shader result) {
		// Vertex-position variants are never cached. Once 256 keys exist, only existing keys can
		// be replaced.
		if (!ClientSettings.skipIsoPreparation() || result == null ||
				verticesHasPosition || source == null ||
				(cache.size() >= 256 &&
					!cache.containsKey(new Key(source, requestedNoShadows))))
			return;
		cache.put(new Key(source, requestedNoShadows), result);
	}

	/**
	 * Assigns a cached shader to the model's effect when the native path is
	 * active; returns whether a shader was assigned.
	 */
	public static boolean reuse(Model model, String name) {
		return ClientSettings.skipIsoPreparation() &&
			Main.active() && !Main.failed() &&
			!ModelManager.noOpenGL && assign(model, name);
	}

	/** Assign a cached effect without requiring setup flags. */
	static boolean assign(Model model, String name) {
		if (name == null)
			return false;
		Shader shader = cache.get(new Key(name, model.isStatic));
		if (shader == null) {
			missCount.increment();
			// Only the first 16 misses are logged; later ones are just counted.
			if (missCount.sum() <= 16)
				System.out.println("[pz3d] Native shader cache miss name=" +
					name + " static=" + model.isStatic);
			return false;
		}
		model.effect = shader;
		reusedCount.increment();
		return true;
	}

	static String diagnostics() {
		return " modelShaderReused=" + reusedCount.sum() +
			" modelShaderMisses=" + missCount.sum() +
			" modelShaderWarmed=" + warmedCount +
			" modelShaderWarmMs=" + Diagnostics.fmt(warmMillis);
	}

	private NativeModelShaders() {}
}
