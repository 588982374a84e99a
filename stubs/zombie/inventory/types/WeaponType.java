// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory.types;

public enum WeaponType {
    UNARMED, FIREARM;
    /** FIREARM when the player holds a ranged weapon. */
    public static WeaponType getWeaponType(zombie.characters.IsoPlayer player) {
        return player.getPrimaryHandItem() instanceof HandWeapon weapon && weapon.isRanged() ? FIREARM : UNARMED;
    }
}
