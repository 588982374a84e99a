/*
 * Records the first result of each loot lookup on the current thread between begin and end, so
 * repeated lookups in one roll group replay that value instead of producing a new one. Callers
 * first ask a hit method whether a value is stored, then pass their computed value to the matching
 * result method, which stores it if new and returns the stored one. Nested begin/end pairs share
 * one group, and callbackBegin/callbackEnd clear the stored values and bypass the cache inside
 * callbacks. Hit, miss, overflow and invalidation counters are shared by all threads under the
 * class lock.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.IdentityHashMap;

import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.Item;

/** Thread-local deterministic loot result capture and replay. */
public final class NativeLoot {
	/**
	 * Cap for each of types, defaultItems and exactItems; once a map holds this many, new keys are
	 * returned without being stored.
	 */
	private static final int MAX_ENTRIES = 1024;
	/**
	 * Cap on modifiers and junkModifiers together, not on each map.
	 */
	private static final int MAX_MODIFIER_ENTRIES = 8192;

	/**
	 * rollCallbackDepth holds callbackDepth as it was at the outermost begin; lookups use the
	 * cache only while the two match. Example: begin at callbackDepth 0, then callbackBegin raises
	 * it to 1, so every lookup passes through until callbackEnd brings it back to 0.
	 */
	private static final class Roll {
		/**
		 * Keyed by object identity, so two distinct Item objects get separate entries even if they
		 * compare equal.
		 */
		final IdentityHashMap<Item, String> types = new IdentityHashMap<>();
		final HashMap<String, Item> defaultItems = new HashMap<>();
		final HashMap<String, Item> exactItems = new HashMap<>();
		final HashMap<String, Float> modifiers = new HashMap<>();
		final HashMap<String, Float> junkModifiers = new HashMap<>();
		ScriptManager manager;
		int depth, callbackDepth,
			rollCallbackDepth;
		boolean enabled;

		/**
		 * Leaves depth, callbackDepth and enabled unchanged; only captured values and the manager
		 * are reset.
		 */
		void clear() {
			types.clear();
			defaultItems.clear();
			exactItems.clear();
			modifiers.clear();
			junkModifiers.clear();
			manager = null;
		}

		/**
		 * A different ScriptManager drops the item and modifier entries tied to the old one; types
		 * is kept.
		 */
		void manager(ScriptManager value) {
			if (manager != value) {
				defaultItems.clear();
				exactItems.clear();
				modifiers.clear();
				junkModifiers.clear();
				manager = value;
			}
		}
	}
	/**
	 * Each thread has its own Roll, so the maps are touched by one thread only; only the static
	 * counters below are shared.
	 */
	private static final ThreadLocal<Roll> threadRoll = ThreadLocal.withInitial(Roll::new);
	private static long hits;
	private static long misses;
	private static long invalidations;
	private static long itemHits;
	private static long itemMisses;
	private static long modifierHits;
	private static long modifierMisses;
	private static long modifierOverflow;

	/** Always miss for callbacks reached from a native loot operation. */
	public static boolean modifierHit(String modifier, boolean junk) {
		Roll roll = threadRoll.get();
		// Reports a miss when disabled or inside a callback, so the caller computes a fresh value.
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return false;
		roll.manager(ScriptManager.instance);
		HashMap<String, Float> values = junk ? roll.junkModifiers : roll.modifiers;
		boolean found = values.containsKey(modifier);
		synchronized (NativeLoot.class) {
			if (found)
				modifierHits++;
			else
				modifierMisses++;
		}
		return found;
	}

	public static float modifierResult(String modifier, boolean junk, float value) {
		Roll roll = threadRoll.get();
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return value;
		roll.manager(ScriptManager.instance);
		HashMap<String, Float> values = junk ? roll.junkModifiers : roll.modifiers;
		Float previous = values.get(modifier);
		if (previous != null)
			return previous;
		// Example: with 8191 entries across both maps the value is stored; at 8192 it is returned
		// unstored and counted as overflow.
		if (roll.modifiers.size() + roll.junkModifiers.size() < MAX_MODIFIER_ENTRIES)
			values.put(modifier, value);
		else
			synchronized (NativeLoot.class) {
				modifierOverflow++;
			}
		return value;
	}

	static boolean configured() {
		return GameServer.server
			? ServerSettings.nativeLootCache()
			: ClientSettings.nativeLootCache();
	}

