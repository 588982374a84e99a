/*
 * Finds what a ray reaches first by taking the distance from Geometry.trace over the scene boxes
 * and letting per-object targets, then zombie hit volumes, shorten it. projectile lets
 * unbarricaded, non-invincible windows pass and can collect those it crosses, while contact and
 * trace treat every target as blocking. A Contact carries either a zombie or an object.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Set;

import org.joml.Vector3f;

import zombie.characters.IsoZombie;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoWindow;

final class Ballistics {
	record Impact(float distance, IsoObject object) {}
	record Contact(float distance, IsoZombie zombie, boolean head, IsoObject object) {}

	static float pixelRadius(float distance, int resolutionY) {
		return pixelRadius(distance, resolutionY, ViewMath.FOV);
	}

	static float pixelRadius(float distance, int resolutionY, float fieldOfView) {
		// Takes the tangent of the first argument over the tangent of half the FOV, times half the
		// screen height: 0.01 with a FOV of 1 rad at 1080 rows gives about 9.9 pixels.
		return (float) (Math.tan(distance) / Math.tan(fieldOfView * 0.5)
				* resolutionY * 0.5);
	}

	static boolean penetrable(WorldHit hit) {
		return hit.object() instanceof IsoWindow window
				&& !window.isBarricaded() && !window.isInvincible();
	}

	static Contact projectile(WorldMirror.Scene scene, List<HitVolumes.Body> bodies,
			Vector3f origin, Vector3f direction, float range, Set<IsoObject> opened) {
		float distance = Geometry.trace(scene.boxes(), origin.x, origin.y, origin.z,
				direction.x, direction.y, direction.z, range);
		IsoObject object = null;
		IsoZombie zombie = null;
		boolean headshot = false;
		for (WorldHit hit : scene.targets()) {
			if (penetrable(hit)) continue;
			// Rays are capped at the range, and the 1e-4 slack lets a target at the box distance
			// replace it, so the object is recorded.
			float d = hit.ray(origin.x, origin.y, origin.z, direction.x, direction.y,
					direction.z, Math.min(range, distance + 1e-4f));
			if (d <= distance + 1e-4f && d <= range) {
				distance = d;
				object = hit.object();
			}
		}
		for (HitVolumes.Body body : bodies) {
			HitVolumes.Hit hit = body.ray(origin, direction, distance, 0f);
			// A body must be strictly closer to win, and its hit clears any object found so far.
			if (hit.distance() < distance) {
				distance = hit.distance();
				zombie = body.zombie();
				headshot = hit.head();
				object = null;
			}
		}
		// Runs after the final distance is known, so only windows crossed before the stopping
		// point are added; a non-finite ray result counts as a miss.
		if (opened != null) for (WorldHit hit : scene.targets()) if (penetrable(hit)
				&& Float.isFinite(hit.ray(origin.x, origin.y, origin.z,
						direction.x, direction.y, direction.z, distance)))
			opened.add(hit.object());
		return new Contact(distance, zombie, headshot, object);
	}

	static Contact contact(WorldMirror.Scene scene, List<HitVolumes.Body> bodies,
			Vector3f origin, Vector3f direction, float range) {
		Impact impact = trace(scene, origin.x, origin.y, origin.z, direction, range);
		float distance = impact.distance();
		IsoZombie zombie = null;
		boolean headshot = false;
		for (HitVolumes.Body body : bodies) {
			HitVolumes.Hit hit = body.ray(origin, direction, distance, 0f);
			if (hit.distance() < distance) {
				distance = hit.distance();
				zombie = body.zombie();
				headshot = hit.head();
			}
		}
		// The object is kept only when no zombie body was nearer.
		return new Contact(distance, zombie, headshot,
				zombie == null ? impact.object() : null);
	}

	static Impact trace(WorldMirror.Scene scene, float x, float y, float z,
			Vector3f direction, float range) {
		float distance = Geometry.trace(scene.boxes(), x, y, z,
				direction.x, direction.y, direction.z, range);
		IsoObject object = null;
		for (WorldHit hit : scene.targets()) {
			// Same targets-after-boxes rule as projectile, but windows block here.
			float contact = hit.ray(x, y, z, direction.x, direction.y,
					direction.z, Math.min(range, distance + 1e-4f));
			if (contact <= distance + 1e-4f && contact <= range) {
				distance = contact;
				object = hit.object();
			}
		}
		return new Impact(distance, object);
	}
}
