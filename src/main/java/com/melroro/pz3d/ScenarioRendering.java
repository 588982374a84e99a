/*
 * Holds developer scenario variants and turns the chosen one into per-frame rendering switches.
 * `select` and `reset` set a pending variant, but only while `ScenarioDiagnostics` reports the
 * scenario as available, controlled and active. `beginFrame` reads that variant once and derives
 * the mode integers and flags from its name. It then picks the active variant, which is
 * `PRODUCTION` whenever the choice is already carried by those flags, and passes frame dimensions
 * on to `FarWorldBridge`. The many getters are read by rendering code during the frame, and
 * `upload` pushes the active variant's shader mask into a GL program.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL20;

/** Explicit, reversible controls for developer-only scenario investigation. */
final class ScenarioRendering {
	/**
	 * A named variant carries bit masks: `shader` is sent to every program by `upload`, `frozen`
	 * is tested by `freeze`, and `treeShader` is ORed in only for tree programs. `half` halves the
	 * reported dimensions, and `treeDepth` is read by `treeDepth()`.
	 */
	record Variant(String name, int shader, int frozen, boolean half, int treeShader, boolean treeDepth) {
		/**
		 * The four-argument form gives the tree mask 0 and leaves tree depth off, so most variants
		 * affect only the general shader mask.
		 */
		Variant(final String name, final int shader, final int frozen, final boolean half) {
			this(name, shader, frozen, half, 0, false);
		}
	}

	/**
	 * Baseline has all masks zero, like production, but its name differs, so name tests such as
	 * `earlyForestCoverage` treat it differently.
	 */
	static final Variant BASE = new Variant("baseline", 0, 0, false);

	/** Selecting this variant clears the control. */
	static final Variant PRODUCTION = new Variant("production", 0, 0, false);

