// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

public class FBORenderItems {
    private static final FBORenderItems instance = new FBORenderItems();

    public static FBORenderItems getInstance() { return instance; }

    /// Frame step (hook point; no game logic).
    public void update() {}
}
