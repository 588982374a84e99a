// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory;

public class ItemContainer {
    public ItemContainer() {}
    public final java.util.ArrayList<zombie.inventory.InventoryItem> items = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.inventory.InventoryItem> getItems() { return items; }
    public java.lang.String type;
    public java.lang.String getType() { return type; }
    public zombie.iso.IsoGridSquare sourceGrid;
    public zombie.iso.IsoGridSquare getSourceGrid() { return sourceGrid; }
    public boolean explored;
    public boolean isExplored() { return explored; }
    /** The first item that is the key with this id, null when none. */
    public InventoryItem haveThisKeyId(int keyId) {
        for (var item : items) if (item.keyId == keyId) return item;
        return null;
    }
}
