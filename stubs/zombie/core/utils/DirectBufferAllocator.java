// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.utils;

public class DirectBufferAllocator {
    public static WrappedBuffer allocate(int size) { return new WrappedBuffer(java.nio.ByteBuffer.allocateDirect(size)); }
}
