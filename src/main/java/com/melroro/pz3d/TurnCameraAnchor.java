package com.melroro.pz3d;

/// Camera offset that counters player movement in one state and decays back to zero in another.
final class TurnCameraAnchor {
  private boolean ready;
  private float lastX;
  private float lastY;
  private float angle;
  private float offsetX;
  private float offsetY;

  /// Clears the offset and forgets the last tracked position.
  void reset() {
    // lastX, lastY and angle are kept, but ready = false makes the next update start fresh.
    ready = false;
    offsetX = offsetY = 0f;
  }

  /// Resets on a jump or sharp turn, counters movement while revealed, and decays the offset while growing.
  void update(float x, float y, float angle, boolean revealed, boolean growing, double deltaSeconds) {
    // A move over 1 unit or a turn over 0.1 rad between updates counts as a jump and clears the
    // offset.
    if (!ready || Math.hypot(x - lastX, y - lastY) > 1.0
      || Math.abs(angle - this.angle) > 0.1f) {
      offsetX = offsetY = 0f;
      ready = true;
    } else if (revealed && !growing) {
      // Subtracting the step keeps position plus offset fixed while revealed.
      offsetX -= x - lastX;
      offsetY -= y - lastY;
    } else if (growing) {
      // The step is capped at 0.1 s, so one update keeps at least exp(-0.8) ≈ 0.45 of the offset.
      // At 1/60 s it keeps about 0.875. With neither flag set, the offset is held.
      float alpha = (float) Math.exp(-8.0 * Math.clamp(deltaSeconds, 0.0, 0.1));
      offsetX *= alpha;
      offsetY *= alpha;
    }
    lastX = x;
    lastY = y;
    this.angle = angle;
  }

  /// Current X offset.
  float x() {
    return offsetX;
  }

  /// Current Y offset.
  float y() {
    return offsetY;
  }
}
