// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.core.skinnedmodel.animation;

public class AnimationMultiTrack {
    public int getTrackCount() { return tracks.size(); }
    public AnimationTrack getTrackAt(int index) { return tracks.get(index); }
    public final java.util.ArrayList<zombie.core.skinnedmodel.animation.AnimationTrack> tracks = new java.util.ArrayList<>();
    public java.util.ArrayList<zombie.core.skinnedmodel.animation.AnimationTrack> getTracks() { return tracks; }
}
