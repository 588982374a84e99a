// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.animation;

public class TwistableBoneTransform extends zombie.util.IPooledObject {
    public TwistableBoneTransform() {}
    public static TwistableBoneTransform[] allocArray(int count) {
        var array = new TwistableBoneTransform[count];
        for (int i = 0; i < count; i++) array[i] = new TwistableBoneTransform();
        return array;
    }
}
