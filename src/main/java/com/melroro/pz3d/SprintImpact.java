/*
 * Turns a grounded sprint that the controller reports as blocked into the game's wall collision,
 * setting the side flags, collide type and timer, and firing collideWithWall.
 */
package com.melroro.pz3d;

import zombie.characters.IsoPlayer;

/** Reports a wall collision when the player sprints into a blocked direction. */
final class SprintImpact {
	static void update(IsoPlayer player, Controller controller) {
		// Skipped when the player already has a collide type, so it does not fire again on top of
		// one.
		if (player.isSprinting() && controller.grounded && !player.getIgnoreMovement()
				&& player.getCollideType() == null && blocked(controller.blockedX, controller.blockedY)) {
			// Each flag needs more than 0.001 on its own axis, so a diagonal push can set two
			// flags.
			player.setCollidedN(controller.blockedY < -.001f);
			player.setCollidedS(controller.blockedY > .001f);
			player.setCollidedW(controller.blockedX < -.001f);
			player.setCollidedE(controller.blockedX > .001f);
			player.setCollideType("wall");
			player.getActionContext().reportEvent("collideWithWall");
			player.setLastCollideTime(70f);
		}
	}

	static boolean blocked(float requestedX, float requestedY) {
		// Squared length against 0.000009, that is, a length above 0.003; 0.002 on both axes gives
		// 0.000008 and does not count.
		return requestedX * requestedX + requestedY * requestedY > .000009f;
	}
}
