/*
 * Turns a held input into one action per press: update returns 1 on a release before holdNanos
 * (default 0.5 s), 2 once when held that long with no release action after, otherwise 0.
 */
package com.melroro.pz3d;

final class UseGesture {
	private boolean wasHeld;
	private boolean fired;
	private long started = -1L;

	int update(boolean active, boolean held, long now) {
		return update(active, held, now, 500_000_000L);
	}

	int update(boolean active, boolean held, long now, long holdNanos) {
		int action = 0;
		if (!active) {
			started = -1L;
			fired = false;
		} else if (held && !wasHeld) {
			started = now;
			fired = false;
		} else if (held && started >= 0L && !fired && now - started >= holdNanos) {
			fired = true;
			action = 2;
		} else if (!held && wasHeld && started >= 0L) {
			if (!fired) action = 1;
			started = -1L;
		}
		wasHeld = held;
		return action;
	}
}
