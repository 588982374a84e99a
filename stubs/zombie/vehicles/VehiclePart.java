// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

/**
 * Holds a vehicle part's data as plain public fields, and each getter returns its field unchanged;
 * nothing in this stub updates the part, so whatever sets the fields decides what the getters
 * report.
 */
public class VehiclePart implements zombie.chat.ChatElementOwner, zombie.radio.devices.WaveSignalDevice {
    public zombie.radio.devices.DeviceData deviceData;
    public zombie.radio.devices.DeviceData getDeviceData() { return deviceData; }
    public zombie.iso.IsoGridSquare square;
    public zombie.iso.IsoGridSquare getSquare() { return square; }
    public float x, y, z;
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    public zombie.vehicles.VehicleLight light;
    public zombie.vehicles.VehicleLight getLight() { return light; }
    public java.lang.String id;
    public java.lang.String getId() { return id; }
    public zombie.inventory.InventoryItem inventoryItem;
    public zombie.inventory.InventoryItem getInventoryItem() { return inventoryItem; }
    public boolean seat;
    public boolean isSeat() { return seat; }
    public int containerSeatNumber;
    public int getContainerSeatNumber() { return containerSeatNumber; }
    public zombie.vehicles.VehicleWindow window;
    public zombie.vehicles.VehicleWindow getWindow() { return window; }
    public String area;
    public String getArea() { return area; }
    public final java.util.Map<String, zombie.scripting.objects.VehicleScript.Anim> anims = new java.util.HashMap<>();
    public zombie.scripting.objects.VehicleScript.Anim getAnimById(String id) { return anims.get(id); }
    public zombie.vehicles.VehicleDoor door;
    public zombie.vehicles.VehicleDoor getDoor() { return door; }
}
