// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class IsoCamera {
    public static final FrameState frameState = new FrameState();

    /** The frame being drawn: its number and the player it is drawn for. */
    public static class FrameState {
        public int frameCount;
        public int playerIndex;
    }
}
