// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

public class IsoLot {
    /** The loaded maps' lot files. */
    public static final ArrayList<MapFiles> MapFiles = new ArrayList<>();
}
