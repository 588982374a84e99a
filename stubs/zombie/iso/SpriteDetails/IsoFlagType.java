// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.SpriteDetails;

/** Flags a tile's properties carry. */
public enum IsoFlagType {
    solid, solidfloor, solidtrans, exterior, water, halfheight, invisible, isEave,
    collideN, collideW, cutN, cutW, transparentN, transparentW,
    WallN, WallW, WallNW, WindowN, WindowW, DoorWallN, DoorWallW, doorN, doorW,
    HoppableN, HoppableW, TallHoppableN, TallHoppableW,
    attachedN, attachedS, attachedE, attachedW, attachedNW, attachedSE,
    climbSheetN, climbSheetS, climbSheetE, climbSheetW,
    FloorHeightOneThird, FloorHeightTwoThirds, canBeCut, canBeRemoved
}
