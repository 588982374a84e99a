// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

public class VehicleWindow {
    public boolean open;
    public boolean destroyed;
    public boolean isOpen() { return open; }
    public boolean isDestroyed() { return destroyed; }
}
