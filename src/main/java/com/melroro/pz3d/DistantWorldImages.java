/*
 * Loads PNG resources from the classpath folder distant-world and uploads them as OpenGL textures.
 * It produces a single-channel mask, plain RGBA textures, or RGBA 2D array textures cut from a
 * tile grid. Each upload leaves the new texture bound on the current unit and returns its handle.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RED;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.glTexImage3D;
import static org.lwjgl.opengl.GL30.GL_R8;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_2D_ARRAY;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

final class DistantWorldImages {
 /**
  * Keeps only band 0 of the raster, one byte per pixel, with nearest filtering and no mipmaps.
  */
 static int mask(String name) throws IOException {
  BufferedImage image = read(name);
  ByteBuffer data = BufferUtils.createByteBuffer(image.getWidth() * image.getHeight());
  for (int y = 0; y < image.getHeight(); y++)
   for (int x = 0; x < image.getWidth(); x++)
    data.put((byte)image.getRaster().getSample(x, y, 0));
  data.flip();
  int texture = glGenTextures();
  glBindTexture(GL_TEXTURE_2D, texture);
  glTexImage2D(GL_TEXTURE_2D, 0, GL_R8, image.getWidth(), image.getHeight(), 0, GL_RED, GL_UNSIGNED_BYTE, data);
  glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
  glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
  return texture;
 }

 /**
  * Throws FileNotFoundException if the resource is missing and IOException if ImageIO cannot
  * decode it. The stream is closed in both cases.
  */
 static BufferedImage read(String name) throws IOException {
  try (InputStream input = DistantWorld.class.getResourceAsStream("/distant-world/" + name)) {
   if (input == null) throw new FileNotFoundException(name);
   BufferedImage image = ImageIO.read(input);
   if (image == null) throw new IOException("Invalid image: " + name);
   return image;
  }
 }

 /**
  * The image must be exactly size*columns by size*rows pixels. Tiles become layers in row-major
  * order, so layer = row * columns + column. For example, size 64 with 8 columns and 3 rows needs
  * a 512x192 image and yields 24 layers.
  */
 static int array(String name, int size, int columns, int rows) throws IOException {
  BufferedImage image = read(name);
  if (image.getWidth() != size * columns || image.getHeight() != size * rows)
   throw new IOException("Invalid atlas size");
  ByteBuffer data = BufferUtils.createByteBuffer(size * size * columns * rows * 4);
  for (int row = 0; row < rows; row++)
   for (int column = 0; column < columns; column++)
    for (int y = size - 1; y >= 0; y--)
     for (int x = 0; x < size; x++) putArgb(data, image.getRGB(column * size + x, row * size + y));
  data.flip();
  int texture = glGenTextures();
  glBindTexture(GL_TEXTURE_2D_ARRAY, texture);
  glTexImage3D(GL_TEXTURE_2D_ARRAY, 0, GL_RGBA8, size, size, columns * rows, 0, GL_RGBA, GL_UNSIGNED_BYTE, data);
  parameters(GL_TEXTURE_2D_ARRAY);
  return texture;
 }

 static int texture(String name) throws IOException {
  BufferedImage image = read(name);
  ByteBuffer data = BufferUtils.createByteBuffer(image.getWidth() * image.getHeight() * 4);
  for (int y = 0; y < image.getHeight(); y++)
   for (int x = 0; x < image.getWidth(); x++) putArgb(data, image.getRGB(x, y));
  data.flip();
  int texture = glGenTextures();
  glBindTexture(GL_TEXTURE_2D, texture);
  glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, image.getWidth(), image.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, data);
  parameters(GL_TEXTURE_2D);
  return texture;
 }

 /**
  * Reorders a packed ARGB int into R, G, B, A bytes for a GL_RGBA upload.
  */
 private static void putArgb(ByteBuffer data, int argb) {
  data.put((byte)(argb >> 16)).put((byte)(argb >> 8)).put((byte)argb).put((byte)(argb >> 24));
 }

 /**
  * Mipmaps are generated from level 0, so this must run after the upload. Minification is
  * trilinear, and both axes clamp to the edge.
  */
 private static void parameters(int target) {
  glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
  glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
  glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
  glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
  glGenerateMipmap(target);
 }

 private DistantWorldImages() {
 }
}
