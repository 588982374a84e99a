// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class ModelMesh {
    public org.joml.Vector3f minXyz;
    public org.joml.Vector3f maxXyz;
    public boolean ready;
    public boolean isReady() { return ready; }
    public zombie.core.skinnedmodel.model.VertexBufferObject vb;
    public zombie.core.skinnedmodel.model.SkinningData skinningData;
}