	/**
	 * Names are matched by exact equality in `known` and `select`, and many getters match them by
	 * prefix, so renaming an entry changes which prefix groups it joins. Most entries leave every
	 * mask zero and act only through their names. The entries near the end carry masks:
	 * `freeze_updates` has frozen 15, which is 1|2|4|8, the union of the four single freeze
	 * entries.
	 */
	private static final List<Variant> VARIANTS = List.of(
		BASE,
		PRODUCTION,
		new Variant("ground_state_verbose", 0, 0, false),
		new Variant("ground_state_retained", 0, 0, false),
		new Variant("road_visibility_all", 0, 0, false),
		new Variant("road_visibility_culled", 0, 0, false),
		new Variant("background_depth_legacy", 0, 0, false),
		new Variant("camera_model_legacy", 0, 0, false),
		new Variant("camera_model_groups", 0, 0, false),
		new Variant("camera_model_occluders", 0, 0, false),
		new Variant("camera_model_complete", 0, 0, false),
		new Variant("lamp_service_default", 0, 0, false),
		new Variant("lamp_service_increased", 0, 0, false),
		new Variant("lamp_service_unbounded", 0, 0, false),
		new Variant("lamp_regions_rebuilt", 0, 0, false),
		new Variant("lamp_regions_retained", 0, 0, false),
		new Variant("lamp_frame_rebuilt", 0, 0, false),
		new Variant("lamp_frame_retained", 0, 0, false),
		new Variant("model_directory_parsed", 0, 0, false),
		new Variant("model_directory_retained", 0, 0, false),
		new Variant("model_depth_textured", 0, 0, false),
		new Variant("model_depth_solid", 0, 0, false),
		new Variant("light_records_rebuilt", 0, 0, false),
		new Variant("light_records_retained", 0, 0, false),
		new Variant("model_pipeline_commands", 0, 0, false),
		new Variant("model_pipeline_ranges_commands", 0, 0, false),
		new Variant("model_pipeline_reference", 0, 0, false),
		new Variant("model_pipeline_depth", 0, 0, false),
		new Variant("model_pipeline_ranges", 0, 0, false),
		new Variant("model_pipeline_complete", 0, 0, false),
		new Variant("settings_missing_exceptions", 0, 0, false),
		new Variant("settings_missing_direct", 0, 0, false),
		new Variant("render_night_reference", 0, 0, false),
		new Variant("render_night_cached", 0, 0, false),
		new Variant("render_night_candidate", 0, 0, false),
		new Variant("render_night_complete", 0, 0, false),
		new Variant("resource_review_reference", 0, 0, false),
		new Variant("resource_review_optimized", 0, 0, false),
		new Variant("model_inside_reference", 0, 0, false),
		new Variant("model_inside_contained", 0, 0, false),
		new Variant("model_planes_reference", 0, 0, false),
		new Variant("model_planes_coherent", 0, 0, false),
		new Variant("model_frustum_classified", 0, 0, false),
		new Variant("model_frustum_single", 0, 0, false),
		new Variant("model_query_ranges_global", 0, 0, false),
		new Variant("model_query_ranges_local", 0, 0, false),
		new Variant("model_query_ranges_late", 0, 0, false),
		new Variant("model_queries_current_priority", 0, 0, false),
		new Variant("model_queries_current_128", 0, 0, false),
		new Variant("model_queries_current_256", 0, 0, false),
		new Variant("model_queries_stable", 0, 0, false),
		new Variant("model_queries_current_frame", 0, 0, false),
		new Variant("model_queries_current_flush", 0, 0, false),
		new Variant("model_ranges_separate", 0, 0, false),
		new Variant("model_ranges_shared", 0, 0, false),
		new Variant("model_prepass_current", 0, 0, false),
		new Variant("model_prepass_adaptive", 0, 0, false),
		new Variant("model_prepass_off", 0, 0, false),
		new Variant("model_metadata_rebuilt", 0, 0, false),
		new Variant("model_metadata_topology", 0, 0, false),
		new Variant("model_metadata_delta", 0, 0, false),
		new Variant("model_cells_legacy", 0, 0, false),
		new Variant("model_cells_retained", 0, 0, false),
		new Variant("model_cells_coarse", 0, 0, false),
		new Variant("model_commands_lookup", 0, 0, false),
		new Variant("model_commands_retained", 0, 0, false),
		new Variant("model_submission_retained", 0, 0, false),
		new Variant("model_state_verbose", 0, 0, false),
		new Variant("model_state_retained", 0, 0, false),
		new Variant("render_cache_legacy", 0, 0, false),
		new Variant("render_cache_complete", 0, 0, false),
		new Variant("model_filters_rebuilt", 0, 0, false),
		new Variant("model_filters_reused", 0, 0, false),
		new Variant("lamp_capture_priority", 0, 0, false),
		new Variant("lamp_frontier_capture", 0, 0, false),
		new Variant("lamp_index_surface", 0, 0, false),
		new Variant("lamp_index_native", 0, 0, false),
		new Variant("lamp_prepared_front", 0, 0, false),
		new Variant("lamp_prepared_moving", 0, 0, false),
		new Variant("lamp_dormant_preserve", 0, 0, false),
		new Variant("lamp_rendered_base", 0, 0, false),
		new Variant("lamp_rendered_street", 0, 0, false),
		new Variant("lamp_nearest_all", 0, 0, false),
		new Variant("lamp_nearest_late_100", 0, 0, false),
		new Variant("lamp_nearest_early_100", 0, 0, false),
		new Variant("fog_storage_exact", 0, 0, false),
		new Variant("fog_storage_retained", 0, 0, false),
		new Variant("fog_geometry", 0, 0, false),
		new Variant("fog_compute", 0, 0, false),
		new Variant("fog_compute_serial", 0, 0, false),
		new Variant("fog_compute_parallel", 0, 0, false),
		new Variant("fog_full_field", 0, 0, false),
		new Variant("fog_shelter_bounds", 0, 0, false),
		new Variant("fog_clear_volume", 0, 0, false),
		new Variant("fog_clear_analytic", 0, 0, false),
		new Variant("fog_clear_far", 0, 0, false),
		new Variant("fog_clear_far_off", 0, 0, false),
		new Variant("fog_view_full", 0, 0, false),
		new Variant("fog_view_bounds", 0, 0, false),
		new Variant("directional_scalar", 0, 0, false),
		new Variant("directional_gather", 0, 0, false),
		new Variant("point_layout_raw", 0, 0, false),
		new Variant("point_layout_prepared", 0, 0, false),
		new Variant("spot_frame_raw", 0, 0, false),
		new Variant("spot_frame_prepared", 0, 0, false),
		new Variant("light_color_decode", 0, 0, false),
		new Variant("light_color_prepared", 0, 0, false),
		new Variant("draw_uniform_queries", 0, 0, false),
		new Variant("draw_uniform_prepared", 0, 0, false),
		new Variant("native_surface_shader", 0, 0, false),
		new Variant("shared_surface_shader", 0, 0, false),
		new Variant("forest_early_material", 0, 0, false),
		new Variant("forest_depth_context", 0, 0, false),
		new Variant("forest_range_near", 0, 0, false),
		new Variant("forest_range_middle", 0, 0, false),
		new Variant("forest_range_far", 0, 0, false),
		new Variant("forest_live_clip", 0, 0, false),
		new Variant("forest_mass", 0, 0, false),
		new Variant("far_background", 0, 0, false),
		new Variant("far_visible", 0, 0, false),
		new Variant("far_visible_depth", 0, 0, false),
		new Variant("far_tree_depth", 0, 0, false),
		new Variant("fog_surface_apply", 0, 0, false),
		new Variant("fog_surface_bypass", 128, 0, false),
		new Variant("world_capture_legacy", 0, 0, false),
		new Variant("world_capture_retained", 0, 0, false),
		new Variant("fog_material", 0, 0, false),
		new Variant("fog_composite", 0, 0, false),
		new Variant("furniture_camera_all", 0, 0, false),
		new Variant("furniture_camera_omit", 0, 0, false),
		new Variant("camera_groups_off", 0, 0, false),
		new Variant("camera_groups", 0, 0, false),
		new Variant("camera_occlusion", 0, 0, false),
		new Variant("world_depth_on", 0, 0, false),
		new Variant("world_depth_off", 0, 0, false),
		new Variant("native_weather_particles", 0, 0, false),
		new Variant("native_props_all", 0, 0, false),
		new Variant("native_props_culled", 0, 0, false),
		new Variant("capture_order_comparator", 0, 0, false),
		new Variant("capture_order_prepared", 0, 0, false),
		new Variant("capture_order_prepared_increased", 0, 0, false),
		new Variant("capture_service_default", 0, 0, false),
		new Variant("capture_service_increased", 0, 0, false),
		new Variant("capture_service_unbounded", 0, 0, false),
		new Variant("room_descriptors_raw", 0, 0, false),
		new Variant("room_descriptors_unique", 0, 0, false),
		new Variant("submission_deferred", 0, 0, false),
		new Variant("submission_early", 0, 0, false),
		new Variant("model_addresses_uncached", 0, 0, false),
		new Variant("model_addresses_prepared", 0, 0, false),
		new Variant("model_camera_scan", 0, 0, false),
		new Variant("model_camera_tree", 0, 0, false),
		new Variant("model_materials_filtered", 0, 0, false),
		new Variant("model_materials_retained", 0, 0, false),
		new Variant("model_depth_ranges_rebuild", 0, 0, false),
		new Variant("model_depth_ranges_cached", 0, 0, false),
		new Variant("model_draw_individual", 0, 0, false),
		new Variant("model_draw_batched", 0, 0, false),
		new Variant("freeze_updates", 0, 15, false),
		new Variant("no_shadow_reads", 15, 0, false),
		new Variant("stream_without_shadows", 15, 15, false),
		new Variant("no_local_lighting", 16, 0, false),
		new Variant("no_glass_reflections", 256, 0, false),
		new Variant("glass_highlight", 1024, 0, false),
		new Variant("dfg_edge_clamp", 2048, 0, false),
		new Variant("no_authored_surface", 512, 0, false),
		new Variant("unlit_material", 64, 0, false),
		new Variant("half_resolution", 0, 0, true),
		new Variant("freeze_sun", 0, 1, false),
		new Variant("freeze_lamps", 0, 2, false),
		new Variant("freeze_actors", 0, 4, false),
		new Variant("freeze_torch", 0, 8, false),
		new Variant("no_sun_reads", 1, 0, false),
		new Variant("no_lamp_reads", 2, 0, false),
		new Variant("no_actor_reads", 4, 0, false),
		new Variant("no_torch_reads", 8, 0, false),
		new Variant("no_enclosure", 32, 0, false),
		new Variant("tree_no_sun_reads", 0, 0, false, 1, false),
		new Variant("tree_no_lamp_reads", 0, 0, false, 2, false),
		new Variant("tree_no_local_lighting", 0, 0, false, 16, false),
		new Variant("tree_unlit", 0, 0, false, 64, false),
		new Variant("tree_depth_prepass", 0, 0, false, 0, true),
		new Variant("trees_optimized", 0, 0, false),
		new Variant("trees_legacy", 0, 0, false)
	);

