// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

public class FBORenderShadows {
    private static final FBORenderShadows instance = new FBORenderShadows();

    public static FBORenderShadows getInstance() { return instance; }

    /// Drops the frame's shadows (hook point; no game logic).
    public void clear() {}
}
