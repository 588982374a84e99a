/*
 * Sorts one captured world object into the capture's boxes, hit targets and mirror props. Objects
 * without a model first try ceiling fixtures and then native prop geometry. Otherwise
 * wall-mounted, wall-edge, solid, container and light-switch objects each get their own capture,
 * and anything else falls back to a plain prop capture. The geometry helper lasts for the
 * subsystem's lifetime and is cleared on close.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoLightSwitch;

final class PropSubsystem implements WorldSubsystem {
    private final NativePropGeometry geometry = new NativePropGeometry();

    @Override
    public void close() {
        geometry.clear();
    }

    /**
     * Every path returns true, so each object that reaches this subsystem counts as handled; the
     * branches only choose how it is stored.
     */
    @Override
    public boolean capture(WorldObjectCapture values) {
        IsoObject object = values.object;
        PropertyContainer properties = object.getProperties();
        boolean modelled = values.model() != null;
        // Both shortcuts need the object to have no model, so modelled objects never take the
        // fixture or native geometry path.
        if (!modelled && values.session.fixtures.ceiling(values)) return true;
        if (!modelled && geometry.capture(values)) return true;
        if (WorldMirror.mounted(object)) {
            values.mirror.captureMounted(values.boxes, object, values.x, values.y, values.z, modelled);
            return true;
        } else if (properties != null && (properties.has(IsoFlagType.collideN) || properties.has(IsoFlagType.collideW)
                || properties.has(IsoFlagType.cutN) || properties.has(IsoFlagType.cutW))) {
            values.mirror.captureMountedLayers(object, values.x, values.y, values.z, values.session);
            return true;
        } else if (properties != null && (properties.has(IsoFlagType.solid) || properties.has(IsoFlagType.solidtrans))
                || object.getContainer() != null || object instanceof IsoLightSwitch) {
                // Half-height solids get a 0.8 tall box and others 1.35; the 0.12 inset on each
                // side leaves a 0.76 by 0.76 footprint centred on the tile.
                float height = properties != null && properties.has(IsoFlagType.halfheight) ? 0.8F : 1.35F;
                Geometry.Box box = new Geometry.Box(values.x + 0.12F, values.y + 0.12F, values.z,
                        values.x + 0.88F, values.y + 0.88F, values.z + height, 0.44F, 0.43F, 0.4F,
                        Furniture.blocks(object, values.square), true);
                // When a model or a mirror texture already draws the object, its box goes to the
                // invisible list and serves only collision and picking.
                if (modelled || WorldMirror.texture(object) != null) values.invisible.add(box);
                else values.boxes.add(box);
                // The prop list size is recorded before captureProp, so the subList view hands the
                // hit target exactly the props that call appended.
                int props = values.props.size();
                if (!modelled) values.mirror.captureProp(object, values.x, values.y, values.z, false);
                values.targets.add(new WorldHit(box, object, null, true, values.x, values.y, values.z, false, null)
                        .visual(List.of(), values.props.subList(props, values.props.size())));
            } else if (!modelled) values.mirror.captureProp(object, values.x, values.y, values.z, false);
        return true;
    }
}
