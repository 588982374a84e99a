// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vispoly;

public class VisibilityPolygon2 {
    public void addChunkToWorld(zombie.iso.IsoChunk chunk) {}
    public static class ChunkData {
        public void removeFromWorld() {}
    }
}
