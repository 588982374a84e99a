// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.utils;

public class WrappedBuffer {
    public final java.nio.ByteBuffer buffer;
    public WrappedBuffer(java.nio.ByteBuffer buffer) { this.buffer = buffer; }
    public java.nio.ByteBuffer getBuffer() { return buffer; }
}
