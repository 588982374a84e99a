// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** Per-pixel opaque flags of a texture. */
public class Mask {
    public final int width;
    public final int height;
    public final java.util.BitSet bits;
    public Mask(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new java.util.BitSet(width * height);
    }
    public boolean get(int x, int y) { return x >= 0 && y >= 0 && x < width && y < height && bits.get(y * width + x); }
    public void set(int x, int y, boolean opaque) { bits.set(y * width + x, opaque); }
}
