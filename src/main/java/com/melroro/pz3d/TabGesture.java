/*
 * Tells a short click from a long press: a fresh press while hovering starts timing, holding for
 * at least HOLD (250 ms) sets the long-press flag that holding() reports, and a release before
 * HOLD returns true once. Leaving hover cancels the press.
 */
package com.melroro.pz3d;

final class TabGesture {
    static final long HOLD = 250_000_000L;
    private boolean wasDown, pending, longPress; private long started;

    boolean update(boolean hovering, boolean down, long nanos) {
        boolean click = false;
        if (!hovering) { pending = false; longPress = false; }
        else if (down && !wasDown) { pending = true; longPress = false; started = nanos; }
        else if (pending) {
            if (down && nanos - started >= HOLD) longPress = true;
            else if (!down) {
                click = !longPress && nanos - started < HOLD;
                pending = false; longPress = false;
            }
        }
        wasDown = down;
        return click;
    }
    boolean holding() { return longPress; }
}
