// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.asset;

/** Reads an image file into RGBA ImageData; null when the file is no image. */
public class FileTask_LoadImageData extends zombie.fileSystem.FileTask {
    public String path;
    public FileTask_LoadImageData(String path) { this.path = path; }
    public Object call() throws Exception {
        var image = javax.imageio.ImageIO.read(new java.io.File(path));
        if (image == null) return null;
        int width = image.getWidth(), height = image.getHeight();
        var pixels = java.nio.ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        return new zombie.core.textures.ImageData(width, height, new zombie.core.utils.WrappedBuffer(pixels.flip()));
    }
}
