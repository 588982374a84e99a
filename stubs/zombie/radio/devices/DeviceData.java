// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.radio.devices;

public class DeviceData {
    public DeviceData() {}
    public boolean isTurnedOn;
    public boolean getIsTurnedOn() { return isTurnedOn; }
    public float deviceVolume;
    public float getDeviceVolume() { return deviceVolume; }
    public float deviceVolumeRange;
    public float getDeviceVolumeRange() { return deviceVolumeRange; }
}
