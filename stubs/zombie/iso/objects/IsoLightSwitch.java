// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

import java.util.ArrayList;

import zombie.iso.IsoLightSource;

public class IsoLightSwitch extends zombie.iso.IsoObject {
    public boolean activated, lightBulb = true, canSwitchLight = true, gridPower = true;
    /** Lights the room (else only its own lights). */
    public boolean lightRoom;
    public boolean streetLight;
    public final ArrayList<IsoLightSource> lights = new ArrayList<>();

    public boolean isActivated() { return activated; }
    public boolean hasLightBulb() { return lightBulb; }
    public boolean canSwitchLight() { return canSwitchLight; }
    public boolean hasGridPower() { return gridPower; }
    public ArrayList<IsoLightSource> getLights() { return lights; }
    public void toggle() { activated = !activated; }
}
