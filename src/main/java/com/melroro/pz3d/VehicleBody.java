/*
 * Keeps per-character pose state for characters seated in vehicles, in weak maps so entries vanish
 * along with the character. While the character is seated but not in an aim-related state, update
 * records a fully blended seated idle pose as a rest pose. While active, update builds a Pose from
 * seated bones, live bones and an upper matrix that pins the live pelvis onto the seated pelvis.
 * palette writes that Pose into a PoseData matrix palette, and pose and head read it only while
 * the character is still active.
 */
package com.melroro.pz3d;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.animation.AnimationClip;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.SkinningData;

/**
 * Builds a pose for characters seated in vehicles: bones under the spine follow
 * the live animation through the upper matrix, the rest keep the seated idle pose.
 */
final class VehicleBody {
    /**
     * A captured seated pose, reused by seatedBones only while the skin, the vehicle object and
     * the seat index all still match.
     */
    private record Rest(SkinningData skin, WeakReference<Object> vehicle, int seat, org.joml.Matrix4f[] bones) {}
    private static final WeakHashMap<IsoGameCharacter, Pose> poses = new WeakHashMap<>();
    private static final WeakHashMap<IsoGameCharacter, Rest> rests = new WeakHashMap<>();
    /**
     * For each skin, holds a paused driver track at index 0 and a passenger track at index 1,
     * allocated once and released in clear.
     */
    private static final WeakHashMap<SkinningData, AnimationTrack[]> trackCache = new WeakHashMap<>();
    /**
     * Filled by boneTransform and converted to a JOML matrix straight after, so no result keeps a
     * reference to it.
     */
    private static final org.lwjgl.util.vector.Matrix4f scratchMatrix = new org.lwjgl.util.vector.Matrix4f();

    record Pose(SkinningData skin, org.joml.Matrix4f[] seated, org.joml.Matrix4f[] live, org.joml.Matrix4f upper) {}

    static Pose pose(IsoGameCharacter character) {
        // Checking active first keeps a Pose left over from an earlier aiming frame from being
        // returned.
        return active(character) ? poses.get(character) : null;
    }

    static boolean active(IsoGameCharacter character) {
        if (character == null || !character.isSeatedInVehicle()) return false;
        String state = character.getActionStateName();
        // A null state becomes the empty string, which is not in the set, so the character counts
        // as inactive.
        if (!Set.of("idle", "aim", "ranged", "actions", "shove").contains(state == null ? "" : state))
            return false;
        // In plain idle without aiming, the state counts only when some track with "Aim" in its
        // clip name still has more than 0.01 blend weight, for example while an aim animation
        // blends out.
        if (!character.isAiming() && "idle".equals(state)) {
            ModelInstance model = character.getModel();
            if (model == null || model.animPlayer == null) return false;
            for (AnimationTrack track : model.animPlayer.getMultiTrack().getTracks())
                if (track.getClip() != null && track.getBlendWeight() > 0.01f
                    && track.getClip().name.contains("Aim")) return true;
            return false;
        }
        return true;
    }

