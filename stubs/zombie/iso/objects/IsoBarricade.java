// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

public class IsoBarricade extends zombie.iso.IsoObject {
    /** The door or window the barricade covers. */
    public zombie.iso.IsoObject barricadedObject;

    public zombie.iso.IsoObject getBarricadedObject() { return barricadedObject; }
}
