/*
 * Models lightning strikes. event stores one bolt with procedurally generated geometry, and
 * capture turns it into a per-frame Frame with age, flash strength and distance falloff.
 * illuminate and lights apply that frame to the scene lighting. Only the latest strike is kept, in
 * a volatile field, and frames stop 0.65 seconds after the strike.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.iso.Vector2;
import zombie.iso.weather.ClimateManager;

final class Lightning {
	record Bolt(float x, float y, float z, float[] vertices, long started) {}
	record Frame(Bolt bolt, float age, float power, float distanceGain) {}
	private static volatile Bolt strike;

	/**
	 * Sums four flashes that each decay with a 0.025 s time constant, then clamps the total to 1.
	 * At age .025 only the first flash has started, giving 1; at .115 the first has faded to about
	 * .03 and the second adds .62, giving about .65.
	 */
	static float pulse(float age) {
		if (age < 0 || age > .65f) return 0f;
		float result = 0f; float[] offsets = {.025f, .115f, .245f, .34f}; float[] weights = {1f, .62f, .86f, .38f};
		for (int i = 0; i < offsets.length; i++) {
			float d = age - offsets[i];
			if (d >= 0) result += weights[i] * (float) Math.exp(-d / .025);
		}
		return Math.min(1f, result);
	}

	static void event(float x, float y) {
		IsoPlayer player = IsoPlayer.getInstance();
		if (player == null || !Float.isFinite(x) || !Float.isFinite(y)
				|| Core.getInstance().getOptionDisableLightningDuringStorms()) return;
		// Strikes more than 7500 units from the player are ignored; capture uses the same 7500 for
		// its falloff.
		if (Math.hypot(x - player.getX(), y - player.getY()) > 7500.0) return;
		strike = new Bolt(x, y, 0f, channel(System.nanoTime()), System.nanoTime());
	}

	static String nearby() {
		if (!Main.rainDebugAvailable()) return "Debug unavailable";
		if (Core.getInstance().getOptionDisableLightningDuringStorms()) return "Lightning disabled in Accessibility";
		IsoPlayer player = IsoPlayer.getInstance();
		Vector2 direction = player.getForwardDirection();
		int x = (int) Math.floor(player.getX() + direction.x * 6f), y = (int) Math.floor(player.getY() + direction.y * 6f);
		ClimateManager.getInstance().getThunderStorm().triggerThunderEvent(x, y, true, true, true);
		return "Lightning: 6 tiles ahead";
	}

	static Frame capture(IsoPlayer player) {
		Bolt bolt = strike;
		if (bolt == null || player == null) return null;
		float age = (System.nanoTime() - bolt.started) * 1e-9f;
		if (age > .65f) return null;
		// The falloff is linear: 3750 units away gives .5, and 7500 or more gives 0.
		float near = (float) Math.max(0, 1 - Math.hypot(bolt.x - player.getX(), bolt.y - player.getY()) / 7500.0);
		return new Frame(bolt, age, pulse(age), near);
	}

	static Lighting.State illuminate(Lighting.State lighting, Frame frame) {
		if (frame == null) return lighting;
		// Close strikes brighten ambient and sky only a tenth as much, because lights() adds a
		// point light for them instead.
		float near = frame.power * frame.distanceGain * (isCloseStrike(frame) ? .1f : 1f);
		return new Lighting.State(lighting.direction(), lighting.direct(),
				new Vector3f(lighting.ambient()).add(near * .9f, near * .94f, near),
				new Vector3f(lighting.sky()).add(near * .7f, near * .76f, near * .85f), lighting.daylight(),
				lighting.hour(), lighting.sun(), lighting.moon(), lighting.moonLight(), lighting.waning(),
				lighting.moonToSun(), lighting.sunDiameter(), lighting.moonDiameter(), lighting.secondaryDirection(),
				lighting.secondaryDirect(), lighting.atmosphere(), lighting.stars());
	}

	private static boolean isCloseStrike(Frame frame) {
		// Recovers the distance from distanceGain; a gain of .995 gives 37.5 units, which counts
		// as close.
		return (1f - frame.distanceGain) * 7500f < 70f;
	}

	static List<RadialLights.Source> lights(List<RadialLights.Source> base, Frame frame) {
		if (frame == null || frame.power < .002f) return base;
		if (!isCloseStrike(frame)) return base;
		float[] vertices = frame.bolt.vertices;
		Vector3f center = new Vector3f(0, 0, 12);
		float nearest = Float.POSITIVE_INFINITY;
		// Picks the main-channel vertex (width 1) whose height is nearest 12 as the light
		// position, then offsets it by the bolt position.
		for (int i = 0; i < vertices.length; i += 4) {
			if (vertices[i + 3] == 1f && Math.abs(vertices[i + 2] - 12f) < nearest) {
				nearest = Math.abs(vertices[i + 2] - 12f);
				center.set(vertices[i], vertices[i + 1], vertices[i + 2]);
			}
		}
		center.add(frame.bolt.x, frame.bolt.y, frame.bolt.z);
		var result = new ArrayList<>(base);
		// No light is added once the list already holds 9 sources.
		if (result.size() >= 9) return base;
		result.add(new RadialLights.Source(center, 80f, 4f * frame.power, new Vector3f(.88f, .94f, 1f),
				new Vector3f(center), false, "pz3d:lightning"));
		return List.copyOf(result);
	}

	/**
	 * Builds the bolt as segment endpoint pairs of x, y, z, width floats, relative to the bolt
	 * position. The main channel runs from height 160 down to the origin through 64 jittered
	 * segments of width 1. At points 7, 14 and so on up to 49, a fork of 8 segments branches off
	 * and downward, its width tapering from about .37 to .10. This gives 120 segments, or 960
	 * floats.
	 */
	static float[] channel(long seed) {
		Random random = new Random(seed); ArrayList<Float> out = new ArrayList<>();
		ArrayList<Vector3f> main = new ArrayList<>(); main.add(new Vector3f(0, 0, 160));
		subdivide(main.get(0), new Vector3f(), 6, 22f, random, main);
		for (int i = 1; i < main.size(); i++) {
			appendSegment(out, main.get(i - 1), main.get(i), 1f);
			if (i > 6 && i < 52 && i % 7 == 0) {
				Vector3f start = main.get(i); float angle = random.nextFloat() * 6.283185f;
				Vector3f end = new Vector3f(start).add((float) Math.cos(angle) * 18f,
						(float) Math.sin(angle) * 18f, -12f - random.nextFloat() * 15f);
				ArrayList<Vector3f> fork = new ArrayList<>(); fork.add(start); subdivide(start, end, 3, 4f, random, fork);
				for (int k = 1; k < fork.size(); k++) appendSegment(out, fork.get(k - 1), fork.get(k),
						.06f + .35f * (1f - k / (float) fork.size()));
			}
		}
		float[] result = new float[out.size()];
		for (int i = 0; i < result.length; i++) result[i] = out.get(i);
		return result;
	}

	private static void subdivide(Vector3f a, Vector3f b, int depth, float amount, Random random, ArrayList<Vector3f> out) {
		// Only endpoints are appended, so the caller must add the first point itself. Depth d
		// yields 2^d points, and the jitter is horizontal only, shrinking by a factor of .52 per
		// level.
		if (depth == 0) { out.add(b); return; }
		Vector3f mid = new Vector3f(a).lerp(b, .5f).add((random.nextFloat() * 2f - 1f) * amount,
				(random.nextFloat() * 2f - 1f) * amount, 0f);
		subdivide(a, mid, depth - 1, amount * .52f, random, out); subdivide(mid, b, depth - 1, amount * .52f, random, out);
	}

	private static void appendSegment(ArrayList<Float> out, Vector3f a, Vector3f b, float width) {
		for (Vector3f p : new Vector3f[] { a, b }) { out.add(p.x); out.add(p.y); out.add(p.z); out.add(width); }
	}

	static void clear() { strike = null; }
}
