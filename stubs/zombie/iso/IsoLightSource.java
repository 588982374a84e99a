// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.objects.IsoLightSwitch;

/** A light in the world: position, radius, colour and the switches that control it. */
public class IsoLightSource {
    public int x, y, z, radius;
    public float r, g, b;
    public int life = -1;
    public boolean active = true, inBounds = true;
    public final ArrayList<IsoLightSwitch> switches = new ArrayList<>();

    public IsoLightSource(int x, int y, int z, float r, float g, float b, int radius) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.r = r;
        this.g = g;
        this.b = b;
        this.radius = radius;
    }

    public ArrayList<IsoLightSwitch> getSwitches() { return switches; }
    public boolean isActive() { return active; }
    public boolean isInBounds() { return inBounds; }
}
