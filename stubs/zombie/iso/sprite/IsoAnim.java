// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.sprite;

import java.util.ArrayList;

/** A sprite animation: its frames. */
public class IsoAnim {
    public final ArrayList<Object> frames = new ArrayList<>();
}
