// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.pathfind;

public class VehiclePoly {
    public float x1;
    public float x2;
    public float x3;
    public float x4;
    public float y1;
    public float y2;
    public float y3;
    public float y4;
}
