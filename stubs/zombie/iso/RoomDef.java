// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

/** A room of the map: level and rectangles in tiles. */
public class RoomDef {
    public long id;
    public int level;
    public final ArrayList<RoomRect> rects = new ArrayList<>();

    public ArrayList<RoomRect> getRects() { return rects; }
    public int getZ() { return level; }

    public static class RoomRect {
        public int x, y, w, h;

        public int getX() { return x; }
        public int getY() { return y; }
        public int getW() { return w; }
        public int getH() { return h; }
    }
}
