/*
 * Draws instanced tree meshes and billboard impostors, casts their shadows, and manages the GPU
 * mesh banks behind them. prepare runs once per frame. It builds the common bank under key -1,
 * retires banks for variants no longer used, and uploads one generated variant bank a few mesh
 * parts per frame. draw, outline and shadow each clear the per-bank batches and queue instance
 * records for visible trunks. flushBatches then streams every non-empty batch through one shared
 * instance buffer into an instanced draw. The instance buffer, uniform locations, cull frustum,
 * impostor flags and statistics are static state shared by all passes, so passes run one after
 * another.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_EQUAL;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_REPEAT;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_SHORT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glColorMask;
import static org.lwjgl.opengl.GL11.glDepthFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_HALF_FLOAT;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;
import static org.lwjgl.opengl.GL31.glDrawArraysInstanced;
import static org.lwjgl.opengl.GL31.glDrawElementsInstanced;
import static org.lwjgl.opengl.GL33.glVertexAttribDivisor;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

final class TreeRenderer {
/**
 * Environment state set between beginFrame and endFrame; while it is null, state() falls back to
 * TreeEnvironment.state.
 */
private static TreeEnvironment.State activeState;

/**
 * Pair with endFrame, or later calls keep reading this state.
 */
static void beginFrame(TreeEnvironment.State state) {
activeState = state;
}

static void endFrame() {
activeState = null;
}

private static TreeEnvironment.State state() {
return activeState == null ? TreeEnvironment.state : activeState;
}

/**
 * One uploaded mesh: vertex array, vertex and index buffer names, index count, and
 * GL_UNSIGNED_SHORT or GL_UNSIGNED_INT as the index type.
 */
private record Mesh(int vao, int vertices, int indices, int count, int indexType) {}

private static final class Bank {
/**
 * Indexed [stage][level][resource]: 8 stages, 4 levels of detail and 3 resources; resource 2 is
 * queued only when snow is above zero.
 */
final Mesh[][][] meshes = new Mesh[8][4][3];
/**
 * Per-stage extents given to TreeAssets.pack and sent as positionScale: radius for x and y, height
 * for z.
 */
final float[] radius = new float[8], height = new float[8];
long gpuBytes;
boolean generated;
/**
 * Texture names; flushBatches picks the row by stage (0 for stages 0 and 1, else 1) and the column
 * by resource, with resource 2 sharing column 0.
 */
final int[][] textures = new int[2][2];
/**
 * One batch per stage, level and resource, flattened as (stage * 4 + level) * 3 + resource, so 8 *
 * 4 * 3 = 96 entries.
 */
final Batch[] batches = new Batch[96];
/**
 * One impostor batch per stage, drawn with this bank's atlas.
 */
final Batch[] impostors = new Batch[8]; final TreeImpostors.Atlas atlas = new TreeImpostors.Atlas();
Bank() {
for (var i = 0; i < batches.length; i++) batches[i] = new Batch();
for (var i = 0; i < 8; i++) impostors[i] = new Batch();
}
}

/**
 * Growable list of seven-float instance records: x, y, z, cosine and sine of the trunk angle, and
 * the from/to range read as vertex attributes 3, 4 and 8.
 */
private static final class Batch {
/**
 * Starts with room for 32 records.
 */
FloatBuffer data = BufferUtils.createFloatBuffer(224);
int count;
void clear() { data.clear(); count = 0; }
void add(Vegetation.Trunk trunk, float from, float to) {
// Doubles the capacity when a whole record no longer fits; flipping first copies only the written
// records into the new buffer.
if (data.remaining() < 7) {
	var fresh = BufferUtils.createFloatBuffer(data.capacity() * 2);
	data.flip(); fresh.put(data); data = fresh;
}
float angle = TreeInstances.angle(trunk);
data.put(trunk.x()).put(trunk.y()).put(trunk.z()).put((float) Math.cos(angle)).put((float) Math.sin(angle))
		.put(from).put(to);
count++;
}
}

/**
 * Reused by every pass; set from the pass matrix shifted by the scene origin, so culling tests
 * take world coordinates.
 */
private static final FrustumIntersection cullFrustum = new FrustumIntersection();
private static final Matrix4f cullView = new Matrix4f();

private static int program;
private static int shadowProgram;
private static int depthProgram;
/**
 * One stream buffer shared by every batch and impostor draw, refilled before each draw call; each
 * mesh VAO and the impostor VAO point attributes 3, 4 and 8 at it.
 */
private static int instanceBuffer;
/**
 * Looked up by bindProgram for the program it binds and read by flushBatches.
 */
private static int positionScaleLocation;
private static int materialLocation;
private static volatile int depthDraws;
private static long maxInstanceBytes;
private static volatile int treeCount;
private static volatile int visibleCount;
private static volatile int triangles;
private static volatile int drawCount;
private static volatile int impostorCount;
private static volatile int impostorDraws;
private static volatile int bakeViews;
/**
 * Unbaked atlas views summed over all banks, 256 per bank minus the views done.
 */
static volatile int bakePending;
/**
 * Set by viewSize; the height feeds screen-distance LOD and all three feed the depth policy.
 */
private static int viewWidth = 1920, viewHeight = 1200, viewScale;
private static int impostorVao;
/**
 * Set by draw so addBatches can divert resource 1 to impostors; impostorBlend is rewritten per
 * trunk before that trunk's batches are queued.
 */
private static boolean impostorPass;
private static float impostorBlend;
/**
 * Matched by position in draw; this trunk is never promoted to an impostor or pushed out by screen
 * distance.
 */
private static Vegetation.Trunk highlightedTrunk;
/**
 * Mesh banks by variant; key -1 is the common bank built from asset bank 0, and it is kept across
 * resets.
 */
private static final Map<Integer, Bank> banks = new HashMap<>();
/**
 * Per-trunk bank key from bankFor; -1 is cached when the trunk's variant had no bank at first
 * lookup.
 */
private static final Map<Long, Integer> keyByTrunk = new HashMap<>();
private static volatile int speciesCount;
private static volatile int transitioningCount;
private static volatile int extraTriangles;
private static volatile double uploadMs;
private static long nextStatsTime;
/**
 * A generated model being uploaded into pendingBank under variant pendingKey; uploadProgress is
 * the next of its 96 mesh parts.
 */
private static TreeAssets.Model pendingModel;
private static Bank pendingBank;
private static int pendingKey;
private static int uploadProgress;
/**
 * Starting at Long.MIN_VALUE makes the first prepare treat the state's seed as new, unless the two
 * are equal.
 */
