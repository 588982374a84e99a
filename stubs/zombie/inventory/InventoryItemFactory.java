// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory;

public class InventoryItemFactory {
    public static InventoryItem CreateItem(String type) {
        var item = new InventoryItem();
        item.fullType = type;
        return item;
    }
}
