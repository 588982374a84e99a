/*
 * Measures the GPU time of far-world rendering with timestamp queries held in an eight-slot ring,
 * two queries per slot. begin collects any finished slots, then starts a new measurement only on
 * every eighth frame. end writes the closing timestamp and marks the slot pending. diagnostics
 * reports the latest result with its label and the warp state captured when it started.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL15.GL_QUERY_RESULT;
import static org.lwjgl.opengl.GL15.GL_QUERY_RESULT_AVAILABLE;
import static org.lwjgl.opengl.GL15.glDeleteQueries;
import static org.lwjgl.opengl.GL15.glGenQueries;
import static org.lwjgl.opengl.GL15.glGetQueryObjecti;
import static org.lwjgl.opengl.GL33.GL_TIMESTAMP;
import static org.lwjgl.opengl.GL33.glGetQueryObjectui64;
import static org.lwjgl.opengl.GL33.glQueryCounter;

import java.util.Arrays;

final class DistantWorldGpu {
 private static final int[] queries = new int[16];
 private static final boolean[] pending = new boolean[8];
 private static final String[] labels = new String[8];
 private static final long[] revisions = new long[8];
 private static final int[] warpModes = new int[8];
 private static volatile long warpRevision, dropped, samples, gpuUs;
 private static volatile int warpMode;
 private static volatile String mode = "none";
 private static int frame, cursor;
 /**
  * Collects every completed slot in index order, so if several finish together, the values of the
  * highest index are kept. Returns the slot to pass to end, or -1.
  */
 static int begin(String label) {
   for (int i = 0; i < pending.length; i++) {
    if (!pending[i] || glGetQueryObjecti(queries[i * 2 + 1], GL_QUERY_RESULT_AVAILABLE) == 0) continue;
    // Timestamps are in nanoseconds, so dividing by 1,000 gives microseconds; a negative
    // difference clamps to zero.
    long elapsed = Math.max(0, glGetQueryObjectui64(queries[i * 2 + 1], GL_QUERY_RESULT) - glGetQueryObjectui64(queries[i * 2], GL_QUERY_RESULT));
    gpuUs = elapsed / 1_000;
    mode = labels[i];
    warpRevision = revisions[i];
    warpMode = warpModes[i];
    samples++;
    pending[i] = false;
   }
  // Frames 0, 8, 16 and so on start a measurement; the other seven frames return -1.
  if ((frame++ & 7) != 0) return -1;
  int i = cursor++ & 7;
  // A slot whose earlier result has not arrived is not reused, and the sample is counted as
  // dropped.
  if (pending[i]) {
   dropped++;
   return -1;
  }
  if (queries[i * 2] == 0) {
   queries[i * 2] = glGenQueries();
   queries[i * 2 + 1] = glGenQueries();
  }
  labels[i] = label;
  revisions[i] = WorldWarp.revision();
  warpModes[i] = WorldWarp.mode();
  glQueryCounter(queries[i * 2], GL_TIMESTAMP);
  return i;
 }

 static void end(int slot) {
  if (slot < 0) return;
  glQueryCounter(queries[slot * 2 + 1], GL_TIMESTAMP);
  pending[slot] = true;
 }

 static String diagnostics() {
  return " farGpuUs=" + gpuUs + " farGpuSamples=" + samples + " farGpuDropped=" + dropped + " farGpuMode=" + mode + " farGpuWarpMode=" + warpMode + " farGpuWarpRevision=" + warpRevision;
 }

 static void reset() {
  for (int i = 0; i < queries.length; i++) {
   if (queries[i] != 0) glDeleteQueries(queries[i]);
   queries[i] = 0;
  }
  Arrays.fill(pending, false);
  cursor = frame = 0;
  warpRevision = dropped = samples = gpuUs = 0;
  warpMode = 0;
  mode = "none";
 }

 private DistantWorldGpu() {
 }
}
