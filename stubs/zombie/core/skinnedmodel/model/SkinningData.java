// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.model;

/**
 * Holds bone lists and maps; getParentBoneIdx looks up skeletonHierarchy by bone index.
 */
public class SkinningData {
    public final java.util.HashMap<String, zombie.core.skinnedmodel.animation.AnimationClip> animationClips = new java.util.HashMap<>();
    public final java.util.HashMap<String, Integer> boneIndices = new java.util.HashMap<>();
    public int getParentBoneIdx(int bone) { return skeletonHierarchy.get(bone); }
    public final java.util.ArrayList<SkinningBone> bones = new java.util.ArrayList<>();
    public SkinningBone getBoneAt(int index) { return bones.get(index); }
    public final java.util.List<org.lwjgl.util.vector.Matrix4f> boneOffset = new java.util.ArrayList<>();
    public final java.util.List<Integer> skeletonHierarchy = new java.util.ArrayList<>();
    public int numBones() { return bones.size(); }
}
