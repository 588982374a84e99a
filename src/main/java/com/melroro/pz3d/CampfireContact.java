/*
 * Draws a soft contact mask under each campfire, on the floor it rests on. draw walks the lobe-0
 * campfire lights, keeps one Footprint per fire owner and frees any footprint whose fire was not
 * seen this frame. Each Footprint renders the fire's model, either a movable prop's mesh or a
 * static placement's positions, into a 128×128 single-channel texture. It redoes that capture only
 * when the asset, owner or transform changes, then draws a six-vertex footprint into the saved
 * draw target using that mask. A shared scratch Footprint lets other code render arbitrary
 * geometry into a mask through capture.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Campfire contact shadows: a per-fire footprint mask projected onto the supporting floor. */
final class CampfireContact {
    /**
     * One mask per fire, kept across frames so unchanged fires reuse their texture.
     */
    private static final Map<FixtureShadow.Owner, Footprint> footprints = new HashMap<>();
    /**
     * Shared by every capture call, so each call overwrites its texture.
     */
    private static final Footprint scratch = new Footprint();
    /**
     * Written by draw and release, read by diagnostics.
     */
    private static volatile int contactCount, contactBytes;

    static String diagnostics() {
        return " campfireContactReady=" + (contactCount > 0)
                + " campfireContactBytes=" + contactBytes;
    }

