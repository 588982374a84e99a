// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.fboRenderChunk;

import java.util.HashSet;

import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.areas.IsoBuilding;

/** The iso renderer of the cell. */
public class FBORenderCell {
    public static FBORenderCell instance = new FBORenderCell();
    /** Buildings drawn blacked out (unexplored). */
    public final HashSet<IsoBuilding> blackedOutBuildings = new HashSet<>();

    public boolean isBlackedOutBuildingSquare(IsoGridSquare square) {
        return square.getBuilding() != null && blackedOutBuildings.contains(square.getBuilding());
    }

    /// Render steps the host loop calls (hook points; no game logic).
    public void callBeforeWorldRender() {}
    public void prepareChunksForUpdating() {}
    public void updateChunkLighting() {}
    public boolean hasAnyDirtyChunkTextures() { return false; }
    public void performRenderTiles() { renderTilesInternal(); }
    public void renderTilesInternal() {}

    /** Draws a chunk's levels, which leaves them clean. */
    public void renderOneChunk(IsoChunk chunk) {
        for (FBORenderLevels levels : chunk.renderLevels) levels.dirtyFlags = 0;
    }
}