    static Pose update(IsoGameCharacter character, org.joml.Matrix4f rootTransform) {
        // Leaving the vehicle drops both the active pose and the captured rest pose.
        if (character == null || !character.isSeatedInVehicle()) {
            poses.remove(character);
            rests.remove(character);
            return null;
        }
        ModelInstance model = character.getModel();
        AnimationPlayer player = model == null ? null : model.animPlayer;
        // An unready player returns null without discarding any stored state.
        if (player == null || !player.isReady()) return null;
        SkinningData skin = player.getSkinningData();
        int spine = player.getSkinningBoneIndex("Bip01_Pelvis", -1);
        if (spine < 0) return null;
        int seat = character.getVehicle().getSeat(character);
        if (!active(character)) {
            poses.remove(character);
            // Only a seated idle clip blended above 0.99 is captured, so a rest pose is never
            // taken mid-transition.
            if ("idle".equals(character.getActionStateName())) {
                boolean seated = false;
                for (AnimationTrack track : player.getMultiTrack().getTracks())
                    if (track.getClip() != null && track.getBlendWeight() > 0.99f
                        && (track.getClip().name.equals("Bob_IdleDriving")
                        || track.getClip().name.equals("Bob_IdlePassenger"))) {
                        seated = true;
                        break;
                    }
                if (!seated) return null;
                org.joml.Matrix4f[] bones = new org.joml.Matrix4f[skin.skeletonHierarchy.size()];
                for (int i = 0; i < bones.length; ++i)
                    bones[i] = FirstPersonBody.matrix(player.getModelTransformAt(i));
                rests.put(character, new Rest(skin, new WeakReference<>(character.getVehicle()), seat, bones));
            }
            return null;
        }
        org.joml.Matrix4f[] seated = seatedBones(character, player);
        if (seated == null) return null;
        // The vertical aim angle is in degrees; when the character is not aiming there is no
        // pitch.
        float pitch = character.isAiming()
            ? (float)Math.toRadians(character.getTargetVerticalAimAngle()) : 0f;
        zombie.iso.Vector2 forward = character.getForwardDirection();
        // The axis (forward.y, -forward.x, 0) lies in the ground plane at right angles to the
        // facing, so the pitch tilts the body up or down along the aim.
        org.joml.Matrix4f pitched = new org.joml.Matrix4f()
            .rotate(pitch, forward.y, -forward.x, 0f)
            .mul(ViewMath.model(0f, 0f, 0f, player.getRenderedAngle()));
        // Undoing only the rotation part of the root transform leaves the upper matrix in model
        // space, where palette applies it.
        org.joml.Matrix4f corrected = new org.joml.Matrix4f(rootTransform)
            .setTranslation(0f, 0f, 0f).invert().mul(pitched);
        org.joml.Matrix4f[] live = new org.joml.Matrix4f[skin.skeletonHierarchy.size()];
        for (int i = 0; i < live.length; ++i)
            live[i] = FirstPersonBody.matrix(player.getModelTransformAt(i));
        Vector3f livePivot = live[spine].getTranslation(new Vector3f());
        // The Bip01_Pelvis bone serves as the pivot on both the seated and the live side.
        Pose pose = new Pose(skin, seated, live, anchor(corrected,
            seated[spine].getTranslation(new Vector3f()), livePivot));
        poses.put(character, pose);
        return pose;
    }

    private static org.joml.Matrix4f[] seatedBones(IsoGameCharacter character, AnimationPlayer player) {
        SkinningData skin = player.getSkinningData();
        Rest rest = rests.get(character);
        // A rest pose captured in this same vehicle, seat and skin takes priority over sampling
        // the idle clip.
        if (rest != null && rest.skin == skin && rest.vehicle.get() == character.getVehicle()
            && rest.seat == character.getVehicle().getSeat(character)) return rest.bones;
        AnimationTrack[] pair = trackCache.computeIfAbsent(skin, ignored -> new AnimationTrack[2]);
        int index = character.getVehicle().isDriver(character) ? 0 : 1;
        AnimationTrack track = pair[index];
        if (track == null) {
            AnimationClip clip = skin.animationClips.get(index == 0 ? "Bob_IdleDriving" : "Bob_IdlePassenger");
            // If the skin lacks the seated idle clip, no seated bones exist and callers get null.
            if (clip == null) return null;
            track = AnimationTrack.alloc();
            // The track is held still and only sampled at its first frame.
            track.startClip(clip, true, -1f);
            track.isPlaying = false;
            pair[index] = track;
        }
        // Rewinding to zero and updating with no elapsed time samples the first frame again on
        // every call.
        track.setCurrentTimeValue(0f);
        track.Update(0f);
        // The array starts empty so that boneTransform computes each entry exactly once.
        org.joml.Matrix4f[] bones = new org.joml.Matrix4f[skin.skeletonHierarchy.size()];
        for (int i = 0; i < bones.length; ++i)
            boneTransform(i, skin, track, bones);
        return bones;
    }

    static Vector3f seatedHead(IsoGameCharacter character, org.joml.Matrix4f rootTransform) {
        ModelInstance model = character.getModel();
        AnimationPlayer player = model == null ? null : model.animPlayer;
        if (player == null || !player.isReady()) return null;
        int head = player.getSkinningBoneIndex("Bip01_Head", -1);
        if (head < 0) return null;
        org.joml.Matrix4f[] seated = seatedBones(character, player);
        // Maps the seated head bone's position through the root transform.
        return seated == null ? null : rootTransform.transformPosition(
            seated[head].getTranslation(new Vector3f()));
    }