private static long seed = Long.MIN_VALUE;
/**
 * lastFrameTime yields the frame interval; before pressureUntil, no new variant generation starts.
 */
private static long lastFrameTime, pressureUntil;
/**
 * Number of variants that trunks hash to, 1 to 4 from the treeVariants setting.
 */
private static int variantLimit = 2;
/**
 * Variant keys the current trunks need, without -1; prepare deletes banks outside this set.
 */
private static final Set<Integer> activeKeys = new HashSet<>();
/**
 * Earliest nanoTime for starting generation, and for uploading on slow frames.
 */
private static long nextBakeTime;
/**
 * Bumped when banks, the seed or the variant limit change; feeds staticShadowRevision.
 */
static volatile long revision;

// Packs the trunk's x and y float bits into one map key.
private static long trunkKey(Vegetation.Trunk trunk) {
// The mask stops a negative y from sign-extending over the x bits.
return ((long) Float.floatToIntBits(trunk.x()) << 32) | Float.floatToIntBits(trunk.y()) & 0xffff_ffffL;
}

/**
 * Returns the bank a trunk draws with and fixes the choice at first lookup: its hashed variant if
 * that bank exists, else -1. The entry lasts until keyByTrunk is cleared or the trunk leaves the
 * instance set, so a trunk seen before its variant is uploaded keeps the common bank. May return
 * null if the cached key's bank was removed since.
 */
private static Bank bankFor(Vegetation.Trunk trunk) {
long key = trunkKey(trunk);
Integer selected = keyByTrunk.get(key);
if (selected == null) {
	int variant = variantOf(trunk);
	selected = banks.containsKey(variant) ? variant : -1;
	keyByTrunk.put(key, selected);
}
return banks.get(selected);
}

/**
 * Hashes the seed with the trunk's truncated integer x and y, so trunks with equal truncated
 * coordinates share a variant. The unsigned remainder yields 0 to variantLimit - 1, for example 0
 * or 1 at the default limit of 2.
 */
private static int variantOf(Vegetation.Trunk trunk) {
long hash = TreeEnvironment.hash(seed
		^ (long) (int) trunk.x() * 73856093L
		^ (long) (int) trunk.y() * 19349663L);
return (int) Long.remainderUnsigned(hash, variantLimit);
}

/**
 * Derives a non-negative generation seed per variant by hashing the world seed offset by the
 * variant times a fixed constant; the mask clears the sign bit.
 */
private static int seedFor(int variant) {
long hash = TreeEnvironment.hash(seed + (long) variant * 0x9e3779b97f4a7c15L);
return (int) hash & Integer.MAX_VALUE;
}

/**
 * Frees the atlas and each uploaded mesh's VAO and two buffers. Textures are not deleted here;
 * every bank other than -1 holds copies of bank -1's texture names.
 */
private static void deleteBank(Bank bank) {
bank.atlas.delete();
for (var group : bank.meshes) for (var level : group) for (var mesh : level) {
	if (mesh != null) {
		glDeleteVertexArrays(mesh.vao);
		glDeleteBuffers(mesh.vertices); glDeleteBuffers(mesh.indices);
	}
}
}
/**
 * Smoothed frame time in milliseconds, starting at 16.
 */
private static double frameMs = 16.0;
/**
 * Instance set and variant limit that activeKeys was last built for.
 */
private static TreeInstances lastInstances;
private static int lastVariantLimit;

/**
 * On the first call, builds the main, shadow and depth programs and the instance buffer. Later
 * calls only rebuild the lighting material from the current program and return it.
 */
static int initialize() throws Exception {
depthProgram();
TreeImpostors.initialize();
if (program != 0) return program = LightingExperiment.material(program, "tree.vert", "tree.frag");
var base = ShadowMap.program("tree.vert", "tree.frag");
shadowProgram = ShadowMap.program("tree.vert", "tree_shadow.frag");
instanceBuffer = glGenBuffers();
program = LightingExperiment.material(base, "tree.vert", "tree.frag");
return program;
}

static int depthProgram() throws Exception {
if (depthProgram == 0) depthProgram = ShadowMap.program("tree.vert", "tree_depth.frag");
return depthProgram;
}

/**
 * Makes the common bank usable at once: initializes, builds bank -1 if absent, and bakes every
 * atlas view in one loop instead of one per bakeStep. Views run 32 per stage, so next / 32 picks
 * the stage whose resource-1, level-0 mesh is baked; view 70, for example, bakes stage 2.
 */
static void prepareCommon() throws Exception {
initialize();
var bank = banks.computeIfAbsent(-1, TreeRenderer::createBank);
while (!bank.atlas.ready()) {
	var stage = bank.atlas.next / 32;
	var mesh = bank.meshes[stage][0][1];
	TreeImpostors.bake(bank.atlas, mesh.vao, mesh.count, mesh.indexType,
			bank.textures[stage >= 2 ? 1 : 0][1], bank.radius[stage], bank.height[stage]);
}
// Backdates the ready time by 500 ms, so the atlas counts as having been ready that long.
bank.atlas.readyAt = System.nanoTime() - 500_000_000L;
}

static void viewSize(int width, int height, int scale) {
viewWidth = width; viewHeight = height; viewScale = scale;
}

/**
 * True when draw needs nothing more from prepare. That holds with no trees at all, or when the
 * instance object is the one prepare last saw, bank -1 exists, and every cached trunk key has a
 * bank.
 */
static boolean preparedReady(WorldMirror.Scene scene) {
var instances = WorldGeometry.forScene(scene).trees();
if (instances.count == 0) return true;
if (lastInstances != instances || !banks.containsKey(-1)) return false;
for (var chunk : instances.chunks) for (var trunk : chunk.trees()) {
	var key = keyByTrunk.get(trunkKey(trunk));
	if (key != null && !banks.containsKey(key)) return false;
}
return true;
}

static void highlight(Vegetation.Trunk trunk) {
highlightedTrunk = trunk;
}

/**
 * Bakes one impostor view per call and refreshes the bake counters. Bank -1 goes first while
 * unready; otherwise the first unready bank in map order. Each atlas holds 256 views, so
 * bakePending sums 256 - next, and the closing increment and decrement count the view just baked.
 */
