/*
 * Loads packaged road data and turns it into flat arrays for drawing and tile lookup. The
 * constructor reads four resources in order: segment data (surface name lists, cross-section
 * profiles and straight strips), exception patches, a paged tile lookup with ownership bitmasks,
 * and material and source-pixel data. It rejects any header, bound, index or leftover byte that
 * fails a check with an IOException. Strips and non-empty patch blocks are cut into 8 by 8
 * instances of eight floats each. After construction, the synchronized enable, disable and reset
 * change ownership bits in mask against the loaded baseMask, tracking changed rows in dirty and
 * counting changes in edits.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads compact road records, expands them through the row
 * index, and applies owned editorial changes.
 */
final class RoadData {
    /**
     * A straight run starting at tile (x, y) that advances by (dx, dy) per step for length steps
     * and spreads across by (nx, ny) for the width of the profile it indexes.
     */
    record Strip(
            int x,
            int y,
            int dx,
            int dy,
            int nx,
            int ny,
            int length,
            int profile
    ) {
    }

    /**
     * A 32 by 32 block of surface codes, stored row-major, placed at (x, y).
     */
    record Patch(
            int x,
            int y,
            short[] codes
    ) {
    }

    /**
     * Maps each surface code to its list of material names; every profile code and patch code must
     * be a valid index into it.
     */
    final List<List<String>> surfaces;
    final Map<String, String> fullMaterials;
    /**
     * Names from surfaces that lack the material: prefix, plus every key of fullMaterials;
     * normalize keeps only these.
     */
    final Set<String> nativeNames;
    final short[][] profiles;
    final int[] periods;
    final int[] widths;
    /**
     * Three ints per profile: offset into profileCodes, period, width.
     */
    final int[] profileInfo;
    /**
     * All profile rows concatenated, so each profile is addressed by its profileInfo offset.
     */
    final short[] profileCodes;
    /**
     * Eight floats per 8 by 8 instance: origin x and y, length vector, width vector, profile slot,
     * and packed offset.
     */
    final float[] instances;
    /**
     * One block of 1024 codes per patch, with patch i starting at i * 1024.
     */
    final short[] exceptionCodes;
    final int[] materials;
    byte[] sourcePixels;
    final int sourceCount;
    final int px;
    final int py;
    final int pw;
    final int ph;
    /**
     * One 32 by 32 page of codes per page entry, row-major, read by expected.
     */
    final short[][] pages;
    /**
     * One entry per 32-tile cell of a pw by ph grid whose first cell is (px, py); 0 means no page,
     * and n means page n - 1.
     */
    final int[] pageTable;
    /**
     * Ints past pageTable.length hold 32 rows per page, with bit x of a row set when tile column x
     * is owned; mask is the editable copy.
     */
    final int[] baseMask;
    final int[] mask;
    /**
     * Mask indices changed since the set was last cleared, or -1 after reset; written only under
     * the instance lock.
     */
    final Set<Integer> dirty =
            new HashSet<>();
    /**
     * Count of ownership bits actually changed since construction or the last reset.
     */
    long edits;

    /**
     * Reads a packaged file under /roads/ in full; a missing resource becomes an IOException
     * instead of a null stream.
     */
    static byte[] resource(String name)
            throws IOException {
        try (InputStream stream =
                     RoadData.class
                             .getResourceAsStream(
                                     "/roads/" + name
                             )) {
            if (stream == null) {
                throw new IOException(
                        "Missing packaged road "
                                + name
                );
            }
            return stream.readAllBytes();
        }
    }

    /**
     * Decompresses a complete zlib stream into memory.
     */
    static byte[] inflate(byte[] bytes)
            throws IOException {
        try (InflaterInputStream stream =
                     new InflaterInputStream(
                             new ByteArrayInputStream(
                                     bytes
                             )
                     )) {
            return stream.readAllBytes();
        }
    }

