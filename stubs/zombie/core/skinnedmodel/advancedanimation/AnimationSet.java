// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.advancedanimation;

public class AnimationSet {
    public static final java.util.Map<String, AnimationSet> setsByName = new java.util.HashMap<>();
    public String name;
    public final java.util.HashMap<String, AnimState> states = new java.util.HashMap<>();
    public static AnimationSet GetAnimationSet(String name, boolean reload) {
        var set = setsByName.get(name);
        if (set == null || reload) {
            set = new AnimationSet();
            set.Load(name);
            setsByName.put(name, set);
        }
        return set;
    }
    /** Reads the set's state files (none here); the mod hooks it. */
    public boolean Load(String name) {
        this.name = name;
        return true;
    }
}
