/*
 * Picks the one world object that a view ray points at and turns it into an action prompt, then
 * carries out quick actions on that prompt. choose casts a ray and tests candidates in a fixed
 * order: the aimed traversal edge, indexed scene targets, world items, boxes built around nearby
 * cell squares, animals, corpses and vehicles. It keeps the nearest hit under a shrinking distance
 * `best`. The winner must then pass a visibility check and a reach check before it becomes a
 * Choice holding a tap label key, an optional edge and a container. quick and combatQuick take a
 * Choice and toggle doors, curtains, lights or windows, or pick up items.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.Lua.LuaEventManager;
import zombie.characters.IsoPlayer;
import zombie.characters.animals.IsoAnimal;
import zombie.core.properties.PropertyContainer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoTree;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWindowFrame;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.util.list.PZArrayList;
import zombie.vehicles.BaseVehicle;

final class Interaction {

    /**
     * Result of a pick. tap is a translation key for the primary action; an empty string means the
     * object is still selectable but has no tap action. container is the compartment chosen at the
     * hit height.
     */
    record Choice(IsoObject object, Traversal.Edge edge, float distance, String tap, ItemContainer container) {

        /**
         * Uses the object's first container, so object must not be null here.
         */
        Choice(IsoObject object, Traversal.Edge edge, float distance, String tap) {
            this(object, edge, distance, tap, object.getContainer());
        }

        /**
         * Label key for the action offered while carrying, tested in priority order. Any window
         * gets throw-through even if it has a container, containers get put-in, and an edge with a
         * climb label gets throw-over. Anything else gets the empty string.
         */
        String carrying() {
            if (object instanceof IsoWindow || object instanceof IsoWindowFrame
                    || (object instanceof IsoThumpable thumpable && thumpable.isWindow())) {
                return "ContextMenu_ThrowCorpseThroughWindow";
            }
            if (object.getContainer() != null) {
                return "ContextMenu_Put_in_Container";
            }
            // Reusing hold() here means non-hoppable doors and barricaded windows never offer a
            // throw over the fence.
            return edge == null || hold().isEmpty() ? "" : "ContextMenu_ThrowCorpseOverFence";
        }

        /**
         * Label key for the hold action. Curtain choices get none and corpses always get grab.
         * Anything else needs a traversal edge and must not be a non-hoppable door or a barricaded
         * window; windows then climb through, and everything else climbs over.
         */
        String hold() {
            if (curtain()) {
                return "";
            }
            if (object instanceof IsoDeadBody) {
                return "ContextMenu_Grab_Corpse";
            }
            // && binds tighter than ||, so each instanceof clause is its own alternative that
            // blocks climbing.
            if (edge == null || object instanceof IsoDoor door && !door.isHoppable()
                    || object instanceof IsoThumpable thumpable && thumpable.isDoor() && !thumpable.isHoppable()
                    || object instanceof IsoWindow window && window.isBarricaded()) {
                return "";
            }
            return object instanceof IsoWindow || object instanceof IsoWindowFrame
                    || object instanceof IsoThumpable thumpable && thumpable.isWindow()
                            ? "ContextMenu_Climb_through"
                            : "ContextMenu_Climb_over";
        }

        /**
         * True only for a door choice whose tap is a curtain label, which choose produces when the
         * ray hit the door's curtain material.
         */
        boolean curtain() {
            return object instanceof IsoDoor
                    && (tap.equals("ContextMenu_Close_curtains") || tap.equals("ContextMenu_Open_curtains"));
        }
    }

    /**
     * Default entry point: casts from the camera's interaction view in narrow mode.
     */
    static Choice choose(IsoPlayer player, Controller controller, WorldMirror world) {
        Camera.View view = Camera.interactionView(controller);
        return choose(player, controller, world, view.origin(), view.direction(), false);
    }

    /**
     * Narrow mode starts from the aimed edge and builds a tap label from the winning object. Broad
     * mode skips the edge, adds animals (character cursor mode) and vehicles, and returns any hit
     * with only a curtain label or an empty tap. Broad mode in top-down or targeting also drops
     * the reach limit.
     */
    static Choice choose(IsoPlayer player, Controller controller, WorldMirror world, Vector3f origin,
                         Vector3f direction, boolean broad) {
        // The narrow limit adds 2.2 to the origin's offset from the eyes. An origin 0.5 from the
        // eyes gives 2.7.
        float limit = broad && (TopDown.active() || CursorPlacement.targeting())
                ? 128f
                : 2.2f + origin.distance(Camera.eyes(controller));
        float best = limit;
        Traversal.Edge asset = broad ? null : Traversal.aimed(controller, world);
        IsoObject object = null;
        Traversal.Edge edge = null;
        Geometry.Box box = null;
        boolean curtain = false;
        // With an aimed edge, best starts at that edge so only nearer candidates can replace it.
        // Example: a north edge at y 10, origin y 8, direction y 0.5 gives best 4.
        if (asset != null) {
            // Distance along the ray to the aimed edge's plane.
            best = ((asset.north() ? asset.y() : asset.x()) - (asset.north() ? origin.y : origin.x))
                    / (asset.north() ? direction.y : direction.x);
            object = asset.object();
            edge = asset;
        }
        // The index is queried with the starting best; each later test passes the current best so
        // candidates must be strictly nearer.
        InteractionIndex.Query query = InteractionIndex.forScene(world.scene()).query(origin, direction, best);
        if (broad && TopDown.active()) {
            query.cutaway = TopDownVisibility.picking(controller);
        }
        // Because a hit must be strictly nearer, an equal distance keeps the earlier candidate, so
        // the loop order below acts as a priority.
        for (InteractionIndex.Block block : query.nearby) {
            for (WorldHit target : block.targets) {
                if (target.object() == null) {
                    continue;
                }
                float distance = target.pick(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, best);
                if (distance < best && !query.hidden(target.box(), distance)
                        && query.visible(target.object(), distance)) {
                    best = distance;
                    object = target.object();
                    // The edge survives only if the indexed hit is the same object the edge
                    // belongs to.
                    edge = asset != null && asset.object() == object ? asset : null;
                    box = target.box();
                    // Hitting the door's curtain material, not its frame, later switches the label
                    // to a curtain toggle.
                    curtain = "DoorCurtain".equals(target.material());
                }
            }
        }
        // Item and cell hits clear the edge; items also clear the box, so compartment falls back
        // to the first container.
        for (WorldItems.Pick pick : world.itemTargets()) {
            float distance = pick.ray(origin, direction, best);
            if (distance < best && !query.hidden(pick.bounds(), distance)
                    && query.visible(pick.object(), distance)) {
                best = distance;
                object = pick.object();
                edge = null;
                box = null;
            }
        }
        for (WorldHit target : cellTargets(controller)) {
            float distance = target.pick(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, best);
            if (distance < best && !query.hidden(target.box(), distance)
                    && query.visible(target.object(), distance)) {
                best = distance;
                object = target.object();
                edge = null;
                box = target.box();
            }
        }
        if (broad && CursorPlacement.mode() == CursorPlacement.Mode.CHARACTER) {
            for (IsoAnimal animal : AnimalModels.visible()) {
                ModelInstance model = animal.getModel();
                if (model == null || model.animPlayer == null || !model.animPlayer.isReady()) {
                    continue;
                }
                // Animals are tested as a capsule from pelvis to head bone. The radius is half the
                // definition's shadow width times the model scale: shadow width 1.2 at scale 1
                // gives 0.6, and no definition gives 0.3 times the scale.
                Matrix4f transform = AnimalModels.transform(animal, 0f, 0f, 0f, model.animPlayer.getRenderedAngle());
                Vector3f pelvis = HitVolumes.bone(model.animPlayer, transform, "Bip01_Pelvis");
                Vector3f head = HitVolumes.bone(model.animPlayer, transform, "Bip01_Head");
                if (pelvis == null || head == null) {
                    continue;
                }
                float radius = (animal.adef == null ? 0.3f : animal.adef.shadoww * 0.5f)
                        * AnimalModels.scale(animal);
                float distance = HitVolumes.capsule(origin, direction, pelvis, head, radius, best);
                if (distance < best && query.visible(animal, distance)) {
                    best = distance;
                    object = animal;
                    edge = null;
                    box = null;
                }
            }
        }
        for (Corpses.Entry entry : Corpses.visible()) {
            IsoDeadBody body = entry.body();
            ModelInstance model = entry.rig().animated.getModelInstance();
            if (model == null || model.animPlayer == null || !model.animPlayer.isReady()) {
                continue;
            }
            // The body's level is scaled by 2.44949, the same per-floor height used for floor
            // boxes in nearbyTargets.
            Matrix4f transform = ViewMath.model(body.getX(), body.getY(), body.getZ() * 2.44949f,
                    model.animPlayer.getRenderedAngle());
            Vector3f pelvis = HitVolumes.bone(model.animPlayer, transform, "Bip01_Pelvis");
            Vector3f head = HitVolumes.bone(model.animPlayer, transform, "Bip01_Head");
            if (pelvis == null || head == null) {
                continue;
            }
            float distance = HitVolumes.capsule(origin, direction, pelvis, head, 0.3f, best);
            if (distance < best && query.visible(body, distance)) {
                best = distance;
                object = body;
                edge = null;
                box = null;
            }
        }
        if (broad) {
            for (BaseVehicle vehicle : Vehicles.visible()) {
                // Skips the player's own vehicle, vehicles without a script or square, and,
                // outside top-down, any vehicle more than 10 units away horizontally.
                if (vehicle == player.getVehicle() || vehicle.getScript() == null
                        || vehicle.getCurrentSquare() == null
                        || !TopDown.active()
                                && Math.hypot(vehicle.getX() - controller.x, vehicle.getY() - controller.y) > 10) {
                    continue;
                }
                Matrix4f chassis = VehicleMotion.chassis(Vehicles.pose(vehicle, System.nanoTime()));
                // invert() works in place, so the direction below is also taken into vehicle space.
                Vector3f local = chassis.invert().transformPosition(new Vector3f(origin));
                Vector3f route = chassis.transformDirection(new Vector3f(direction));
                Vector3f extents = vehicle.getScript().getExtents();
                // The ray is now in chassis space, so the box can stay axis-aligned around the
                // script's center of mass offset.
                float distance = vehicleRay(local, route, vehicle.getScript().getCenterOfMassOffset(),
                        extents, best);
                if (distance < best && query.visible(vehicle, distance)) {
                    best = distance;
                    object = vehicle;
                    edge = null;
                    box = null;
                }
            }
        }
        if (object == null) {
            return null;
        }
        // Visibility is checked again at the final distance, since best may have shrunk after the
        // winner's own check.
        if (!query.visible(object, best)) {
            return null;
        }
        // Reach test on the hit point's horizontal offset from the controller. A controller at
        // (0,0) and a hit at (2,1) give about 2.236, which is past 2.2, so nothing is returned.
        if (!(broad && (TopDown.active() || CursorPlacement.targeting()))
                && Math.hypot(origin.x + direction.x * best - controller.x,
                        origin.y + direction.y * best - controller.y) > 2.2f) {
            return null;
        }
        // The hit point's height decides between an upper and a lower compartment.
        ItemContainer container = compartment(object, box, origin.z + direction.z * best);
        if (broad) {
            String carried = curtain && object instanceof IsoDoor door
                    ? door.isCurtainOpen() ? "ContextMenu_Close_curtains" : "ContextMenu_Open_curtains"
                    : "";
            return new Choice(object, edge, best, carried, container);
        }
        // null means no Choice is made. An empty string keeps the object selectable for hold and
        // carry actions without a tap action.
        String tap = null;
        if (curtain && object instanceof IsoDoor door) {
            // A door curtain is only offered from the door's sheet square.
            if (door.HasCurtains() != null && player.getCurrentSquare() == door.getSheetSquare()) {
                tap = door.isCurtainOpen() ? "ContextMenu_Close_curtains" : "ContextMenu_Open_curtains";
            }
        } else if (object instanceof IsoDoor door) {
            tap = door.IsOpen() ? "ContextMenu_Close_door" : "ContextMenu_Open_door";
        } else if (object instanceof IsoThumpable thumpable && thumpable.isDoor()) {
            tap = thumpable.IsOpen() ? "ContextMenu_Close_door" : "ContextMenu_Open_door";
        } else if (object instanceof IsoWindow window) {
            if (windowAction(window)) {
                tap = window.IsOpen() ? "ContextMenu_Close_window" : "ContextMenu_Open_window";
            }
        } else if (edge != null) {
            tap = "";
        } else if (object instanceof IsoLightSwitch switcher && switcher.canSwitchLight()) {
            tap = switcher.isActivated() ? "ContextMenu_Turn_Off" : "ContextMenu_Turn_On";
        } else if (object instanceof IsoCurtain curtainObject && curtainObject.canInteractWith(player)) {
            tap = curtainObject.IsOpen() ? "ContextMenu_Close_curtains" : "ContextMenu_Open_curtains";
        } else if (object instanceof IsoWorldInventoryObject) {
            tap = "ContextMenu_Grab";
        } else if (object instanceof IsoDeadBody) {
            tap = "IGUI_Controller_Loot";
        } else {
            // Anything not matched above falls back to NativeInteraction's hint, and then to a
            // generic loot prompt for objects with a container.
            String native_ = NativeInteraction.hint(player, object);
            if (!native_.isEmpty()) {
                tap = native_;
            } else if (object.getContainer() != null) {
                tap = "IGUI_Controller_Loot";
            }
        }
        // A smashed, unbarricaded window fails windowAction and so has no tap yet. An empty tap
        // keeps it selectable, so climbing through it is still offered.
        if (tap == null && edge != null && object instanceof IsoWindow window
                && !window.isBarricaded() && window.isSmashed()) {
            tap = "";
        }
        return tap == null ? null : new Choice(object, edge, best, tap, container);
    }

    /**
     * Axis-aligned box extending half the extents on each side of center. Center (0,0.5,0) with
     * extents (2,1,4) spans x -1..1, y 0..1 and z -2..2.
     */
    static float vehicleRay(Vector3f origin, Vector3f direction, Vector3f center, Vector3f extents, float limit) {
        return new Geometry.Box(center.x - extents.x * 0.5f, center.y - extents.y * 0.5f, center.z - extents.z * 0.5f,
                center.x + extents.x * 0.5f, center.y + extents.y * 0.5f, center.z + extents.z * 0.5f, 0f, 0f, 0f, false)
                .ray(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, limit);
    }

    /**
     * Only objects with more than one container and a known box switch compartments. A box with z
     * 0..1 hit at z 0.7 picks index 1; a hit at 0.3 picks the first container.
     */
    static ItemContainer compartment(IsoObject object, Geometry.Box box, float z) {
        return object.getContainerCount() > 1 && box != null && z > (box.z0() + box.z1()) * 0.5f
                ? object.getContainerByIndex(1) : object.getContainer();
    }

    static boolean windowAction(IsoWindow window) {
        return !window.isPermaLocked() && !window.isBarricaded() && !window.isSmashed();
    }

    private static List<WorldHit> cellTargets(Controller controller) {
        // With no world or current cell there are no cell targets.
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        return cell == null ? List.of() : nearbyTargets(controller, cell::getGridSquare);
    }

    /**
     * Scans the 5 by 5 squares around the controller's square on its level and builds boxes for
     * targets the scene index lacks. These are a 0.01-thick floor slab, a 0.5-wide, 0.8-tall
     * animal box, a tree trunk box, a thin climbing-sheet box and a low stump or ore box.
     */
    static List<WorldHit> nearbyTargets(Controller controller, WallMaterials.Squares source) {
        List<WorldHit> targets = new ArrayList<>();
        int floor = PositionBridge.level(controller.z);
        int x0 = (int) Math.floor(controller.x);
        int y0 = (int) Math.floor(controller.y);
        // Squares from y0-2 to y0+2 and x0-2 to x0+2 give the 25-square window; missing squares
        // are skipped.
        for (int y = y0 - 2; y <= y0 + 2; y++) {
            for (int x = x0 - 2; x <= x0 + 2; x++) {
                IsoGridSquare square = source.getGridSquare(x, y, floor);
                if (square == null) {
                    continue;
                }
                if (square.getFloor() != null) {
                    addTarget(targets, square.getFloor(), x, y, floor * 2.44949f, x + 1, y + 1,
                            floor * 2.44949f + 0.01f);
                }
                ArrayList<IsoAnimal> elements = square.getAnimals();
                for (int index = 0; index < elements.size(); index++) {
                    IsoAnimal animal = elements.get(index);
                    addTarget(targets, animal, animal.getX() - 0.25f, animal.getY() - 0.25f,
                            floor * 2.44949f, animal.getX() + 0.25f, animal.getY() + 0.25f,
                            floor * 2.44949f + 0.8f);
                }
                PZArrayList<IsoObject> objects = square.getObjects();
                for (int index = 0; index < objects.size(); index++) {
                    IsoObject object = objects.get(index);
                    if (object instanceof IsoTree) {
                        addTarget(targets, object, x + 0.22f, y + 0.22f, floor * 2.44949f, x + 0.78f, y + 0.78f,
                                floor * 2.44949f + 2.3f);
                    } else if (rope(object)) {
                        PropertyContainer properties = object.getProperties();
                        // The sheet hugs the edge its flag names, 0.03 in from that side. With
                        // both flags on one axis, W wins over E and N wins over S. The box is 0.2
                        // wide and one floor tall.
                        float rx = properties.has(IsoFlagType.climbSheetW) ? x + 0.03f
                                : properties.has(IsoFlagType.climbSheetE) ? x + 0.97f : x + 0.5f;
                        float ry = properties.has(IsoFlagType.climbSheetN) ? y + 0.03f
                                : properties.has(IsoFlagType.climbSheetS) ? y + 0.97f : y + 0.5f;
                        addTarget(targets, object, rx - 0.1f, ry - 0.1f, floor * 2.44949f,
                                rx + 0.1f, ry + 0.1f, floor * 2.44949f + 2.44949f);
                    } else if (object == square.getStump() || object == square.getOre()) {
                        addTarget(targets, object, x + 0.1f, y + 0.1f, floor * 2.44949f, x + 0.9f,
                                y + 0.9f, floor * 2.44949f + 0.45f);
                    }
                }
            }
        }
        return targets;
    }

    /**
     * True when any of the four climbing-sheet flags is set; objects without properties are never
     * ropes.
     */
    static boolean rope(IsoObject object) {
        PropertyContainer properties = object.getProperties();
        return properties != null && (properties.has(IsoFlagType.climbSheetN) || properties.has(IsoFlagType.climbSheetS)
                || properties.has(IsoFlagType.climbSheetW) || properties.has(IsoFlagType.climbSheetE));
    }

    /**
     * Wraps an axis-aligned box in a WorldHit for the object and passes the box's minimum corner
     * as the hit's position arguments.
     */
    private static void addTarget(List<WorldHit> targets, IsoObject object, float x0, float y0, float z0,
                                  float x1, float y1, float z1) {
        targets.add(new WorldHit(
                new Geometry.Box(x0, y0, z0, x1, y1, z1, 0f, 0f, 0f, false),
                object, null, true, x0, y0, z0, false, null));
    }

    /**
     * Single visibility test at a known distance, without picking anything.
     */
    static boolean visible(WorldMirror world, IsoObject object, Vector3f origin, Vector3f direction, float target) {
        return InteractionIndex.forScene(world.scene()).query(origin, direction, target).visible(object, target);
    }

    /**
     * Limits quick to doors, door-type thumpables, curtains and light switches, and never acts
     * during a swing.
     */
    static boolean combatQuick(IsoPlayer player, Controller controller, Choice choice, boolean swing) {
        if (choice == null || swing) {
            return false;
        }
        IsoObject object = choice.object();
        if (!(object instanceof IsoDoor)
                && !(object instanceof IsoThumpable thumpable && thumpable.isDoor())
                && !(object instanceof IsoCurtain)
                && !(object instanceof IsoLightSwitch)) {
            return false;
        }
        return quick(player, controller, choice);
    }

    /**
     * Returns true when the action is consumed. An empty tap never acts.
     */
    static boolean quick(IsoPlayer player, Controller controller, Choice choice) {
        if (choice.tap.isEmpty()) {
            return false;
        }
        if (choice.object instanceof IsoWorldInventoryObject item) {
            // Pickup is raised as a Lua event only if the item is still present on its square.
            if (WorldItems.present(item, item.getSquare())) {
                LuaEventManager.triggerEvent("OnPZ3DPickup", player, item);
                return true;
            }
            return false;
        }
        if (choice.object instanceof IsoDoor door) {
            if (choice.curtain()) {
                // The tap is consumed even when the curtain isn't toggled because the player is
                // off the sheet square.
                if (door.HasCurtains() != null && player.getCurrentSquare() == door.getSheetSquare()) {
                    door.toggleCurtain();
                }
                return true;
            }
            door.ToggleDoor(player);
            return true;
        } else if (choice.object instanceof IsoThumpable thumpable && thumpable.isDoor()) {
            thumpable.ToggleDoor(player);
            return true;
        } else if (choice.object instanceof IsoWindow && windowAction((IsoWindow) choice.object) && choice.edge != null) {
            return Traversal.interact(player, controller, choice.edge);
        } else if (choice.object instanceof IsoLightSwitch switcher) {
            if (switcher.canSwitchLight()) {
                switcher.toggle();
                // After the toggle, the switch's lights are collected and passed to
                // PointShadows.prioritize.
                ArrayList lights = new ArrayList<>();
                Lights.collect(switcher, lights);
                PointShadows.prioritize(lights);
                return true;
            }
            return false;
        } else if (choice.object instanceof IsoCurtain curtain) {
            if (curtain.canInteractWith(player)) {
                curtain.ToggleDoor(player);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