	/**
	 * Volatile because `select` and `reset` write it while `beginFrame` and the direct getters
	 * read it. A null value means no variant is chosen, and picking `PRODUCTION` also stores null.
	 */
	private static volatile Variant selectedVariant;
	/**
	 * Snapshot fixed by `beginFrame` for the rest of the frame; most getters compare its name, so
	 * a new selection takes effect only at the next frame.
	 */
	private static Variant activeVariant = PRODUCTION;
	/**
	 * Tells whether the current frame runs a variant that keeps the prepass decision latched;
	 * `beginFrame` reads the previous frame's value before overwriting it.
	 */
	private static boolean holding;
	/**
	 * Together with `prepassHeld`, this latches the first answer `prepass` gives, so the
	 * depth-prepass choice stays fixed while a held variant runs.
	 */
	private static boolean prepassDecided;
	private static boolean prepassHeld;
	private static boolean backgroundDepthLegacy;
	private static boolean prioritizedQueries;
	private static boolean lateModelQueries;
	private static boolean coherentModelPlanes;
	private static boolean containedModelDepth;
	private static boolean culledRoads = true;
	private static boolean retainedGroundState = true;
	private static boolean selectiveRangeProofs = true;
	private static boolean cameraModelGroups = true;
	private static boolean cameraModelOccluders = true;
	/**
	 * Mode integers use the sign as a three-way switch: negative forces one path, zero means the
	 * variant made no choice, and positive forces the other path. Each getter compares against
	 * zero or a threshold.
	 */
	private static int directionalMode;
	private static int treeCameraMode;
	private static int modelMaterialMode;
	private static int lampFrameMode;
	private static int depthMode;
	private static int lightRecordMode;
	private static int filterMode;
	private static int modelStateMode;
	/**
	 * These starting values of 1 last only until the first `beginFrame`, which reassigns every
	 * mode.
	 */
	private static int commandMode = 1;
	private static int cellMode;
	private static int sourceMode = 1;
	private static int prepassMode;
	private static int rangeMode = 1;
	private static int queryMode;
	private static int frustumMode;
	/**
	 * Volatile, unlike the other modes, so readers on other threads see the value written by
	 * `beginFrame`.
	 */
	private static volatile int directoryMode;
	private static volatile int lampRegionMode;
	/**
	 * Stored after quality scaling but before halving; callers receive them through `dimension`,
	 * which applies the half-resolution variant.
	 */
	private static int width;
	private static int height;
	/**
	 * Defaults to 32 and rises to 128 or 256 only for the matching `model_queries_current_`
	 * variants.
	 */
	private static int queryLimit = 32;
	private static RenderQuality quality = RenderQuality.DEFAULT;
	/**
	 * Both caches map a GL program id to a uniform location and are dropped whenever the shader
	 * registry's generation changes.
	 */
	private static final Map<Integer, Integer> maskLocations = new HashMap<>();
	private static final Map<Integer, Integer> directionalLocations = new HashMap<>();
	/**
	 * Starts at -1; any difference from the registry's generation clears both location caches
	 * before they are used.
	 */
	private static long generation = -1L;

	/**
	 * True for names in the local list or names the far-world bridge accepts, whatever the
	 * diagnostics state; `select` is the call that enforces that state.
	 */
	static boolean known(final String name) {
		return VARIANTS.stream().anyMatch(variant -> variant.name.equals(name))
			|| FarWorldBridge.known(name);
	}

	/**
	 * Returns false without changing anything unless diagnostics are available, controlled and
	 * active. Local names win over bridge names. A local match first resets the bridge's own
	 * variant, so the two never both hold a choice.
	 */
	static boolean select(final String name) {
		if (!ScenarioDiagnostics.available()
			|| !ScenarioDiagnostics.controlled()
			|| !ScenarioDiagnostics.active()) {
			return false;
		}
		for (final Variant variant : VARIANTS) {
			if (variant.name.equals(name)) {
				// Choosing production clears the control instead of storing the zero-mask entry,
				// so `beginFrame` and the direct getters see the same "no variant" state as after
				// `reset`.
				selectedVariant = variant == PRODUCTION ? null : variant;
				FarWorldBridge.resetVariant();
				ScenarioDiagnostics.event("render-variant", name);
				return true;
			}
		}
		if (FarWorldBridge.select(name)) {
			// A bridge-only name gets a fresh zero-mask variant with that name, so local getters
			// see no match, while `beginFrame` still passes the name to the bridge.
			selectedVariant = new Variant(name, 0, 0, false);
			ScenarioDiagnostics.event("render-variant", name);
			return true;
		}
		return false;
	}

	/**
	 * Clears both the local choice and the bridge's choice; the active variant stays until the
	 * next `beginFrame`.
	 */
	static void reset() {
		selectedVariant = null;
		FarWorldBridge.resetVariant();
	}

	/**
	 * Convenience form that renders at default quality.
	 */
	static void beginFrame(final int sourceWidth, final int sourceHeight) {
		beginFrame(sourceWidth, sourceHeight, RenderQuality.DEFAULT);
	}

