// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.visual;

public class AnimalVisual {
    public zombie.core.skinnedmodel.model.Model model;
    public zombie.core.skinnedmodel.model.Model getModel() { return model; }
    public java.lang.Object skinTexture;
    public java.lang.Object getSkinTexture() { return skinTexture; }
    public java.lang.Object animalRotStage;
}
