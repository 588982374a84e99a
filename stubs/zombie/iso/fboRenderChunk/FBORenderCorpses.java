// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

public class FBORenderCorpses {
    private static final FBORenderCorpses instance = new FBORenderCorpses();

    public static FBORenderCorpses getInstance() { return instance; }

    /// Frame step (hook point; no game logic).
    public void update() {}
}
