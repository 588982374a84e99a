/*
 * Frustum-culls native prop bounds and counts how many were submitted or rejected. begin must run
 * before any visible call, since it loads the frustum from the matrix, stores the render origin
 * and zeroes both counters. visible moves each local box into origin-relative world space and
 * tests it against that frustum. The shared scratch vectors mean one instance serves one caller at
 * a time.
 */
package com.melroro.pz3d;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class PropVisibility {
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Vector3f minimum = new Vector3f();
    private final Vector3f maximum = new Vector3f();
    private float originX;
    private float originY;
    private float originZ;
    int submitted;
    int rejected;

    void begin(Matrix4f matrix, float ox, float oy, float oz) {
        frustum.set(matrix);
        originX = ox;
        originY = oy;
        originZ = oz;
        rejected = 0;
        submitted = 0;
    }

    /**
     * Non-finite or inverted bounds are counted as submitted and drawn rather than culled, so a
     * bad box never hides a prop.
     */
    boolean visible(Vector3f localMinimum, Vector3f localMaximum, Matrix4f transform) {
        if (!localMinimum.isFinite() || !localMaximum.isFinite() || localMinimum.x > localMaximum.x
                || localMinimum.y > localMaximum.y || localMinimum.z > localMaximum.z) {
            ++submitted;
            return true;
        }
        transform.transformAab(localMinimum, localMaximum, minimum, maximum);
        minimum.sub(originX, originY, originZ);
        maximum.sub(originX, originY, originZ);
        if (!minimum.isFinite() || !maximum.isFinite()) {
            ++submitted;
            return true;
        }
        // The box grows by 0.002 on every side, so a prop that only touches a frustum plane is
        // kept despite rounding.
        boolean visible = WorldWarp.visible(frustum, minimum.x - 0.002F, minimum.y - 0.002F,
                minimum.z - 0.002F, maximum.x + 0.002F, maximum.y + 0.002F, maximum.z + 0.002F, false);
        if (visible) ++submitted;
        else ++rejected;
        return visible;
    }

    String diagnostics() {
        return " nativePropsSubmitted=" + submitted + " nativePropsRejected=" + rejected;
    }
}
