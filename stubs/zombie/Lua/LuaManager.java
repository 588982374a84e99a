// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.Lua;

public class LuaManager {
    public static se.krka.kahlua.j2se.J2SEPlatform platform = se.krka.kahlua.j2se.J2SEPlatform.getInstance();
    public static se.krka.kahlua.vm.KahluaTable env = platform.newTable();
    public static LuaJavaClassExposer exposer = new LuaJavaClassExposer();
    /** Lua files the mod asked to run, in order (no Lua VM here). */
    public static final java.util.List<String> ranFiles = new java.util.ArrayList<>();

    public static void RunLua(String file) { ranFiles.add(file); }
    /** Loads the Lua files of a directory; the mod hooks its exit. */
    public static void LoadDirBase(String directory, boolean added) {}

    /** The game's Lua global functions. */
    public static class GlobalObject {
        public static boolean isShiftKeyDown() {
            return zombie.input.GameKeyboard.isKeyDown(42) || zombie.input.GameKeyboard.isKeyDown(54);
        }
        public static float screenToIsoX(int player, float x, float y, float z) { return 0; }
        public static float screenToIsoY(int player, float x, float y, float z) { return 0; }
        public static void renderIsoRect(float x, float y, float z, float radius, float r, float g, float b, float a, int thickness) {}
        public static void renderIsoCircle(float x, float y, float z, float radius, float r, float g, float b, float a, int thickness) {}
        public static void renderIsoLine(float x, float y, float z, float x2, float y2, float z2, float r, float g, float b, float a, int thickness) {}
        public static void Render3DItem(zombie.inventory.InventoryItem item, zombie.iso.IsoGridSquare square, float x, float y, float z, float scale) {}
    }
}
