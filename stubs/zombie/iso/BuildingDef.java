// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

/** A building of the map: bounds in tiles (x2/y2 exclusive) and rooms. */
public class BuildingDef {
    public long id;
    public int x, y, x2, y2;
    public final ArrayList<RoomDef> rooms = new ArrayList<>();

    public long getID() { return id; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getX2() { return x2; }
    public int getY2() { return y2; }
    public ArrayList<RoomDef> getRooms() { return rooms; }
}
