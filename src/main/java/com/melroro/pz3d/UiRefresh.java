/*
 * Decides whether the UI needs redrawing: observe extends a 250 ms hold during text entry or while
 * an uncaptured pointer is over UI, and requested is always true on menu, settings, inventory or
 * pause.
 */
package com.melroro.pz3d;

import zombie.GameTime;
import zombie.core.Core;
import zombie.input.Mouse;
import zombie.ui.UIManager;

public final class UiRefresh {
	private static long holdUntilNanos;

	public static void observe() {
		if (UIManager.suspend || !UIManager.visibleAllUi) return;
		if (Core.getInstance().isDoingTextEntry()
			|| ((!Main.active() || !Main.capture()) && NativePointer.overUi(Mouse.getXA(), Mouse.getYA())))
			holdUntilNanos = System.nanoTime() + 250_000_000L;
	}

	public static boolean requested() {
		if (Main.menuUi() || Main.settingsUi() || Main.inventoryUi() || GameTime.isGamePaused()) return true;
		return System.nanoTime() < holdUntilNanos;
	}

	private UiRefresh() {}
}
