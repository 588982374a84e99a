// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.shader;

public class ShaderManager {
    public static final ShaderManager instance = new ShaderManager();
    public final java.util.Map<String, Shader> shaders = new java.util.concurrent.ConcurrentHashMap<>();
    public Shader getOrCreateShader(String name, boolean isStatic, boolean instanced) {
        return shaders.computeIfAbsent(name + (isStatic ? "/static" : "") + (instanced ? "/instanced" : ""), _ -> new Shader(name, isStatic));
    }
}
