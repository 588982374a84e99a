// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.animation;

public class AnimationTrack {
    public AnimationTrack() {}
    public void setBlendWeight(int value) { this.blendWeight = (float) value; }
    public void initRagdollTransforms(zombie.core.skinnedmodel.animation.TwistableBoneTransform[] a0) {}
    public float blendWeight;
    public float getBlendWeight() { return blendWeight; }
    public int getBoneWeight(int a0) { return 0; }
    public void release() {}
    public static AnimationTrack alloc() { return new AnimationTrack(); }
    public void startClip(zombie.core.skinnedmodel.animation.AnimationClip a0, boolean a1, float a2) {}
    public boolean isPlaying;
    public float currentTimeValue;
    public void setCurrentTimeValue(float value) { this.currentTimeValue = value; }
    /**
     * Empty in this stub, so currentTimeValue and isPlaying change only when they are set
     * directly; the game's Update advances the track.
     */
    public void Update(float a0) {}
    public zombie.core.skinnedmodel.animation.AnimationClip clip;
    public zombie.core.skinnedmodel.animation.AnimationClip getClip() { return clip; }
    public boolean reverse;
    public java.util.ArrayList<java.lang.Object> boneWeights = new java.util.ArrayList<>();
    public void setBoneWeights(java.util.ArrayList<java.lang.Object> value) { this.boneWeights = value; }
    public void initBoneWeights(zombie.core.skinnedmodel.model.SkinningData a0) {}
    public float duration;
    public float getDuration() { return duration; }
    public float currentAnimationTime;
    public float getCurrentAnimationTime() { return currentAnimationTime; }
}
