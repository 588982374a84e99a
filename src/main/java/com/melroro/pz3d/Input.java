/*
 * Polls GLFW keyboard, mouse and window focus once per poll() call and turns them into Sample
 * records for the Java-side player controls. It also decides which game keys, mouse buttons and
 * Lua events the game must not see. poll() takes the first matching branch (menu, authoring scene,
 * settings, inactive controls, free camera, top-down or full gameplay), updates the gesture and
 * edge trackers, and passes its sample to polled(). polled() puts one-shot clicks and action bits
 * in the ActionMailbox and merges held state, edges and mouse deltas into pendingSample. consume()
 * returns that merged sample together with at most one mailbox action. Focus changes, grab
 * changes, pointer engagement, menu changes and routing changes clear the queues and held state.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.lwjgl.glfw.GLFW;
import org.lwjglx.input.KeyCodes;
import org.lwjglx.input.Keyboard;
import org.lwjglx.opengl.Display;

import zombie.GameTime;
import zombie.GameWindow;
import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.input.GameKeyboard;
import zombie.input.Mouse;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoObject;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.ui.SpeedControls;
import zombie.ui.UIManager;
import zombie.ui.UITextEntryInterface;

/** Reads keyboard and mouse deltas for Java-side control mode. */
public final class Input {

    /**
     * One poll of input. focused, forward, strafe, sprint, crouch, aim and ads are held state;
     * toggle, ui, escape, jump, fire and use are one-shot edges; dx and dy are cursor position
     * differences as GLFW reports them. actions is a bit set: bits 0–9 are reload, rack and Hotbar
     * 1–8, bits 10 and 16 are melee gesture results, bits 17–21 are time controls, and HOLD_USE
     * (22) through WORLD_MIDDLE (29) are the named constants below.
     */
    public record Sample(boolean focused, boolean toggle, boolean ui, boolean escape, float forward, float strafe,
            boolean sprint, boolean crouch, boolean jump, boolean fire, boolean use, double dx, double dy,
            int actions, boolean aim, boolean ads) {

        /**
         * The shorter constructors fill the trailing components with defaults: ads false here, aim
         * false in the next one, then actions 0.
         */
        public Sample(boolean focused, boolean toggle, boolean ui, boolean escape, float forward, float strafe,
               boolean sprint, boolean crouch, boolean jump, boolean fire, boolean use, double dx, double dy,
               int actions, boolean aim) { this(focused, toggle, ui, escape, forward, strafe, sprint, crouch,
               jump, fire, use, dx, dy, actions, aim, false); }

        public Sample(boolean focused, boolean toggle, boolean ui, boolean escape, float forward, float strafe,
               boolean sprint, boolean crouch, boolean jump, boolean fire, boolean use, double dx, double dy,
               int actions) {
            this(focused, toggle, ui, escape, forward, strafe, sprint, crouch, jump,
                    fire, use, dx, dy, actions, false);
        }

        public Sample(boolean focused, boolean toggle, boolean ui, boolean escape, float forward, float strafe,
               boolean sprint, boolean crouch, boolean jump, boolean fire, boolean use, double dx, double dy) {
            this(focused, toggle, ui, escape, forward, strafe, sprint, crouch, jump, fire, use, dx, dy, 0);
        }

        /**
         * All-zero sample used as the "nothing pending" marker. takePendingSample compares against
         * it by identity, so an equal sample built elsewhere still counts as new input.
         */
        static final Sample EMPTY = new Sample(false, false, false, false,
                0.0F, 0.0F, false, false, false, false, false, 0.0, 0.0);
    }

    /**
     * Samples merged by submit() since the last consume(). accumulateAndGet and getAndSet are
     * atomic, so a poll that merges while a consume takes cannot lose an edge or a delta.
     */
    private static final AtomicReference<Sample> pendingSample = new AtomicReference<>(Sample.EMPTY);
    /**
     * Last non-empty pending sample handed out; takePendingSample repeats its held state when
     * nothing new has arrived.
     */
    private static Sample lastSample = Sample.EMPTY;
    // Latest sample produced by poll().
    private static volatile Sample currentSample = Sample.EMPTY;
    // Replaced on every fresh fire press, cleared once the trigger is released.
    private static volatile Object triggerToken;
    static Sample latest() { return currentSample; }
    /**
     * While the current mailbox action carries a fire click, that action's own aim flag decides
     * whether the attack counts as combat, so the click keeps the aim state it was polled with.
     * Otherwise the latest polled aim is used.
     */
    static boolean attackCombat() {
        return currentAction != null && currentAction.input().fire()
                ? currentAction.input().aim() : currentSample.aim();
    }
    /**
     * Callers compare the returned token by identity: the same object means the same aimed trigger
     * press is still held.
     */
    static Object heldTrigger() { return triggerToken; }
    /**
     * Example: with ADS on and left pressed this poll a new token is made; on the next poll the
     * button is still held but not freshly pressed, so the token is kept; releasing the button or
     * dropping ADS sets it to null. A held button never creates a token without a fresh press.
     */
    static void trigger(boolean active, boolean held, boolean pressed) {
        if (!active || !held) triggerToken = null;
        else if (pressed) triggerToken = new Object();
    }
    /**
     * Queue of polled samples whose clicks and action bits consume() hands out one per call.
     */
    private static final ActionMailbox actionMailbox = new ActionMailbox();
    /**
     * Action taken by the latest consume(). attackCombat and takeContext read it until the next
     * consume replaces it.
     */
    private static ActionMailbox.Action currentAction;
    /**
     * Toggle, Tab and Escape as held at the end of the previous poll, used to turn holds into
     * press edges; the poll branches rewrite them before returning.
     */
    private static boolean prevToggleHeld;
    private static boolean prevTabHeld;
    private static boolean prevEscapeHeld;

    /**
     * One line for diagnostic output: mailbox size, rejected count and acknowledged count.
     */
    static String diagnostics() {
        return "actionQueue=" + actionMailbox.size()
                + " actionsRejected=" + actionMailbox.rejected()
                + " actionAcknowledged=" + actionMailbox.acknowledged();
    }

