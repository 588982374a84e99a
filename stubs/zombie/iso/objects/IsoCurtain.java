// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import zombie.characters.IsoPlayer;
import zombie.iso.sprite.IsoSprite;

public class IsoCurtain extends zombie.iso.IsoObject {
    public boolean open;
    private IsoSprite closedSprite, openSprite;

    @Override public boolean IsOpen() { return open; }
    public boolean canInteractWith(IsoPlayer player) { return true; }

    /** Opens or closes the curtain and shows the matching sprite. */
    public void ToggleDoor(IsoPlayer player) {
        open = !open;
        sprite = open ? openSprite : closedSprite;
    }
}
