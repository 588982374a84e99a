// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion.obj;

public class ErosionObjSprites {
    /** Sprite name to its entry. */
    final java.util.Map<String, Entry> revLookup = new java.util.HashMap<>();
    public record Entry(int section, int stage, int season) {}
}
