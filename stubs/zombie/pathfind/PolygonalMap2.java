// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.pathfind;

public class PolygonalMap2 {
    public void removeChunkFromWorld(zombie.iso.IsoChunk chunk) {}
}
