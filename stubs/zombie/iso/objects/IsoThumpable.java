// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoDirections;
import zombie.iso.sprite.IsoSprite;

/** A player-built object; door, window and hoppable forms are flagged. */
public class IsoThumpable extends zombie.iso.IsoObject {
    public boolean north, door, window, hoppable, open, locked;
    private IsoSprite closedSprite, openSprite;

    public boolean getNorth() { return north; }
    public boolean isDoor() { return door; }
    public boolean isWindow() { return window; }
    public boolean isHoppable() { return hoppable; }
    @Override public boolean IsOpen() { return open; }
    public IsoSprite getOpenSprite() { return openSprite; }
    /** The edge the sprite stands on: an open door form swings onto the other edge. */
    public IsoDirections getSpriteEdge(boolean ignoreOpen) { return north == (ignoreOpen || !open) ? IsoDirections.N : IsoDirections.W; }
    public boolean canClimbThrough(IsoPlayer player) { return window && open; }

    /** Opens or closes a door form unless locked, and shows the matching sprite. */
    public void ToggleDoor(IsoPlayer player) {
        if (!door || locked) return;
        open = !open;
        sprite = open ? openSprite : closedSprite;
    }
}
