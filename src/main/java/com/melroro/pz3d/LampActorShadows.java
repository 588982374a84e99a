/*
 * Renders actor shadows cast by nearby lamps into one depth atlas and exposes the resulting faces
 * to lighting shaders. render shifts actors by the scene offset, asks sources for the lights to
 * shadow, allocates GL objects on first use and grows the atlas when more faces are needed, then
 * draws each light's faces into its own tile. The static faces list carries the last render's
 * output to upload, which writes per-face uniforms and binds the atlas on texture unit 14. retire
 * deletes every GL object and resets state, so the next render or prepareCommon recreates it.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class LampActorShadows {
    /**
     * SIZE is one tile's edge before quality scaling. LIMIT is the default atlas capacity in faces
     * and also the face cap when no campfire is selected.
     */
    static final int SIZE = 512, LIMIT = 6;
    /**
     * The matrices and origin are in the same unshifted space the actors are drawn in. inverse is
     * computed once per face, so upload does not invert per frame.
     */
    record Face(Lights.Light light, Matrix4f projection, Matrix4f inverse, Vector3f origin) {}
    /**
     * boundDepth records which depth texture is attached to the framebuffer, or 0 when none is
     * known to be. atlasFaces is the face count the current atlas was sized for.
     */
    private static List<Face> faces = List.of(); private static int framebuffer, depth, skinProgram, staticProgram, vao, boundDepth,
            atlasFaces = LIMIT;

    /**
     * Counts faces from the last render whose light Campfire.index finds, even when one light
     * supplies several faces.
     */
    static int fireFaces() { int n = 0; for (Face face : faces) if (Campfire.index(face.light()) >= 0) n++; return n; }
    /**
     * Builds the GL objects ahead of the first render, but only when shadow quality is enabled,
     * and does so inside a ShadowState that is closed afterwards.
     */
    static void prepareCommon() throws Exception {
        if (!ShadowQuality.enabled()) return; try (var state = new ShadowState()) { initialize(); }
    }
    private static void initialize() throws Exception {
        // A nonzero framebuffer means all objects exist, which makes repeated calls free. The
        // first atlas is 3 tiles wide and 2 rows high, holding LIMIT faces.
        if (framebuffer != 0) return;
        skinProgram = ShadowMap.program("skin.vert", "shadow_model.frag", true);
        staticProgram = ShadowMap.program("static.vert", "shadow_model.frag", true);
        vao = GL30.glGenVertexArrays();
        depth = ShadowState.depthTexture(ShadowQuality.pixels(1536), ShadowQuality.pixels(SIZE * 2));
        framebuffer = ShadowState.framebuffer(depth);
        // The depth texture was attached in ShadowState.framebuffer, so render can skip
        // re-attaching it.
        boundDepth = depth;
    }
    /**
     * Returns lights that are lit and within range of an actor. They are ordered by the first
     * actor's squared distance divided by brightness. Campfires are taken alone if any are near;
     * otherwise lights are taken up to LIMIT faces.
     */
    static List<Lights.Light> sources(List<Lights.Light> lights, List<ActorShadows.Actor> actors) {
        var near = new ArrayList<Lights.Light>();
        for (Lights.Light light : lights) {
            // Zero intensity or black light casts nothing, so such lights are not tested.
            if (!(light.intensity() > 0 && light.r() + light.g() + light.b() > 0)) continue;
            for (ActorShadows.Actor actor : actors) {
                float dx = actor.position().x - light.x(), dy = actor.position().y - light.y(), dz = actor.position().z - light.z();
                // distance is squared. The range adds a two-unit margin to the light radius:
                // radius 6 admits squared distances up to 64.
                float distance = dx * dx + dy * dy + dz * dz, r = light.radius() + 2;
                if (!(distance <= r * r)) continue;
                // Spot lights only count actors close to the light or inside a slightly widened cone.
                if (!light.spot() || distance < 4 || (dx * light.dx() + dy * light.dy() + dz * light.dz()) / Math.sqrt(distance)
                        >= Math.cos(Math.toRadians(light.outer() * 0.5)) - 0.2) { near.add(light); break; }
            }
        }
        // With a squared distance of 16, r+g+b of 2 and intensity 1, the key is 8. Brighter or
        // closer lights sort first. The 0.001 floor avoids division by zero.
        if (!actors.isEmpty()) near.sort(Comparator.comparingDouble(light -> actors.getFirst().position().distanceSquared(light.x(), light.y(), light.z())
                / Math.max(0.001, (light.r() + light.g() + light.b()) * light.intensity())));
        var selected = new ArrayList<Lights.Light>();
        int faceCount = 0, campfireFaces = 0;
        for (Lights.Light light : near) {
            // The 18 check comes before adding, so the last campfire may push the total slightly
            // past 18 faces.
            if (Campfire.index(light) >= 0 && campfireFaces < 18) {
                selected.add(light); campfireFaces += PointShadows.faces(light);
            }
        }
        // Any selected campfire returns campfires only, and render grows the atlas to hold them.
        if (campfireFaces != 0) return selected;
        // Greedy fill: a light whose faces no longer fit is skipped, but a later light with fewer
        // faces can still be taken.
        for (Lights.Light light : near) {
            int supplied = PointShadows.faces(light);
            if (faceCount + supplied <= LIMIT) { selected.add(light); faceCount += supplied; }
        }
        return selected;
    }
    static void render(WorldMirror.Scene scene, List<Lights.Light> lights, List<ActorShadows.Actor> actors) throws Exception {
        long selectionTime = Telemetry.start();
        var localActors = new ArrayList<ActorShadows.Actor>();
        // Selection compares actors against light positions after adding the scene offset. Drawing
        // below uses the original actors against origins with that offset removed.
        for (var actor : actors) localActors.add(new ActorShadows.Actor(new Vector3f(actor.position()).add(scene.ox(), scene.oy(), scene.oz()), actor.parts()));
        var selected = sources(lights, localActors);
        Telemetry.time(Telemetry.Stage.ACTOR_LAMP_SELECT, selectionTime);
        // Clearing before the early return stops upload from sending last frame's faces when
        // nothing is selected now.
        faces = List.of(); if (selected.isEmpty()) return;
        long restoreTime = 0;
        try (var state = ActorShadows.savedState()) {
            long initializeTime = Telemetry.start();
            initialize();
            Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_INIT, initializeTime);
            long prepareTime = Telemetry.start();
            // Rows are ceil(faces / 3). For 8 faces, required is 8 and the atlas is SIZE*3 high
            // before scaling. Fewer than LIMIT still keeps 2 rows.
            int required = Math.max(LIMIT, selected.stream().mapToInt(PointShadows::faces).sum());
            if (atlasFaces != required) {
                // The old texture is gone, so boundDepth is zeroed to force the attach step below.
                GL11.glDeleteTextures(depth); boundDepth = 0;
                atlasFaces = required;
                depth = ShadowState.depthTexture(ShadowQuality.pixels(1536),
                        ShadowQuality.pixels(SIZE * ((atlasFaces + 2) / 3)));
            }
            int activeDepth = depth;
            Telemetry.time(Telemetry.Stage.ACTOR_LAMP_ATLAS, prepareTime);

            long framebufferTime = Telemetry.start();
            long bindTime = Telemetry.start();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            Telemetry.time(Telemetry.Stage.LAMP_FB_BIND, bindTime);
            long drawBufferTime = Telemetry.start();
            // Only depth is written, so no colour buffer is drawn or read.
            GL11.glDrawBuffer(GL11.GL_NONE);
            Telemetry.time(Telemetry.Stage.LAMP_FB_DRAW_BUFFER, drawBufferTime);
            long readBufferTime = Telemetry.start();
            GL11.glReadBuffer(GL11.GL_NONE);
            Telemetry.time(Telemetry.Stage.LAMP_FB_READ_BUFFER, readBufferTime);
            // Attaching and checking completeness happen only when the texture changed. A failing
            // check throws before boundDepth is updated.
            if (boundDepth != activeDepth) {
                long attachTime = Telemetry.start();
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, activeDepth, 0);
                Telemetry.time(Telemetry.Stage.LAMP_FB_ATTACH, attachTime);

                long statusTime = Telemetry.start();
                if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete actor lamp framebuffer");
                }
                Telemetry.time(Telemetry.Stage.LAMP_FB_STATUS, statusTime);
                boundDepth = activeDepth;
            }
            long stateTime = Telemetry.start();
            // Scissoring confines each depth clear to its own tile, so earlier faces survive.
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            ShadowState.depthOnly();
            Telemetry.time(Telemetry.Stage.LAMP_FB_STATE, stateTime);
            long vaoTime = Telemetry.start();
            GL30.glBindVertexArray(vao);
            Telemetry.time(Telemetry.Stage.LAMP_FB_VAO, vaoTime);
            Telemetry.time(Telemetry.Stage.ACTOR_LAMP_FRAMEBUFFER, framebufferTime);
            var built = new ArrayList<Face>();
            for (Lights.Light light : selected) {
                var origin = new Vector3f(light.x() - scene.ox(), light.y() - scene.oy(), light.z() - scene.oz());
                for (int cube = 0; cube < PointShadows.faces(light); cube++) {
                    long faceTime = Telemetry.start();
                    var projection = PointShadows.projection(origin, light, cube);
                    // Faces fill rows of three from the bottom left. The fifth face, index 4, is
                    // at column 1, row 1, so x = y = tile.
                    int tile = ShadowQuality.pixels(SIZE), x = built.size() % 3 * tile, y = built.size() / 3 * tile;
                    GL11.glViewport(x, y, tile, tile); GL11.glScissor(x, y, tile, tile); GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                    // Only actors within the same radius-plus-two range of this light's origin are
                    // drawn.
                    for (var actor : actors) if (actor.position().distanceSquared(origin) < (light.radius() + 2) * (light.radius() + 2))
                        ActorShadows.drawParts(actor.parts(), projection, skinProgram, staticProgram);
                    built.add(new Face(light, projection, new Matrix4f(projection).invert(), origin));
                    Telemetry.time(Telemetry.Stage.ACTOR_LAMP_FACE, faceTime);
                }
            }
            faces = List.copyOf(built);
            // Set last, so the restore timing covers only the closing of the saved state.
            restoreTime = Telemetry.start();
        } finally {
            Telemetry.time(Telemetry.Stage.ACTOR_SHADOW_RESTORE, restoreTime);
        }
    }
    static void clear() { faces = List.of(); }
    /**
     * The sign records whether the light is a spot (positive) or not (negative), packed into the
     * fourth component of lampActorSource.
     */
    static float sourceRadius(Lights.Light light) { return light.spot() ? light.radius() : -light.radius(); }
    /**
     * Deletes only handles that are nonzero, then resets every handle and the atlas size. The next
     * render or prepareCommon then rebuilds from scratch.
     */
    static void retire() {
        clear();
        if (depth != 0) GL11.glDeleteTextures(depth);
        if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
        if (skinProgram != 0) GL20.glDeleteProgram(skinProgram);
        if (staticProgram != 0) GL20.glDeleteProgram(staticProgram);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        boundDepth = vao = staticProgram = skinProgram = depth = framebuffer = 0;
        atlasFaces = LIMIT;
    }
    /**
     * Leaves program in use. The depth sampler is fixed to unit 14, and array slot i matches atlas
     * tile i.
     */
    static void upload(int program) {
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lampActorCount"), faces.size());
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lampActorDepth"), 14);
        bind(14);
        for (int index = 0; index < faces.size(); index++) {
            var face = faces.get(index); var light = face.light();
            GL20.glUniform4f(GL20.glGetUniformLocation(program, "lampActorSource[" + index + "]"),
                    face.origin.x, face.origin.y, face.origin.z, sourceRadius(light));
            ShadowMap.uniform(program, "lampActorProjection[" + index + "]", face.projection());
            ShadowMap.uniform(program, "lampActorInverse[" + index + "]", face.inverse());
        }
    }
    static void bind(int unit) {
        // Resets the active unit to 0 afterwards, so later texture binds do not land on this unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit); GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }
    /**
     * Counts four bytes per texel over the current atlas size, or 0 when no atlas exists.
     */
    static long depthBytes() {
        return depth == 0 ? 0 : 4L * ShadowQuality.pixels(1536)
                * ShadowQuality.pixels(SIZE * ((atlasFaces + 2) / 3));
    }
    private LampActorShadows() {}
}
