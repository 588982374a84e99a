// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

/** The map's metadata: buildings, lot directories and the valid chunk range. */
public class IsoMetaGrid {
    public final ArrayList<BuildingDef> buildings = new ArrayList<>();
    public final ArrayList<String> lotDirectories = new ArrayList<>();
    /** Valid chunk range (inclusive). */
    public int minChunkX, minChunkY, maxChunkX = Integer.MAX_VALUE, maxChunkY = Integer.MAX_VALUE;

    public boolean isValidChunk(int wx, int wy) {
        return wx >= minChunkX && wy >= minChunkY && wx <= maxChunkX && wy <= maxChunkY;
    }

    /** Adds the buildings whose bounds overlap the rectangle. */
    public void getBuildingsIntersecting(int x, int y, int w, int h, ArrayList<BuildingDef> out) {
        for (BuildingDef building : buildings)
            if (building.x < x + w && building.x2 > x && building.y < y + h && building.y2 > y) out.add(building);
    }

    /** A fresh list of the lot directories the map loads from. */
    public ArrayList<String> getLotDirectories() { return new ArrayList<>(lotDirectories); }
}
