/*
 * Keeps an orbit camera on a sphere of radius distance around center, turned by yaw about Z and
 * tilted by pitch above the XY plane, and maps between world points and window pixels. Every
 * method rebuilds the eye and matrix from the current fields, so orbit, pan, zoom or a resize take
 * effect on the next projection or pick.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class AuthorView {
	static final float FOV = (float) Math.toRadians(55.0);
	final Vector3f center = new Vector3f();
	float yaw = -2.3f, pitch = 0.55f, distance = 5f;
	int width = 1280, height = 720;

	Vector3f eye() {
		float r = (float) Math.cos(pitch);
		return new Vector3f((float) Math.cos(yaw) * r, (float) Math.sin(yaw) * r,
				(float) Math.sin(pitch)).mul(distance).add(center);
	}

	Matrix4f matrix() {
		Vector3f eye = eye();
		Vector3f forward = new Vector3f(center).sub(eye).normalize();
		return ViewMath.projection((float) width / height, eye.x, eye.y, eye.z,
				forward.x, forward.y, forward.z, FOV);
	}

	Vector2f project(Vector3f point) {
		Vector4f clip = matrix().transform(new Vector4f(point, 1f));
		// Points whose clip w is 0.02 or less are near or behind the eye and yield null; y is
		// flipped so pixel rows grow downward.
		return clip.w <= 0.02f ? null : new Vector2f(
				(clip.x / clip.w + 1f) * width * 0.5f,
				(1f - clip.y / clip.w) * height * 0.5f);
	}

	Vector3f ray(float x, float y) {
		// Unprojects the pixel at NDC depth 1 and subtracts the eye, giving a unit pick direction
		// from the eye.
		Vector4f near = matrix().invert().transform(new Vector4f(
				2f * x / width - 1f, 1f - 2f * y / height, 1f, 1f));
		return new Vector3f(near.x / near.w, near.y / near.w, near.z / near.w)
				.sub(eye()).normalize();
	}

	float axisParameter(Vector3f point, Vector3f axis, float x, float y) {
		// Closest point between the axis line and the pick ray.
		Vector3f direction = ray(x, y);
		// Assumes axis and direction are unit length, so den is the squared sine of their angle
		// and near-parallel lines give NaN; the result is t where point plus t times axis lies
		// nearest the ray.
		float ad = axis.dot(direction), den = 1f - ad * ad;
		if (den < 0.005f) return Float.NaN;
		Vector3f originRelative = new Vector3f(eye()).sub(point);
		return (axis.dot(originRelative) - ad * direction.dot(originRelative)) / den;
	}

	Vector3f plane(Vector3f point, Vector3f normal, float x, float y) {
		Vector3f direction = ray(x, y);
		float denominator = direction.dot(normal);
		if (Math.abs(denominator) < 0.015f) return null;
		Vector3f origin = eye();
		float distance = new Vector3f(point).sub(origin).dot(normal) / denominator;
		return distance > 0f ? origin.fma(distance, direction) : null;
	}

	float ringAngle(Vector3f center, float x, float y) {
		// Intersects the pick ray with the horizontal plane through the ring center.
		Vector3f direction = ray(x, y);
		if (Math.abs(direction.z) < 0.015f) return Float.NaN;
		Vector3f origin = eye();
		float distance = (center.z - origin.z) / direction.z;
		if (distance <= 0f) return Float.NaN;
		return (float) Math.atan2(origin.y + distance * direction.y - center.y,
				origin.x + distance * direction.x - center.x);
	}

	void orbit(float dx, float dy) {
		yaw += dx * 0.008f;
		// Pitch stays within ±1.5 rad, short of vertical, so pan's horizontal right vector never
		// has zero length.
		pitch = Math.clamp(pitch + dy * 0.008f, -1.5f, 1.5f);
	}

	void pan(float dx, float dy) {
		Vector3f forward = new Vector3f(center).sub(eye()).normalize();
		Vector3f right = new Vector3f(-forward.y, forward.x, 0).normalize();
		Vector3f up = new Vector3f(right).cross(forward).negate();
		// World size of one pixel at the orbit distance: distance 5, FOV 55° and height 720 give
		// about 0.0072.
		float units = 2f * distance * (float) Math.tan(FOV / 2f) / height;
		center.fma(-dx * units, right).fma(dy * units, up);
	}

	void zoom(float notches) {
		// Each notch scales distance by e^0.12, about 1.13; negative notches move in.
		distance = Math.clamp(distance * (float) Math.exp(notches * 0.12f), 0.3f, 48f);
	}

	float handleSize(Vector3f point) {
		// Sizes a handle to about 105 pixels at the point's depth, but never below 0.15 world
		// units.
		return Math.max(0.15f, eye().distance(point) * 2f * (float)
				Math.tan(FOV / 2f) * 105f / height);
	}

	static float segment(Vector2f point, Vector2f a, Vector2f b) {
		// A null endpoint comes from project rejecting a point behind the eye, so it never counts
		// as close.
		if (a == null || b == null) return Float.POSITIVE_INFINITY;
		Vector2f ab = new Vector2f(b).sub(a);
		float t = ab.lengthSquared() < 1e-6f ? 0f : Math.clamp(
				new Vector2f(point).sub(a).dot(ab) / ab.lengthSquared(), 0f, 1f);
		return point.distance(new Vector2f(a).fma(t, ab));
	}

	static float angleDelta(float current, float initial) {
		// Wraps the difference into (-π, π]: 3.0 against -3.0 gives about -0.28, not 6.0.
		return (float) Math.atan2(Math.sin(current - initial), Math.cos(current - initial));
	}
}
