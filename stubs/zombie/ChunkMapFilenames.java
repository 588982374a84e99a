// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class ChunkMapFilenames {
    public ChunkMapFilenames() {}
    public static final zombie.ChunkMapFilenames instance = new zombie.ChunkMapFilenames();
    /** The save file of a chunk under the cache dir. */
    public java.io.File getFilename(int wx, int wy) { return new java.io.File(ZomboidFileSystem.instance.getCacheDir(), "map_" + wx + "_" + wy + ".bin"); }
}