	/**
	 * Must run once per frame before the getters are read, because they return state written here.
	 * A variant is honoured only while diagnostics are controlled and active; otherwise `control`
	 * is null and every switch takes its production value.
	 */
	static void beginFrame(final int sourceWidth, final int sourceHeight,
		final RenderQuality quality) {
		ScenarioRendering.quality = quality;
		Variant control = ScenarioDiagnostics.controlled() && ScenarioDiagnostics.active()
			? selectedVariant
			: null;
		// Missing settings use direct defaults unless the variant is `settings_missing_exceptions`
		// or `render_night_reference`.
		ClientSettings.directMissingDefaults = control == null || (!control.name.equals("settings_missing_exceptions")
			&& !control.name.equals("render_night_reference"));
		backgroundDepthLegacy = control != null && control.name.equals("background_depth_legacy");
		directionalMode = control != null && control.name.equals("directional_scalar") ? -1
			: control != null && control.name.equals("directional_gather") ? 1 : 0;
		treeCameraMode = control != null && control.name.equals("model_camera_scan") ? -1
			: control != null && control.name.equals("model_camera_tree") ? 1 : 0;
		modelMaterialMode = control != null && control.name.equals("model_materials_filtered") ? -1
			: control != null && control.name.equals("model_materials_retained") ? 1 : 0;
		lampFrameMode = control != null && control.name.equals("lamp_frame_rebuilt") ? -1
			: control != null && control.name.equals("lamp_frame_retained") ? 1 : 0;
		// Any selected variant other than `lamp_regions_retained` gives -1 here, which makes
		// `retainedLampRegions` false; production gives 0, which keeps it true. `resource_review_`
		// variants override this below.
		lampRegionMode = control == null ? 0
			: control.name.equals("lamp_regions_retained") ? 1 : -1;
		directoryMode = control != null && control.name.equals("model_directory_parsed") ? -1
			: control != null && control.name.equals("model_directory_retained") ? 1 : 0;
		depthMode = control != null && control.name.equals("model_depth_textured") ? -1
			: control != null && control.name.equals("model_depth_solid") ? 1 : 0;
		lightRecordMode = control != null && control.name.equals("light_records_rebuilt") ? -1
			: control != null && control.name.equals("light_records_retained") ? 1 : 0;
		filterMode = control != null && control.name.equals("model_filters_rebuilt") ? -1
			: control != null && control.name.equals("model_filters_reused") ? 1 : 0;
		// The `render_cache_` pair sets the four cache modes together: `render_cache_complete`
		// gives 1 to all four and `render_cache_legacy` gives -1 to all four.
		if (control != null && control.name.startsWith("render_cache_")) {
			filterMode = lightRecordMode = directoryMode = lampFrameMode =
				control.name.equals("render_cache_complete") ? 1 : -1;
		}
		retainedGroundState = control == null || !control.name.equals("ground_state_verbose");
		culledRoads = control == null || !control.name.equals("road_visibility_all");
		modelStateMode = control != null && control.name.equals("model_state_verbose") ? -1
			: control != null && control.name.equals("model_state_retained") ? 1 : 0;
		// `model_submission_retained` sets retained commands here and, in the next step, retained
		// model state as well.
		commandMode = control != null && control.name.equals("model_commands_lookup") ? -1
			: control != null && (control.name.equals("model_commands_retained")
				|| control.name.equals("model_submission_retained")) ? 1 : 0;
		if (control != null && control.name.equals("model_submission_retained")) {
			modelStateMode = 1;
		}
		cellMode = control != null && control.name.equals("model_cells_legacy") ? -1
			: control != null && control.name.equals("model_cells_retained") ? 1
				: control != null && control.name.equals("model_cells_coarse") ? 2 : 0;
		frustumMode = control != null && control.name.equals("model_frustum_classified") ? -1
			: control != null && control.name.equals("model_frustum_single") ? 1 : 0;
		// Three of the four `current` query names share mode 2, which makes both
		// `currentFrameQueries` and `flushCurrentQueries` true; `model_queries_current_frame`
		// gives 1, which turns on only the former.
		queryMode = control != null && control.name.equals("model_queries_stable") ? -1
			: control != null && control.name.equals("model_queries_current_frame") ? 1
				: control != null && (control.name.equals("model_queries_current_flush")
					|| control.name.equals("model_queries_current_priority")
					|| control.name.equals("model_queries_current_128")
					|| control.name.equals("model_queries_current_256")) ? 2 : 0;
		queryLimit = control != null && control.name.equals("model_queries_current_256") ? 256
			: control != null && control.name.equals("model_queries_current_128") ? 128 : 32;
		prioritizedQueries = control != null && control.name.equals("model_queries_current_priority");
		rangeMode = control != null && control.name.equals("model_ranges_separate") ? -1
			: control != null && control.name.equals("model_ranges_shared") ? 1 : 0;
		lateModelQueries = control != null && control.name.equals("model_query_ranges_late");
		// Selective proofs are on for production and for the local and late range variants. They
		// are off for `model_query_ranges_global` and for every other selected variant, unless a
		// `resource_review_` variant overrides them below.
		selectiveRangeProofs = control == null
			|| control.name.equals("model_query_ranges_local")
			|| lateModelQueries;
		// The review pair fixes commands and ranges on and queries at -1. Only
		// `resource_review_optimized` turns on selective proofs and retained lamp regions; the
		// other name turns both off.
		if (control != null && control.name.startsWith("resource_review_")) {
			selectiveRangeProofs = control.name.endsWith("optimized");
			lampRegionMode = selectiveRangeProofs ? 1 : -1;
			commandMode = 1;
			rangeMode = 1;
			queryMode = -1;
		}
		// Production has to set these two modes explicitly, because the ternaries above leave both
		// at 0 when no variant is chosen.
		if (control == null) {
			commandMode = rangeMode = 1;
		}
		coherentModelPlanes = control != null && control.name.equals("model_planes_coherent");
		containedModelDepth = control != null && control.name.equals("model_inside_contained");
		// The `model_inside_` and `model_planes_` groups pin the same command, range and query
		// modes, so only their own flag differs between the two entries of each pair.
		if (control != null && control.name.startsWith("model_inside_")) {
			commandMode = rangeMode = 1;
			queryMode = -1;
		}
		if (control != null && control.name.startsWith("model_planes_")) {
			commandMode = rangeMode = 1;
			queryMode = -1;
		}
		// All three range variants use flush-mode queries, with commands and ranges on; they
		// differ only in `lateModelQueries` and `selectiveRangeProofs`.
		if (control != null && control.name.startsWith("model_query_ranges_")) {
			queryMode = 2;
			commandMode = rangeMode = 1;
		}
		// Prepass mode 0 means no choice; 1, 2 and 3 stand for current, adaptive and off.
		// `requireModelPrepass` is true below 2, `queryModelDepth` from 2 up, and
		// `fullModelPrepassAllowed` is false only at 3.
		prepassMode = control != null && control.name.equals("model_prepass_current") ? 1
			: control != null && control.name.equals("model_prepass_adaptive") ? 2
				: control != null && control.name.equals("model_prepass_off") ? 3 : 0;
		sourceMode = control != null && control.name.equals("model_metadata_rebuilt") ? -1
			: control != null && control.name.equals("model_metadata_topology") ? 1
				: control != null && control.name.equals("model_metadata_delta") ? 2 : 0;
		// Pipeline variants combine settings. For example, `model_pipeline_ranges_commands` gives
		// prepass 1, range 1 and command 1, while `model_pipeline_reference` gives prepass 1,
		// range -1 and leaves commands at 0.
		if (control != null && control.name.startsWith("model_pipeline_")) {
			final boolean depth = control.name.equals("model_pipeline_depth")
				|| control.name.equals("model_pipeline_complete");
			final boolean ranges = control.name.equals("model_pipeline_ranges")
				|| control.name.equals("model_pipeline_complete")
				|| control.name.equals("model_pipeline_ranges_commands");
			if (control.name.endsWith("_commands")) {
				commandMode = 1;
			}
			prepassMode = depth ? 2 : 1;
			rangeMode = ranges ? 1 : -1;
		}
		// Any model-pipeline choice, including production's command and range 1 set above, forces
		// the four cache modes to 1. Because the cache modes are then nonzero, the check below
		// clears the control. For example, `model_cells_coarse` sets cell mode 2, the caches
		// become 1, and the active variant ends up as `PRODUCTION`.
		if (modelStateMode != 0 || commandMode != 0 || cellMode != 0 || sourceMode != 0
			|| prepassMode != 0 || rangeMode != 0 || queryMode != 0
			|| frustumMode != 0) {
			filterMode = lightRecordMode = directoryMode = lampFrameMode = 1;
		}
		// Applied after the forcing above, so `render_night_reference` still gets caches at -1. It
		// also gets commands and ranges at -1, prepass 1, frustum -1 and queries -1, while
		// `render_night_complete` gets caches, commands and ranges at 1 and queries at 2.
		if (control != null && control.name.startsWith("render_night_")) {
			final boolean reference = control.name.equals("render_night_reference");
			final boolean candidate = control.name.equals("render_night_candidate")
				|| control.name.equals("render_night_complete");
			filterMode = lightRecordMode = directoryMode = lampFrameMode =
				reference ? -1 : 1;
			commandMode = rangeMode = candidate ? 1 : -1;
			prepassMode = 1;
			frustumMode = -1;
			queryMode = control.name.equals("render_night_complete") ? 2 : -1;
		}
		// Outside the `camera_model_` group both flags stay true. Inside it, `_legacy` clears
		// both, `_groups` keeps only groups, `_occluders` keeps only occluders, and `_complete`
		// keeps both.
		final boolean cameraModelProbe = control != null
			&& control.name.startsWith("camera_model_");
		cameraModelGroups = !cameraModelProbe
			|| control.name.equals("camera_model_groups")
			|| control.name.equals("camera_model_complete");
		cameraModelOccluders = !cameraModelProbe
			|| control.name.equals("camera_model_occluders")
			|| control.name.equals("camera_model_complete");
		// Variants already expressed through the flags above do not become the active variant.
		if (control != null && (control.name.startsWith("camera_model_")
			|| control.name.startsWith("ground_state_")
			|| control.name.startsWith("road_visibility_"))) {
			control = null;
		}
		// A variant that set any of these modes is fully described by them, so it is dropped from
		// the active variant. The mode-based getters still report it, while name-based getters see
		// `PRODUCTION`.
		if (directionalMode != 0 || treeCameraMode != 0
			|| modelMaterialMode != 0 || lampFrameMode != 0 || directoryMode != 0
			|| depthMode != 0 || lightRecordMode != 0 || filterMode != 0) {
			control = null;
		}
		if (backgroundDepthLegacy) {
			control = null;
		}
		if (control != null && control.name.startsWith("settings_missing_")) {
			control = null;
		}
		// These names are read straight from `selectedVariant` by their own getters, so they need
		// no active variant and are cleared here.
		if (control != null && (control.name.equals("native_weather_particles")
			|| control.name.startsWith("submission_")
			|| control.name.startsWith("room_descriptors_")
			|| control.name.startsWith("capture_order_")
			|| control.name.startsWith("capture_service_"))) {
			control = null;
		}
		// These defaults are applied only after the checks above, which read 0 as "no choice". If
		// they were applied earlier, source mode 1 would force the caches to 1 every frame and
		// clear every control.
		if (sourceMode == 0) {
			sourceMode = 1;
		}
		if (depthMode == 0) {
			depthMode = 1;
		}
		if (modelStateMode == 0) {
			modelStateMode = 1;
		}
		// Uses the previous frame's `holding`. The latched prepass decision survives only between
		// consecutive frames that run a held variant; any other frame makes the next `prepass`
		// call latch afresh.
		if (control == null || !holding) {
			prepassDecided = false;
		}
		// Lamp, fog storage, fog clear, submission and shadowless-streaming variants never hold.
		// Every other surviving variant latches the prepass choice for as long as it stays
		// selected.
		holding = control != null && !control.name.equals("stream_without_shadows")
			&& !control.name.startsWith("lamp_")
			&& !control.name.startsWith("fog_storage_")
			&& !control.name.startsWith("fog_clear_")
			&& !control.name.startsWith("submission_");
		activeVariant = control == null ? PRODUCTION : control;
		// Quality scaling is applied here. Halving is applied only when the values are passed on,
		// so the bridge receives, for instance, 960 for a scaled width of 1921 under
		// `half_resolution`.
		width = quality.dimension(sourceWidth);
		height = quality.dimension(sourceHeight);
		FarWorldBridge.beginFrame(dimension(width), dimension(height), activeVariant.name,
			AuthorScene.active(), quality.scenery());
	}

