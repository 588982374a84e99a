/*
 * Captures a furniture object's family as per-facing snapshots of measured parts and placed atlas
 * image regions, then writes OBJ/MTL geometry and PNG reference images under a root directory.
 * capture resolves the family, walks each layout's cells, measures every sprite with one shared
 * FurnitureBounds that is cleared afterwards, and records both where each texture sits in its
 * atlas page and where it lands in reference space. write turns parts into triangle data through
 * starter, which checks it with usable, and composites the recorded regions into one PNG per
 * facing. Atlas pages are opened only when write reads them, through the lambdas stored by
 * capture.
 */
package com.melroro.pz3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import zombie.GameWindow;
import zombie.core.Core;
import zombie.iso.IsoDirections;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

// Exports a furniture family as OBJ geometry plus PNG references built from the game's atlas images.
final class FurnitureExport {
    /**
     * Result of capture: the resolved family plus one Orientation per layout, in the order
     * family.orientations().values() yields them, held in unmodifiable lists.
     */
    record Snapshot(FurnitureSlot family, List<Orientation> orientations) {
    }

    /**
     * missingImages counts visible cells whose texture had no atlas entry at capture time;
     * writeReference adds pieces that later fail to read on top of it.
     */
    record Orientation(String facing, List<FurnitureSubsystem.Part> parts, List<Image> images, int missingImages) {
        Orientation(String facing, List<FurnitureSubsystem.Part> parts, List<Image> images) {
            this(facing, parts, images, 0);
        }
    }

    /**
     * atlasX, atlasY, width and height select the pixel rectangle inside the page opened by
     * source; x and y place its top-left corner in reference space, and dividing width and height
     * by scale gives its drawn size.
     */
    record Image(SurfacePixels.Source source, int atlasX, int atlasY, int width, int height,
                 float x, float y, float scale) {
    }

    /**
     * An IOException from FurnitureSlot.object is not passed on but answered with
     * VisualAuthoring.family, whose own failures do propagate to the caller.
     */
    static FurnitureSlot family(IsoObject object) throws IOException {
        FurnitureSlot slot;
        try { slot = FurnitureSlot.object(object); }
        catch (IOException error) { return VisualAuthoring.family(object); }
        // Families with any member that has a sprite model are handled as visual families.
        for (String name : slot.members().keySet())
            if (IsoSpriteManager.instance.namedMap.get(name) != null
                    && IsoSpriteManager.instance.namedMap.get(name).spriteModel != null)
                return VisualAuthoring.family(object);
        return slot;
    }

