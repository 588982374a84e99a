package com.melroro.pz3d;

import zombie.characters.IsoGameCharacter;

/** Copies the Java character pose into the native controller. */
public final class NativeMovement {
	/** Copies the character's pose; returns whether it was moved externally. */
	static boolean followRelocated(IsoGameCharacter player, Controller controller) {
		// Checked before follow overwrites the controller position, which the check may compare
		// against.
		boolean relocated = PositionBridge.externallyMoved(player, controller);
		follow(player, controller);
		return relocated;
	}

	static void follow(IsoGameCharacter player, Controller controller) {
		controller.x = player.getX();
		controller.y = player.getY();
		// Scale Java z levels to solver height units.
		controller.z = player.getZ() * 2.44949F;
		// Vertical speed and native speed are cleared so the solver keeps no motion from before
		// the copy.
		controller.vz = 0;
		controller.nativeSpeed = 0;
		controller.grounded = !player.isbFalling();
		// Sneaking uses the shorter 1.1 height.
		controller.height = player.isSneaking() ? 1.1F : 1.7F;
	}

	private NativeMovement() {}
}
