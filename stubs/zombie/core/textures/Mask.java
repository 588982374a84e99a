// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** Per-pixel opaque flags of a texture. */
public class Mask {
    public int width;
    public int height;
    public java.util.BitSet bits;
    public boolean get(int x, int y) { return x >= 0 && y >= 0 && x < width && y < height && bits.get(y * width + x); }
}