static void bakeStep() throws Exception {
bakeViews = 0;
bakePending = 0;
var first = banks.get(-1);
if (first != null && first.atlas.ready()) first = null;
for (var bank : banks.values()) {
	bakeViews += bank.atlas.next;
	bakePending += 256 - bank.atlas.next;
	if (first == null && !bank.atlas.ready()) first = bank;
}
if (first == null) return;
var stage = first.atlas.next / 32;
var mesh = first.meshes[stage][0][1];
TreeImpostors.bake(first.atlas, mesh.vao, mesh.count, mesh.indexType,
		first.textures[stage >= 2 ? 1 : 0][1], first.radius[stage], first.height[stage]);
bakeViews++;
bakePending--;
}

/**
 * Shared staging buffer, grown to the largest mesh part seen and never shrunk.
 */
private static ByteBuffer uploadScratch = BufferUtils.createByteBuffer(1);

/**
 * Resume point for shadow: the chunk and tree to continue from, and done once every chunk has been
 * walked.
 */
static final class Cursor { int chunk, tree; boolean done; }

/**
 * Uploads mesh part 0 to 95, decoded as stage = part / 12, level = (part / 3) % 4 and resource =
 * part % 3, which matches the batch index. Part 50, for example, gives stage 4, level 0, resource
 * 2. One part per call lets prepare spread a bank's upload over frames.
 */
private static void uploadMesh(Bank bank, TreeAssets.Model model, int part) {
var stage = part / 12;
var level = (part / 3) % 4;
var resource = part % 3;
var mesh = model.meshes[stage][level][resource];
var vao = glGenVertexArrays();
var vertices = glGenBuffers();
var indices = glGenBuffers();
// Packed vertex of 16 bytes: three normalized shorts at 0, three at 6 and two half floats at 12.
// Source meshes hold eight floats per vertex.
var vertexStride = 16;
// 16-bit indices when the mesh has at most 65535 vertices, else 32-bit.
var indexSize = mesh.vertices().length / 8 <= 0xffff ? 2 : 4;
// Sized for the larger of vertex and index data, because the same scratch carries both.
var bytes = Math.max(mesh.vertices().length / 8 * vertexStride, mesh.indices().length * indexSize);
if (uploadScratch.capacity() < bytes) uploadScratch = BufferUtils.createByteBuffer(bytes);
glBindVertexArray(vao);
glBindBuffer(GL_ARRAY_BUFFER, vertices);
TreeAssets.pack(mesh, uploadScratch, bank.radius[stage], bank.height[stage]);
glBufferData(GL_ARRAY_BUFFER, uploadScratch, GL_STATIC_DRAW);
// Reset after the vertex upload, then filled with indices and flipped, so only they are sent.
uploadScratch.clear();
for (var index : mesh.indices())
	if (indexSize == 2) uploadScratch.putShort((short) index);
	else uploadScratch.putInt(index);
uploadScratch.flip();
glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices);
glBufferData(GL_ELEMENT_ARRAY_BUFFER, uploadScratch, GL_STATIC_DRAW);
glEnableVertexAttribArray(0); glVertexAttribPointer(0, 3, GL_SHORT, true, vertexStride, 0);
glEnableVertexAttribArray(1); glVertexAttribPointer(1, 3, GL_SHORT, true, vertexStride, 6);
glEnableVertexAttribArray(2); glVertexAttribPointer(2, 2, GL_HALF_FLOAT, false, vertexStride, 12);
// Per-instance attributes from the shared buffer: divisor 1 steps them once per instance over the
// 28-byte records Batch.add writes. The VAO keeps this binding, so later draws only refill the
// buffer.
glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
glEnableVertexAttribArray(3); glVertexAttribPointer(3, 3, GL_FLOAT, false, 28, 0); glVertexAttribDivisor(3, 1);
glEnableVertexAttribArray(4); glVertexAttribPointer(4, 2, GL_FLOAT, false, 28, 12); glVertexAttribDivisor(4, 1);
glEnableVertexAttribArray(8); glVertexAttribPointer(8, 2, GL_FLOAT, false, 28, 20); glVertexAttribDivisor(8, 1);
bank.meshes[stage][level][resource] = new Mesh(vao, vertices, indices, mesh.indices().length,
		indexSize == 2 ? GL_UNSIGNED_SHORT : GL_UNSIGNED_INT);
}

/**
 * Builds the common bank synchronously from asset bank 0: stage extents, all 96 mesh parts, and
 * four 256 by 256 RGBA textures. Each texture must be 262144 bytes or the method throws. Column 0
 * textures repeat; column 1 textures clamp to the edge.
 */
private static Bank createBank(int variant) {
var started = System.nanoTime();
var bank = new Bank();
var model = TreeAssets.bank(0);
var shared = new TreeAssets.Model();
for (var stage = 0; stage < 8; stage++) {
	bank.radius[stage] = TreeAssets.extent(stage, 0);
	bank.height[stage] = TreeAssets.extent(stage, 2);
	for (var level = 0; level < 4; level++)
		for (var resource = 0; resource < 3; resource++)
			shared.meshes[stage][level][resource] = model.meshes[stage][level][resource];
}
bank.gpuBytes = TreeAssets.gpuBytes;
for (var i = 0; i < 96; i++) uploadMesh(bank, shared, i);
glActiveTexture(GL_TEXTURE0);
for (var resource = 0; resource < 2; resource++) for (var hemisphere = 0; hemisphere < 2; hemisphere++) {
	var source = model.textures[resource * 2 + hemisphere];
	if (source.length != 262144)
		throw new IllegalStateException("Invalid tree texture");
	var bytes = BufferUtils.createByteBuffer(source.length);
	bytes.put(source).flip();
	var texture = glGenTextures();
	bank.textures[resource][hemisphere] = texture;
	glBindTexture(GL_TEXTURE_2D, texture);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8,
			256, 256, 0, GL_RGBA, GL_UNSIGNED_BYTE, bytes);
	glGenerateMipmap(GL_TEXTURE_2D);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,
			hemisphere == 0 ? GL_REPEAT : GL_CLAMP_TO_EDGE);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,
			hemisphere == 0 ? GL_REPEAT : GL_CLAMP_TO_EDGE);
}
// Records the whole build time as the latest upload time.
uploadMs = (System.nanoTime() - started) / 1_000_000.0;
return bank;
}

/**
 * Per-frame housekeeping before drawing. It reacts to seed and setting changes, tracks memory and
 * frame-time pressure, and drops unused banks. It also drives one variant bank at a time through
 * generation, polling and a sliced upload. It returns early with no trees, when optional work is
 * deferred, or while generation, an upload or a wait is still under way.
 */
