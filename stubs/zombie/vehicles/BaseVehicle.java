// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

/**
 * Keeps vehicle state in public fields, with seating held in the passengers array. Lifecycle,
 * physics and lighting methods such as update, repair, updateLights, tryStartEngine and
 * permanentlyRemove have empty bodies in this stub, whereas the game's versions change the
 * vehicle.
 */
public class BaseVehicle extends zombie.iso.IsoMovingObject {
    public BaseVehicle() {}
    /** Characters by seat (seat 0 drives). */
    public final zombie.characters.IsoPlayer[] passengers = new zombie.characters.IsoPlayer[8];
    public final java.util.ArrayList<VehiclePart> parts = new java.util.ArrayList<>();
    public final java.util.ArrayList<VehiclePart> lights = new java.util.ArrayList<>();
    public final org.joml.Vector3f linearVelocity = new org.joml.Vector3f();
    /** Update step the host calls; the mod hooks it. */
    public void update() {}
    public void fixLightbarModelLighting(zombie.iso.IsoLightSource a0, org.joml.Vector3f a1) {}
    /** The seat position of the vehicle's script (null without a script or seat). */
    public zombie.scripting.objects.VehicleScript.Position getPassengerPosition(int seat, java.lang.String id) {
        return script == null || seat < 0 || seat >= script.getPassengerCount() ? null : script.getPassenger(seat).positions.get(id);
    }
    public int getSeat(zombie.characters.IsoGameCharacter character) {
        for (int i = 0; i < passengers.length; i++) if (character != null && passengers[i] == character) return i;
        return -1;
    }
    public zombie.scripting.objects.VehicleScript script;
    public zombie.scripting.objects.VehicleScript getScript() { return script; }
    public int maxPassengers;
    public int getMaxPassengers() { return maxPassengers; }
    /**
     * Always false in this stub, while the game reports whether the seat's part has an item
     * installed.
     */
    public boolean isSeatInstalled(int a0) { return false; }
    public java.lang.String scriptName;
    public java.lang.String getScriptName() { return scriptName; }
    public boolean atRest;
    public boolean isAtRest() { return atRest; }
    /**
     * Returns null and leaves the vector untouched in this stub, whereas the game fills it with
     * the seat position from the vehicle script.
     */
    public org.joml.Vector3f getPassengerLocalPos(int a0, org.joml.Vector3f a1) { return null; }
    public boolean isDriver(zombie.characters.IsoGameCharacter character) { return character != null && passengers[0] == character; }
    public int getLightCount() { return lights.size(); }
    public VehiclePart getLightByIndex(int index) { return lights.get(index); }
    public boolean stoplightsOn;
    public boolean getStoplightsOn() { return stoplightsOn; }
    public zombie.vehicles.LightbarLightsMode lightbarLightsMode = new zombie.vehicles.LightbarLightsMode();
    public zombie.vehicles.LightbarLightsMode getLightbarLightsModeObject() { return lightbarLightsMode; }
    public boolean lightbar;
    public boolean hasLightbar() { return lightbar; }
    public zombie.characters.IsoPlayer getCharacter(int seat) { return seat >= 0 && seat < passengers.length ? passengers[seat] : null; }
    public VehiclePart getPartById(String id) {
        for (var part : parts) if (id != null && id.equals(part.getId())) return part;
        return null;
    }
    public final org.joml.Matrix4f renderTransform = new org.joml.Matrix4f();
    public final java.util.ArrayList<ModelInfo> models = new java.util.ArrayList<>();
    public float batteryCharge;
    public float getBatteryCharge() { return batteryCharge; }
    public final zombie.core.physics.Transform jniTransform = new zombie.core.physics.Transform();
    public org.joml.Vector3f getLinearVelocity(org.joml.Vector3f out) { return out.set(linearVelocity); }
    public boolean physicsActive;
    public boolean isPhysicsActive() { return physicsActive; }
    public zombie.vehicles.VehiclePart getPassengerDoor(int a0) { return null; }
    public void updateLights() {}
    public zombie.pathfind.VehiclePoly poly;
    public zombie.pathfind.VehiclePoly getPoly() { return poly; }
    public boolean isSeatOccupied(int seat) { return getCharacter(seat) != null; }
    /**
     * Always false here, whereas the game allows the seat switches that the vehicle script lists.
     */
    public boolean canSwitchSeat(int a0, int a1) { return false; }
    public final java.util.ArrayList<zombie.characters.animals.IsoAnimal> animals = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.characters.animals.IsoAnimal> getAnimals() { return animals; }
    public java.lang.Object vehicleTowing;
    public java.lang.Object getVehicleTowing() { return vehicleTowing; }
    public java.lang.Object vehicleTowedBy;
    public java.lang.Object getVehicleTowedBy() { return vehicleTowedBy; }
    public BaseVehicle(zombie.iso.IsoCell a0) {}
    public void setScriptName(java.lang.String value) { this.scriptName = value; }
    /** Takes the script named by scriptName. */
    public void setScript() { script = zombie.scripting.ScriptManager.instance.getVehicle(scriptName); }
    public void setX(float value) { this.x = value; }
    public void setY(float value) { this.y = value; }
    public void setDir(zombie.iso.IsoDirections value) { this.dir = value; }
    public final org.joml.Quaternionf savedRot = new org.joml.Quaternionf();
    public zombie.iso.IsoChunk chunk;
    public void setGeneralPartCondition(float a0, float a1) {}
    public void repair() {}
    public boolean locked;
    public void setLocked(boolean value) { this.locked = value; }
    public boolean alarmed;
    public void setAlarmed(boolean value) { this.alarmed = value; }
    public float rust;
    public void setRust(float value) { this.rust = value; }
    public int getPartCount() { return parts.size(); }
    public VehiclePart getPartByIndex(int index) { return parts.get(index); }
    /** Seats the player; false when the seat is taken. */
    public boolean enter(int seat, zombie.characters.IsoPlayer player) {
        if (isSeatOccupied(seat)) return false;
        passengers[seat] = player;
        player.vehicle = this;
        return true;
    }
    public void permanentlyRemove() {}
    public void exit(zombie.characters.IsoPlayer player) {
        int seat = getSeat(player);
        if (seat >= 0) passengers[seat] = null;
        if (player.vehicle == this) player.vehicle = null;
    }
    public void setCharacterPosition(zombie.characters.IsoPlayer a0, int a1, java.lang.String a2) {}
    public void transmitCharacterPosition(int a0, java.lang.String a1) {}
    public void playPassengerAnim(int a0, java.lang.String a1) {}
    public zombie.vehicles.BaseVehicle.engineStateTypes engineState;
    public zombie.vehicles.BaseVehicle.engineStateTypes getEngineState() { return engineState; }
    public void tryStartEngine(boolean a0) {}
    public int keyId = -1;
    public int getKeyId() { return keyId; }
    public boolean engineRunning;
    public boolean isEngineRunning() { return engineRunning; }
    public zombie.characters.IsoPlayer getDriver() { return passengers[0]; }
    public static class ModelInfo {
        public zombie.vehicles.VehiclePart part;
        public zombie.core.skinnedmodel.model.ModelInstance modelInstance;
        public org.joml.Matrix4f renderTransform;
        public zombie.scripting.objects.ModelScript modelScript;
    }
    public static enum engineStateTypes {
        Idle;
    }
}
