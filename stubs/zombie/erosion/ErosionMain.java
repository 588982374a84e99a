// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion;

public class ErosionMain {
    public static void LoadGridsquare(zombie.iso.IsoGridSquare square) {}
}
