// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.animation;

public class AnimationClip {
    public final java.util.ArrayList<zombie.core.skinnedmodel.animation.Keyframe> keyframes = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.core.skinnedmodel.animation.Keyframe> getKeyframes() { return keyframes; }
    public float getTranslationLength(java.lang.String a0, zombie.core.skinnedmodel.animation.BoneAxis a1) { return 0; }
    public float duration;
    public float getDuration() { return duration; }
    public java.lang.String name;
}
