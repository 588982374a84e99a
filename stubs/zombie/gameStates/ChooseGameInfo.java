// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.gameStates;

public class ChooseGameInfo {
    /** Installed mods by id. */
    public static final java.util.Map<String, Mod> mods = new java.util.HashMap<>();
    public static Mod getAvailableModDetails(String id) { return mods.get(id); }
    public static class Mod {
        public Mod() {}
        public java.lang.String commonDir;
        public java.lang.String getCommonDir() { return commonDir; }
        public String name;
        public String getName() { return name; }
        public java.lang.String versionDir;
        public java.lang.String getVersionDir() { return versionDir; }
        public final java.util.ArrayList<TileDef> tileDefs = new java.util.ArrayList<>();
        public java.util.ArrayList<TileDef> getTileDefs() { return tileDefs; }
    }
    public static class TileDef {
        public String name;
    }
}
