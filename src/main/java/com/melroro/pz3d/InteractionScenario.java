/*
 * Drives a scripted probe that opens, closes or switches one door, window or light switch and
 * times how long the renderer takes to show the change. start dispatches select, toggle or clear.
 * select picks the nearest qualifying object on the player's level and records its state and the
 * lights it affects, toggle performs the native action and builds a Request, and clear undoes the
 * change. After a toggle, rendered is fed each submitted frame and status is polled, and together
 * they move the Request from native state change to visual change to ready. Selection, aim and
 * restore flags live in static fields shared by all these calls.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoWindow;

final class InteractionScenario {
    /**
     * Tracks one toggle from command to ready. nativeAt is when the object's own state flipped,
     * visualAt is the first frame showing the change, and readyAt is the first frame where the
     * lights also match and no shadow probes are pending. Zero means a stage has not been reached,
     * and sceneVersion starts at Long.MIN_VALUE so the first rendered call always recomputes the
     * shape.
     */
    static final class Request {
        final IsoObject object;
        final boolean geometry;
        final boolean on;
        final List<Lights.Light> sources;
        final List<Object> before;
        final long started;
        volatile long nativeAt;
        volatile boolean nativeReady;
        long sceneVersion = Long.MIN_VALUE;
        long visualAt;
        long readyAt;
        boolean changed;
        volatile String status = "waiting render";
        float beforePose = Float.NaN;
        boolean sashBeforeNative;
        int handFrames;

        Request(IsoObject object, boolean geometry, boolean on, List<Lights.Light> sources, List<Object> before,
                long started, long nativeAt) {
            this.object = object;
            this.geometry = geometry;
            this.on = on;
            this.sources = List.copyOf(sources);
            this.before = before;
            this.started = started;
            this.nativeAt = nativeAt;
            // A nativeAt of zero means the state had not flipped when the command returned, which
            // perform allows only for windows; status fills it in later through nativeState.
            nativeReady = nativeAt != 0L;
        }

        /**
         * Records the native flip once: it returns true only on the first call that sees the
         * object in the requested state, so the caller logs the event exactly once.
         */
        boolean nativeState(boolean nativeOn, long now) {
            if (nativeReady || nativeOn != on) {
                return false;
            }
            nativeAt = now;
            nativeReady = true;
            return true;
        }

        boolean observe(boolean shapeChanged, boolean lightsReady, int pending, long now) {
            if (!nativeReady) {
                return false;
            }
            // Visual change is first stamped when a door or window's shape differs, or for a
            // switch when the lights match and, if turning on, no probes are pending.
            if (visualAt == 0L && (geometry ? shapeChanged : lightsReady && (!on || pending == 0))) {
                visualAt = now;
            }
            // Readiness needs the visual stamp plus matching lights and zero pending probes. A
            // door's shape may change on one frame while probes finish several frames later, which
            // leaves readyAt after visualAt.
            var ready = visualAt != 0L && lightsReady && pending == 0;
            if (ready && readyAt == 0L) {
                readyAt = now;
            }
            return ready;
        }

        /**
         * Each stage is reported in milliseconds relative to started, or as pending if it has not
         * been reached.
         */
        String times(long now) {
            return "nativeMs=" + (nativeReady ? formatMillis(nativeAt - started) : "pending") +
                    " visualSubmitMs=" + (visualAt == 0L ? "pending" : formatMillis(visualAt - started)) +
                    " readySubmitMs=" + (readyAt == 0L ? "pending" : formatMillis(readyAt - started)) +
                    " sashBeforeNative=" + sashBeforeNative + " handFrames=" + handFrames;
        }
    }

    private static IsoObject target;
    private static boolean initialState;
    /**
     * Set while a window restore waits for the player's window state to end; while it is set,
     * toggle and select are refused and status keeps retrying restore.
     */
    private static boolean restorePending;
    /**
     * Aim point at the centre of the target's bounds, recomputed at select and before each toggle
     * and pushed to Main.scenarioAim.
     */
    private static float aimX;
    private static float aimY;
    private static float aimZ;
    private static List<Lights.Light> sources = List.of();
    private static String statusText = "ready clear";
    /**
     * Volatile, so a Request published by perform is seen by the next read in rendered or status,
     * even on another thread.
     */
    private static volatile Request request;

    static boolean known(String action) {
        return Set.of("select", "toggle", "clear").contains(action);
    }

    static IsoWindow window() {
        return target instanceof IsoWindow selected ? selected : null;
    }

    static boolean kindKnown(String kind) {
        return Set.of("door", "window", "switch").contains(kind);
    }

    /**
     * Any RuntimeException from perform, including its deliberate state and argument checks, drops
     * the current request and becomes a failed status plus a diagnostics event instead of
     * propagating.
     */
    static void start(String action, String kind, float range) {
        try {
            perform(action, kind, range);
        } catch (RuntimeException error) {
            request = null;
            statusText = "failed " + error.getClass().getSimpleName() + ": " + error.getMessage();
            ScenarioDiagnostics.event("interaction-failed", statusText);
        }
    }

    private static void perform(String action, String kind, float range) {
        if (!ScenarioDiagnostics.controlled() || !ScenarioDiagnostics.active() || !known(action)) {
            throw new IllegalStateException("Interaction probe requires active scenario diagnostics");
        }
        if (action.equals("clear")) {
            clear();
            return;
        }
        if (!kindKnown(kind)) {
            throw new IllegalArgumentException("Unknown interaction kind");
        }
        var player = IsoPlayer.getInstance();
        var scene = Main.authorWorld();
        if (action.equals("select")) {
            // Selecting first clears the previous target. For a window this can leave
            // restorePending set; restore then returns false and the select is refused.
            clear();
            if (!restore()) {
                throw new IllegalStateException("Wait for the previous native window action to finish clearing");
            }
            IsoObject best = null;
            // bestRange starts at range and shrinks to each closer candidate, so the strict test
            // keeps the nearest object closer than range; an object exactly at range is never
            // chosen.
            var bestRange = range;
            for (var hit : scene.targets()) {
                var object = hit.object();
                var prepared = switch (kind) {
                    case "door" -> object instanceof IsoDoor && !WorldMirror.wideDoor(object);
                    case "window" -> object instanceof IsoWindow window && Interaction.windowAction(window);
                    case "switch" -> object instanceof IsoLightSwitch lightSwitch && Lights.powered(lightSwitch);
                    default -> false;
                };
                // Only objects that have a square and sit on the player's integer level count, and
                // distance is measured from the tile centre in x and y only.
                if (!prepared || object.getSquare() == null || object.getSquare().getZ() != (int) player.getZ()) {
                    continue;
                }
                var distance = (float) Math.hypot(object.getX() + 0.5f - player.getX(),
                        object.getY() + 0.5f - player.getY());
                if (distance >= bestRange) {
                    continue;
                }
                bestRange = distance;
                best = object;
            }
            // When nothing qualifies, the error lists up to five nearest windows on that level
            // with position, orientation and whether windowAction accepts them.
            if (best == null) {
                var nearbyWindows = scene.targets().stream()
                        .filter(candidate -> candidate.object() instanceof IsoWindow &&
                                candidate.object().getSquare() != null &&
                                candidate.object().getZ() == (int) player.getZ())
                        .distinct()
                        .sorted(Comparator.comparingDouble(candidate -> Math.hypot(
                                candidate.object().getX() + 0.5f - player.getX(),
                                candidate.object().getY() + 0.5f - player.getY())))
                        .limit(5)
                        .map(candidate -> {
                            var window = (IsoWindow) candidate.object();
                            return window.getX() + ":" + window.getY() + " north=" + window.getNorth() +
                                    " operable=" + Interaction.windowAction(window);
                        })
                        .toList();
                throw new IllegalStateException("No prepared " + kind + " within " + range + " tiles at "
                        + player.getX() + "," + player.getY() + "; nearest prepared windows=" + nearbyWindows);
            }
            target = best;
            // initialState is the open or activated state that clear later returns the object to.
            initialState = isOpenState(target);
            // A switch watches the lights that Lights.collect gathers for it. A door or window
            // watches every current light whose sphere contains a point above its tile centre.
            if (target instanceof IsoLightSwitch selected) {
                var collected = new ArrayList<Lights.Light>();
                Lights.collect(selected, collected);
                sources = List.copyOf(collected);
            } else {
                var cx = target.getX() + 0.5f;
                var cy = target.getY() + 0.5f;
                var cz = target.getZ() * 2.44949f + 1.0f;
                sources = Main.lights().stream()
                        .filter(light -> (light.x() - cx) * (light.x() - cx) + (light.y() - cy) * (light.y() - cy) +
                                (light.z() - cz) * (light.z() - cz) < light.radius() * light.radius())
                        .toList();
            }
            // Without a light to watch the probe can never reach ready, so such targets are
            // rejected and the selection is undone.
            if (sources.isEmpty()) {
                target = null;
                sources = List.of();
                throw new IllegalStateException("Selected object has no active influencing lamps");
            }
            aimAt(findHit(scene, target), scene);
            statusText = "ready selected kind=" + kind + " x=" + target.getX() + " y=" + target.getY() +
                    " z=" + target.getZ() + " state=" + initialState + " lights=" + sources.size() +
                    " distance=" + bestRange;
            ScenarioDiagnostics.event("interaction-selected", statusText);
            return;
        }
        // A toggle needs no pending window restore, a selected target, no unfinished request, and
        // the player within three tiles of the target centre.
        if (restorePending) {
            throw new IllegalStateException("Wait for the previous native window action to finish clearing");
        }
        if (target == null) {
            throw new IllegalStateException("Select an interaction target first");
        }
        // Status prefixes drive the flow: only a request whose status starts with ready frees the
        // slot for another toggle.
        if (request != null && !request.status.startsWith("ready ")) {
            throw new IllegalStateException("Previous interaction is unfinished");
        }
        var distance = (float) Math.hypot(target.getX() + 0.5f - player.getX(), target.getY() + 0.5f - player.getY());
        if (distance > 3.0f) {
            throw new IllegalStateException("Interaction target out of reach: " + distance);
        }
        var hit = findHit(scene, target);
        if (hit != null) {
            aimAt(hit, scene);
        }
        Main.scenarioAim(aimX, aimY, aimZ);
        // Shape and opening pose are snapshotted before the native call; rendered and status
        // compare later frames against them.
        var before = shape(scene, target);
        var pose = Main.scenarioOpeningPose(target);
        var open = isOpenState(target);
        // started is taken just before the native call and native_ just after, so commandMs is the
        // call's own duration and every later stage is measured from started.
        var invoke = System.nanoTime();
        Main.scenarioQuick(target);
        var native_ = System.nanoTime();
        var nativeOn = isOpenState(target);
        // A door or switch must flip during the call. A window may flip later, after the
        // character's gesture, so it gets nativeAt zero and status records the flip.
        if (nativeOn == open && !(target instanceof IsoWindow)) {
            throw new IllegalStateException("Native interaction did not change state (locked, barricaded or unavailable)");
        }
        // geometry is true for doors and windows, whose change is judged by shape; on is the
        // requested state, the opposite of the state before the call.
        request = new Request(target, target instanceof IsoDoor || target instanceof IsoWindow, !open, sources,
                before, invoke, nativeOn != open ? native_ : 0L);
        request.beforePose = pose;
        ScenarioDiagnostics.event("interaction-command", "on=" + !open + " commandMs=" +
                formatMillis(native_ - invoke) + " sources=" + sources.size());
        if (nativeOn != open) {
            ScenarioDiagnostics.event("interaction-native", request.times(native_));
        }
    }

    private static void aimAt(WorldHit hit, WorldMirror.Scene scene) {
        var aim = aimPoint(hit);
        aimX = aim.x;
        aimY = aim.y;
        aimZ = aim.z;
        Main.scenarioAim(aimX, aimY, aimZ);
    }

    /**
     * Prefers the object's entry whose model has motion but no flight, otherwise the first entry
     * for the object, or null if the scene lacks it.
     */
    private static WorldHit findHit(WorldMirror.Scene scene, IsoObject object) {
        WorldHit first = null;
        for (var hit : scene.targets()) {
            if (hit.object() != object) {
                continue;
            }
            if (first == null) {
                first = hit;
            }
            if (hit.model() != null && hit.model().motion() != null && hit.model().motion().flight() == null) {
                return hit;
            }
        }
        return first;
    }

    /**
     * Uses the centre of the box, or of the model's bounds at its current animated pose, so the
     * aim follows a moving door or sash.
     */
    static Vector3f aimPoint(WorldHit hit) {
        var box = hit.model() == null ? hit.box() :
                OpeningAnimations.bounds(OpeningAnimations.pose(hit.model(), System.nanoTime()));
        return new Vector3f((box.x0() + box.x1()) * 0.5f, (box.y0() + box.y1()) * 0.5f,
                (box.z0() + box.z1()) * 0.5f);
    }

    /**
     * Fingerprints each scene entry for the object as box corners and orientation, texture, and a
     * copy of the pose matrix when a model exists. Equal lists mean nothing visible changed, and
     * an empty list means the object is absent.
     */
    static List<Object> shape(WorldMirror.Scene scene, IsoObject object) {
        var result = new ArrayList<>();
        for (var hit : scene.targets()) {
            if (hit.object() != object) {
                continue;
            }
            var box = hit.box();
            result.add(List.of(box.x0(), box.y0(), box.z0(), box.x1(), box.y1(), box.z1(), hit.north()));
            result.add(hit.texture());
            if (hit.model() != null) {
                result.add(new Matrix4f(OpeningAnimations.pose(hit.model(), System.nanoTime()).transform()));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Runs once per rendered frame with that frame's lights. It does nothing before the native
     * flip is recorded or after ready.
     */
    static void rendered(WorldMirror.Scene scene, List<Lights.Light> frameLights) {
        var activeRequest = request;
        if (activeRequest == null || !activeRequest.nativeReady || activeRequest.status.startsWith("ready ")) {
            return;
        }
        // The shape is compared only when the scene version moves, and the result is kept in
        // changed for the frames in between.
        if (activeRequest.sceneVersion != scene.version()) {
            activeRequest.sceneVersion = scene.version();
            var after = shape(scene, activeRequest.object);
            activeRequest.changed = changedShape(activeRequest.object instanceof IsoWindow, activeRequest.before, after);
        }
        var reconciled = true;
        // Lights reconcile when each source is present in the frame for a door, a window or a
        // switch turned on, and absent for a switch turned off. A switch turned off with two
        // sources reconciles only once neither appears.
        for (var source : activeRequest.sources) {
            var found = false;
            for (var light : frameLights) {
                if (sameLight(source, light)) {
                    found = true;
                    break;
                }
            }
            if (found != (activeRequest.geometry || activeRequest.on)) {
                reconciled = false;
                break;
            }
        }
        // Shadow probes are waited on only when the sources are expected to be lit.
        var pending = activeRequest.geometry || activeRequest.on ? PointShadows.probePending(activeRequest.sources) : 0;
        var now = System.nanoTime();
        var beforeVisual = activeRequest.visualAt == 0L;
        var ready = activeRequest.observe(activeRequest.changed, reconciled, pending, now);
        // The visual event is logged once, on the frame where visualAt first becomes non-zero.
        if (beforeVisual && activeRequest.visualAt != 0L) {
            ScenarioDiagnostics.event("interaction-visual", activeRequest.times(now));
        }
        if (ready) {
            activeRequest.status = "ready on=" + activeRequest.on + " sources=" + activeRequest.sources.size() +
                    " " + activeRequest.times(now);
            ScenarioDiagnostics.event("interaction-ready", activeRequest.status);
        } else {
            activeRequest.status = "waiting visual=" + (activeRequest.visualAt != 0L) +
                    " lightState=" + reconciled + " pending=" + pending;
        }
    }

    /**
     * Lights are matched by exact float equality of position and radius rather than by identity.
     */
    private static boolean sameLight(Lights.Light left, Lights.Light right) {
        return left.x() == right.x() && left.y() == right.y() && left.z() == right.z() &&
                left.radius() == right.radius();
    }

    /**
     * For a window any difference counts, even its entries vanishing. For other objects an empty
     * after list is not a change.
     */
    static boolean changedShape(boolean windowTarget, List<Object> before, List<Object> after) {
        return (windowTarget || !after.isEmpty()) && !after.equals(before);
    }

    /**
     * Anything that is neither a door nor a window is cast to a light switch, and the cast throws
     * for any other type.
     */
    private static boolean isOpenState(IsoObject object) {
        return object instanceof IsoDoor door ? door.IsOpen()
                : object instanceof IsoWindow window ? window.IsOpen()
                : ((IsoLightSwitch) object).isActivated();
    }

    /**
     * Besides reporting, each poll advances state: it retries a pending restore, records a late
     * native flip and tracks window hand motion.
     */
    static String status() {
        if (restorePending) {
            return restore() ? statusText : "waiting native window cleanup";
        }
        var activeRequest = request;
        if (activeRequest == null) {
            return statusText;
        }
        // For a window, counts polls while the player's gesture targets it in the requested
        // direction. It logs once if the sash pose moved by more than 0.01 before the native state
        // flipped.
        if (activeRequest.object instanceof IsoWindow && Float.isFinite(activeRequest.beforePose)) {
            var gesture = WindowGesture.current();
            var pose = Main.scenarioOpeningPose(activeRequest.object);
            if (gesture != null && gesture.window() == activeRequest.object && gesture.opening() == activeRequest.on) {
                activeRequest.handFrames++;
                if (Math.abs(pose - activeRequest.beforePose) > 0.01f &&
                        isOpenState(activeRequest.object) != activeRequest.on &&
                        !activeRequest.sashBeforeNative) {
                    activeRequest.sashBeforeNative = true;
                    ScenarioDiagnostics.event("interaction-hand-motion",
                            "phase=" + gesture.phase() + " pose=" + pose + " native=" + isOpenState(activeRequest.object));
                }
            }
        }
        if (activeRequest.nativeState(isOpenState(activeRequest.object), System.nanoTime())) {
            ScenarioDiagnostics.event("interaction-native", activeRequest.times(activeRequest.nativeAt));
        }
        // Until the native flip, the request's own status is hidden behind a waiting message.
        return activeRequest.nativeReady ? activeRequest.status : "waiting native window state";
    }

    /**
     * Returns false, leaving restorePending set, while a traversal or a window open or close state
     * runs. Otherwise it resets a changed window and releases the selection in a finally, even if
     * the reset throws.
     */
    static boolean restore() {
        if (!restorePending) {
            return true;
        }
        var player = IsoPlayer.getInstance();
        var state = player == null || player.getCurrentState() == null ? "" :
                player.getCurrentState().getClass().getSimpleName();
        if (Traversal.active() || state.equals("OpenWindowState") || state.equals("CloseWindowState")) {
            return false;
        }
        try {
            if (target instanceof IsoWindow window && window.getSquare() != null && isOpenState(window) != initialState) {
                Main.scenarioRestoreWindow(window);
            }
        } finally {
            restorePending = false;
            target = null;
            sources = List.of();
            statusText = "ready clear";
        }
        return true;
    }

    /**
     * Drops the request, then returns the target to its initial state. Windows go through the
     * deferred restore, while doors and switches get one more native action aimed at them; the
     * finally releases the selection whether or not that action throws.
     */
    static void clear() {
        request = null;
        if (restorePending) {
            return;
        }
        if (target instanceof IsoWindow) {
            restorePending = true;
            restore();
            return;
        }
        try {
            if (target != null && target.getSquare() != null && isOpenState(target) != initialState) {
                var scene = Main.authorWorld();
                var hit = findHit(scene, target);
                if (hit != null) {
                    aimAt(hit, scene);
                }
                Main.scenarioQuick(target);
            }
        } finally {
            target = null;
            sources = List.of();
            statusText = "ready clear";
        }
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, using Locale.ROOT so the separator
     * is a dot; 1_500_000 becomes 1.500.
     */
    private static String formatMillis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }

    private InteractionScenario() {}
}
