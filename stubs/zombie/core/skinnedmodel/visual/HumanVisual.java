// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.visual;

/** How a human body looks (skin). */
public class HumanVisual {
    public Object skinTexture;

    public Object getSkinTexture() { return skinTexture; }
}