static void prepare(WorldMirror.Scene scene) {
var frameStarted = System.nanoTime();
var frameInterval = lastFrameTime == 0 ? 0 : frameStarted - lastFrameTime;
lastFrameTime = frameStarted;
// A new seed invalidates every variant: cancel generation, free pending and variant banks, and
// forget cached trunk choices. Bank -1 is built without the seed, so it stays.
if (seed != state().seed()) {
	TreeGeneration.cancel();
	if (pendingBank != null) deleteBank(pendingBank); pendingBank = null; pendingModel = null;
	for (var entry : banks.entrySet()) if (entry.getKey() != -1) deleteBank(entry.getValue());
	banks.keySet().removeIf(key -> key != -1);
	seed = state().seed(); lastInstances = null;
	keyByTrunk.clear();
	TreeGrowth.clear();
	revision++;
}
// Exponential average with weight 0.02; the first frame and gaps of 250 ms or more are skipped. A
// 16 ms average and a 66 ms frame give 16 * 0.98 + 66 * 0.02 = 17 ms.
if (frameInterval > 0 && frameInterval < 250_000_000L) frameMs = frameMs * 0.98 + frameInterval / 1_000_000.0 * 0.02;
var runtime = Runtime.getRuntime();
// Under 96 MiB of heap headroom, or a smoothed frame over 40 ms, blocks new generation for ten
// seconds.
if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) < 96L * 1024L * 1024L
		|| frameMs > 40) pressureUntil = frameStarted + 10_000_000_000L;
// Clamped to 1 to 4; a change bumps revision and rebuilds activeKeys below.
var requestedVariants = Math.clamp(ClientSettings.key("treeVariants", 2), 1, 4);
if (variantLimit != requestedVariants) {
	variantLimit = requestedVariants;
	++revision;
}
var instances = WorldGeometry.forScene(scene).trees();
TreeDebug.publish(instances);
TreeGrowth.update(instances, frameStarted);
speciesCount = instances.species.size();
// With no trees, everything except bank -1 is freed and nothing else runs.
if (instances.count == 0) {
	TreeGeneration.cancel();
	if (pendingBank != null) deleteBank(pendingBank);
	pendingBank = null; pendingModel = null;
	for (var entry : banks.entrySet()) if (entry.getKey() != -1) deleteBank(entry.getValue());
	banks.keySet().removeIf(key -> key != -1); keyByTrunk.clear(); lastInstances = null;
	activeKeys.clear();
	return;
}
banks.computeIfAbsent(-1, TreeRenderer::createBank);
// Rebuilt only when the instance object or the variant limit changes. The set holds each live
// trunk's hashed variant plus any key still cached for it, after dropping entries for trunks that
// are gone.
if (lastInstances != instances || lastVariantLimit != variantLimit) {
	activeKeys.clear();
	var liveTrunks = new HashSet<Long>();
	for (var chunk : instances.chunks) for (var trunk : chunk.trees()) {
		liveTrunks.add(trunkKey(trunk));
		activeKeys.add(variantOf(trunk));
	}
	keyByTrunk.keySet().retainAll(liveTrunks);
	activeKeys.addAll(keyByTrunk.values());
	activeKeys.remove(-1);
	lastInstances = instances; lastVariantLimit = variantLimit;
}
// Deferral skips bank cleanup, upload and generation; the work above still runs every frame.
if (WorldFastTrack.deferOptionalWork()) return;
runtime = Runtime.getRuntime();
// Under 48 MiB of headroom, the in-flight variant is abandoned and the next one waits two seconds.
if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) < 48L * 1024L * 1024L) {
	TreeGeneration.cancel(); if (pendingBank != null) deleteBank(pendingBank); pendingBank = null; pendingModel = null;
	nextBakeTime = frameStarted + 2_000_000_000L;
}
// Frees banks no current variant needs; the iterator allows removal during the walk.
for (var iterator = banks.entrySet().iterator(); iterator.hasNext();) {
	var entry = iterator.next();
	if (entry.getKey() == -1 || activeKeys.contains(entry.getKey())) continue;
	deleteBank(entry.getValue()); iterator.remove(); ++revision;
}
// A pending upload whose variant fell out of use is dropped as well.
if (pendingBank != null && !activeKeys.contains(pendingKey)) {
	deleteBank(pendingBank); pendingBank = null; pendingModel = null;
	TreeGeneration.heapBytes = 0;
}
// Moves a finished model into a new pending bank, copying its extents and reusing bank -1's
// column-1 textures for both rows. If nothing came back and generation has stopped, the next
// attempt waits five seconds.
if (TreeGeneration.pending() && pendingBank == null) {
	pendingModel = TreeGeneration.poll();
	if (pendingModel != null) {
		pendingBank = new Bank(); pendingBank.generated = true; pendingBank.gpuBytes = pendingModel.gpu;
		System.arraycopy(pendingModel.radius, 0, pendingBank.radius, 0, 8);
		System.arraycopy(pendingModel.height, 0, pendingBank.height, 0, 8);
		for (var resource = 0; resource < 2; resource++) System.arraycopy(
				banks.get(-1).textures[1], 0, pendingBank.textures[resource], 0, 2);
		uploadProgress = 0;
	} else if (!TreeGeneration.pending()) nextBakeTime = frameStarted + 5_000_000_000L;
}
// Upload at most two mesh parts per frame within a short time slice.
if (pendingBank != null && (frameInterval < 25_000_000L || frameStarted >= nextBakeTime)) {
	// Fast frames (interval under 25 ms), and frames past nextBakeTime, upload parts. That takes
	// at least 48 such frames for 96 parts, and a frame uploads only one part when that part runs
	// past 1.5 ms.
	var started = System.nanoTime();
	var attempts = 0;
	var deadline = started + 1_500_000L;
	while (uploadProgress < 96 && attempts++ < 2) {
		uploadMesh(pendingBank, pendingModel, uploadProgress++);
		if (System.nanoTime() >= deadline) break;
	}
	uploadMs = (System.nanoTime() - started) / 1_000_000.0;
	// After uploading, slow frames wait 500 ms before the next upload.
	nextBakeTime = frameStarted + 500_000_000L;
	// With all parts in, the bank is published under its variant key and revision is bumped.
	if (uploadProgress == 96) {
		banks.put(pendingKey, pendingBank); pendingBank = null; pendingModel = null;
		TreeGeneration.heapBytes = 0; ++revision;
	}
}
// Starts at most one generation, and only when idle, past the wait, outside the pressure window
// and with over 96 MiB of headroom. It takes the first missing variant in activeKeys iteration
// order.
if (TreeGeneration.pending() || pendingBank != null || frameStarted < nextBakeTime) return;
var available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
if (frameStarted < pressureUntil || available <= 96L * 1024L * 1024L) return;
for (var variant : activeKeys) if (!banks.containsKey(variant)) {
	pendingKey = variant;
	TreeGeneration.start(seedFor(variant), state().cache());
	break;
}
}

