// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A framebuffer drawing into a texture; the GL framebuffer is made on first use on the render thread. */
public class TextureFBO {
    public Texture texture;
    private int id;
    public TextureFBO(Texture texture) { this.texture = texture; }
    public Texture getTexture() { return texture; }
    /** Render thread: draws go into the texture from now on, cleared to transparent when asked. */
    public void startDrawing(boolean clear) {
        if (id == 0) {
            id = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture.getID(), 0);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
        if (!clear) return;
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }
    /** Render thread: draws go to the screen again. */
    public void endDrawing() { GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); }
}
