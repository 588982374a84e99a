// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

/** An empty window frame in a wall. */
public class IsoWindowFrame extends zombie.iso.IsoObject {
    /** On the square's north edge (else its west edge). */
    public boolean north;

    public boolean canClimbThrough(zombie.characters.IsoPlayer player) { return true; }
}