    /**
     * Every part and image of one layout goes into the same Orientation, so geometry and reference
     * for a facing come from the same cells.
     */
    static Snapshot capture(IsoObject object) throws IOException {
        var family = family(object);
        var orientations = new ArrayList<Orientation>();
        var measurement = new FurnitureBounds();
        // tileScale below 1 is clamped to 1, so scale is 0.5 at tileScale 1 and 1.0 at tileScale
        // 2.
        var scale = Math.max(1, Core.tileScale) / 2f;
        var offsetX = object.getOffsetX();
        var offsetY = object.getOffsetY();
        try {
            for (var layout : family.orientations().values()) {
                var parts = new ArrayList<FurnitureSubsystem.Part>();
                var images = new ArrayList<Image>();
                var missingImages = 0;
                // One key per layout, zero except for the anchor, is shared by all parts of that
                // orientation.
                var key = new FurnitureSubsystem.Key(0, 0, 0, layout.anchor(), 0f);
                for (var cell : layout.cells()) {
                    var visual = IsoSpriteManager.instance.namedMap.get(cell.sprite());
                    // Unregistered names fall back to the object's own sprite, else to an empty placeholder.
                    if (visual == null && cell.sprite().equals(object.getSprite().getName()))
                        visual = object.getSprite();
                    if (visual == null) {
                        visual = new IsoSprite();
                        visual.name = cell.sprite();
                    }
                    // Invisible sprites get no texture but still yield a measured part, so they
                    // shape the geometry while the reference image skips them.
                    var invisible = visual.getProperties().has(IsoFlagType.invisible);
                    var texture = invisible ? null : visual.getTextureForCurrentFrame(IsoDirections.N);
                    var measured = measurement.measure(visual, texture, scale, offsetX, offsetY,
                            visual.getProperties().has(IsoFlagType.halfheight));
                    // The same z scaling is used for the moved bounds and the Part's z, so the two
                    // stay consistent.
                    var bounds = measured.bounds().move(cell.x(), cell.y(), cell.z() * 2.44949F);
                    parts.add(new FurnitureSubsystem.Part(key, cell.x(), cell.y(),
                            cell.z() * 2.44949F, family.name(), layout.facing(),
                            bounds, measured.source(), List.of(), measured.geometry(),
                            layout.cells().size()));
                    if (invisible) continue;
                    // A sprite with no current frame is counted as missing just like a texture
                    // name absent from texturePackTextures.
                    var subTexture = texture == null ? null
                            : GameWindow.texturePackTextures.get(texture.getName());
                    if (subTexture == null) { ++missingImages; continue; }
                    // Only the device and page name are captured here; the stream itself is opened
                    // later when writeReference reads the image.
                    var fileSystem = GameWindow.fileSystem;
                    var packDevice = fileSystem.getTexturePackDevice(subTexture.packName);
                    var pageName = subTexture.pageName;
                    // Worked placement with texture offsets equal to the object's: cell (1,0,0)
                    // lands at x 64, y 32, and cell (0,0,1) at x 0, y -192; an offset difference
                    // of 10 at scale 0.5 adds 20.
                    images.add(new Image(
                            () -> fileSystem.openStream(packDevice, pageName),
                            subTexture.info.x, subTexture.info.y,
                            texture.getWidth(), texture.getHeight(),
                            64 * (cell.x() - cell.y()) + (texture.getOffsetX() - offsetX) / scale,
                            32 * (cell.x() + cell.y()) - 192 * cell.z() + (texture.getOffsetY() - offsetY) / scale,
                            scale));
                }
                orientations.add(new Orientation(layout.facing(), List.copyOf(parts),
                        List.copyOf(images), missingImages));
            }
        } finally {
            // Runs even when a cell throws, so the shared measurement never keeps state from a
            // failed capture.
            measurement.clear();
        }
        return new Snapshot(family, List.copyOf(orientations));
    }

    static void write(Snapshot snapshot, Path root) throws IOException {
        // Both directories exist before any orientation is written, even if the snapshot has no
        // orientations.
        Files.createDirectories(root.resolve("geometry"));
        Files.createDirectories(root.resolve("references"));
        for (var orientation : snapshot.orientations) {
            // Visual families get one OBJ per facing; other families only for their source facing.
            if (snapshot.family.id().startsWith("visual/"))
                obj(root.resolve("geometry/" + orientation.facing + ".obj"), starter(orientation));
            else if (orientation.facing.equals(snapshot.family.sourceFacing()))
                obj(root.resolve("geometry/model.obj"), starter(orientation));
            // Every orientation gets a PNG named after its facing, whether or not geometry was
            // written for it.
            writeReference(root.resolve("references"), orientation);
        }
    }

    /**
     * Prefers the shape's own vertices and otherwise triangulates its volumes as boxes; either
     * result must pass usable to be returned.
     */
    static float[] starter(Orientation orientation) {
        var shape = FurnitureGeometry.shape(orientation.parts);
        var vertices = shape.vertices() == null
                ? Geometry.vertices(shape.volumes().stream()
                        .map(volume -> volume.box(false, false)).toList())
                : shape.vertices();
        if (usable(vertices)) return vertices;
        // Fall back to a single box spanning all parts when the shape is unusable.
        var union = orientation.parts.getFirst().bounds();
        for (var part : orientation.parts) union = union.union(part.bounds());
        return Geometry.vertices(List.of(union.box(false, false)));
    }

