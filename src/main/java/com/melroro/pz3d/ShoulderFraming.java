/*
 * Computes a target framing weight from how closely movement lines up with yaw, and update eases
 * amount() toward it over elapsed time; reset snaps both back to 1.
 */
package com.melroro.pz3d;

/** Eases horizontal right-shoulder framing against front/side/back player views. */
final class ShoulderFraming {
  private float easedAmount = 1;
  private float target = 1;

  float amount() {
    return easedAmount;
  }

  void reset() {
    target = 1;
    easedAmount = 1;
  }

  /**
   * A forwardUnit of 0.7071 (45°) or more gives 1, and 0 or less gives 0; e.g. 0.35355 gives ramp
   * .5, and smoothstep then gives .5.
   */
  static float target(float forwardUnit) {
    float ramp =
        Math.clamp(forwardUnit / 0.70710677f, 0f, 1f);
    // Smoothstep avoids a velocity kink at the diagonal.
    return ramp * ramp * (3 - 2 * ramp);
  }

  void update(
      float yaw, float moveX, float moveY, boolean menuActive, double seconds) {
    float length = (float) Math.hypot(moveX, moveY);
    if (menuActive) {
      // Menus force full framing, while standing still keeps the last target.
      target = 1;
    } else if (length > 1e-5f) {
      float forward =
          (moveX * (float) Math.cos(yaw) + moveY * (float) Math.sin(yaw)) / length;
      target = target(forward);
    }
    // A non-finite or non-positive step skips easing, but the target above is still updated.
    if (!Double.isFinite(seconds) || seconds <= 0) return;
    // Closes the fraction 1-exp(-12t) of the gap, with t capped at 0.1 s (about 70%), so a long
    // frame never jumps straight to the target.
    easedAmount += (target - easedAmount) * (float) (1 - Math.exp(-12 * Math.min(seconds, 0.1)));
    if (Math.abs(target - easedAmount) < 1e-3f) easedAmount = target;
  }

}
