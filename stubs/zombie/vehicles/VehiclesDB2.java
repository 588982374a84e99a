// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

public class VehiclesDB2 {
    public VehiclesDB2() {}
    public static final zombie.vehicles.VehiclesDB2 instance = new zombie.vehicles.VehiclesDB2();
    public void addVehicle(zombie.vehicles.BaseVehicle a0) {}
}
