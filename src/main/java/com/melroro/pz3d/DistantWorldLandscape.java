/*
 * Loads a gzip-packed table of far-field building boxes and tree stands once and sorts each kind
 * by 256-unit grid cell. It then streams the instances into two GPU batches a bounded number of
 * bytes per call, buildings before trees. Each instance is nine floats, which the vertex shader
 * reads as three per-instance vec3 attributes. Each batch groups same-cell instances under one
 * bounding box, so draws can skip groups that fail the visibility test, except at very long range
 * where one call draws everything uploaded. The program and landcover texture are created lazily
 * and released with the batches by reset.
 */
package com.melroro.pz3d;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/** Instanced far-field buildings and map-authored tree shapes. */
final class DistantWorldLandscape {
    /**
     * Set by prepare only while null, and read without locking by upload and ready; null until the
     * resource has been read.
     */
    private static volatile Payload payload;

    /**
     * Both arrays hold nine floats per instance, already sorted so that instances sharing a cell
     * key sit next to each other.
     */
    record Payload(float[] buildings, float[] groves) {}

    /**
     * One instance buffer with its vertex array; uploaded counts floats, not instances, so the
     * instance count is uploaded / 9.
     */
    private static final class Batch {
        int vao, buffer;
        volatile int uploaded;
        /**
         * A run of instances starting at instance index first, with the box used for the
         * visibility test.
         */
        private record Group(int first, int count, MeshBounds bounds) {}
        private List<Group> groups = List.of();

        /**
         * Splits the sorted array into runs of equal cell key. Tree bounds extend four times float
         * 3 (8 gives 32) on every axis around the stand position; building bounds run from the
         * origin to origin plus the width, depth and height in floats 3 to 5.
         */
        private void buildGroups(float[] values, boolean groveField) {
            ArrayList<Group> result = new ArrayList<>();
            for (int index = 0; index < values.length / 9; ) {
                int first = index++;
                long key = cellKey(values, first);
                while (index < values.length / 9 && cellKey(values, index) == key) index++;
                float x = Float.POSITIVE_INFINITY, y = x, z = x;
                float mx = Float.NEGATIVE_INFINITY, my = mx, mz = mx;
                for (int item = first; item < index; item++) {
                    int base = item * 9;
                    float radius = groveField ? values[base + 3] * 4F : 0F;
                    x = Math.min(x, values[base] - radius); y = Math.min(y, values[base + 1] - radius);
                    z = Math.min(z, values[base + 2] - radius);
                    mx = Math.max(mx, values[base] + (groveField ? radius : values[base + 3]));
                    my = Math.max(my, values[base + 1] + (groveField ? radius : values[base + 4]));
                    mz = Math.max(mz, values[base + 2] + (groveField ? radius : values[base + 5]));
                }
                result.add(new Group(first, index - first, new MeshBounds(x, y, z, mx, my, mz)));
            }
            groups = List.copyOf(result);
        }

