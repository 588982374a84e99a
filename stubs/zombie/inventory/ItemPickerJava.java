// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory;

/** Loot rolls; the stand-in rolls nothing. */
public class ItemPickerJava {
    public static void fillContainer(ItemContainer container, zombie.characters.IsoPlayer player) {}
    public static void rollContainerItemInternal(ItemContainer container, zombie.characters.IsoGameCharacter character, Object list) {}
    public static boolean doRollItemInternal(ItemContainer container, String item, float chance) { return false; }
    public static float getLootModifier(String identity, boolean container) { return 1; }
    public static String getLootType(zombie.scripting.objects.Item item) { return null; }
}
