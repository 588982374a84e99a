// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import java.util.ArrayList;

import zombie.characters.IsoGameCharacter;

public class LightingJNI {
    /** Torches (held lights) of the last lighting pass. */
    public static final ArrayList<IsoGameCharacter.TorchInfo> torches = new ArrayList<>();
    /** Per-player count of finished lighting passes. */
    public static final int[] updateCounter = new int[4];

    /** Copies the torches into the list. */
    public static void getTorches(ArrayList<IsoGameCharacter.TorchInfo> out) { out.addAll(torches); }
    public static int getUpdateCounter(int playerIndex) { return updateCounter[playerIndex]; }

    /// Lighting pass the host loop calls (hook point; no game logic).
    public static void update() {}
}
