/*
 * Records when the distant world last changed, reports a fade for 350 ms afterwards, and sets the
 * transitionEnabled uniform, passing the scene to StreamFade only during a handoff.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL20;

final class DistantWorldTransition {
  private static long changedAtNanos;

  static void changed() {
    changedAtNanos = System.nanoTime();
  }

  static boolean fading() {
    return System.nanoTime() - changedAtNanos < 350_000_000L;
  }

  static void upload(int program, WorldMirror.Scene scene, boolean handoff) {
    GL20.glUseProgram(program);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "transitionEnabled"), handoff ? 1 : 0);
    if (handoff) StreamFade.upload(program, scene, true);
  }

  private DistantWorldTransition() {}
}
