/*
 * Builds per-skeleton bone masks that decide which bones of a SkinningData count as head, arms or
 * view-model body. Each mask is an array of 60 floats indexed by bone index. The view-model mask
 * first names each slot from boneIndices. It then climbs skeletonHierarchy from each bone until a
 * named rule decides the weight, so unnamed bones inherit from their nearest decided ancestor.
 * Masks are cached per SkinningData in weak maps, while a null skeleton gets a fresh all-zero
 * array that is not cached.
 */
package com.melroro.pz3d;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import zombie.core.skinnedmodel.model.SkinningData;

final class BodyRig {
    /**
     * Weak keys let a cached mask drop out once its SkinningData is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<SkinningData, float[]> headWeightCache = new WeakHashMap<>();
    private static final WeakHashMap<SkinningData, float[]> armWeightCache = new WeakHashMap<>();
    private static final WeakHashMap<SkinningData, float[]> viewModelWeightCache = new WeakHashMap<>();

    static float[] viewModelWeights(SkinningData skins) {
        if (skins == null) return new float[60];
        return viewModelWeightCache.computeIfAbsent(skins, s -> {
            // Slots with no bone name stay null, and bones with indices outside 0..59 are skipped.
            var names = new String[60];
            for (var e : s.boneIndices.entrySet())
                if (e.getValue() >= 0 && e.getValue() < names.length) names[e.getValue()] = e.getKey();
            var out = new float[60];
            for (int i = 0; i < out.length; i++) out[i] = boneWeight(s, names, i);
            return out;
        });
    }

    /**
     * The rules apply in order. Bip01_Spine gives 0.5. Upper spine, neck, head, props, clavicles,
     * upper arms and forearm, hand or finger bones give 1. Root, pelvis and FirstPersonBody.leg
     * bones give 0. Any other bone moves to its parent. A bone named Bip01_L_Finger0 returns 1 at
     * once, while an unnamed bone whose parent is Bip01_Head returns 1 on the second pass.
     */
    private static float boneWeight(SkinningData s, String[] names, int bone) {
        // The walk is capped at 60 steps, so a looping parent chain still ends with 0.
        for (int i = 0; bone >= 0 && bone < names.length && i < names.length; i++) {
            var name = names[bone];
            if ("Bip01_Spine".equals(name)) return 0.5f;
            if ("Bip01_Spine1".equals(name) || "Bip01_Neck".equals(name) || "Bip01_Head".equals(name)
                    || "Bip01_Prop1".equals(name) || "Bip01_Prop2".equals(name)
                    || name != null && (name.contains("_Clavicle") || name.contains("_UpperArm") || forearm(name)))
                return 1;
            if ("Bip01".equals(name) || "Bip01_Pelvis".equals(name) || FirstPersonBody.leg(name)) return 0;
            if (s.skeletonHierarchy == null || bone >= s.skeletonHierarchy.size()) return 0;
            int next = s.skeletonHierarchy.get(bone);
            // A bone that is its own parent is a root that no rule matched, so it gets 0.
            if (next == bone) return 0;
            bone = next;
        }
        return 0;
    }

    static float viewModelAttachmentWeight(SkinningData skins, String name, boolean charwear, float fallback) {
        // Character wear and hand or prop attachments take full weight without consulting the
        // skeleton.
        if (charwear || handAttachment(name)) return 1;
        int bone = skins != null && name != null ? skins.boneIndices.getOrDefault(name, -1) : -1;
        // Unknown names map to -1, and those or indices past the mask return the caller's
        // fallback.
        return bone >= 0 && bone < 60 ? viewModelWeights(skins)[bone] : fallback;
    }

    /** The limb mask with the upper arms added. */
    static float[] windowArms(SkinningData skins) {
        if (skins == null) return new float[60];
        return armWeightCache.computeIfAbsent(skins, s -> {
            var out = limbs(s);
            for (var e : s.boneIndices.entrySet())
                if (e.getValue() >= 0 && e.getValue() < 60 && e.getKey().contains("_UpperArm")) out[e.getValue()] = 1;
            return out;
        });
    }

    static boolean headAttachment(SkinningData skins, String name) {
        if ("Bip01_Head".equals(name)) return true;
        return skins != null && name != null && isUnderHead(skins, skins.boneIndices.getOrDefault(name, -1));
    }

    /**
     * Climbs parents from bone for at most 60 steps and is true only if the head bone is reached.
     * A negative index, a missing hierarchy or a self-parented root ends the walk with false.
     */
    private static boolean isUnderHead(SkinningData s, int bone) {
        int head = s.boneIndices.getOrDefault("Bip01_Head", -1);
        if (head < 0) return false;
        for (int i = 0; bone >= 0 && i < 60; i++) {
            if (bone == head) return true;
            if (s.skeletonHierarchy == null || bone >= s.skeletonHierarchy.size()) return false;
            int next = s.skeletonHierarchy.get(bone);
            if (next == bone) return false;
            bone = next;
        }
        return false;
    }

    /**
     * Sets 1 for the head bone and for every bone whose parent chain reaches it.
     */
    static float[] heads(SkinningData skins) {
        if (skins == null) return new float[60];
        return headWeightCache.computeIfAbsent(skins, s -> {
            var out = new float[60];
            for (var e : s.boneIndices.entrySet()) {
                int bone = e.getValue();
                if (bone >= 0 && bone < 60 && isUnderHead(s, bone)) out[bone] = 1;
            }
            return out;
        });
    }

    static boolean forearm(String name) {
        return name != null && (name.contains("_Forearm") || name.contains("_Hand") || name.contains("_Finger"));
    }

    static boolean handAttachment(String name) {
        return forearm(name) || "Bip01_Prop1".equals(name) || "Bip01_Prop2".equals(name);
    }

    /**
     * Not cached: each call allocates a new array.
     */
    static float[] limbs(SkinningData skins) {
        var out = new float[60];
        if (skins == null) return out;
        for (var e : skins.boneIndices.entrySet())
            if (e.getValue() >= 0 && e.getValue() < out.length) out[e.getValue()] = forearm(e.getKey()) ? 1 : 0;
        return out;
    }

    /** Same mask as limbs: forearms, hands and fingers only. */
    static float[] seatedView(SkinningData skins) {
        return limbs(skins);
    }
}