	/**
	 * Retention is on for every active variant except `fog_storage_exact`.
	 */
	static boolean retainFogStorage() {
		return !activeVariant.name.equals("fog_storage_exact");
	}

	static boolean backgroundDepthLegacy() {
		return backgroundDepthLegacy;
	}

	static boolean cameraModelGroups() {
		return cameraModelGroups;
	}

	static boolean cameraModelOccluders() {
		return cameraModelOccluders;
	}

	static boolean preserveDormantLamps() {
		return activeVariant.name.equals("lamp_dormant_preserve");
	}

	/**
	 * Indexed lamps need the indexed lighting to be installed; once it is, only
	 * `lamp_index_native` turns them off.
	 */
	static boolean indexedLamps() {
		return LampIndexedLighting.installed()
			? !activeVariant.name.equals("lamp_index_native")
			: false;
	}

	static boolean lampPreparedFront() {
		return activeVariant.name.equals("lamp_prepared_front");
	}

	static boolean lampPreparedMoving() {
		return activeVariant.name.equals("lamp_prepared_moving");
	}

	/**
	 * Both prepared-lamp variants also turn on frontier capture, so their own code paths can rely
	 * on it.
	 */
	static boolean lampFrontierCapture() {
		return activeVariant.name.equals("lamp_frontier_capture")
			|| lampPreparedFront() || lampPreparedMoving();
	}

