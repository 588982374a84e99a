// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.tileDepth;

public class TileGeometryManager {
    public static final TileGeometryManager instance = new TileGeometryManager();
    public final java.util.ArrayList<String> modIDs = new java.util.ArrayList<>();
    /** Geometry by "mod/tilesheet/col/row". */
    public final java.util.Map<String, java.util.List<TileGeometryFile.Geometry>> geometry = new java.util.HashMap<>();
    public static TileGeometryManager getInstance() { return instance; }
    public java.util.ArrayList<String> getModIDs() { return modIDs; }
    public java.util.List<TileGeometryFile.Geometry> getGeometry(String modID, String tilesheet, int col, int row) {
        return geometry.computeIfAbsent(modID + "/" + tilesheet + "/" + col + "/" + row, _ -> new java.util.ArrayList<>());
    }
    public void init() {}
}
