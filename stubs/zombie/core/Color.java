// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core;

public class Color {
    public Color() {}
    public float r;
    public float g;
    public float b;
    public float a;
}
