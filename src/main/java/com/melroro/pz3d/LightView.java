/*
 * Culls a list of lights against a camera frustum, keeping those whose padded bounding box may
 * reach the screen, and records how many lights the last call saw and kept. select rebuilds the
 * matrix and frustum held in the fields, then tests each light through isVisible. all skips
 * culling but still updates both counts.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

final class LightView {
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f viewProjection = new Matrix4f();
    private int consideredCount;
    private int selectedCount;

    List<Lights.Light> all(List<Lights.Light> lights) {
        consideredCount = selectedCount = lights.size();
        return lights;
    }

    List<Lights.Light> select(
        List<Lights.Light> lights,
        Matrix4f perspective,
        float cameraX,
        float cameraY,
        float cameraZ
    ) {
        // Multiplying clip-space x and y by 0.9 after projection widens the accepted region by
        // about 11 percent each way, so lights just past the screen edge survive.
        viewProjection.identity()
            .scale(0.9F, 0.9F, 1F)
            .mul(perspective)
            .translate(-cameraX, -cameraY, -cameraZ);
        consideredCount = lights.size();
        // A NaN or infinite matrix gives no usable frustum, so every light is kept.
        if (!viewProjection.isFinite()) {
            selectedCount = consideredCount;
            return lights;
        }

        frustum.set(viewProjection);
        // visible stays null until the first rejected light, which copies the kept prefix: for
        // lights A, B, C with only B rejected, index 1 copies [A] and C is appended later.
        List<Lights.Light> visible = null;
        for (int index = 0; index < lights.size(); index++) {
            Lights.Light light = lights.get(index);
            boolean keep = isVisible(light);
            if (!keep && visible == null) {
                visible = new ArrayList<>(lights.size());
                visible.addAll(lights.subList(0, index));
            } else if (keep && visible != null) {
                visible.add(light);
            }
        }
        selectedCount = visible == null ? lights.size() : visible.size();
        // Callers get the same list instance when nothing was culled, otherwise an unmodifiable
        // copy.
        return visible == null ? lights : List.copyOf(visible);
    }

    private boolean isVisible(Lights.Light light) {
        if (Campfire.index(light) >= 0) {
            return true;
        }
        float radius = light.radius();
        // Non-finite positions or radii, and negative radii, are kept instead of being tested.
        if (!Float.isFinite(light.x()) || !Float.isFinite(light.y())
            || !Float.isFinite(light.z()) || !Float.isFinite(radius) || radius < 0F) {
            return true;
        }
        // The box is the radius plus 0.02, pushed one float step outward so rounding only enlarges
        // it: x 10, radius 2 spans just under 7.98 to just over 12.02.
        float margin = 0.02F;
        float minX = Math.nextDown(light.x() - radius - margin);
        float minY = Math.nextDown(light.y() - radius - margin);
        float minZ = Math.nextDown(light.z() - radius - margin);
        float maxX = Math.nextUp(light.x() + radius + margin);
        float maxY = Math.nextUp(light.y() + radius + margin);
        float maxZ = Math.nextUp(light.z() + radius + margin);
        return WorldWarp.sideVisible(frustum, minX, minY, minZ, maxX, maxY, maxZ);
    }

    String diagnostics() {
        return " lightViewConsidered=" + consideredCount
            + " lightViewSelected=" + selectedCount;
    }
}
