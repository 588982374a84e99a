// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

/** One render command. */
public class TextureDraw {
    public GenericDrawer drawer;
    public Type type;
    public float a;
    public float b;
    public float c;
    public float d;
    public java.util.concurrent.Future<?> future;
    public void run() { if (drawer != null) drawer.render(); }
    /** Work the mod queues to run on the render thread. */
    public static class GenericDrawer {
        public void render() {}
        public void postRender() {}
    }
    public enum Type {
        glBuffer, glBindFramebuffer, glBind, BindActiveTexture, glClear, glClearColor, glClearDepth, glDoStartFrame, glDoStartFrameText, glDoEndFrame, glDoStartFrameFx, glDoEndFrameFx, glDoStartFrameNoZoom, glDoStartFrameFlipY, NewFrame, StartShader, ShaderUpdate, DrawModel, DrawQueued, RenderQueued
    }
}
