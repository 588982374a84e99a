// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class TileOverlays {
    public static TileOverlays instance = new TileOverlays();

    /// Picks the overlay sprite of a tile (hook point; no game logic).
    public void updateTileOverlaySprite(IsoObject object) {}
}
