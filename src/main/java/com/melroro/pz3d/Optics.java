package com.melroro.pz3d;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

/** Weapon-sight magnification derived from the {@code Base.x*Scope} item types. */
final class Optics {
	/** The full item type supplies the magnification; any other or missing sight is 1×. */
	static float magnification(String fullType) {
		// No type means no sight, so 1×.
		if (fullType == null) return 1;
		// Matching is exact and case-sensitive.
		return switch (fullType) { 
			case "Base.x2Scope" -> 2.0F; 
			case "Base.x4Scope" -> 4.0F; 
			case "Base.x8Scope" -> 8.0F;
			default -> 1.0F;
		};
	}

	static float magnification(IsoPlayer player) {
		var primary = player == null ? null : player.getPrimaryHandItem();
		// Without a player or with a non-weapon primary item, the magnification is 1×.
		if (!(primary instanceof HandWeapon weapon)) return 1.0F;
		var sight = weapon.getActiveSight();
		return sight == null ? 1.0F : magnification(sight.getFullType());
	}
}
