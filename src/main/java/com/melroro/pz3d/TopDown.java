/*
 * Runs the top-down camera mode. It decides when the mode applies, derives camera distance from
 * the game's zoom and screen height, builds a view pitched down at a fixed 45 degrees with a
 * perspective or orthographic projection, and turns the pointer into a world ray clipped just
 * below the current level's ceiling. A per-thread render view, opened by renderView(view,
 * distance) and released by closing the returned handle, takes precedence in active, orthographic,
 * distance and view for that thread. Pointer size and the UI-hover flag are volatile statics:
 * pointer and observeUi write them, and the ray and distance code reads them.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.Core;

final class TopDown {
    private record RenderView(Camera.View view, float distance) {
    }

    record Pointer(float x, float y, int width, int height) {
    }

    static final float DEFAULT_PITCH = (float) -Math.toRadians(45.0);
    /**
     * Until pointer(...) is first called, the pointer is the centre of a 1x1 surface, so distance
     * falls back to the screen height.
     */
    private static volatile Pointer pointerState = new Pointer(.5f, .5f, 1, 1);
    private static volatile boolean uiHovered;
    private static final ThreadLocal<RenderView> renderViews = new ThreadLocal<>();

    /**
     * Nesting is rejected, so the caller must close the returned handle (for example with
     * try-with-resources); closing removes the override for this thread only.
     */
    static AutoCloseable renderView(Camera.View view, float distance) {
        if (renderViews.get() != null) throw new IllegalStateException("Render view already active");
        renderViews.set(new RenderView(view, distance));
        return renderViews::remove;
    }

    static Camera.View renderView() {
        return renderViews.get() == null ? null : renderViews.get().view;
    }

    static boolean selected() {
        return PlayerControls.selected() == PlayerControls.Mode.TOP_DOWN;
    }

    static boolean active() {
        return renderViews.get() != null || (selected() && !FreeCamera.active());
    }

    static boolean orthographic() {
        return renderViews.get() != null || ClientSettings.get("topDownOrthographic");
    }

    static float distance() {
        if (renderViews.get() != null) return renderViews.get().distance;
        var core = Core.getInstance();
        var player = IsoPlayer.getInstance();
        int playerNumber = player == null ? 0 : player.getPlayerNum();
        // A pointer height above 1 means a real surface size has been reported; otherwise the
        // screen height is used, clamped to at least 1.
        int height = pointerState.height > 1 ? pointerState.height
                : Math.max(1, core.getScreenHeight());
        return distanceForScale(height, core.getZoom(playerNumber),
                Core.tileScale, ViewMath.FOV);
    }

    /**
     * Picks the distance at which one world unit spans as many pixels as a tile's diagonal at this
     * zoom. For example, tileScale 2 and zoom 1 give tile = 32*2*1.414 ≈ 90.5; with a 90 degree
     * fov (tan 45° = 1) and height 1080, the distance is 1080/(2*90.5) ≈ 5.97. Zoom is floored at
     * .01 and tileScale at 1 to avoid division by zero.
     */
    static float distanceForScale(int screenHeight, float zoom, int tileScale, float fov) {
        float tile = 32f * Math.max(1, tileScale) * (float) Math.sqrt(2.0)
                / Math.max(.01f, zoom);
        return screenHeight / (2f * (float) Math.tan(fov / 2f) * tile);
    }

    static void zoom(int wheel) {
        var player = IsoPlayer.getInstance();
        // Only the sign of the wheel reaches the game, inverted, so one call is one zoom step;
        // zero does nothing.
        if (wheel != 0) Core.getInstance().doZoomScroll(
                player == null ? 0 : player.getPlayerNum(), -Integer.signum(wheel));
    }

    static void pointer(float x, float y, int width, int height) {
        pointerState = new Pointer(x, y, Math.max(1, width), Math.max(1, height));
    }

    static Pointer pointer() {
        return pointerState;
    }

    static boolean overUi() {
        return uiHovered;
    }

    static void observeUi() {
        var pointer = pointerState;
        // The flag is forced false whenever the mode is inactive, whatever the pointer is over.
        uiHovered = active() && NativePointer.overUi((int) pointer.x, (int) pointer.y);
    }

    /**
     * Yaw comes from the player's facing unless the mod data holds a finite saved yaw, which wins.
     * Without a player, the controller's yaw is kept. Pitch is always reset to DEFAULT_PITCH.
     */
    static void enter(Controller controller, IsoPlayer player) {
        float yaw = player == null ? controller.yaw
                : (float) Math.atan2(player.getForwardDirectionY(), player.getForwardDirectionX());
        float pitch = DEFAULT_PITCH;
        if (player != null && player.getModData().rawget("PZ3D.TopDownYaw")
                instanceof Number value && Float.isFinite(value.floatValue()))
            yaw = value.floatValue();
        controller.yaw = yaw;
        controller.pitch = pitch;
        LookState.reset(yaw, pitch);
    }

    static void leave(IsoPlayer player) {
        if (player == null) return;
        var view = LookState.get();
        // Saved as a double under the same key that enter reads back.
        player.getModData().rawset("PZ3D.TopDownYaw", (double) view.yaw());
    }

    /**
     * Vertical input is dropped, and pitch is snapped back to the default after every turn.
     */
    static void look(double dx, double dy) {
        LookState.turn(dx, 0.0);
        LookState.reset(LookState.get().yaw(), DEFAULT_PITCH);
    }

    static Camera.View view(float x, float y, float z, float yaw, float pitch, float distance) {
        // Elevation is fixed at DEFAULT_PITCH whatever pitch is passed: horizontal = cos(-45°) ≈
        // .707 and direction.z ≈ -.707. The eye sits distance units back along that direction from
        // a point 0.8 above z.
        float elevation = DEFAULT_PITCH;
        float horizontal = (float) Math.cos(elevation);
        var direction = new Vector3f((float) Math.cos(yaw) * horizontal,
                (float) Math.sin(yaw) * horizontal, (float) Math.sin(elevation));
        return new Camera.View(new Vector3f(x, y, z + 0.8f)
                .fma(-distance, direction), direction, false);
    }

    static Camera.View view(Controller controller) {
        return renderViews.get() != null ? renderViews.get().view
                : view(controller.x, controller.y, controller.z,
                        controller.yaw, controller.pitch, distance());
    }

    static Matrix4f projection(float aspect, Camera.View view,
                               float fov, boolean orthographic, float distance) {
        var origin = view.origin();
        var direction = view.direction();
        if (!orthographic)
            return ViewMath.projection(aspect, origin.x, origin.y, origin.z,
                    direction.x, direction.y, direction.z, fov);
        // The half-height equals the perspective frustum's half-height at the target distance, so
        // switching projection keeps the same scale on screen.
        float height = distance * (float) Math.tan(fov / 2f);
        // lookAt is fed mirrored y values and the result is scaled by -1 in y, so the matrix
        // accepts world coordinates directly. Near is .02 and far is 160.
        return new Matrix4f().ortho(-height * aspect, height * aspect,
                        -height, height, 0.02f, 160f)
                .lookAt(origin.x, -origin.y, origin.z,
                        origin.x + direction.x, -origin.y - direction.y,
                        origin.z + direction.z, 0f, 0f, 1f)
                .scale(1f, -1f, 1f);
    }

    static Camera.View ray(Matrix4f projectionView,
                           float mouseX, float mouseY, int width, int height) {
        var inverse = new Matrix4f(projectionView).invert();
        // Pixels are mapped to clip space with y flipped: on an 800x600 surface, pixel (0,0)
        // becomes (-1, 1). Near and far points are then unprojected at clip z -1 and 1.
        float x = 2f * mouseX / Math.max(1, width) - 1f;
        float y = 1f - 2f * mouseY / Math.max(1, height);
        var near = inverse.transformProject(new Vector3f(x, y, -1f));
        var far = inverse.transformProject(new Vector3f(x, y, 1f));
        return new Camera.View(near, far.sub(near).normalize(), false);
    }

    static float ceiling(float z) {
        float roof = 2.44949f;
        // The .001 pushes a z lying exactly on a level boundary into the upper level. z = 0 gives
        // 1*2.44949 - .17 ≈ 2.279; z = 2.44949 gives 2*2.44949 - .17 ≈ 4.729.
        return ((float) Math.floor((z + .001f) / roof) + 1f) * roof - CEILING_INSET;
    }

    static Camera.View clip(Camera.View view, float plane) {
        var origin = new Vector3f(view.origin());
        var direction = view.direction();
        // Only a descending ray whose origin is above the plane is advanced to the plane. Either
        // way, fresh vectors are returned and the input view is left untouched.
        if (direction.z < -.001f && origin.z > plane)
            origin.fma((plane - origin.z) / direction.z, direction);
        return new Camera.View(origin, new Vector3f(direction), false);
    }

    static Camera.View pointerRay(Controller controller) {
        var pointer = pointerState;
        return pointerRay(controller, pointer.x, pointer.y);
    }

    static Camera.View pointerRay(Controller controller, float mouseX, float mouseY) {
        return clip(screenRay(controller, mouseX, mouseY),
                ceiling(controller.z) - .01f);
    }

    static Camera.View screenRay(Controller controller, float mouseX, float mouseY) {
        // The aspect ratio and size always come from the reported pointer surface, even when
        // explicit mouse coordinates are passed.
        var pointer = pointerState;
        float distance = distance();
        // The view is built around the origin, and the controller position is added to the ray
        // afterwards.
        var local = view(0f, 0f, 0f, controller.yaw,
                controller.pitch, distance);
        var ray = ray(projection((float) pointer.width / pointer.height, local,
                ViewMath.FOV, orthographic(), distance), mouseX, mouseY,
                pointer.width, pointer.height);
        ray.origin().add(controller.x, controller.y, controller.z);
        return ray;
    }

    static Vector3f point(Camera.View ray, float z) {
        float distance = (z - ray.origin().z) / ray.direction().z;
        // A negative distance (plane behind the origin) is clamped to zero, so the ray's origin is
        // returned instead.
        return new Vector3f(ray.origin())
                .fma(Math.max(0f, distance), ray.direction());
    }

    static Vector3f aimPoint(Controller controller) {
        return point(pointerRay(controller), controller.z);
    }

    static float aimYaw(Controller controller) {
        return NativeLocomotion.targetYaw(controller.x, controller.y,
                controller.yaw, aimPoint(controller));
    }

    private TopDown() {
    }

    /**
     * The ray clip plane and the visibility ceiling sit this far below the next level's floor.
     */
    static final float CEILING_INSET = .17f;
}