/**
 * Starts a pass with the current environment state.
 */
private static void setupPass(WorldMirror.Scene scene, Matrix4f viewProjection, int tree) {
beginPass(scene, viewProjection, tree, state());
}

/**
 * Clears every bank's batches and the impostor flags, so a pass queues only its own trunks; then
 * sets the cull frustum and binds the program.
 */
private static void beginPass(WorldMirror.Scene scene, Matrix4f viewProjection, int tree,
		TreeEnvironment.State treeState) {
for (var bank : banks.values()) for (var batch : bank.batches) batch.clear();
for (var bank : banks.values()) for (var batch : bank.impostors) batch.clear();
impostorPass = false; impostorBlend = 0;
// The pass matrix acts on origin-relative positions; translating by minus the origin lets the
// frustum test world-space bounds.
cullView.set(viewProjection).translate(-scene.ox(), -scene.oy(), -scene.oz());
cullFrustum.set(cullView);
bindProgram(scene, viewProjection, tree, treeState);
}

/**
 * Binds a program and its per-pass uniforms. Uniform locations are looked up on every call and
 * kept for flushBatches, so the program bound here must be the one flushed with.
 */
private static void bindProgram(WorldMirror.Scene scene, Matrix4f viewProjection, int tree,
		TreeEnvironment.State treeState) {
glUseProgram(tree);
ShadowMap.uniform(tree, "viewProjection", viewProjection);
positionScaleLocation = glGetUniformLocation(tree, "positionScale");
glUniform3f(glGetUniformLocation(tree, "meshOrigin"), scene.ox(), scene.oy(), scene.oz());
materialLocation = glGetUniformLocation(tree, "treeMaterial");
glUniform1f(glGetUniformLocation(tree, "treeMonth"), treeState.month());
glUniform1f(glGetUniformLocation(tree, "treeSnow"), treeState.snow());
glUniform1i(glGetUniformLocation(tree, "tex"), 0);
glActiveTexture(GL_TEXTURE0);
}

private static boolean chunkVisible(TreeInstances.Chunk chunk) {
var bounds = TreeGrowth.bounds(chunk);
return WorldWarp.visible(cullFrustum, bounds.x0(), bounds.y0(), bounds.z0(),
		bounds.x1(), bounds.y1(), bounds.z1(), true);
}

/**
 * Culls one trunk with a box wide and tall enough for the largest of its debug, growth-from and
 * growth-to stages, so a tree changing size is not clipped. Without growth state, all three are
 * the debug stage.
 */
private static boolean trunkVisible(Vegetation.Trunk trunk) {
var debug = TreeDebug.stage(trunk) - 1;
var state = TreeGrowth.state(trunk);
var from = state == null ? debug : state.from;
var to = state == null ? debug : state.to;
var radius = Math.max(TreeAssets.radius[to], Math.max(TreeAssets.radius[debug], TreeAssets.radius[from]));
return WorldWarp.visible(cullFrustum, trunk.x() - radius, trunk.y() - radius,
		trunk.z() + Math.min(TreeAssets.low[to], Math.min(TreeAssets.low[debug], TreeAssets.low[from])),
		trunk.x() + radius, trunk.y() + radius,
		trunk.z() + Math.max(TreeAssets.high[to], Math.max(TreeAssets.high[debug], TreeAssets.high[from])), true);
}

/**
 * Queues one trunk's meshes at a stage and level for the fade range from to to, and returns the
 * triangles queued. An empty range queues nothing. Resource 2 is skipped without snow; in an
 * impostor pass, resource 1 is skipped for a month up to 3.3 or from 12.4.
 */
private static int addBatches(Bank bank, Vegetation.Trunk trunk, int stage, int level,
		float from, float to) {
if (to <= from) return 0;
var count = 0;
for (var resource = 0; resource < 3; resource++) {
	if (resource == 2 && state().snow() <= 0) continue;
	var month = state().month();
	if (resource == 1 && impostorPass && ((month <= 3.3f) || (month >= 12.4f))) continue;
	// When impostorBlend is above zero, resource 1 is split: the mesh keeps the first part and the
	// impostor takes the rest, counted as two triangles. Range 0 to 1 at blend 0.25 splits at
	// 0.75; at blend 1 the split equals from, so only the impostor is queued.
	if (resource == 1 && impostorPass && impostorBlend > 0) {
		var split = from + (to - from) * (1 - impostorBlend);
		if (split > from) {
			bank.batches[(stage * 4 + level) * 3 + resource]
					.add(trunk, from, split);
			count += bank.meshes[stage][level][resource].count / 3;
		}
		bank.impostors[stage].add(trunk, split, to); count += 2; impostorCount++;
		continue;
	}
	bank.batches[(stage * 4 + level) * 3 + resource].add(trunk, from, to);
	count += bank.meshes[stage][level][resource].count / 3;
}
return count;
}

/**
 * Splits a range between level and level + 1 by the LOD blend; blend 0.3 over 0 to 1 gives the
 * level 0 to 0.7 and level + 1 from 0.7 to 1. Whenever blend is above zero, level + 1 must stay
 * below 4.
 */
private static int addBlendedBatches(Bank bank, Vegetation.Trunk trunk, int stage, int level,
		float blend, float from, float to) {
var split = from + (to - from) * (1 - blend);
var count = addBatches(bank, trunk, stage, level, from, split);
if (blend > 0) count += addBatches(bank, trunk, stage, level + 1, split, to);
return count;
}

/**
 * Default draw: settings choose the depth prepass and impostors, and the depth policy applies only
 * when the prepass is off.
 */
static void draw(WorldMirror.Scene scene, Matrix4f viewProjection, float eyeX, float eyeY, float eyeZ) {
draw(scene, viewProjection, eyeX, eyeY, eyeZ, ScenarioRendering.treeDepth(),
		ScenarioRendering.treesOptimized(), !ScenarioRendering.treeDepth());
}

/**
 * Plain mesh draw with no impostors and no depth policy.
 */
static void draw(WorldMirror.Scene scene, Matrix4f viewProjection, float eyeX, float eyeY, float eyeZ,
		boolean depthPrepass) {
draw(scene, viewProjection, eyeX, eyeY, eyeZ, depthPrepass, false, false);
}

