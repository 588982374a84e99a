// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class ModelInstanceTextureCreator {
    public ModelInstanceTextureCreator() {}
    public boolean rendered;
    public boolean isRendered() { return rendered; }
    public int renderRefCount;
    public void render() {}
    public int testNotReady;
    public void postRender() {}
    public static ModelInstanceTextureCreator alloc() { return new ModelInstanceTextureCreator(); }
    public void init(java.lang.Object a0, zombie.core.skinnedmodel.visual.ItemVisuals a1, zombie.core.skinnedmodel.model.ModelInstance a2) {}
}
