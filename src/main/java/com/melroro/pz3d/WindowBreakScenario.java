/*
 * Drives a scripted window-smash check. start() requires diagnostics, an intact window and a
 * player within 2.2 units of its centre, then asks the player to smash it. status() reports
 * progress until the matching effect is presented, and clear() resets the shared static window and
 * effect.
 */
package com.melroro.pz3d;

import zombie.characters.IsoPlayer;
import zombie.iso.objects.IsoWindow;

final class WindowBreakScenario {
  private static IsoWindow window;
  private static WindowBreakAnimations.Effect effect;
  static void start() {
    if (!ScenarioDiagnostics.controlled() || !ScenarioDiagnostics.active())
      throw new IllegalStateException("Window-break probe requires scenario diagnostics");
    window = InteractionScenario.window();
    effect = null;
    if (window == null || window.isSmashed()) throw new IllegalStateException("Select an intact nearby native window first");
    var player = IsoPlayer.getInstance();
    if (Math.hypot(player.getX() - window.getX() - .5F, player.getY() - window.getY() - .5F) > 2.2F)
      throw new IllegalStateException("Window is out of reach");
    player.smashWindow(window);
  }
  static String status() {
    if (window == null) return "failed no window-break request";
    if (!window.isSmashed()) return "waiting native smash";
    if (effect == null) for (var value : Main.windowBreakEffects())
      if (value.x == window.getX() && value.y == window.getY() && value.z == window.getZ() * 2.44949F) effect = value;
    if (effect == null || effect.presentedAt == 0)
      return "waiting fragment presentation";
    // Nanosecond timestamps divided by 1e6 give the delay in milliseconds.
    return "ready delayMs=" + (effect.presentedAt - effect.nativeAt) / 1e6D + " ordinaryScene="
      + effect.baseObserved;
  }
  static void clear() {
    window = null;
    effect = null;
  }
}
