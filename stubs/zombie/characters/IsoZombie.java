// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.characters;

public class IsoZombie extends zombie.characters.IsoGameCharacter {
    public zombie.inventory.ItemContainer inventory;
    public zombie.inventory.ItemContainer getInventory() { return inventory; }
    public boolean animationUpdatingThisFrame;
    public boolean isAnimationUpdatingThisFrame() { return animationUpdatingThisFrame; }
    public float alpha = 1;
    public float getAlpha(int playerIndex) { return alpha; }
    public boolean activeModel;
    public boolean hasActiveModel() { return activeModel; }
    public void checkUpdateModelTextures() {}
    public boolean crawling;
    public boolean isCrawling() { return crawling; }
    public boolean reanimatedForGrappleOnly;
    public boolean isReanimatedForGrappleOnly() { return reanimatedForGrappleOnly; }
    /**
     * Empty in this stub, while the game's zombie update runs the zombie's per-tick behaviour.
     */
    @Override public void update() {}
}
