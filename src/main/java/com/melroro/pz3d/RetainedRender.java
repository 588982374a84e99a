/*
 * Keeps a retained world view on screen between native frames and paces how often it is redrawn.
 * Producers hand in views through accept, which adopts them at once, or through prepare, which
 * parks one as pending until it reports prepared. begin promotes or drops views, records the
 * accept counter and sleeps toward a fixed-cadence deadline. end then redraws the adopted view
 * plus the UI and presents it, but only when no view was accepted in between. A shared generation
 * counter, bumped by enter, leave and perspectiveChanged, makes every older view stale, and each
 * held view carries one lease reference that is released when it is replaced or cleared.
 */
package com.melroro.pz3d;

import java.util.concurrent.locks.LockSupport;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjglx.opengl.Display;

import zombie.core.PerformanceSettings;
import zombie.core.opengl.RenderThread;
import zombie.ui.UIManager;

/**
 * Owns retained-render sequencing, swap pacing and fixed-cadence presentation.
 */
public final class RetainedRender {
    /**
     * A redrawable frame; it is used only while its generation matches the current counter, and
     * its destination orders views so older ones are refused.
     */
    interface View {
        long generation();

        FrameLease lease();

        void draw(boolean advance);

        default long destination() {
            return 0;
        }

        default boolean prepared() {
            return true;
        }
    }

    /**
     * Starts at 1 and only grows; a view stamped with an older value is treated as stale by
     * available, accept, prepare and begin.
     */
    private static volatile long generation = 1;
    private static View adopted;
    /**
     * View from prepare holding the caller's lease reference; it is drawn only after
     * promotePending adopts it.
     */
    private static View pending;
    /**
     * Destination of the last prepared view; accept and prepare refuse anything lower, and clear
     * resets it to 0.
     */
    private static long minDestination;
    /**
     * Incremented per accepted view; end compares it with the value begin recorded and skips its
     * redraw when a native view arrived in the same frame.
     */
    private static long acceptCount;
    private static long acceptSnapshot;
    private static long lastInterval;
    /**
     * Next presentation time on the System.nanoTime clock, or 0 for no schedule, in which case the
     * next deadline is counted from now.
     */
    private static volatile long deadline;
    private static volatile long independentFrames;
    /**
     * True while the UI FBO override from enter is in force, so leave restores savedUiFbo once
     * only.
     */
    private static boolean overridingUiFbo;
    private static boolean savedUiFbo;

    static long generation() {
        return generation;
    }

    static void perspectiveChanged() {
        generation++;
        deadline = 0;
    }

    static void enter() {
        generation++;
        deadline = 0;
        // The flag is saved before being forced on, so leave can put back the value that was in
        // effect before enter.
        savedUiFbo = UIManager.useUiFbo;
        overridingUiFbo = true;
        UIManager.useUiFbo = true;
    }

    static void leave() {
        generation++;
        if (overridingUiFbo) {
            UIManager.useUiFbo = savedUiFbo;
            overridingUiFbo = false;
        }
        // Queued onto the render context rather than run on the calling thread; adopted and
        // pending are plain static fields with no locking.
        RenderThread.invokeOnRenderContext(
                RetainedRender::clear
        );
    }

    /**
     * Drops both held views and resets the renderers, layers and pacing state tied to the retained
     * path.
     */
    private static void clear() {
        FarWorldBridge.resetGL();
        WorldAtmosphere.reset();
        RainRenderer.reset();
        LightningRenderer.reset();
        if (adopted != null) {
            adopted.lease().release();
            adopted = null;
        }
        releasePending();
        minDestination = 0;
        LightingExperiment.leave();
        ShadowMap.cancelPending();
        PointShadows.cancelPending();
        Renderer.releaseOutput();
        UiLayer.clear();
        DeviceCaptionLayer.clear();
        VehicleRenderer.clear();
        deadline = 0;
    }

    /**
     * True when a current-generation view can be drawn: either the adopted one, or a pending one
     * that is already prepared and will be promoted by promotePending.
     */
    public static boolean available() {
        return Main.active()
                && !Main.failed()
                && ((adopted != null
                && adopted.generation() == generation)
                || (pending != null
                && pending.generation() == generation
                && pending.prepared()));
    }

    /**
     * The caller keeps its lease reference, since adopt retains its own. A view at the pending
     * destination that is not yet prepared loses to the pending one, while a view at or beyond the
     * pending destination replaces it.
     */
    static boolean accept(View view) {
        if (view.generation() != generation
                || view.destination() < minDestination) {
            return false;
        }
        if (pending != null
                && view.destination() == minDestination
                && !view.prepared()
        ) {
            return false;
        }
        // Counted before adoption so that end, seeing acceptSnapshot differ, leaves this frame to
        // the native path.
        acceptCount++;
        if (pending != null && view.destination()
                >= pending.destination()) {
            releasePending();
            WorldFastTrack.phase(
                    "view_native_adopted"
            );
        }
        adopt(view);
        return true;
    }

    /**
     * Retains the new lease before releasing the old one, and does nothing when the same view is
     * adopted again, so a repeat never changes its count.
     */
    private static void adopt(View view) {
        if (adopted != view) {
            view.lease().retain();
            View old = adopted;
            adopted = view;
            if (old != null) {
                old.lease().release();
            }
        }
    }

    /**
     * Takes over the caller's lease reference: it is released here when the view is refused, or
     * later by releasePending, or by promotePending after adoption.
     */
    static void prepare(View view) {
        if (!Main.active()
                || Main.failed()
                || view.generation() != generation
                || view.destination() < minDestination) {
            view.lease().release();
            return;
        }
        releasePending();
        // Raising minDestination here makes accept refuse any view older than the one now pending.
        minDestination = view.destination();
        pending = view;
    }