/**
 * Main pass: culls, picks a level and blend for each visible trunk, and queues its batches. It
 * then flushes them, with an optional depth prepass, and draws impostors last. It also fills the
 * counters that diagnostics publishes every 250 ms.
 */
static void draw(WorldMirror.Scene scene, Matrix4f viewProjection, float eyeX, float eyeY, float eyeZ,
		boolean depthPrepass, boolean useImpostors, boolean allowDepthPolicy) {
var started = System.nanoTime();
var allocationStarted = Telemetry.allocatedBytes();
var treeState = state();
beginPass(scene, viewProjection, program, treeState);
glUniform3f(glGetUniformLocation(program, "eye"), eyeX, eyeY, eyeZ);
impostorPass = useImpostors; impostorDraws = 0; impostorCount = 0;
var instances = WorldGeometry.forScene(scene).trees(); treeCount = instances.count; visibleCount = 0;
triangles = 0; transitioningCount = 0; extraTriangles = 0;
var lod = new int[4];
var settings = TreeLod.settings;
// Many visible trees push distant ones further out in the LOD scale.
var pressure = 0; for (var chunk : instances.chunks) if (useImpostors && chunkVisible(chunk)) pressure += chunk.trees().size();
// Scales from 1 at 128 visible trees to 1.8 at 1024 and above; 576 trees give 1 + 0.8 * 0.5 = 1.4.
var pressureScale = 1 + 0.8f * Math.clamp((pressure - 128) / 896f, 0, 1);
// The eye arrives origin-relative; adding the origin lets it be compared with world trunk
// positions.
var eyeWorldX = eyeX + scene.ox();
var eyeWorldY = eyeY + scene.oy();
var eyeWorldZ = eyeZ + scene.oz();
for (var chunk : instances.chunks) {
	if (!chunkVisible(chunk)) continue;
	for (var trunk : chunk.trees()) {
		if (!trunkVisible(trunk)) continue;
		var dx = trunk.x() - eyeWorldX;
		var dy = trunk.y() - eyeWorldY;
		var dz = trunk.z() - eyeWorldZ;
		var distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		var debug = TreeDebug.stage(trunk) - 1;
		var bank = bankFor(trunk);
		// Impostor passes may promote any trunk except the highlighted one, matched by position.
		var canPromote = useImpostors && (highlightedTrunk == null
				|| highlightedTrunk.x() != trunk.x() || highlightedTrunk.y() != trunk.y()
				|| highlightedTrunk.z() != trunk.z());
		var screen = canPromote ? TreeLod.screenDistance(viewProjection,
				trunk.x() - scene.ox(), trunk.y() - scene.oy(), trunk.z() - scene.oz(),
				bank.radius[debug], bank.height[debug], viewHeight) : 0;
		// Screen distance acts as a floor, then distance past 8 is stretched: 20 at scale 1.4
		// becomes 8 + 12 * 1.4 = 24.8.
		if (canPromote) distance = Math.max(distance, screen);
		if (canPromote && distance > 8) distance = 8 + (distance - 8) * pressureScale;
		var level = TreeLod.level(distance, settings);
		var blend = TreeLod.blend(distance, level, settings);
		// The impostor share rises from 0 at screen distance 30 to 1 at 40, times the atlas
		// arrival. It is set before queuing because addBatches reads it.
		impostorBlend = canPromote ? Math.clamp((screen - 30) / 10, 0, 1)
				* bank.atlas.arrival(started) : 0;
		var before = triangles;
		var growth = TreeGrowth.state(trunk);
		var transitioning = growth != null && growth.from != growth.to;
		if (blend > 0 || transitioning) transitioningCount++;
		// A growing trunk cross-fades stages: the old stage takes 0 to 1 - growth.blend and the
		// new one the rest. A growth blend of 0.25 gives 0 to 0.75 and 0.75 to 1.
		if (transitioning) {
			var keep = 1 - growth.blend;
			triangles += addBlendedBatches(bank, trunk, growth.from, level, blend, 0, keep);
			triangles += addBlendedBatches(bank, trunk, growth.to, level, blend, keep, 1);
		} else triangles += addBlendedBatches(bank, trunk, debug, level, blend, 0, 1);
		// Triangles a single unblended draw at the debug stage would cost; anything above this
		// counts as extra from blending.
		var straightTriangles = 0;
		for (var resource = 0; resource < 3; resource++) {
			if (resource == 2 && !(state().snow() > 0)) continue;
			straightTriangles += bank.meshes[debug][level][resource].count / 3;
		}
		extraTriangles += Math.max(0, triangles - before - straightTriangles);
		lod[level]++; visibleCount++;
	}
}
depthDraws = 0;
var adaptiveDepth = allowDepthPolicy && useImpostors;
if (adaptiveDepth) depthPrepass = TreeDepthPolicy.begin(triangles, viewScale, viewWidth, viewHeight,
		viewProjection, program);
// The prepass writes only depth, with the depth program. The colour pass then shades just the
// fragments whose depth equals it, with depth writes off. Both passes flush the same batches.
if (depthPrepass) {
	GraphicsState.push(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
	try {
		glColorMask(false, false, false, false); glDepthMask(true); glDepthFunc(GL_LEQUAL);
		bindProgram(scene, viewProjection, depthProgram, treeState);
		depthDraws = flushBatches();
	} finally { GraphicsState.pop(); }
	GraphicsState.push(GL_DEPTH_BUFFER_BIT);
	try {
		glDepthFunc(GL_EQUAL); glDepthMask(false);
		bindProgram(scene, viewProjection, program, treeState);
		drawCount = flushBatches();
	} finally { GraphicsState.pop(); }
} else { drawCount = flushBatches(); }
// Impostors are drawn after the meshes, against the depth the meshes wrote.
if (impostorCount > 0) drawImpostors(scene, viewProjection, eyeX, eyeY, eyeZ, treeState);
if (adaptiveDepth) TreeDepthPolicy.end();
impostorPass = false;
lodCounts = lod[0] + "/" + lod[1] + "/" + lod[2] + "/" + lod[3];
if (started >= nextStatsTime) {
	TreeDebug.statistics = diagnostics(); nextStatsTime = started + 250_000_000L;
}
Telemetry.time(Telemetry.Stage.TREES, started);
Telemetry.allocation(Telemetry.Stage.TREES, allocationStarted);
}

/**
 * Draws each bank's non-empty impostor batches with one instanced draw of six vertices, two
 * triangles, per stage. The VAO is built once and carries only the three per-instance attributes.
 */
private static void drawImpostors(WorldMirror.Scene scene, Matrix4f viewProjection,
		float eyeX, float eyeY, float eyeZ, TreeEnvironment.State treeState) {
if (impostorVao == 0) {
	impostorVao = glGenVertexArrays(); glBindVertexArray(impostorVao);
	glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
	glEnableVertexAttribArray(3); glVertexAttribPointer(3, 3, GL_FLOAT, false, 28, 0); glVertexAttribDivisor(3, 1);
	glEnableVertexAttribArray(4); glVertexAttribPointer(4, 2, GL_FLOAT, false, 28, 12); glVertexAttribDivisor(4, 1);
	glEnableVertexAttribArray(8); glVertexAttribPointer(8, 2, GL_FLOAT, false, 28, 20); glVertexAttribDivisor(8, 1);
}
// Unprojecting the near- and far-plane centres gives the normalized viewing direction held in
// right.
var inverse = new Matrix4f(viewProjection).invert();
var near = inverse.transformProject(new Vector3f(0, 0, -1));
var right = inverse.transformProject(new Vector3f(0, 0, 1)).sub(near).normalize();
var eye = new Vector3f(eyeX, eyeY, eyeZ);
// m03, m13 and m23 are all zero in an orthographic projection, which keeps w at 1, and not in a
// perspective one.
var orthographic = Math.abs(viewProjection.m03()) + Math.abs(viewProjection.m13())
		+ Math.abs(viewProjection.m23()) < 1e-4f;
for (var bank : banks.values()) for (var stage = 0; stage < 8; stage++) {
	var batch = bank.impostors[stage];
	if (batch.count == 0) continue;
	batch.data.flip();
	TreeImpostors.bind(bank.atlas, stage, scene, viewProjection, right, eye, orthographic, treeState);
	glBindVertexArray(impostorVao); glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
	glBufferData(GL_ARRAY_BUFFER, batch.data, GL_STREAM_DRAW);
	glDrawArraysInstanced(GL_TRIANGLES, 0, 6, batch.count); impostorDraws++;
}
}

/**
 * Redraws one trunk's meshes with targetMask set, restoring it to 0 even on failure. It uses plain
 * distance and never impostors, because setupPass resets the impostor flag.
 */
static void outline(WorldMirror.Scene scene, Vegetation.Trunk trunk, Matrix4f viewProjection,
		float eyeX, float eyeY, float eyeZ) {
if (program == 0 || bankFor(trunk) == null) return;
setupPass(scene, viewProjection, program);
glUniform3f(glGetUniformLocation(program, "eye"), eyeX, eyeY, eyeZ);
glUniform1i(glGetUniformLocation(program, "targetMask"), 1);
try {
	var distance = new Vector3f(trunk.x() - scene.ox() - eyeX, trunk.y() - scene.oy() - eyeY,
			trunk.z() - scene.oz() - eyeZ).length();
	var level = TreeLod.level(distance, TreeLod.settings);
	var blend = TreeLod.blend(distance, level, TreeLod.settings);
	var growth = TreeGrowth.state(trunk);
	var bank = bankFor(trunk);
	if (growth != null && growth.from != growth.to) {
		addBlendedBatches(bank, trunk, growth.from, level, blend, 0, 1 - growth.blend);
		addBlendedBatches(bank, trunk, growth.to, level, blend, 1 - growth.blend, 1);
	} else addBlendedBatches(bank, trunk, TreeDebug.stage(trunk) - 1, level, blend, 0, 1);
	flushBatches();
} finally { glUniform1i(glGetUniformLocation(program, "targetMask"), 0); }
}

/**
 * Queues shadow casters incrementally. It resumes at cursor and stops at the deadline or once the
 * triangles used reach budget. The pass is bound only when the first tree qualifies, and the
 * batches are flushed once at the end. Returns the triangles queued by this call.
 */
static int shadow(WorldMirror.Scene scene, Matrix4f lightMatrix, Vector3f lightOrigin, float radius,
		boolean limitedPass, boolean radialDepth, Cursor cursor, long deadline, int budget) {
if (WorldGeometry.forScene(scene).trees().count == 0) { cursor.done = true; return 0; }
cullView.set(lightMatrix).translate(-scene.ox(), -scene.oy(), -scene.oz());
cullFrustum.set(cullView);
var started = false;
var chunks = WorldGeometry.forScene(scene).trees().chunks;
// Triangle count queued so far, limited by the budget.
var used = 0;
var eyeWorldX = lightOrigin.x + scene.ox();
var eyeWorldY = lightOrigin.y + scene.oy();
var eyeWorldZ = lightOrigin.z + scene.oz();
outer:
while (cursor.chunk < chunks.size() && System.nanoTime() < deadline && used < budget) {
	var chunk = chunks.get(cursor.chunk);
	// Limited passes skip chunks not near the light origin within radius.
	if (!chunkVisible(chunk)
			|| limitedPass && !TreeGrowth.bounds(chunk).near(eyeWorldX,
			eyeWorldY, eyeWorldZ, radius)) { cursor.chunk++; cursor.tree = 0; continue; }
	while (cursor.tree < chunk.trees().size()) {
		// The budget is checked before each tree, so used can exceed it by one tree's triangles.
		if (System.nanoTime() >= deadline || used >= budget) break outer;
		// The post-increment marks the tree as handled before any skip, so a resumed call starts
		// after it.
		var trunk = chunk.trees().get(cursor.tree++);
		if (!trunkVisible(trunk)) continue;
		var debug = TreeDebug.stage(trunk) - 1;
		var growth = TreeGrowth.state(trunk);
		var from = growth == null ? debug : growth.from;
		var to = growth == null ? debug : growth.to;
		var caster = Math.max(TreeAssets.radius[to],
				Math.max(TreeAssets.radius[debug], TreeAssets.radius[from]));
		// Distance from the light origin to the tree's widest box, zero inside it; caster radius 3
		// at 5 units away gives dx 2.
		var dx = Math.max(0, Math.abs(trunk.x() - eyeWorldX) - caster);
		var dy = Math.max(0, Math.abs(trunk.y() - eyeWorldY) - caster);
		var worldLow = trunk.z() + Math.min(TreeAssets.low[to],
				Math.min(TreeAssets.low[debug], TreeAssets.low[from]));
		var worldHigh = trunk.z() + Math.max(TreeAssets.high[to],
				Math.max(TreeAssets.high[debug], TreeAssets.high[from]));
		var dz = Math.max(worldLow - eyeWorldZ, Math.max(0, eyeWorldZ - worldHigh));
		// Limited passes drop trees whose box lies beyond radius.
		if (limitedPass && dx * dx + dy * dy + dz * dz > radius * radius) continue;
		if (!started) { setupPass(scene, lightMatrix, shadowProgram); started = true;
		glUniform1i(glGetUniformLocation(shadowProgram, "radialDepth"), radialDepth ? 1 : 0);
		Lighting.vector(shadowProgram, "lightOrigin", lightOrigin);
		glUniform1f(glGetUniformLocation(shadowProgram, "lightRange"), radius); }
		// Level 2 for limited passes, level 3 otherwise.
		var limit = limitedPass ? 2 : 3;
		var bank = bankFor(trunk);
		if (growth != null && growth.from != growth.to) {
			// The growth split comes from phase in eighths: phase 2 gives 0.75.
			var split = 1 - growth.phase / 8f;
			used += addBatches(bank, trunk, growth.from, limit, 0, split);
			used += addBatches(bank, trunk, growth.to, limit, split, 1);
		} else used += addBatches(bank, trunk, debug, limit, 0, 1);
	}
	// Reached only for a finished chunk; a budget or deadline break leaves the cursor inside the
	// chunk.
	cursor.chunk++; cursor.tree = 0;
}
if (started) flushBatches();
cursor.done = cursor.chunk == chunks.size();
return used;
}

/**
 * Uploads and draws every non-empty batch of every bank, and returns the number of draw calls.
 * Batches are not cleared here, so the colour pass after a depth prepass draws the same ones.
 */
private static int flushBatches() {
var calls = 0;
for (var bank : banks.values())
	for (var stage = 0; stage < 8; stage++)
		for (var level = 0; level < 4; level++)
			for (var resource = 0; resource < 3; resource++) {
				var batch = bank.batches[(stage * 4 + level) * 3 + resource];
				if (batch.count == 0) continue;
				var instanceData = batch.data;
				// Flip only on the first flush. LWJGL reads from position to limit without moving
				// them, so a second flush finds position 0, and flipping again would set the limit
				// to 0.
				if (instanceData.position() != 0) instanceData.flip();
				glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
				glBufferData(GL_ARRAY_BUFFER, instanceData, GL_STREAM_DRAW);
				// Peak instance bytes, for diagnostics.
				maxInstanceBytes = Math.max(maxInstanceBytes, (long) instanceData.remaining() * Float.BYTES);
				var mesh = bank.meshes[stage][level][resource];
				if (mesh.count == 0) continue;
				glBindVertexArray(mesh.vao);
				glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, mesh.indices);
				// Texture row by stage; resource 2 shares column 0.
				glBindTexture(GL_TEXTURE_2D,
						bank.textures[stage >= 2 ? 1 : 0][resource == 2 ? 0 : resource]);
				glUniform1i(materialLocation, resource);
				// The same per-stage radius and height that TreeAssets.pack was given for this
				// bank.
				glUniform3f(positionScaleLocation, bank.radius[stage],
						bank.radius[stage], bank.height[stage]);
				glDrawElementsInstanced(GL_TRIANGLES, mesh.count, mesh.indexType, 0, batch.count);
				calls++;
			}
return calls;
}

