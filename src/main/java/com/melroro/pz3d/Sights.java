/*
 * Finds a weapon model's sight and muzzle points from its attachments and forces both onto one
 * height and one side offset, so the line from sight to muzzle runs along local y only. The height
 * is a per-mesh override or else the scope's z; up picks its sign from that height.
 */
package com.melroro.pz3d;

import java.util.Locale;

import org.joml.Vector3f;

import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.scripting.objects.ModelAttachment;

/** Sight references for first-person weapon models. */
final class Sights {
  /** Returns the sight and muzzle points in the weapon model's local space. */
  static Vector3f[] local(ModelInstance modelInstance) {
    ModelAttachment muzzle = modelInstance.getAttachmentById("muzzle");
    ModelAttachment scope = modelInstance.getAttachmentById("scope");
    // Without attachments, the muzzle defaults to 0.4 along y and the sight to x 0, y 0 at the
    // muzzle's height.
    Vector3f tip = muzzle == null ? new Vector3f(0, .4f, 0) : new Vector3f(muzzle.getOffset());
    Vector3f sight = scope == null ? new Vector3f(0, 0, tip.z) : new Vector3f(scope.getOffset());
    String modelName = modelInstance.modelScript == null
        ? "" : String.valueOf(modelInstance.modelScript.getMeshName()).toLowerCase(Locale.ROOT);
    float sightHeight = height(modelName, sight.z);
    tip.z = sightHeight;
    sight.z = sightHeight;
    // The muzzle takes the sight's side offset.
    tip.x = sight.x;
    return new Vector3f[] {sight, tip};
  }

  /**
   * The first substring match wins; a null model script gives "", which matches nothing and so
   * falls back to the attachment height.
   */
  static float height(String modelName, float attachment) {
    if (modelName.contains("m9_pistol")) return -0.039064f;
    if (modelName.contains("1911_pistol")) return -0.034198f;
    if (modelName.contains("d_e_pistol")) return -0.039153f;
    if (modelName.contains("m36_revolver")) return -0.036527f;
    if (modelName.contains("m625_revolver")) return -0.042130f;
    if (modelName.contains("magnum_revolver")) return -0.038632f;
    if (modelName.contains("pumpaction_shotgun")) return 0.037153f;
    if (modelName.contains("msr788_rifle")) return 0.044488f;
    return attachment;
  }

  static Vector3f up(ModelInstance modelInstance) {
    ModelAttachment tip = modelInstance.getAttachmentById("muzzle");
    Vector3f[] points = local(modelInstance);
    // Returns -z when the forced height lies below the raw muzzle z (0 when there is no muzzle),
    // otherwise +z.
    return new Vector3f(0, 0, points[1].z < (tip == null ? 0 : tip.getOffset().z) ? -1 : 1);
  }
}
