// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();
    public String cacheDir = System.getProperty("user.home") + "/Zomboid";
    public java.io.File mediaDir = new java.io.File("media");
    public final java.util.List<String> modIDs = new java.util.ArrayList<>();
    /** Mod id to its directory. */
    public final java.util.Map<String, String> modDirs = new java.util.HashMap<>();
    public String versionDirName = "42";

    public String getCacheDir() { return cacheDir; }
    public java.util.List<String> getModIDs() { return modIDs; }
    /** Adds the mods of the list that exist here, in order. */
    public void loadModsAux(java.util.List<String> mods, java.util.ArrayList<String> out) {
        for (String mod : mods) if (modDirs.containsKey(mod) && !out.contains(mod)) out.add(mod);
    }
    public java.io.File getMediaFile(String path) { return new java.io.File(mediaDir, path); }
    /** Absolute path of a game file, an active mod's file first; null when it does not exist. */
    public String getAbsolutePath(String path) {
        for (String mod : modIDs) {
            var modFile = new java.io.File(modDirs.getOrDefault(mod, ""), path);
            if (modDirs.containsKey(mod) && modFile.exists()) return modFile.getAbsolutePath();
        }
        var file = new java.io.File(path);
        return file.exists() ? file.getAbsolutePath() : null;
    }
    /** The absolute path of a game file, or the path itself when it does not exist. */
    public String getString(String path) {
        var absolute = getAbsolutePath(path);
        return absolute != null ? absolute : path;
    }
    public String getModVersionDirName(java.nio.file.Path modDir) { return versionDirName; }
}
