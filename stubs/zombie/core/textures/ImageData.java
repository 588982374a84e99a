// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** RGBA pixels of an image and its mip levels (each level half the previous, box-filtered). */
public class ImageData {
    public final int width;
    public final int height;
    public final zombie.core.utils.WrappedBuffer data;
    public boolean preserveTransparentColor;
    public boolean alphaPaddingDone;
    private final java.util.ArrayList<MipMapLevel> mips = new java.util.ArrayList<>();

    public ImageData(int width, int height, zombie.core.utils.WrappedBuffer data) {
        this.width = width;
        this.height = height;
        this.data = data;
        mips.add(new MipMapLevel(width, height, data.getBuffer()));
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * These two return the plain width and height in this stub, while the game's ImageData can
     * report a larger hardware size padded to a power of two.
     */
    public int getWidthHW() { return width; }
    public int getHeightHW() { return height; }
    public MipMapLevel getData() { return mips.get(0); }
    public MipMapLevel getMipMapData(int level) {
        while (mips.size() <= level) {
            MipMapLevel up = mips.getLast();
            int w = Math.max(1, up.width / 2), h = Math.max(1, up.height / 2);
            var out = java.nio.ByteBuffer.allocateDirect(w * h * 4);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    for (int c = 0; c < 4; c++) {
                        int sum = 0;
                        for (int dy = 0; dy < 2; dy++)
                            for (int dx = 0; dx < 2; dx++) {
                                int sx = Math.min(up.width - 1, x * 2 + dx), sy = Math.min(up.height - 1, y * 2 + dy);
                                sum += up.buffer.get((sy * up.width + sx) * 4 + c) & 255;
                            }
                        out.put((y * w + x) * 4 + c, (byte) (sum / 4));
                    }
            mips.add(new MipMapLevel(w, h, out));
        }
        return mips.get(level);
    }
    public void dispose() { mips.clear(); }
}
