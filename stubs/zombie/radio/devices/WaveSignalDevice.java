// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.radio.devices;

public class WaveSignalDevice {
    public WaveSignalDevice() {}
    public zombie.radio.devices.DeviceData deviceData;
    public zombie.radio.devices.DeviceData getDeviceData() { return deviceData; }
}
