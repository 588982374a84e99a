// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoFireplace extends zombie.iso.IsoObject {
}