	/** Begin one loot-roll group on the current thread. */
	public static void begin() {
		// Enabled only off multiplayer clients, with the cache setting on, and on a server or when
		// Main.failed is false.
		begin(!GameClient.client && configured() &&
			(GameServer.server || !Main.failed()));
	}

	static void begin(boolean enabled) {
		Roll roll = threadRoll.get();
		// Only the outermost begin resets the roll and sets enabled; a nested begin keeps the
		// captured values. Example: begin, begin, end, end clears only at the second end.
		if (roll.depth++ == 0) {
			roll.clear();
			roll.enabled = enabled;
			roll.rollCallbackDepth = roll.callbackDepth;
		}
	}

	public static void end() {
		Roll roll = threadRoll.get();
		// The depth check makes an unmatched end do nothing instead of driving depth negative.
		if (roll.depth > 0 && --roll.depth == 0) {
			roll.enabled = false;
			roll.clear();
		}
	}

	public static boolean itemHit(ScriptManager manager, String fullType,
			boolean isRecipe) {
		Roll roll = threadRoll.get();
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return false;
		// Item entries follow the manager passed in, while the modifier methods use
		// ScriptManager.instance.
		roll.manager(manager);
		HashMap<String, Item> values = isRecipe
			? roll.defaultItems : roll.exactItems;
		boolean found = values.containsKey(fullType);
		synchronized (NativeLoot.class) {
			if (found)
				itemHits++;
			else
				itemMisses++;
		}
		return found;
	}

	/** Store the value and return one shared Item for matching results. */
	public static Item itemResult(ScriptManager manager, String fullType,
			boolean isRecipe, Item value) {
		Roll roll = threadRoll.get();
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return value;
		roll.manager(manager);
		HashMap<String, Item> values = isRecipe
			? roll.defaultItems : roll.exactItems;
		// containsKey lets a stored null Item be replayed as null.
		if (values.containsKey(fullType))
			return values.get(fullType);
		if (values.size() < MAX_ENTRIES)
			values.put(fullType, value);
		return value;
	}

	public static boolean hit(Item itemTable) {
		Roll roll = threadRoll.get();
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return false;
		// types is not tied to a manager, so no manager sync is needed here.
		boolean found = roll.types.containsKey(itemTable);
		synchronized (NativeLoot.class) {
			if (found)
				hits++;
			else
				misses++;
		}
		return found;
	}

	/** Store the Java String instance and return that exact value for reuse. */
	public static String result(Item itemTable, String value) {
		Roll roll = threadRoll.get();
		if (!roll.enabled || roll.callbackDepth != roll.rollCallbackDepth)
			return value;
		// Returns the first stored String instance, so later matching rolls share that exact
		// object.
		if (roll.types.containsKey(itemTable))
			return roll.types.get(itemTable);
		if (roll.types.size() < MAX_ENTRIES)
			roll.types.put(itemTable, value);
		return value;
	}

	// Clear every captured result around loot callbacks.
	public static void callbackBegin() {
		// Clears captured values before entering the callback, and callbackEnd clears again on
		// leaving it, so results after a callback are recomputed.
		invalidate();
		threadRoll.get().callbackDepth++;
	}

	public static void callbackEnd() {
		invalidate();
		threadRoll.get().callbackDepth--;
	}

	private static void invalidate() {
		Roll roll = threadRoll.get();
		// Counts an invalidation only when something was actually dropped.
		if (roll.enabled && (!roll.types.isEmpty() ||
				!roll.defaultItems.isEmpty() || !roll.exactItems.isEmpty() ||
				!roll.modifiers.isEmpty() || !roll.junkModifiers.isEmpty())) {
			roll.clear();
			synchronized (NativeLoot.class) {
				invalidations++;
			}
		}
	}

	static String diagnostics() {
		// Reads every counter under one lock so the numbers are consistent with each other.
		synchronized (NativeLoot.class) {
			return " nativeLootCache=" + configured() +
				" lootTypeHits=" + hits +
				" lootTypeMisses=" + misses +
				" lootTypeInvalidations=" + invalidations +
				" lootItemHits=" + itemHits +
				" lootItemMisses=" + itemMisses +
				" lootModifierHits=" + modifierHits +
				" lootModifierMisses=" + modifierMisses +
				" lootModifierOverflow=" + modifierOverflow;
		}
	}

	private NativeLoot() {}
}