	static boolean lampCapturePriority() {
		return activeVariant.name.equals("lamp_capture_priority");
	}

	static boolean lampStreetPriority() {
		return activeVariant.name.equals("lamp_rendered_street");
	}

	/**
	 * `lamp_rendered_street` turns on the rendered base as well as street priority.
	 */
	static boolean lampRenderedBase() {
		return activeVariant.name.equals("lamp_rendered_base") || lampStreetPriority();
	}

	/**
	 * Returns 2 for unbounded, 1 for increased and 0 for every other variant, including
	 * production.
	 */
	static int lampServiceMode() {
		return activeVariant.name.equals("lamp_service_unbounded") ? 2
			: activeVariant.name.equals("lamp_service_increased") ? 1 : 0;
	}

	/**
	 * Returns 0 for `lamp_nearest_all` and 1 for `lamp_nearest_late_100`; every other variant,
	 * `lamp_nearest_early_100` and production included, gets 2.
	 */
	static int lampAdmissionMode() {
		return activeVariant.name.equals("lamp_nearest_all") ? 0
			: activeVariant.name.equals("lamp_nearest_late_100") ? 1 : 2;
	}

	static boolean holding() {
		return holding;
	}

	/**
	 * Reads the pending selection rather than the active variant, because `beginFrame` may have
	 * cleared the active one. Prepared order is used with no control and for the listed groups;
	 * any other selected variant, such as `capture_order_comparator`, gets the comparator path.
	 */
	static boolean preparedCaptureOrder() {
		final Variant control = ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active() ? selectedVariant : null;
		return control == null || (control.name.startsWith("ground_state_")
			|| control.name.startsWith("road_visibility_")
			|| control.name.startsWith("capture_order_prepared")
			|| control.name.startsWith("lamp_regions_")
			|| control.name.startsWith("model_query_ranges_")
			|| control.name.startsWith("model_planes_")
			|| control.name.startsWith("model_inside_")
			|| control.name.startsWith("resource_review_")
			|| control.name.equals("render_night_candidate")
			|| control.name.equals("render_night_complete"));
	}

	/**
	 * `capture_order_prepared_increased` shares mode 1 with `capture_service_increased`, so it can
	 * test prepared ordering and increased service together.
	 */
	static int captureServiceMode() {
		final Variant control = ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active() ? selectedVariant : null;
		return control == null ? 0
			: control.name.equals("capture_service_unbounded") ? 2
				: control.name.equals("capture_service_increased")
				|| control.name.equals("capture_order_prepared_increased") ? 1 : 0;
	}

	/**
	 * Reads the pending selection directly, so it takes effect without waiting for `beginFrame`,
	 * which never keeps this variant active.
	 */
	static boolean rawRoomDescriptors() {
		final Variant control = selectedVariant;
		return control != null
			&& control.name.equals("room_descriptors_raw")
			&& ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active();
	}

	static boolean earlySubmission() {
		final Variant control = selectedVariant;
		return control != null
			&& control.name.equals("submission_early")
			&& ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active();
	}

	/**
	 * Either furniture variant also turns off camera groups, and with them camera occlusion.
	 */
	static boolean furnitureProbe() {
		return activeVariant.name.startsWith("furniture_camera_");
	}

	static boolean omitFurniture() {
		return activeVariant.name.equals("furniture_camera_omit");
	}

	/**
	 * `far_visible_depth` implies the far-visible mode as well as depth seeding.
	 */
	static boolean visibleFar() {
		return activeVariant.name.equals("far_visible")
			|| seedFarDepth();
	}

	static boolean seedFarDepth() {
		return activeVariant.name.equals("far_visible_depth");
	}

	/**
	 * Both `fog_clear_volume` and `fog_clear_analytic` turn off separate clear air, and with it
	 * `clearFarAir`; `fog_clear_far_off` turns off only the far part.
	 */
	static boolean separateClearAir() {
		return !activeVariant.name.equals("fog_clear_volume")
			&& !activeVariant.name.equals("fog_clear_analytic");
	}

	static boolean clearFarAir() {
		return separateClearAir()
			&& !activeVariant.name.equals("fog_clear_far_off");
	}

	static boolean analyticClearRooms() {
		return activeVariant.name.equals("fog_clear_analytic");
	}

	static boolean earlyForestMaterial() {
		return activeVariant.name.equals("forest_early_material");
	}

	/**
	 * `forest_early_material` implies far depth, and through it early forest coverage.
	 */
	static boolean depthFar() {
		return earlyForestMaterial()
			|| activeVariant.name.equals("forest_depth_context");
	}

	static boolean forestMass() {
		return activeVariant.name.equals("forest_mass");
	}

