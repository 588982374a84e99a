// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.inventory.types;

public class HandWeapon extends zombie.inventory.InventoryItem {
    public HandWeapon() {}
    public java.lang.String hitFloorSound;
    public java.lang.String getHitFloorSound() { return hitFloorSound; }
    public java.lang.String zombieHitSound;
    public java.lang.String getZombieHitSound() { return zombieHitSound; }
    public String swingSound;
    public String getSwingSound() { return swingSound; }
    public float maxRange = 1;
    public float getMaxRange(zombie.characters.IsoPlayer player) { return maxRange; }
    public boolean ranged;
    public boolean isRanged() { return ranged; }
    public boolean roundChambered;
    public boolean isRoundChambered() { return roundChambered; }
    public boolean aimedFirearm;
    public boolean isAimedFirearm() { return aimedFirearm; }
    public zombie.scripting.objects.AmmoType ammoType;
    public zombie.scripting.objects.AmmoType getAmmoType() { return ammoType; }
    public java.lang.String magazineType;
    public java.lang.String getMagazineType() { return magazineType; }
    public zombie.inventory.InventoryItem activeSight;
    public zombie.inventory.InventoryItem getActiveSight() { return activeSight; }
}
