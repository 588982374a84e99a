// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

import se.krka.kahlua.vm.KahluaTable;

public class ISWorldObjectContextMenuLogic {
    /// Gathers an object's context-menu entries into the table (hook point; no game logic).
    public static void fetch(KahluaTable context, IsoObject object, double playerNum, boolean test) {}
}
