package com.melroro.pz3d;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;

/**
 * Decides whether an object blocks its square: solid objects always do,
 * solidtrans objects only when the square is not next to a window or a
 * hoppable edge.
 */
final class Furniture {
    static boolean blocks(IsoObject object, IsoGridSquare square) {
        PropertyContainer properties = object.getProperties();
        // Without properties an object never blocks. The adjacency checks apply only to
        // solidtrans, not to solid.
        return properties != null && (properties.has(IsoFlagType.solid)
                || properties.has(IsoFlagType.solidtrans)
                        && !square.isAdjacentToWindow() && !square.isAdjacentToHoppable());
    }

    private Furniture() {
    }
}
