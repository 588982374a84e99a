/*
 * Computes a bone matrix palette for a skinned vehicle model instance. palette chooses a part
 * animation by id (ClosedToOpen when the part has a window, otherwise Closed), samples it at time
 * 0, and maps that skeleton onto the model's own bones by name. boneMatrix resolves global
 * transforms recursively through the parent chain. Without a part animation the player's current
 * skin transforms are copied instead, and results are cached per mesh and clip key.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

import zombie.core.skinnedmodel.animation.AnimationClip;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.model.VehicleSubModelInstance;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.VehiclePart;

final class VehicleClipPose {
  /**
   * Keyed weakly by mesh, then by clip key; the first palette computed for a key is returned on
   * every later call, so the native palette keeps the pose seen at that first call.
   */
  private static final Map<ModelMesh, Map<String, Matrix4f[]>> paletteCache = new WeakHashMap<>();

  private VehicleClipPose() {
  }

  static Matrix4f[] palette(ModelInstance instance) {
    if (instance.model.isStatic) return null;
    AnimationPlayer animPlayer = instance.animPlayer;
    if (animPlayer == null || !animPlayer.isReady())
      throw new IllegalArgumentException("Vehicle enclosure animation unavailable");
    // Target skeleton: the model tag when it is SkinningData, else the mesh's; the animation
    // player's skeleton is the source sampled below.
    SkinningData data = instance.model.tag instanceof SkinningData skinningData ?
        skinningData : instance.model.mesh.skinningData;
    if (data == null) throw new IllegalArgumentException("Vehicle enclosure skeleton unavailable");
    SkinningData source = animPlayer.getSkinningData();
    VehiclePart part = instance instanceof VehicleSubModelInstance attachment && attachment.modelInfo != null ?
        attachment.modelInfo.part : null;
    VehicleScript.Anim anim = part == null ? null : part.getAnimById(part.getWindow() != null ?
        "ClosedToOpen" : "Closed");
    // The key combines clip name and reverse flag, or is native when no part animation applies.
    String clipKey = anim == null ? "native" : anim.anim + ":" + anim.reverse;
    Map<String, Matrix4f[]> clips = paletteCache.computeIfAbsent(instance.model.mesh, ignored -> new HashMap<>());
    Matrix4f[] cached = clips.get(clipKey);
    if (cached != null) return cached;
    Matrix4f[] palette = new Matrix4f[data.numBones()];
    if (anim == null) {
      org.lwjgl.util.vector.Matrix4f[] transforms = animPlayer.getSkinTransforms(data);
      for (int bone = 0; bone < palette.length; bone++)
        palette[bone] = FirstPersonBody.matrix(transforms[bone]);
    } else {
      AnimationClip clip = source.animationClips.get(anim.anim);
      if (clip == null) throw new IllegalArgumentException("Vehicle enclosure closed animation missing: " + anim.anim);
      AnimationTrack track = AnimationTrack.alloc();
      try {
        track.startClip(clip, false, -1);
        // The track is stopped and set to time value 0 before Update(0), with the reverse flag
        // taken from the animation script.
        track.isPlaying = false;
        track.reverse = anim.reverse;
        // Bone weights from the attachment's model script decide, through getBoneWeight in
        // boneMatrix, which bones take the clip pose.
        if (instance instanceof VehicleSubModelInstance attachment &&
            !attachment.modelInfo.modelScript.boneWeights.isEmpty()) {
          track.setBoneWeights(attachment.modelInfo.modelScript.boneWeights);
          track.initBoneWeights(source);
        }
        track.setCurrentTimeValue(0);
        track.Update(0);
        Matrix4f[] current = new Matrix4f[source.numBones()];
        for (int bone = 0; bone < current.length; bone++) boneMatrix(bone, source, track, animPlayer, current);
        for (Map.Entry<String, Integer> entry : data.boneIndices.entrySet()) {
          int target = entry.getValue();
          Integer sourceBone = source.boneIndices.get(entry.getKey());
          // Target bones are matched to source bones by name; a match gets the source global
          // matrix times the target bone offset, an unmatched name gets identity.
          palette[target] = sourceBone == null ? new Matrix4f() :
              new Matrix4f(current[sourceBone]).mul(FirstPersonBody.matrix(data.boneOffset.get(target)));
        }
      } finally {
        // The pooled track is released even when sampling throws.
        track.release();
      }
    }
    // Bone indices absent from boneIndices default to identity, so callers never see null entries.
    for (int bone = 0; bone < palette.length; bone++) if (palette[bone] == null) palette[bone] = new Matrix4f();
    clips.put(clipKey, palette);
    return palette;
  }

  /**
   * Returns the memoised global matrix of a bone in data's skeleton, resolving parents first;
   * cache must be sized to that skeleton's bone count and start empty.
   */
  private static Matrix4f boneMatrix(int bone, SkinningData data, AnimationTrack track, AnimationPlayer player,
      Matrix4f[] cache) {
    if (cache[bone] != null) return cache[bone];
    int parent = data.getParentBoneIdx(bone);
    Matrix4f local;
    // Bones the track weights take its local transform; the rest rebuild a parent-relative
    // transform from the player's current model transforms as inverse(parent) * bone.
    if (track.getBoneWeight(bone) > 0) {
      org.lwjgl.util.vector.Matrix4f animated = new org.lwjgl.util.vector.Matrix4f();
      AnimationPlayer.getUnweightedBoneTransform(track, bone, animated);
      local = FirstPersonBody.matrix(animated);
    } else {
      local = FirstPersonBody.matrix(player.getModelTransformAt(bone));
      if (parent >= 0) local = FirstPersonBody.matrix(player.getModelTransformAt(parent))
          .invert().mul(local);
    }
    // A root uses its local matrix directly; a child multiplies onto its parent's global matrix.
    Matrix4f global = parent < 0 ? local :
        new Matrix4f(boneMatrix(parent, data, track, player, cache)).mul(local);
    return cache[bone] = global;
  }

}
