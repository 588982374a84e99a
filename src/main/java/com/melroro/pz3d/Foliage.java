/*
 * Turns a sprite's alpha into a 32 × 32 opacity profile and, when the profile is dense enough,
 * scatters tilted square cards over its opaque area as 3D foliage. profile(Texture) samples the
 * texture or its mask and caches the result per texture, including a null result. profile(alpha,
 * aspect) finds the dense rows and fully covered texture patches. mesh() uses the quad's profile
 * to emit up to 32 cards of two triangles, and near() tests view distance.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.WeakHashMap;

import zombie.core.textures.Mask;
import zombie.core.textures.Texture;

final class Foliage {
    // Columns of texture patches a card may sample.
    static final int GRID = 4;
    // Cards emitted per foliage quad.
    static final int CLUSTERS = 32;
    // Distance within which foliage counts as near.
    static final float FAR = 34;
    // Side length of the sampled alpha grid.
    static final int SAMPLES = 32;
    private static final Map<Texture, Profile> profileCache = new WeakHashMap<>();

    record Profile(boolean[] alpha, float[] left, float[] right, int first, int last, int[] patches) {
    }

    static Profile profile(Texture texture) {
        // containsKey rather than a null check, so textures rejected with a null profile are not
        // sampled again.
        if (profileCache.containsKey(texture)) return profileCache.get(texture);
        // Without a CPU mask the texture's pixels are sampled directly.
        Mask mask = texture.getMask();
        boolean[] alpha = new boolean[SAMPLES * SAMPLES];
        for (int row = 0; row < SAMPLES; row++) {
            for (int column = 0; column < SAMPLES; column++) {
                // Samples at cell centres: for a 64-pixel-wide texture, column 0 reads x = 64 / 64
                // = 1 and column 31 reads 63 × 64 / 64 = 63.
                int x = Math.min(texture.getWidth() - 1, (2 * column + 1) * texture.getWidth() / (2 * SAMPLES));
                int y = Math.min(texture.getHeight() - 1, (2 * row + 1) * texture.getHeight() / (2 * SAMPLES));
                alpha[row * SAMPLES + column] = mask != null
                        ? mask.get(x, y)
                        : SurfacePixels.opaque(texture, x, y);
            }
        }
        Profile result = profile(alpha, (float) texture.getWidth() / texture.getHeight());
        profileCache.put(texture, result);
        return result;
    }

    /**
     * Builds per-row coverage bounds in 0..1. An empty row gets left 1 and right 0.
     */
    static Profile profile(boolean[] alpha, float aspect) {
        float[] left = new float[SAMPLES];
        float[] right = new float[SAMPLES];
        int first = SAMPLES;
        int last = -1;
        int area = 0;
        int widthArea = 0;
        int strongest = 0;
        int[] rowArea = new int[SAMPLES];
        for (int row = 0; row < SAMPLES; row++) {
            int bandFirst = SAMPLES;
            int bandLast = -1;
            for (int column = 0; column < SAMPLES; column++) {
                if (alpha[row * SAMPLES + column]) {
                    bandFirst = Math.min(bandFirst, column);
                    bandLast = column;
                    rowArea[row]++;
                }
            }
            left[row] = bandFirst / (float) SAMPLES;
            right[row] = (bandLast + 1) / (float) SAMPLES;
            strongest = Math.max(strongest, rowArea[row]);
        }
        for (int row = 0; row < SAMPLES; row++) {
            // A row is dense when it holds at least 4 opaque samples and 30% of the fullest row. A
            // fullest row of 20 gives a threshold of 6.
            if (rowArea[row] >= Math.max(4f, strongest * .3f)) {
                first = Math.min(first, row);
                last = row;
                area += rowArea[row];
                widthArea += Math.round((right[row] - left[row]) * SAMPLES);
            }
        }
        // Rejects the sprite when dense rows span fewer than five rows (first 10, last 13 fails),
        // when they fill under 40% of their own bounds, or when they hold fewer than 85 samples.
        if (last - first < 4 || area < widthArea * .4f || area < 85) return null;
        // Collect the grid cells above the last dense row that are mostly opaque.
        ArrayList<Integer> patches = new ArrayList<>();
        // Cells are square in texels: a quarter of the width wide and aspect/GRID of the height
        // tall. A tall sprite with aspect 0.5 gets 8 cell rows, a wide one with aspect 2 gets 2.
        int verticalCells = Math.max(1, (int) (GRID / aspect));
        for (int cellY = 0; cellY < verticalCells; cellY++) {
            for (int cellX = 0; cellX < GRID; cellX++) {
                // Skips cells whose lower edge lies past the last dense row. Patch index is column
                // plus row × GRID.
                if ((cellY + 1) * aspect / GRID > (last + 1f) / SAMPLES) continue;
                int opaque = 0;
                for (int sampleY = 0; sampleY < 8; sampleY++) {
                    for (int sampleX = 0; sampleX < 8; sampleX++) {
                        float patchX = (cellX + (sampleX + .5f) / 8) / GRID;
                        float patchY = (cellY + (sampleY + .5f) / 8) * aspect / GRID;
                        int x = Math.min(SAMPLES - 1, (int) (patchX * SAMPLES));
                        int y = Math.min(SAMPLES - 1, (int) (patchY * SAMPLES));
                        if (alpha[y * SAMPLES + x]) opaque++;
                    }
                }
                // At least three quarters of the cell's 64 samples must be opaque.
                if (opaque >= 48) patches.add(cellX + cellY * GRID);
            }
        }
        if (patches.isEmpty()) return null;
        return new Profile(alpha.clone(), left, right, first, last,
                patches.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Returns interleaved vertices of ten floats each: position, texture coordinate, the
     * material's texture bounds, and a patch-coded value.
     */
    static float[] mesh(Ground.Quad quad, Ground.Material material) {
        Profile profile = quad.foliage();
        if (profile == null) return new float[0];
        float length = (float) Math.hypot(quad.x1() - quad.x0(), quad.y1() - quad.y0());
        float height = quad.height();
        float originX = .5f * (quad.x0() + quad.x1());
        float originY = .5f * (quad.y0() + quad.y1());
        // Seeding from the quad's position keeps placement deterministic.
        SplittableRandom random = new SplittableRandom(((long) Float.floatToIntBits(originX) << 32)
                ^ Float.floatToIntBits(originY) ^ Float.floatToIntBits(quad.z()));
        // 32 cards × 6 vertices × 10 floats. The array is trimmed when a card finds no opaque
        // sample.
        float[] vertices = new float[1920];
        int count = 0;
        for (int instance = 0; instance < CLUSTERS; instance++) {
            int sampleX = 0;
            int sampleY = profile.first();
            boolean opaque = false;
            // Rejection-samples an opaque texel within the dense rows, giving up on the card after
            // 128 tries.
            for (int attempt = 0; attempt < 128 && !opaque; attempt++) {
                sampleY = random.nextInt(profile.first(), profile.last() + 1);
                sampleX = random.nextInt(SAMPLES);
                opaque = profile.alpha()[sampleY * SAMPLES + sampleX];
            }
            if (!opaque) continue;
            float textureU = (sampleX + .5f) / SAMPLES;
            float textureV = (sampleY + .5f) / SAMPLES;
            float center = .5f * (profile.left()[sampleY] + profile.right()[sampleY]);
            float span = (profile.right()[sampleY] - profile.left()[sampleY]) * length * .48f;
            // The sampled column sets the lateral offset; depth is jittered within the row's half-width.
            float lateralMeters = (textureU - center) * length * .78f;
            // Depth offset is random within the circle of radius span left at this lateral offset,
            // and is zero once the offset exceeds span.
            float alongMeters = (float) random.nextDouble(-1, 1)
                    * (float) Math.sqrt(Math.max(0, span * span - lateralMeters * lateralMeters));
            float x = originX + (center - .5f) * length + lateralMeters;
            float y = originY + alongMeters;
            // Texture V runs downward, so v = 0 maps to the top of the quad.
            float anchorZ = quad.z() + (1 - textureV) * height;
            float facing = (float) random.nextDouble(0, Math.PI * 2);
            float lean = (float) random.nextDouble(-1.05, 1.05);
            // Card frame: right axis, tilted up axis and their cross product as normal.
            float rightX = (float) Math.cos(facing);
            float rightY = (float) Math.sin(facing);
            float upX = -rightY * (float) Math.sin(lean);
            float upY = rightX * (float) Math.sin(lean);
            float upZ = (float) Math.cos(lean);
            // Normal is right × up. For lean 0 this gives (sin f, -cos f, 0), horizontal and
            // perpendicular to right.
            float normalX = rightY * upZ;
            float normalY = -rightX * upZ;
            float normalZ = rightX * upY - rightY * upX;
            float cardLength = length / GRID;
            float cardWidth = cardLength;
            int patch = profile.patches()[random.nextInt(profile.patches().length)];
            int patchX = patch % GRID;
            int patchY = patch / GRID;
            // Keep the card's centre inside the dense rows of the texture.
            float cardZ = Math.max(quad.z() + (1 - (profile.last() + 1f) / SAMPLES) * height
                            + cardWidth * .35f,
                            Math.min(quad.z() + (1 - profile.first() / (float) SAMPLES) * height
                                    - cardWidth * .35f, anchorZ));
            // Two triangles over corners 0 (0,0), 1 (1,0), 2 (1,1) and 3 (0,1).
            for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
                float cornerX = corner == 1 || corner == 2 ? 1 : 0;
                float cornerY = corner >= 2 ? 1 : 0;
                float localX = (cornerX - .5f) * cardLength;
                float localY = (cornerY - .5f) * cardWidth;
                // Corner 1 is pushed out along the normal, bending the card slightly.
                float localZ = corner == 1 ? cardLength * .18f : 0;
                vertices[count++] = x + rightX * localX + upX * localY + normalX * localZ;
                vertices[count++] = y + rightY * localX + upY * localY + normalY * localZ;
                vertices[count++] = cardZ + upZ * localY + normalZ * localZ;
                // Each patch column covers a quarter of the material's U range.
                vertices[count++] = material.getXStart()
                        + (patchX + cornerX) / GRID * (material.getXEnd() - material.getXStart());
                vertices[count++] = material.getYStart()
                        + (patchY + 1 - cornerY) * cardWidth / height
                        * (material.getYEnd() - material.getYStart());
                vertices[count++] = material.getXStart();
                vertices[count++] = material.getYStart();
                vertices[count++] = material.getXEnd();
                vertices[count++] = material.getYEnd();
                // Encodes the patch index as 1007 + 10 × index, so patch 5 gives 1057.
                vertices[count++] = 1007 + 10 * (patchX + patchY * GRID);
            }
        }
        return count == vertices.length ? vertices : Arrays.copyOf(vertices, count);
    }

    /**
     * Uses the distance from the view point to the box, zero when inside, compared squared against
     * 34² = 1156.
     */
    static boolean near(MeshBounds bounds, float viewX, float viewY, float viewZ) {
        float dx = Math.max(Math.max(bounds.x0() - viewX, 0), viewX - bounds.x1());
        float dy = Math.max(Math.max(bounds.y0() - viewY, 0), viewY - bounds.y1());
        float dz = Math.max(Math.max(bounds.z0() - viewZ, 0), viewZ - bounds.z1());
        return dx * dx + dy * dy + dz * dz < FAR * FAR;
    }

    private Foliage() {
    }
}
