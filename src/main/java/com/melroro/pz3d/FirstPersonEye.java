/*
 * Eases an eye height toward standing height; in exclusive mode the target is the measurement plus
 * 0.08, clamped to 0.5..standing, or measuredFallback when the measurement is not finite.
 */
package com.melroro.pz3d;

/** Smoothed first-person eye height, lowered while crouching. */
final class FirstPersonEye {
  private float height = Float.NaN;

  void reset() { height = Float.NaN; }

  void update(float standing, float measuredFallback, float measured,
      boolean exclusive, double seconds) {
    float target = standing;
    if (exclusive) {
      target = Float.isFinite(measured)
          ? Math.clamp(measured + 0.08f, 0.50f, standing)
          : measuredFallback;
    }
    // NaN after reset makes the first update snap to the target; later updates close 1 -
    // e^(-16·seconds) of the gap.
    if (!Float.isFinite(height)) height = target;
    else height += (target - height)
        * (float) -Math.expm1(-16.0d * Math.max(0.0d, seconds));
  }

  float height(float standing) {
    return Float.isFinite(height) ? height : standing;
  }
}