    /** Renders each fire's footprint mask into a 128² texture and projects it. */
    static void draw(Matrix4f viewProjection, WorldMirror.Scene scene, List<Lights.Light> lights,
                     List<WorldProps.Prop> shadowCasters) throws Exception {
        // Collects the owners drawn this frame. Any entry in footprints that is not here gets
        // freed below.
        HashSet<FixtureShadow.Owner> retired = new HashSet<>();
        // With shadow quality off nothing is added, so the loop below frees every footprint.
        if (ShadowQuality.enabled()) for (Lights.Light light : lights) {
            // Only lobe 0 stands for a fire, so each fire gets exactly one footprint.
            if (Campfire.index(light) != 0) continue;
            FixtureShadow.Owner owner = Campfire.owner(light);
            retired.add(owner);
            footprints.computeIfAbsent(owner, ignored -> new Footprint())
                    .draw(viewProjection, scene, light, shadowCasters);
        }
        /* Release footprints whose fire was not drawn this frame. */
        Iterator<Map.Entry<FixtureShadow.Owner, Footprint>> iterator = footprints.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!retired.contains(entry.getKey())) {
                entry.getValue().release();
                iterator.remove();
            }
        }
        // Counts footprints that hold a captured asset.
        contactCount = (int) footprints.values().stream().filter(value -> value.asset != null).count();
        // 128 × 128 texels of one R8 byte each come to 16,384 bytes per allocated mask.
        contactBytes = footprints.values().stream().mapToInt(value -> value.texture == 0 ? 0 : 16_384).sum();
    }

    /** Renders geometry into the shared scratch footprint mask. */
    static void capture(int mask, Matrix4f transform, float originX, float originY, float originZ,
                        Runnable geometry) {
        // Leaves the scratch framebuffer, viewport, blend state and program bound, so the caller
        // has to restore its own target afterwards.
        scratch.capture(mask, transform, originX, originY, originZ, geometry);
    }

    static void release() {
        for (Footprint footprint : footprints.values()) footprint.release();
        footprints.clear();
        // The next scratch capture reallocates its texture and framebuffer.
        scratch.release();
        contactCount = contactBytes = 0;
    }

    private static final class Footprint {
        static final int SIZE = 128;
        /**
         * GL names, 0 until created; release resets all six.
         */
        private int maskProgram, contactProgram, vao, texture, framebuffer, vbo;
        /**
         * Together with instancesOwner, records which model set and owner the cached placement was
         * looked up for.
         */
        private ModelInstances instances;
        private FixtureShadow.Owner instancesOwner;
        private ModelAsset.Placement placement;
        /**
         * asset, transform and transformOwner describe what the mask currently holds, and any
         * difference triggers a recapture.
         */
        private Object asset;
        private Matrix4f transform;
        private FixtureShadow.Owner transformOwner;

        void draw(Matrix4f viewProjection, WorldMirror.Scene scene, Lights.Light light,
                  List<WorldProps.Prop> shadowCasters) throws Exception {
            // The light's shadow owner is set only for lobes 0 and 1, and this method is reached
            // only for lobe 0.
            FixtureShadow.Owner owner = light.owner();
            if (owner == null) return;
            WorldProps.Prop movable = null;
            // A movable prop with the same owner takes priority over a static placement.
            for (WorldProps.Prop prop : shadowCasters) if (owner.equals(prop.owner())) {
                movable = prop;
                break;
            }
            /* Look up the owner's placement again only when the models or the owner change. */
            ModelInstances models = scene.geometry().models();
            // Compares the models object by identity, so a new geometry build forces a fresh
            // search.
            if (models != instances || !owner.equals(instancesOwner)) {
                instances = models;
                instancesOwner = owner;
                placement = null;
                for (ModelInstances.Group candidate : models.groups()) {
                    if (!owner.equals(candidate.owner())) continue;
                    for (ModelAsset.Placement value : candidate.placements())
                        if (owner.equals(value.owner())) {
                            placement = value;
                            break;
                        }
                    if (placement != null) break;
                }
            }
            // With neither a prop nor a placement there is no geometry to build the mask from.
            if (movable == null && placement == null) return;
            /* Use the supporting surface under the tile, falling back to the native floor;
               skip when it is missing or too far from the fire's floor height. */
            float tileX = owner.x() + 0.5f, tileY = owner.y() + 0.5f;
            float nativeZ = owner.floor() * 2.44949f;
            float floorZ = ContactShadows.support(scene.boxes(), tileX, tileY, nativeZ);
            if (!Float.isFinite(floorZ) && Campfire.nativeFloor(owner)) floorZ = nativeZ;
            // Example: floor 1 gives nativeZ ≈ 2.449, so a support at 2.50 is within 0.08 and
            // used, while one at 2.55 is skipped.
            if (!Float.isFinite(floorZ) || Math.abs(floorZ - nativeZ) > 0.08f) return;
            // ShadowState supplies the saved draw framebuffer and viewport that capture
            // overwrites, and it is closed when the block ends.
            try (ShadowState state = new ShadowState()) {
            // Both programs and the vertex array are built together on first use, and release
            // resets them.
            if (maskProgram == 0) {
                maskProgram = Renderer.program("campfire_contact_mask.vert",
                        "campfire_contact_mask.frag");
                contactProgram = Renderer.program("campfire_contact.vert", "campfire_contact.frag");
                vao = GL30.glGenVertexArrays();
            }
            Object nextAsset = movable != null ? movable.model().mesh.vb : placement.asset();
            // A copy, so the cached transform does not follow later changes to the source matrix.
            Matrix4f nextTransform = new Matrix4f(movable != null ? movable.world() : placement.transform());
            // Matrix4f.equals compares exact values, so any movement of the fire recaptures the
            // mask.
            if (asset != nextAsset || !owner.equals(transformOwner) || transform == null
                    || !transform.equals(nextTransform)) {
                if (movable != null) {
                    WorldProps.Prop source = movable;
                    // Movable meshes draw through their own vertex buffer.
                    capture(maskProgram, nextTransform, tileX, tileY, floorZ,
                            () -> source.model().mesh.vb.Draw(null));
                } else {
                    // Positions are re-extracted and re-uploaded on every recapture of a static
                    // placement.
                    float[] positions = positions(placement.asset());
                    if (vbo == 0) vbo = GL15.glGenBuffers();
                    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
                    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, positions, GL15.GL_STATIC_DRAW);
                    capture(maskProgram, nextTransform, tileX, tileY, floorZ,
                            () -> {
                                // capture binds its empty vertex array and disables attributes 0
                                // to 7 first, so the lambda rebinds the buffer and sets attribute
                                // 0 itself: three floats with a 12-byte stride.
                                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
                                GL20.glEnableVertexAttribArray(0);
                                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
                                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, positions.length / 3);
                            });
                }
                // Updated only after a successful capture; if capture throws, the next frame tries
                // again.
                asset = nextAsset;
                transformOwner = owner;
                transform = nextTransform;
            }
            /* Draw the footprint into the saved draw target. */
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, state.draw);
            GL11.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]);
            GL20.glUseProgram(contactProgram);
            ShadowMap.uniform(contactProgram, "viewProjection", viewProjection);
            WorldWarp.upload(contactProgram);
            WorldAtmosphere.uploadView(contactProgram);
            GL20.glUniform4f(GL20.glGetUniformLocation(contactProgram, "footprint"),
                    tileX - scene.ox(), tileY - scene.oy(), floorZ - scene.oz() + 0.008f, 1f);
            // contactMask samples texture unit 0.
            GL20.glUniform1i(GL20.glGetUniformLocation(contactProgram, "contactMask"), 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL30.glBindVertexArray(vao);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // LEQUAL with depth writes off lets the footprint sit on the floor without changing
            // depth.
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Two triangles drawn from the empty vertex array.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
            }
        }

        void capture(int mask, Matrix4f transform, float originX, float originY, float originZ,
                     Runnable geometry) {
            // Created here as well, so the scratch footprint, which never runs draw, still gets a
            // vertex array.
            if (vao == 0) vao = GL30.glGenVertexArrays();
            if (texture == 0) {
                texture = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                /* Unbind any pixel unpack buffer so the zero data offset allocates an empty texture. */
                int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                try {
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, SIZE, SIZE, 0,
                            GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 0L);
                } finally {
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                }
                // Linear filtering with edge clamping keeps the mask soft and stops it repeating
                // past its edges.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // The framebuffer is created alongside the texture and reattached on every
                // capture.
                framebuffer = GL30.glGenFramebuffers();
            }
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // Throws before drawing anything, leaving this framebuffer bound.
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Incomplete campfire contact target");
            GL11.glViewport(0, 0, SIZE, SIZE);
            // Depth, culling, scissor, alpha test and sRGB conversion are turned off so every
            // triangle reaches the mask and stores raw values.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GraphicsCapabilities.disableAlpha();
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glColorMask(true, true, true, true);
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL11.glEnable(GL11.GL_BLEND);
            // MAX keeps the strongest value where triangles overlap instead of summing them, so
            // overlapping faces never exceed a single face.
            GL14.glBlendEquation(GL14.GL_MAX);
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            GL20.glUseProgram(mask);
            ShadowMap.uniform(mask, "world", transform);
            GL20.glUniform3f(GL20.glGetUniformLocation(mask, "footprintOrigin"),
                    originX, originY, originZ);
            GL30.glBindVertexArray(vao);
            // Clears attribute state that earlier geometry left in the shared vertex array.
            for (int attribute = 0; attribute < 8; attribute++) GL20.glDisableVertexAttribArray(attribute);
            geometry.run();
        }

        void release() {
            if (maskProgram != 0) GL20.glDeleteProgram(maskProgram);
            if (contactProgram != 0) GL20.glDeleteProgram(contactProgram);
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (vbo != 0) GL15.glDeleteBuffers(vbo);
            if (texture != 0) GL11.glDeleteTextures(texture);
            if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
            // With every name and cache field zeroed, the next draw rebuilds GL objects and
            // recaptures.
            maskProgram = contactProgram = vao = texture = framebuffer = vbo = 0;
            asset = null;
            transform = null;
            transformOwner = null;
            instances = null;
            instancesOwner = null;
            placement = null;
        }
    }

    /** Extracts the xyz positions from the asset's eight-float vertices. */
    static float[] positions(ModelAsset asset) {
        int count = 0;
        // Each vertex is eight floats with position first. Example: a part of 24 floats holds 3
        // vertices and contributes 9 positions.
        for (ModelAsset.Part part : asset.data.parts()) count += part.vertices().length / 8 * 3;
        float[] out = new float[count];
        int index = 0;
        for (ModelAsset.Part part : asset.data.parts()) {
            float[] vertices = part.vertices();
            for (int item = 0; item < vertices.length; item += 8) {
                out[index++] = vertices[item];
                out[index++] = vertices[item + 1];
                out[index++] = vertices[item + 2];
            }
        }
        return out;
    }
}
