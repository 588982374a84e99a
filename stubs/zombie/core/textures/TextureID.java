// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

import org.lwjgl.opengl.GL11;

/** Pixels of a texture (RGBA) and their GL texture, created on first use on a GL thread. */
public class TextureID {
    public Object assetParams;
    public zombie.asset.AssetPath path;
    public final int width;
    public final int height;
    public java.nio.ByteBuffer pixels;
    public int id;

    public TextureID(int width, int height, java.nio.ByteBuffer pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
    public zombie.asset.AssetPath getPath() { return path; }
    /** The GL texture; made from the pixels when a GL context is current, 0 otherwise. */
    public int getID() {
        if (id == 0 && org.lwjgl.glfw.GLFW.glfwGetCurrentContext() != 0) {
            id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            java.nio.ByteBuffer data = pixels;
            if (data != null && !data.isDirect()) {
                data = org.lwjgl.BufferUtils.createByteBuffer(pixels.remaining()).put(pixels.duplicate()).flip();
            }
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
        }
        return id;
    }
    /** The image scaled to the size limit of this texture's flags (the size is kept here). */
    public ImageData limitMaxSize(ImageData image) { return image; }
    public void destroy() {
        if (id != 0) GL11.glDeleteTextures(id);
        id = 0;
    }
    public static class TextureIDAssetParams {
        private int flags;
        public TextureIDAssetParams(int flags) { this.flags = flags; }
    }
}
