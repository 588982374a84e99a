// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso.objects;

/** An edge of a square: NORTH_SOUTH is the north edge, EAST_WEST the west edge. */
public enum GridSquareEdgeFacingDirection { NORTH_SOUTH, EAST_WEST }
