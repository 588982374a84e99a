// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

public class FBORenderChunkManager {
    public static FBORenderChunkManager instance = new FBORenderChunkManager();

    /// Frame steps of the chunk textures (hook points; no game logic).
    public void startFrame() {}
    public void submitCachesForFrame() {}
    public void freeChunk(zombie.iso.IsoChunk chunk) {}
}
