// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.radio.devices;

/** A radio or television: its device data holds power, volume and range. */
public interface WaveSignalDevice {
    zombie.radio.devices.DeviceData getDeviceData();
}
