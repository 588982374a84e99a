/*
 * Snapshots a VehicleModelInstance's textures, paint colour, rust amount and per-zone enable
 * tables, then binds them to a shader program. prepare must run and return true before texture or
 * upload are used, because it is what fills the texture ids; absent optional textures get one
 * shared 1×1 fallback texture. upload binds each of the eight textures to its fixed unit, points
 * the matching sampler uniform at it, and sets the paint, flag and zone-table uniforms.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import zombie.core.skinnedmodel.model.VehicleModelInstance;
import zombie.core.textures.Texture;

final class VehicleMaterial {
    final Texture[] textures;
    /**
     * Indexed in step with textures, textureUnits and uniformNames: slot i uses textures[i] on
     * unit textureUnits[i] through uniformNames[i].
     */
    private final int[] textureIds = new int[8];
    private static final int[] textureUnits = { 0, 8, 10, 11, 12, 13, 14, 15 };
    private static final String[] uniformNames = {
            "paintTex", "maskTex", "rustTex", "lampsTex",
            "bloodMaskTex", "damage1Tex", "bloodTex", "damage2Tex" };
    /**
     * Shared by every instance and created on first need; 0 means it does not exist yet.
     */
    private static int fallbackTexture;
    final Vector3f color;
    final float rust;
    /**
     * These tables each hold 27 zone values built by zones from two arrays on the instance.
     */
    final float[] uninstall;
    final float[] lamps;
    final float[] damage1;
    final float[] damage2;
    final float[] blood;
    final float[] bloodMask;

    VehicleMaterial(VehicleModelInstance instance) {
        textures = new Texture[] {
                instance.tex,
                instance.textureMask,
                instance.textureRust,
                instance.textureLights,
                instance.textureDamage1Overlay,
                instance.textureDamage1Shell,
                instance.textureDamage2Overlay,
                instance.textureDamage2Shell };
        // Copied into a new vector, so later changes to the instance's paint colour do not reach
        // this snapshot.
        color = new Vector3f(instance.painColor);
        rust = instance.textureRustA;
        uninstall = zones(instance.textureUninstall1, instance.textureUninstall2);
        lamps = zones(
                instance.textureLightsEnables1,
                instance.textureLightsEnables2);
        damage1 = zones(
                instance.textureDamage1Enables1,
                instance.textureDamage1Enables2);
        damage2 = zones(
                instance.textureDamage2Enables1,
                instance.textureDamage2Enables2);
        blood = zones(instance.matrixBlood1Enables1, instance.matrixBlood1Enables2);
        bloodMask = zones(instance.matrixBlood2Enables1, instance.matrixBlood2Enables2);
    }

    /**
     * Zones 0–15 read from low and 16–26 from high, each at index/4 + index%4*4, which transposes
     * a 4×4 layout: zone 1 reads low[4], zone 4 reads low[1], and zone 17 reads high[4].
     */
    static float[] zones(float[] low, float[] high) {
        var result = new float[27];
        for (var zone = 0; zone < result.length; ++zone) {
            var index = zone % 16;
            result[zone] = (zone < 16 ? low : high)[index / 4 + index % 4 * 4];
        }
        return result;
    }

    boolean prepare() {
        // Without a paint texture nothing can be drawn, so this returns before any GL call.
        if (textures[0] == null) {
            return false;
        }
        var ready = true;
        // A loading or destroyed texture marks the material not ready and keeps whatever id that
        // slot held before; the loop still fills the remaining slots.
        for (var index = 0; index < textures.length; ++index) {
            if (textures[index] == null) {
                textureIds[index] = createFallbackTexture();
            } else if (textures[index].isReady()
                    && !textures[index].isDestroyed()) {
                textureIds[index] = textures[index].getID();
            } else {
                ready = false;
            }
        }
        return ready && textureIds[0] != 0;
    }

    private static int createFallbackTexture() {
        // Needs a current GL context; it binds on unit 0 and uploads a single all-zero RGBA pixel
        // with nearest filtering.
        if (fallbackTexture == 0) {
            fallbackTexture = GL11.glGenTextures();
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, fallbackTexture);
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL11.GL_RGBA8,
                    1,
                    1,
                    0,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    new int[1]);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        return fallbackTexture;
    }

    int texture() {
        return textureIds[0];
    }

    int shadowMask() {
        // Returns 0 rather than the fallback id when the instance has no real mask.
        return textures[1] != null ? textureIds[1] : 0;
    }

    void upload(
            int shader,
            boolean paintMask,
            boolean tiledUvs,
            boolean transparent) {
        for (var index = 0; index < textureIds.length; ++index) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + textureUnits[index]);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[index]);
            GL20.glUniform1i(
                    GL20.glGetUniformLocation(shader, uniformNames[index]),
                    textureUnits[index]);
        }
        // Unit 0 is made active again so later texture binds elsewhere land on the default unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUniform3f(
                GL20.glGetUniformLocation(shader, "paintHSV"),
                color.x,
                color.y,
                color.z);
        GL20.glUniform1f(GL20.glGetUniformLocation(shader, "rustAmount"), rust);
        GL20.glUniform1i(GL20.glGetUniformLocation(shader, "randomPaint"), paintMask ? 1 : 0);
        GL20.glUniform1i(GL20.glGetUniformLocation(shader, "multiUV"), tiledUvs ? 1 : 0);
        GL20.glUniform1i(GL20.glGetUniformLocation(shader, "cockpit"), transparent ? 1 : 0);
        // Reflects whether a real mask exists, not the fallback bound in its slot.
        GL20.glUniform1i(
                GL20.glGetUniformLocation(shader, "hasMask"),
                textures[1] != null ? 1 : 0);
        // Each uniform name is paired by index with the 27-entry table below it.
        var names = new String[] {
                "removed", "lit", "damaged1", "damaged2",
                "bloodAmount", "bloodEnabled" };
        var values = new float[][] {
                uninstall, lamps, damage1, damage2, blood, bloodMask };
        for (var index = 0; index < names.length; ++index) {
            GL20.glUniform1fv(GL20.glGetUniformLocation(shader, names[index]), values[index]);
        }
    }
}