        /** Uploads up to allowance bytes of instance data and returns the unused allowance. */
        int upload(float[] data, int allowance) {
            // The first call, or the first after reset, computes groups from the full array and
            // allocates the whole buffer up front, so later calls only fill slices with
            // glBufferSubData.
            if (vao == 0) {
                // Tree stands need the radius-based bounds, buildings the extent-based ones.
                buildGroups(data, this == groveBatch);
                vao = GL30.glGenVertexArrays(); buffer = GL15.glGenBuffers();
                GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data.length * 4L, GL15.GL_STATIC_DRAW);
                for (int attribute = 0; attribute < 3; attribute++) {
                    GL20.glEnableVertexAttribArray(attribute);
                    // Stride 36 is nine floats; attributes 0, 1 and 2 start at bytes 0, 12 and 24
                    // of each instance.
                    GL20.glVertexAttribPointer(attribute, 3, GL11.GL_FLOAT, false, 36, attribute * 12L);
                    // Divisor 1 advances each attribute once per instance rather than per vertex.
                    GL33.glVertexAttribDivisor(attribute, 1);
                }
            }
            // The allowance is rounded down to whole instances: 524288 bytes gives 14563
            // instances, 131067 floats. An allowance under 36 uploads nothing.
            int count = Math.min(data.length - uploaded, allowance / 36 * 9);
            if (count > 0) {
                FloatBuffer upload = BufferUtils.createFloatBuffer(count);
                upload.put(data, uploaded, count).flip();
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
                // The offset is in bytes, hence the float index times four.
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, uploaded * 4L, upload);
                uploaded += count;
            }
            // Returns the bytes left over; in the 524288 example that is 20, too few for another
            // instance in the tree batch.
            return allowance - count * 4;
        }

        /** Draws all instances at long range, otherwise only groups whose bounds are visible. */
        void draw(int mode, int vertexCount) {
            if (uploaded == 0) return;
            // glVertexAttribPointer in bindAttributes uses whatever buffer is bound to
            // GL_ARRAY_BUFFER, so this bind must come first.
            GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            // Past 35000 units of range the per-group tests are skipped and all uploaded instances
            // go out in one call from instance 0.
            if (WorldAtmosphere.range() > 35000F) {
                bindAttributes(0);
                GL31.glDrawArraysInstanced(mode, 0, vertexCount, uploaded / 9);
                return;
            }
            for (Group group : groups) {
                // Groups are in upload order, so the first group beyond the uploaded prefix ends
                // the loop.
                if (group.first >= uploaded / 9) break;
                MeshBounds b = group.bounds;
                if (!WorldAtmosphere.visible(b.x0(), b.y0(), b.z0(), b.x1(), b.y1(), b.z1())) continue;
                // Shifting the attribute offsets makes instance 0 of this draw read the group's
                // first instance.
                bindAttributes(group.first);
                // A group that is only partly uploaded draws just its uploaded prefix.
                GL31.glDrawArraysInstanced(mode, 0, vertexCount,
                        Math.min(group.count, uploaded / 9 - group.first));
            }
        }
        /** Points the interleaved instance attributes at the given first instance. */
        private void bindAttributes(int first) {
            // Leaves the offsets pointing at the last group drawn; both draw paths rebind before
            // each draw.
            for (int attribute = 0; attribute < 3; attribute++)
                GL20.glVertexAttribPointer(attribute, 3, GL11.GL_FLOAT, false, 36,
                        first * 36L + attribute * 12L);
        }
        /** Releases this batch's GPU resources and its upload state. */
        void reset() {
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (buffer != 0) GL15.glDeleteBuffers(buffer);
            // With vao cleared, the next upload rebuilds the groups, reallocates and starts again
            // from float 0.
            uploaded = 0; buffer = vao = 0;
        }
    }
    /**
     * upload tells these two apart by identity to choose tree or building bounds.
     */
    private static final Batch buildingBatch = new Batch(), groveBatch = new Batch();
    /**
     * Zero means not yet created; both are made lazily and zeroed again by reset.
     */
    private static int program;
    private static int landcoverTexture;

    /** Loads the scenery payload once. */
    static void prepare() throws IOException { if (payload == null) payload = read(); }

    /** Reads packed buildings and grove stand quantities from the fixed payload. */
    static Payload read() throws IOException {
        try (InputStream resource = DistantWorld.class.getResourceAsStream("/distant-world/map-scenery.bin")) {
            if (resource == null) throw new FileNotFoundException("map-scenery.bin");
            try (DataInputStream input = new DataInputStream(new GZIPInputStream(resource))) {
            if (input.readInt() != 0x44575331) throw new IOException("Invalid world scenery");
            int groves = input.readInt();
            int buildings = input.readInt();
            // Counts are checked before allocating, which caps the arrays at 5,400,000 and 900,000
            // floats.
            if (groves < 0 || groves > 600000 || buildings < 0 || buildings > 100000)
                throw new IOException("World scenery exceeds instance budget");

            float[] stands = new float[groves * 9];
            float[] walls = new float[buildings * 9];
            for (int index = 0; index < groves; index++) {
                // Each stand is only an unsigned 16-bit cell pair; every other field comes from a
                // hash of that pair.
                int cellX = input.readUnsignedShort(), cellY = input.readUnsignedShort();
                long hash = DistantWorldForest.hash(cellX, cellY);
                int base = index * 9;
                // One hash byte maps to an offset in [-4, 4]: byte 0 gives -4 and byte 255 gives
                // +4. Float 2 stays 0.
                stands[base] = cellX + ((hash >>> 40) & 0xFF) / 255F * 8F - 4F;
                stands[base + 1] = cellY + ((hash >>> 48) & 0xFF) / 255F * 8F - 4F;
                stands[base + 3] = 8F;
                // Two hash bits pick a quarter turn in radians: 0, 90, 180 or 270 degrees.
                stands[base + 4] = ((hash >>> 8) & 3L) * 1.5707964F;
                // Variant 0, 1 or 2 from the hash modulo 3.
                stands[base + 5] = (hash >>> 24) % 3L;
                // Tone between 0.94 and 1.06, the same on all three channels.
                float tone = .94F + ((hash & 0xFF) / 255F) * .12F;
                stands[base + 6] = stands[base + 7] = stands[base + 8] = tone;
            }
            for (int index = 0; index < buildings; index++) {
                int left = input.readInt(), top = input.readInt();
                int right = input.readInt(), bottom = input.readInt();
                int levels = input.readInt();
                // Rejects empty or inverted rectangles, sides over 4096 and level counts outside 1
                // to 32; one bad record fails the whole load.
                if (right <= left || bottom <= top || right - left > 4096
                        || bottom - top > 4096 || levels < 1 || levels > 32)
                    throw new IOException("Invalid world building envelope");
                int base = index * 9;
                walls[base] = left; walls[base + 1] = top;
                walls[base + 3] = right - left; walls[base + 4] = bottom - top;
                // Height is levels times 2.44949, so 3 levels give about 7.35.
                walls[base + 5] = levels * 2.44949F;
                // One hash byte of the corner picks a colour between (0.38, 0.36, 0.32) and (0.58,
                // 0.53, 0.46).
                float tone = (DistantWorldForest.hash(left, top) & 0xFF) / 255F;
                walls[base + 6] = .38F + tone * .2F;
                walls[base + 7] = .36F + tone * .17F;
                walls[base + 8] = .32F + tone * .14F;
            }
            // Any byte after the last record rejects the file.
            if (input.read() != -1) throw new IOException("Trailing world scenery");
            // Sorting here lets Batch.buildGroups find each cell as one contiguous run.
            return new Payload(sortByCell(walls), sortByCell(stands));
            }
        }
    }

    /** Packs coarse grid coordinates into a sort and draw-group key. */
    private static long cellKey(float[] values, int index) {
        // The x cell goes in the high 32 bits and the y cell in the low 32, so position (300, 600)
        // gives cells (1, 2) and key 0x0000000100000002. floor keeps negatives apart: x = -1 lands
        // in cell -1, not 0.
        return ((long) (int) Math.floor(values[index * 9] / 256.0F) << 32)
                 ^ ((int) Math.floor(values[index * 9 + 1] / 256.0F) & 0xFFFFFFFFL);
    }

    /** Reorders the fixed CPU payload so each coarse group is contiguous. */
    private static float[] sortByCell(float[] values) {
        // Sorts instance indices rather than the floats, then copies each nine-float record to its
        // new place; Arrays.sort on objects is stable, so instances in one cell keep their file
        // order.
        Integer[] order = new Integer[values.length / 9];
        for (int index = 0; index < order.length; index++) order[index] = index;
        Arrays.sort(order, Comparator.comparingLong(index -> cellKey(values, index)));
        float[] result = new float[values.length];
        for (int destination = 0; destination < order.length; destination++)
            System.arraycopy(values, order[destination] * 9, result, destination * 9, 9);
        return result;
    }

    static boolean available() { return payload != null; }
    /** Uploads a bounded slice of the pending instance data. */
    static void upload() { upload(512 * 1024); }

    /** Uploads all remaining instances, links the program and loads the landcover mask. */
    static void prepareGL() throws IOException {
        // Integer.MAX_VALUE lifts the byte limit so both batches finish in this call.
        upload(Integer.MAX_VALUE);
        buildings();
        if (landcoverTexture == 0) landcoverTexture = DistantWorldImages.mask("map-landcover.png");
    }

    /** Uploads buildings first, then groves with the remaining byte allowance. */
    private static void upload(int byteAllowance) {
        // Reads the volatile field once so both batches use the same payload.
        Payload data = payload;
        if (data == null) return;
        // Trees get bytes only once the buildings need less than the allowance.
        int remaining = buildingBatch.upload(data.buildings, byteAllowance);
        groveBatch.upload(data.groves, remaining);
    }

    /** Links the instanced scenery program on first use and makes it current. */
    static int buildings() throws IOException {
        // The fragment source gets the COARSE_SCENERY define before linking.
        if (program == 0) program = DistantWorld.link(DistantWorld.shader("distant_buildings.vert"),
                coarse(DistantWorld.shader("distant_world.frag")));
        GL20.glUseProgram(program);
        return program;
    }

    /** Enables the coarse-scenery path of the shared world fragment shader. */
    static String coarse(String source) {
        // Inserts the define right after the version line; source without that exact line comes
        // back unchanged.
        return source.replace("#version 460 core", "#version 460 core\n#define COARSE_SCENERY");
    }

    /** Binds the current high-resolution window and the shared landcover reference. */
    static void parameters(int activeProgram, boolean detailReady, int centerX, int centerY)
            throws IOException {
        int window = GL20.glGetUniformLocation(activeProgram, "detailWindow");
        // The window spans 2048 units in x and y from the given point.
        GL20.glUniform4f(window, centerX, centerY, centerX + 2048, centerY + 2048);
        GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "detailReady"),
                detailReady ? 1 : 0);
        if (landcoverTexture == 0)
            landcoverTexture = DistantWorldImages.mask("map-landcover.png");
        // The mask sits on texture unit 6, and the sampler uniform is pointed at that unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE6);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, landcoverTexture);
        GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "landcover"), 6);
    }

    /**
     * Buildings draw 36 vertices per instance as triangles, trees a 4-vertex strip; no per-vertex
     * attribute is set up here.
     */
    static void drawBuildings() { buildingBatch.draw(GL11.GL_TRIANGLES, 36); }
    static void drawGroves() { groveBatch.draw(GL11.GL_TRIANGLE_STRIP, 4); }

    /**
     * Sum of uploaded floats: it grows with each upload step and drops to zero on reset, so
     * callers can compare it to notice changes.
     */
    static int revision() { return buildingBatch.uploaded + groveBatch.uploaded; }

    /** True once every loaded instance is on the GPU. */
    static boolean ready() {
        // Compares float counts; a payload with no instances is ready as soon as it is loaded.
        return payload != null && buildingBatch.uploaded == payload.buildings.length
                && groveBatch.uploaded == payload.groves.length;
    }

    /** Releases the batches, the program and the landcover texture. */
    static void reset() {
        buildingBatch.reset(); groveBatch.reset();
        if (program != 0) GL20.glDeleteProgram(program);
        if (landcoverTexture != 0) GL11.glDeleteTextures(landcoverTexture);
        // Zeroing lets buildings and parameters create them again on next use.
        landcoverTexture = program = 0;
    }
    private DistantWorldLandscape() {}
}
