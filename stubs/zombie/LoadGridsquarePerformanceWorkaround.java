// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie;

public class LoadGridsquarePerformanceWorkaround {
    public static void LoadGridsquare(zombie.iso.IsoGridSquare square) {
        if (!ItemPicker.instance.begin(square)) return;
        for (var object : square.getObjects()) ItemPicker.instance.checkObject(object);
        ItemPicker.instance.end(square);
    }
    private static class ItemPicker {
        static final ItemPicker instance = new ItemPicker();
        boolean begin(zombie.iso.IsoGridSquare square) { return square != null; }
        void checkObject(zombie.iso.IsoObject object) {}
        void end(zombie.iso.IsoGridSquare square) {}
    }
}
