// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

/** A room's ceiling light over a rectangle. */
public class IsoRoomLight {
    public zombie.iso.areas.IsoRoom room;
    public int x, y, z, width, height;
}
