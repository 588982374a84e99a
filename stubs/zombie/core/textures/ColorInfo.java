// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.textures;

public class ColorInfo {
    public ColorInfo() {}
    public float getR() { return r; }
    public float getG() { return g; }
    public float getB() { return b; }
    public float r;
    public float g;
    public float b;
    public float a;
}
