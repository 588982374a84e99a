// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.asset;

public class AssetPath {
    public String path;
    public AssetPath(String path) { this.path = path; }
    public String getPath() { return path; }
}
