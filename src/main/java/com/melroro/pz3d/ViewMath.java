/*
 * Field-of-view arithmetic and the matrices built from it. The base angle is 78°, and a zoom
 * amount from 0 to 1 narrows it by up to 12°. An eye-lift factor above 1 narrows it further.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ViewMath {
    static final float FOV = (float) Math.toRadians(78.0);

    // Combined projection and view matrix at the default field of view.
    static Matrix4f projection(float aspect, float eyeX, float eyeY, float eyeZ,
                               float dirX, float dirY, float dirZ) {
        return projection(aspect, eyeX, eyeY, eyeZ, dirX, dirY, dirZ, FOV);
    }

    /**
     * Amount 0 gives 78° and amount 1 gives 66°.
     */
    static float fieldOfView(float amount) {
        return FOV - (float) Math.toRadians(12.0) * amount;
    }

    /**
     * The tangent ratio of the given angle to the base angle. At 66°, tan 33° / tan 39° ≈ 0.649 /
     * 0.810 ≈ 0.80.
     */
    static float lookScale(float fieldOfView) {
        return (float) (Math.tan(fieldOfView / 2f) / Math.tan(FOV / 2f));
    }

    /**
     * Converts a horizontal angle to a vertical one. For 90° at 16:9: tan 45° / 1.778 = 0.5625,
     * atan gives 29.4°, doubled ≈ 58.7°.
     */
    static float verticalFov(float horizontalFov, float aspect) {
        return 2f * (float) Math.atan(Math.tan(horizontalFov / 2f) / aspect);
    }

    /**
     * Starts from the vehicle's horizontal degrees converted to vertical. It shrinks the tangent
     * by the full-zoom ratio and by eyeLift when that exceeds 1, then interpolates by amount.
     */
    static float firstPersonFov(float vehicleDegrees, float aspect, float amount, float eyeLift) {
        float baseFov = verticalFov((float) Math.toRadians(vehicleDegrees), aspect);
        float sizeRatio = (float) (Math.tan(fieldOfView(1f) / 2f) / Math.tan(FOV / 2f));
        float compressedFov = 2f * (float) Math.atan(Math.tan(baseFov / 2f) * sizeRatio
                / Math.max(1f, eyeLift));
        return baseFov + (compressedFov - baseFov) * amount;
    }

    static float fieldOfView(float amount, float eyeLift) {
        // Same compression as firstPersonFov, applied to the base angle.
        float liftedFov = 2f * (float) Math.atan(
                Math.tan(fieldOfView(1f) / 2f) / Math.max(1f, eyeLift));
        return FOV + (liftedFov - FOV) * amount;
    }

    static Matrix4f projection(float aspect, float eyeX, float eyeY, float eyeZ,
                               float dirX, float dirY, float dirZ, float fieldOfView) {
        // Near and far planes are 0.02 and 160 with Z up. The final scale mirrors Y, so the eye
        // and target are passed with Y negated to match.
        return new Matrix4f()
                .perspective(fieldOfView, aspect, 0.02F, 160.0F)
                .lookAt(eyeX, -eyeY, eyeZ, eyeX + dirX, -eyeY - dirY, eyeZ + dirZ, 0f, 0f, 1f)
                .scale(1f, -1f, 1f);
    }

    // Unprojects a pixel through a view placed at the origin, giving the ray direction.
    static Vector3f pointerDirection(float pixelX, float pixelY, int width, int height,
                                     Vector3f direction, float fieldOfView) {
        // The eye sits at the origin because only the direction matters.
        Matrix4f viewProjection = projection((float) width / height, 0f, 0f, 0f,
                direction.x, direction.y, direction.z, fieldOfView);
        // Pixel to normalized device coordinates, with Y flipped because pixel rows grow downward.
        // z = 1 is the far plane, so the unprojected point lies along the ray from the origin.
        Vector3f point = new Vector3f(2f * pixelX / width - 1f, 1f - 2f * pixelY / height, 1f);
        return viewProjection.invert().transformProject(point).normalize();
    }

    /**
     * Places a model at (x, y, z) at 1.5 times its size.
     */
    static Matrix4f model(float x, float y, float z, float yaw) {
        return new Matrix4f().translation(x, y, z)
                .scale(1.5F)
                // Swap Y and Z so the model stands upright in the Z-up world.
                .mul(new Matrix4f().m11(0f).m12(1f).m21(1f).m22(0f))
                // Apply the yaw, then mirror X.
                .rotateY(-yaw).scale(-1f, 1f, 1f);
    }

    private ViewMath() {}
}
