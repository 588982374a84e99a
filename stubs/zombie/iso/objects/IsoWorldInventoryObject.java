// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.inventory.InventoryItem;

/** An item lying on a square; its position is within the square (0..1) plus height. */
public class IsoWorldInventoryObject extends zombie.iso.IsoObject {
    public InventoryItem item;
    public float xoff, yoff, zoff;
    public boolean removeProcess;

    public InventoryItem getItem() { return item; }
    public float getWorldPosX() { return getX() + xoff; }
    public float getWorldPosY() { return getY() + yoff; }
    public float getWorldPosZ() { return getZ() + zoff; }
}
