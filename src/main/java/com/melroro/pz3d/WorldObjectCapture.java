/*
 * Holds a reusable per-object collection context whose output lists are fixed at construction and
 * shared by every object it visits. set points it at the next object, square and tile coordinates
 * and clears the model cache. model then captures that object's static model lazily, at most once,
 * and appends it to models only when the object renders.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

/**
 * Collection context for one object at a time; results go into the given lists.
 */
final class WorldObjectCapture {
    final WorldMirror mirror;
    final WorldSession session;
    /**
     * Output lists are supplied by the caller and are only ever appended to, never cleared, here.
     */
    final List<Geometry.Box> boxes, invisible;
    final List<Ground.Quad> props;
    final List<WorldHit> targets;
    final List<UtilityWires.Rod> rods;
    final List<WorldProps.Prop> models;
    final List<ModelAsset.Placement> assets;
    final List<FurnitureSubsystem.Part> furniture;
    /**
     * Not final and starts as a fresh list, so each capture gets its own unless a caller replaces
     * it.
     */
    List<Vegetation.Trunk> trees = new ArrayList<>();
    IsoObject object;
    IsoGridSquare square;
    int x, y;
    float z;
    private boolean modelCaptured;
    private WorldProps.Prop capturedModel;

    WorldObjectCapture(WorldMirror mirror, WorldSession session,
                       List<Geometry.Box> boxes, List<Geometry.Box> invisible,
                       List<Ground.Quad> props, List<WorldHit> targets,
                       List<UtilityWires.Rod> rods, List<WorldProps.Prop> models,
                       List<ModelAsset.Placement> assets) {
        // Without a furniture list, a new list owned by this capture is used, which the caller
        // cannot see.
        this(mirror, session, boxes, invisible, props, targets, rods, models, assets,
                new ArrayList<>());
    }

    WorldObjectCapture(WorldMirror mirror, WorldSession session,
                       List<Geometry.Box> boxes, List<Geometry.Box> invisible,
                       List<Ground.Quad> props, List<WorldHit> targets,
                       List<UtilityWires.Rod> rods, List<WorldProps.Prop> models,
                       List<ModelAsset.Placement> assets,
                       List<FurnitureSubsystem.Part> furniture) {
        this.mirror = mirror;
        this.session = session;
        this.boxes = boxes;
        this.invisible = invisible;
        this.props = props;
        this.targets = targets;
        this.rods = rods;
        this.models = models;
        this.assets = assets;
        this.furniture = furniture;
    }

    void set(IsoObject object, IsoGridSquare square, int x, int y, float z) {
        this.object = object;
        this.square = square;
        this.x = x;
        this.y = y;
        this.z = z;
        // Resetting the cache makes model capture again for the new object instead of returning
        // the previous one.
        modelCaptured = false;
        capturedModel = null;
    }

    String name() {
        // Null when the object has no sprite.
        return object.getSprite() == null ? null
                : object.getSprite().getName();
    }

    /** Idempotent: the model is captured at most once per {@link #set}. */
    WorldProps.Prop model() {
        if (!modelCaptured) {
            modelCaptured = true;
            // The model is placed at the tile centre, for example tile (10, 4) becomes (10.5,
            // 4.5).
            capturedModel = WorldProps.capture(object, (float) x + .5F, (float) y + .5F, z);
            // Objects that do not render still return their captured model but are not added to
            // the output.
            if (capturedModel != null && object.getDoRender()) models.add(capturedModel);
        }
        return capturedModel;
    }
}