    /**
     * Vertices are packed nine floats each, position first and normal at offsets 3 to 5, so one
     * triangle spans 27 floats.
     */
    static boolean usable(float[] vertices) {
        if (vertices.length == 0 || vertices.length % 27 != 0) return false;
        var fill = new HashSet<HashSet<List<Float>>>();
        for (var offset = 0; offset < vertices.length; offset += 27) {
            var triangle = new HashSet<List<Float>>();
            for (var vertex = 0; vertex < 3; ++vertex) {
                var index = offset + vertex * 9;
                var x = vertices[index]; var y = vertices[index + 1]; var z = vertices[index + 2];
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
                // Negative zero is folded to zero because List equality compares floats with
                // Float.equals, which tells 0f and -0f apart.
                triangle.add(List.of(x == 0f ? 0f : x, y == 0f ? 0f : y, z == 0f ? 0f : z));
            }
            // A size below three means two corners coincide; a failed add means the same corner
            // set was already seen, even with reversed winding.
            if (triangle.size() != 3 || !fill.add(triangle)) return false;
            double e1x = vertices[offset + 9] - vertices[offset];
            double e1y = vertices[offset + 10] - vertices[offset + 1];
            double e1z = vertices[offset + 11] - vertices[offset + 2];
            double e2x = vertices[offset + 18] - vertices[offset];
            double e2y = vertices[offset + 19] - vertices[offset + 1];
            double e2z = vertices[offset + 20] - vertices[offset + 2];
            // The cross product of the two edges has a squared length of four times the squared
            // area, so the threshold rejects areas below about 5e-11.
            var nx = e1y * e2z - e1z * e2y;
            var ny = e1z * e2x - e1x * e2z;
            var nz = e1x * e2y - e1y * e2x;
            // Reject degenerate triangles with near-zero area.
            if (nx * nx + ny * ny + nz * nz < 1e-20) return false;
        }
        return true;
    }

    /**
     * Positions and normals are emitted in the same order, one each per vertex, so a face can use
     * one index for both.
     */
    static void obj(Path path, float[] vertices) throws IOException {
        var text = new StringBuilder("# pz3d base geometry; one unit = one tile; Z up\n"
                + "mtllib " + path.getFileName().toString().replace(".obj", ".mtl") + "\n");
        for (var vertex = 0; vertex < vertices.length; vertex += 9)
            text.append("v ").append(vertices[vertex]).append(' ')
                    .append(vertices[vertex + 1]).append(' ').append(vertices[vertex + 2]).append('\n');
        for (var vertex = 0; vertex < vertices.length; vertex += 9)
            text.append("vn ").append(vertices[vertex + 3]).append(' ')
                    .append(vertices[vertex + 4]).append(' ').append(vertices[vertex + 5]).append('\n');
        text.append("usemtl ModelColor\n");
        for (var index = 0; index < vertices.length; index += 27) {
            text.append("f");
            for (var vertex = 0; vertex < 3; ++vertex) {
                // Indices are 1-based: the triangle starting at float 27 gives index/9 = 3 and
                // writes 4//4 5//5 6//6.
                var next = index / 9 + vertex + 1;
                text.append(' ').append(next).append("//").append(next);
            }
            text.append('\n');
        }
        CardFiles.writeNew(path, text.toString());
        // The material file takes the OBJ's name, so model.obj gets model.mtl defining the single
        // gray ModelColor used above.
        CardFiles.writeNew(path.resolveSibling(path.getFileName().toString()
                .replace(".obj", ".mtl")), "newmtl ModelColor\nKd 0.65 0.65 0.65\n");
    }

