// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

/** A chunk's render levels for one player: on-screen and dirty state. */
public class FBORenderLevels {
    public boolean onScreen = true;
    /** Invalidation flags not yet redrawn. */
    public long dirtyFlags;

    public boolean isOnScreen(int level) { return onScreen; }
    public boolean isDirty(int level, float zoom) { return dirtyFlags != 0; }
    public void invalidateAll(long flags) { dirtyFlags |= flags; }
}
