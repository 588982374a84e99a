// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.fileSystem;

/** A texture pack device: file name to its bytes. */
public class DeviceList {
    public final java.util.Map<String, byte[]> files = new java.util.HashMap<>();
}
