/*
 * Eases a body fade value toward a target that rises as the camera nears the body, with one
 * instance keeping its own fade between frames. update limits each step by the elapsed tick time.
 * target gives a smoothstep amount that is zero whenever the camera height is out of range.
 */
package com.melroro.pz3d;

final class CameraBodyFade {
  private long generation = Long.MIN_VALUE;
  private long lastTick;
  private float fade;

  float update(long cameraGeneration, long tick, float target) {
    // A new camera generation restarts the fade from zero.
    if (generation != cameraGeneration) {
      generation = cameraGeneration;
      lastTick = tick;
      fade = 0f;
    }
    // Ticks are scaled by 1e-9, so with nanosecond ticks a full 0-to-1 change takes 0.25 s. A
    // backwards tick counts as zero time.
    float elapsed = Math.max(0L, tick - lastTick) * 1e-9f;
    lastTick = tick;
    float maximumChange = elapsed / 0.25f;
    fade += Math.clamp(target - fade, -maximumChange, maximumChange);
    return fade;
  }

  static float target(float bodyDistance, float cameraHeight, float groundZ) {
    if (cameraHeight < -0.15f || cameraHeight > groundZ + 0.2f) return 0f;
    float amount = Math.clamp((Camera.BODY_CLEARANCE - 0.08f - bodyDistance) / 0.25f, 0f, 1f);
    // Smoothstep curve: an amount of 0.5 gives 0.5, and 0.25 gives 0.15625.
    return amount * amount * (3f - 2f * amount);
  }
}
