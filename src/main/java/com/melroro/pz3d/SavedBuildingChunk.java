/*
 * Turns one saved world chunk file into a list of WorldSource entries, each holding a sprite name,
 * an absolute square position, a level and a state such as open, closed or broken. A Dictionary
 * captured from the running sprite manager and object class IDs turns the numeric sprite and type
 * IDs in the file into names. read checks the file's size, version, stored length and CRC32, skips
 * the header sections, then walks an 8 by 8 grid of squares and calls readSquare for each level
 * that the square's mask marks, and readSquare calls readObject for each stored object. The skip
 * helpers step over fields that are not needed, so each byte count has to match the save layout
 * exactly or every later field is misread. The buffer, current position, results and error context
 * are instance fields, so one instance can run only one read at a time.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

final class SavedBuildingChunk {
    /**
     * Sprite IDs map to sprite names, and type IDs, which are the low byte of the factory class
     * ID, map to short type names without the Iso prefix.
     */
    record Dictionary(Map<Integer, String> sprites, Map<Integer, String> types) {
        /**
         * Reflects whatever sprites are registered when it is called; sprites with no name are
         * dropped, so objects using them add no WorldSource later.
         */
        static Dictionary capture() {
            HashMap<Integer, String> sprites = new HashMap<>();
            IsoSpriteManager.instance.intMap.forEachEntry((id, value) -> {
                IsoSprite sprite = (IsoSprite) value;
                if (sprite.getName() != null) sprites.put(id, sprite.getName());
                return true;
            });

            HashMap<Integer, String> types = new HashMap<>();
            // A lookup that returns the plain IsoObject ID is treated as an unrecognised name; the
            // 0xFF mask matches the single type byte that readObject reads.
            int fallbackType = IsoObject.factoryGetClassID("IsoObject") & 0xFF;
            types.put(fallbackType, "IsoObject");
            for (String type : List.of("Door", "Window", "WindowFrame", "Thumpable", "Curtain",
                    "Tree", "LightSwitch", "WorldInventoryItem", "DeadBody", "Stove", "Compost",
                    "Generator", "Radio", "Television", "Jukebox", "BrokenGlass", "Barbecue",
                    "Fireplace", "Fire", "Trap", "Barricade", "Mannequin", "ClothingDryer",
                    "ClothingWasher", "CombinationWasherDryer", "StackedWasherDryer",
                    "CarBatteryCharger", "FeedingTrough", "AnimalTrack", "Hutch",
                    "ButcherHook", "Pushable", "WheelieBin")) {
                int id = IsoObject.factoryGetClassID(type) & 0xFF;
                // For example, if "Door" resolves to the fallback ID, "IsoDoor" is tried next.
                if (id == fallbackType) {
                    id = IsoObject.factoryGetClassID("Iso" + type) & 0xFF;
                }
                // Names that still resolve to the fallback ID are left out, so readObject rejects
                // their objects instead of parsing them as plain IsoObject; if two names share an
                // ID, the later put wins.
                if (id != fallbackType) {
                    types.put(id, type);
                }
            }
            return new Dictionary(Map.copyOf(sprites), Map.copyOf(types));
        }
    }

    /**
     * The dictionary is fixed per instance, while the fields below are overwritten during each
     * read.
     */
    private final Dictionary dictionary;
    private ByteBuffer input;
    private boolean debug;
    private int chunkX;
    private int chunkY;
    private int level;
    /**
     * Label for the part being parsed, used only in error messages; readSquare sets it to "square"
     * and readObject to the object type.
     */
    private String context = "header";
    private final List<WorldSource> results = new ArrayList<>();

    SavedBuildingChunk(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Square coordinates are the chunk coordinates times 8 plus the offset within the chunk, so
     * chunk (3,5) with x=2, y=7 gives square (26,47); the returned list is an immutable copy, and
     * results are cleared at the start.
     */
    List<WorldSource> read(Path path, WorldStream.Key chunk) throws IOException {
        long fileSize = Files.size(path);
        // Files under 32 bytes or over 32 MiB (33,554,432 = 32 × 1024 × 1024) are rejected before
        // the whole file is loaded into memory.
        if (fileSize < 32 || fileSize > 33_554_432) throw new IOException("Invalid saved chunk size");
        byte[] bytes = Files.readAllBytes(path);
        input = ByteBuffer.wrap(bytes);
        results.clear();
        try {
            // A nonzero first byte turns on debug layout, which adds strings, per-object sizes and
            // a marker that readSquare and readObject must consume.
            debug = readUByte() != 0;
            int version = input.getInt();
            if (version != 249) throw new IOException("Unsupported saved world version " + version);
            // The length stored in the file must equal the number of bytes actually read.
            if (input.getInt() != bytes.length) throw new IOException("Saved chunk changed while reading");
            long expectedChecksum = input.getLong();
            // The checksum covers everything after the 17-byte header
            CRC32 checksum = new CRC32();
            // The header is 1 debug byte + 4 version + 4 length + 8 checksum = 17 bytes, so the
            // buffer is already at offset 17 when parsing continues.
            checksum.update(bytes, 17, bytes.length - 17);
            if (checksum.getValue() != expectedChecksum) throw new IOException("Saved chunk checksum mismatch");
            skip(1);
            int dataFlags = readUByte();
            boolean hasOwnerId = readUByte() != 0;
            // A 4-byte owner ID is present only when the owner flag is set and the low four data
            // flag bits are not all set.
            if ((dataFlags & 0x0F) != 0x0F && hasOwnerId) skip(4);
            skip(2);
            // count limits this to 4096 entries of 12 bytes and rejects negative values, so skip
            // never gets a negative length from here.
            skip(count(input.getShort(), 4096) * 12);
            int highest = input.getInt();
            int lowest = input.getInt();
            // Levels must lie within -32..31, which keeps level + 32 inside 0..63, a valid bit
            // position in the 64-bit mask.
            if (lowest < -32 || highest > 31 || highest < lowest) throw new IOException("Invalid saved chunk levels");
            // Skips up to 100,000 entries of 9 bytes each.
            skip(count(input.getInt(), 100_000) * 9);

            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    // One mask per square, read with x in the outer loop and y in the inner loop,
                    // matching the stored order.
                    long mask = input.getLong();
                    chunkX = chunk.x() * 8 + x;
                    chunkY = chunk.y() * 8 + y;
                    // Bit (level + 32) marks a stored square on that level
                    for (level = lowest; level <= highest; level++) {
                        // For example, level -1 tests bit 31 and level 2 tests bit 34.
                        if ((mask & (1L << (level + 32))) != 0) readSquare();
                    }
                }
            }
            return List.copyOf(results);
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Saved chunk " + chunk + " at " + chunkX + "," + chunkY + "," + level
                    + " / " + context + " / byte " + input.position(), e);
        }
    }

    /**
     * Returns the byte as 0..255 instead of a signed value.
     */
    private int readUByte() { return input.get() & 255; }
    /**
     * Returns the value unchanged when it lies within 0..max, so it can be used directly as a loop
     * bound or a skip length.
     */
    private int count(int values, int max) throws IOException {
        if (values < 0 || values > max) throw new IOException("Invalid saved count " + values + " in " + context);
        return values;
    }
    private void skip(int bytes) throws IOException {
        // Checking the length here turns truncation or a negative length into an IOException with
        // context, instead of an exception from ByteBuffer.position.
        if (bytes < 0 || bytes > input.remaining()) throw new IOException("Truncated " + context + " at byte " + input.position());
        input.position(input.position() + bytes);
    }

    /**
     * The length is a signed short, and zero or a negative length returns "" without consuming any
     * more bytes; many callers discard the result and only need the position to advance.
     */
    private String readString() throws IOException {
        short length = input.getShort();
        if (length <= 0) return "";
        if (length > input.remaining()) throw new IOException("Truncated string");
        byte[] data = new byte[length];
        input.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * A blob is an int length followed by that many bytes, capped at 32 MiB.
     */
    private void skipBlob() throws IOException { skip(count(input.getInt(), 33_554_432)); }

    /**
     * Each entry is a key and a value, each a tagged value: tag 0 is a string, 1 is 8 bytes, 2 is
     * a nested table and 3 is 1 byte; the depth limit of 32 bounds the recursion.
     */
    private void skipLuaTable(int depth) throws IOException {
        if (depth > 32) throw new IOException("Nested Lua table too deep");
        for (int values = count(input.getInt(), 100_000); values-- > 0;) {
            for (int item = 0; item < 2; item++) {
                switch (readUByte()) {
                    case 0 -> readString();
                    case 1 -> skip(8);
                    case 2 -> skipLuaTable(depth + 1);
                    case 3 -> skip(1);
                    default -> throw new IOException("Unknown saved Lua value");
                }
            }
        }
    }

    /**
     * A one-byte count of up to 127 blobs.
     */
    private void skipBlobs() throws IOException {
        int count = count(readUByte(), 127);
        while (count-- > 0) skipBlob();
    }

    /**
     * Each texture entry has a mask count, a blob and (maskCount - 1) × 4 more bytes, so a mask
     * count of 3 skips 8 bytes and a count of 0 or 1 skips none.
     */
    private void skipModelData() throws IOException {
        readString();
        skip(1);
        int textureCount = count(input.getShort(), Short.MAX_VALUE);
        for (int i = 0; i < textureCount; i++) {
            int maskCount = count(input.getInt(), 1_000_000);
            skipBlob();
            skip(Math.max(0, maskCount - 1) * 4);
        }
        skip(5);
    }

    private void skipErosion() throws IOException {
        int flags = readUByte();
        // Squares without erosion data store only this flags byte.
        if ((flags & 1) == 0) return;
        skip(3);
        // Flag bits 4, 8, 16 and 32 mean 1 to 4 entries and bit 64 means an explicit count byte,
        // tested in that order; for example flags 0x09 gives 2 entries.
        int natural = (flags & 4) != 0 ? 1 : (flags & 8) != 0 ? 2
                : (flags & 16) != 0 ? 3 : (flags & 32) != 0 ? 4 : (flags & 64) != 0 ? readUByte() : 0;
        for (int i = 0; i < natural; i++) {
            int category = readUByte();
            int type = readUByte();
            skip(1);
            // One more byte follows when the top five bits of this byte are 10000.
            if ((readUByte() & 0xF8) == 0x80) skip(1);
            // Each category and type pair has a fixed payload; the two category 2 types add an
            // optional tail gated by a byte, and any unknown pair stops the read.
            if (category == 0) {
                switch (type) {
                    case 0, 1 -> skip(4);
                    case 2 -> skip(3);
                    case 3 -> skip(5);
                    default -> throw new IOException("Unknown natural erosion category");
                }
            } else if (category == 1 && type == 0) {
                skip(9);
            } else if (category == 2 && type == 0) {
                skip(8);
                if (readUByte() != 0) skip(7);
            } else if (category == 2 && type == 1) {
                skip(11);
                if (readUByte() != 0) skip(11);
            } else if (category != 3 || type != 0) {
                throw new IOException("Unknown saved erosion category");
            } else {
                skip(1);
            }
        }
    }

    /**
     * After the erosion data, flag bit 1 marks an object list, bit 64 marks special objects, and
     * one trailing byte always ends the square.
     */
    private void readSquare() throws IOException {
        context = "square";
        skipErosion();
        int flags = readUByte();
        if ((flags & 1) != 0) {
            if (debug) readString();
            // Flag bits 2, 4 and 8 mean 2 objects, 3 objects or a short count, tested in that
            // order; with none of them set there is 1 object.
            int objects = (flags & 2) != 0 ? 2 : (flags & 4) != 0 ? 3
                    : (flags & 8) != 0 ? count(input.getShort(), 4096) : 1;
            for (int i = 0; i < objects; i++) {
                // start is taken before the size int, so the stored debug size includes those 4
                // bytes; the check after readObject detects any skip that consumed the wrong
                // number of bytes.
                int start = input.position();
                int size = debug ? input.getInt() : 0;
                skip(1);
                if (debug) readString();
                readObject();
                if (debug && input.position() != start + size) throw new IOException("Saved debug object size mismatch");
            }
            // In debug layout, a fixed int must follow the object list.
            if (debug && input.getInt() != 1_129_467_987) throw new IOException("Saved corpse marker mismatch");
        }
        // Special objects also go through readObject, so their sprites are added to results as
        // well.
        if ((flags & 64) != 0) {
            int specialFlags = readUByte();
            if ((specialFlags & 1) != 0) {
                if (debug) readString();
                for (int i = 0, count = count(input.getShort(), 4096); i < count; i++) {
                    if (debug) readString();
                    readObject();
                }
            }
            if ((specialFlags & 2) != 0) skipLuaTable(0);
            if ((specialFlags & 8) != 0) skip(12);
        }
        skip(1);
    }

    private void readObject() throws IOException {
        // A zero byte stands for an empty slot with nothing more to read.
        if (readUByte() == 0) return;
        int typeId = readUByte();
        String type = dictionary.types().get(typeId);
        context = type == null ? "object #" + typeId : type;
        if (type == null) throw new IOException("Unsupported saved object #" + typeId);
        // Items, barricades and corpses are consumed without reading a sprite, so they add no
        // WorldSource.
        if (type.equals("WorldInventoryItem")) {
            skip(20);
            skipBlob();
            skip(8);
            if ((readUByte() & 2) != 0) skipBlobs();
            return;
        }
        if (type.equals("Barricade")) {
            skip(1);
            // For example, a count of 3 skips 3 × 2 + 4 = 10 bytes.
            skip(count(readUByte(), 32) * 2 + 4);
            return;
        }
        if (type.equals("DeadBody")) {
            skipCorpse();
            return;
        }
        // These types are rejected, and the rejection fails the whole chunk.
        if (type.equals("Pushable") || type.equals("WheelieBin")) throw new IOException("Unsupported saved moving object " + type);

        int spriteId = input.getInt();
        // An unknown ID leaves sprite null, and the object is then recorded only if a fallback
        // name is found below.
        String sprite = dictionary.sprites().get(spriteId);
        int flags = readUByte();
        if ((flags & 1) != 0) {
            // Bit 2 means exactly one overlay; otherwise a byte gives the overlay count.
            int overlays = (flags & 2) != 0 ? 1 : readUByte();
            if (debug) readString();
            for (int i = 0; i < overlays; i++) {
                int overlaySprite = input.getInt();
                int overlayFlags = readUByte();
                if ((overlayFlags & 2) != 0) skip(15);
                if ((overlayFlags & 16) != 0) skip(4);
                String name = dictionary.sprites().get(overlaySprite);
                // Overlays are added right away with the "default" state, so they come before the
                // base object's entry in results.
                if (name != null) results.add(new WorldSource(name, chunkX, chunkY, level, "default"));
            }
        }
        if ((flags & 4) != 0) {
            if (debug) readString();
            int size = readUByte();
            if ((size & 2) == 0) {
                if ((size & 4) != 0) skip(1);
                else if ((size & 8) != 0) readString();
            }
            if ((size & 16) != 0) skip(4);
            else if ((size & 32) != 0) {
                String fallback = readString();
                // The name string is used only when the sprite ID was not found and the string is
                // not empty.
                if (sprite == null && !fallback.isEmpty()) sprite = fallback;
            }
        }
        if ((flags & 8) != 0) skip(3);
        if ((flags & 64) != 0) {
            // Read as an unsigned 16-bit field in which each bit gates one optional block; the
            // blocks must be consumed in this order.
            int data = input.getShort() & 0xFFFF;
            if ((data & 1) != 0) skip(count(readUByte(), 127) * 8);
            if ((data & 2) != 0) {
                if (debug) readString();
                int models = count(readUByte(), 127);
                for (int i = 0; i < models; i++) skipModelData();
            }
            if ((data & 4) != 0) skipLuaTable(0);
            if ((data & 16) != 0) skip(4);
            if ((data & 64) != 0) skip(4);
            if ((data & 128) != 0) skip(4);
            if ((data & 256) != 0) {
                // Bit 256 gates a value that is a string when bit 512 is set and 4 bytes
                // otherwise.
                if ((data & 512) != 0) readString();
                else skip(4);
            }
            if ((data & 1024) != 0) skip(4);
            if ((data & 4096) != 0) skipBlobs();
            if ((data & 8192) != 0) readString();
        }

        // Only Window, Door, Curtain and Thumpable replace this state.
        String state = "default";

        switch (type) {
            case "Window" -> {
                boolean open = readUByte() != 0;
                skip(7);
                boolean broken = readUByte() != 0;
                skip(1);
                for (int i = 0; i < 4; i++) if (readUByte() != 0) skip(4);
                skip(4);
                // A broken window is reported as broken even if it is also open.
                state = broken ? "broken" : open ? "open" : "closed";
            }
            case "Door" -> {
                state = readUByte() != 0 ? "open" : "closed";
                skip(24);
            }
            case "Curtain" -> {
                state = readUByte() != 0 ? "open" : "closed";
                skip(13);
            }
            case "WindowFrame" -> skip(1);
            case "Tree" -> skip(2);
            case "LightSwitch" -> {
                skip(10);
                if (readUByte() != 0) {
                    skip(2);
                    if (readUByte() != 0) readString();
                    skip(20);
                }
                skip(12);
            }
            case "Generator" -> skip(14);
            case "Stove" -> skip(11);
            case "Compost" -> skip(16);
            case "Radio", "Television" -> {
                if (readUByte() != 0) skipObjectExtras();
            }
            // These types have no payload of their own.
            case "Jukebox", "IsoObject", "BrokenGlass" -> {
            }
            case "Barbecue" -> {
                skip(14);
                if (readUByte() != 0) skip(4);
                if (readUByte() != 0) skip(4);
            }
            case "Fireplace" -> skip(13);
            case "Fire" -> skip(47);
            case "Trap" -> {
                skip(60);
                readString();
                readString();
                if (readUByte() != 0) skipBlob();
            }
            case "Thumpable" -> {
                // Bit 0 sets the open or closed state, and the other bits gate fields in a fixed
                // order; for example a value of 0x9 gives "open" and one 4-byte skip.
                long special = input.getLong();
                state = (special & 1) != 0 ? "open" : "closed";
                for (long bit : new long[]{8, 16, 32, 64, 128, 1_048_576}) if ((special & bit) != 0) skip(4);
                if ((special & 2_097_152) != 0) skipLuaTable(0);
                if ((special & 4_194_304) != 0) skipLuaTable(0);
                for (long bit : new long[]{67_108_864, 134_217_728, 268_435_456, 536_870_912}) {
                    if ((special & bit) != 0) skip(4);
                }
                if ((special & 1_073_741_824) != 0) skip(2);
                for (long bit : new long[]{1L << 31, 1L << 32, 1L << 33, 1L << 37}) {
                    if ((special & bit) != 0) skip(4);
                }
                if ((special & (1L << 38)) != 0) readString();
                if ((special & (1L << 39)) != 0) skip(4);
                if ((special & (1L << 42)) != 0) skipLuaTable(0);
            }
            case "ClothingDryer" -> skip(1);
            case "ClothingWasher" -> skip(5);
            case "CombinationWasherDryer" -> skip(7);
            case "StackedWasherDryer" -> skip(6);
            case "CarBatteryCharger" -> {
                if (readUByte() != 0) skipBlob();
                if (readUByte() != 0) skipBlob();
                skip(9);
            }
            case "FeedingTrough" -> {
                int storedFood = count(input.getInt(), 1024);
                for (int i = 0; i < storedFood; i++) {
                    readString();
                    skip(4);
                }
                skip(4);
                if (readUByte() != 0) skip(8);
                skip(1);
            }
            case "Hutch" -> {
                int nestsBox = input.getInt();
                int nestBoxWorld = input.getInt();
                skip(4);
                // The nest block is present only when either leading int is zero or negative.
                if (nestsBox <= 0 || nestBoxWorld <= 0) {
                    readString();
                    skip(14);
                    skipBlob();
                    skip(8);
                    int nestCount = count(readUByte(), 127);
                    for (int nest = 0; nest < nestCount; nest++) {
                        int entryCount = count(readUByte(), 127);
                        for (int entry = 0; entry < entryCount; entry++) skipBlob();
                        // Any occupied nest fails the whole chunk.
                        if (readUByte() != 0) throw new IOException("Occupied saved nest requires native capture");
                    }
                }
            }
            case "Mannequin" -> {
                skip(5);
                readString();
                readString();
                skipCharacterVisual();
                if (readUByte() != 0) {
                    skip(4);
                    skipModelData();
                    skipNameList();
                }
            }
            // AnimalTrack and ButcherHook are in the dictionary but have no case here, so their
            // objects also end up in this branch.
            default -> throw new IOException("Unsupported saved object " + type);
        }

        // The base sprite is added only after its type payload has been fully consumed.
        if (sprite != null) results.add(new WorldSource(sprite, chunkX, chunkY, level, state));
    }

    /**
     * Reads a string, 48 bytes, an optional list of up to 10,000 entries of a string and 4 bytes
     * each, then 3 bytes, an optional string and 1 byte.
     */
    private void skipObjectExtras() throws IOException {
        readString();
        skip(48);
        if (readUByte() != 0) {
            skip(4);
            int poweredSquares = count(input.getInt(), 10_000);
            for (int i = 0; i < poweredSquares; i++) {
                readString();
                skip(4);
            }
        }
        skip(3);
        if (readUByte() != 0) readString();
        skip(1);
    }

    /**
     * A flags byte and three strings, then fields gated by the flags, then six length-prefixed
     * runs of up to 127 bytes each.
     */
    private void skipItemVisual() throws IOException {
        int flags = readUByte();
        readString();
        readString();
        readString();
        if ((flags & 1) != 0) skip(3);
        if ((flags & 2) != 0) skip(1);
        if ((flags & 4) != 0) skip(1);
        if ((flags & 8) != 0) skip(4);
        if ((flags & 16) != 0) readString();
        for (int i = 0; i < 6; i++) skip(count(readUByte(), 127));
    }

    private void skipCharacterVisual() throws IOException {
        int flags = readUByte();
        // The flag bits are tested in the order 4, 2, 8 and then 64, 16, 32, because that is the
        // order in which their fields are stored.
        for (int flag : new int[]{4, 2, 8}) if ((flags & flag) != 0) skip(3);
        skip(3);
        for (int flag : new int[]{64, 16, 32}) if ((flags & flag) != 0) readString();
        for (int i = 0; i < 3; i++) skip(count(readUByte(), 127));
        int items = count(readUByte(), 127);
        for (int i = 0; i < items; i++) skipItemVisual();
        readString();
        // A second flags byte gates the last two 3-byte fields.
        flags = readUByte();
        if ((flags & 4) != 0) skip(3);
        if ((flags & 2) != 0) skip(3);
    }

    /**
     * A count byte of up to 127, then a string and 2 bytes for each entry.
     */
    private void skipNameList() throws IOException {
        int count = count(readUByte(), 127);
        while (count-- > 0) {
            readString();
            skip(2);
        }
    }

    /**
     * Animal corpses fail the read; visual tag 0 is a full character visual, tag 1 is a string and
     * a byte, and a final optional array holds up to 1024 entries of 44 bytes.
     */
    private void skipCorpse() throws IOException {
        skip(24);
        if (readUByte() != 0) skipLuaTable(0);
        skip(2);
        if (readUByte() != 0) throw new IOException("Saved animal corpse requires native capture");
        skip(8);
        if (readUByte() != 0) skipCorpseBody();
        int visual = readUByte();
        if (visual == 0) skipCharacterVisual();
        else if (visual == 1) {
            readString();
            skip(1);
        } else throw new IOException("Unknown corpse visual");
        if (readUByte() != 0) {
            skip(4);
            skipModelData();
            skipNameList();
            skipNameList();
        }
        skip(16);
        readString();
        readString();
        skip(2);
        if (readUByte() != 0) skip(count(input.getInt(), 1024) * 44);
    }

    /**
     * The optional string list is present only when the leading int equals exactly 1.
     */
    private void skipCorpseBody() throws IOException {
        skip(4);
        readString();
        readString();
        readString();
        skip(4);
        readString();
        if (input.getInt() == 1) for (int i = 0, count = count(input.getInt(), 10_000); i < count; i++) readString();
        for (int i = 0, count = count(input.getInt(), 10_000); i < count; i++) {
            readString();
            skip(4);
        }
        readString();
        skip(8);
    }
}
