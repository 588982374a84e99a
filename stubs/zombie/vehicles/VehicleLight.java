// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.vehicles;

public class VehicleLight {
    public boolean active;
    public float intensity;
    public org.joml.Vector2f offset;
    public float dist;
    public float dot;
    public float r;
    public float g;
    public float b;
}
