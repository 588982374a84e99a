// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

public class VehicleDoor {
    public boolean locked;
    public void setLocked(boolean value) { this.locked = value; }
}
