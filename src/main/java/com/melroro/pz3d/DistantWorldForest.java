/*
 * Turns the tree sites of loaded cells into instanced mesh pages and computes a canopy colour from
 * a nine-value grove table and the current lighting. It also lazily builds the shader programs and
 * texture arrays that draw distant trees. Two atlases share one code path: individual trees use
 * the full shaders, and groves use the coarse rewrite. Each static entry point returns a program
 * that is already in use, with its textures bound and its seasonal uniforms set, so callers can
 * draw right after the call. reset frees every GL object, and the next call rebuilds them.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL13.GL_TEXTURE1;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_2D_ARRAY;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.joml.Vector3f;

final class DistantWorldForest {
 /**
  * Matches only the three exact forest layer names; the comparison is case-sensitive, and a null
  * name throws.
  */
 static boolean known(String name) {
  return name.equals("distant_forest_cards") || name.equals("distant_forest_clusters") || name.equals("distant_forest_canopy");
 }

 /**
  * Every forest layer maps to layer 1, whatever name is passed.
  */
 static int layer(String ignored) {
  return 1;
 }

 /**
  * Mixes both coordinates into one 64-bit value through xor-shift-multiply rounds, so neighbouring
  * sites get unrelated bits. The same x and y always give the same hash, which keeps tree
  * variation stable across rebuilds. y is masked to 32 bits so that a negative y cannot overwrite
  * x in the upper half.
  */
 static long hash(int x, int y) {
  long seed = ((long)x << 32) ^ ((long)y & 0xffffffffL) ^ 0x9e3779b97f4a7c15L;
  seed = (seed ^ (seed >>> 30)) * 0xbf58476d1ce4e5b9L;
  seed = (seed ^ (seed >>> 27)) * 0x94d049bb133111ebL;
  return seed ^ (seed >>> 31);
 }

 /**
  * Emits one instance for each non-null tree site in every cell, in the map's iteration order.
  * finish must run before pages is read, and the returned copy is immutable.
  */
 static List<DistantWorld.Page> build(Map<Long, DistantWorld.Cell> cells, DistantWorld.MeshBudget budget) throws IOException {
  DistantWorld.FloatBuilder forest = new DistantWorld.FloatBuilder(budget, 1);
  for (DistantWorld.Cell cell : cells.values()) {
   if (cell.sites == null) continue;
   for (DistantWorld.TreeSite tree : cell.sites) {
    if (tree == null) continue;
    long hash = hash(tree.x(), tree.y());
    // The low 8 bits pick a brightness from 0.88 to 1.10. For example, byte 128 gives 0.88 +
    // 128/255 * 0.22 ≈ 0.99, which is used for all three colour channels.
    float tone = 0.88f + (hash & 255L) / 255f * 0.22f;
    // Adding 0.5 centres the site in its grid square. Bits 8 to 23 give a rotation in 0..2π, and
    // the unsigned shift keeps (hash >>> 24) % 3 in 0..2 for the variant.
    forest.add(tree.x() + 0.5f, tree.y() + 0.5f, tree.z() * 2.44949f, tree.height(), (hash >>> 8 & 0xffff)
     / 65535f * (float)(Math.PI * 2), (hash >>> 24) % 3L, tone, tone, tone);
   }
  }
  forest.finish();
  return List.copyOf(forest.pages);
 }

 /**
  * Holds nine values read once: indices 0-2 weight ambient light, 3-5 are low-sun weights and 6-8
  * are high-sun weights, one per colour channel.
  */
 private static float groveAverage[];

 static Vector3f canopy(Lighting.State lighting) throws IOException {
  if (groveAverage == null) {
   float loaded[] = new float[9];
   // Locale.ROOT makes decimal points parse the same under any system locale. The array is stored
   // only after all nine reads succeed, so a failed read leaves the cache null and the next call
   // retries.
   try (Scanner in = new Scanner(DistantWorld.resource("grove-average.txt")).useLocale(Locale.ROOT)) {
    for (int i = 0; i < 9; i++) loaded[i] = in.nextFloat();
   }
   groveAverage = loaded;
  }
  Vector3f result = new Vector3f();
  // Each channel sums three contributions: ambient, primary sun and secondary sun. Each sun is
  // weighted by canopyBlend of its own direction's z.
  for (int i = 0; i < 3; i++) result.setComponent(i, groveAverage[i] * lighting.ambient().get(i)
   + canopyBlend(i, lighting.direction().z) * lighting.direct().get(i)
   + canopyBlend(i, lighting.secondaryDirection().z) * lighting.secondaryDirect().get(i));
  return result;
 }

 private static float canopyBlend(int channel, float zenith) {
  // highSun ramps from 0 at zenith 0.4226183 to 1 at zenith 1.0. At zenith 0.7113 it is 0.5, so
  // low and high weights mix evenly, and the final factor is 1. At zenith 0.2113, highSun is 0 and
  // the factor halves the low weight; at zero or below, the sun contributes nothing.
  float highSun = Math.max(0, Math.min(1, (zenith - 0.4226183f) / 0.5773817f));
  float low = groveAverage[3 + channel] * (1f - highSun) + groveAverage[6 + channel] * highSun;
  return low * Math.max(0, Math.min(1, zenith / 0.4226183f));
 }

 /**
  * Holds the lazily built program variants and four texture arrays for one atlas prefix; coarse
  * selects the coarse shader rewrite for every variant.
  */
 private static final class Atlas {
  final String prefix;
  final boolean coarse;
  int program, depthProgram, massProgram, earlyProgram, color, normal, lightA, lightB, elevations;
  float ex, ey, ez;

  Atlas(String prefix, boolean coarse) {
   this.prefix = prefix;
   this.coarse = coarse;
  }

  int program() throws IOException {
   return program(false);
  }

  int program(boolean depth) throws IOException {
   return program(depth, false);
  }

  int program(boolean depth, boolean mass) throws IOException {
   return program(depth, mass, false);
  }

  /**
   * The base program is always built first, because the depth, mass and early variants reuse the
   * extents and elevation count it reads. Each variant is linked once and then cached, and the
   * active one is chosen with precedence early, then mass, then depth, then base.
   */
  int program(boolean depth, boolean mass, boolean early) throws IOException {
   if (early && !earlySupported()) throw new IOException("Early forest material tests unavailable");
  if (program == 0) {
     String vertex = DistantWorld.shader("distant_tree.vert");
     String fragment = DistantWorld.shader("distant_tree.frag");
   program = DistantWorld.link(coarse ? DistantWorldLandscape.coarse(vertex) : vertex, coarse ? DistantWorldLandscape.coarse(fragment) : fragment);
    int size;
    // The atlas text holds the tile size, a skipped integer, the elevation count, another skipped
    // integer, and then the three extents.
    try (Scanner in = new Scanner(DistantWorld.resource(prefix + "-atlas.txt")).useLocale(Locale.ROOT)) {
     size = in.nextInt();
     in.nextInt();
     elevations = in.nextInt();
     in.nextInt();
     ex = in.nextFloat();
     ey = in.nextFloat();
     ez = in.nextFloat();
    }
    // Each image is an 8-column grid with three rows per elevation; array() throws if the image
    // size does not match.
    color = DistantWorldImages.array(prefix + "-color.png", size, 8, elevations * 3);
   normal = DistantWorldImages.array(prefix + "-normal.png", size, 8, elevations * 3);
    lightA = DistantWorldImages.array(prefix + "-light-a.png", size, 8, elevations * 3);
    lightB = DistantWorldImages.array(prefix + "-light-b.png", size, 8, elevations * 3);
   glUseProgram(program);
   glUniform3f(glGetUniformLocation(program, "extents"), ex, ey, ez);
   glUniform1f(glGetUniformLocation(program, "atlasElevations"), elevations);
  }
  if (depth && depthProgram == 0) {
    String vertex = DistantWorld.shader("distant_tree.vert");
    // Variants insert a define after the version line, and the define is added only if the shader
    // contains that exact version string.
    String fragment = DistantWorld.shader("distant_tree.frag").replace("#version 460 core", "#version 460 core\n#define FAR_TREE_DEPTH");
    depthProgram = DistantWorld.link(coarse ? DistantWorldLandscape.coarse(vertex) : vertex, coarse ? DistantWorldLandscape.coarse(fragment) : fragment);
   glUseProgram(depthProgram);
   glUniform3f(glGetUniformLocation(depthProgram, "extents"), ex, ey, ez);
   glUniform1f(glGetUniformLocation(depthProgram, "atlasElevations"), elevations);
  }
  if (mass && massProgram == 0) {
    String vertex = DistantWorld.shader("distant_tree.vert").replace("#version 460 core", "#version 460 core\n#define FOREST_MASS");
    String fragment = DistantWorld.shader("distant_tree.frag").replace("#version 460 core", "#version 460 core\n#define FOREST_MASS");
    massProgram = DistantWorld.link(coarse ? DistantWorldLandscape.coarse(vertex) : vertex, coarse ? DistantWorldLandscape.coarse(fragment) : fragment);
   glUseProgram(massProgram);
   glUniform3f(glGetUniformLocation(massProgram, "extents"), ex, ey, ez);
   glUniform1f(glGetUniformLocation(massProgram, "atlasElevations"), elevations);
  }
  if (early && earlyProgram == 0) {
   String vertex = DistantWorld.shader("distant_tree.vert");
   // Below GL 4.2, the image load/store extension is required for the early_fragment_tests layout.
   String fragment = DistantWorld.shader("distant_tree.frag").replace("#version 460 core", "#version 460 core\n" + (GraphicsCapabilities.current().version() < 420 ? "#extension GL_ARB_shader_image_load_store : require\n" : "") + "layout(early_fragment_tests) in;");
   earlyProgram = DistantWorld.link(coarse ? DistantWorldLandscape.coarse(vertex) : vertex, coarse ? DistantWorldLandscape.coarse(fragment) : fragment);
   glUseProgram(earlyProgram);
   glUniform3f(glGetUniformLocation(earlyProgram, "extents"), ex, ey, ez);
   glUniform1f(glGetUniformLocation(earlyProgram, "atlasElevations"), elevations);
  }
  int active = early ? earlyProgram : mass ? massProgram : depth ? depthProgram : program;
  glUseProgram(active);
  int[] textures = { color, normal, lightA, lightB };
  String[] names = { "treeColor", "treeNormal", "treeLightA", "treeLightB" };
  // Units 1 to 4 carry the four arrays, while the depth variant binds only the colour array on
  // unit 1. Unit 0 is never touched here.
  for (int unit = 0; unit < (depth ? 1 : 4); unit++) {
   glActiveTexture(GL_TEXTURE1 + unit);
   glBindTexture(GL_TEXTURE_2D_ARRAY, textures[unit]);
   glUniform1i(glGetUniformLocation(active, names[unit]), unit + 1);
  }
  // Month and snow are set on every call, so a cached program still picks up the current season.
  TreeEnvironment.State state = TreeEnvironment.state;
  glUniform1f(glGetUniformLocation(active, "treeMonth"), state.month());
   glUniform1f(glGetUniformLocation(active, "treeSnow"), state.snow());
  return active;
 }

 /**
  * Deletes every non-zero program and texture and zeroes the handles. Extents and elevations stay
  * set but are read again on the next build.
  */
 void reset() {
  if (program != 0) glDeleteProgram(program);
  if (depthProgram != 0) glDeleteProgram(depthProgram);
  if (massProgram != 0) glDeleteProgram(massProgram);
  if (earlyProgram != 0) glDeleteProgram(earlyProgram);
  for (int texture : new int[] { color, normal, lightA, lightB })
   if (texture != 0) glDeleteTextures(texture);
  program = depthProgram = massProgram = earlyProgram = color = normal = lightA = lightB = 0;
  }
 }

 private static final Atlas treeAtlas = new Atlas("tree", false), groveAtlas = new Atlas("grove", true);

 static int program() throws IOException {
  return treeAtlas.program();
 }

 static int mass() throws IOException {
  return treeAtlas.program(false, true);
 }

 static int massGroves() throws IOException {
  return groveAtlas.program(false, true);
 }

 static int depth() throws IOException {
  return treeAtlas.program(true);
 }

 static int early() throws IOException {
  return treeAtlas.program(false, false, true);
 }

 static int earlyGroves() throws IOException {
  return groveAtlas.program(false, false, true);
 }

 static int depthGroves() throws IOException {
  return groveAtlas.program(true);
 }

 static boolean earlySupported() {
  return GraphicsCapabilities.current().images();
 }

 /**
  * Matches only the four tree atlas programs; grove programs and zero never match.
  */
 static boolean isTreeProgram(int candidate) {
  return candidate != 0 && (candidate == treeAtlas.program || candidate == treeAtlas.depthProgram || candidate == treeAtlas.massProgram || candidate == treeAtlas.earlyProgram);
 }

 static int groves() throws IOException {
  return groveAtlas.program();
 }

 static void reset() {
  treeAtlas.reset();
  groveAtlas.reset();
 }

 private DistantWorldForest() {
 }
}
