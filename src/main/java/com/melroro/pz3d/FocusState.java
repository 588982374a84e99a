/*
 * Tracks whether the focus overlay is open: manual reports the flag, and update toggles it on a
 * fresh Tab press while the menu is visible.
 */
package com.melroro.pz3d;

final class FocusState {
    private boolean overlayOpen;

    boolean manual() {
        return overlayOpen;
    }

    void openOverlay() {
        overlayOpen = true;
    }

    void closeOverlay() {
        overlayOpen = false;
    }

    void reset() {
        closeOverlay();
    }

    /**
     * Toggles the overlay on a fresh press when allowed; returns false for a
     * fresh press that leaves the overlay closed.
     */
    boolean update(boolean tabPressed,
                   boolean tabWasPressed,
                   boolean menuVisible) {
        if (tabPressed && !tabWasPressed && menuVisible) {
            if (overlayOpen) {
                closeOverlay();
            } else {
                openOverlay();
            }
        }
        // Example: with the overlay open and the menu visible, a fresh press closes it, so all
        // three terms are false and the result is false; with tabWasPressed true the result is
        // always true.
        return overlayOpen || !tabPressed || tabWasPressed;
    }

    static boolean tabEdge(boolean pressed,
                           boolean wasPressed,
                           boolean shiftPressed,
                           boolean menuVisible) {
        return menuVisible && pressed && !wasPressed && !shiftPressed;
    }
}