    private static final PressEdge leftPressEdge = new PressEdge();
    private static final CombatGesture combatGesture = new CombatGesture();
    private static volatile Object adsWeapon;
    private static volatile boolean combatCancelPending;
    /**
     * Action bits above the hotbar and time range (bits 0–21). WORLD_CLICK marks a left press that
     * did not fire because ADS was off.
     */
    static final int WORLD_CLICK = 1 << 24;
    static final int WORLD_CONTEXT = 1 << 28;
    static final int WORLD_MIDDLE = 1 << 29;
    /**
     * Interaction choice handed to the combat gesture on each gameplay poll; it is read here and
     * never assigned within this class.
     */
    static volatile Interaction.Choice menuTarget;
    /**
     * The combat gesture itself is reset on the next gameplay poll, but the ADS weapon is dropped
     * at once, so adsFor turns false immediately.
     */
    static void cancelCombat() { combatCancelPending = true; adsWeapon = null; }
    /**
     * True only for the exact weapon object that was primary when ADS was last polled; a null
     * weapon never matches.
     */
    static boolean adsFor(Object weapon) { return weapon != null && adsWeapon == weapon; }
    private static final PressEdge middlePressEdge = new PressEdge();
    /**
     * Context choice attached to the action taken by the latest consume(), or null when no action
     * is current.
     */
    static Interaction.Choice takeContext() {
        return currentAction == null ? null : currentAction.context();
    }
    private static final PressEdge perspectivePressEdge = new PressEdge();
    private static final PressEdge vehicleUpPressEdge = new PressEdge();
    private static final PressEdge vehicleDownPressEdge = new PressEdge();
    /**
     * Vehicle camera step bits, set by vehicleCameraPress.
     */
    static final int VEHICLE_CAMERA_UP = 1 << 25;
    static final int VEHICLE_CAMERA_DOWN = 1 << 26;
    static final int PERSPECTIVE = 1 << 23;
    static final int FREE_CAMERA = 1 << 27;
    /**
     * Arrow keys step the vehicle camera only in first person inside a vehicle, with capture on,
     * the pointer not released and the control layer granting actions.
     */
    static boolean vehicleCameraInput() {
        return Main.inVehicle() && !Camera.thirdView() && Main.capture()
                && !pointerReleased() && Main.controlAccess(windowFocused).actions;
    }
    /**
     * Each direction's edge tracker is gated off while the opposite arrow is held. With both
     * arrows down neither tracker is active, so neither step bit can be set.
     */
    static int vehicleCameraPress(boolean active, boolean up, boolean down) {
        return (vehicleUpPressEdge.update(active && !down, up) ? VEHICLE_CAMERA_UP : 0)
                | (vehicleDownPressEdge.update(active && !up, down) ? VEHICLE_CAMERA_DOWN : 0);
    }
    private static final PressEdge freeCameraPressEdge = new PressEdge();
    static void freeCameraChanged() {
        // A camera mode switch cancels the routed native, vehicle and map gestures and clears the
        // queues. It also zeroes the next cursor delta, cancels combat and starts a quarantine.
        vehicleRoutingChanged(); cursorPrimed = false; cancelCombat(); quarantine();
    }
    private static final UseGesture interactGesture = new UseGesture();
    /**
     * Set when the interact gesture returns 2 (a hold) instead of 1 (a use press).
     */
    static final int HOLD_USE = 1 << 22;
    private static final UseGesture meleeGesture = new UseGesture();
    private static final TabGesture tabGesture = new TabGesture();
    /**
     * Crouch stance as last passed to stance(). It is copied into gameplay samples and into the
     * neutral samples built by grab and pointer.
     */
    private static volatile boolean stanceCrouched;
    /**
     * Crouch key held during gameplay. poll clears it first, and only the gameplay branch can set
     * it again.
     */
    private static volatile boolean crouchHeld;
    static boolean crouchDown() { return crouchHeld; }
    static void stance(boolean crouched) { stanceCrouched = crouched; }
    /**
     * The game's binding for the named action, converted to a GLFW key code.
     */
    private static int bindingKey(String action) {
        return KeyCodes.toGlfwKey(Core.getInstance().getKey(action));
    }
    /**
     * Key codes use GLFW numbering. These defaults hold until refreshBindings reads the game's
     * bindings.
     */
    private static volatile int crouchKey = GLFW.GLFW_KEY_C;
    private static volatile int meleeKey = GLFW.GLFW_KEY_SPACE;
    private static volatile int vehicleRadialKey = GLFW.GLFW_KEY_V;
    private static volatile int forwardKey = GLFW.GLFW_KEY_W;
    private static volatile int backwardKey = GLFW.GLFW_KEY_S;
    private static volatile int leftKey = GLFW.GLFW_KEY_A;
    private static volatile int rightKey = GLFW.GLFW_KEY_D;
    private static volatile int runKey = GLFW.GLFW_KEY_LEFT_SHIFT;
    private static volatile int interactKey = GLFW.GLFW_KEY_E;
    private static volatile int aimKey = GLFW.GLFW_KEY_LEFT_CONTROL;
    /**
     * Game actions forwarded to Lua as native key events. Index i is bit i of actionMask and uses
     * the gesture in actionGestures[i].
     */
    private static final String[] actionNames = { "Shout", "Emote", "VehicleHorn",
            "VehicleSwitchSeat", "VehicleMechanics", "VehicleHeater", "StartVehicleEngine",
            "Equip/Turn On/Off Light Source", "Toggle UI" };
    private static final MapGesture[] actionGestures = IntStream
            .range(0, actionNames.length).mapToObj(i -> new MapGesture())
            .toArray(MapGesture[]::new);
    /**
     * GLFW code for each actionNames entry. A 0 entry never reads as held, because isKeyDown
     * rejects codes below 32.
     */
    private static volatile int[] actionKeys = new int[actionNames.length];
    /**
     * Bits of actionKeys held in the latest poll; nativeTick reads them.
     */
    private static volatile int actionMask;
    /**
     * While the free camera is on, only Toggle UI may still reach the game.
     */
    static boolean nativeActionAllowed(String action) {
        return !FreeCamera.active() || "Toggle UI".equals(action);
    }
    /** Turns held native action keys into Lua key events. */
    static void nativeTick(boolean capture, boolean cancel) {
        // Read once, so the whole loop sees the same routing.
        boolean nativeInput = VehicleControllers.nativeInput();
        for (int i = 0; i < actionKeys.length; i++) {
            // An action may act in capture mode or with a vehicle UI open. VehicleSwitchSeat is
            // held back while the seat UI itself is showing.
            boolean allowed = !nativeInput && (Main.capture() || Main.vehicleUi()
                    && (!actionNames[i].equals("VehicleSwitchSeat") || !Main.vehicleSeatUi()));
            UITextEntryInterface text = Core.currentTextEntryBox;
            allowed &= !Main.menuUi() && nativeActionAllowed(actionNames[i])
                    && (text == null || !text.isDoingTextEntry());
            // The gesture gets three inputs: whether it may start, whether its key bit is held,
            // and whether to cancel. Cancel is forced when the action is disallowed, capture is
            // off or controls are inactive. A non-null result is the event name sent to Lua.
            String event = actionGestures[i].update(allowed && capture && !GameTime.isGamePaused(),
                    (actionMask & 1 << i) != 0,
                    cancel || !nativeActionAllowed(actionNames[i]) || !capture || !Main.active());
            // The event carries the game's own key code, not the GLFW code, boxed as a double for
            // Lua.
            if (event != null && !nativeInput)
                LuaEventManager.triggerEvent("OnPZ3DNativeKey", event,
                        (double) Core.getInstance().getKey(actionNames[i]));
        }
    }
    /**
     * Index 0 is reload, 1 rack firearm, 2–9 Hotbar 1–8; index i becomes action bit i.
     */
    private static volatile int[] hotbarKeys = {
        GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8
    };
    private static volatile int shoutKey = GLFW.GLFW_KEY_Q;
    private static volatile int mapKey = GLFW.GLFW_KEY_M;
    /**
     * Time control keys; index i becomes action bit 17+i and maps to timeAction(i).
     */
    private static volatile int[] speedKeys = { 291, 292, 293, 294, 295 };
    /**
     * Hotbar and time bits held at the previous gameplay or menu poll. Only bits that were not
     * already held reach a gameplay sample.
     */
    private static int prevActionMask;
    /**
     * Cursor position at the last poll. A delta is taken against it only when cursorPrimed is
     * true.
     */
    private static double lastCursorX;
    private static double lastCursorY;
    /**
     * Cleared after any cursor warp, grab change, focus change or mode change, so the next delta
     * is zero instead of a jump across the window.
     */
    private static boolean cursorPrimed;

    /**
     * Whether this class holds the cursor grabbed for look input. It changes only when the
     * computed capture state flips.
     */
    private static volatile boolean pointerCaptured;
    /**
     * Focus as seen at the previous poll; a difference marks the current poll as modalQuarantine.
     */
    private static boolean windowFocused;

    /**
     * Set by quarantine(). poll clears it once no key or button is held or the deadline has
     * passed; pointer engagement and the authoring scene clear it as well.
     */
    private static volatile boolean quarantineActive;

    /**
     * Map key state from the latest poll, read by mapTick. Several branches force it to false.
     */
    private static volatile boolean mapKeyHeld;

    /**
     * Re-reads every binding from the game. Each table is built as a new array and then published
     * whole, so readers of the volatile fields never see a half-filled table.
     */
    static void refreshBindings() {
        crouchKey = bindingKey("Crouch");
        meleeKey = bindingKey("Melee");
        vehicleRadialKey = bindingKey("VehicleRadialMenu");
        forwardKey = bindingKey("Forward");
        backwardKey = bindingKey("Backward");
        leftKey = bindingKey("Left"); rightKey = bindingKey("Right");
        runKey = bindingKey("Run");
        interactKey = bindingKey("Interact");
        aimKey = bindingKey("Aim");
        int[] codes = new int[actionNames.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = bindingKey(actionNames[i]);
            // A key bound to several actions is kept only for the first name in actionNames. For
            // example, if Shout and Emote share a key, Emote's entry becomes 0 and never reads as
            // held.
            for (int j = 0; j < i; j++) if (codes[j] == codes[i]) { codes[i] = 0; break; }
        }
        actionKeys = codes;
        int[] codes2 = new int[10];
        // Index 0 reads ReloadWeapon, 1 reads Rack Firearm, and i ≥ 2 reads "Hotbar (i−1)": index
        // 2 is Hotbar 1 and index 9 is Hotbar 8.
        for (int i = 0; i < codes2.length; i++)
            codes2[i] = KeyCodes.toGlfwKey(Core.getInstance().getKey(i == 0 ? "ReloadWeapon"
                    : i == 1 ? "Rack Firearm" : "Hotbar " + (i - 1)));
        hotbarKeys = codes2;
        shoutKey = KeyCodes.toGlfwKey(Core.getInstance().getKey("Shout"));
        mapKey = KeyCodes.toGlfwKey(Core.getInstance().getKey("Map"));
        // The order matches timeAction, so entry i lands on action bit 17+i.
        String[] speed = { "Pause", "Normal Speed", "Fast Forward x1", "Fast Forward x2",
                "Fast Forward x3" };
        int[] codes3 = new int[speed.length];
        for (int i = 0; i < codes3.length; i++)
            codes3[i] = KeyCodes.toGlfwKey(Core.getInstance().getKey(speed[i]));
        speedKeys = codes3;
    }

