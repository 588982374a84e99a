/*
 * Caches uniform locations for a shader program, one per Slot, where each slot's name is the
 * uniform's name in the shader. Instances are tied to ShaderPrograms.generation(): prepare()
 * reuses a caller's instance only for the same program and generation, and shared() keeps one per
 * program, dropping all of them once the generation changes.
 */
package com.melroro.pz3d;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

final class DrawUniforms {
  enum Slot {
    VIEW_PROJECTION("viewProjection"), EYE("eye"), OBJECT_TINT("objectTint"),
    TEX("tex"), AUTHOR_SELECTED("authorSelected"), TEXTURED("textured"),
    OPAQUE_MODEL_DEPTH("opaqueModelDepth"), STREAM_FADE("streamFadeEnabled"),
    MESH_ORIGIN("meshOrigin"), TARGET_MASK("targetMask"), TOP_DOWN_PLAYER("topDownPlayer"),
    BODY_FADE("bodyFade"), FIRST_PERSON_BODY("firstPersonBody"),
    FIRST_PERSON_BACKFACES("firstPersonBackfaces"), ARMS_ONLY("armsOnly"),
    WINDOW_ARMS("vehicleWindowArms"), ARM_BONES("armBones"), LIMB_BONES("limbBones"),
    HEAD_BONES("headBones"), WORLD("world"), ATTACHMENT("attachment"),
    PALETTE("MatrixPalette"), TINT("tint"), VIEW_MODEL_SCALE("viewModelScale"),
    VIEW_MODEL_WEIGHT("viewModelWeight"), VIEW_MODEL_BONES("viewModelBones"),
    WARP_SHAPE("warpShape"), WARP_FRAME("warpFrame"), STREAM_AGES("streamAges"),
    STREAM_TIME("streamTime"), STREAM_ORIGIN("streamOrigin"),
    ROAD_ORIGIN("roadWorldOrigin"), VIEWPORT("viewportSize"),
    LAMP_ACTOR_DEPTH("lampActorDepth");

    final String name;

    Slot(String name) {
      this.name = name;
    }
  }

  private static final Slot[] SLOTS = Slot.values();
  private static final Map<Integer, DrawUniforms> SHARED = new HashMap<>();
  private static long sharedGeneration = -1;
  private final int program;
  private final long generation;
  private final int[] locations = new int[SLOTS.length];

  private DrawUniforms(int program) {
    this.program = program;
    generation = ShaderPrograms.generation();
    for (var slot : SLOTS)
      locations[slot.ordinal()] = program == 0 ? -1 : GL20.glGetUniformLocation(program, slot.name);
  }

  static DrawUniforms prepare(DrawUniforms uniforms, int program) {
    // Any change of program or generation builds a fresh instance, which queries every slot again.
    return uniforms == null || uniforms.program != program || uniforms.generation != ShaderPrograms.generation()
        ? new DrawUniforms(program) : uniforms;
  }

  /** Cached locations per program, cleared whenever the shader programs are regenerated. */
  static DrawUniforms shared(int program) {
    long generation = ShaderPrograms.generation();
    if (sharedGeneration != generation) {
      SHARED.clear();
      sharedGeneration = generation;
    }
    return SHARED.computeIfAbsent(program, DrawUniforms::new);
  }

  int at(Slot slot) {
    // Cached locations are used only while ScenarioRendering.preparedDrawUniforms() is true;
    // otherwise each call looks the uniform up by name.
    return ScenarioRendering.preparedDrawUniforms()
        ? locations[slot.ordinal()] : GL20.glGetUniformLocation(program, slot.name);
  }
}
