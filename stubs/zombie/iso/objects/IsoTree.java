// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoTree extends zombie.iso.IsoObject {
    public int size = 1;

    public int getSize() { return size; }
}
