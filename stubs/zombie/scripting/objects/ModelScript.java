// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.scripting.objects;

public class ModelScript {
    public boolean isStatic;
    public String meshName;
    public String textureName;
    public String shaderName;
    public float scale = 1;
    public boolean invertX;
    public final java.util.ArrayList<Object> boneWeights = new java.util.ArrayList<>();
    public String getMeshName() { return meshName; }
    public String getTextureName() { return textureName; }
    public String getShaderName() { return shaderName; }
}
