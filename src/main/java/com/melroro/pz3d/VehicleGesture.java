/*
 * Remembers the previous down state and whether a gesture is in progress, and returns at most one
 * event per update.
 */
package com.melroro.pz3d;

/** Turns a held input into press, release and cancel events. */
final class VehicleGesture {
    private boolean lastDown;
    private boolean gestureActive;

    /**
     * Press needs a rising edge while sourceAllowed is true. Release and cancel fire only for an
     * active gesture, and hardReset takes priority. Down, down, up gives "press", null, "release".
     */
    String update(boolean sourceAllowed, boolean down, boolean hardReset, long nanos) {
        String event = null;
        if (hardReset) {
            if (gestureActive) event = "cancel";
            gestureActive = false;
        } else if (down && !lastDown && sourceAllowed) {
            gestureActive = true;
            event = "press";
        } else if (gestureActive && !down) {
            gestureActive = false;
            event = "release";
        }
        lastDown = down;
        return event;
    }
}
