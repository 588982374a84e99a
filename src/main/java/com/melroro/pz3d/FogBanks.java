/*
 * Drives a drifting fog-bank layer. wind and advance integrate a wind vector and a wrapped travel
 * offset over frame time, and snapshot packs the weather-scaled amount with that offset. upload
 * writes these and FogSettings values as shader uniforms and binds a shared 3D noise texture. The
 * offset, timer and texture fields are plain statics with no locking; only currentWind is
 * volatile, so its latest record is visible to other threads.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.util.Random;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class FogBanks {
    record Wind(float x, float y, double time) {}

    private static volatile Wind currentWind = new Wind(0f, 0f, 0.0);
    /**
     * Kept as doubles so small per-frame steps still accumulate; snapshot narrows them to float.
     */
    private static double offsetX, offsetY;

    static Wind windState() {
        return currentWind;
    }
    private static long lastNanos;
    private static int texture;

    static float amount(float weather) {
        float ramp = Lighting.clamp((weather - 0.3f) / 0.5f);
        // Smoothstep of the ramp: a ramp of 0.5, from weather 0.55, gives 0.25 * 2 = 0.5.
        return ramp * ramp * (3f - 2f * ramp);
    }

    static State snapshot(float weather) {
        return new State(amount(weather), (float) offsetX, (float) offsetY);
    }

    static float minimum(float базовый, float transmittance, float profile) {
        return базовый - (FogSettings.snapshot().mode() == 1 ? transmittance * 0.96f : transmittance * 0.60f) * profile;
    }

    static void wind(float angle, float intensity, boolean frozen) {
        long now = System.nanoTime();
        // The first call has no previous time and uses 0, and later gaps are capped at 0.1 s, so a
        // long stall moves fog by at most a tenth of a second. The timestamp updates even while
        // frozen, so unfreezing does not count the frozen time.
        float dt = lastNanos == 0L ? 0f : (float) Math.min(0.1, (now - lastNanos) * 1e-9);
        lastNanos = now;
        if (!frozen) advance(angle, intensity, dt);
    }

    static void advance(float angle, float intensity, float dt) {
        float speed = Lighting.clamp(intensity) * 2f;
        // The vector points opposite the angle's direction, with length twice the clamped
        // intensity, and time sums the dt of every advance.
        currentWind = new Wind(-(float) Math.cos(angle) * speed, -(float) Math.sin(angle) * speed,
                currentWind.time() + dt);
        float drift = speed * FogSettings.snapshot().values()[4];
        offsetX = wrap(offsetX - Math.cos(angle) * drift * dt);
        offsetY = wrap(offsetY - Math.sin(angle) * drift * dt);
    }

    private static double wrap(double value) {
        // Wraps into 0..768, e.g. -10 - floor(-10/768)*768 = -10 + 768 = 758.
        return value - Math.floor(value / 768.0) * 768.0;
    }

    static void upload(int program, State state, float fx, float fy, float fz) {
        upload(program, state, fx, fy, fz, FogSettings.snapshot(), FogFlow.current(),
                windState().time());
    }

    static void upload(int program, State state, float fx, float fy, float fz,
                       FogSettings.State settings, FogFlow.Frame flow, double timeSeconds) {
        float[] values = settings.values();
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "bankAmount"), state.amount() * values[1]);
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "bankShape"), values[2], values[3],
                values[5], values[6]);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "bankLight"), values[7]);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "bankFlowMode"), settings.mode());
        FogFlow.upload(program, flow, settings.mode() == 1, timeSeconds);
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "bankOrigin"), fx, fy, fz);
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "bankTravel"), state.x(), state.y());
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "bankNoise"), 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Created lazily on the first upload with a fixed seed, so the noise is identical whenever
        // it is rebuilt; it stays bound to unit 0, which bankNoise samples, after return.
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
            ByteBuffer data = BufferUtils.createByteBuffer(32 * 32 * 32);
            Random random = new Random(1886008164L);
            while (data.hasRemaining()) data.put((byte) random.nextInt(256));
            data.flip();
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, 32, 32, 32, 0,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, data);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            for (int wrap : new int[] {
                        GL11.GL_TEXTURE_WRAP_S, GL11.GL_TEXTURE_WRAP_T, GL12.GL_TEXTURE_WRAP_R}) {
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, wrap, GL11.GL_REPEAT);
            }
        } else {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        }
    }

    static void reset() {
        // Zeroing the handle makes the next upload build the texture again, which needs a current
        // GL context.
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }

    private FogBanks() {}

    record State(float amount, float x, float y) {}
}
