// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.opengl;

/**
 * The render thread's calls. invokeOnRenderContext runs at once on the render thread (or when
 * none is set); from another thread it waits until the render thread runs runQueued().
 */
public class RenderThread {
    public static volatile Thread renderThread;
    private static final java.util.concurrent.ConcurrentLinkedQueue<Runnable> queue = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public static void invokeOnRenderContext(Runnable work) {
        if (renderThread == null || Thread.currentThread() == renderThread) { work.run(); return; }
        var task = new java.util.concurrent.FutureTask<Void>(work, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }
    public static void queueInvokeOnRenderContext(Runnable work) { queue.add(work); }
    /** Render thread: runs the queued invokes. */
    public static void runQueued() {
        Runnable work;
        while ((work = queue.poll()) != null) work.run();
    }
    /** Whether the render thread should wait for the next state. */
    public static boolean waitForRenderStateCallback() { return false; }
    /** One lock-step render step: runs the queued invokes (the host then renders the frame's state). */
    public static void lockStepRenderStep() {
        runQueued();
    }
}
