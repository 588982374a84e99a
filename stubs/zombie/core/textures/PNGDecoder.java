// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** Decodes a PNG stream to RGBA rows. */
public class PNGDecoder {
    private final java.awt.image.BufferedImage image;
    public PNGDecoder(java.io.InputStream input, boolean flip) throws java.io.IOException {
        image = javax.imageio.ImageIO.read(input);
        if (image == null) throw new java.io.IOException("not an image");
    }
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    /** Writes the pixels as RGBA rows of the given stride into the buffer. */
    public void decode(java.nio.ByteBuffer out, int stride, int height, Format format, int mode) {
        int base = out.position();
        for (int y = 0; y < Math.min(height, image.getHeight()); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y), at = base + y * stride + x * 4;
                out.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
            }
        out.position(base + height * stride);
    }
    public enum Format { RGBA }
}