    /**
     * Only the first reader for the stream is tried, and the page size is checked before any
     * pixels are decoded, so only the requested rectangle is read.
     */
    private static BufferedImage readAtlasImage(Image image) throws IOException {
        try (var source = image.source.open();
             var input = ImageIO.createImageInputStream(source)) {
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext())
                throw new IOException("Unsupported native atlas image");
            var reader = readers.next();
            try {
                reader.setInput(input);
                // Pages wider or taller than 8192 pixels are refused with an IOException, which
                // the caller counts as a missing image.
                if (reader.getWidth(0) > 8192 || reader.getHeight(0) > 8192)
                    throw new IOException("Native atlas exceeds image budget");
                var parameters = reader.getDefaultReadParam();
                parameters.setSourceRegion(new Rectangle(
                        image.atlasX, image.atlasY, image.width, image.height));
                return reader.read(0, parameters);
            } finally {
                // The reader is disposed even when reading fails; the try-with-resources then
                // closes the input and the source stream.
                reader.dispose();
            }
        }
    }

    private static void writeReference(Path directory, Orientation orientation)
            throws IOException {
        var minX = Float.POSITIVE_INFINITY;
        var minY = minX;
        // With no images the minimums stay at positive infinity, and the isEmpty check below marks
        // the result invalid.
        var maxX = -minX;
        var maxY = -minX;
        for (var placed : orientation.images) {
            minX = Math.min(minX, placed.x);
            minY = Math.min(minY, placed.y);
            maxX = Math.max(maxX, placed.x + placed.width / placed.scale);
            maxY = Math.max(maxY, placed.y + placed.height / placed.scale);
        }
        // Example: images spanning x from -0.5 to 127.5 give originX -1 and width 128 - (-1) =
        // 129.
        var originX = (int) Math.floor(minX);
        var originY = (int) Math.floor(minY);
        var width = (int) Math.ceil(maxX) - originX;
        var height = (int) Math.ceil(maxY) - originY;
        var valid = !orientation.images.isEmpty() && width > 0 && height > 0
                && width <= 4096 && height <= 4032;
        // An invalid layout still gets a 1 by 1 canvas so the notice path below has an image to
        // work with.
        var image = new BufferedImage(valid ? width : 1, valid ? height : 1,
                BufferedImage.TYPE_INT_ARGB);
        var missingImages = orientation.missingImages;
        var rendered = 0;
        var graphics = image.createGraphics();
        try {
            if (valid) {
                for (var item : orientation.images) {
                    BufferedImage piece;
                    try {
                        piece = readAtlasImage(item);
                    } catch (IOException | IllegalArgumentException ignored) {
                        ++missingImages;
                        continue;
                    }
                    // Pieces are stretched back by 1/scale: at scale 0.5 a 64-pixel-wide region is
                    // drawn 128 pixels wide.
                    graphics.drawImage(piece,
                            Math.round(item.x - originX), Math.round(item.y - originY),
                            Math.round(item.width / item.scale),
                            Math.round(item.height / item.scale), null);
                    piece.flush();
                    ++rendered;
                }
            }
        } finally {
            graphics.dispose();
        }
        // The notice is added when anything is missing or nothing rendered, so an empty or partial
        // reference is never written without it.
        if (missingImages > 0 || rendered == 0) {
            // The notice is at least 480 wide; with nothing rendered it is a 160-pixel card,
            // otherwise a 64-pixel banner sits above the full reference.
            var message = new BufferedImage(Math.max(480, image.getWidth()),
                    rendered == 0 ? 160 : image.getHeight() + 64,
                    BufferedImage.TYPE_INT_ARGB);
            var drawing = message.createGraphics();
            try {
                drawing.setColor(new Color(40, 40, 40));
                drawing.fillRect(0, 0, message.getWidth(), 64);
                drawing.setColor(Color.WHITE);
                drawing.setFont(new Font("SansSerif", Font.PLAIN, 17));
                drawing.drawString("Reference "
                        + (rendered == 0 ? "unavailable" : "incomplete")
                        + " - " + orientation.facing, 12, 24);
                drawing.setFont(new Font("SansSerif", Font.PLAIN, 14));
                drawing.drawString("Game image missing. You can still edit and export Model.",
                        12, 48);
                if (rendered > 0) drawing.drawImage(image, 0, 64, null);
            } finally {
                drawing.dispose();
            }
            image.flush();
            image = message;
        }
        // The file is named after the facing, matching the per-facing OBJ names used for visual
        // families.
        ImageIO.write(image, "png", directory.resolve(orientation.facing + ".png").toFile());
        image.flush();
    }

    private FurnitureExport() {}
}
