// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** One map's lot files: headers by name, file names, and its 300-tile cells. */
public class MapFiles {
    public final HashMap<String, LotHeader> infoHeaders = new HashMap<>();
    public final HashMap<String, String> infoFileNames = new HashMap<>();
    public final ArrayList<String> lotDirectories = new ArrayList<>();
    /** Present 300-tile cells, as x + "," + y. */
    public final HashSet<String> cells300 = new HashSet<>();
    public int minCell300X, minCell300Y, maxCell300X = -1, maxCell300Y = -1;

    public boolean hasCell300(int x, int y) { return cells300.contains(x + "," + y); }

    /** A fresh list of the lot directories the map loads from. */
    public ArrayList<String> getLotDirectories() { return new ArrayList<>(lotDirectories); }
}
