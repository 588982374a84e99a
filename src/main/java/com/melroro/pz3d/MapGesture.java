/*
 * Turns per-frame samples of the left button into a press, hold, release or cancel action, or
 * null. A press starts only on the frame the left button goes down while newPressed is true. After
 * that, each frame gives hold while the button stays down and release on the first frame it is up.
 * A reset gives cancel only when a press is active.
 */
package com.melroro.pz3d;

final class MapGesture {
    /**
     * previousPressed is updated on every call, including a reset, so a press must come from a
     * fresh button-down edge.
     */
    private boolean previousPressed, pressLatched;

    String update(boolean newPressed, boolean leftPressed, boolean reset) {
        String action = null;
        if (reset) {
            if (pressLatched) action = "cancel";
            pressLatched = false;
        } else if (leftPressed && !previousPressed && newPressed) {
            pressLatched = true;
            action = "press";
        } else if (pressLatched) {
            action = leftPressed ? "hold" : "release";
            if (!leftPressed) pressLatched = false;
        }
        previousPressed = leftPressed;
        return action;
    }
}
