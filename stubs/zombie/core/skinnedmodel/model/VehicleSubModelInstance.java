// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class VehicleSubModelInstance extends zombie.core.skinnedmodel.model.ModelInstance {
    public zombie.vehicles.BaseVehicle.ModelInfo modelInfo;
}
