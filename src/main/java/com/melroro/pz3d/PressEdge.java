/*
 * Returns true when pressed and enabled right after an unpressed update; disabled updates still
 * track state.
 */
package com.melroro.pz3d;

final class PressEdge {
    private boolean previous;

    boolean update(boolean enabled, boolean currentlyPressed) {
        boolean edge = enabled && currentlyPressed && !previous;
        previous = currentlyPressed;
        return edge;
    }
}