    /**
     * All packaged binaries are little-endian, so each buffer is set to that order before any
     * read.
     */
    static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes)
                .order(
                        ByteOrder.LITTLE_ENDIAN
                );
    }

    RoadData() throws IOException {
        ByteBuffer segments =
                buffer(
                        inflate(
                                resource(
                                        "segments.bin"
                                )
                        )
                );
        // Fixed signature check; any other value rejects the file.
        if (segments.getInt()
                != 0x31475352) {
            throw new IOException(
                    "Road segment signature"
            );
        }
        int segmentBytes =
                segments.getInt();
        int profileCount =
                segments.getInt();
        int strips = segments.getInt();
        // Counts are bounded before they size any array or read loop, so a corrupt header fails
        // here instead of allocating from it.
        if (segmentBytes < 0
                || segmentBytes
                > 2_000_000
                || profileCount < 1
                || profileCount
                > 0xffff
                || strips < 1
                || strips > 200_000) {
            throw new IOException(
                    "Road segment bounds"
            );
        }
        byte[] json =
                new byte[segmentBytes];
        segments.get(json);
        JSONArray surfaceJson =
                new JSONArray(
                        new String(
                                json,
                                StandardCharsets
                                        .UTF_8
                        )
                );
        ArrayList<List<String>> names =
                new ArrayList<>();
        HashSet<String> neededNames =
                new HashSet<>();
        // Each entry is an array of names; names starting with material: stay in surfaces but are
        // not added to nativeNames.
        for (Object item : surfaceJson) {
            ArrayList<String> surfaceNames =
                    new ArrayList<>();
            for (Object value
                    : (JSONArray) item) {
                String name =
                        value.toString();
                surfaceNames.add(name);
                if (!name.startsWith(
                        "material:"
                )) {
                    neededNames.add(name);
                }
            }
            names.add(
                    List.copyOf(
                            surfaceNames
                    )
            );
        }
        surfaces = List.copyOf(names);
        JSONObject materialJson =
                new JSONObject(
                        new String(
                                resource(
                                        "full-materials.json"
                                ),
                                StandardCharsets
                                        .UTF_8
                        )
                );
        HashMap<String, String> full =
                new HashMap<>();
        // Every key of full-materials.json also counts as a native name.
        for (String key
                : materialJson.keySet()) {
            full.put(
                    key,
                    materialJson
                            .getString(key)
            );
            neededNames.add(key);
        }
        fullMaterials =
                Map.copyOf(full);
        nativeNames =
                Set.copyOf(
                        neededNames
                );
        profiles =
                new short[profileCount][];
        periods =
                new int[profileCount];
        widths =
                new int[profileCount];
        profileInfo =
                new int[profileCount * 3];
        int cursor = 0;
        for (int i = 0; i < profileCount; i++) {
            // Period and width are read as unsigned 16-bit values; the bounds below cap a row at 8
            // * 128 = 1024 codes.
            int period =
                    segments.getShort()
                            & 0xffff;
            int width =
                    segments.getShort()
                            & 0xffff;
            if (period < 1
                    || period > 8
                    || width < 1
                    || width > 128) {
                throw new IOException(
                        "Road profile bounds"
                );
            }
            periods[i] = period;
            widths[i] = width;
            profileInfo[i * 3] = cursor;
            profileInfo[i * 3 + 1] =
                    period;
            profileInfo[i * 3 + 2] =
                    width;
            short[] row =
                    new short[period
                            * width];
            for (int index = 0;
                 index < row.length;
                 index++) {
                row[index] =
                        segments.getShort();
                // Codes are compared as unsigned, so a stored 0xffff counts as 65535 and must
                // still be below surfaces.size().
                if ((row[index]
                        & 0xffff)
                        >= surfaces.size()) {
                    throw new IOException(
                            "Road material index"
                    );
                }
            }
            profiles[i] = row;
            // cursor ends as the total code count, which sizes profileCodes.
            cursor += row.length;
        }
        profileCodes =
                new short[cursor];
        for (int i = 0; i < profileCount;
             i++) {
            System.arraycopy(
                    profiles[i],
                    0,
                    profileCodes,
                    profileInfo[i * 3],
                    profiles[i].length
            );
        }
        ArrayList<Strip> segmentList =
                new ArrayList<>();
        for (int i = 0; i < strips; i++) {
            int x = segments.getInt();
            int y = segments.getInt();
            // Axis components are signed bytes, so each lies between -128 and 127.
            int dx = segments.get();
            int dy = segments.get();
            int nx = segments.get();
            int ny = segments.get();
            int length =
                    segments.getInt();
            int profile =
                    segments.getShort()
                            & 0xffff;
            // dx*ny - dy*nx must be 1 or -1, so the run and cross directions are never zero or
            // parallel; (1,0) with (0,1) gives 1, and (-1,0) with (0,1) gives -1.
            if (Math.abs(
                    dx * ny - dy * nx
            ) != 1
                    || length < 8
                    || length
                    > 100_000
                    || profile
                    >= profileCount) {
                throw new IOException(
                        "Road strip bounds"
                );
            }
            segmentList.add(
                    new Strip(
                            x,
                            y,
                            dx,
                            dy,
                            nx,
                            ny,
                            length,
                            profile
                    )
            );
        }
        // Leftover bytes mean the counts disagree with the file, so they are rejected rather than
        // ignored.
        if (segments.hasRemaining()) {
            throw new IOException(
                    "Road segment trailing data"
            );
        }
        // This file is not inflated as a whole; each patch payload is inflated on its own.
        ByteBuffer editor =
                buffer(
                        resource(
                                "exceptions.bin"
                        )
                );
        int patchCount =
                editor.getInt();
        if (patchCount < 0
                || patchCount
                > 100_000) {
            throw new IOException(
                    "Road patch bounds"
            );
        }
        ArrayList<Patch> patches =
                new ArrayList<>();
        exceptionCodes =
                new short[patchCount
                        * 1024];
        for (int i = 0; i < patchCount; i++) {
            int px = editor.getInt();
            int py = editor.getInt();
            int size = editor.getInt();
            if (size < 1
                    || size > 8192) {
                throw new IOException(
                        "Road patch size"
                );
            }
            byte[] compressed =
                    new byte[size];
            editor.get(compressed);
            ByteBuffer payload =
                    buffer(
                            inflate(
                                    compressed
                            )
                    );
            // An inflated patch must be exactly 1024 little-endian shorts, a 32 by 32 block.
            if (payload.remaining()
                    != 2048) {
                throw new IOException(
                        "Road patch payload"
                );
            }
            short[] codes =
                    new short[1024];
            for (int index = 0;
                 index < codes.length;
                 index++) {
                short code =
                        payload.getShort();
                if ((code & 0xffff)
                        >= surfaces.size()) {
                    throw new IOException(
                            "Road patch material"
                    );
                }
                codes[index] = code;
                exceptionCodes[
                        i * 1024
                                + index
                        ] = code;
            }
            patches.add(
                    new Patch(
                            px,
                            py,
                            codes
                    )
            );
        }
        if (editor.hasRemaining()) {
            throw new IOException(
                    "Road patch trailing data"
            );
        }
        ByteBuffer lookup =
                buffer(
                        inflate(
                                resource(
                                        "network-pages.bin"
                                )
                        )
                );
        // Grid origin in 32-tile cells and grid size; page subtracts px and py before indexing.
        px = lookup.getInt();
        py = lookup.getInt();
        pw = lookup.getInt();
        ph = lookup.getInt();
        int pageCount = lookup.getInt();
        if (pw < 1
                || ph < 1
                || (long) pw
                * ph
                > 2_000_000
                || pageCount < 1
                || pageCount
                > 100_000) {
            throw new IOException(
                    "Road lookup bounds"
            );
        }
        pageTable =
                new int[pw
                        * ph];
        for (int i = 0;
             i < pageTable.length;
             i++) {
            pageTable[i] =
                    lookup.getInt();
            // Entries may run from 0 to pageCount because stored values are page numbers plus one,
            // with 0 for an empty cell.
            if (pageTable[i] < 0
                    || pageTable[i]
                    > pageCount) {
                throw new IOException(
                        "Road lookup page"
                );
            }
        }
        pages =
                new short[pageCount][1024];
        for (short[] page : pages) {
            for (int i = 0;
                 i < page.length; i++) {
                page[i] =
                        lookup.getShort();
            }
        }
        // The mask holds pageTable.length ints followed by 32 row ints per page.
        baseMask =
                new int[
                        pageTable.length
                                + pages.length
                                * 32
                        ];
        for (int i = 0;
             i < baseMask.length;
             i++) {
            baseMask[i] =
                    lookup.getInt();
        }
        if (lookup.hasRemaining()) {
            throw new IOException(
                    "Road lookup trailing data"
            );
        }
        // mask starts equal to baseMask and is the copy that enable, disable and reset edit.
        mask = baseMask.clone();
        ArrayList<float[]> list =
                new ArrayList<>();
        // Each strip is cut into blocks of up to 8 along its length and 8 across its width, and
        // the last block in each direction is shorter when the size is not a multiple of 8. Length
        // 20 and width 12 give s = 0, 8, 16 and w = 0, 8, with final blocks 4 long and 4 wide.
        for (Strip strip : segmentList) {
            for (int s = 0;
                 s < strip.length;
                 s += 8) {
                for (int w = 0;
                     w < widths[
                             strip
                                     .profile
                             ];
                     w += 8) {
                    int sLength =
                            Math.min(
                                    8,
                                    strip.length
                                            - s
                            );
                    int sWidth =
                            Math.min(
                                    8,
                                    widths[
                                            strip
                                                    .profile
                                            ]
                                            - w
                            );
                    // A negative direction moves the origin one tile, so the block edge sits on
                    // the far side of its first tile: x = 10, dx = -1 and s = 0 give origin 11 and
                    // length vector -8, spanning tiles 3 through 10. The last float packs (s %
                    // period) * 256 + w; width is at most 128, so w stays below 256, and period 4,
                    // s = 16, w = 8 gives 8.
                    list.add(
                            new float[] {
                                    strip.x
                                            + strip.dx * s
                                            + strip.nx * w
                                            + (strip.dx < 0
                                            ? 1
                                            : 0),
                                    strip.y
                                            + strip.dy * s
                                            + strip.ny * w
                                            + (strip.dy < 0
                                            ? 1
                                            : 0),
                                    strip.dx * sLength,
                                    strip.dy * sLength,
                                    strip.nx * sWidth,
                                    strip.ny * sWidth,
                                    strip.profile,
                                    (s % periods[
                                            strip
                                                    .profile
                                            ]) * 256
                                            + w
                            }
                    );
                }
            }
        }
        // Each patch is split into sixteen 8 by 8 blocks, and only blocks holding a nonzero code
        // produce an instance.
        for (int index = 0;
             index < patches.size();
             index++) {
            Patch patch =
                    patches.get(index);
            for (int y = 0; y < 32; y += 8) {
                for (int x = 0; x < 32; x += 8) {
                    boolean any = false;
                    // The !any test ends the row loop once the inner break has found a nonzero
                    // code.
                    for (int tileY = 0;
                         tileY < 8 && !any;
                         tileY++) {
                        for (int tileX = 0;
                             tileX < 8;
                             tileX++) {
                            if (patch.codes[
                                    (y + tileY)
                                            * 32
                                            + x
                                            + tileX
                                    ] != 0) {
                                any = true;
                                break;
                            }
                        }
                    }
                    if (any) {
                        // Patch instances use a fixed axis-aligned 8 by 8 block and store -index -
                        // 1 in the profile slot, so patch 0 gives -1 and never matches a profile
                        // index, which is at least 0. The last float packs the block's offsets
                        // inside the patch as x * 256 + y.
                        list.add(
                                new float[] {
                                        patch.x + x,
                                        patch.y + y,
                                        8,
                                        0,
                                        0,
                                        8,
                                        -index - 1,
                                        x * 256 + y
                                }
                        );
                    }
                }
            }
        }
        // Flattened in list order: all strip blocks first, then patch blocks.
        instances =
                new float[list.size()
                        * 8];
        int out = 0;
        for (float[] instance : list) {
            for (float value : instance) {
                instances[out++] = value;
            }
        }
        ByteBuffer assets =
                buffer(
                        resource(
                                "gpu-materials.bin"
                        )
                );
        if (assets.getInt()
                != 0x31415352) {
            throw new IOException(
                    "Road asset signature"
            );
        }
        int assetSurfaces =
                assets.getInt();
        sourceCount = assets.getInt();
        int materialBytes =
                assets.getInt();
        int pixelBytes =
                assets.getInt();
        // The asset file must describe as many surfaces as the segment data, and the pixel section
        // must hold sourceCount images of 64 by 64 pixels at 4 bytes each; 2 sources need 32768
        // bytes.
        if (assetSurfaces
                != surfaces.size()
                || sourceCount < 1
                || sourceCount > 2048
                || materialBytes < 0
                || materialBytes
                > 2_000_000
                || pixelBytes
                != sourceCount
                * 64
                * 64
                * 4) {
            throw new IOException(
                    "Road asset bounds"
            );
        }
        // materialBytes / 4 ints are read, and every byte after them forms the compressed pixel
        // block.
        materials =
                new int[materialBytes
                        / 4];
        for (int index = 0;
             index < materials.length;
             index++) {
            materials[index] =
                    assets.getInt();
        }
        byte[] packed =
                new byte[
                        assets.remaining()
                        ];
        assets.get(packed);
        sourcePixels =
                inflate(packed);
        // The size is checked only after inflating, since only the decompressed length is stated
        // in the header.
        if (sourcePixels.length
                != pixelBytes) {
            throw new IOException(
                    "Road source pixels"
            );
        }
    }

    /**
     * Packs x into the high 32 bits and y into the low 32, masking y so a negative value cannot
     * overwrite x's bits; (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long key(
            int x,
            int y
    ) {
        return ((long) x << 32)
                | (y & 0xffff_ffffL);
    }

    /**
     * Writes one code into its 32 by 32 chunk, creating a zero-filled chunk on first use. floorDiv
     * and floorMod keep negative coordinates in the right chunk, so x = -1 lands in chunk -1 at
     * column 31. Writing to a cell that already holds a nonzero code throws, so only cells still
     * at 0 can be written.
     */
    private static void place(
            Map<Long, short[]> map,
            int x,
            int y,
            short code
    ) throws IOException {
        int chunkX =
                Math.floorDiv(x, 32);
        int chunkY =
                Math.floorDiv(y, 32);
        short[] chunk =
                map.computeIfAbsent(
                        key(
                                chunkX,
                                chunkY
                        ),
                        ignored ->
                                new short[
                                        1024
                                        ]
                );
        int index =
                Math.floorMod(y, 32)
                        * 32
                        + Math.floorMod(x, 32);
        if (chunk[index] != 0) {
            throw new IOException(
                    "Overlapping road strips"
            );
        }
        chunk[index] = code;
    }

    /**
     * Maps a tile to its page number, or -1 when the tile's cell lies outside the grid or its
     * table entry is 0. With px = -2 and x = -33, floorDiv gives -2, so col is 0.
     */
    int page(int x, int y) {
        int col =
                Math.floorDiv(x, 32)
                        - px;
        int row =
                Math.floorDiv(y, 32)
                        - py;
        return col < 0 || row < 0
                || col >= pw
                || row >= ph
                ? -1
                : pageTable[
                row * pw
                        + col]
                - 1;
    }

    /**
     * True when the tile's page exists and its bit in the edited mask is set; reads under the same
     * lock that enable, disable and reset write under.
     */
    synchronized boolean owns(
            int x,
            int y
    ) {
        int page = page(x, y);
        return page >= 0
                && (mask[
                pageTable.length
                        + page * 32
                        + Math.floorMod(y, 32)
                ]
                & (1 << Math.floorMod(x, 32)))
                != 0;
    }

    /**
     * Returns the unsigned code stored for the tile in its page, or 0 outside any page; it reads
     * pages, so ownership edits do not change it.
     */
    int expected(int x, int y) {
        int page = page(x, y);
        return page < 0
                ? 0
                : pages[page][
                Math.floorMod(y, 32) * 32
                        + Math.floorMod(x, 32)
                        ] & 0xffff;
    }

    /**
     * Clears one ownership bit; only a real change records the row index in dirty and counts an
     * edit, so disabling the same tile twice counts once.
     */
    synchronized void disable(int x, int y) {
        int page = page(x, y);
        if (page < 0) {
            return;
        }
        int index =
                pageTable.length
                        + page * 32
                        + Math.floorMod(y, 32);
        int value =
                mask[index]
                        & ~(1
                        << Math.floorMod(
                        x,
                        32
                ));
        if (mask[index] != value) {
            mask[index] = value;
            dirty.add(index);
            edits++;
        }
    }

    synchronized void enable(int x, int y) {
        int page = page(x, y);
        if (page < 0) {
            return;
        }
        int index =
                pageTable.length
                        + page * 32
                        + Math.floorMod(y, 32);
        // Sets the bit only if baseMask had it, so enable can restore a disabled tile but never
        // grants ownership the loaded data lacked.
        int value =
                mask[index]
                        | (baseMask[index]
                        & (1
                        << Math.floorMod(
                        x,
                        32
                )));
        if (mask[index] != value) {
            mask[index] = value;
            dirty.add(index);
            edits++;
        }
    }

    /**
     * Restores every bit from baseMask and replaces the row indices in dirty with -1, a value
     * enable and disable never record because their indices are never negative.
     */
    synchronized void reset() {
        System.arraycopy(
                baseMask,
                0,
                mask,
                0,
                mask.length
        );
        dirty.clear();
        dirty.add(-1);
        edits = 0;
    }

    /**
     * Filters a surface's names: a name with a full material replaces everything gathered so far
     * with that value, names in nativeNames are kept, and all others are dropped. For [a, B, c],
     * with B mapped to F and a and c native, the steps give [a], then [F], then [F, c].
     */
    List<String> normalize(
            List<String> surface
    ) {
        ArrayList<String> out =
                new ArrayList<>();
        for (String name : surface) {
            String full =
                    fullMaterials.get(name);
            if (full != null) {
                out.clear();
                out.add(full);
            } else if (nativeNames
                    .contains(name)) {
                out.add(name);
            }
        }
        return out;
    }
}