	/**
	 * Coverage is on under production, but not under the `baseline` variant, even though both have
	 * zero masks, because only the name `production` is listed.
	 */
	static boolean earlyForestCoverage() {
		return depthFar()
			|| forestMass()
			|| activeVariant.name.equals("forest_live_clip")
			|| activeVariant.name.equals("production")
			|| activeVariant.name.startsWith("lamp_")
			|| activeVariant.name.startsWith("fog_clear_")
			|| activeVariant.name.startsWith("forest_range_");
	}

	/**
	 * Ranges are near 0 to 150, middle 150 to 400 and far 400 to 1,000,000. Every other variant
	 * returns 0 for both bounds.
	 */
	static float forestRangeMin() {
		return activeVariant.name.equals("forest_range_middle") ? 150f
			: activeVariant.name.equals("forest_range_far") ? 400f : 0f;
	}

	static float forestRangeMax() {
		return activeVariant.name.equals("forest_range_near") ? 150f
			: activeVariant.name.equals("forest_range_middle") ? 400f
				: activeVariant.name.equals("forest_range_far") ? 1_000_000f : 0f;
	}

	/**
	 * Applies halving to the quality-scaled height, matching what `beginFrame` gave the bridge.
	 */
	static int forestViewportHeight() {
		return dimension(height);
	}

	static boolean farTreeDepth() {
		return activeVariant.name.equals("far_tree_depth");
	}

	static boolean cameraGroups() {
		return !activeVariant.name.equals("camera_groups_off")
			&& !furnitureProbe();
	}

	/**
	 * Occlusion needs groups. It is off for `camera_groups` (groups without occlusion),
	 * `camera_groups_off` and both furniture variants.
	 */
	static boolean cameraOcclusion() {
		return cameraGroups() && !activeVariant.name.equals("camera_groups");
	}

	/**
	 * Any `fog_surface_` variant or `fog_material` turns off compositing; among them only
	 * `fog_surface_bypass` also carries a shader mask.
	 */
	static boolean compositeFog() {
		return !activeVariant.name.equals("fog_material")
			&& !activeVariant.name.startsWith("fog_surface_");
	}

	static boolean legacyWeatherParticles() {
		final Variant control = selectedVariant;
		return control != null
			&& control.name.equals("native_weather_particles")
			&& ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active();
	}

	static boolean legacyCapture() {
		final Variant control = selectedVariant;
		return control != null
			&& control.name.equals("world_capture_legacy")
			&& ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active();
	}

	/**
	 * Reads the pending selection, so shadow geometry preparation stops as soon as
	 * `stream_without_shadows` is selected, without waiting for the next frame.
	 */
	static boolean prepareShadowGeometry() {
		final Variant control = selectedVariant;
		return !(ScenarioDiagnostics.controlled()
			&& ScenarioDiagnostics.active()
			&& control != null
			&& control.name.equals("stream_without_shadows"));
	}

	/**
	 * The two world-depth variants force the answer and latch it. Otherwise the first call after a
	 * reset in `beginFrame` records `current` and logs it, and later calls return that value while
	 * the variant keeps holding, whatever `current` they pass.
	 */
	static boolean prepass(final boolean current) {
		if (activeVariant.name.equals("world_depth_on")) {
			prepassDecided = true;
			prepassHeld = true;
			return true;
		}
		if (activeVariant.name.equals("world_depth_off")) {
			prepassDecided = true;
			prepassHeld = false;
			return false;
		}
		if (!prepassDecided) {
			prepassDecided = true;
			prepassHeld = current;
			ScenarioDiagnostics.event("prepass-held", Boolean.toString(current));
		}
		return prepassHeld;
	}

	/**
	 * True when any bit of the argument is set in the frozen mask; under `freeze_updates` (15),
	 * `freeze(1)`, `freeze(2)`, `freeze(4)` and `freeze(8)` all return true.
	 */
	static boolean freeze(final int bit) {
		return (activeVariant.frozen & bit) != 0;
	}

	/**
	 * The lower bound of 1 keeps a halved 1-pixel size from becoming 0; with `half` off, the value
	 * is returned unchanged.
	 */
	static int dimension(final int value) {
		return activeVariant.half ? Math.max(1, value / 2) : value;
	}

	static boolean treeDepth() {
		return activeVariant.treeDepth;
	}

	/**
	 * A prefix match, so `fog_compute`, `fog_compute_serial` and `fog_compute_parallel` all select
	 * backend 1.
	 */
	static int fogBackend() {
		return activeVariant.name.startsWith("fog_compute") ? 1
			: activeVariant.name.equals("fog_geometry") ? -1 : 0;
	}

	static int fogParallel() {
		return activeVariant.name.equals("fog_compute_parallel") ? 1
			: activeVariant.name.equals("fog_compute_serial") ? -1 : 0;
	}

	static int fogShelterBounds() {
		return activeVariant.name.equals("fog_shelter_bounds") ? 1
			: activeVariant.name.equals("fog_full_field") ? -1 : 0;
	}

	/**
	 * `fog_view_full` turns bounds off even if the system property is set; otherwise the bounds
	 * variant or the `pz3d.fogViewBounds` property turns them on.
	 */
	static boolean fogViewBounds() {
		return !activeVariant.name.equals("fog_view_full")
			&& (activeVariant.name.equals("fog_view_bounds")
				|| Boolean.getBoolean("pz3d.fogViewBounds"));
	}

	static boolean preparedPointLayout() {
		return !activeVariant.name.equals("point_layout_raw");
	}

	static boolean preparedSpotFrames() {
		return !activeVariant.name.equals("spot_frame_raw");
	}

	/**
	 * A forced mode from `beginFrame` wins. With no choice, the `pz3d.directionalGather` system
	 * property decides, and gather is on when the property is absent.
	 */
	static boolean directionalGather() {
		return directionalMode > 0
			|| (directionalMode == 0
				&& Boolean.parseBoolean(System.getProperty("pz3d.directionalGather", "true")));
	}

	static boolean preparedLightColors() {
		return !activeVariant.name.equals("light_color_decode");
	}

	static boolean nativeSurfaceShader() {
		return !activeVariant.name.equals("shared_surface_shader");
	}

	static boolean preparedDrawUniforms() {
		return !activeVariant.name.equals("draw_uniform_queries");
	}

