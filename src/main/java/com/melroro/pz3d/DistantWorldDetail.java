/*
 * Records when each cell of an 8x8 grid of 256-unit patches first loads, and shares those times
 * with shaders through an 8x8 float texture on unit 9. update marks newly admitted patches and
 * re-uploads the texture only when something changed. covers, revision, upload and page then read
 * the origin, clock and birth times left by the last update. reset clears them so births start
 * over.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.GL_R32F;

import java.util.Arrays;
import java.util.List;

final class DistantWorldDetail {
    record Patch(int x, int y, int pages) {}
    // 8x8 grid of patch birth times in seconds, -1 while a patch is not loaded yet
    private static final float[] patchBirth = new float[64]; private static final long startNanos = System.nanoTime();
    static { Arrays.fill(patchBirth, -1); }
    private static List<Patch> patches = List.of(); private static int texture, originX, originY;
    private static boolean enabled; private static float clock, latestBirth;
    static void update(List<Patch> nextPatches, int pages, int x, int y) { update(nextPatches,pages,x,y,false); }
    static void update(List<Patch> nextPatches, int pages, int x, int y, boolean existing) {
        // The clock is seconds since class load plus one, so a recorded birth is at least 1 and
        // never meets the -1 marker for an unloaded cell.
        patches = nextPatches; originX = x; originY = y; enabled = true; clock = 1 + (System.nanoTime() - startNanos) * 1e-9f; boolean changed = false;
        for (Patch patch : patches) if (patch.pages <= pages && patchBirth[patch.y * 8 + patch.x] < 0) {
            // Existing patches are backdated half a second, which puts them past both the 0.45 s
            // window in covers and the 0.5 s window in revision.
            patchBirth[patch.y * 8 + patch.x] = existing ? clock - 0.5f : clock; latestBirth = patchBirth[patch.y * 8 + patch.x]; changed = true;
        }
        if (texture == 0) { texture = glGenTextures(); changed = true; }
        if (changed) {
            glActiveTexture(GL_TEXTURE9); glBindTexture(GL_TEXTURE_2D, texture);
            glTexImage2D(GL_TEXTURE_2D,0,GL_R32F,8,8,0,GL_RED,GL_FLOAT,patchBirth);
            glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_NEAREST); glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
            glActiveTexture(GL_TEXTURE0);
        }
    }
    static boolean covers(float x, float y, float forwardRadius) {
        // A circle wider than 1024 or reaching outside the 2048-unit square is never covered.
        if (!enabled || forwardRadius > 1024 || x - forwardRadius < originX || y - forwardRadius < originY || x + forwardRadius > originX + 2048 || y + forwardRadius > originY + 2048) return false;
        for (int py = 0; py < 8; ++py) for (int px = 0; px < 8; ++px) {
            // dx and dy are the gaps from the point to cell (px, py). For x = originX + 300 and
            // cell px = 0 (0 to 256), dx is 44, so a radius of 100 reaches that cell.
            float dx = Math.max(0, Math.max(originX + px * 256 - x, x - (originX + (px + 1) * 256))), dy = Math.max(0, Math.max(originY + py * 256 - y, y - (originY + (py + 1) * 256)));
            if (dx * dx + dy * dy <= forwardRadius * forwardRadius && (patchBirth[py * 8 + px] < 0 || clock - patchBirth[py * 8 + px] < 0.45f)) return false;
        }
        return true;
    }
    /**
     * Changes value 60 times a second while the newest birth is under half a second old; otherwise
     * it is 0.
     */
    static int revision() { return enabled && clock - latestBirth < 0.5f ? (int)(clock * 60) : 0; }
    static void upload(int program, boolean surface) {
        glUniform1i(glGetUniformLocation(program,"detailAges"),9); glUniform1i(glGetUniformLocation(program,"detailEnabled"),enabled?1:0);
        glUniform1i(glGetUniformLocation(program,"detailSurface"),surface?1:0);
        glUniform1f(glGetUniformLocation(program,"detailTime"),clock); glUniform2f(glGetUniformLocation(program,"detailOrigin"),originX,originY);
        glActiveTexture(GL_TEXTURE9); glBindTexture(GL_TEXTURE_2D,texture); glActiveTexture(GL_TEXTURE0);
    }
    static void page(int program, int pages) {
        // Takes the birth of the first patch, in list order, that needs more pages than given, or
        // -1 when there is none.
        float birth = -1; for (Patch patch : patches) if (pages < patch.pages) { birth = patchBirth[patch.y * 8 + patch.x]; break; }
        glUniform1f(glGetUniformLocation(program,"detailBorn"),birth);
    }
    static void reset() { if (texture != 0) glDeleteTextures(texture); texture = 0; enabled = false; patches = List.of(); Arrays.fill(patchBirth,-1); }
    private DistantWorldDetail() {}
}
