// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.physics;

public class WorldSimulation {
    public static final WorldSimulation instance = new WorldSimulation();
    public float offsetX;
    public float offsetY;
    public boolean created;
    public void create() { created = true; }
    /** Update steps the host calls; the mod hooks them. */
    public void update() {}
    public void scrollGroundLeft(int chunks) {}
    public void scrollGroundRight(int chunks) {}
    public void scrollGroundUp(int chunks) {}
    public void scrollGroundDown(int chunks) {}
}