    /**
     * Set when vehicle events were dropped or routing forbids them. The next vehiclePoll passes it
     * to the gesture as a cancel and clears it.
     */
    private static final AtomicBoolean cancelPending = new AtomicBoolean();
    private static final MapGesture mapGesture = new MapGesture();
    private static final VehicleGesture vehicleGesture = new VehicleGesture();
    /**
     * Holds up to 32 vehicle gesture events between drains by vehicleTick.
     */
    private static final ArrayBlockingQueue<String> vehicleEvents =
            new ArrayBlockingQueue<>(32);
    /**
     * Feeds the radial-menu key to the vehicle gesture and queues any event it returns.
     */
    static void vehiclePoll(boolean opening, boolean held, boolean cancel, long nowNanos) {
        boolean queuedCancel = cancelPending.getAndSet(false);
        String event = vehicleGesture.update(opening, held, cancel || queuedCancel, nowNanos);
        // A full queue is replaced by a single cancel.
        if (event != null && !vehicleEvents.offer(event)) {
            // On overflow the backlog is discarded and replaced by a single cancel. cancelPending
            // then makes the gesture itself cancel on the next poll, so its state matches the
            // dropped events.
            vehicleEvents.clear();
            vehicleEvents.offer("cancel");
            cancelPending.set(true);
        }
    }
    /**
     * Delivers queued vehicle events to Lua only while the game state is active, unpaused and
     * outside menus. Otherwise it drops them, arms a cancel for the gesture and tells an open
     * vehicle UI to cancel.
     */
    static void vehicleTick(boolean gameState, boolean menu) {
        // Under native vehicle input the queue is discarded without any Lua event.
        if (VehicleControllers.nativeInput()) { vehicleEvents.clear(); return; }
        if (!menu && gameState && Main.active() && !Main.menuUi() && !GameTime.isGamePaused()) {
            String event;
            while ((event = vehicleEvents.poll()) != null)
                LuaEventManager.triggerEvent("OnPZ3DVehicle", IsoPlayer.getInstance(), event, null);
        } else {
            cancelPending.set(true);
            vehicleEvents.clear();
            if (Main.vehicleUi()) LuaEventManager.triggerEvent("OnPZ3DVehicle",
                    IsoPlayer.getInstance(), "cancel", null);
        }
    }

    /**
     * Reflective handle to GameKeyboard's static "down" array. If the field cannot be found or
     * opened, class initialisation fails with the IllegalStateException.
     */
    private static final Field keyboardDownField = findKeyboardDownField();
    /**
     * System.nanoTime() deadline after which an active quarantine stops making block() true.
     */
    private static volatile long inputQuarantineUntil;
    /**
     * Grab state from grab(); one of the conditions for capturing the pointer.
     */
    private static volatile boolean inputGrabbed;
    /**
     * Set by pointer() while the Tab hold engages; it makes pointerReleased true while controls
     * are active.
     */
    private static volatile boolean pointerEngaged;

    /**
     * Decided in keyboardBegin and read in keyboardEnd, so the two must run as a pair around the
     * game's keyboard update.
     */
    private static boolean keyboardBlocking;

