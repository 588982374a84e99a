// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.fileSystem;

public class FileSystem {
    /** Texture pack name to its device. */
    public final java.util.Map<String, DeviceList> texturePackDevices = new java.util.HashMap<>();
    public DeviceList getTexturePackDevice(String pack) { return texturePackDevices.get(pack); }
    /** Opens a file of a device; null when the device has none. */
    public java.io.InputStream openStream(DeviceList device, String path) throws java.io.IOException {
        var file = device == null ? null : device.files.get(path);
        return file == null ? null : new java.io.ByteArrayInputStream(file);
    }
    public static class SubTexture {
        public String packName;
        public String pageName;
        public SubTextureInfo info = new SubTextureInfo();
    }
    public static class SubTextureInfo {
        public int x;
        public int y;
        public float w;
        public float h;
        public float ox;
        public float oy;
        public float fx;
        public float fy;
    }
}
