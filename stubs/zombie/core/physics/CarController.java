// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.physics;

public class CarController {
    public zombie.vehicles.BaseVehicle vehicleObject;
    public final ClientControls clientControls = new ClientControls();
    public CarController(zombie.vehicles.BaseVehicle vehicle) { vehicleObject = vehicle; }
    /** Update step the host calls; the mod hooks it. */
    public void update() {}
    public static class ClientControls {
        public float steering;
        public boolean forward;
        public boolean backward;
        public boolean brake;
        public boolean shift;
        public long forceBrake;
        public boolean wasUsingParkingBrakes;
    }
}
