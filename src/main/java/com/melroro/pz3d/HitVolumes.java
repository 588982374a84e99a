/*
 * Builds ray-test capsules for one zombie from the bones of its current animation pose, then
 * intersects rays with them. capture turns ten fixed bone pairs plus the head bone into
 * world-space capsules, or into one upright capsule when no bone can be read. Body.ray tests every
 * capsule and reports the nearest hit and whether it was the head. capsule and raySphere do the
 * geometry: a capsule hit is the nearest of its two end spheres and the cylinder between them.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;

/**
 * Per-limb capsules built from a zombie's skinned pose, for ray hit tests:
 * one capsule per bone pair, sized per role, each carrying a head flag.
 */
final class HitVolumes {

    /** One body segment with its radius. */
    record Capsule(Vector3f a, Vector3f b, float radius, boolean head) {
    }

    record Hit(float distance, boolean head) {
    }

    /** Every capsule of one zombie. */
    record Body(IsoZombie zombie, List<Capsule> parts) {

        Hit ray(Vector3f originWorld, Vector3f dirWorld, float maxDist, float pad) {
            // best starts at maxDist and is passed to capsule as its limit, so parts farther than
            // the current nearest return infinity. The strict < keeps the earlier part on a tie.
            float best = maxDist;
            boolean hitHead = false, hit = false;
            for (Capsule part : parts) {
                float distance = capsule(originWorld, dirWorld, part.a, part.b, part.radius + pad, best);
                if (distance < best) {
                    best = distance;
                    hitHead = part.head;
                    hit = true;
                }
            }
            // Without a hit the distance is infinite and head is false.
            return new Hit(hit ? best : Float.POSITIVE_INFINITY, hitHead);
        }
    }

    /**
     * Order matters, because capture sizes each pair by its index: 0-1 torso, 2-5 arms, 6-9 legs.
     */
    private static final String[][] BONE_PAIRS = {
            {"Bip01_Pelvis", "Bip01_Spine1"},
            {"Bip01_Spine1", "Bip01_Neck"},
            {"Bip01_L_UpperArm", "Bip01_L_Forearm"},
            {"Bip01_L_Forearm", "Bip01_L_Hand"},
            {"Bip01_R_UpperArm", "Bip01_R_Forearm"},
            {"Bip01_R_Forearm", "Bip01_R_Hand"},
            {"Bip01_L_Thigh", "Bip01_L_Calf"},
            {"Bip01_L_Calf", "Bip01_L_Foot"},
            {"Bip01_R_Thigh", "Bip01_R_Calf"},
            {"Bip01_R_Calf", "Bip01_R_Foot"}
    };

    /** Falls back to a single upright capsule when no bone could be read. */
    static Body capture(IsoZombie zombie) {
        List<Capsule> parts = new ArrayList<>();
        ModelInstance instance = zombie.getModel();
        AnimationPlayer player = instance == null ? null : instance.animPlayer;
        if (player != null && player.isReady()) {
            // z is scaled by 2.44949f here and in the fallback, so both use the same vertical
            // units.
            Matrix4f world = ViewMath.model(zombie.getX(), zombie.getY(),
                    zombie.getZ() * 2.44949f, player.getRenderedAngle());
            for (int index = 0; index < BONE_PAIRS.length; index++) {
                Vector3f bone1 = bone(player, world, BONE_PAIRS[index][0]);
                Vector3f bone2 = bone(player, world, BONE_PAIRS[index][1]);
                if (bone1 != null && bone2 != null) {
                    // Radius is 0.19 for indices 0-1, 0.085 for 2-5 and 0.11 for 6-9; a pair with
                    // a missing bone is left out.
                    float radius = index < 2 ? 0.19f : index < 6 ? 0.085f : 0.11f;
                    parts.add(new Capsule(bone1, bone2, radius, false));
                }
            }
            Vector3f head = bone(player, world, "Bip01_Head");
            if (head != null) {
                // The head capsule runs 0.12 up in z from the head bone with radius 0.13, and it
                // is the only capsule flagged as head.
                parts.add(new Capsule(head, new Vector3f(head).add(0, 0, 0.12f), 0.13f, true));
            }
        }
        if (parts.isEmpty()) {
            // The fallback spans base+0.25 to base+1.45, or only to base+0.3 when the zombie is on
            // the floor.
            float base = zombie.getZ() * 2.44949f;
            parts.add(new Capsule(new Vector3f(zombie.getX(), zombie.getY(), base + 0.25f),
                    new Vector3f(zombie.getX(), zombie.getY(), base + (zombie.isOnFloor() ? 0.3f : 1.45f)),
                    0.25f, false));
        }
        return new Body(zombie, parts);
    }

    /** World position of a named bone, or null when the skeleton lacks it. */
    static Vector3f bone(AnimationPlayer player, Matrix4f world, String name) {
        int bone = player.getSkinningBoneIndex(name, -1);
        if (bone < 0) {
            return null;
        }
        org.lwjgl.util.vector.Matrix4f local = player.getModelTransformAt(bone);
        // The translation column (m03, m13, m23) of the bone's model transform gives its
        // model-space position.
        return world.transformPosition(new Vector3f(local.m03, local.m13, local.m23));
    }

    /** Near root of ray-vs-capsule, +inf without one below {@code maxDist}. */
    static float capsule(Vector3f o, Vector3f d, Vector3f a, Vector3f b, float radius, float maxDist) {
        Vector3f axis = new Vector3f(b).sub(a);
        Vector3f oa = new Vector3f(o).sub(a);

        float axisAxis = axis.dot(axis), axisRay = axis.dot(d), axisOa = axis.dot(oa);
        float rayOa = d.dot(oa), oaOa = oa.dot(oa);

        // The end spheres cover the caps; the cylinder test below can only lower this value.
        float best = Math.min(raySphere(o, d, a, radius), raySphere(o, d, b, radius));
        // Quadratic for the infinite cylinder around the axis; like raySphere, it treats d as unit
        // length. An alpha near zero means a ray parallel to the axis, which is left to the
        // spheres.
        float alpha = axisAxis - axisRay * axisRay;
        float half = axisAxis * rayOa - axisOa * axisRay;
        float disc = half * half - alpha * (axisAxis * oaOa - axisOa * axisOa - radius * radius * axisAxis);
        if (alpha > 1e-7f && disc >= 0f) {
            float ray = (-half - (float) Math.sqrt(disc)) / alpha;
            float along = axisOa + ray * axisRay;
            // along is the hit's projection on the axis, scaled by the axis length squared. Only
            // hits strictly between the ends count here; the rest belong to the spheres.
            if (ray >= 0f && along > 0f && along < axisAxis) {
                best = Math.min(best, ray);
            }
        }
        return best <= maxDist ? best : Float.POSITIVE_INFINITY;
    }

    /** Origin inside the sphere reads 0. */
    private static float raySphere(Vector3f o, Vector3f d, Vector3f center, float radius) {
        Vector3f rel = new Vector3f(o).sub(center);
        float half = rel.dot(d);
        float c = rel.dot(rel) - radius * radius;
        if (c <= 0f) {
            return 0f;
        }
        float disc = half * half - c;
        if (disc < 0f) {
            return Float.POSITIVE_INFINITY;
        }
        // Example: origin at 0, d=(1,0,0), centre (5,0,0), radius 1 give half -5, c 24, disc 1 and
        // near 4.
        float near = -half - (float) Math.sqrt(disc);
        return near >= 0f ? near : Float.POSITIVE_INFINITY;
    }
}
