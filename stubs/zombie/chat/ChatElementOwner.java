// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.chat;

public class ChatElementOwner {
    public ChatElementOwner() {}
    public zombie.iso.IsoGridSquare square;
    public zombie.iso.IsoGridSquare getSquare() { return square; }
    public float z;
    public float getZ() { return z; }
    public float x;
    public float getX() { return x; }
    public float y;
    public float getY() { return y; }
}
