// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.shader;

public class Shader {
    public final String name;
    public final boolean isStatic;
    public Shader(String name, boolean isStatic) { this.name = name; this.isStatic = isStatic; }
    public String getName() { return name; }
    public boolean isVehicleShader() { return name.startsWith("vehicle"); }
}
