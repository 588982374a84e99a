package com.melroro.pz3d;

/** Latches a look gesture on the press that starts it. */
final class OverlayLookGesture {
	private boolean previousHeld;
	private boolean latched;

	/**
	 * Latches on a new press while active unless blocked at that press; releasing or becoming
	 * inactive clears the latch.
	 */
	boolean update(boolean active, boolean held, boolean blockedAtPress) {
		if (!active || !held) latched = false;
		else if (!previousHeld) latched = !blockedAtPress;
		previousHeld = held;
		return latched;
	}
}
