package com.melroro.pz3d;

import java.util.List;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoLightSwitch;

/**
 * Light switches that stand neither on the floor nor on a wall are ceiling lamps: each becomes a
 * flat fitting under the ceiling of its square, with a hit target for the switch.
 */
final class CeilingFixtures {
    /** The fitting is 0.36 square and 0.08 deep, centred on the square, 0.02 under the ceiling. */
    static boolean capture(List<Geometry.Box> boxes, List<WorldHit> targets, IsoObject object,
                           int x, int y, float z) {
        if (!(object instanceof IsoLightSwitch) || MountedSwitch.matches(object) || WorldMirror.mounted(object))
            return false;
        PropertyContainer properties = object.getProperties();
        if (properties != null && (properties.has(IsoFlagType.solid) || properties.has(IsoFlagType.solidtrans)
                || properties.has(IsoFlagType.collideN) || properties.has(IsoFlagType.collideW)))
            return false;
        float top = z + 2.44949F - 0.02F;
        Geometry.Box box = new Geometry.Box(x + 0.32F, y + 0.32F, top - 0.08F, x + 0.68F, y + 0.68F, top,
                0.92F, 0.9F, 0.82F, false);
        boxes.add(box);
        targets.add(new WorldHit(box, object, null, true, x, y, z, false, null));
        return true;
    }

    private CeilingFixtures() {
    }
}