    private static void releasePending() {
        if (pending != null) {
            pending.lease().release();
            pending = null;
        }
    }

    private static void promotePending() {
        if (pending == null) {
            return;
        }
        if (!Main.active()
                || Main.failed()
                || pending.generation() != generation) {
            releasePending();
            return;
        }
        if (pending.prepared()) {
            View view = pending;
            pending = null;
            adopt(view);
            // adopt took its own reference, so the one inherited from prepare is dropped, leaving
            // exactly one per held view.
            view.lease().release();
            WorldFastTrack.phase(
                    "view_detached_adopted"
            );
        }
    }

    public static void begin() {
        if (!Main.active() || Main.failed()) {
            // When inactive or failed, everything held is cleared, but only if something is held.
            if (adopted != null || pending != null) {
                clear();
            }
        } else if (adopted != null
                && adopted.generation() != generation
        ) {
            adopted.lease().release();
            adopted = null;
        }
        promotePending();
        // Recorded after promotion; any accept between here and end tells end to skip its redraw.
        acceptSnapshot = acceptCount;
        if (!available()) {
            return;
        }

        long interval = interval();
        if (interval != lastInterval) {
            lastInterval = interval;
            deadline = 0;
        }
        if (interval == 0) {
            deadline = 0;
            return;
        }
        long scheduled = deadline;
        long now = System.nanoTime();
        long wait = scheduled - now;
        // Waits only when the deadline lies within one interval ahead; a larger gap is not slept,
        // and deadline then restarts the schedule from now.
        long sleep = wait > 0
                && wait <= interval
                ? Telemetry.start()
                : 0L;
        while (wait > 0
                && wait <= interval
                && !Thread.currentThread()
                .isInterrupted()) {
            // parkNanos may return early, so the remaining wait is recomputed on each pass.
            LockSupport.parkNanos(wait);
            now = System.nanoTime();
            wait = scheduled - now;
        }
        Telemetry.time(
                Telemetry.Stage.RENDER_PACE,
                sleep
        );
        if (Telemetry.enabled
                && scheduled != 0) {
            Telemetry.sample(
                    Telemetry
                            .Stage.RENDER_WAKE_LATE,
                    Math.max(0, now - scheduled),
                    now
            );
        }
        deadline = deadline(now, scheduled, interval);
    }

    /**
     * Nanoseconds per frame, rounded; a lock of 60 gives 16,666,667. A lock of 0 or less is
     * clamped to 1 fps, and an uncapped framerate returns 0, which turns pacing off.
     */
    static long interval() {
        return PerformanceSettings.instance.isFramerateUncapped()
                ? 0L
                : Math.round(
                1_000_000_000.0
                        / Math.max(
                        1,
                        PerformanceSettings.getLockFPS()
                )
        );
    }

    /**
     * Keeps a steady cadence when the wake lands within one interval after the scheduled time, and
     * otherwise restarts from now. With interval 16,666,667 and scheduled 100,000,000, a now of
     * 101,000,000 gives 116,666,667, while a now of 120,000,000 is more than an interval late and
     * gives 136,666,667. A scheduled value of 0, or a now before it, also restarts from now.
     */
    static long deadline(
            long now,
            long scheduled,
            long interval
    ) {
        return scheduled != 0
                && now - scheduled >= 0
                && now - scheduled < interval
                ? scheduled + interval
                : now + interval;
    }

    /**
     * Presents only when no view was accepted since begin; a zero-sized framebuffer gets window
     * message processing instead of a draw.
     */
    public static void end() {
        if (!available()
                || acceptSnapshot != acceptCount) {
            return;
        }
        if (Display.getFramebufferWidth() >= 1
                && Display.getFramebufferHeight() >= 1) {
            repeat(
                    () -> Display.update(true)
            );
        } else {
            Display.processMessages();
        }
    }

    /**
     * Redraws the adopted view without advancing it, draws the UI layer into the default
     * framebuffer and then calls present. Returns false without presenting when no view qualifies,
     * an accept happened since begin, or the UI layer is not ready. Any throwable marks the mod
     * failed and clears all state.
     */
    static boolean repeat(Runnable present) {
        promotePending();
        if (!available()
                || acceptSnapshot != acceptCount) {
            return false;
        }
        try {
            // The caller's read and draw bindings are saved and restored in finally, so they
            // survive an early return and an exception alike.
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                GL30.glBindFramebuffer(
                        GL30.GL_FRAMEBUFFER,
                        0
                );
                // adopted is non-null here: a prepared pending view has just been adopted, and
                // otherwise available required an adopted view.
                adopted.draw(false);
                if (!UiLayer.ready()) {
                    return false;
                }
                UiLayer.draw();
            } finally {
                GL30.glBindFramebuffer(
                        GL30.GL_READ_FRAMEBUFFER,
                        read
                );
                GL30.glBindFramebuffer(
                        GL30.GL_DRAW_FRAMEBUFFER,
                        draw
                );
            }
            present.run();
            // Counts frames presented by this path rather than by native rendering; reported by
            // diagnostics.
            independentFrames++;
            return true;
        } catch (Throwable t) {
            Main.fail(
                    "retained render",
                    t
            );
            clear();
            return false;
        }
    }

    static String diagnostics() {
        return "independentFrames=" + independentFrames
                + " nativeFrameRetire="
                + FrameLease.pending();
    }

    private RetainedRender() {
    }
}
