package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Set;

/**
 * A consumer-owned terrain plugin.
 *
 * <p>The core still owns chunk discovery, generation, frustum reduction,
 * transparent ordering, and GL submission. It does not know who uses
 * stored terrain data or what they import into their own state.</p>
 */
interface WorldSubsystem {
	/** Whether this plugin owns separate load/finalize work. */
	default boolean prepares() {
		return false;
	}

	/**
	 * Catalogs from one export that the core can accept together
	 * without waiting for a future plugin.
	 */
	default boolean coherentWorld() {
		return true;
	}

	/**
	 * Whether chunks may become visible before this plugin finishes,
	 * or before a manifest-wide layer catalog is available.
	 */
	default boolean incrementalChunks() {
		return false;
	}

	/** Revision of retained filter state hidden from the drawable scene. */
	default long filterRevision() {
		return 0L;
	}

	/**
	 * Surface batches whose state changed while every chunk stayed loaded.
	 * A null return asks a retainer without this narrower signal for a
	 * full refresh.
	 */
	default Set<Ground.Batch> filterChanges() {
		return null;
	}

	default void start() {
	}

	/**
	 * Plugins that ignore catalogs can override only the no-argument start(), because this
	 * overload forwards to it.
	 */
	default void start(WorldSession.Catalogs catalogs) {
		start();
	}

	default boolean update(float x, float y, float z) {
		return false;
	}

	default void observe(WorldStream.Chunk geometry) {
	}

	/**
	 * Capture mutable state used by background preparation.  The object may
	 * own copies, but it must not retain mutable state owned by the plugin.
	 */
	default Object snapshot() {
		// The default null means there is no preparation state to capture. A returned snapshot
		// must stay valid after the plugin changes its own state.
		return null;
	}

	/** Release retained state that no loaded chunk requires. */
	default void close() {
	}

	default boolean capture(WorldObjectCapture capture) {
		return false;
	}

	/**
	 * Start transient tables for the selection chosen by {@link #update}.
	 * A plugin that owns no prepared drawables can ignore this pair.
	 */
	default void begin(WorldBuildFrame frame, Object snapshot) {
	}

	/** Add genuine object or transparent drawables for one loaded chunk. */
	default void chunk(WorldStream.Chunk geometry, WorldChunkMesh mesh) {
	}

	/** Publish the plugin's parts into the finished scene. */
	default void finish(WorldBuildFrame frame, WorldSceneParts scene) {
	}

	/**
	 * The conventional active-thread finalizer for plugins whose streamed
	 * chunks already know their retained drawables.
	 */
	default WorldSceneParts scene(WorldBuildFrame frame) {
		// Starts from an empty parts list that finish fills. A plugin that overrides only finish
		// gets a complete scene from this method.
		WorldSceneParts scene = new WorldSceneParts(new ArrayList<>());
		finish(frame, scene);
		return scene;
	}

	/** Commit retained render modifiers after the new drawable scene exists. */
	default void retain(Set<WorldStream.Key> chunks, Set<Ground.Batch> ground) {
	}

	/**
	 * Whether the core should keep using a retained batch that fell out of the
	 * next stream selection.
	 */
	default boolean retainsBatch(Ground.Batch batch) {
		return false;
	}

	/** Final terrain-role filter for a newly generated ground batch. */
	default Ground.Batch filter(Ground.Batch batch) {
		// The default is the identity, so every generated ground batch is kept unchanged.
		return batch;
	}
}
