// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.advancedanimation;

public class AdvancedAnimator {
    public static void checkModifiedFiles() {}
}
