/*
 * Loads a named tile material table from a bundled resource into an immutable map when the class
 * initialises, and collects lamp fixtures for one structure build. A Structures instance gathers
 * lamps through tile, one per position. Its finish method hands them, with footprints, surfaces
 * and shells, to the fixture builder and returns the mesh pages followed by the pool pages.
 */
package com.melroro.pz3d;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Map tile materials from the bundled table, and per-build lamp fixture collection. */
final class DistantWorldMaterials {
    /**
     * tile reads bit fields from flags; color and light hold three floats each.
     */
    record Material(int flags, float[] color, float[] light, int north, int west) {}
    /**
     * A read failure becomes UncheckedIOException during static initialisation, so the class fails
     * to initialise.
     */
    private static final Map<String, Material> materials = loadMaterials();

    /**
     * Returns null for names absent from the table.
     */
    static Material get(String name) { return materials.get(name); }
    static final class Structures {
        final DistantWorld.FloatBuilder mesh, pools;
        /**
         * Position keys of lamps already recorded, so a repeated tile adds nothing.
         */
        final Set<Long> lights = new HashSet<>();
        final List<DistantWorldFixtures.Lamp> fixtures = new ArrayList<>();
        Structures(DistantWorld.MeshBudget budget) {
            mesh = new DistantWorld.FloatBuilder(budget);
            pools = new DistantWorld.FloatBuilder(budget, 2);
        }
        /** Records a lamp fixture for a light-emitting tile, once per position. */
        void tile(String source, int x, int y, int z, int pickFlags) throws IOException {
            Material material = get(source);
            if (material == null || z < 0) return;
            int flags = material.flags;
            long position = UtilityMap.Tile.key(x, y, z);
            // Bits 8 to 11 give the grade, bits 12 to 13 a second value passed to the lamp, and
            // bit 3 marks light-emitting tiles. For flags 0x1208 the grade is 2 and the second
            // value 1, so a lamp is added.
            int grade = (flags >> 8) & 15;
            // A negative pickFlags or flag 64 accepts any grade; otherwise only grades 1, 2 and 5
            // pass. The position enters lights only after these tests pass.
            if ((flags & 8) != 0 && (pickFlags < 0 || grade == 1 || grade == 2 || grade == 5
                    || (flags & 64) != 0)
                    && lights.add(position))
                fixtures.add(new DistantWorldFixtures.Lamp(source, x, y, z, grade,
                        (flags >> 12) & 3, material.light));
        }
        /** Builds the fixtures and returns the mesh pages followed by the pool pages. */
        List<DistantWorld.Page> finish(List<DistantWorld.Footprint> structures,
                List<DistantWorld.SurfaceRun> exteriorSurfaces,
                DistantWorldShells shells) throws IOException {
            DistantWorldFixtures.build(mesh, pools, fixtures, structures, exteriorSurfaces, shells);
            // Both builders must be finished before their pages are read.
            mesh.finish(); pools.finish();
            ArrayList<DistantWorld.Page> pages = new ArrayList<>(mesh.pages);
            pages.addAll(pools.pages);
            return List.copyOf(pages);
        }
    }
    /** Converts the finite material dictionary into an immutable runtime map. */
    private static Map<String, Material> loadMaterials() {
        try (InputStream resource = DistantWorld.class.getResourceAsStream("/distant-world/map-tiles.bin")) {
            if (resource == null) throw new FileNotFoundException("map-tiles.bin");
            DataInputStream input = new DataInputStream(new BufferedInputStream(resource));
            if (input.readInt() != 0x44574D33) throw new IOException("Invalid map materials");
            int count = input.readInt();
            // Bounds the count before the loop; a negative or oversized value fails the load.
            if (count < 0 || count > 100000) throw new IOException("Invalid material count");
            HashMap<String, Material> result = new HashMap<>();
            for (int index = 0; index < count; index++) {
                String name = input.readUTF();
                int flags = input.readInt();
                float[] color = {input.readFloat(), input.readFloat(), input.readFloat()};
                float[] light = {input.readFloat(), input.readFloat(), input.readFloat()};
                // Java evaluates arguments left to right, so north is read before west, matching
                // the record order. A repeated name replaces the earlier entry.
                result.put(name, new Material(flags, color, light, input.readInt(), input.readInt()));
            }
            // Any byte after the last entry rejects the table.
            if (input.read() != -1) throw new IOException("Trailing material data");
            return Collections.unmodifiableMap(result);
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
    private DistantWorldMaterials() {}
}
