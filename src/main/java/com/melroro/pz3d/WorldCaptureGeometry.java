/*
 * Turns the objects on one grid edge (walls, windows, doors, fences, wall attachments and
 * free-standing props) into captured geometry. It appends boxes, faces, quads, hits and model
 * placements to lists handed over by bind, so bind must come before any add method. addBoundary is
 * the main entry point. It records every list's size, lets addEdgeGeometry pick a route (an
 * architecture asset via addOpening, a window, a door, or a plain wall or fence), then stamps a
 * Geometry.Boundary on everything appended since, closes corners, and seals any pending
 * visual-pack bindings. The bindings, deferredBoxes and boundedBoxes state lives for a single
 * addBoundary or applyBoundary call and is cleared in finally blocks.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.ColorInfo;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

final class WorldCaptureGeometry {
    /**
     * Identity set, so two equal-but-distinct objects are tracked apart. addMountedLayers adds
     * each object here and skips it if already present, so between two beginSquare calls an
     * object's signs, vines and attachments are emitted at most once.
     */
    private final Set<IsoObject> mountedObjects = Collections.newSetFromMap(new IdentityHashMap<>());

    private final WallMaterials wallMaterials;
    /**
     * May stay null; addOpening then places the static opening asset instead of an animated leaf.
     */
    private OpeningAnimations openingAnimations;
    /**
     * This and the next five output lists are null until bind runs, so an add method called
     * earlier fails with a NullPointerException on its first append.
     */
    private List<Ground.Face> faces;
    private List<Ground.Quad> quads;
    private List<Geometry.Box> boxes;
    private List<WorldHit> hits;
    private WorldSession session;
    private List<ModelAsset.Placement> assets;

    WorldCaptureGeometry(WallMaterials wallMaterials) {
        this.wallMaterials = wallMaterials;
    }

    /**
     * Call once per square so mounted layers seen on an earlier square can be emitted again for
     * this one.
     */
    void beginSquare() {
        mountedObjects.clear();
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    WorldCaptureGeometry animations(OpeningAnimations animations) {
        openingAnimations = animations;
        return this;
    }

    /**
     * Stores the caller's lists by reference; everything appended later is visible to the caller
     * through the same objects.
     */
    void bind(
        List<Ground.Face> faces,
        List<Ground.Quad> quads,
        List<Geometry.Box> boxes,
        List<WorldHit> hits,
        WorldSession session,
        List<ModelAsset.Placement> assets
    ) {
        this.faces = faces;
        this.quads = quads;
        this.boxes = boxes;
        this.hits = hits;
        this.session = session;
        this.assets = assets;
    }

    /**
     * Adds one upright textured quad for a prop standing in cell (x, y), centred at x + 0.5 along
     * the line y + 0.5. Nothing is added when the object has no texture.
     */
    void addProp(IsoObject object, float x, float y, float z, boolean vertical) {
        var texture = WorldMirror.texture(object);
        if (texture == null) return;
        // Scales the texture's pixel height to world units; a 192-pixel texture gives 2.44949, a
        // 96-pixel one 1.2247.
        float worldHeight = texture.getHeight()
            * 2.44949F / 192.0F;
        // Clamps height to [2.2, 8.0] for vertical props and [0.6, 2.3] otherwise, so a 192-pixel
        // texture stays 2.44949 when vertical and drops to 2.3 when not.
        float height = Math.max(vertical ? 2.2F : 0.6F, Math.min(vertical ? 8.0F : 2.3F, worldHeight));
        // Keeps the texture's aspect ratio, then clamps. A 96-wide, 192-high texture on a
        // non-vertical prop gives 2.3 * 0.5 = 1.15, inside [0.65, 1.25]. The same texture on a
        // vertical prop gives 1.2247, inside [1.2, 4.0].
        float width = Math.max(vertical ? 1.2F : 0.65F, Math.min(vertical ? 4.0F : 1.25F, height * texture.getWidth() / texture.getHeight()));
        // With width 1.15 the quad runs from x - 0.075 to x + 1.075, before the wall trims below.
        float from = x + 0.5F - width / 2.0F;
        float to = x + 0.5F + width / 2.0F;
        var square = object.getSquare();
        if (square != null) {
            // A structural wall on this square's low-x edge pulls the start in to x + 0.09. A wall
            // on the x + 1 neighbour's same edge pulls the end in to x + 0.91, so a wide prop does
            // not poke through either wall.
            if (WallMaterials.structural(square, false) != null) from = Math.max(from, x + 0.09F);
            IsoCell cell = square.getCell();
            var neighbor = cell == null ? null : NativeCaptureReads.square(cell, square.x + 1, square.y, square.z);
            if (neighbor != null && WallMaterials.structural(neighbor, false) != null) to = Math.min(to, x + 0.91F);
        }
        quads.add(new Ground.Quad(from, y + 0.5F, to, y + 0.5F, z, height, texture));
    }

    /**
     * Captures one edge of a square: north when north is true, otherwise the other edge. The boxes
     * argument is the caller's list; this.boxes is the separate bound list that retired and
     * blocking boxes go to.
     */
    void addBoundary(List<Geometry.Box> boxes, List<UtilityWires.Rod> rods, IsoGridSquare square, int x, int y, float z, boolean north) {
        // Clears leftovers first, because bindings and deferredBoxes must only hold entries from
        // this edge.
        bindings.clear();
        deferredBoxes.clear();
        try {
            // Records each list's size before any geometry is added; applyBoundary and the
            // bindings use these starts to touch only what this edge appended.
            int siding = boxes.size(), face = faces.size(), model = assets.size(), boxTarget = this.boxes.size(), hit = hits.size();
            addEdgeGeometry(boxes, rods, square, x, y, z, north);
            var route = north ? GridSquareEdgeFacingDirection.NORTH_SOUTH : GridSquareEdgeFacingDirection.EAST_WEST;
            var structural = WallMaterials.structural(square, north);
            PropertyContainer edge = structural == null ? square.getProperties() : structural.getProperties();
            // Corner models are placed only for north edges whose route actually appended model
            // placements.
            if (north && structural != null && assets.size() > model) Architecture.corners(new WorldSource(structural.getSprite().getName(), x, y, square.z, "default"), Architecture.nativeCells(square.getCell()), assets);
            // An edge counts as an opening if it holds a door or window object, or if its
            // properties carry a door-wall or window flag, even when no object sits there.
            boolean opening = square.getDoor(route) != null
                || square.getWindow(route) != null
                || edge.has(north ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW) || edge.has(north ? IsoFlagType.WindowN : IsoFlagType.WindowW);
            Geometry.Boundary boundary = new Geometry.Boundary(x, y, z, north, opening);
            // Must run before corner caps and sealing, so the caps close against bounded boxes and
            // sealed visuals carry the boundary.
            applyBoundary(boxes, siding, face, model, boxTarget, hit, boundary);
            // Corner caps are added only from north edges; a west edge only serves as the
            // perpendicular wall a cap closes against.
            if (north) addCornerCaps(boxes, siding, square, x, y, z);
            // Walls whose primitive boxes were retired to a prepared asset still get their corners closed.
            if (north && !deferredBoxes.isEmpty()) {
                // Deferred boxes already went to this.boxes and left the caller's list, so they
                // are bounded here separately before caps are built from them.
                deferredBoxes.replaceAll(box -> box.boundary(boundary));
                int capStart = deferredBoxes.size();
                addCornerCaps(deferredBoxes, 0, square, x, y, z);
                // Only the new caps are copied out; the deferred source boxes themselves must not
                // reach the caller's list again.
                boxes.addAll(deferredBoxes.subList(capStart, deferredBoxes.size()));
            }
            // Sealing comes last so every binding sees its final boxes, corner caps and boundary.
            for (var binding : bindings) binding.seal(boxes, hit, boundary);
        } finally {
            bindings.clear();
            deferredBoxes.clear();
        }
    }

    /**
     * Checks each end of a north wall (side 0 toward x - 1, side 1 toward x + 1). Where the wall
     * does not continue into the neighbour, it looks for the perpendicular low-x walls at rows y -
     * 1 and y that meet that corner. Each box appended from index first on is passed to
     * WallShell.closeCorners with that perpendicular wall.
     */
    private void addCornerCaps(List<Geometry.Box> boxes, int first, IsoGridSquare square, int x, int y, float z) {
        IsoCell cell = square.getCell();
        // Returns early when there is no cell to look up neighbours, or when this edge appended no
        // boxes.
        if (cell == null || first >= boxes.size()) return;
        // Fixed before the loop, so caps appended during the loop are never used as sources
        // themselves.
        int siding = boxes.size();
        for (int side = 0; side < 2; side++) {
            var neighbor = NativeCaptureReads.square(cell, x + (side == 0 ? -1 : 1), y, square.z);
            // A north wall continuing into the neighbour needs no cap at that end.
            if (neighbor != null && WallMaterials.structural(neighbor, true) != null) continue;
            for (int end : new int[]{-1, 0}) {
                // Example for side 1, end -1: the perpendicular wall is looked up on square (x +
                // 1, y - 1).
                var source = NativeCaptureReads.square(cell, x + side, y + end, square.z);
                var perpendicular = source == null ? null : WallMaterials.structural(source, false);
                // Roof walls and see-through walls are skipped, and no cap is made against them.
                if (perpendicular == null || WorldMirror.roofWall(perpendicular) || perpendicular.getProperties().has(IsoFlagType.transparentW)) continue;
                // A hoppable perpendicular wall is matched at the lower height of 1.15; any other
                // uses 2.44949.
                float cap = perpendicular.getProperties().has(IsoFlagType.HoppableW) ? 1.15F : 2.44949F;
                var rows = WorldMirror.plane(x + side, y + end, z, false, 0.0F, 1.0F, 0.0F, cap, 0.06F, false);
                var perpendicularBoundary = new Geometry.Boundary(x + side, y + end, z, false, false);
                var bounded = rows.boundary(perpendicularBoundary);
                for (int box = first; box < siding; box++) {
                    var closed = WallShell.closeCorners(List.of(boxes.get(box), bounded));
                    // The first two results stand for the input pair; only extra boxes beyond them
                    // are caps.
                    if (closed.size() <= 2) continue;
                    var caps = closed.subList(2, closed.size());
                    boxes.addAll(caps);
                    // Caps belong to every binding that owns their source box.
                    // Deferred boxes are indexed in their own list and belong to no binding.
                    if (boxes != deferredBoxes) for (var binding : bindings) if (box >= binding.first && box < binding.end) binding.caps.addAll(caps);
                }
            }
        }
    }

    /**
     * Gives every item appended since the starts the boundary, but only where it has none, so
     * placements that already carry their own boundary keep it. Hits get both their selection box
     * and their collision box bounded.
     */
    private void applyBoundary(List<Geometry.Box> boxes, int first, int face, int model, int target, int hit, Geometry.Boundary boundary) {
        try {
            for (int index = first; index < boxes.size(); index++) {
                var box = boxes.get(index);
                // boundedBox maps one source box to a single bounded copy, so a box shared between
                // a list and a hit stays the same instance after bounding.
                if (box.boundary() == null) boxes.set(index, boundedBox(box, boundary));
            }
            for (int index = target; index < this.boxes.size(); index++) {
                var box = this.boxes.get(index);
                if (box.boundary() == null) this.boxes.set(index, boundedBox(box, boundary));
            }
            for (int index = face; index < faces.size(); index++) if (faces.get(index).boundary() == null) faces.set(index, faces.get(index).boundary(boundary));
            for (int index = model; index < assets.size(); index++) if (assets.get(index).boundary() == null) assets.set(index, assets.get(index).boundary(boundary));
            for (int index = hit; index < hits.size(); index++) {
                var current = hits.get(index);
                if (current.box().boundary() == null) current = current.box(boundedBox(current.box(), boundary));
                if (current.collision() != null && current.collision().boundary() == null) current = current.collision(boundedBox(current.collision(), boundary));
                hits.set(index, current);
            }
        } finally {
            // The cache only makes sense within one call; clearing it keeps boxes from a previous
            // edge from being reused.
            if (!boundedBoxes.isEmpty()) boundedBoxes.clear();
        }
    }

    private final List<BoundaryBinding> bindings = new ArrayList<>();
    private final List<Geometry.Box> deferredBoxes = new ArrayList<>();
    /**
     * Keyed by identity, so only the exact same box instance maps to the same bounded copy.
     */
    private final IdentityHashMap<Geometry.Box, Geometry.Box> boundedBoxes = new IdentityHashMap<>();

    /**
     * Returns the cached bounded copy for this instance, or makes and caches one.
     */
    private Geometry.Box boundedBox(Geometry.Box box, Geometry.Boundary boundary) {
        var bounded = boundedBoxes.get(box);
        if (bounded == null) {
            bounded = box.boundary(boundary);
            boundedBoxes.put(box, bounded);
        }
        return bounded;
    }

    /**
     * Ties a pending visual-pack request to the slice of geometry captured for one object. The
     * slice is the caller's boxes [first, end), faces [materialFirst, materialEnd), and hits up to
     * hitEnd. seal then turns it into a CapturedVisual.
     */
    private final class BoundaryBinding {
        final VisualPacks.Pending request; final IsoObject object;
        final int first, end; // Box range owned by this binding.
        final int materialFirst, materialEnd; // Face range owned by this binding.
        final float originX, originY, originZ; final List<UtilityWires.Rod> rods;
        final List<Geometry.Box> caps = new ArrayList<>();
        /**
         * Faces from materialEnd up to here are passed as a second face list. The value starts
         * equal to materialEnd (an empty range); the window route moves it forward after adding
         * plank faces.
         */
        int materialRetiredEnd;
        /**
         * Upper bound of the hits searched in seal; the window route moves it forward over hits
         * added after the binding was made.
         */
        int hitEnd;
        BoundaryBinding(VisualPacks.Pending request, IsoObject object, List<Geometry.Box> boxes, int siding,
                int face, float x, float y, float z, List<UtilityWires.Rod> rods) {
            this.request = request; this.object = object;
            // Ranges end at the lists' current sizes, so a binding must be created only after its
            // object's boxes and faces are appended.
            first = siding; end = boxes.size(); materialFirst = face; materialEnd = faces.size(); materialRetiredEnd = materialEnd; hitEnd = WorldCaptureGeometry.this.hits.size();
            // The origin comes from the object's own square when it has one, and otherwise from
            // the given coordinates.
            var own = object.getSquare(); originX = own == null ? x : own.x; originY = own == null ? y : own.y;
            // Example: a square on level 1 with render offset 48 gives 2.44949 + 48 * 2.44949 / 96
            // = 3.674.
            originZ = (own == null ? z : own.z * 2.44949F) + object.getRenderYOffset() * 2.44949F / 96.0F;
            // Copied because callers pass subList views of a rods list that may later be cleared.
            this.rods = List.copyOf(rods);
        }
        void seal(List<Geometry.Box> boxes, int hit, Geometry.Boundary boundary) {
            // Owned boxes are taken from the caller's list, which applyBoundary has already
            // bounded.
            var owned = new ArrayList<>(boxes.subList(first, end));
            owned.addAll(caps); // Corner caps close exactly the retained source boxes.
            // Only hits belonging to this binding's object count, taken from the edge's first hit
            // up to hitEnd.
            var hits = WorldCaptureGeometry.this.hits.subList(hit, hitEnd).stream().filter(value -> value.object() == object).toList();
            // The face lists are subList views of the live faces list, not copies.
            var visual = new CapturedVisual.Picture(owned, List.of(), List.of(), List.of(), rods, List.of(), List.of(), hits,
                List.of(), List.of(), faces.subList(materialFirst, materialEnd), List.of());
            ModelDependencies.visual(new CapturedVisual(request, originX, originY, originZ, visual, List.of(), List.of(), List.of(),
                boundary, faces.subList(materialEnd, materialRetiredEnd)));
        }
    }
    private BoundaryBinding addBinding(VisualPacks.Pending pending, IsoObject object, List<Geometry.Box> boxes, int siding,
            int face, float x, float y, float z, List<UtilityWires.Rod> rods) {
        var binding = new BoundaryBinding(pending, object, boxes, siding, face, x, y, z, rods);
        bindings.add(binding);
        return binding;
    }

    /**
     * Picks the route for one edge. addOpening handles architecture-bound edges. Non-door edges
     * then split into windows and plain walls, doors fall through to the end, and each route
     * records starts for its own bounding and highlighting.
     */
    private void addEdgeGeometry(List<Geometry.Box> boxes, List<UtilityWires.Rod> rods, IsoGridSquare square, int x, int y, float z, boolean north) {
        var route = north ? GridSquareEdgeFacingDirection.NORTH_SOUTH : GridSquareEdgeFacingDirection.EAST_WEST;
        var door = square.getDoor(route);
        var window = square.getWindow(route);
        var structural = WallMaterials.structural(square, north);
        var openingTexture = WorldMirror.texture(structural);
        if (addOpening(boxes, square, structural, door, window, x, y, z, north)) {
            // Mounted layers are added only when the wall object belongs to this edge: objects
            // without WallW count as north.
            if (structural != null && north == !structural.getProperties().has("WallW"))
                addMountedLayers(structural, x, y, z, session);
            return;
        }
        // Reaching past this block means the door is an IsoDoor or a thumpable that reports
        // isDoor.
        if (!(door instanceof IsoDoor) && !(door instanceof IsoThumpable thumpable && thumpable.isDoor())) {
            if (window != null) {
                // Span 2 selects the window variant of a wall model; a found model replaces the
                // primitive wall and adds the window-binding wall boxes to the bound list.
                var nativeAsset = Architecture.nativeWall(structural != null ? structural : window, north, 2, wallMaterials);
                if (nativeAsset != null) {
                    assets.add(new ModelAsset.Placement(nativeAsset, x, y, z, 0.0F, 1.0F)
                        .boundary(new Geometry.Boundary(x, y, z, north, true)));
                    var windowBinding = Architecture.binding(structural, north);
                    if (windowBinding == null) windowBinding = Architecture.binding("fixtures_windows_01_" + (north ? 1 : 0), north);
                    Architecture.wallBoxes(this.boxes, x, y, z, north, windowBinding);
                } else {
                    int siding = boxes.size();
                    int face = faces.size();
                    Geometry.wall(boxes, x, y, z, north, 2, false);
                    wallFaces(square, structural, x, y, z, north, 2, false, false);
                    addWallAsset(boxes, structural, x, y, z, north, siding, face, 2, false, false);
                }
                // Starts are taken after the surrounding wall, so the window's own geometry is
                // bounded and highlighted apart from the wall.
                int siding = boxes.size();
                int face = faces.size();
                int model = assets.size();
                int hit = hits.size();
                int target = this.boxes.size();
                String spriteName = window.getSprite() == null ? null : window.getSprite().getName();
                String state = NativeVisualState.of(window);
                var pending = session.pending(window, state);
                // The primitive window is captured when a pack is still pending or when no visual
                // could be placed.
                if (pending != null || !session.visual(spriteName, state, window, x, y, z, north ? 0 : 90, assets))
                    session.windows.capture(boxes, faces, window, WorldMirror.texture(window), x, y, z, north);
                var materialBinding = pending == null ? null : addBinding(pending, window, boxes, siding, face, x, y, z, List.of());
                if (!window.IsOpen() || window.isSmashed() || window.isBarricaded()) {
                    // Closed, smashed or barricaded windows stay selectable; smashed ones block only while barricaded.
                    var opening = WorldMirror.plane(x, y, z, north, 0.1F, 0.9F, 0.85F, 2.05F, 0.02F, false);
                    // A smashed window that is not barricaded gets a hit but no blocking box.
                    if (!window.isSmashed() || window.isBarricaded()) this.boxes.add(opening);
                    hits.add(new WorldHit(opening, window, null, north, x, y, z, false, null));
                    var plank = WorldMirror.texture(window);
                    // Barricades add a plank face just off the wall plane at 0.04.
                    if (plank != null && window.isBarricaded()) faces.add(new Ground.Face(x, y, z, north, 0.04F, plank, 2, 2));
                }
                applyBoundary(boxes, siding, face, model, target, hit, new Geometry.Boundary(x, y, z, north, true));
                highlightHits(window, boxes, siding, face, model, hit, List.of());
                if (materialBinding != null) {
                    // Extends the binding over the plank face and hits added after it was created.
                    materialBinding.materialRetiredEnd = faces.size();
                    materialBinding.hitEnd = hits.size();
                }
                return;
            }
            var edge = structural == null ? square.getProperties() : structural.getProperties();
            // A wall needs a structural object plus a collide flag for this edge or an eave flag.
            boolean wall = structural != null && (edge.has(north ? IsoFlagType.collideN : IsoFlagType.collideW) || edge.has(IsoFlagType.isEave));
            boolean openable = structural != null && (edge.has(north ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW) || edge.has(north ? IsoFlagType.doorN : IsoFlagType.doorW));
            boolean opening = structural != null && edge.has(north ? IsoFlagType.WindowN : IsoFlagType.WindowW);
            if (openable) {
                int siding = boxes.size(), face = faces.size();
                // Flags for doors on the neighbouring squares along the wall; each one drops the
                // frame jamb on that side.
                boolean tiledPrevious = WorldMirror.neighborDoor(x, y, square.getZ(), north, -1);
                boolean tiledNext = WorldMirror.neighborDoor(x, y, square.getZ(), north, 1);
                WorldMirror.doorFrame(boxes, x, y, z, north, tiledPrevious, tiledNext);
                wallFaces(square, structural, x, y, z, north, 1, tiledPrevious, tiledNext);
                addWallAsset(boxes, structural, x, y, z, north, siding, face, 1, tiledPrevious, tiledNext);
            } else if (opening) {
                int siding = boxes.size(), face = faces.size();
                Geometry.wall(boxes, x, y, z, north, 2, false);
                wallFaces(square, structural, x, y, z, north, 2, false, false);
                addWallAsset(boxes, structural, x, y, z, north, siding, face, 2, false, false);
            } else if (wall) {
                int siding = boxes.size(), face = faces.size(), rodStart = rods.size(), model = assets.size(), hit = hits.size();
                boolean hoppable = edge.has(north ? IsoFlagType.HoppableN : IsoFlagType.HoppableW);
                String material = edge.get("Material");
                boolean wire = "MetalWire".equals(material);
                boolean roof = WorldMirror.roofWall(structural) || edge.has(IsoFlagType.isEave);
                // Roofs, wire, see-through and hoppable walls are all treated as glass and
                // non-opaque.
                boolean glass = roof || wire || edge.has(north ? IsoFlagType.transparentN : IsoFlagType.transparentW) || hoppable;
                float barHeight = 2.29949F;
                float height = hoppable ? 1.15F : barHeight;
                int boxTarget = 0;
                var barrier = WorldMirror.plane(x, y, z, north, 0.0F, 1.0F, 0.0F, height, 0.06F, !glass);
                // Opaque barriers stay in the caller's list, and so do glass barriers with no
                // texture that are not roofs; every other barrier goes to the bound list.
                if (boxTarget == 0 && (!glass || openingTexture == null && !roof)) boxes.add(barrier);
                else this.boxes.add(barrier);
                int visualFace = faces.size();
                // Roof walls get no faces. A fence panel, when session.fences.panel accepts it,
                // takes the place of wall faces and adds rods instead.
                if (!roof && boxTarget == 0
                    && (structural.getSprite() == null || !session.fences.panel(rods, structural.getSprite().getName(), x, y, z, north))) {
                    if (glass && openingTexture != null) {
                        var barrierSurface = WallSurface.silhouette(openingTexture, north);
                        FenceGeometry.add(faces, openingTexture, barrierSurface, x, y, z, north, wire);
                    } else wallFaces(square, structural, x, y, z, north, 0, false, false);
                }
                var mounted = new WorldHit(barrier, structural, openingTexture, north, x, y, z, glass, material);
                // Glass hits carry the faces just added as their visual.
                hits.add(glass ? mounted.visual(faces.subList(visualFace, faces.size()), List.of()) : mounted);
                var materialBinding = session.pending(structural, NativeVisualState.of(structural));
                // A pending pack takes the wall's rods; a resolved asset replaces them.
                if (materialBinding != null) addBinding(materialBinding, structural, boxes, siding, face, x, y, z, rods.subList(rodStart, rods.size()));
                else if (addWallAsset(boxes, structural, x, y, z, north, siding, face, 0, false, false))
                    rods.subList(rodStart, rods.size()).clear();
                // Rods are passed as a view, so it reflects the clear above.
                highlightHits(structural, boxes, siding, face, model, hit, rods.subList(rodStart, rods.size()));
            }
            return;
        }
        // Door route: an optional frame, then the closed or open leaf, then its visual or binding
        // and curtains.
        boolean openDoor = door instanceof IsoDoor native_door ? native_door.IsOpen() : ((IsoThumpable) door).IsOpen();
        boolean wideDoor = WorldMirror.wideDoor(door);
        if (wideDoor) NativeCaptureReads.conservative();
        // Wide doors get no separate frame.
        boolean frame = structural != null && !wideDoor;
        boolean tiledPrevious = frame && WorldMirror.neighborDoor(x, y, square.getZ(), north, -1);
        boolean tiledNext = frame && WorldMirror.neighborDoor(x, y, square.getZ(), north, 1);
        if (frame) {
            int siding = boxes.size(), face = faces.size();
            WorldMirror.doorFrame(boxes, x, y, z, north, tiledPrevious, tiledNext);
            wallFaces(square, structural, x, y, z, north, 1, tiledPrevious, tiledNext);
            addWallAsset(boxes, structural, x, y, z, north, siding, face, 1, tiledPrevious, tiledNext);
        }
        int siding = boxes.size(), face = faces.size(), model = assets.size(), hit = hits.size(), target = this.boxes.size();
        // With a frame and no tiled neighbours the leaf spans 0.1 to 0.9. A tiled neighbour on a
        // side widens that side to 0.0 or 1.0, since its jamb is gone.
        float near = frame && !tiledPrevious ? 0.1F : 0.0F;
        float far = frame && !tiledNext ? 0.9F : 1.0F;
        float top = wideDoor ? 2.44949F : 2.05F;
        if (!openDoor) {
            var door2 = WorldMirror.plane(x, y, z, north, near, far, 0.0F, top, 0.035F, false);
            this.boxes.add(door2);
            hits.add(new WorldHit(door2, door, null, north, x, y, z, false, null));
            var plank = WorldMirror.texture(door);
            if (plank != null) {
                // One face on each side, at +0.037 and -0.037, just outside the 0.035-thick leaf
                // box.
                for (int side : new int[]{1, -1}) {
                    faces.add(new Ground.Face(
                        x,
                        y,
                        z,
                        north,
                        side * 0.037F,
                        plank,
                        2,
                        1,
                        WallSurface.fitted(plank, north),
                        side,
                        near,
                        far,
                        0.0F,
                        top
                    ));
                }
            }
            // Without a texture the closed leaf is a plain box.
            if (plank == null) {
                boxes.add(door2);
            } else {
                // With a texture the leaf's volume comes from the texture surface instead of the
                // plain box.
                SurfaceVolume.add(
                    boxes,
                    plank,
                    WallSurface.fitted(plank, north),
                    x,
                    y,
                    z,
                    north,
                    near,
                    far,
                    top,
                    0.035F
                );
            }
            // Wide doors also get a full-width face spanning the whole edge.
            if (plank != null && wideDoor) faces.add(new Ground.Face(
                x,
                y,
                z,
                north,
                0.0F,
                plank,
                24,
                1,
                WallSurface.fitted(plank, north),
                0,
                0.0F,
                1.0F,
                0.0F,
                2.44949F
            ));
        } else DoorGeometry.open(boxes, faces, hits, door, WorldMirror.texture(door), x, y, z);
        IsoDirections directions = door instanceof IsoDoor native_door
            ? native_door.getSpriteEdge(false)
            : ((IsoThumpable) door).getSpriteEdge(false);
        // An open door is placed by its sprite edge; a closed one stays on this edge.
        var placement = openDoor ? DoorGeometry.placement(x, y, directions)
            : new DoorGeometry.Placement(x, y, north);
        // A pending pack binds the leaf; otherwise a placed visual retires the primitive leaf
        // boxes and faces.
        var pending = session.pending(door, openDoor ? "open" : "closed");
        if (pending != null) addBinding(pending, door, boxes, siding, face, x, y, z, List.of());
        else if (door.getSprite() != null && session.visual(door.getSprite().getName(), openDoor ? "open" : "closed", door, placement.x(), placement.y(), z, placement.north() ? 0 : 90, assets))
            retireToBoxes(boxes, siding, face);
        applyBoundary(boxes, siding, face, model, target, hit, new Geometry.Boundary(x, y, z, north, true));
        highlightHits(door, boxes, siding, face, model, hit, List.of());
        // Only native doors get curtains.
        if (door instanceof IsoDoor) DoorCurtains.capture(faces, hits, (IsoDoor) door, placement, z);
    }

    // A pending pack binds the wall; a resolved visual or prepared asset retires its primitive boxes.
    private boolean addWallAsset(List<Geometry.Box> boxes, IsoObject object, float x, float y, float z, boolean north,
            int siding, int face, int span, boolean left, boolean right) {
        IsoSprite sprite;
        // A pending pack returns false, so the caller keeps its primitives and rods for the
        // binding to own.
        var pending = object == null ? null : session.pending(object, NativeVisualState.of(object));
        if (pending != null) {
            addBinding(pending, object, boxes, siding, face, x, y, z, List.of());
            return false;
        }
        if (object != null && (sprite = object.getSprite()) != null && session.visual(
            sprite.getName(),
            NativeVisualState.of(object),
            object, x, y, z, north ? 0 : 90, assets
        )) {
            // A placed visual moves the primitive boxes to the bound list and drops their faces.
            retireToBoxes(boxes, siding, face);
            return true;
        }
        // A prepared wall model is the last resort before keeping the primitives as they are.
        var asset = session.preparedWall(object, north, span, left, right);
        if (asset != null) {
            assets.add(new ModelAsset.Placement(asset, x, y, z, 0.0F, 1.0F));
            // The primitive boxes stay for collision and corner caps; only back faces are kept.
            deferredBoxes.addAll(boxes.subList(siding, boxes.size()));
            this.boxes.addAll(boxes.subList(siding, boxes.size()));
            boxes.subList(siding, boxes.size()).clear();
            // Faces with side > 0 are the front faces; faces with a side of zero or less are the
            // back faces and stay.
            faces.subList(face, faces.size()).removeIf(value -> value.side() > 0);
            return true;
        }
        return false;
    }

    // Attaches everything captured since the given starts to the object's hits.
    private void highlightHits(IsoObject object, List<Geometry.Box> boxes, int siding, int face,
            int model, int hit, List<UtilityWires.Rod> rods) {
        // Every part of the highlight is a live subList view over everything appended since the
        // given starts.
        var highlight = new ObjectHighlight.Visual(boxes.subList(siding, boxes.size()),
            faces.subList(face, faces.size()),
            List.of(),
            assets.subList(model, assets.size()),
            List.of(),
            List.of(),
            rods);
        // Only hits of this object within the range get the highlight.
        for (int index = hit; index < hits.size(); index++) if (hits.get(index).object() == object)
            hits.set(index, hits.get(index).highlight(highlight));
    }

    /**
     * Moves the primitive boxes since siding to the bound list and drops every face since face.
     */
    private void retireToBoxes(List<Geometry.Box> boxes, int siding, int face) {
        this.boxes.addAll(boxes.subList(siding, boxes.size()));
        boxes.subList(siding, boxes.size()).clear();
        faces.subList(face, faces.size()).clear();
    }

    /**
     * Returns true when the edge was fully handled with architecture assets, and false when the
     * caller should build primitive geometry.
     */
    private boolean addOpening(List<Geometry.Box> boxes, IsoGridSquare square, IsoObject object, IsoObject door, IsoWindow window,
            float x, float y, float z, boolean north) {
        boolean actualNorth = door instanceof IsoDoor native_door ? native_door.getNorth()
            : door instanceof IsoThumpable thumpable ? thumpable.getNorth() : north;
        // A door that actually faces the other way and maps to an architecture object is captured
        // on its own orientation, without the wall object.
        if (door != null && door.getSprite() != null && actualNorth != north && Architecture.object(door.getSprite().getName())) {
            north = actualNorth;
            object = null;
        }
        // A compound asset covers the whole edge by itself.
        if (Architecture.compound(door != null ? door : window != null ? window : object, x, y, z, north, assets, hits)) {
            return true;
        }
        var wallBinding = Architecture.binding(object, north);
        IsoObject openingSource = window != null ? window : door;
        var openingBinding = Architecture.binding(openingSource, north);
        // A commercial wall binding with no door or window takes over as the opening.
        if (openingSource == null && Architecture.commercial(wallBinding)) {
            openingSource = object;
            openingBinding = wallBinding;
        }
        if (Architecture.commercial(openingBinding)) wallBinding = openingBinding;
        else if (window != null && wallBinding != null && wallBinding.kind().equals("window")) openingBinding = wallBinding;
        // A door sitting in a wall whose binding is not of door kind uses the wall binding as its
        // opening.
        if (door != null && wallBinding != null && !wallBinding.kind().equals("door")) openingBinding = wallBinding;
        var opening = Architecture.paired(openingSource, openingBinding, north);
        // Paired door openings, and windows on a square with no wall binding, use the paired
        // result as the wall.
        if (opening != null && (opening.profile().startsWith("opening.door.paired-") || window != null && wallBinding == null && square != null)) wallBinding = opening;
        if (opening == null && wallBinding == null) {
            // Plain opaque walls without a binding may still map to a structural model.
            if (openingSource != null || object == null || WorldMirror.roofWall(object) || WorldMirror.roofTrim(object)) return false;
            var props = object.getProperties();
            if (props.has(north ? IsoFlagType.transparentN : IsoFlagType.transparentW)
                || props.has(north ? IsoFlagType.HoppableN : IsoFlagType.HoppableW)
                || "MetalWire".equals(props.get("Material"))) return false;
            var appearance = wallMaterials.reverse(square, north, object);
            var source = object.getSprite();
            var asset = Architecture.structural(source.getName(), north, 0, x, y, z, appearance == null ? null : appearance.texture().getName());
            if (asset == null) return false;
            asset = Architecture.floorJoint(asset, square.x, square.y, square.z, north, Architecture.nativeCells(square.getCell(), wallMaterials));
            int model = assets.size();
            assets.add(new ModelAsset.Placement(asset, x, y, z, 0.0F, 1.0F)
                .boundary(new Geometry.Boundary(x, y, z, north, false)));
            // The structural model still blocks with a full-height opaque plane.
            this.boxes.add(WorldMirror.plane(x, y, z, north, 0.0F, 1.0F, 0.0F, 2.29949F, 0.06F, true));
            var appearanceBounds = Architecture.bounds(Architecture.plainWall(), x, y, z, north);
            hits.add(new WorldHit(appearanceBounds, object, null, north, x, y, z, false, null).highlight(
                new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
                    assets.subList(model, assets.size()), List.of(), List.of(), List.of())));
            return true;
        }
        // An opening that could not be paired falls back to primitive geometry.
        if (openingSource != null && opening == null) return false;
        // A frame-only binding with no opening needs nothing more here.
        if (openingSource == null && wallBinding != null && wallBinding.kind().equals("frame")) return true;
        int assetStart = assets.size(), hitStart = hits.size();
        Architecture.BoundaryType topology = Architecture.boundaryType(square, north);
        if (wallBinding != null && Architecture.wall(wallBinding) != null) {
            // With no boundary type the binding's own wall boxes block. With one, only the part
            // above the glazing blocks, and nothing is added when the glazing reaches 2.29949.
            if (topology == null) Architecture.wallBoxes(this.boxes, x, y, z, north, wallBinding);
            else if (topology.glazingTop() < 2.29949F)
                // Above the glazing the boundary blocks like a wall.
                this.boxes.add(WorldMirror.plane(x, y, z, north, 0.0F, 1.0F, topology.glazingTop(), 2.29949F, 0.06F, true));
            var appearance = square == null ? null
                : wallMaterials.reverse(square, north, object != null ? object : openingSource);
            IsoSprite wallSprite;
            var base = object != null && (wallSprite = object.getSprite()) != null ? wallSprite.getName() : null;
            // The finish comes from the native cells around the square; when none is found, the
            // front appearance is used if it has one.
            if (square != null) base = Architecture.finishSource(base, Architecture.nativeCells(square.getCell()), square.x, square.y, square.z, north);
            if (square != null && !Architecture.hasFinish(base)) {
                var reverseAppearance = wallMaterials.front(square, north, object != null ? object : openingSource);
                if (reverseAppearance != null && Architecture.hasFinish(reverseAppearance.texture().getName())) base = reverseAppearance.texture().getName();
            }
            var asset = topology == null ? Architecture.wall(wallBinding, base, appearance == null ? null : appearance.texture().getName(), x, y, z, north)
                : Architecture.finishWall(Architecture.asset(topology.wall()), base, appearance == null ? null : appearance.texture().getName(), x, y, z, north);
            if (square != null) asset = Architecture.floorJoint(asset, square.x, square.y, square.z, north, Architecture.nativeCells(square.getCell(), wallMaterials));
            assets.add(new ModelAsset.Placement(asset, x, y, z, 0.0F, 1.0F)
                .boundary(new Geometry.Boundary(x, y, z, north, true)));
            if (topology != null) Architecture.place(Architecture.asset(topology.fixed()), x, y, z, north, assets);
        }
        if (openingSource != null) {
            var source = NativeVisualState.of(openingSource);
            if (source.equals("default")) source = opening.state();
            var asset = Architecture.asset(opening.prefix() + "/" + source);
            // Fails loudly when no asset exists for the resolved prefix and state.
            if (asset == null) throw new IllegalStateException("Missing accepted architecture state: " + opening.prefix() + "/" + source);
            int openingModel = assets.size();
            var leaf = openingAnimations == null ? null
                : openingAnimations.place(openingSource, opening, x, y, z, north, assets);
            // An animated leaf makes one hit per placement from its swept bounds; parts that fly
            // away get none.
            if (leaf != null) {
                // Parts that fly away are not selectable.
                for (int index = openingModel; index < assets.size(); index++) {
                    var placement = assets.get(index);
                    if (placement.motion() != null && placement.motion().flight() != null) continue;
                    hits.add(new WorldHit(OpeningAnimations.sweep(placement), openingSource, null, north, x, y, z, false, null)
                        .model(placement));
                }
            } else {
                Architecture.place(asset, x, y, z, north, assets);
                hits.add(new WorldHit(Architecture.bounds(asset, x, y, z, north), openingSource, null, north, x, y, z, false, null));
            }
            // Closed doors and intact closed windows block within the opening's bounds.
            Geometry.Box state = null;
            if (door != null && source.equals("closed")) state = WorldMirror.plane(x, y, z, north, opening.left(), opening.right(), opening.bottom(), opening.top(), 0.035F, false);
            // The window check runs second, so a closed intact window replaces a door's 0.035 box
            // with its own 0.002 one.
            if (window != null && !window.IsOpen() && !window.isSmashed()) state = WorldMirror.plane(x, y, z, north, opening.left(), opening.right(), opening.bottom(), opening.top(), 0.002F, false);
            if (state != null) {
                this.boxes.add(state);
                for (int index = hitStart; index < hits.size(); index++) if (hits.get(index).object() == openingSource)
                    hits.set(index, hits.get(index).collision(state));
            }
            if (openingSource instanceof IsoDoor) Architecture.doorCurtain((IsoDoor) openingSource, opening, x, y, z, north, assets, hits, leaf);
            var visual = assets.subList(openingModel, assets.size()).stream().filter(value -> value.motion() == null || value.motion().flight() == null).toList();
            var highlight = new ObjectHighlight.Visual(List.of(), List.of(), List.of(), visual, List.of(), List.of(), List.of());
            // Hits that carry a material keep their own highlight.
            for (int index = hitStart; index < hits.size(); index++)
                if (hits.get(index).material() == null) hits.set(index, hits.get(index).highlight(highlight));
            return true;
        }
        if (object != null && Architecture.wall(wallBinding) != null) {
            // A door-kind wall gets its frame asset unless a source on this square's coordinates
            // already binds as a frame.
            if (wallBinding.kind().equals("door")) {
                var cell = square.getCell();
                int sill = 0; // Set when a frame object already stands on this square.
                for (var neighbor : Architecture.nativeSources(cell, square.x, square.y, square.z)) {
                    var neighborBinding = Architecture.binding(neighbor.sprite(), north);
                    if (neighborBinding != null && neighborBinding.kind().equals("frame")) {
                        sill = 1;
                        break;
                    }
                }
                if (sill == 0) Architecture.place(Architecture.asset(wallBinding.prefix() + "/frame"), x, y, z, north, assets);
            }
            hits.add(new WorldHit(Architecture.bounds(Architecture.wall(wallBinding), x, y, z, north), object, null, north, x, y, z, false, null)
                .highlight(new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
                    assets.subList(assetStart, assets.size()), List.of(), List.of(), List.of())));
        }
        return true;
    }

    void addMountedLayers(IsoObject object, float x, float y, float z, WorldSession session) {
        // add returns false for an object already seen since beginSquare.
        if (!mountedObjects.add(object)) return;
        IsoSprite overlay = object.getOverlaySprite();
        // Only sign overlays are drawn, and only when the session does not replace that layer.
        if (overlay != null && overlay.getName() != null
            && overlay.getName().startsWith("constructedobjects_signs_01_")
            && !session.replacesLayer(object, overlay, "overlay")) {
            var overlayTexture = overlay.getTextureForCurrentFrame(object.getDir(), object);
            if (overlayTexture != null && overlayTexture.isReady()) {
                boolean north = !object.getProperties().has("WallW");
                ColorInfo overlayTint = object.getOverlaySpriteColor();
                // Without an overlay colour the face stays white.
                var tint = overlayTint == null ? Ground.Tint.WHITE :
                    new Ground.Tint(overlayTint.getR(), overlayTint.getG(), overlayTint.getB());
                faces.add(new Ground.Face(x, y, z, north, 0.087F, overlayTexture, 3, 3,
                    WallSurface.nativeFace(overlayTexture, north, false), 1, 0.0F, 1.0F, 0.0F, 2.44949F).tint(tint));
            }
        }
        ArrayList<IsoSpriteInstance> attachments = object.getAttachedAnimSprite();
        if (attachments == null) return;
        for (IsoSpriteInstance slot : attachments) {
            var sprite = slot.parentSprite;
            if (sprite == null || session.replacesLayer(object, sprite, "attached")) continue;
            var properties = sprite.getProperties();
            // Vines without attach flags become a plain face at offset 0.089 and get no hit.
            if (sprite.getName() != null && sprite.getName().startsWith("f_wallvines_")
                && !properties.has(IsoFlagType.attachedN) && !properties.has(IsoFlagType.attachedW)) {
                var texture = sprite.getTextureForCurrentFrame(object.getDir(), object);
                if (texture == null || !texture.isReady()) continue;
                boolean north = !object.getProperties().has("WallW");
                // The vertical offset is scaled by the same factor that turns a level into height.
                faces.add(new Ground.Face(x + slot.offX, y + slot.offY, z + slot.offZ * 2.44949F, north, 0.089F,
                    texture, 3, 3, WallSurface.nativeFace(texture, north, false), 1, 0.0F, 1.0F, 0.0F, 2.44949F));
                continue;
            }
            // Other attachments need an attach flag; sprites with none are skipped.
            if (!properties.has(IsoFlagType.attachedN) && !properties.has(IsoFlagType.attachedS)
                && !properties.has(IsoFlagType.attachedW) && !properties.has(IsoFlagType.attachedE)) continue;
            var face = WorldMirror.mountedFace(sprite, x + slot.offX, y + slot.offY, z + slot.offZ * 2.44949F);
            if (face == null) continue;
            faces.add(face);
            var highlight = WorldMirror.plane(face.x(), face.y(), face.z(), face.north(), 0.0F, 1.0F, 0.0F, 2.44949F, 0.001F, false);
            hits.add(new WorldHit(highlight, object, face.texture(), face.north(), face.x(), face.y(), face.z(), true, null).visual(List.of(face), List.of()));
        }
    }

    void addMounted(List<Geometry.Box> boxes, IsoObject object, float x, float y, float z, boolean north) {
        // Roof trim is handled only from north edges.
        if (WorldMirror.roofTrim(object) && !north) return;
        var props = object.getProperties();
        // Corner attachments produce two faces, one per wall direction.
        if (props.has(IsoFlagType.attachedNW) || props.has(IsoFlagType.attachedSE)) {
            var texture = WorldMirror.texture(object);
            if (texture == null) return;
            boolean leftWall = props.has(IsoFlagType.attachedSE);
            int side = leftWall ? -1 : 1;
            for (boolean depth : new boolean[]{true, false}) {
                // For attachedSE with depth true the face sits at (x, y + 1), and with depth false
                // at (x + 1, y). For attachedNW both sit at (x, y).
                float blockX = x + (leftWall && !depth ? 1 : 0);
                float blockY = y + (leftWall && depth ? 1 : 0);
                var face = new Ground.Face(blockX, blockY, z, depth, side * 0.067999996F, texture, 3, 2, WallSurface.nativeFace(texture, depth, leftWall), side, 0.0F, 1.0F, 0.0F, 2.44949F);
                // Faces are added only when north is false, but hits are always added.
                if (!north) faces.add(face);
                hits.add(new WorldHit(WorldMirror.plane(blockX, blockY, z, depth, 0.0F, 1.0F, 0.0F, 2.44949F, 0.001F, false), object, texture, depth, blockX, blockY, z, true, null)
                    .visual(List.of(face), List.of()));
            }
            return;
        }
        var face = WorldMirror.mountedFace(object, x, y, z);
        if (face == null) return;
        // A switch captured by MountedSwitch ends the call early.
        if (!north && MountedSwitch.capture(session, assets, hits, faces, object, face)) return;
        if (!north) faces.add(face);
        var highlight = WorldMirror.plane(face.x(), face.y(), z, face.north(), 0f, 1f, 0f, 2.44949F, 0.001f, false);
        hits.add(new WorldHit(highlight, object, face.texture(), face.north(), face.x(), face.y(), z, true, null).visual(List.of(face), List.of()));
    }

    /**
     * Adds the front wall face unless a prepared wall exists, then patches the reverse side around
     * the opening. openingType 0 is solid, 1 a door and 2 a window.
     */
    void wallFaces(IsoGridSquare square, IsoObject source, float x, float y, float z, boolean ownedNorth, int openingType, boolean left, boolean right) {
        var texture = WorldMirror.texture(source);
        if (texture == null) return;
        // The front face is skipped when a prepared wall exists, since addWallAsset would keep
        // only back faces anyway.
        if (session.preparedWall(source, ownedNorth, openingType, left, right) == null) faces.add(new Ground.Face(x, y, z, ownedNorth, 0.079F, texture, 2, 0, WallSurface.fitted(texture, ownedNorth), 1, 0.0F, 1.0F, 0.0F, 2.44949F));
        // The reverse side gets patches around the opening.
        var appearance = wallMaterials.reverse(square, ownedNorth, source);
        if (appearance == null) return;
        var coverage = WallSurface.fitted(appearance.texture(), appearance.north());
        // A solid wall gets one full patch. A window with no tiled neighbours gets four: two jambs
        // of 0.1, a header from 2.05 up, and a sill up to 0.85.
        if (openingType == 0) wallPatch(appearance.texture(), coverage, x, y, z, ownedNorth, 0f, 1f, 0f, 2.44949F);
        else {
            if (!left) wallPatch(appearance.texture(), coverage, x, y, z, ownedNorth, 0f, 0.1f, 0f, 2.44949F);
            if (!right) wallPatch(appearance.texture(), coverage, x, y, z, ownedNorth, 0.9f, 1f, 0f, 2.44949F);
            // A tiled side widens the header to that edge, because its jamb is left out.
            wallPatch(appearance.texture(), coverage, x, y, z, ownedNorth, left ? 0f : 0.1f, right ? 1f : 0.9f, 2.05f, 2.44949F);
            if (openingType == 2) wallPatch(appearance.texture(), coverage, x, y, z, ownedNorth, 0.1f, 0.9f, 0f, 0.85f);
        }
    }

    /**
     * Heights are divided by 2.44949 so the crop is a 0..1 fraction; a header from 2.05 to 2.44949
     * crops from 0.837 to 1.
     */
    void wallPatch(Texture texture, WallSurface surface, float x, float y, float z, boolean ownedNorth, float left, float right, float bottom, float top) {
        faces.add(new Ground.Face(x, y, z, ownedNorth, -0.079F, texture, 2, 0, surface.crop(left, right, bottom / 2.44949F, top / 2.44949F), -1, left, right, bottom, top));
    }

    /**
     * Adds a face and, when offset from the plane, its mirror at -off; a zero offset adds only one
     * face.
     */
    void addFaces(Texture texture, float x, float y, float z, boolean north, float off, int maxV, int kind) {
        if (texture == null) return;
        faces.add(new Ground.Face(x, y, z, north, off, texture, maxV, kind));
        if (off != 0F) faces.add(new Ground.Face(x, y, z, north, -off, texture, maxV, kind));
    }

}
