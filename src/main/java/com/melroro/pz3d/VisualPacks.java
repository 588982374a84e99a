/*
 * Connects the renderer to model cards: resolve keeps one Plan per world revision, and Plan passes
 * each lookup to the card plan. A Pending result carries a model cache reference until the model
 * is resident; resident requests it and resolved wraps it as a Resolved with its binding,
 * placement and emitter. Resolved.placement then builds the world transform and author key for the
 * placed model.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;

import zombie.iso.IsoObject;

final class VisualPacks {
	/** Resolved binding with its model asset, placement and optional emitter. */
	record Resolved(ModelAsset asset, Binding binding, ModelCard.Placement transform,
			boolean emit, EmitterPreset emitter) {
		Resolved(ModelAsset asset, Binding binding, ModelCard.Placement transform, boolean emit) {
			this(asset, binding, transform, emit, null);
		}

		Resolved(ModelAsset asset, Binding binding) {
			this(asset, binding, ModelCard.Placement.IDENTITY, true);
		}

		/**
		 * Translates to x, y, z, turns by facing around Z, then applies the card placement matrix,
		 * so the card transform acts in the model's local frame before the world rotation.
		 */
		ModelAsset.Placement placement(float x, float y, float z, float facingDegrees) {
			return new ModelAsset.Placement(asset, new Matrix4f().translation(x, y, z)
							.rotateZ((float) Math.toRadians(facingDegrees)).mul(transform.matrix()))
					.authored(authorKey(binding.owner(), binding.asset(), x, y, z));
		}
	}

	/** Visual-card plan for one world revision. */
	record Plan(ModelCards.Plan cards) {
		/**
		 * Looks up the "base" role without an object.
		 */
		Resolved lookup(String base, String script) { return lookup(base, script, "base", null); }

		Resolved lookup(String base, String script, String role, IsoObject object) {
			return cards.lookup(base, script, role, object).visual();
		}

		Pending pending(String base, String script, String role, IsoObject object) {
			return cards.pending(base, script, role, object);
		}
	}

	/** Lookup result whose model may not be resident yet. */
	record Pending(ModelCache.Ref ref, Binding binding,
			ModelCard.Placement transform, boolean emit, EmitterPreset emitter,
			ModelCard card) {
		Pending(ModelCache.Ref ref, Binding binding, ModelCard.Placement transform,
				boolean emit) {
			this(ref, binding, transform, emit, null);
		}

		Pending(ModelCache.Ref ref, Binding binding, ModelCard.Placement transform,
				boolean emit, EmitterPreset emitter) {
			this(ref, binding, transform, emit, emitter, null);
		}

		/** Requests the cached model, bound or plain. */
		ModelAsset resident(boolean boundDemand) {
			return boundDemand ? ModelCache.requestBound(ref) : ModelCache.request(ref);
		}

		/** Wraps a resident asset, or null when it is not loaded. */
		Resolved resolved(ModelAsset asset) {
			return asset == null ? null : new Resolved(asset, binding, transform, emit, emitter);
		}

		/** Requests and wraps in one step. */
		Resolved resolve(boolean boundDemand) { return resolved(resident(boundDemand)); }
	}

	record Binding(String owner, String asset) {}

	/**
	 * Splits z into a floored level and the remainder above it: z = 5.0 gives level 2 and about
	 * 0.101, z = -1 gives level -1 and about 1.449. x and y truncate toward zero instead.
	 */
	static FurnitureSubsystem.Key authorKey(String owner, String asset, float x, float y, float z) {
		int level = (int) Math.floor(z / 2.44949F);
		return new FurnitureSubsystem.Key((int) x, (int) y, level, "visual/" + owner + "/" + asset,
				z - level * 2.44949F);
	}

	/**
	 * Last plan and the revision it was built for; a null plan forces a build on the first call.
	 */
	private static Plan cachedPlan;
	private static long cachedRevision = Long.MIN_VALUE;

	static void poll() { ModelCache.poll(); ModelCards.poll(); }

	/**
	 * Repeated calls within one revision return the same Plan instance.
	 */
	static Plan resolve() {
		long revision = WorldExtensions.revision();
		if (cachedPlan == null || cachedRevision != revision) {
			cachedPlan = new Plan(ModelCards.plan());
			cachedRevision = revision;
		}
		return cachedPlan;
	}

	static long contentRevision() { return ModelCache.revision(); }

	static String diagnostics() {
		// Sizes are reported in whole MiB by integer division, so 1.9 MiB shows as 1.
		return " modelCpuMiB=" + (ModelCache.bytes() / (1024L * 1024L))
				+ " modelGpuMiB=" + (ModelTexture.residentBytes() / (1024L * 1024L))
				+ ModelCache.diagnostics();
	}

	private VisualPacks() {}
}