	static boolean cullNativeProps() {
		return !activeVariant.name.equals("native_props_all");
	}

	static boolean preparedModelAddresses() {
		return !activeVariant.name.equals("model_addresses_uncached");
	}

	static boolean treeCameraSelection() {
		return treeCameraMode > 0;
	}

	static boolean retainedModelMaterials() {
		return modelMaterialMode > 0;
	}

	/**
	 * These retained getters test `>= 0`, so "no choice" (0) counts as retained and only a -1 mode
	 * turns retention off.
	 */
	static boolean retainedLampFrames() {
		return lampFrameMode >= 0;
	}

	static boolean retainedLampRegions() {
		return lampRegionMode >= 0;
	}

	static boolean retainedModelDirectory() {
		return directoryMode >= 0;
	}

	/**
	 * A `> 0` test, but `beginFrame` raises 0 to 1, so solid depth is on unless
	 * `model_depth_textured` sets -1.
	 */
	static boolean solidModelDepth() {
		return depthMode > 0;
	}

	static boolean retainedLightRecords() {
		return lightRecordMode >= 0;
	}

	/**
	 * True only at mode 2, which the flush and limit variants and the range variants set;
	 * `currentFrameQueries` below is also true at mode 1.
	 */
	static boolean flushCurrentQueries() {
		return queryMode > 1;
	}

	static boolean singleModelBounds() {
		return frustumMode > 0;
	}

	static int currentQueryLimit() {
		return queryLimit;
	}

	static boolean prioritizedModelQueries() {
		return prioritizedQueries;
	}

	static boolean currentFrameQueries() {
		return queryMode > 0;
	}

	static boolean sharedModelRanges() {
		return rangeMode > 0;
	}

	static boolean selectiveModelRangeProofs() {
		return selectiveRangeProofs;
	}

	static boolean lateModelQueries() {
		return lateModelQueries;
	}

	static boolean coherentModelPlanes() {
		return coherentModelPlanes;
	}

	static boolean containedModelDepth() {
		return containedModelDepth;
	}

	static boolean fullModelPrepassAllowed() {
		return prepassMode != 3;
	}

	static boolean requireModelPrepass() {
		return prepassMode < 2;
	}

	/**
	 * True for adaptive or off prepass, and whenever current-frame queries run, whatever the
	 * prepass mode.
	 */
	static boolean queryModelDepth() {
		return prepassMode >= 2 || currentFrameQueries();
	}

	static boolean retainedModelSources() {
		return sourceMode > 0;
	}

	static boolean deltaModelSources() {
		return sourceMode > 1;
	}

	static boolean retainedModelCells() {
		return cellMode > 0;
	}

	static boolean coarseModelCells() {
		return cellMode > 1;
	}

	static boolean retainedModelCommands() {
		return commandMode > 0;
	}

	static boolean retainedModelState() {
		return modelStateMode > 0;
	}

	static boolean retainedGroundState() {
		return retainedGroundState;
	}

	static boolean culledRoads() {
		return culledRoads;
	}

	static boolean cachedModelFilters() {
		return filterMode >= 0;
	}

	static boolean cachedDepthRanges() {
		return !activeVariant.name.equals("model_depth_ranges_rebuild");
	}

	static boolean batchedModels() {
		return !activeVariant.name.equals("model_draw_individual");
	}

	static String qualityDiagnostics() {
		return quality.diagnostics();
	}

	static boolean treesOptimized() {
		return !activeVariant.name.equals("trees_legacy");
	}

	/**
	 * The tree mask is ORed in only for tree programs; for example, `tree_unlit` gives 64 to tree
	 * programs and 0 to all others.
	 */
	static int mask(final Variant variant, final boolean tree) {
		return variant.shader | (tree ? variant.treeShader : 0);
	}

	/**
	 * Uploads the mask for a non-tree program.
	 */
	static void upload(final int program) {
		upload(program, false);
	}

	/**
	 * Binds the program first, because `glUniform1i` writes to the bound program. Each location is
	 * looked up once per program and registry generation. A uniform the program lacks yields
	 * location -1, which GL ignores on upload.
	 */
	static void upload(final int program, final boolean tree) {
		final long registryGeneration = ShaderPrograms.generation();
		if (generation != registryGeneration) {
			maskLocations.clear();
			directionalLocations.clear();
			generation = registryGeneration;
		}
		GL20.glUseProgram(program);
		final int location = maskLocations.computeIfAbsent(program,
			value -> GL20.glGetUniformLocation(value, "experimentMask"));
		GL20.glUniform1i(location, mask(activeVariant, tree));
		final int directionalLocation = directionalLocations.computeIfAbsent(program,
			value -> GL20.glGetUniformLocation(value, "directionalGather"));
		GL20.glUniform1i(directionalLocation, directionalGather() ? 1 : 0);
	}

	/**
	 * Produces space-prefixed `key=value` pairs so the text can be appended to other diagnostics.
	 * The reported dimensions include halving. `scenarioPrepassHeld` reports the holding flag, and
	 * the bridge's own pairs come last.
	 */
	static String diagnostics() {
		return " scenarioVariant=" + activeVariant.name
			+ " scenarioCameraModelGroups=" + cameraModelGroups
			+ " scenarioCameraModelOccluders=" + cameraModelOccluders
			+ " scenarioDirectionalGather=" + directionalGather()
			+ " scenarioModelCameraTree=" + treeCameraSelection()
			+ " scenarioCaptureService=" + captureServiceMode()
			+ " scenarioRoomRaw=" + rawRoomDescriptors()
			+ " scenarioSubmitEarly=" + earlySubmission()
			+ " scenarioWidth=" + dimension(width)
			+ " scenarioHeight=" + dimension(height)
			+ " scenarioWorldDepth=" + DepthPrepass.active()
			+ " scenarioPrepassHeld=" + holding
			+ " scenarioForestCoverage=" + earlyForestCoverage()
			+ " scenarioTreeMask=" + mask(activeVariant, true)
			+ " scenarioTreeDepth=" + activeVariant.treeDepth
			+ FarWorldBridge.diagnostics();
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private ScenarioRendering() {
	}
}