    private static Field findKeyboardDownField() {
        try {
            Field field = GameKeyboard.class.getDeclaredField("down");
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void keyboardBegin() {
        // Vehicle controllers are synced before the decision. Blocking applies in settings, while
        // block() holds or in the authoring scene, but never in a menu or while a settings binding
        // is being captured.
        VehicleControllers.sync();
        keyboardBlocking = !Main.menuUi() && !Main.settingsBinding()
                && (Main.settingsUi() || block() || AuthorScene.active());
    }

    public static void keyboardEnd() {
        // Walks the game's held-key array from index 1 and passes each held key that ownsKey
        // claims to GameKeyboard.eatKeyPress.
        if (keyboardBlocking) {
            try {
                boolean[] down = (boolean[]) keyboardDownField.get(null);
                if (down != null) for (int key = 1; key < down.length; key++)
                    if (down[key] && ownsKey(key)) GameKeyboard.eatKeyPress(key);
                return;
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * Turns the map key into OnPZ3DMap events for Lua.
     */
    static void mapTick(boolean capture, boolean menu) {
        if (VehicleControllers.nativeInput()) {
            // Under native input the gesture is fed a cancel on every tick and its result is
            // discarded, so no map event reaches Lua.
            mapGesture.update(false, mapKeyHeld, true);
            return;
        }
        // The map may start only outside menus, in capture mode or with the map already open, and
        // not while paused unless the map is open. It is cancelled by a menu, lost capture or
        // inactive controls.
        String event = mapGesture.update(!Main.menuUi()
                && (Main.capture() || Main.mapOpen())
                && (!GameTime.isGamePaused() || Main.mapOpen()),
                mapKeyHeld, menu || !capture || !Main.active() || Main.menuUi());
        if (event != null) LuaEventManager.triggerEvent("OnPZ3DMap", event);
    }

    /** Cancels pending controller events and clears queued input. */
    static void vehicleRoutingChanged() {
        // Running each tick with capture off and cancel on lets the gestures cancel and their
        // cancel events reach Lua before routing switches.
        if (!VehicleControllers.nativeInput()) {
            nativeTick(false, true);
            vehicleTick(false, true);
            mapTick(false, true);
        }
        // Every queue and held sample is then dropped, so the next consume returns an all-zero
        // sample with no current action.
        vehicleEvents.clear(); actionMailbox.clear();
        pendingSample.set(Sample.EMPTY); lastSample = currentSample = Sample.EMPTY;
    }

    public static void quarantine() {
        // Clears the trigger token and makes block() true for up to 200 ms (200,000,000 ns). The
        // gameplay poll ends it early once every key and button is released.
        triggerToken = null;
        inputQuarantineUntil = System.nanoTime() + 200_000_000L;
        quarantineActive = true;
    }

    static void menuChanged() {
        // Drops combat, queued samples, mailbox, cursor priming, overlay look and pointer
        // engagement, so nothing from before the change is delivered.
        cancelCombat(); pendingSample.set(Sample.EMPTY); lastSample = currentSample = Sample.EMPTY;
        actionMailbox.clear(); cursorPrimed = false; overlayLookActive = false; pointerEngaged = false;
    }

    public static void grab(boolean grabbed) {
        // Only a real change of grab resets anything. Queued input is dropped and the held state
        // becomes a neutral sample that keeps focus and crouch stance.
        if (inputGrabbed != grabbed) {
            pendingSample.set(Sample.EMPTY);
            lastSample = currentSample = new Sample(windowFocused, false, false, false,
                    0f, 0f, false, stanceCrouched, false, false, false, 0.0, 0.0);
            actionMailbox.clear();
        }
        inputGrabbed = grabbed;
    }

    public static void poll() {
        // Reads GLFW once and follows the first matching branch: menu, authoring scene, settings,
        // inactive controls, free camera, top-down, or full gameplay. Any exception or error sets
        // failed, which exitRequested reports once, and is passed to Main.fail.
        try {
            long window = Display.getWindow();
            // With no window yet, nothing is read and no state changes.
            if (window == 0L) return;
            boolean focused = GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == 1;
            // Codes below 32 count as unbound here, the same lower bound isKeyDown applies.
            mapKeyHeld = focused && mapKey >= 32 && isKeyDown(window, mapKey);
            // True only on the poll where focus was gained or lost. That poll accepts no gameplay
            // input and restarts cursor tracking.
            boolean modalQuarantine = focused ^ windowFocused;
            windowFocused = focused;
            // Reset on every poll; only the gameplay branch can set it again.
            crouchHeld = false;
            if (modalQuarantine) { cursorPrimed = false; pendingSample.set(Sample.EMPTY); }
            // Menu open: the cursor goes back to the OS, and each gesture and edge tracker is
            // updated with active false while still seeing the buttons and keys actually held.
            if (Main.menuUi()) {
                org.lwjglx.input.Mouse.setGrabbed(false);
                pointerCaptured = false; cursorPrimed = false;
                if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_NORMAL)
                    GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
                Input.overlayLookActive = false; overlayGesture.update(false, false, true);
                pointerEngaged = false; tabGesture.update(false, isKeyDown(window, GLFW.GLFW_KEY_TAB), System.nanoTime());
                boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
                boolean rightDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
                combatGesture.update(false, rightDown, leftDown, System.nanoTime());
                interactGesture.update(false, isKeyDown(window, interactKey), System.nanoTime());
                meleeGesture.update(false, isKeyDown(window, meleeKey), System.nanoTime());
                // Native actions are cleared, and nothing is aimed or triggered while a menu is
                // up.
                trigger(false, false, false); adsWeapon = null; mapKeyHeld = false; actionMask = 0;
                leftPressEdge.update(false, leftDown);
                middlePressEdge.update(false, GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS);
                perspectivePressEdge.update(false, isKeyDown(window, ClientSettings.perspectiveKey));
                freeCameraPressEdge.update(false, isKeyDown(window, ClientSettings.freeCameraKey));
                vehicleCameraPress(false, isKeyDown(window, GLFW.GLFW_KEY_UP), isKeyDown(window, GLFW.GLFW_KEY_DOWN)); prevActionMask = 0;
                // Hotbar and time keys held now are remembered. After the menu closes, the
                // gameplay branch masks them out until they are released and pressed again.
                for (int i = 0; i < hotbarKeys.length; i++)
                    if (isKeyDown(window, hotbarKeys[i])) prevActionMask |= 1 << i;
                for (int i = 0; i < speedKeys.length; i++)
                    if (isKeyDown(window, speedKeys[i])) prevActionMask |= 1 << (17 + i);
                boolean escape = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
                // Escape is the only edge this branch can publish, and only with active,
                // non-native controls, focus, and no focus change on this poll.
                polled(new Sample(focused, false, false, Main.active() && !Main.nativeControls() && focused
                        && !modalQuarantine && escape && !prevEscapeHeld, 0f, 0f, false,
                        false, false, false, false, 0.0, 0.0));
                prevToggleHeld = isKeyDown(window, ClientSettings.toggleKey);
                prevTabHeld = isKeyDown(window, GLFW.GLFW_KEY_TAB);
                prevEscapeHeld = escape;
                return;
            }
            // Computed before the branches, so the arrow-key trackers follow every non-menu poll;
            // only the gameplay sample uses the bits. Holding Escape, Tab, the toggle key or Alt
            // suppresses them.
            int vehicleCamera = vehicleCameraPress(focused && !modalQuarantine
                    && vehicleCameraInput() && !isKeyDown(window, GLFW.GLFW_KEY_ESCAPE)
                    && !isKeyDown(window, GLFW.GLFW_KEY_TAB)
                    && !isKeyDown(window, ClientSettings.toggleKey)
                    && !isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT) && !isKeyDown(window, GLFW.GLFW_KEY_RIGHT_ALT),
                    isKeyDown(window, GLFW.GLFW_KEY_UP), isKeyDown(window, GLFW.GLFW_KEY_DOWN));
            if (AuthorScene.active()) {
                // Authoring scene: input goes only to AuthorScene, samples and mailbox are emptied
                // on every poll, and any quarantine is dropped.
                Input.overlayLookActive = overlayGesture.update(false,
                        GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS, true);
                tabGesture.update(false, isKeyDown(window, GLFW.GLFW_KEY_TAB), System.nanoTime());
                // The authoring scene reads the GLFW cursor and buttons directly.
                org.lwjglx.input.Mouse.setGrabbed(false);
                pointerCaptured = false; cursorPrimed = false; pointerEngaged = false;
                quarantineActive = false; mapKeyHeld = false; actionMask = 0;
                if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_NORMAL)
                    GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
                GLFW.glfwGetCursorPos(window, cursorXBuffer, cursorYBuffer);
                // Maps window cursor coordinates to game screen coordinates; Math.max(1, …) avoids
                // division by zero for a zero-sized window. Example: x 640 in a 1280-wide window
                // with a 1920-wide game screen gives 640 × 1.5 = 960.
                float scaleX = (float) Core.getInstance().getScreenWidth()
                        / Math.max(1, Display.getWidth());
                float scaleY = (float) Core.getInstance().getScreenHeight()
                        / Math.max(1, Display.getHeight());
                AuthorScene.pointer(new AuthorScene.Pointer((float) cursorXBuffer[0] * scaleX,
                        (float) cursorYBuffer[0] * scaleY,
                        GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS,
                        isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT),
                        focused));
                pendingSample.set(Sample.EMPTY); lastSample = currentSample = Sample.EMPTY;
                actionMailbox.clear(); prevToggleHeld = isKeyDown(window, ClientSettings.toggleKey);
                prevTabHeld = isKeyDown(window, GLFW.GLFW_KEY_TAB);
                prevEscapeHeld = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE); return;
            }
            boolean alt = isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT) || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_ALT);
            boolean tabHeld = isKeyDown(window, GLFW.GLFW_KEY_TAB);
            UITextEntryInterface textEntry = Core.currentTextEntryBox;
            // Tab may start its gesture only in game, outside settings and top-down, with focus,
            // not on a focus-change poll, without Alt, Escape or the toggle key, and not while a
            // text box is being typed in.
            boolean tabPressed = tabGesture.update(!Main.settingsUi() && Main.active() && !TopDown.active() && focused
                    && !modalQuarantine
                    && !alt && !isKeyDown(window, GLFW.GLFW_KEY_ESCAPE)
                    && !isKeyDown(window, ClientSettings.toggleKey)
                    && (textEntry == null || !textEntry.isDoingTextEntry()), tabHeld,
                    System.nanoTime());
            // A Tab hold engages the released pointer; pointer() resets queued input whenever
            // engagement changes.
            pointer(Main.active(), focused, tabGesture.holding());
            DiagnosticOverlay.poll(window, focused);
            // The free camera key acts only when Core.debug is set, gameplay is ready and the
            // control layer grants actions.
            boolean freeCameraPressed = freeCameraPressEdge.update(Core.debug && Main.active() && focused
                    && !modalQuarantine
                    && !alt && gameplayReady() && Main.controlAccess(focused).actions,
                    isKeyDown(window, ClientSettings.freeCameraKey));
            boolean topDown = TopDown.active();
            boolean middle = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
            boolean previousOverlayLook = Input.overlayLookActive;
            // Middle-button look runs during cursor placement, or over the inventory or settings
            // UI when not top-down. The gesture is cancelled while the pointer is over UI or the
            // diagnostic overlay holds the pointer.
            Input.overlayLookActive = overlayGesture.update((CursorPlacement.active() || (Main.inventoryUi()
                    || Main.settingsUi()) && !topDown) && !FreeCamera.active() && !AuthorScene.active()
                    && acceptGameplay(focused, modalQuarantine, alt, tabHeld)
                    && Main.controlAccess(focused).movement
                    && !isKeyDown(window, GLFW.GLFW_KEY_ESCAPE)
                    && !isKeyDown(window, ClientSettings.toggleKey), middle, overUi
                    || DiagnosticOverlay.pointerCapture());
            // On the poll the overlay look starts, the cursor position is saved so it can be put
            // back when the look ends.
            if (Input.overlayLookActive && !previousOverlayLook) {
                GLFW.glfwGetCursorPos(window, cursorXBuffer, cursorYBuffer);
                lockedCursorX = cursorXBuffer[0]; lockedCursorY = cursorYBuffer[0];
            }
            // Overlay look alone is enough to capture. Otherwise capture needs no cursor
            // placement, focus, a pointer that is not released, and either a grab or a middle drag
            // in top-down settings. In top-down mode it also needs the middle button held off the
            // top-down UI and outside quick interaction.
            boolean captured = Input.overlayLookActive || !CursorPlacement.active()
                    && (inputGrabbed || Main.settingsUi() && topDown
                    && middle && !overUi && !Main.settingsBinding()) && focused
                    && !pointerReleased() && (!topDown
                    || middle && !TopDown.overUi() && !Main.quickInteraction());
            if (captured != pointerCaptured) {
                if (captured) {
                    // The prior LWJGL grab state is kept so that releasing capture can restore it.
                    wasGrabbed = org.lwjglx.input.Mouse.isGrabbed();
                    org.lwjglx.input.Mouse.setGrabbed(true);
                } else {
                    // After overlay look, with the pointer released, in top-down or during cursor
                    // placement, the cursor stays ungrabbed; otherwise the saved grab state
                    // returns.
                    org.lwjglx.input.Mouse.setGrabbed(previousOverlayLook || pointerReleased() || topDown
                            || CursorPlacement.active() ? false : wasGrabbed);
                    if (topDown) {
                        // Releasing in top-down warps the OS cursor to the top-down pointer,
                        // scaled from its game-space size back to the window. Example: x 960 of
                        // width 1920 in a 1280-wide window lands at 640.
                        TopDown.Pointer pointer = TopDown.pointer();
                        GLFW.glfwSetCursorPos(window,
                                pointer.x() * Display.getWidth() / pointer.width(),
                                pointer.y() * Display.getHeight() / pointer.height());
                    }
                }
                pointerCaptured = captured;
                cursorPrimed = false;
            }
            // When overlay look ends with nothing else capturing, the cursor returns to where the
            // look began and the next delta restarts at zero.
            if (previousOverlayLook && !Input.overlayLookActive && !captured) {
                GLFW.glfwSetCursorPos(window, lockedCursorX, lockedCursorY);
                cursorPrimed = false;
            }
            if (Main.settingsUi()) {
                // Settings UI: look input applies while captured, and movement keys still steer
                // when control is active outside top-down. Every gesture, the trigger and the
                // native actions are cleared.
                boolean escape = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
                int accepted = focused && !modalQuarantine && !alt && !escape
                        && !Main.settingsBinding() && !GameTime.isGamePaused()
                        && !Core.getInstance().isDoingTextEntry() ? 1 : 0;
                GLFW.glfwGetCursorPos(window, cursorXBuffer, cursorYBuffer);
                // Delta against the previous poll, zero on the first poll after priming was lost.
                // Example: last x 100, now 105 → dx 5.
                double dx = cursorPrimed ? cursorXBuffer[0] - lastCursorX : 0;
                double dy = cursorPrimed ? cursorYBuffer[0] - lastCursorY : 0;
                lastCursorX = cursorXBuffer[0]; lastCursorY = cursorYBuffer[0]; cursorPrimed = true;
                if (accepted != 0 && captured)
                    if (topDown) TopDown.look(dx, dy);
                    else PlayerControls.effective(false).look(dx, dy);
                combatGesture.update(false, false, false, System.nanoTime());
                interactGesture.update(false, false, System.nanoTime());
                meleeGesture.update(false, false, System.nanoTime());
                trigger(false, false, false); adsWeapon = null; actionMask = 0; mapKeyHeld = false;
                boolean controlled = accepted != 0 && Main.active() && !topDown
                        && !VehicleControllers.nativeInput()
                        && Main.controlAccess(true).movement;
                polled(new Sample(focused, false, false, Main.active() && !topDown && !Main.settingsBinding()
                        && escape && !prevEscapeHeld, controlled ? (isKeyDown(window, forwardKey) ? 1 : 0)
                        - (isKeyDown(window, backwardKey) ? 1 : 0) : 0, controlled ? (isKeyDown(window, rightKey) ? 1 : 0)
                        - (isKeyDown(window, leftKey) ? 1 : 0) : 0,
                        controlled && isKeyDown(window, runKey), false, false, false,
                        false, 0.0, 0.0));
                prevToggleHeld = isKeyDown(window, ClientSettings.toggleKey); prevTabHeld = tabHeld;
                prevEscapeHeld = escape;
                return;
            }
            if (!Main.active()) {
                // Controls inactive: only a fresh toggle press or the perspective key produce a
                // sample, and cursor tracking is unprimed.
                combatGesture.update(false, GLFW.glfwGetMouseButton(window,
                        GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS, false, System.nanoTime());
                boolean toggleHeld = isKeyDown(window, ClientSettings.toggleKey);
                boolean gameplayAccepted = focused && !modalQuarantine && !alt && gameplayReady();
                boolean perspectivePressed = perspectivePressEdge.update(gameplayAccepted && !toggleHeld,
                        isKeyDown(window, ClientSettings.perspectiveKey));
                // A sample is published only when one of these edges occurs, so quiet polls leave
                // the pending sample as it is.
                if ((gameplayAccepted && toggleHeld && !prevToggleHeld) || perspectivePressed)
                    polled(new Sample(true, gameplayAccepted && toggleHeld && !prevToggleHeld,
                            false, false, 0f, 0f, false, false, false, false, false, 0.0, 0.0,
                            perspectivePressed ? PERSPECTIVE : 0, false, false));
                prevToggleHeld = toggleHeld;
                prevTabHeld = isKeyDown(window, GLFW.GLFW_KEY_TAB);
                prevEscapeHeld = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
                cursorPrimed = false; mapKeyHeld = false; return;
            }
            boolean wantGrab = captured;
            // Capturing switches GLFW to the disabled cursor mode, which hides the cursor and
            // gives unbounded motion. The first delta after the switch is dropped.
            if (wantGrab && GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR)
                    != GLFW.GLFW_CURSOR_DISABLED) {
                org.lwjglx.input.Mouse.setGrabbed(true);
                GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
                        GLFW.GLFW_CURSOR_DISABLED);
                cursorPrimed = false;
            }
            // Any reason not to capture while GLFW still has a non-normal cursor mode restores the
            // normal cursor, again dropping the next delta.
            if (((Main.active() && !inputGrabbed && !wantGrab)
                    || (pointerReleased() && !wantGrab)
                    || (topDown && !wantGrab)
                    || (CursorPlacement.active() && !wantGrab))
                    && GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR)
                    != GLFW.GLFW_CURSOR_NORMAL) {
                org.lwjglx.input.Mouse.setGrabbed(false);
                GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
                        GLFW.GLFW_CURSOR_NORMAL);
                cursorPrimed = false;
            }
            GLFW.glfwGetCursorPos(window, cursorXBuffer, cursorYBuffer);
            // The free top-down pointer is reported in game screen coordinates.
            if (topDown && !wantGrab) {
                // The free top-down pointer uses the same window-to-game scaling as the authoring
                // scene pointer.
                Core gameCore = Core.getInstance();
                int gameWidth = gameCore.getScreenWidth();
                int gameHeight = gameCore.getScreenHeight();
                TopDown.pointer(
                        (float) cursorXBuffer[0] * gameWidth
                                / Math.max(1, Display.getWidth()),
                        (float) cursorYBuffer[0] * gameHeight
                                / Math.max(1, Display.getHeight()),
                        gameWidth, gameHeight); }
            double dx = cursorPrimed ? cursorXBuffer[0] - lastCursorX : 0.0;
            double dy = cursorPrimed ? cursorYBuffer[0] - lastCursorY : 0.0;
            lastCursorX = cursorXBuffer[0];
            lastCursorY = cursorYBuffer[0];
            cursorPrimed = true;
            if (FreeCamera.active()) {
                // Free camera: WASD and Shift are read as fixed keys, not the bound movement keys.
                // Look counts only while captured and accepted, with no toggle, Escape, Tab or
                // free-camera press in progress. Combat, use and melee are cleared, but native
                // actions still pass where nativeActionAllowed permits.
                boolean accepted = acceptGameplay(focused, modalQuarantine, alt, tabHeld)
                        && gameplayReady();
                boolean toggleHeld = isKeyDown(window, ClientSettings.toggleKey);
                boolean escapeHeld = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
                FreeCamera.poll(wantGrab && accepted && !escapeHeld && !toggleHeld
                        && !tabHeld && !freeCameraPressed && Main.controlAccess(focused).look,
                        isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT),
                        (isKeyDown(window, GLFW.GLFW_KEY_W) ? 1 : 0) - (isKeyDown(window, GLFW.GLFW_KEY_S) ? 1 : 0),
                        (isKeyDown(window, GLFW.GLFW_KEY_D) ? 1 : 0) - (isKeyDown(window, GLFW.GLFW_KEY_A) ? 1 : 0),
                        dx, dy, System.nanoTime());
                combatGesture.update(false, false, false, System.nanoTime());
                interactGesture.update(false, false, System.nanoTime());
                meleeGesture.update(false, false, System.nanoTime());
                int mask = 0; for (int i = 0; i < actionKeys.length; i++)
                    if (accepted && nativeActionAllowed(actionNames[i]) && isKeyDown(window, actionKeys[i])) mask |= 1 << i;
                actionMask = mask; mapKeyHeld = false;
                trigger(false, false, false);
                // Escape here needs only focus and a fresh press, while the gameplay branch also
                // requires accepted input.
                polled(new Sample(focused, accepted && toggleHeld && !prevToggleHeld,
                        accepted && tabPressed, focused && escapeHeld && !prevEscapeHeld,
                        0f, 0f, false, false, false, false, false, 0.0, 0.0,
                        freeCameraPressed ? FREE_CAMERA : 0, false, false));
                prevToggleHeld = toggleHeld; prevTabHeld = tabHeld; prevEscapeHeld = escapeHeld;
                return;
            }
            if (topDown) {
                // Top-down: mouse motion moves the top-down view only while captured, and only
                // toggle, perspective and free-camera edges are published.
                boolean accepted = acceptGameplay(focused, modalQuarantine, alt, tabHeld)
                        && gameplayReady();
                boolean toggleHeld = isKeyDown(window, ClientSettings.toggleKey);
                boolean perspectivePressed =
                        perspectivePressEdge.update(accepted && !toggleHeld,
                                isKeyDown(window, ClientSettings.perspectiveKey));
                if (wantGrab && accepted) TopDown.look(dx, dy);
                combatGesture.update(false, false, false, System.nanoTime());
                interactGesture.update(false, false, System.nanoTime());
                meleeGesture.update(false, false, System.nanoTime());
                actionMask = 0;
                polled(new Sample(focused, accepted && toggleHeld && !prevToggleHeld,
                        false, false, 0f, 0f, false, false, false, false, false, 0.0, 0.0,
                        (perspectivePressed ? PERSPECTIVE : 0)
                                | (freeCameraPressed ? FREE_CAMERA : 0),
                        false, false));
                prevToggleHeld = toggleHeld; prevTabHeld = tabHeld;
                prevEscapeHeld = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE); return;
            }
            boolean toggleHeld = isKeyDown(window, ClientSettings.toggleKey);
            boolean tabDown = isKeyDown(window, GLFW.GLFW_KEY_TAB);
            boolean escapeHeld = isKeyDown(window, GLFW.GLFW_KEY_ESCAPE);
            // Holding Escape restarts the quarantine on every poll, so its 200 ms deadline counts
            // from the last poll that saw Escape.
            if (Main.active() && escapeHeld) quarantine();
            boolean interactHeld = isKeyDown(window, interactKey);
            boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            boolean rightDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
            float forward = (isKeyDown(window, forwardKey) ? 1 : 0)
                    - (isKeyDown(window, backwardKey) ? 1 : 0);
            float strafe = (isKeyDown(window, rightKey) ? 1 : 0)
                    - (isKeyDown(window, leftKey) ? 1 : 0);
            boolean sprint = isKeyDown(window, runKey);
            // Inside a vehicle the melee key becomes the jump component; on foot it feeds the
            // combat and melee gestures instead.
            boolean melee = Main.inVehicle() && isKeyDown(window, meleeKey);
            // Native action keys count unless Alt and Tab are held together.
            int mask = 0; for (int i = 0; i < actionKeys.length; i++)
                if (focused && (!alt || !tabHeld) && isKeyDown(window, actionKeys[i])) mask |= 1 << i;
            actionMask = mask;
            // Hotbar keys fill bits 0–9 and time keys bits 17–21 of one mask; codes below 32 are
            // skipped as unbound.
            int currentHotbarMask = 0; for (int i = 0; i < hotbarKeys.length; i++)
                if (hotbarKeys[i] >= 32 && isKeyDown(window, hotbarKeys[i]))
                    currentHotbarMask |= 1 << i;
            for (int i = 0; i < speedKeys.length; i++)
                if (speedKeys[i] >= 32 && isKeyDown(window, speedKeys[i])) currentHotbarMask |= 1 << (17 + i);
            // The quarantine ends once every key and button is released, or when it times out.
            if (quarantineActive) {
                // Scans key codes 32–348, the range isKeyDown accepts, and mouse buttons 0–7.
                boolean residualKey = false;
                for (int i = 32; i <= 348 && !residualKey; i++) residualKey = isKeyDown(window, i);
                for (int i = 0; i < 8 && !residualKey; i++)
                    residualKey = GLFW.glfwGetMouseButton(window, i) == GLFW.GLFW_PRESS;
                if (!residualKey || System.nanoTime() >= inputQuarantineUntil)
                    quarantineActive = false;
            }
            boolean accepted = acceptGameplay(focused, modalQuarantine, alt, tabHeld);
            ControlRouting.Access access = Main.controlAccess(accepted && !toggleHeld && !escapeHeld);
            // Gameplay needs no cursor placement, action access, a captured pointer (or top-down
            // with a grab and a pointer that is not released), and Tab neither held nor just
            // pressed.
            boolean gameplay = !CursorPlacement.active()
                    && access.actions && (wantGrab
                    || topDown && inputGrabbed && !pointerReleased())
                    && !tabDown && !tabPressed;
            // In top-down with a free cursor, clicks count only off the top-down UI.
            boolean pointerAccepted = !topDown || wantGrab || !TopDown.overUi();
            // Middle click, the aim key, the fire edge and melee-as-jump also need vehicle input
            // that is not native.
            boolean controllerAccepted = gameplay && !VehicleControllers.nativeInput()
                    && pointerAccepted;
            // Movement also passes in the inventory and placement layers, even though gameplay is
            // off there.
            boolean actionAccepted = access.movement && !VehicleControllers.nativeInput()
                    && (gameplay || Main.controlLayer() == ControlRouting.Layer.INVENTORY
                            || Main.controlLayer() == ControlRouting.Layer.PLACEMENT);
            // A pending cancelCombat is applied by one inactive update with fire treated as
            // released, before the normal update below.
            if (combatCancelPending) {
                combatGesture.update(false, rightDown, false, System.nanoTime());
                combatCancelPending = false;
            }
            InventoryItem primary = Main.sightWeapon();
            // In top-down the combat gesture is given no weapon.
            combatGesture.weapon(topDown ? null : primary);
            // Fire comes from the left button, or from the melee key when on foot.
            combatGesture.update(gameplay && pointerAccepted,
                    rightDown, leftDown || !Main.inVehicle() && isKeyDown(window, meleeKey),
                    System.nanoTime(), Main.configuredClicks() && !topDown
                    && !Main.inVehicle(), menuTarget);
            boolean context = combatGesture.context() instanceof Interaction.Choice;
            boolean middlePressed = middlePressEdge.update(controllerAccepted && !topDown,
                    middle);
            // adsWeapon is the weapon object at polling time; adsFor compares against it by
            // identity.
            adsWeapon = combatGesture.ads() ? primary : null;
            // ADS is on when the combat gesture reports combat, or when the aim key is held with
            // controller input accepted or with gameplay under native vehicle input.
            boolean ads = combatGesture.combat()
                    || (controllerAccepted || gameplay && VehicleControllers.nativeInput()
                    && pointerAccepted) && isKeyDown(window, aimKey);
            boolean firePressed = leftPressEdge.update(controllerAccepted || gameplay
                    && VehicleControllers.nativeInput() && pointerAccepted, leftDown);
            // Only aimed presses drive the trigger token. A left press without ADS becomes
            // WORLD_CLICK instead of fire.
            trigger(gameplay && pointerAccepted && ads, leftDown, firePressed);
            boolean perspectivePressed = perspectivePressEdge.update(
                    gameplay || accepted && CursorPlacement.active(),
                    isKeyDown(window, ClientSettings.perspectiveKey));
            // The radial menu may open in gameplay or with a vehicle UI up. It is cancelled on
            // native input, inactive controls, unaccepted input, toggle, Escape, Tab or pause.
            vehiclePoll(!VehicleControllers.nativeInput()
                            && (gameplay || Main.vehicleUi()),
                    isKeyDown(window, vehicleRadialKey),
                    VehicleControllers.nativeInput() || !Main.active() || !accepted
                            || toggleHeld || escapeHeld || tabDown
                            || GameTime.isGamePaused(), System.nanoTime());
            crouchHeld = gameplay && !Main.inVehicle() && isKeyDown(window, crouchKey);
            // Mouse look applies in gameplay or overlay look when look access is granted, and in
            // top-down only while captured. PlayerControls.effective picks the controls matching
            // Main.adsView().
            if ((gameplay || Input.overlayLookActive) && access.look
                    && (!topDown || wantGrab))
                PlayerControls.effective(Main.adsView()).look(dx, dy);
            // A result of 1 becomes the use edge and 2 becomes HOLD_USE. The hold threshold passed
            // in is NativeInteraction.useHoldNanos().
            int interactState = interactGesture.update(ControlRouting.interaction(controllerAccepted, CursorPlacement.active(),
                    access, topDown, tabDown || tabPressed),
                    interactHeld, System.nanoTime(), NativeInteraction.useHoldNanos());
            boolean interactPressed = interactState == 1;
            // Melee result 1 sets action bit 10 and result 2 sets bit 16.
            int meleeState = meleeGesture.update(gameplay && !Main.inVehicle(),
                    isKeyDown(window, meleeKey), System.nanoTime());
            // Hotbar bits appear only on the poll where the key goes down. Example: Hotbar 1 (bit
            // 2) held for three polls gives 4 & ~0 = 4, then 4 & ~4 = 0 twice. Hotbar bits need
            // gameplay and vehicle input that is not native; time bits 17–21 also pass whenever
            // input is accepted and captured, even with Tab down. Deltas are zero outside
            // gameplay.
            polled(new Sample(focused, accepted && gameplayReady() && toggleHeld && !prevToggleHeld,
                     accepted && tabPressed && !GameTime.isGamePaused(),
                     accepted && escapeHeld && !prevEscapeHeld,
                     actionAccepted ? forward : 0f, actionAccepted ? strafe : 0f, actionAccepted && sprint,
                     stanceCrouched,
                     controllerAccepted && pointerAccepted && melee,
                    firePressed && ads, interactPressed, gameplay ? dx : 0.0, gameplay ? dy : 0.0,
                    (gameplay ? (VehicleControllers.nativeInput() ? 0 : currentHotbarMask) & ~prevActionMask : 0)
                            | (!VehicleControllers.nativeInput() && accepted
                                    && wantGrab ? currentHotbarMask & ~prevActionMask
                                    & (0x1F << 17) : 0)
                            | (freeCameraPressed ? FREE_CAMERA : 0)
                            | vehicleCamera
                            | (meleeState == 1 ? 1 << 10
                                    : meleeState == 2 ? 1 << 16 : 0)
                            | (interactState == 2 ? HOLD_USE : 0)
                            | (perspectivePressed ? PERSPECTIVE : 0)
                            | (firePressed && !ads ? WORLD_CLICK : 0)
                            | (context ? WORLD_CONTEXT : 0)
                            | (middlePressed ? WORLD_MIDDLE : 0), gameplay && ads, gameplay && combatGesture.ads()));
            prevToggleHeld = toggleHeld; prevTabHeld = tabDown; prevEscapeHeld = escapeHeld;
            // Raw held bits are stored, not the filtered ones, so a key stays masked for as long
            // as it is held.
            prevActionMask = currentHotbarMask;
        } catch (Throwable error) {
            // The flag stays set until exitRequested reads it.
            failed = true;
            Main.fail("input", error);
        }
    }

    /**
     * Rejects unfocused polls and focus-change polls. Alt rejects input only when Tab is held with
     * it.
     */
    static boolean acceptGameplay(boolean focused, boolean releaseQuarantine,
                                  boolean ignoredWindowAlt, boolean tabHeld) {
        return focused && !releaseQuarantine && (!ignoredWindowAlt || !tabHeld);
    }

    /**
     * Gameplay is ready only in game state, outside menus, not paused and with no text box being
     * typed in.
     */
    private static boolean gameplayReady() {
        UITextEntryInterface textEntry = Core.currentTextEntryBox;
        return !Main.menuUi() && GameWindow.isIngameState()
                && (textEntry == null || !textEntry.isDoingTextEntry())
                && !GameTime.isGamePaused();
    }

    static void submit(Sample sample) {
        // Edges and action bits are ORed, deltas are summed, and held state comes from the newer
        // sample. Example: polls with dx 3 and then dx 4 before one consume give dx 7, and a
        // toggle edge from the first survives even if the second has none.
        pendingSample.accumulateAndGet(sample, (left, right) -> new Sample(
                right.focused, left.toggle || right.toggle, left.ui || right.ui,
                left.escape || right.escape, right.forward, right.strafe,
                right.sprint, right.crouch, left.jump || right.jump,
                left.fire || right.fire, left.use || right.use, left.dx + right.dx,
                left.dy + right.dy, left.actions | right.actions, right.aim, right.ads));
    }

    /** Publishes a polled sample: one-shot actions go to the mailbox, the rest is accumulated. */
    static void polled(Sample sample) {
        // ScenarioDiagnostics may substitute the sample; whatever it returns becomes currentSample
        // and is what both the mailbox and the pending sample receive.
        sample = ScenarioDiagnostics.input(sample); currentSample = sample;
        Object choice;
        // The context choice is attached only when the sample carries WORLD_CONTEXT and the combat
        // gesture still holds a Choice.
        actionMailbox.offer(sample, (sample.actions() & WORLD_CONTEXT) != 0
                && (choice = combatGesture.context()) instanceof Interaction.Choice
                ? (Interaction.Choice) choice : null);
        submit(new Sample(sample.focused, sample.toggle, sample.ui, sample.escape,
                sample.forward, sample.strafe, sample.sprint, sample.crouch, sample.jump,
                // Clicks and actions travel through the mailbox only.
                false, false, sample.dx, sample.dy, 0,
                sample.aim, sample.ads));
    }

    private static boolean isKeyDown(long window, int key) {
        // Codes outside 32–348 read as not held, which covers the 0 that refreshBindings writes
        // for duplicate action keys.
        return key >= 32 && key <= 348 && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    static String timeAction(int bit) {
        // Speed-control button label for time bit 17+bit. bit must be 0–4, or the array index
        // throws.
        return new String[] { "Pause", "Play", "Fast Forward x 1", "Fast Forward x 2", "Wait" }[bit];
    }

    static void timeControls(int mask) {
        // Only outside multiplayer client and server modes, and only when speed controls exist,
        // this clicks the button for each set bit 17–21 in ascending order.
        if (!(GameClient.client || GameServer.server)) {
            SpeedControls controls = UIManager.getSpeedControls();
            if (controls == null) return;
            for (int i = 0; i < 5; i++)
                if ((mask & 1 << (17 + i)) != 0) controls.ButtonClicked(timeAction(i));
        }
    }

    public static Sample consume() {
        // Returns the merged pending sample with at most one mailbox action per call. The action
        // supplies fire, use and the action bits. currentAction is replaced on every call and
        // becomes null when the mailbox is empty.
        Sample sample = takePendingSample();
        currentAction = actionMailbox.poll();
        if (currentAction == null) return sample;
        Sample action = currentAction.input();
        return new Sample(sample.focused, sample.toggle, sample.ui, sample.escape,
                sample.forward, sample.strafe, sample.sprint, sample.crouch,
                sample.jump, action.fire(), action.use,
                sample.dx, sample.dy, action.actions, sample.aim, sample.ads);
    }

    private static Sample takePendingSample() {
        // getAndSet empties the pending slot in the same step it reads it, so a sample merged
        // afterwards waits for the next call.
        Sample sample = pendingSample.getAndSet(Sample.EMPTY);
        if (sample != Sample.EMPTY) {
            lastSample = sample;
            return sample;
        }
        Sample last = lastSample;
        // Repeats the held state without one-shot edges or mouse deltas.
        return new Sample(last.focused, false, false, false,
                last.forward,
                last.strafe, last.sprint, last.crouch, last.jump, false, false, 0.0, 0.0, 0,
                last.aim, last.ads);
    }
    /**
     * Middle-button look over UI; its result is kept in overlayLookActive.
     */
    private static final OverlayLookGesture overlayGesture = new OverlayLookGesture();
    private static volatile boolean overlayLookActive;
    /**
     * Starts true, so until observeOverlayUi runs, the pointer counts as over UI and overlay look
     * is cancelled.
     */
    private static volatile boolean overUi = true;
    static boolean overlayLook() { return overlayLookActive; }
    static void observeOverlayUi() {
        // overUi is frozen while overlay look runs, so a running look is not cancelled by UI
        // passing under the cursor.
        if (!overlayLookActive)
            overUi = NativePointer.overUi(Mouse.getXA(), Mouse.getYA());
    }
    /**
     * Window cursor position saved when overlay look began, restored when it ends.
     */
    private static double lockedCursorX;
    private static double lockedCursorY;
    private static volatile boolean failed;
    /**
     * LWJGL grab state from before this class captured the pointer.
     */
    private static boolean wasGrabbed;

    /**
     * Reports a poll failure once and clears the flag.
     */
    public static boolean exitRequested() { boolean e = failed; failed = false; return e; }
    /**
     * Pointer engagement counts only while controls are active.
     */
    public static boolean pointerReleased() { return Main.active() && pointerEngaged; }

    static void pointer(boolean active, boolean focused, boolean shiftDown) {
        // The shiftDown parameter receives the Tab gesture's holding state from poll. Any change
        // of engagement resets the queue, held state, mailbox and cursor priming, and engaging
        // also ends the quarantine.
        boolean engaged = active && focused && shiftDown;
        if (engaged == pointerEngaged) return;
        pendingSample.set(Sample.EMPTY);
        lastSample = currentSample = new Sample(windowFocused, false, false, false,
                0f, 0f, false, stanceCrouched, false, false, false, 0.0, 0.0);
        actionMailbox.clear(); cursorPrimed = false;
        if (engaged) quarantineActive = false;
        pointerEngaged = engaged;
    }

    private Input() { }
    /**
     * Single-element output arrays reused for glfwGetCursorPos on every poll.
     */
    private static final double[] cursorXBuffer = new double[1];
    private static final double[] cursorYBuffer = new double[1];
    /**
     * Mask of the five time bits 17–21, matching speedKeys and timeAction.
     */
    static final int TIME_ACTIONS = 0x1F << 17;

    /** Whether the OS cursor should be hidden. */
    public static boolean hidePointer() {
        // Never hidden in menus. With native controls or cursor placement the cursor is hidden
        // only while captured. Otherwise it is hidden during captured overlay look, or in capture
        // mode when not top-down or when captured in top-down.
        if (Main.menuUi()) return false;
        if (Main.nativeControls() || CursorPlacement.active())
            return pointerCaptured;
        return overlayLookActive && pointerCaptured
                || Main.capture() && (!TopDown.active() || pointerCaptured);
    }

    public static boolean blockMouseButton(int button) {
        // In settings, with Java controls, or during cursor placement this defers to blockMouse.
        // With native controls only the diagnostic overlay or a captured pointer on button 2
        // blocks.
        if (Main.menuUi()) return false;
        if (Main.settingsUi()) return blockMouse();
        if (!Main.nativeControls() || CursorPlacement.active()) return blockMouse();
        return DiagnosticOverlay.pointerCapture() || button == 2 && pointerCaptured;
    }

    /** Hides the native mouse from gameplay loops that poll hardware directly. */
    public static boolean blockMouse() {
        // In settings the mouse is hidden during overlay look or off the UI. With native controls
        // or placement it is hidden only when the diagnostic overlay has the pointer or placement
        // holds it captured. Otherwise it is hidden during overlay look or while block() holds,
        // except over the top-down UI with a free cursor.
        return !Main.menuUi() && (Main.settingsUi() ? overlayLookActive || !overUi
                : Main.nativeControls() || CursorPlacement.active()
                ? DiagnosticOverlay.pointerCapture() || CursorPlacement.active()
                && pointerCaptured
                : overlayLookActive || block() && (!TopDown.active()
                || pointerCaptured || !TopDown.overUi()));
    }

    public static boolean freeCursor() {
        // A free cursor means top-down or cursor placement with the pointer not captured.
        return Main.active() && (TopDown.active() || CursorPlacement.active()) && !pointerCaptured;
    }

    public static boolean cameraWheelAvailable() {
        // The wheel is available outside menus in capture mode, under native controls, or in
        // placement with movement access. It is refused over the top-down UI, and over UI during
        // placement unless overlay look is on.
        return !Main.menuUi() && (Main.capture() || Main.nativeControls()
                || CursorPlacement.active() && Main.controlAccess().movement)
                && (!TopDown.active() || !TopDown.overUi())
                && (!CursorPlacement.active() || overlayLookActive || !overUi);
    }

    /** Whether game polling, Lua hooks and queued input are suppressed. */
    public static boolean block() {
        // Under native controls or placement, blocking follows only the diagnostic overlay or
        // pointer capture. Otherwise it also covers overlay look, capture mode and a quarantine
        // still before its deadline.
        return !Main.menuUi() && (Main.nativeControls() || CursorPlacement.active()
                ? DiagnosticOverlay.pointerCapture()
                || pointerCaptured
                : overlayLookActive || DiagnosticOverlay.pointerCapture() || Main.capture()
                || quarantineActive && System.nanoTime() < inputQuarantineUntil);
    }

    static boolean ownsKey(int key) {
        // key is the game's code and is converted to GLFW here. Settings, authoring scene and free
        // camera decide first, then the keys claimed in every remaining mode, then the release of
        // keys to native vehicle input or top-down interact. Zero entries in the key tables never
        // match, because non-positive codes return false earlier.
        if (Main.settingsUi()) return settingsOwnsKey(KeyCodes.toGlfwKey(key));
        if (AuthorScene.active() || FreeCamera.active()) return true;
        int glfwKey = KeyCodes.toGlfwKey(key);
        if (glfwKey <= 0) return false;
        if (Core.debug && glfwKey == ClientSettings.freeCameraKey) return true;
        // During placement under Java controls only toggle, perspective, Escape, movement, run and
        // (outside top-down) interact are claimed.
        if (CursorPlacement.active() && !Main.nativeControls())
            return glfwKey == ClientSettings.toggleKey || glfwKey == ClientSettings.perspectiveKey
                    || glfwKey == GLFW.GLFW_KEY_ESCAPE || glfwKey == forwardKey
                    || glfwKey == backwardKey || glfwKey == leftKey || glfwKey == rightKey
                    || glfwKey == runKey || glfwKey == interactKey && !TopDown.active();
        // With native controls only the toggle and perspective keys are claimed.
        if (Main.nativeControls()) return glfwKey == ClientSettings.toggleKey
                || glfwKey == ClientSettings.perspectiveKey;
        if (glfwKey == ClientSettings.toggleKey
                || glfwKey == ClientSettings.perspectiveKey
                || glfwKey == GLFW.GLFW_KEY_TAB || glfwKey == GLFW.GLFW_KEY_ESCAPE) return true;
        if (vehicleCameraInput() && (glfwKey == GLFW.GLFW_KEY_UP || glfwKey == GLFW.GLFW_KEY_DOWN))
            return true;
        // Under native vehicle input the remaining gameplay keys are left to the game.
        if (VehicleControllers.nativeInput()) return false;
        if (glfwKey == interactKey && TopDown.active()) return false;
        if (glfwKey == forwardKey || glfwKey == backwardKey || glfwKey == leftKey
                || glfwKey == rightKey || glfwKey == interactKey || glfwKey == crouchKey
                || glfwKey == meleeKey || glfwKey == vehicleRadialKey || glfwKey == mapKey) {
            return true;
        }
        for (int hotbarKey : hotbarKeys) if (glfwKey == hotbarKey) return true;
        for (int speedKey : speedKeys) if (glfwKey == speedKey) return true;
        for (int bound : actionKeys) if (glfwKey == bound) return true;
        return false;
    }

    static boolean settingsOwnsKey(int glfwKey) {
        // While a binding is being captured every key is owned. Escape is owned only with active
        // Java controls. Other keys are all owned with active Java controls and non-native vehicle
        // input; otherwise only the movement and run keys are passed through.
        return Main.settingsBinding()
                || (glfwKey == GLFW.GLFW_KEY_ESCAPE ? Main.active() && !Main.nativeControls()
                : Main.active() && !Main.nativeControls() && !VehicleControllers.nativeInput()
                || !(glfwKey == forwardKey
                || glfwKey == backwardKey || glfwKey == leftKey || glfwKey == rightKey
                || glfwKey == runKey));
    }

    public static boolean blockKey(int key) {
        // Keys are never blocked in menus. In the last case, owned keys are blocked only while
        // block() holds, and while controls are inactive block() alone decides.
        return !Main.menuUi() && (Main.settingsUi() ? ownsKey(key)
                : (Main.nativeControls() || CursorPlacement.active())
                ? DiagnosticOverlay.pointerCapture() || ownsKey(key)
                : AuthorScene.active() || block()
                && (!Main.active() || DiagnosticOverlay.pointerCapture() || ownsKey(key)));
    }

    /** Decides whether a Lua event should be swallowed. */
    public static boolean blockEvent(Object[] arguments) {
        // arguments[0] is the event name; arguments[1], when present, is a key code or clicked
        // object. Checks run in order and the first return wins. The ObjectHighlight calls are
        // side effects that do not end the checks.
        if (Main.menuUi()) return false;
        // In settings, object mouse events are swallowed, and key events with no numeric key
        // argument are swallowed too.
        if (Main.settingsUi() && arguments.length > 0 && arguments[0] instanceof String) {
            String event = (String) arguments[0];
            if (event.startsWith("OnObject") && event.contains("MouseButton")) return true;
            if (event.startsWith("OnKey") || event.startsWith("OnCustomUIKey"))
                return arguments.length >= 2 && arguments[1] instanceof Number
                        ? ownsKey(((Number) arguments[1]).intValue()) : true;
        }
        if ((Main.nativeControls() || CursorPlacement.active()) && arguments.length > 0 && arguments[0] instanceof String) {
            String event = (String) arguments[0];
            if ((Main.quickInteraction() || CursorPlacement.active())
                    && "OnObjectLeftMouseButtonDown".equals(event))
                return true;
            // In this path a key event without a numeric key argument passes through, unlike the
            // settings and general paths.
            if (event.startsWith("OnKey") || event.startsWith("OnCustomUIKey"))
                return arguments.length > 1 && arguments[1] instanceof Number
                        && blockKey(((Number) arguments[1]).intValue());
            if (event.startsWith("OnObject") && event.contains("MouseButton")) return blockMouse();
        }
        // The context key is swallowed while NativeFence is selecting.
        if (arguments.length > 0 && "OnContextKey".equals(arguments[0]) && NativeFence.selecting())
            return true;
        // Object mouse callbacks only pass through while a native pointer click is dispatched.
        if (Main.active() && arguments.length > 0 && arguments[0] instanceof String
                && ((String) arguments[0]).startsWith("OnObject")
                && ((String) arguments[0]).contains("MouseButton") && !NativePointer.dispatching())
            return true;
        // Clicks being dispatched from the native pointer also update the object highlight.
        if (Main.active() && arguments.length > 1 && NativePointer.dispatching()
                && ("OnObjectLeftMouseButtonDown".equals(arguments[0])
                || "OnObjectRightMouseButtonUp".equals(arguments[0]))
                && arguments[1] instanceof IsoObject)
            ObjectHighlight.click((IsoObject) arguments[1]);
        if (Main.active() && arguments.length > 2 && "OnPZ3DPointer".equals(arguments[0])
                && arguments[2] instanceof IsoObject)
            ObjectHighlight.click((IsoObject) arguments[2]);
        if (AuthorScene.active() && arguments.length > 0 && arguments[0] instanceof String) {
            String event = (String) arguments[0];
            if (event.startsWith("OnKey") || event.startsWith("OnCustomUIKey")) return true;
        }
        // Outside blocking, or with no event name, the event passes.
        if (!block() || arguments.length == 0 || !(arguments[0] instanceof String)) return false;
        String event = (String) arguments[0];
        if (event.startsWith("OnMouse")) return blockMouse();
        if (!event.startsWith("OnKey") && !event.startsWith("OnCustomUIKey")) return false;
        return arguments.length >= 2 && arguments[1] instanceof Number
                ? blockKey(((Number) arguments[1]).intValue()) : true;
    }

    static String keyLabel(int key) {
        // For GLFW letter and digit keys the code equals the character, so the cast gives the
        // label; any other key uses Keyboard.getKeyName with the game's code.
        int glfwKey = KeyCodes.toGlfwKey(key);
        return (glfwKey >= GLFW.GLFW_KEY_A && glfwKey <= GLFW.GLFW_KEY_Z)
                || (glfwKey >= GLFW.GLFW_KEY_0 && glfwKey <= GLFW.GLFW_KEY_9)
                ? Character.toString((char) glfwKey) : Keyboard.getKeyName(key);
    }
}
