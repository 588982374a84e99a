// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

/** Prepares an item's model for drawing. */
public class ItemModelRenderer {
    /** Items that have a model. */
    public static final java.util.Set<zombie.inventory.InventoryItem> itemsWithModel = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private Model model;
    private final org.joml.Matrix4f transform = new org.joml.Matrix4f();
    private final java.util.ArrayList<WeaponPartParams> weaponParts = new java.util.ArrayList<>();
    private float tintR = 1, tintG = 1, tintB = 1;
    public final org.joml.Vector3f angle = new org.joml.Vector3f();
    public static boolean itemHasModel(zombie.inventory.InventoryItem item) { return itemsWithModel.contains(item); }
    /**
     * Only itemsWithModel decides the result in this stub: it gives Ready or NoModel, never
     * Loading or Failed, and ignores every other argument.
     */
    public RenderStatus renderMain(zombie.inventory.InventoryItem item, zombie.iso.IsoGridSquare square, zombie.iso.IsoGridSquare renderSquare, float x, float y, float z, float flipAngle, float scale, boolean test) {
        return itemHasModel(item) ? RenderStatus.Ready : RenderStatus.NoModel;
    }
    public void reset() {
        model = null;
        weaponParts.clear();
    }
    public enum RenderStatus { NoModel, Failed, Loading, Ready }
    private static class WeaponPartParams {
        Model model;
        final org.joml.Matrix4f transform = new org.joml.Matrix4f();
    }
}
