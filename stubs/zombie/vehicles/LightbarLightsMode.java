// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

public class LightbarLightsMode {
    public int lightTexIndex;
    public boolean enable;
    public int getLightTexIndex() { return lightTexIndex; }
    public boolean isEnable() { return enable; }
}
