/*
 * Pushes one frame's air, fog, room and sky state into a shader program as uniforms, and binds the
 * exterior field texture. Callers fill a mutable Binding and a Lighting.State and pass both to
 * upload. upload first makes the program current, because every glUniform call targets the current
 * program. Colour uniforms go through setLinearUniform. The four horizon colours come from the
 * state's atmosphere table at the row nearest zero view height, or from the flat sky colour when
 * there is no table.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/** Supplies sky-air state to stage shaders through shared uniforms. */
final class AtmosphereUniforms {
  /**
   * Mutable settings for one upload; width and height default to 1 and the texture unit to 3.
   * weather must be set before upload, because it is dereferenced unconditionally.
   */
  static final class Binding {
    WorldAtmosphere.Weather weather;
    float x, y, z, wet;
    boolean enabled, overhead, volume, indoor, linear, analyticRooms, clearFar;
    float roomX, roomY, roomZ;
    int roomWidth, roomHeight, roomLevels;
    int width = 1, height = 1, atlasHeight, atlasBase;
    int texture, unit = 3;
    Enclosure.Bounds shelter;
    RenderQuality.Fog fog = RenderQuality.DEFAULT.fog();
  }

  static void upload(int program, Lighting.State state, Binding binding) {
    GL20.glUseProgram(program);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airTopDown"), binding.overhead ? 1 : 0);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airSolarTransmission"),
        WorldAtmosphere.solarTransmission(binding.weather.weather(), binding.weather.cloud(), state.sun().z));
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airEnabled"), binding.enabled ? 1 : 0);
    // The volume, clear-far and analytic-room flags reach the shader only while air is enabled.
    // airIndoorEye depends on volume and indoor instead.
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airVolumeEnabled"), binding.enabled && binding.volume ? 1 : 0);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airClearFar"), binding.enabled && binding.clearFar ? 1 : 0);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airClearExtinction"), 0.000125f);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airAnalyticRooms"), binding.enabled && binding.analyticRooms ? 1 : 0);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airIndoorEye"), binding.volume && binding.indoor ? 1 : 0);
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "airRoomOrigin"), binding.roomX, binding.roomY, binding.roomZ);
    GL20.glUniform3i(GL20.glGetUniformLocation(program, "airRoomSize"),
        binding.roomWidth, binding.roomHeight, binding.roomLevels);
    // Shelter bounds are uploaded only when a shelter exists. Otherwise the program keeps whatever
    // bounds it last received, since uniform values persist in a program object until changed.
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airTraceBounds"),
        binding.shelter != null && (binding.analyticRooms || ScenarioRendering.fogViewBounds()) ? 1 : 0);
    if (binding.shelter != null) {
      GL20.glUniform3i(GL20.glGetUniformLocation(program, "airShelterMin"),
          binding.shelter.x0(), binding.shelter.y0(), binding.shelter.z0());
      GL20.glUniform3i(GL20.glGetUniformLocation(program, "airShelterMax"),
          binding.shelter.x1(), binding.shelter.y1(), binding.shelter.z1());
    }
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airLinearOutput"), binding.linear ? 1 : 0);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "wetGround"), binding.wet);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "exteriorField"), binding.unit);
    GL20.glUniform3f(GL20.glGetUniformLocation(program, "airEye"), binding.x, binding.y, binding.z);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airExtinction"), binding.weather.extinction());
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airWeather"), binding.weather.weather());
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airCloud"), binding.weather.cloud());
    // A null tint sends a zero fog colour and clears airNativeTint.
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airNativeTint"), binding.weather.tint() != null ? 1 : 0);
    Vector3f tint = binding.weather.tint();
    setLinearUniform(program, "airFogColor",
        tint == null ? 0f : tint.x, tint == null ? 0f : tint.y, tint == null ? 0f : tint.z);
    GL20.glUniform2f(GL20.glGetUniformLocation(program, "airViewport"), binding.width, binding.height);
    // The atlas width is fixed at 1024 texels; only its height varies.
    GL20.glUniform2i(GL20.glGetUniformLocation(program, "airAtlasSize"), 1024, binding.atlasHeight);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "airAtlasBase"), binding.atlasBase);
    GL20.glUniform3i(GL20.glGetUniformLocation(program, "airVolumeGrid"),
        binding.fog.width(), binding.fog.height(), binding.fog.slices());
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "airVolumeStep"), binding.fog.step());
    Lighting.vector(program, "airSun", state.sun());
    setLinearUniform(program, "airSkyColor", state.sky().x, state.sky().y, state.sky().z);
    Lighting.vector(program, "airDirectColor", state.direct());
    Lighting.vector(program, "airLightDirection", state.direction());

    // Four horizon colours, sampled from the atmosphere table when one is available.
    var atmosphere = state.atmosphere();
    for (int direction = 0; direction < 4; direction++) {
      float red = state.sky().x, green = state.sky().y, blue = state.sky().z;
      if (atmosphere != null) {
        // Table columns measure azimuth from the sun. Each of the four directions (0, π, π/2,
        // -π/2) is therefore shifted by the sun's azimuth, atan2(sun.y, sun.x).
        double target = (direction == 0 ? 0.0 : direction == 1 ? Math.PI : direction == 2 ? Math.PI / 2.0 :
            -Math.PI / 2.0) - Math.atan2(state.sun().y, state.sun().x);
        // floorMod wraps negative angles. For direction 0 with the sun at azimuth π/2, the target
        // is -π/2, which gives -24 and wraps to column 72.
        int column = Math.floorMod((int) Math.floor(target / (Math.PI * 2.0) * Atmosphere.WIDTH),
            Atmosphere.WIDTH);
        // Row whose view height is zero.
        int index = (Math.round(0.05f / 1.05f * (Atmosphere.HEIGHT - 1)) * Atmosphere.WIDTH + column) * 3;
        red = atmosphere.pixels()[index]; green = atmosphere.pixels()[index + 1]; blue = atmosphere.pixels()[index + 2];
      }
      setLinearUniform(program, "airHorizon[" + direction + "]", red, green, blue);
    }
    // The texture is bound only when the volume or analytic-room path is on. The previously active
    // unit is restored afterwards, so the caller's texture-unit selection is unchanged.
    if (binding.volume || binding.analyticRooms) {
      int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + binding.unit);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, binding.texture);
      GL13.glActiveTexture(previous);
    }
  }

  /**
   * Sends an RGB triple, with each component passed through WorldAtmosphere.linear.
   */
  private static void setLinearUniform(int program, String name, float red, float green, float blue) {
    GL20.glUniform3f(GL20.glGetUniformLocation(program, name),
        WorldAtmosphere.linear(red), WorldAtmosphere.linear(green), WorldAtmosphere.linear(blue));
  }

  private AtmosphereUniforms() {}
}
