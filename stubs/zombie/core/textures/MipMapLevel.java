// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

public class MipMapLevel {
    public final int width;
    public final int height;
    public final java.nio.ByteBuffer buffer;
    public MipMapLevel(int width, int height, java.nio.ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }
    public java.nio.ByteBuffer getBuffer() { return buffer; }
}
