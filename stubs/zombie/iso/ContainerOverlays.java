// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.HashSet;

/** Sprite names whose containers show item overlays. */
public class ContainerOverlays {
    public static ContainerOverlays instance = new ContainerOverlays();
    public final HashSet<String> spriteNames = new HashSet<>();

    public boolean hasOverlays(IsoObject object) {
        return object.sprite != null && spriteNames.contains(object.sprite.name);
    }
}
