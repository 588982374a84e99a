// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.popman;

public class ZombiePopulationManager {
    public void addChunkToWorld(zombie.iso.IsoChunk chunk) {}
    public void removeChunkFromWorld(zombie.iso.IsoChunk chunk) {}
    public void requestSaveCell(int x, int y) {}
}
