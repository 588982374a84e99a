/*
 * Turns a block of furniture parts into one mesh. If the block is complete and every part shares
 * the first part's model placement, the placed asset is returned directly. Otherwise a generator
 * chosen by the first part's type, falling back to FurnitureGeometry::shape, yields box volumes or
 * ready vertices. FurniturePhoto then adds the picture, the opaque arrays are joined, and
 * everything is moved by the key's x/y offset. bounding builds either one merged box or one box
 * per part.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class FurnitureShapes {
    /**
     * Generators keyed by part type; Map.copyOf makes later changes to the caller's map have no
     * effect.
     */
    private final Map<String, Generator> generators;

    FurnitureShapes() {
        this(Map.of());
    }

    FurnitureShapes(Map<String, Generator> generators) {
        this.generators = Map.copyOf(generators);
    }

    /**
     * The block must not be empty, since its first part supplies the model, type, facing and key.
     */
    Mesh build(List<FurnitureSubsystem.Part> block) {
        var placement = block.getFirst().model();
        if (placement != null && FurnitureGeometry.complete(block)
                && block.stream().allMatch(part -> placement.equals(part.model()))) {
            var asset = placement.asset().place(placement);
            return new Mesh(asset.opaque(), asset.textured());
        }
        var generator = generators.getOrDefault(block.getFirst().type(), FurnitureGeometry::shape);
        var shape = generator.create(List.copyOf(block));
        var boxes = shape.volumes().stream().map(bounds -> bounds.box(false, false)).toList();
        var opaque = new ArrayList<float[]>();
        // A shape's own vertices replace the box geometry entirely.
        opaque.add(shape.vertices() == null ? Geometry.vertices(boxes) : shape.vertices());
        var pictures = new ArrayList<Ground.Batch>();
        // An explicit label plane takes precedence over one derived from the label surface.
        FurniturePhoto.add(block, shape.labelPlane() == null
                ? FurniturePhoto.plane(shape.labelSurface(), block.getFirst().facing(), block.getFirst().z())
                : shape.labelPlane(), opaque, pictures);
        // Joins the shape and the photo's quads into one array; each part uses nine floats per
        // vertex.
        int count = opaque.stream().mapToInt(vertices -> vertices.length).sum();
        int cursor = 0;
        var vertices = new float[count];
        for (var part : opaque) {
            System.arraycopy(part, 0, vertices, cursor, part.length);
            cursor += part.length;
        }
        var key = block.getFirst().key();
        // Shifts only x and y, with stride 9 for opaque vertices and 10 for picture vertices,
        // matching FurniturePhoto's layouts; an offset of (0.5, 0) moves every vertex half a unit
        // along x.
        if (key.offsetX() != 0 || key.offsetY() != 0) {
            for (int index = 0; index < vertices.length; index += 9) {
                vertices[index] += key.offsetX();
                vertices[index + 1] += key.offsetY();
            }
            var moved = new ArrayList<Ground.Batch>();
            for (var batch : pictures) {
                // Picture batches are rebuilt on cloned arrays, keeping texture, layer, kind and
                // tint.
                var itemVertices = batch.vertices().clone();
                for (int index = 0; index < itemVertices.length; index += 10) {
                    itemVertices[index] += key.offsetX();
                    itemVertices[index + 1] += key.offsetY();
                }
                moved.add(new Ground.Batch(batch.texture(), itemVertices, batch.layer(), batch.kind(), batch.tint()));
            }
            pictures = moved;
        }
        return new Mesh(vertices, List.copyOf(pictures));
    }

    static Shape bounding(List<FurnitureSubsystem.Part> block) {
        boolean multi = block.stream().anyMatch(part -> part.expectedParts() > 1);
        // An unfinished multi-part piece is drawn as one section per part, labelled on the section
        // with the largest footprint.
        if (multi && !FurnitureGeometry.complete(block)) {
            var boxes = block.stream()
                    .map(part -> FurnitureSubsystem.section(part.bounds(), part.x(), part.y(), true))
                    .toList();
            var label = boxes.stream().max(Comparator.comparingDouble(
                    bounds -> (bounds.x1() - bounds.x0()) * (bounds.y1() - bounds.y0()))).orElseThrow();
            return new Shape(boxes, label);
        }
        var bounds = block.getFirst().bounds();
        var cells = new HashSet<Long>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        float height = block.getFirst().z();
        boolean flat = true;
        for (var part : block) {
            bounds = bounds.union(part.bounds());
            minX = Math.min(minX, part.x());
            minY = Math.min(minY, part.y());
            maxX = Math.max(maxX, part.x());
            maxY = Math.max(maxY, part.y());
            // Packs x into the high 32 bits and y into the low 32, so each grid cell gets one key
            // and a repeated cell counts once.
            cells.add((long) part.x() << 32 ^ part.y() & 0xffffffffL);
            flat &= part.z() == height;
        }
        // Merges into one union box only when all parts share a height and their cells fill the
        // whole rectangle: parts at x 0..1 and y 0..2 give 6 cells = 2·3, while three cells of a
        // 2×2 square do not.
        if (flat && cells.size() == (long) (maxX - minX + 1) * (maxY - minY + 1)) {
            return new Shape(List.of(bounds), bounds);
        }
        // Otherwise each part keeps its own box, and the label goes on the bounds with the largest
        // footprint area.
        var label = block.stream()
                .map(FurnitureSubsystem.Part::bounds).max(Comparator.comparingDouble(
                        bounds2 -> (bounds2.x1() - bounds2.x0()) * (bounds2.y1() - bounds2.y0())))
                .orElseThrow();
        return new Shape(block.stream().map(FurnitureSubsystem.Part::bounds).toList(), label);
    }

    @FunctionalInterface
    interface Generator {
        Shape create(List<FurnitureSubsystem.Part> block);
    }

    /**
     * vertices and labelPlane are optional; when they are null, build uses box geometry and a
     * plane derived from labelSurface.
     */
    record Shape(List<FurnitureBounds.Bounds> volumes, FurnitureBounds.Bounds labelSurface,
                 float[] vertices, FurniturePhoto.Plane labelPlane) {
        Shape(List<FurnitureBounds.Bounds> volumes, FurnitureBounds.Bounds labelSurface) {
            this(volumes, labelSurface, null, null);
        }

        /**
         * Copies volumes so that later changes to the caller's list do not reach the shape.
         */
        Shape {
            volumes = List.copyOf(volumes);
        }
    }

    /// Opaque geometry plus textured picture batches.
    record Mesh(float[] opaque, List<Ground.Batch> pictures) {
    }
}
