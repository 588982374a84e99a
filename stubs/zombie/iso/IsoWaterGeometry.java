// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

/** A square's water surface. */
public class IsoWaterGeometry {
    public boolean valid = true;

    public boolean isValid() { return valid; }
}
