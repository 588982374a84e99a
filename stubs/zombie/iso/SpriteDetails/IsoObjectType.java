// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.SpriteDetails;

/** What a tile is. */
public enum IsoObjectType {
    stairsTN, stairsMN, stairsBN, stairsTW, stairsMW, stairsBW,
    WestRoofT, WestRoofM, WestRoofB,
    doorN, doorW, windowFN, windowFW, lightswitch, tree,
    /** A plain tile (no special type). */
    MAX
}
