/*
 * Reads a vehicle model's triangles back from GPU buffers and draws the seat areas recognised in
 * them as a translucent overlay. observe and recognize record which vehicle and seat entry to show
 * as a Request tagged with a rising sequence number. draw, called each frame with the renderer's
 * draws, finds the matching vehicle, has VehicleSeats prepare the entry, uploads the resulting
 * seat triangles once per sequence and then renders them. The read, readSurface and windows entry
 * points all lead into readCore, which copies vertex and index data, optionally skins it and
 * filters it with a window mask, and moves it into chassis space. Status, timing and detail
 * strings are kept for state to copy into a Kahlua table.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

import se.krka.kahlua.vm.KahluaTable;

import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.vehicles.BaseVehicle;

final class VehicleSeatDebug {
    /**
     * Pairs a window mask with triangles stored as 10 floats each (window zone, then three xyz
     * corners) and the matching 6 uv floats per triangle, so triangle k's texture coordinates
     * start at uv[6k].
     */
    record WindowSource(VehicleSeatMaterial.Mask mask, float[] triangles, float[] uv) {
        float[] build() {
            // With no mask there is nothing to classify, so the portal list is empty.
            return mask == null ? new float[0] : mask.portals(triangles, uv);
        }

        /**
         * Builds a coarse box per window zone: mask zones 6 to 11 map to slots 0 to 5, and each
         * populated slot yields one 10-float record of the zone number followed by the minimum
         * corner, the maximum corner and the minimum corner again, matching the triangle layout of
         * this record.
         */
        float[] proxy() {
            if (mask == null) {
                return new float[0];
            }
            // Three floats (x, y, z) per slot for six slots; infinite starting values let the
            // first sample in a slot replace them, and a slot that stays infinite was never hit.
            var minima = new float[18];
            var maxima = new float[18];
            Arrays.fill(minima, Float.POSITIVE_INFINITY);
            Arrays.fill(maxima, Float.NEGATIVE_INFINITY);
            // Samples each triangle on a barycentric grid and collects per-zone bounds.
            for (int vertex = 0, texture = 0; vertex < triangles.length; vertex += 10, texture += 6) {
                // Barycentric steps of 1/8 give 45 sample points per triangle, corners included;
                // at x = 8, y = 0 the weights are a = 1, b = 0, c = 0, which is exactly the first
                // vertex.
                for (int x = 0; x <= 8; x++) {
                    for (int y = 0; y <= 8 - x; y++) {
                        var a = x / 8f;
                        var b = y / 8f;
                        var c = 1f - a - b;
                        // The same weights interpolate uv and position, so each sample's zone is
                        // looked up at the texture point whose position is recorded; subtracting 6
                        // moves zones 6 to 11 to indices 0 to 5 and sends every other zone out of
                        // range.
                        var zone = mask.zone(uv[texture] * a + uv[texture + 2] * b + uv[texture + 4] * c,
                                uv[texture + 1] * a + uv[texture + 3] * b + uv[texture + 5] * c) - 6;
                        if (zone < 0 || zone >= 6) {
                            continue;
                        }
                        for (var axis = 0; axis < 3; axis++) {
                            // Offset 1 skips the leading zone float of the 10-float record;
                            // offsets 4 and 7 reach the second and third corners.
                            var value = triangles[vertex + 1 + axis] * a + triangles[vertex + 4 + axis] * b
                                    + triangles[vertex + 7 + axis] * c;
                            minima[zone * 3 + axis] = Math.min(minima[zone * 3 + axis], value);
                            maxima[zone * 3 + axis] = Math.max(maxima[zone * 3 + axis], value);
                        }
                    }
                }
            }
            // At most six records of 10 floats fit; the copy trims to the slots actually filled.
            var result = new float[60];
            var length = 0;
            for (var zone = 0; zone < 6; zone++) {
                // Checking only the x minimum is enough because every accepted sample updates all
                // three axes together.
                if (!Float.isFinite(minima[zone * 3])) {
                    continue;
                }
                // Adding 6 back restores the mask's own zone numbering.
                result[length++] = zone + 6;
                for (var corner = 0; corner < 3; corner++) {
                    for (var axis = 0; axis < 3; axis++) {
                        result[length++] = (corner == 1 ? maxima : minima)[zone * 3 + axis];
                    }
                }
            }
            return java.util.Arrays.copyOf(result, length);
        }
    }

    /**
     * Positions of kept triangles, 9 floats each, with 6 uv floats per triangle in the same order,
     * or null uv when the model has no texture coordinates.
     */
    record Surface(float[] triangles, float[] uv) {
    }

    /**
     * The sequence distinguishes requests, so draw can tell whether its uploaded geometry belongs
     * to the current one.
     */
    private record Request(BaseVehicle vehicle, VehicleSeats.Entry entry, long sequence) {
    }

    /**
     * Replaced as whole values by observe, hide and draw and read by state; volatile makes each
     * write visible to the next reader on any thread.
     */
    private static volatile Request request;
    private static volatile boolean enabled;
    private static volatile String status = "Off", timing = "", details = "";
    /**
     * Incremented for each new Request; uploadedId holds the sequence whose triangles are in vbo,
     * with -1 meaning none.
     */
    private static long sequence;
    private static long uploadedId = -1L;
    private static VehicleSeatGeometry.Result result;
    /**
     * GL objects are created lazily by uploadSeatTriangles and deleted by release; vertices is the
     * count passed to glDrawArrays.
     */
    private static int program, vao, vbo, vertices;
    /**
     * Private VertexBufferObject fields are read by reflection to reach the raw buffer ids and the
     * vertex layout; a missing field fails class initialisation.
     */
    private static final Field handleField = reflectField("handle"),
            vertexFormatField = reflectField("vertexFormat");
    /**
     * Per-seat overlay colours, chosen by seat index modulo six.
     */
    private static final float[][] colors = {
            {0.15f, 0.85f, 1f}, {1f, 0.65f, 0.15f}, {0.5f, 1f, 0.25f},
            {1f, 0.3f, 0.7f}, {0.75f, 0.5f, 1f}, {1f, 0.9f, 0.3f}
    };

    private static Field reflectField(String name) {
        try {
            var result = VertexBufferObject.class.getDeclaredField(name);
            result.setAccessible(true);
            return result;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Clearing the request first defeats the same-vehicle shortcut in observe, so even an
     * unchanged vehicle and entry get a new sequence and are prepared and uploaded again.
     */
    static void recognize(BaseVehicle vehicle) {
        enabled = true;
        request = null;
        observe(vehicle);
    }

    /**
     * GL objects are not freed here; the next draw sees enabled false and calls release.
     */
    static void hide() {
        enabled = false;
        request = null;
        status = "Off";
        timing = "";
        details = "";
    }

    /**
     * A null vehicle drops the request. Otherwise a new Request is made only when the vehicle or
     * its active entry differs by identity from the pending one, so calling this every frame keeps
     * the same sequence and causes no re-upload.
     */
    static void observe(BaseVehicle vehicle) {
        if (!enabled) {
            return;
        }
        if (vehicle == null) {
            request = null;
            status = "No vehicle";
            timing = "";
            details = "";
            return;
        }
        var entry = VehicleSeats.activeEntry(vehicle);
        var current = request;
        if (current != null && current.vehicle() == vehicle && current.entry() == entry) {
            return;
        }
        status = "Waiting for model";
        timing = "";
        details = "";
        request = new Request(vehicle, entry, ++sequence);
    }

    /**
     * Exposes the overlay state to Lua under fixed keys; the strings are the ones last set by
     * observe, hide or draw.
     */
    static void state(KahluaTable state) {
        state.rawset("seatHighlightStyle", (double) VehicleSeatHighlight.style());
        state.rawset("seatDebugEnabled", enabled);
        state.rawset("seatDebugStatus", status);
        state.rawset("seatDebugTiming", timing);
        state.rawset("seatDebugDetails", details);
    }

    /**
     * The first draw after the overlay is turned off releases its GL resources. Rendering happens
     * only when the requested vehicle has a ready draw with parts; otherwise it waits and tries
     * again next frame.
     */
    static void draw(List<VehicleRenderer.Draw> draws, Matrix4f viewProjection, WorldMirror.Scene scene) {
        if (!enabled) {
            VehicleSeatDebug.release();
            return;
        }
        var active = request;
        if (active == null) {
            return;
        }
        VehicleRenderer.Draw renderer = null;
        for (var draw : draws) {
            if (draw.pose.key() == active.vehicle()) {
                renderer = draw;
                break;
            }
        }
        if (renderer == null || !renderer.ready || renderer.parts.isEmpty()) {
            return;
        }
        // Points pass through the chassis transform, then renderer.delta, then the shift by the
        // negative scene origin, since the matrix product applies its rightmost factor first.
        var world = new Matrix4f().translation(-scene.ox(), -scene.oy(), -scene.oz())
                .mul(renderer.delta).mul(VehicleMotion.chassis(renderer.pose));
        // Recognition and upload run once per request sequence. If prepare reports an error or has
        // no result yet, uploadedId stays unchanged, so the next frame tries again.
        if (uploadedId != active.sequence()) {
            VehicleSeats.prepare(active.entry(), renderer, scene);
            var current = active.entry().result;
            if (active.entry().error != null) {
                status = "Error: " + active.entry().error;
                return;
            }
            if (current == null) {
                return;
            }
            try {
                // Mask triangles hold 9 floats each; a seat counts as recognised when it has at
                // least one triangle, and every seat appears in details as "name: count", joined
                // by " | ".
                result = current;
                uploadSeatTriangles(current);
                uploadedId = active.sequence();
                var recognised = 0;
                var labels = new StringBuilder();
                for (var mask : current.masks()) {
                    var count = mask.triangles().length / 9;
                    if (count > 0) {
                        recognised++;
                    }
                    if (!labels.isEmpty()) {
                        labels.append(" | ");
                    }
                    labels.append(mask.seat().name()).append(": ").append(count);
                }
                status = "Seats: " + recognised + " / " + active.entry().seats.size()
                        + " | Source triangles: " + current.sourceTriangles();
                // Nanoseconds divided by one million give milliseconds, so 2_500_000 ns prints as
                // 2.500 ms; Locale.ROOT keeps the decimal separator a dot.
                timing = String.format(Locale.ROOT, "Readback: %.3f ms | Recognition: %.3f ms | Total: %.3f ms",
                        active.entry().readNanos / 1_000_000.0, current.nanos() / 1_000_000.0,
                        active.entry().totalNanos / 1_000_000.0);
                details = labels.toString();
            } catch (Exception exception) {
                // A failed upload leaves uploadedId unchanged, so the request is retried next
                // frame.
                status = "Error: " + exception.getMessage();
                return;
            }
        }
        // vertices is zero when no mask produced triangles, and then nothing is drawn.
        if (result == null || vertices == 0) {
            return;
        }
        // The caller's GL state is captured here and put back in the finally block, including the
        // four separate blend factors, so rendering after the overlay is unaffected.
        var previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        var previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        var depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        var cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        var blend = GL11.glIsEnabled(GL11.GL_BLEND);
        var mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        var sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        var destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        var sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        var destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            // Depth test and culling are off so seat areas show through the body from any side,
            // depth writes are off so they hide nothing drawn later, and alpha blending mixes them
            // in at 28 percent opacity.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            ShadowMap.uniform(program, "viewProjection", viewProjection);
            ShadowMap.uniform(program, "world", world);
            WorldWarp.upload(program);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "targetMask"), 0);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "opacity"), 0.28f);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
        } finally {
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            else GL11.glDisable(GL11.GL_CULL_FACE);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
            else GL11.glDisable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL11.glDepthMask(mask);
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
        }
    }

    /**
     * These overloads fill in defaults: mask texture 0 means no mask, null bones means no
     * skinning, and includeAttachedParts false gives plain 9-float triangles.
     */
    static float[] read(VertexBufferObject source, Matrix4f chassis) throws IllegalAccessException {
        return read(source, chassis, 0);
    }

    static float[] read(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture) throws IllegalAccessException {
        return read(source, chassis, windowMaskTexture, null);
    }

    static float[] read(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture, Matrix4f[] bones)
            throws IllegalAccessException {
        return read(source, chassis, windowMaskTexture, bones, false);
    }

    /**
     * Reads 10-float triangles and captures the WindowSource through the sink instead of building
     * portals; returns null when no mask could be read or the model lacks texture coordinates,
     * because readCore then never calls the sink.
     */
    static WindowSource windows(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture,
            Matrix4f[] bones) throws IllegalAccessException {
        var sources = new WindowSource[1];
        readCore(source, chassis, windowMaskTexture, bones, true, value -> sources[0] = value);
        return sources[0];
    }

    static float[] read(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture,
            Matrix4f[] bones, boolean includeAttachedParts) throws IllegalAccessException {
        return readCore(source, chassis, windowMaskTexture, bones, includeAttachedParts, null);
    }

    /**
     * The surface sink is called on every read that does not throw, so the result is then
     * non-null; exterior triangles are dropped when a mask is given.
     */
    static Surface readSurface(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture,
            Matrix4f[] bones) throws IllegalAccessException {
        var result = new Surface[1];
        readCore(source, chassis, windowMaskTexture, bones, false, null, value -> result[0] = value);
        return result[0];
    }

    private static float[] readCore(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture,
            Matrix4f[] bones, boolean includeAttachedParts, Consumer<WindowSource> sink)
            throws IllegalAccessException {
        return readCore(source, chassis, windowMaskTexture, bones, includeAttachedParts, sink, null);
    }

    /**
     * Copies the whole vertex buffer and index buffer into client memory through
     * GL_COPY_READ_BUFFER. Each triangle becomes 9 floats of chassis-space positions, or 10 with a
     * leading window zone when includeAttachedParts is set. The position array is returned, except
     * that with attached parts, a mask, texture coordinates and no sink, the mask's portal data is
     * returned instead.
     */
    private static float[] readCore(VertexBufferObject source, Matrix4f chassis, int windowMaskTexture,
            Matrix4f[] bones, boolean includeAttachedParts, Consumer<WindowSource> sink,
            Consumer<Surface> surfaceSink) throws IllegalAccessException {
        // The mask is read before the buffers; a texture of 0, or one that readMask rejects,
        // leaves windows null and turns off both zone lookup and exterior filtering.
        var windows = windowMaskTexture == 0 ? null : readMask(windowMaskTexture);
        if (source == null) {
            throw new IllegalStateException("Model buffers unavailable");
        }
        var buffer = (VertexBufferObject.Vbo) handleField.get(source);
        var format = (VertexBufferObject.VertexFormat) vertexFormatField.get(source);
        // numElements counts indices, so it must be a positive multiple of three; the upper limits
        // bound the client-side copies.
        if (buffer == null || buffer.numElements <= 0 || buffer.numElements > 3_000_000
                || buffer.numElements % 3 != 0) {
            throw new IllegalStateException("Invalid model triangle count");
        }
        var previous = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        try {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer.vboId);
            var bytes = GL15.glGetBufferParameteri(GL31.GL_COPY_READ_BUFFER, GL15.GL_BUFFER_SIZE);
            if (bytes <= 0 || bytes > 128 * 1024 * 1024) {
                throw new IllegalStateException("Invalid model vertex size");
            }
            var vertices = BufferUtils.createByteBuffer(bytes);
            GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0, vertices);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer.eboId);
            // Indices are read as 32-bit ints, one per element.
            var indices = BufferUtils.createIntBuffer(buffer.numElements);
            GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0, indices);
            var positionAttribute = format.indexOf(VertexBufferObject.VertexType.VertexArray);
            if (positionAttribute < 0) {
                throw new IllegalStateException("Model positions unavailable");
            }
            var positionOffset = format.getElement(positionAttribute).byteOffset;
            var stride = format.getStride();
            // Sized for every triangle; when exterior triangles are skipped the array is trimmed
            // afterwards.
            var result = new float[buffer.numElements / 3 * (includeAttachedParts ? 10 : 9)];
            var length = 0;
            var texture = format.indexOf(VertexBufferObject.VertexType.TextureCoordArray);
            // Two uv floats per index.
            var surfaceUv = includeAttachedParts || surfaceSink != null ? new float[buffer.numElements * 2] : null;
            var surfaceUvLength = 0;
            // Every index is checked before the main loop, so a bad index fails before any output
            // is built; a position needs 12 bytes (three floats) inside the buffer.
            for (int i = 0; i < buffer.numElements; i++) {
                var position = indices.get(i) * stride + positionOffset;
                if (position < 0 || position + 12 > bytes) {
                    throw new IllegalStateException("Invalid model index");
                }
            }
            var point = new Vector3f();
            var blended = new Vector3f();
            var bone = new Vector3f();
            var weights = format.indexOf(VertexBufferObject.VertexType.BlendWeightArray);
            var indexes = format.indexOf(VertexBufferObject.VertexType.BlendIndexArray);
            // Skinning needs both the weight and the index attributes, so asking for it on a model
            // without them fails.
            if (bones != null && (weights < 0 || indexes < 0)) {
                throw new IllegalArgumentException("Vehicle enclosure skin weights unavailable");
            }
            for (int i = 0; i < buffer.numElements; i += 3) {
                // -1 marks a triangle with no zone, which every triangle gets when there is no
                // mask or no texture coordinates.
                var windowZone = -1;
                if (windows != null && texture >= 0) {
                    var uvOffset = format.getElement(texture).byteOffset;
                    var a = indices.get(i) * stride + uvOffset;
                    var b = indices.get(i + 1) * stride + uvOffset;
                    var c = indices.get(i + 2) * stride + uvOffset;
                    // In attached-parts mode uv is stored at the triangle's original index slot;
                    // since nothing is skipped in this mode, triangle k's uv starts at 6k,
                    // matching its position record.
                    if (includeAttachedParts) {
                        for (var corner = 0; corner < 3; corner++) {
                            var vertex = indices.get(i + corner) * stride + uvOffset;
                            surfaceUv[(i + corner) * 2] = vertices.getFloat(vertex);
                            surfaceUv[(i + corner) * 2 + 1] = vertices.getFloat(vertex + 4);
                        }
                    }
                    // The zone comes from the uv centroid; for example corners (0,0), (0.3,0) and
                    // (0,0.3) sample the mask at (0.1, 0.1).
                    windowZone = windows.zone((vertices.getFloat(a) + vertices.getFloat(b) + vertices.getFloat(c)) / 3f,
                            (vertices.getFloat(a + 4) + vertices.getFloat(b + 4) + vertices.getFloat(c + 4)) / 3f);
                    // Without attached parts, triangles the mask classifies as exterior are
                    // dropped before anything is written, so the output holds kept triangles only.
                    if (!includeAttachedParts && windows.exterior(vertices.getFloat(a), vertices.getFloat(a + 4),
                            vertices.getFloat(b), vertices.getFloat(b + 4), vertices.getFloat(c), vertices.getFloat(c + 4))) {
                        continue;
                    }
                }
                // Surface uv is appended compactly after the exterior check, so its n-th group of
                // three pairs belongs to the n-th kept triangle.
                if (surfaceSink != null && texture >= 0) {
                    for (var corner = 0; corner < 3; corner++) {
                        var vertex = indices.get(i + corner) * stride + format.getElement(texture).byteOffset;
                        surfaceUv[surfaceUvLength++] = vertices.getFloat(vertex);
                        surfaceUv[surfaceUvLength++] = vertices.getFloat(vertex + 4);
                    }
                }
                if (includeAttachedParts) {
                    result[length++] = windowZone;
                }
                for (var corner = 0; corner < 3; corner++) {
                    var vertex = indices.get(i + corner) * stride + positionOffset;
                    point.set(vertices.getFloat(vertex), vertices.getFloat(vertex + 4), vertices.getFloat(vertex + 8));
                    if (bones != null) {
                        blended.zero();
                        var base = indices.get(i + corner) * stride;
                        // Linear blend skinning sums each weight times the bone-transformed point
                        // over up to four influences. Weights 0.75 and 0.25 on bones 2 and 5 give
                        // 0.75·B2·p + 0.25·B5·p. Non-positive weights are skipped, so a vertex
                        // with no positive weight ends at the origin before the chassis transform.
                        for (var part = 0; part < 4; part++) {
                            var influence = vertices.getFloat(base + format.getElement(weights).byteOffset + part * 4);
                            if (influence <= 0f) {
                                continue;
                            }
                            // Bone indices are stored as floats in the vertex data and truncated
                            // to int.
                            var boneIndex = (int) vertices.getFloat(base + format.getElement(indexes).byteOffset + part * 4);
                            if (boneIndex < 0 || boneIndex >= bones.length) {
                                throw new IllegalArgumentException("Vehicle enclosure bone index outside palette");
                            }
                            bones[boneIndex].transformPosition(point, bone);
                            blended.fma(influence, bone);
                        }
                        point.set(blended);
                    }
                    // Skinned or not, the point is moved into chassis space in place.
                    chassis.transformPosition(point);
                    result[length++] = point.x;
                    result[length++] = point.y;
                    result[length++] = point.z;
                }
            }
            // Copies only when triangles were skipped.
            var visible = length == result.length ? result : java.util.Arrays.copyOf(result, length);
            // With a sink the caller keeps the WindowSource and receives the raw positions;
            // without one, the portal data from build is returned.
            if (includeAttachedParts && windows != null && texture >= 0) {
                var value = new WindowSource(windows, visible, surfaceUv);
                if (sink != null) {
                    sink.accept(value);
                    return visible;
                }
                return value.build();
            }
            if (surfaceSink != null) {
                // uv is trimmed to the pairs actually written, or null when the model has no
                // texture coordinates.
                surfaceSink.accept(new Surface(visible, texture < 0 ? null : java.util.Arrays.copyOf(surfaceUv, surfaceUvLength)));
            }
            return visible;
        } finally {
            // The previous copy-read binding comes back even when a check throws.
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, previous);
        }
    }

    /**
     * Downloads level 0 of a 2D texture as tightly packed RGBA bytes into a Mask, returning null
     * for sizes outside 1 to 4096 per side. The texture binding, pixel-pack buffer and pack
     * parameters are saved and restored so the caller's state is unchanged.
     */
    private static VehicleSeatMaterial.Mask readMask(int texture) {
        var previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        var buffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        var alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        var rowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        var skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        var skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            var width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            var height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
                return null;
            }
            // Unbinding the pixel-pack buffer makes glGetTexImage write into client memory, and
            // resetting the pack parameters packs rows tightly, so the byte count is exactly width
            // × height × 4; 512 × 256 gives 524,288 bytes.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            var pixels = BufferUtils.createByteBuffer(width * height * 4);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            var bytes = new byte[pixels.remaining()];
            pixels.get(bytes);
            return new VehicleSeatMaterial.Mask(width, height, bytes);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPixels);
        }
    }

    /**
     * Creates the shader program, vertex array and buffer on first use, then replaces the buffer
     * contents with every mask's triangles. Each vertex is six floats, position then seat colour,
     * so the stride is 24 bytes and colour starts at byte 12. The previous VAO and array-buffer
     * bindings are restored afterwards.
     */
    private static void uploadSeatTriangles(VehicleSeatGeometry.Result current) throws Exception {
        if (program == 0) {
            program = Renderer.program("seat_debug.vert", "seat_debug.frag");
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
        }
        var count = 0;
        for (var mask : current.masks()) {
            // Three floats per vertex, so this counts vertices, not triangles.
            count += mask.triangles().length / 3;
        }
        FloatBuffer data = BufferUtils.createFloatBuffer(count * 6);
        for (var mask : current.masks()) {
            // The seat index wraps over the six colours, so seat 7 uses colors[1].
            var color = colors[mask.seat().index() % colors.length];
            var values = mask.triangles();
            for (int i = 0; i < values.length; i += 3) {
                data.put(values[i]).put(values[i + 1]).put(values[i + 2])
                        .put(color[0]).put(color[1]).put(color[2]);
            }
        }
        data.flip();
        var previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        var previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            // The attribute pointers are recorded into vao while vbo is bound, so draw only needs
            // to bind vao.
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0L);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12L);
            vertices = count;
        } finally {
            GL30.glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        }
    }

    /**
     * Resetting the ids to 0 makes the next upload recreate every GL object, and uploadedId -1
     * makes the current request be prepared and uploaded again once the overlay is re-enabled.
     */
    private static void release() {
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (program != 0) GL20.glDeleteProgram(program);
        vertices = 0;
        program = vao = vbo = 0;
        result = null;
        uploadedId = -1L;
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private VehicleSeatDebug() {
    }
}
