// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.advancedanimation;

public class AnimState {
    public java.util.ArrayList<java.lang.Object> nodes = new java.util.ArrayList<>();
    public java.util.ArrayList<java.lang.Object> abstractNodes = new java.util.ArrayList<>();
}