    static org.joml.Matrix4f anchor(org.joml.Matrix4f renderTransform,
        Vector3f rigidPivot, Vector3f livePivot) {
        // Points are first shifted so livePivot sits at the origin, then rotated by
        // renderTransform, which leaves the origin fixed, and finally moved to rigidPivot. So the
        // live pivot always lands exactly on the rigid one.
        return new org.joml.Matrix4f().translation(rigidPivot)
            .mul(renderTransform).translate(-livePivot.x, -livePivot.y, -livePivot.z);
    }

    private static org.joml.Matrix4f boneTransform(int index, SkinningData skin,
        AnimationTrack track, org.joml.Matrix4f[] cache) {
        // Memoised, so a parent shared by many children is composed only once.
        if (cache[index] != null) return cache[index];
        AnimationPlayer.getUnweightedBoneTransform(track, index, scratchMatrix);
        org.joml.Matrix4f local = FirstPersonBody.matrix(scratchMatrix);
        int parent = skin.getParentBoneIdx(index);
        // A bone's model transform is its parent's model transform times its local one, and a
        // negative parent marks a root. The product goes into a new matrix so the cached parent
        // stays unchanged.
        cache[index] = parent < 0 ? local
            : boneTransform(parent, skin, track, cache).mul(local, new org.joml.Matrix4f());
        return cache[index];
    }

    static boolean upper(SkinningData skin, String bone) {
        if (bone == null) return false;
        int spine = skin.boneIndices.getOrDefault("Bip01_Spine", -1);
        int current = skin.boneIndices.getOrDefault(bone, -1);
        // Walks up the parent chain looking for Bip01_Spine. The depth bound and the self-parent
        // check stop a cyclic hierarchy from looping. A missing Bip01_Spine yields -1, which no
        // bone index matches.
        for (int depth = 0; current >= 0 && depth < skin.skeletonHierarchy.size(); ++depth) {
            if (current == spine) return true;
            int parent = skin.getParentBoneIdx(current);
            if (parent == current) return false;
            current = parent;
        }
        return false;
    }

    static Vector3f head(IsoGameCharacter character, org.joml.Matrix4f rootTransform) {
        Pose pose = pose(character);
        if (pose == null) return null;
        int index = pose.skin.boneIndices.getOrDefault("Bip01_Head", -1);
        if (index < 0) return null;
        // Applies the upper matrix to the live head transform, the same mapping palette gives
        // bones under the spine.
        Vector3f skinned = pose.upper.transformPosition(
            FirstPersonBody.matrix(character.getModel().animPlayer.getModelTransformAt(index))
                .getTranslation(new Vector3f()));
        return rootTransform.transformPosition(skinned);
    }

    static void palette(PoseData data, Pose pose) {
        if (data.matrixPalette == null) return;
        // Bones are matched by name, so the owner skin may order its bones differently from the
        // pose's skin.
        SkinningData owner = data.model.tag instanceof SkinningData source ? source : data.model.mesh.skinningData;
        if (owner == null) return;
        for (var bone : owner.boneIndices.entrySet()) {
            int index = bone.getValue();
            // Each bone takes 16 floats starting at index * 16. Index 5 needs floats 80 to 95, so
            // a palette whose limit is under 96 skips it.
            if (index < 0 || index * 16 + 16 > data.matrixPalette.limit()) continue;
            int source = pose.skin.boneIndices.getOrDefault(bone.getKey(), -1);
            if (source < 0 || source >= pose.seated.length) continue;
            boolean upper = upper(pose.skin, bone.getKey());
            // The skinning matrix is the bone's model transform times the owner's bone offset.
            // Bones under Bip01_Spine use the live transform moved by the upper matrix; all other
            // bones use the seated one.
            org.joml.Matrix4f matrix = new org.joml.Matrix4f(upper
                ? pose.live[source] : pose.seated[source])
                .mul(FirstPersonBody.matrix(owner.boneOffset.get(index)));
            if (upper) pose.upper.mul(matrix, matrix);
            matrix.transpose().get(index * 16, data.matrixPalette);
        }
    }

    static void clear() {
        poses.clear();
        rests.clear();
        // The tracks came from AnimationTrack.alloc, so each is released before the cache forgets
        // it.
        for (AnimationTrack[] pair : trackCache.values())
            for (AnimationTrack track : pair)
                if (track != null) track.release();
        trackCache.clear();
    }

    private VehicleBody() {}
}
