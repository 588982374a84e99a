// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.animation;

public class AnimationPlayer {
    public void stopAll() {}
    /**
     * Always returns null in this stub and plays nothing; the game's play starts the named
     * animation and returns its track.
     */
    public zombie.core.skinnedmodel.animation.AnimationTrack play(java.lang.String a0, boolean a1, boolean a2, int a3) { return null; }
    /**
     * Empty in this stub, so no track or bone transform changes over time; the game's Update
     * advances the animations.
     */
    public void Update(int a0) {}
    public boolean ready;
    public boolean isReady() { return ready; }
    public zombie.characters.IsoGameCharacter isoGameCharacter;
    public zombie.characters.IsoGameCharacter getIsoGameCharacter() { return isoGameCharacter; }
    public int numBones;
    public int getNumBones() { return numBones; }
    public void getBoneTransformAt(int a0, zombie.core.skinnedmodel.animation.TwistableBoneTransform a1) {}
    public float renderedAngle;
    public float getRenderedAngle() { return renderedAngle; }
    public int getSkinningBoneIndex(java.lang.String name, int otherwise) { return skinningData == null ? otherwise : skinningData.boneIndices.getOrDefault(name, otherwise); }
    /** Each bone's transform in model space (the game's row-vector layout: translation in m03, m13, m23), and its skinning transform. */
    public org.lwjgl.util.vector.Matrix4f[] modelTransforms;
    public org.lwjgl.util.vector.Matrix4f[] skinTransforms;
    public org.lwjgl.util.vector.Matrix4f getModelTransformAt(int bone) { return modelTransforms == null ? null : modelTransforms[bone]; }
    public zombie.core.skinnedmodel.animation.AnimationMultiTrack multiTrack;
    public zombie.core.skinnedmodel.animation.AnimationMultiTrack getMultiTrack() { return multiTrack; }
    /** The angle of the direction (x, y). */
    public static float calculateAnimPlayerAngle(float x, float y) { return (float) Math.atan2(y, x); }
    public zombie.core.skinnedmodel.model.SkinningData skinningData;
    public zombie.core.skinnedmodel.model.SkinningData getSkinningData() { return skinningData; }
    public static void getUnweightedBoneTransform(zombie.core.skinnedmodel.animation.AnimationTrack a0, int a1, org.lwjgl.util.vector.Matrix4f a2) {}
    public org.lwjgl.util.vector.Matrix4f[] getSkinTransforms(zombie.core.skinnedmodel.model.SkinningData a0) { return skinTransforms; }
    public void setTargetAndCurrentDirection(float a0, float a1) {}
    public boolean isBoneCountMismatched(zombie.core.skinnedmodel.animation.TwistableBoneTransform[] a0) { return false; }
}
