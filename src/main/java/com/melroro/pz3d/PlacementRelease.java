package com.melroro.pz3d;

/** Tracks button presses so that each button hold commits at most once while allowing retries. */
final class PlacementRelease {
  /** Observes physical button state. The next press always creates a fresh request. */
  void sample(boolean down) {
    // Only an up-to-down edge creates a request; holding the button does not.
    if (down && !wasDown) pending = true;
    wasDown = down;
    // Releasing the button re-arms the retry for the next hold.
    if (!down) taken = false;
  }

  /** Whether a press is pending or a retry is allowed during this still-down hold. */
  boolean available(boolean retryable) {
    return pending || (retryable && !taken);
  }

  /** Consumes a pending press or allows one clean retry for this physical hold. */
  boolean take(boolean retryable) {
    var safe = available(retryable);
    if (safe) {
      // Setting taken stops a second retry within the same hold until the button is released.
      pending = false;
      taken = true;
    }
    return safe;
  }

  /** Commits this physical hold and suppresses every later retry until release. */
  void consume() {
    pending = false;
    taken = true;
  }

  /** Clears all gesture state. */
  void clear() {
    wasDown = false;
    pending = false;
    taken = false;
  }

  private boolean wasDown;
  private boolean pending;
  private boolean taken;
}
