// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class ModelInstanceTextureInitializer {
    public void postRender() {}
    public void render() {}
    public boolean rendered;
    public boolean isRendered() { return rendered; }
    public void renderMain() {}
}
