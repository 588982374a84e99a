/*
 * Turns a Ctrl plus right-button gesture, fed through update with the current button states and a
 * timestamp, into either a quick tap or a hold. A tap released inside the time window toggles
 * aim-down-sights when a weapon is set; for an extended gesture that has a target, it instead
 * reports that target once through context. Each call compares the button with its state on the
 * previous call, so presses and releases are found as edges. combat is true while aiming or while
 * a valid press is held, and a weapon change cancels aiming and any tap in progress.
 */
package com.melroro.pz3d;

final class CombatGesture {
    private boolean wasPressed;
    private boolean valid;
    private boolean interrupted;
    private boolean adsActive;
    private long started;
    private Object weaponItem;
    private Object contextCandidate;
    private Object contextResult;
    /** Extended gestures use the shorter tap window. */
    private boolean extendedHold;
    private long elapsed;

    void weapon(Object primary) {
        if (weaponItem == primary) return;
        weaponItem = primary;
        adsActive = false;
        // Marking interrupted keeps the current press from toggling aim-down-sights when it is
        // released.
        interrupted = true;
    }

    void update(boolean ctrlDown, boolean rightPressed, boolean comboStarted,
            long now) {
        update(ctrlDown, rightPressed, comboStarted, now, false, null);
    }

    void update(boolean ctrlDown, boolean rightPressed, boolean comboStarted,
            long now, boolean extended, Object contextTarget) {
        // Cleared on each call, so a context target is reported for exactly one update.
        contextResult = null;
        if (!ctrlDown) {
            adsActive = false;
            valid = false;
            contextCandidate = null;
        } else if (rightPressed && !wasPressed) {
            started = now;
            valid = true;
            interrupted = false;
            extendedHold = extended;
            contextCandidate = extended ? contextTarget : null;
        }
        // A combo during the press cancels the tap.
        if (ctrlDown && rightPressed && comboStarted) interrupted = true;
        if (ctrlDown && !rightPressed && wasPressed && valid) {
            // A release counts as a tap if it comes within 250,000,000 units of now after the
            // press, or 150,000,000 for extended gestures. With started at 0 and release at
            // 200,000,000, a normal press toggles but an extended one does not.
            if (!interrupted && now - started < (extendedHold
                    ? 150_000_000L : 250_000_000L)) {
                // A pending context target takes priority over toggling ADS.
                if (contextCandidate != null) {
                    contextResult = contextCandidate;
                    adsActive = false;
                } else if (weaponItem != null) {
                    adsActive = !adsActive;
                }
            }
            valid = false;
        }
        elapsed = now - started;
        wasPressed = rightPressed;
    }

    boolean combat() {
        // An extended press counts as combat only once it is interrupted or outlasts the tap
        // window, so a press that may still become a context tap is not reported as combat.
        return adsActive || (wasPressed && valid
                && (!extendedHold || interrupted
                        || elapsed >= 150_000_000L));
    }

    Object context() { return contextResult; }

    boolean ads() { return adsActive; }
}
