// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.Lua;

public class MapObjects {
    public static void newGridSquare(zombie.iso.IsoGridSquare square) {}
    public static void loadGridSquare(zombie.iso.IsoGridSquare square) {}
}