/**
 * One line of key=value statistics; the atlas and texture sizes are fixed byte counts per bank,
 * not queried.
 */
static String diagnostics() {
return " ezSnow=" + state().snow()
		+ " ezMonth=" + state().month() + " ezTrees=" + treeCount
		+ " ezVisible=" + visibleCount
		+ " ezLod=" + lodCounts + " ezTriangles=" + triangles + " ezDraws=" + drawCount
		+ " ezDepthDraws=" + depthDraws + " ezImpostors=" + impostorCount
		+ " ezImpostorDraws=" + impostorDraws + " ezBakeViews=" + bakeViews
		+ " ezAtlasKB=" + (banks.values().stream().filter(
				bank -> bank.atlas.color != 0).count()
				* 18874368L / 1024)
		+ TreeDepthPolicy.diagnostics()
		+ " ezSpecies=" + speciesCount
		+ " ezMeshGpuKB=" + gpuBytes() / 1024
		+ " ezTextureGpuKB=" + (banks.isEmpty() ? 0L : 1398100L) / 1024
		+ " ezAssetHeapKB=" + (TreeAssets.retainedBytes() + TreeGeneration.heapBytes) / 1024
		+ " ezInstanceKB=" + maxInstanceBytes / 1024
+ " ezUploadScratchKB=" + uploadScratch.capacity() / 1024
		+ " ezGrowing=" + TreeGrowth.count()
		+ " ezTransitioning=" + transitioningCount
		+ " ezExtraTriangles=" + extraTriangles
		+ " ezMode=" + TreeLod.settings.mode()
		+ " ezDistances=" + TreeLod.settings.first() + "/" + TreeLod.settings.second() + "/" + TreeLod.settings.third()
		+ " ezBand=" + TreeLod.settings.width()
		+ " ezUploadMs=" + uploadMs
		+ " ezVariants=" + Math.max(0, banks.size() - 1)
		+ " ezVariantLimit=" + variantLimit
		+ " ezTreePressure=" + (System.nanoTime() < pressureUntil)
		+ " ezGenerating=" + TreeGeneration.pending()
		+ " ezUploadParts=" + (pendingBank == null ? 0 : 96 - uploadProgress)
		+ " ezGenerateMs=" + TreeGeneration.generationMs
		+ " ezDiskHit=" + TreeGeneration.cacheHit
		+ " ezGenerationError=" + TreeGeneration.error;
}
private static volatile String lodCounts = "0/0/0/0";

/**
 * Static part plus TreeGrowth.revision weighted by 1048576, so growth changes move it too.
 */
static long shadowRevision() {
return staticShadowRevision()
		+ TreeGrowth.revision * 1_048_576L;
}

/**
 * Packs bank and debug revisions (times 16384), month in eighths (times 128) and snow in percent.
 * Month 4.3 and snow 0.5 add 34 * 128 + 50 = 4402.
 */
static long staticShadowRevision() {
return (revision + TreeDebug.revision) * 16_384L
		+ ((int) (state().month() * 8) * 128)
		+ ((int) (Math.clamp(state().snow(), 0, 1) * 100));
}

/**
 * Counts a pending bank in proportion to its uploaded parts: 48 of 96 adds half its bytes.
 */
private static long gpuBytes() {
var total = 0L;
for (var bank : banks.values()) total += bank.gpuBytes;
if (pendingBank != null) total += pendingBank.gpuBytes * uploadProgress / 96;
return total;
}

private TreeRenderer() {}
}
