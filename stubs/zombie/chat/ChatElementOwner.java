// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.chat;

/** What chat lines hang over: a character, a radio or a vehicle part. */
public interface ChatElementOwner {
    zombie.iso.IsoGridSquare getSquare();
    float getX();
    float getY();
    float getZ();
}
