package com.melroro.pz3d;

/** Lamp work priority rules. */
final class LampWorkPriority {
    private LampWorkPriority() { }

    /** Whether a street light is ahead, around the viewer, or within the widened view cone. */
    static boolean streetRelevant(Lights.Light light, StreamView.View view) {
        if (!light.street()) return false;
        // Lights ahead of the viewer are relevant regardless of distance.
        if (PointShadows.ahead(light.x(), light.y(),
                light.radius(), view.x(), view.y(), view.vx(), view.vy())) return true;
        double dx = light.x() - view.x(), dy = light.y() - view.y();
        double d = Math.hypot(dx, dy);
        double light_radius = light.radius();
        // The viewer stands inside the light's radius.
        if (d <= light_radius) return true;
        // Lights beyond 64 units plus their radius are never relevant here.
        double reach = 64.0 + light_radius;
        if (d > reach) return false;
        // Widen the view cone by the light's angular radius.
        double edge = Math.asin(Math.min(1.0, light_radius / d));
        return (dx * view.dx() + dy * view.dy()) / d
                >= Math.cos(Math.min(Math.PI, view.halfFov() + edge));
    }

    /** Computes the lamp service rank from the light's flags. */
    static int service(boolean vehicle, boolean visible, boolean street,
                       boolean current, boolean prepared, boolean ahead,
                       boolean immediate) {
        // Vehicle lights always take rank 0.
        if (vehicle) return 0;
        int steady = visible && (current || ahead) ? 1
                : visible && prepared ? 2
                : immediate && current ? 3 : 4;
        if (!ScenarioRendering.lampStreetPriority()) return steady;
        // With street priority, visible street lights rank 1, immediate ones 2, and everything
        // else drops one rank.
        return street ? visible ? 1 : immediate ? 2 : steady + 1 : steady + 1;
    }
}
