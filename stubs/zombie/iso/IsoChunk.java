// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.fboRenderChunk.FBORenderLevels;
import zombie.vehicles.BaseVehicle;

public class IsoChunk {
    /** World chunk position (tiles / 8). */
    public int wx, wy;
    public boolean loaded;
    public int minLevel, maxLevel;
    public final ArrayList<IsoGridSquare> squares = new ArrayList<>();
    public final ArrayList<BaseVehicle> vehicles = new ArrayList<>();
    public boolean[] lightingNeverDone = new boolean[4];
    public final FBORenderLevels[] renderLevels = {new FBORenderLevels(), new FBORenderLevels(), new FBORenderLevels(), new FBORenderLevels()};

    public FBORenderLevels getRenderLevels(int playerIndex) { return renderLevels[playerIndex]; }
    public int getMinLevel() { return minLevel; }
    public int getMaxLevel() { return maxLevel; }

    /** Adds the objects of the chunk's squares to the world. */
    public void doLoadGridsquare() {
        for (IsoGridSquare square : squares) {
            for (IsoObject object : square.getObjects()) object.addToWorld();
            for (IsoMovingObject object : square.getMovingObjects()) object.addToWorld();
        }
    }

    /** Takes the chunk's objects and vehicles out of the world. */
    public void removeFromWorld() {
        for (IsoGridSquare square : squares) {
            for (IsoMovingObject object : square.getMovingObjects()) object.removeFromWorld();
            for (IsoMovingObject object : square.getStaticMovingObjects()) object.removeFromWorld();
            for (IsoObject object : square.getObjects()) object.removeFromWorldToMeta();
        }
        for (BaseVehicle vehicle : vehicles) vehicle.removeFromWorld();
        loaded = false;
    }

    /// Load steps the host calls (hook points; no game logic).
    public void loadInMainThread() {}
    public void randomizeBuildingsEtc() {}
    public void checkAdjacentChunks() {}
    public void disconnectFromAdjacentChunks() {}
    public void invalidateRenderChunkLevel(int level, long flags) { invalidateRenderChunkLevels(flags); }
    public void invalidateRenderChunkLevels(long flags) { for (FBORenderLevels levels : renderLevels) levels.invalidateAll(flags); }
}
