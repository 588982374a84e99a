// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.erosion.categories;

public class NatureBush extends ErosionCategory {
    private final java.util.ArrayList<zombie.erosion.obj.ErosionObj> objs = new java.util.ArrayList<>();
}
