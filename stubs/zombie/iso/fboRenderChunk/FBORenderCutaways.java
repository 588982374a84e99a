// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

import java.util.HashSet;

import zombie.iso.BuildingDef;
import zombie.iso.IsoGridSquare;

/** Which walls and buildings the iso view cuts away. */
public class FBORenderCutaways {
    private static final FBORenderCutaways instance = new FBORenderCutaways();
    public final HashSet<BuildingDef> collapsedBuildings = new HashSet<>();

    public static FBORenderCutaways getInstance() { return instance; }
    public boolean isBuildingCollapsed(BuildingDef building) { return collapsedBuildings.contains(building); }

    /// Cutaway steps the host loop calls (hook points; no game logic).
    public void squareChanged(IsoGridSquare square) {}
    public void checkExteriorWalls() {}
    public void checkSlopedSurfaces() {}
    public void doCutawayVisitSquares() {}
    public boolean checkOccludedRooms() { return false; }

    /** A chunk's per-level cutaway data. */
    public static class ChunkLevelsData {
        /// Hook point; no game logic.
        public void removeFromWorld() {}
    }
}
