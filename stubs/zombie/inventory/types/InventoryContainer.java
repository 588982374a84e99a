// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory.types;

public class InventoryContainer extends zombie.inventory.InventoryItem {
    public InventoryContainer() {}
    public zombie.inventory.ItemContainer inventory;
    public zombie.inventory.ItemContainer getInventory() { return inventory; }
}
