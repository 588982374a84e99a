// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters.animals;

public class IsoAnimal extends zombie.characters.IsoPlayer {
    public boolean animationUpdatingThisFrame;
    public boolean isAnimationUpdatingThisFrame() { return animationUpdatingThisFrame; }
    public float alpha = 1;
    public float getAlpha(int playerIndex) { return alpha; }
    public java.lang.Object hutch;
    public java.lang.Object getHutch() { return hutch; }
    public java.lang.Object data;
    public java.lang.Object getData() { return data; }
    public float animalSize;
    public float getAnimalSize() { return animalSize; }
    public zombie.characters.animals.AnimalDefinitions adef;
}
