// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoWaveSignal extends zombie.iso.IsoObject implements zombie.chat.ChatElementOwner, zombie.radio.devices.WaveSignalDevice {
    public zombie.radio.devices.DeviceData deviceData;
    public zombie.radio.devices.DeviceData getDeviceData() { return deviceData; }
}
