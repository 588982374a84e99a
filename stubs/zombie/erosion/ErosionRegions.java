// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion;

public class ErosionRegions {
    public static final java.util.ArrayList<Region> regions = new java.util.ArrayList<>();
    public static class Region {
        public final java.util.ArrayList<zombie.erosion.categories.ErosionCategory> categories = new java.util.ArrayList<>();
    }
}
