// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class MapCollisionData {
    public void addChunkToWorld(zombie.iso.IsoChunk chunk) {}
    public void removeChunkFromWorld(zombie.iso.IsoChunk chunk) {}
}
