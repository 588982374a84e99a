// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

/** A sprite drawn on an object with an offset. */
public class IsoSpriteInstance {
    public IsoSprite parentSprite;
    public float offX, offY, offZ;

    public IsoSpriteInstance(IsoSprite parentSprite) { this.parentSprite = parentSprite; }
}
