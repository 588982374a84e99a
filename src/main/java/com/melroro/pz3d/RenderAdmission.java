package com.melroro.pz3d;

/**
 * Paces the game's own frames while the retained 3D view presents on its own: the render thread
 * no longer holds the main loop back, so a native frame is admitted at most once per frame-cap
 * interval and the frames between are skipped. Uncapped, or without a retained view, every frame
 * is admitted.
 */
public final class RenderAdmission {
    private static long admitted, skipped, streak, maxStreak, lastAdmitted;
    private static boolean omitted;

    /** Decides the current frame (GameWindow.renderInternal); true skips it. */
    public static boolean skip() {
        long now = System.nanoTime();
        long interval = RetainedRender.interval();
        omitted = RetainedRender.available() && interval > 0 && lastAdmitted != 0 && now - lastAdmitted < interval;
        if (omitted) {
            skipped++;
            maxStreak = Math.max(maxStreak, ++streak);
        } else {
            admitted++;
            streak = 0;
            lastAdmitted = now;
        }
        return omitted;
    }

    /** The current frame was skipped, so its render event (GameWindow.onRender) is too. */
    public static boolean omitted() {
        return omitted;
    }

    static String diagnostics() {
        return " renderAdmitted=" + admitted + " renderAdmissionSkipped=" + skipped
                + " renderAdmissionMaxStreak=" + maxStreak;
    }

    private RenderAdmission() {
    }
}
