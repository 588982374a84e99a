// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public class IsoWindow extends IsoObject {
    /** On the square's north edge (else its west edge). */
    public boolean north;
    public boolean open, locked, permaLocked, smashed, glassRemoved, barricaded, invincible;
    /** The curtain hung on the window, or null. */
    public IsoObject curtain;
    private IsoSprite closedSprite, openSprite, smashedSprite, glassRemovedSprite;

    public IsoWindow(IsoSprite closedSprite, IsoSprite openSprite, IsoSprite smashedSprite, IsoSprite glassRemovedSprite, boolean north) {
        this.closedSprite = closedSprite;
        this.openSprite = openSprite;
        this.smashedSprite = smashedSprite;
        this.glassRemovedSprite = glassRemovedSprite;
        this.north = north;
        sprite = closedSprite;
    }

    public boolean getNorth() { return north; }
    @Override public boolean IsOpen() { return open; }
    @Override public boolean isSmashed() { return smashed; }
    @Override public boolean isBarricaded() { return barricaded; }
    public boolean isGlassRemoved() { return glassRemoved; }
    public boolean isPermaLocked() { return permaLocked; }
    public boolean isInvincible() { return invincible; }
    public IsoObject HasCurtains() { return curtain; }
    public boolean canClimbThrough(IsoPlayer player) { return open || smashed; }

    /** Opens or closes the window unless locked, and shows the matching sprite. */
    public void ToggleWindow(IsoPlayer player) {
        if (locked || permaLocked) return;
        open = !open;
        sprite = open ? openSprite : closedSprite;
    }
}
