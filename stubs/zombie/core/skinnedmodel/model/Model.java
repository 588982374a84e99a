// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class Model {
    public Model() {}
    public zombie.core.skinnedmodel.model.ModelMesh mesh;
    public zombie.core.textures.Texture tex;
    public boolean isReady() { return ready; }
    public boolean isStatic;
    public zombie.core.skinnedmodel.shader.Shader effect;
    public java.lang.Object tag;
    public boolean ready;
    public void CreateShader(String name) { effect = zombie.core.skinnedmodel.shader.ShaderManager.instance.getOrCreateShader(name, isStatic, false); }
}
