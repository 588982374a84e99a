/*
 * Each update picks up to LIMIT zombies nearest a center point and unculls them so the game keeps
 * their models active. cullStates remembers each tracked zombie's own cull state so it can be put
 * back later. interceptCull records later cull requests for tracked zombies, and
 * continuousAnimation reports tracked zombies while Main is active. release restores every
 * remembered cull and then forgets all zombies. While updating is set, interceptCull returns false
 * without recording anything.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.iso.IsoWorld;

/** CPU ISO cull and GPU model ownership for the nearest visible zombies. */
public final class ZombieModels {
	static final int LIMIT = 128;
	/**
	 * Identity map from each tracked zombie to the cull state it gets back when dropped; its keys
	 * are the tracked set.
	 */
	private static final IdentityHashMap<IsoZombie, Boolean> cullStates =
			new IdentityHashMap<>();
	private static List<IsoZombie> visibleZombies = List.of();
	private static boolean updating;
	private static long poseSamples, poseSkipped, isoHiddenSamples;

	/** Keep native animation running under the model rendered by this mod. */
	public static boolean continuousAnimation(IsoGameCharacter character) {
		return Main.active() && character instanceof IsoZombie zombie
				&& cullStates.containsKey(zombie);
	}

	static void sampleAnimation(IsoZombie zombie) {
		// The counters advance only while telemetry is on, and nothing here resets them.
		if (!Telemetry.enabled)
			return;
		poseSamples++;
		if (!zombie.isAnimationUpdatingThisFrame()) poseSkipped++;
		if (zombie.getAlpha(0) < .03f) isoHiddenSamples++;
	}

	static String diagnostics() {
		return " zombiePoseSamples=" + poseSamples
				+ " zombiePoseSkipped=" + poseSkipped
				+ " zombieIsoHiddenSamples=" + isoHiddenSamples;
	}

	static List<IsoZombie> visible() {
		return visibleZombies;
	}

	public static boolean interceptCull(IsoGameCharacter character, boolean cull) {
		if (updating || !Main.active() || !(character instanceof IsoZombie zombie)
				|| !cullStates.containsKey(zombie)) return false;
		// Remember the requested state; report the cull only for zombies on a square.
		cullStates.put(zombie, cull);
		// Returns true only when a cull is requested and the zombie stands on a square.
		return cull && zombie.getCurrentSquare() != null;
	}

	static void update(float centerX, float centerY, float centerZ) {
		ArrayList<IsoZombie> candidates = new ArrayList<>();
		for (IsoZombie zombie : IsoWorld.instance.currentCell.getZombieList()) {
			float dx = zombie.getX() - centerX, dy = zombie.getY() - centerY;
			// Keeps zombies that stand on a square, lie within 64 tiles horizontally and are less
			// than three floors away vertically. getZ is a floor level, so it is scaled by 2.44949
			// m per floor first.
			if (zombie.getCurrentSquare() == null || dx * dx + dy * dy > 64f * 64f
					|| Math.abs(zombie.getZ() * 2.44949f - centerZ)
					>= 7.34847f) continue;
			candidates.add(zombie);
		}
		candidates.sort(Comparator.comparingDouble(zombie -> {
			float dx = zombie.getX() - centerX, dy = zombie.getY() - centerY;
			return dx * dx + dy * dy;
		}));
		// Sorted nearest first and trimmed to LIMIT; the copy gives callers of visible a fixed
		// list.
		visibleZombies = List.copyOf(candidates.subList(
				0, Math.min(LIMIT, candidates.size())));
		IdentityHashMap<IsoZombie, Boolean> visible = new IdentityHashMap<>();
		for (IsoZombie zombie : visibleZombies) visible.put(zombie, true);
		updating = true;
		try {
			// Dropped zombies are handled first, so their entries are gone before new ones are
			// added.
			for (var i = cullStates.entrySet().iterator(); i.hasNext();) {
				var entry = i.next();
				if (visible.containsKey(entry.getKey())) continue;
				// Restore the saved cull state of zombies leaving the set.
				if (entry.getValue()) entry.getKey().setSceneCulled(true);
				i.remove();
			}
			for (IsoZombie zombie : visibleZombies) {
				// putIfAbsent keeps the state from the first frame a zombie was tracked, not the
				// false this loop sets.
				cullStates.putIfAbsent(zombie, zombie.isSceneCulled());
				// Uncull tracked zombies so the game keeps their models active.
				if (zombie.isSceneCulled() || !zombie.hasActiveModel())
					zombie.setSceneCulled(false);
				zombie.checkUpdateModelTextures();
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * clear and the flag reset run in finally, even if restoring a cull throws.
	 */
	static void release() {
		visibleZombies = List.of();
		updating = true;
		try {
			for (var entry : cullStates.entrySet())
				if (entry.getValue()) entry.getKey().setSceneCulled(true);
		} finally {
			cullStates.clear();
			updating = false;
		}
	}

	private ZombieModels() {
	}
}
