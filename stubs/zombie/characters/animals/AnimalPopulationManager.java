// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.animals;

public class AnimalPopulationManager {
    public void removeChunkFromWorld(zombie.iso.IsoChunk chunk) {}
}
