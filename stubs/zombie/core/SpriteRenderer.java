// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

/**
 * Holds the draw work queued on the main thread until the render thread runs it:
 * drawGeneric queues, acquireStateForRendering takes the queued frame, ringBuffer.render()
 * runs each command, postRender finishes them (render() does the three in order).
 */
public class SpriteRenderer {
    public static final SpriteRenderer instance = new SpriteRenderer();
    public static final RingBuffer ringBuffer = new RingBuffer();

    public void drawGeneric(zombie.core.textures.TextureDraw.GenericDrawer drawer) {
        var draw = new zombie.core.textures.TextureDraw();
        draw.type = zombie.core.textures.TextureDraw.Type.DrawQueued;
        draw.drawer = drawer;
        ringBuffer.queued.add(draw);
    }
    public void releaseFBORenderChunkLock() {}
    public void buildDrawBuffer(zombie.core.textures.TextureDraw[] commands, zombie.core.Styles.Style[] styles, int length) {}
    public void buildStateDrawBuffer(zombie.core.sprite.SpriteRenderState state) {}
    public void buildStateUIDrawBuffer(zombie.core.sprite.SpriteRenderState state) {}
    /** Takes the queued work for rendering when the frame is ready. */
    public boolean acquireStateForRendering(java.util.function.BooleanSupplier waitForFrame) {
        if (!waitForFrame.getAsBoolean()) return false;
        ringBuffer.next();
        return true;
    }
    public void postRender() {
        for (var draw : ringBuffer.current) if (draw.drawer != null) draw.drawer.postRender();
        ringBuffer.current.clear();
    }
    /** Render thread: runs all queued work. */
    public void render() {
        if (!acquireStateForRendering(() -> true)) return;
        ringBuffer.render();
        postRender();
    }

    public static class RingBuffer {
        public boolean restoreBoundTextures;
        final java.util.concurrent.ConcurrentLinkedQueue<zombie.core.textures.TextureDraw> queued = new java.util.concurrent.ConcurrentLinkedQueue<>();
        final java.util.ArrayList<zombie.core.textures.TextureDraw> current = new java.util.ArrayList<>();
        /** Moves the queued commands into the frame being rendered. */
        public void next() {
            zombie.core.textures.TextureDraw draw;
            while ((draw = queued.poll()) != null) current.add(draw);
        }
        public void render() {
            for (var draw : current) draw.run();
        }
    }
}
