// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public class IsoDoor extends IsoObject {
    /** On the square's north edge (else its west edge). */
    public boolean north;
    public boolean open, locked, hoppable, barricaded;
    /** The curtain hung on the door, or null. */
    public IsoObject curtain;
    public boolean curtainOpen;
    private IsoSprite closedSprite, openSprite;

    public IsoDoor(IsoSprite closedSprite, IsoSprite openSprite, boolean north) {
        this.closedSprite = closedSprite;
        this.openSprite = openSprite;
        this.north = north;
        sprite = closedSprite;
    }

    public boolean getNorth() { return north; }
    @Override public boolean IsOpen() { return open; }
    @Override public boolean isBarricaded() { return barricaded; }
    public boolean isHoppable() { return hoppable; }
    /** The edge the door's sprite stands on: an open door swings onto the other edge. */
    public IsoDirections getSpriteEdge(boolean ignoreOpen) { return north == (ignoreOpen || !open) ? IsoDirections.N : IsoDirections.W; }
    public IsoObject HasCurtains() { return curtain; }
    public boolean isCurtainOpen() { return curtainOpen; }
    public void toggleCurtain() { curtainOpen = !curtainOpen; }
    /** The square the curtain hangs on (the door's own). */
    public IsoGridSquare getSheetSquare() { return square; }

    /** Opens or closes the door unless locked, and shows the matching sprite. */
    public void ToggleDoor(IsoPlayer player) {
        if (locked) return;
        open = !open;
        sprite = open ? openSprite : closedSprite;
    }
}
