// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

public class ModelInstanceRenderData {
    public static void postMultiplyMeshTransform(org.joml.Matrix4f a0, zombie.core.skinnedmodel.model.ModelMesh a1) {}
}
