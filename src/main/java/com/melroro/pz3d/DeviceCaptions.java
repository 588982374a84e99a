/*
 * Converts text and icons that the game would draw as 2D overlays into lists of textured quads,
 * each group anchored either at a world position or at a fraction of the screen, so that another
 * renderer can draw them. These overlays are chat lines from characters and radio-type devices,
 * player names, the local player's halo note and a search-mode icon. The hooks collect,
 * collectName and collectHalo fill static per-frame maps and fields. Each hook returns false for
 * an element it does not handle, and true once it has settled that element's caption, even when
 * the caption is empty. take() drains everything once per frame, appends a centred icon row in
 * first person, and resets the per-frame state. beginCharacter and endCharacter must bracket a
 * character's render so collectName knows whose name it sees, and text layout is read by
 * reflection from the game's TextDrawObject and ChatElement internals.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import se.krka.kahlua.vm.KahluaTable;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.chat.ChatElement;
import zombie.chat.ChatElementOwner;
import zombie.core.Core;
import zombie.core.fonts.AngelCodeFont;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.textures.Texture;
import zombie.iso.IsoGridSquare;
import zombie.iso.areas.IsoBuilding;
import zombie.iso.objects.IsoWaveSignal;
import zombie.radio.devices.DeviceData;
import zombie.radio.devices.WaveSignalDevice;
import zombie.scripting.objects.CharacterTrait;
import zombie.ui.TextDrawHorizontal;
import zombie.ui.TextDrawObject;
import zombie.ui.UIFont;
import zombie.ui.UIManager;
import zombie.vehicles.VehiclePart;

public final class DeviceCaptions {
    /**
     * scale() returns 0 whenever the fade falls below this value, so a caption disappears at a
     * quarter size instead of shrinking to an unreadable speck.
     */
    static final float MIN_READABLE_SCALE = 0.25f;

    /**
     * One rectangle in caption-local pixels, with texture coordinates u0..v1 and an RGBA tint; a
     * null texture makes it a solid fill with coordinates 0..1.
     */
    record Quad(Texture texture, float x, float y, float w, float h, float u0, float v0,
                float u1, float v1, float r, float g, float b, float a) {}

    /**
     * A group of quads laid out from its own origin, plus the bounding width and height that
     * layoutIcons uses to place groups side by side.
     */
    private record Icon(float width, float height, List<Quad> quads) {}

    /**
     * When screen is false, x, y and z are a world anchor and size scales the quads. When screen
     * is true, x and y are fractions of the screen size (x = 640 on a 1280-wide screen gives 0.5)
     * and z is 0.
     */
    record Caption(float x, float y, float z, float size, List<Quad> quads, boolean screen) {
        /**
         * Shorthand for a world-anchored caption.
         */
        Caption(float x, float y, float z, float size, List<Quad> quads) {
            this(x, y, z, size, quads, false);
        }
    }

    /**
     * Smooth falloff from full size near the source to nothing at the radius;
     * captions below the readable scale are hidden.
     */
    static float scale(float distance, float radius) {
        // NaN or infinite input, a radius of zero or below, or a source at or past the radius all
        // give 0, which callers treat as hidden.
        if (!Float.isFinite(distance) || !Float.isFinite(radius) || radius <= 0.0F
                || distance >= radius) {
            return 0.0F;
        }
        // The full-size zone is 20% of the radius, capped at 3 units: a radius of 10 gives 2, and
        // a radius of 30 gives 3.
        float near = Math.min(3.0F, radius * 0.2F);
        if (distance <= near) {
            return 1.0F;
        }
        // t runs from 0 to 1 across the fade band, and fade is 1 minus the smoothstep 3t² − 2t³.
        // With radius 10 and distance 6, t = 0.5 and fade = 0.5. At distance 8, t = 0.75 and fade
        // ≈ 0.156, which is below the readable scale, so the result is 0.
        float t = (distance - near) / (radius - near);
        float fade = 1.0F - t * t * (3.0F - 2.0F * t);
        return fade < MIN_READABLE_SCALE ? 0.0F : fade;
    }

    static float rangeMultiplier(boolean playerInside, boolean sameRoom,
                                 boolean anyBuilding, float verticalDistance) {
        // Range doubles when the player shares the owner's building and is in the same room or
        // less than one level apart. It halves when either side is in some building but they do
        // not share it, and otherwise stays at 1. anyBuilding is false whenever playerInside is
        // true.
        float multiplier = playerInside && (sameRoom || verticalDistance < 1.0F) ? 2.0F
                : anyBuilding ? 0.5F : 1.0F;
        // Each level of separation from one level upward removes a further 25%: 1 level gives
        // ×0.75, 2 gives ×0.5, and 4 or more gives 0. For example, sharing a building from a
        // different room one level apart gives 1.0 × 0.75.
        if (verticalDistance >= 1.0F) {
            multiplier *= Math.max(0.0F, 1.0F - verticalDistance * 0.25F);
        }
        return multiplier;
    }

    static float audibleRange(DeviceData data, ChatElementOwner owner,
                              IsoPlayer player) {
        // Returns 0 for no device data, a device that is off, a volume that is not above zero
        // (which also rejects NaN), or a deaf player.
        if (data == null || !data.getIsTurnedOn() || !(data.getDeviceVolume() > 0.0F)
                || player.hasTrait(CharacterTrait.DEAF)) {
            return 0.0F;
        }
        float range = data.getDeviceVolumeRange();
        IsoGridSquare ownerSquare = owner.getSquare();
        IsoGridSquare playerSquare = player.getSquare();
        // Without both squares, no building test is possible, so the device's raw volume range is
        // used.
        if (ownerSquare != null && playerSquare != null) {
            IsoBuilding ownerBuilding = ownerSquare.getBuilding();
            IsoBuilding playerBuilding = player.getBuilding();
            // Being inside needs a non-null player building that is the very same object as the
            // building of the owner's square.
            boolean playerInside = playerBuilding != null && playerBuilding == ownerBuilding;
            // Rooms are compared by reference, so two squares that both have no room count as the
            // same room.
            boolean sameRoom = ownerSquare.getRoom() == playerSquare.getRoom();
            boolean anyBuilding = !playerInside && (playerBuilding != null || ownerBuilding != null);
            return range * rangeMultiplier(playerInside, sameRoom, anyBuilding,
                    Math.abs(player.getZ() - owner.getZ()));
        }
        return range;
    }

    static Vector3f project(Matrix4f viewProjection, float x, float y, float z,
                            int screenWidth, int screenHeight) {
        Vector4f clip = viewProjection.transform(new Vector4f(x, y, z, 1.0F));
        // Rejects points behind the camera (w ≤ 0), a non-finite w, or any clip coordinate outside
        // ±w; the caller gets null in those cases.
        if (!Float.isFinite(clip.w) || clip.w <= 0.0F || clip.z < -clip.w
                || clip.z > clip.w || Math.abs(clip.x) > clip.w
                || Math.abs(clip.y) > clip.w) {
            return null;
        }
        // Maps normalised device coordinates to pixels with y flipped: (0, 0) on a 1920×1080
        // screen becomes (960, 540), and NDC y = 1 becomes row 0 at the top.
        return new Vector3f((clip.x / clip.w + 1.0F) * screenWidth * 0.5F,
                (1.0F - clip.y / clip.w) * screenHeight * 0.5F, 0.0F);
    }

    /**
     * Chat captions for the current frame, keyed by chat element. Insertion order is kept, and
     * collect removes before it puts, so a re-collected element moves to the end of the draw
     * order.
     */
    private static final LinkedHashMap<ChatElement, Caption> chatCaptions =
            new LinkedHashMap<>();
    /**
     * Name captions for the current frame, one per character.
     */
    private static final LinkedHashMap<IsoGameCharacter, Caption> characterCaptions =
            new LinkedHashMap<>();
    /**
     * The character whose render is in progress, set by beginCharacter and read by collectName.
     */
    private static IsoGameCharacter currentCharacter;
    /**
     * The halo note caption, rebuilt by collectHalo each frame.
     */
    private static Caption haloCaption;
    /**
     * Image elements from the local player's name, shown as icons in first person.
     */
    private static List<Icon> nameIcons = List.of();
    /**
     * Kept across take() resets; only searchEye and clear change it.
     */
    private static Icon searchIcon;

    static List<Caption> take() {
        // Output order is chat, then names, then halo, then the icon row, so later entries come
        // after earlier ones in the returned list.
        ArrayList<Caption> captions = new ArrayList<>(chatCaptions.values());
        captions.addAll(characterCaptions.values());
        if (haloCaption != null) {
            captions.add(haloCaption);
        }
        // The icon row appears only in first person with the map closed and the UI visible. The
        // search icon goes first, followed by the name icons.
        if (firstPerson() && !Main.mapOpen() && UIManager.visibleAllUi) {
            ArrayList<Icon> icons = new ArrayList<>();
            if (searchIcon != null && SearchPresentation.enabled()) {
                icons.add(searchIcon);
            }
            icons.addAll(nameIcons);
            Caption icon = layoutIcons(icons);
            if (icon != null) {
                captions.add(icon);
            }
        }
        // Per-frame state is cleared after gathering so a caption that is not collected again next
        // frame disappears; searchIcon is kept.
        resetCaptions();
        return List.copyOf(captions);
    }

    private static void resetCaptions() {
        chatCaptions.clear();
        characterCaptions.clear();
        haloCaption = null;
        currentCharacter = null;
        nameIcons = List.of();
    }

    static void clear() {
        // Unlike the per-frame reset, this also drops the search icon.
        resetCaptions();
        searchIcon = null;
    }

    static boolean firstPerson() {
        return Main.active() && !Camera.thirdView() && !FreeCamera.active();
    }

    static void searchEye(KahluaTable state) {
        // Cleared first so that every early return leaves no icon.
        searchIcon = null;
        // Only a value that is exactly Boolean.TRUE turns search mode on.
        if (state == null || !Boolean.TRUE.equals(state.rawget("isSearchMode"))) {
            return;
        }
        Object textureValue = state.rawget("texture");
        Object colorValue = state.rawget("textureColor");
        if (!(textureValue instanceof Texture texture)
                || !(colorValue instanceof KahluaTable tint)) {
            return;
        }
        // Missing or non-numeric keys read as 0 and are then rejected by the positivity check.
        // Missing r, g or b tint values also read as 0, which gives black.
        float width = rawFloat(state, "textureWidth");
        float height = rawFloat(state, "textureHeight");
        float alpha = rawFloat(tint, "a");
        if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(alpha)
                || width <= 0.0F || height <= 0.0F || alpha <= 0.0F) {
            return;
        }
        ArrayList<Quad> quads = new ArrayList<>();
        addQuad(quads, texture, 0.0F, 0.0F, width, height, rawFloat(tint, "r"),
                rawFloat(tint, "g"), rawFloat(tint, "b"), alpha);
        searchIcon = new Icon(width, height, List.copyOf(quads));
    }

    private static float rawFloat(KahluaTable state, String key) {
        Object raw = state.rawget(key);
        // Any Lua number is narrowed to float; everything else, including nil, becomes 0.
        return raw instanceof Number value ? value.floatValue() : 0.0F;
    }

    private static Caption layoutIcons(List<Icon> icons) {
        if (icons.isEmpty()) {
            return null;
        }
        float spacing = 4.0F;
        // Total width is the sum of the icon widths plus 4 between each pair: widths 20 and 30
        // give 54.
        float width = spacing * (icons.size() - 1);
        float height = 0.0F;
        for (Icon icon : icons) {
            width += icon.width;
            height = Math.max(height, icon.height);
        }
        // The row starts at −width/2 so it centres on the anchor. With the example above, the
        // first icon sits at −27 and the second at −27 + 20 + 4 = −3.
        float x = -width * 0.5F;
        ArrayList<Quad> quads = new ArrayList<>();
        for (Icon icon : icons) {
            // Shorter icons are centred vertically within the tallest one: heights 20 and 30 put
            // the first icon at y = 5.
            float y = (height - icon.height) * 0.5F;
            for (Quad quad : icon.quads) {
                quads.add(new Quad(quad.texture, quad.x + x, quad.y + y, quad.w,
                        quad.h, quad.u0, quad.v0, quad.u1, quad.v1, quad.r,
                        quad.g, quad.b, quad.a));
            }
            x += icon.width + spacing;
        }
        // Anchored at half the screen width and 12% down from the top, at full size.
        return new Caption(0.5F, 0.12F, 0.0F, 1.0F, List.copyOf(quads), true);
    }

    static float nameHeight(IsoGameCharacter target) {
        // Gives the name text's height only while it is enabled and has a positive width;
        // otherwise it gives 0.
        TextDrawObject text = (TextDrawObject) readField(NameField.TEXT, target);
        return text != null && text.getEnabled() && text.getWidth() > 0
                ? text.getHeight() : 0;
    }

    // Brackets a character's render so that name text drawn inside it can be
    // attributed to that character.
    public static void beginCharacter(IsoGameCharacter target) {
        // While the mod is inactive, no character is tracked, so collectName declines every call.
        currentCharacter = Main.active() ? target : null;
        if (currentCharacter != null) {
            // Drops last frame's name caption now, so a character whose name is not drawn this
            // time ends up with none.
            characterCaptions.remove(target);
        }
    }

    public static void endCharacter(IsoGameCharacter target) {
        // Only the matching character clears the slot, so a mismatched end leaves another
        // character's bracket intact.
        if (currentCharacter == target) {
            currentCharacter = null;
        }
    }

    public static boolean collectName(TextDrawObject self, boolean masked) {
        IsoGameCharacter target = currentCharacter;
        // Declines unless the mod is active, the bracketed character is a player, and self is that
        // player's own userName object; the game then draws the text itself.
        if (!Main.active() || !(target instanceof IsoPlayer)
                || readField(NameField.TEXT, target) != self) {
            return false;
        }
        // Removed before the visibility checks, so a hidden name still returns true but leaves no
        // caption.
        characterCaptions.remove(target);
        // The local player's name in first person becomes icons only (its image elements), and its
        // text is not kept.
        boolean local = target == IsoPlayer.getInstance() && firstPerson();
        if (local) {
            nameIcons = List.of();
        }
        if (Main.mapOpen() || !UIManager.visibleAllUi || !self.getEnabled()
                || self.getWidth() <= 0 || self.getHeight() <= 0) {
            return true;
        }
        if (local) {
            nameIcons = collectIcons(self, masked);
            return true;
        }
        ArrayList<Quad> quads = new ArrayList<>();
        Object alignment = readField(Fields.ALIGN, self);
        // addTextQuads centres each row on originX. Shifting by half the width therefore makes a
        // one-row left-aligned name start at the anchor and a right-aligned one end there.
        float x = alignment == TextDrawHorizontal.Left
                ? self.getWidth() * 0.5F
                : alignment == TextDrawHorizontal.Right ? -self.getWidth() * 0.5F
                : 0.0F;
        // The origin is raised by the text height so the name sits above the anchor, and no
        // backdrop is drawn.
        addTextQuads(quads, self, x, -self.getHeight(), 1.0F,
                readFloat(Fields.A, self), false, masked);
        if (!quads.isEmpty()) {
            Vector3f anchor = characterAnchor(target);
            characterCaptions.put(target, new Caption(anchor.x, anchor.y, anchor.z,
                    1.0F, List.copyOf(quads)));
        }
        return true;
    }

    private static List<Icon> collectIcons(TextDrawObject self, boolean masked) {
        ArrayList<Icon> icons = new ArrayList<>();
        float alpha = readFloat(Fields.A, self);
        // Only elements flagged as images with a non-null texture become icons. Each is laid out
        // at its own origin and sized by the element's w and h fields.
        for (Object row : (List<?>) readField(Fields.ROWS, self)) {
            for (Object element : (List<?>) readField(Fields.ELEMENTS, row)) {
                if (!(Boolean) readField(Fields.IMAGE, element)
                        || readField(Fields.TEXTURE, element) == null) {
                    continue;
                }
                float width = readFloat(Fields.WIDTH, element);
                float height = readFloat(Fields.HEIGHT, element);
                ArrayList<Quad> quads = new ArrayList<>();
                addElementQuads(quads, self, element, 0.0F, 0.0F, 1.0F, alpha,
                        masked);
                if (!quads.isEmpty()) {
                    icons.add(new Icon(width, height, List.copyOf(quads)));
                }
            }
        }
        return List.copyOf(icons);
    }

    /**
     * A holder class, so the field lookup runs on first use; if the lookup fails, that first
     * access throws ExceptionInInitializerError wrapping the IllegalStateException.
     */
    private static final class NameField {
        static final Field TEXT = findField("zombie.characters.IsoGameCharacter",
                "userName");
    }

    public static boolean collectHalo(TextDrawObject self, double x, double y,
                                      boolean masked, float alpha) {
        if (!Main.active()) {
            return false;
        }
        IsoPlayer local = IsoPlayer.getInstance();
        // Handles only the local player's haloNote object; any other text is left to the game.
        if (local == null || readField(HaloField.NOTE, local) != self) {
            return false;
        }
        // Reset before the checks, so a hidden, transparent or badly placed halo gives no caption
        // but still returns true.
        haloCaption = null;
        if (!Main.mapOpen() && UIManager.visibleAllUi && alpha > 0.0F
                && Double.isFinite(x) && Double.isFinite(y)) {
            Core core = Core.getInstance();
            ArrayList<Quad> quads = new ArrayList<>();
            addTextQuads(quads, self, 0.0F, 0.0F, 1.0F, alpha, false, masked);
            if (!quads.isEmpty()) {
                // Pixel coordinates are stored as screen fractions: x = 960 on a 1920-wide screen
                // gives 0.5.
                haloCaption = new Caption((float) x / core.getScreenWidth(),
                        (float) y / core.getScreenHeight(), 0.0F, 1.0F,
                        List.copyOf(quads), true);
            }
        }
        return true;
    }

    private static final class HaloField {
        static final Field NOTE = findField("zombie.characters.IsoGameCharacter",
                "haloNote");
    }

    public static boolean collect(ChatElement self, int playerNumber, boolean prefix) {
        // Uses 0, 0 as the replacement position, which matters only for the local player's own
        // chat in first person.
        return collect(self, playerNumber, prefix, 0, 0);
    }

    public static boolean collect(ChatElement self, int playerNumber, boolean prefix,
                                  int replacementX, int replacementY) {
        if (!Main.active()) {
            return false;
        }
        Object owner = readField(Fields.OWNER, self);
        boolean character = owner instanceof IsoGameCharacter;
        // Only characters, wave-signal objects and vehicle parts are handled; any other owner
        // returns false.
        if (!character && !(owner instanceof IsoWaveSignal)
                && !(owner instanceof VehiclePart)) {
            return false;
        }
        // Removed up front so that every early true return below leaves this element with no
        // caption.
        chatCaptions.remove(self);
        if (Main.mapOpen() || !UIManager.visibleAllUi || !self.getHasChatToDisplay()) {
            return true;
        }
        IsoPlayer local = IsoPlayer.getInstance();
        // Captions are built only for the local player's view; a wave signal that has no square is
        // skipped.
        if (local == null || playerNumber != local.getPlayerNum()
                || (owner instanceof IsoWaveSignal signal && signal.getSquare() == null)) {
            return true;
        }

        if (character) {
            IsoGameCharacter target = (IsoGameCharacter) owner;
            List<Quad> quads = chatLineQuads(self, playerNumber, prefix);
            if (!quads.isEmpty()) {
                // The local player's own chat in first person goes to screen space at the given
                // replacement pixels; everyone else's follows the head anchor.
                if (target == local && !Camera.thirdView() && !FreeCamera.active()) {
                    Core core = Core.getInstance();
                    chatCaptions.put(self, new Caption(
                            (float) replacementX / core.getScreenWidth(),
                            (float) replacementY / core.getScreenHeight(), 0.0F,
                            1.0F, quads, true));
                } else {
                    Vector3f anchor = characterAnchor(target);
                    chatCaptions.put(self, new Caption(anchor.x, anchor.y, anchor.z,
                            1.0F, quads));
                }
            }
            return true;
        }
        // The remaining owners are the two device kinds, read both as chat owners for position and
        // as wave-signal devices for volume.
        ChatElementOwner emitter = (ChatElementOwner) owner;
        float range = audibleRange(((WaveSignalDevice) owner).getDeviceData(), emitter, local);
        if (range <= 0.0F) {
            return true;
        }
        // Wave-signal objects are offset half a unit on x and y; vehicle parts use their position
        // as it is.
        float headroom = owner instanceof IsoWaveSignal ? 0.5F : 0.0F;
        float x = emitter.getX() + headroom;
        float y = emitter.getY() + headroom;
        // Converts the level number into height with the same factor that characterAnchor uses.
        float z = emitter.getZ() * 2.44949F;
        // The fade uses horizontal distance only, because vertical separation is already folded
        // into the range. With a range of 10 and a distance of 2, the scale is 1.0.
        float scale = scale((float) Math.sqrt((emitter.getX() - local.getX())
                * (emitter.getX() - local.getX()) + (emitter.getY() - local.getY())
                * (emitter.getY() - local.getY())), range);
        if (scale <= 0.0F) {
            return true;
        }
        List<Quad> quads = chatLineQuads(self, playerNumber, prefix);
        if (!quads.isEmpty()) {
            // Placed 1.35 above the emitter's height and sized by the fade.
            chatCaptions.put(self, new Caption(x, y, z + 1.35F, scale, quads));
        }
        return true;
    }

    static Vector3f characterAnchor(IsoGameCharacter target) {
        float z = target.getZ() * 2.44949F;
        ModelInstance model = target.getModel();
        AnimationPlayer animation = model == null ? null : model.animPlayer;
        // When the animation is ready, the anchor is 0.25 above the rendered head bone.
        if (animation != null && animation.isReady()) {
            Matrix4f world = ViewMath.model(target.getX(), target.getY(), z,
                    animation.getRenderedAngle());
            Vector3f head = HitVolumes.bone(animation, world, "Bip01_Head");
            if (head != null) {
                return head.add(0.0F, 0.0F, 0.25F);
            }
        }
        // Otherwise a fixed height by posture is used: 0.5 lying down, 1.35 sneaking, and 1.9
        // standing.
        return new Vector3f(target.getX(), target.getY(),
                z + (target.isOnFloor() ? 0.5F : target.isSneaking() ? 1.35F : 1.9F));
    }

    private static List<Quad> chatLineQuads(ChatElement self, int playerNumber,
                                            boolean prefix) {
        Object[] players = (Object[]) readField(Fields.PLAYER_LINES, self);
        // A player index outside the per-player array gives no quads rather than an exception.
        if (playerNumber < 0 || playerNumber >= players.length) {
            return List.of();
        }
        Object lines = players[playerNumber];
        TextDrawObject[] chat = (TextDrawObject[]) readField(Fields.CHAT_LINES, lines);
        float history = readFloat(Fields.HISTORY, self);
        float displayTime = readFloat(Fields.DISPLAY_TIME, lines);
        // Line alpha is min(1, clock / (displayTime / 4)). With a display time of 8 and a clock of
        // 1, displayMax is 2, so alpha is 0.5.
        float displayMax = displayTime / 4.0F;
        ArrayList<Quad> quads = new ArrayList<>();
        float offset = 0.0F;
        int visible = 0;
        for (TextDrawObject text : chat) {
            if (!text.getEnabled()) {
                continue;
            }
            // Enabled but zero-size lines still count as visible, so lines after them take the
            // history alpha.
            if (text.getWidth() <= 0 || text.getHeight() <= 0) {
                visible++;
                continue;
            }
            // Lines with no clock left, or radio-tagged lines when prefix is set, are skipped and
            // not counted.
            if (text.getInternalClock() <= 0.0F || prefix
                    && "radio".equals(text.getCustomTag())) {
                continue;
            }
            // Each drawn line stacks upward: the offset drops by its height plus 1 before drawing,
            // so the first line sits just above the anchor.
            offset -= (text.getHeight() + 1);
            float lineAlpha = Math.min(1.0F, text.getInternalClock()
                    / displayMax) * (visible == 0 ? 1.0F : history);
            if (lineAlpha > 0.0F) {
                addTextQuads(quads, text, 0.0F, offset, 1.0F, lineAlpha);
            }
            visible++;
        }
        return List.copyOf(quads);
    }

    private static void addTextQuads(List<Quad> quads, TextDrawObject self,
                                     float originX, float originY, float scale,
                                     float alpha) {
        // The backdrop follows ChatElement.doBackDrop, and every font except Dialogue gets the
        // outline.
        addTextQuads(quads, self, originX, originY, scale, alpha,
                ChatElement.doBackDrop,
                self.getDefaultFontEnum() != UIFont.Dialogue);
    }

    // Follows TextDrawObject's row and element layout, emitting textured quads
    // instead of drawing directly.
    private static void addTextQuads(List<Quad> quads, TextDrawObject self,
                                     float originX, float originY, float scale,
                                     float alpha, boolean background, boolean masked) {
        // The backdrop is a black quad with a null texture at 40% of the caption alpha, centred on
        // originX and covering the whole text box. It is emitted only while
        // ChatElement.backdropTexture is loaded.
        if (background && ChatElement.backdropTexture != null) {
            addQuad(quads, null, originX - self.getWidth() * scale * 0.5F, originY,
                    self.getWidth() * scale, self.getHeight() * scale,
                    0.0F, 0.0F, 0.0F, 0.4F * alpha);
        }

        float red = readFloat(Fields.R, self);
        float green = readFloat(Fields.G, self);
        float blue = readFloat(Fields.B_COLOR, self);
        float outlineRed = readFloat(Fields.OR, self);
        float outlineGreen = readFloat(Fields.OG, self);
        float outlineBlue = readFloat(Fields.OB, self);
        // The outline alpha is the text's outline alpha scaled by the caption alpha.
        float outlineAlpha = readFloat(Fields.OA, self) * alpha;
        AngelCodeFont defaultFont = (AngelCodeFont) readField(Fields.FONT, self);
        for (Object row : (List<?>) readField(Fields.ROWS, self)) {
            // Each row is centred on originX: a row 100 wide at scale 1 with originX 0 starts at
            // −50.
            float rowX = originX - readFloat(Fields.ROW_WIDTH, row) * scale * 0.5F;
            float rowHeight = readFloat(Fields.ROW_HEIGHT, row);
            for (Object element : (List<?>) readField(Fields.ELEMENTS, row)) {
                float elementWidth = readFloat(Fields.WIDTH, element);
                // An element shorter than its row moves down by half the difference: a row of
                // height 20 and an element of height 14 give +3.
                float centeredOffset = rowHeight
                        - readFloat(Fields.HEIGHT, element);
                float elementY = originY + centeredOffset * scale * 0.5F;
                // Elements with useColor set override the text's default colour.
                boolean explicitColour = (Boolean) readField(Fields.COLOR, element);
                float elementRed = explicitColour ? readFloat(Fields.ER, element) : red;
                float elementGreen = explicitColour ? readFloat(Fields.EG, element) : green;
                float elementBlue = explicitColour ? readFloat(Fields.EB, element) : blue;
                Texture texture = (Texture) readField(Fields.TEXTURE, element);
                if ((Boolean) readField(Fields.IMAGE, element) && texture != null) {
                    addElementQuads(quads, self, element, rowX, elementY, scale,
                            alpha, masked);
                } else {
                    AngelCodeFont font = (AngelCodeFont) readField(Fields.EFONT, element);
                    if (font == null) {
                        font = defaultFont;
                    }
                    // While the scramble value is positive, the scrambled string is drawn instead
                    // of the plain text.
                    String text = self.getScrambleVal() > 0.0F
                            ? (String) readField(Fields.SCRAMBLED, element)
                            : (String) readField(Fields.TEXT, element);
                    if (font != null && text != null) {
                        // The outline consists of four copies offset by one scaled unit diagonally
                        // in the outline colour. They are emitted before the main glyphs so the
                        // text lands on top.
                        if (masked) {
                            for (int dx = -1; dx <= 1; dx += 2) {
                                for (int dy = -1; dy <= 1; dy += 2) {
                                    glyphs(quads, font, rowX + dx * scale,
                                            elementY + dy * scale, scale, text,
                                            outlineRed, outlineGreen, outlineBlue,
                                            outlineAlpha);
                                }
                            }
                        }
                        glyphs(quads, font, rowX, elementY, scale, text,
                                elementRed, elementGreen, elementBlue, alpha);
                    }
                }
                // The pen advances by the element's width, and the next row starts one row height
                // lower.
                rowX += elementWidth * scale;
            }
            originY += rowHeight * scale;
        }
    }

    private static void addElementQuads(List<Quad> quads, TextDrawObject text,
                                        Object element, float x, float y,
                                        float scale, float alpha, boolean masked) {
        Texture texture = (Texture) readField(Fields.TEXTURE, element);
        // Text-image elements get outline copies and the text's default colour. Plain images are
        // drawn white unless the element sets its own colour.
        boolean explicitColour = (Boolean) readField(Fields.COLOR, element);
        boolean textImage = (Boolean) readField(Fields.TEXT_IMAGE, element);
        float width = readFloat(Fields.WIDTH, element) * scale;
        float height = readFloat(Fields.HEIGHT, element) * scale;

        if (masked && textImage) {
            for (int dx = -1; dx <= 1; dx += 2) {
                for (int dy = -1; dy <= 1; dy += 2) {
                    addQuad(quads, texture, x + dx * scale, y + dy * scale,
                            width, height, readFloat(Fields.OR, text),
                            readFloat(Fields.OG, text), readFloat(Fields.OB, text),
                            readFloat(Fields.OA, text) * alpha);
                }
            }
        }
        float red = explicitColour ? readFloat(Fields.ER, element)
                : textImage ? readFloat(Fields.R, text) : 1.0F;
        float green = explicitColour ? readFloat(Fields.EG, element)
                : textImage ? readFloat(Fields.G, text) : 1.0F;
        float blue = explicitColour ? readFloat(Fields.EB, element)
                : textImage ? readFloat(Fields.B_COLOR, text) : 1.0F;
        addQuad(quads, texture, x, y, width, height, red, green, blue, alpha);
    }

    private static void addQuad(List<Quad> quads, Texture texture, float x, float y,
                                float width, float height, float red, float green,
                                float blue, float alpha) {
        // Quads with no area or no alpha are dropped, so zero-size or fully faded items add
        // nothing.
        if (width <= 0.0F || height <= 0.0F || alpha <= 0.0F) {
            return;
        }
        // A null texture samples the full 0..1 range; otherwise the texture's own start and end
        // coordinates are used.
        quads.add(new Quad(texture, x, y, width, height,
                texture == null ? 0.0F : texture.getXStart(),
                texture == null ? 0.0F : texture.getYStart(),
                texture == null ? 1.0F : texture.getXEnd(),
                texture == null ? 1.0F : texture.getYEnd(), red, green, blue, alpha));
    }

    static void glyphs(List<Quad> quads, AngelCodeFont font, float originX,
                       float originY, float scale, String text, float red,
                       float green, float blue, float alpha) {
        if (font.chars == null) {
            return;
        }
        float x = 0.0F;
        float y = 0.0F;
        AngelCodeFont.CharDef previous = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline returns the pen to the left and moves it down by one line height.
            if (c == '\n') {
                x = 0.0F;
                y += font.getLineHeight() * scale;
                continue;
            }
            // Characters past the font table fall back to '?', and are skipped if '?' is out of
            // range too.
            if (c >= font.chars.length) {
                c = '?';
            }
            if (c >= font.chars.length) {
                continue;
            }
            AngelCodeFont.CharDef glyph = font.chars[c];
            if (glyph == null) {
                continue;
            }
            // Kerning between the previous glyph and this one is applied before placing it.
            if (previous != null) {
                x += previous.getKerning(c) * scale;
            }
            // Glyphs without an image still advance the pen, keeping the spacing correct.
            if (glyph.image != null) {
                addQuad(quads, glyph.image, originX + x + glyph.xoffset * scale,
                        originY + y + glyph.yoffset * scale, glyph.width * scale,
                        glyph.height * scale, red, green, blue, alpha);
            }
            x += glyph.xadvance * scale;
            previous = glyph;
        }
    }

    /**
     * Makes the field readable regardless of its access modifier. A missing class or field becomes
     * an IllegalStateException that names it.
     */
    private static Field findField(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(
                    "Native device caption field: " + className + "." + name,
                    error);
        }
    }

    private static Object readField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The field must hold a boxed number; any numeric type is converted to float.
     */
    private static float readFloat(Field field, Object owner) {
        return ((Number) readField(field, owner)).floatValue();
    }

    /**
     * A holder class whose lookups run on first access, so one missing field makes the first
     * caption call fail instead of failing at load time.
     */
    private static final class Fields {
        static final String PLAYER_LINES_CLASS =
                "zombie.chat.ChatElement$PlayerLines";
        static final String CHAT_ELEMENT_CLASS = "zombie.chat.ChatElement";
        static final String TEXT_DRAW_CLASS = "zombie.ui.TextDrawObject";
        static final String DRAW_LINE_CLASS = "zombie.ui.TextDrawObject$DrawLine";
        static final String DRAW_ELEMENT_CLASS = "zombie.ui.TextDrawObject$DrawElement";
        static final Field PLAYER_LINES = findField(CHAT_ELEMENT_CLASS, "playerLines");
        static final Field OWNER = findField(CHAT_ELEMENT_CLASS, "owner");
        static final Field CHAT_LINES = findField(PLAYER_LINES_CLASS, "chatLines");
        static final Field HISTORY = findField(CHAT_ELEMENT_CLASS, "historyVal");
        static final Field DISPLAY_TIME = findField(PLAYER_LINES_CLASS, "lineDisplayTime");
        static final Field ROWS = findField(TEXT_DRAW_CLASS, "lines");
        static final Field FONT = findField(TEXT_DRAW_CLASS, "defaultFont");
        static final Field R = findField(TEXT_DRAW_CLASS, "defaultR");
        static final Field G = findField(TEXT_DRAW_CLASS, "defaultG");
        static final Field B_COLOR = findField(TEXT_DRAW_CLASS, "defaultB");
        static final Field A = findField(TEXT_DRAW_CLASS, "defaultA");
        static final Field ALIGN = findField(TEXT_DRAW_CLASS, "defaultHorz");
        static final Field OR = findField(TEXT_DRAW_CLASS, "outlineR");
        static final Field OG = findField(TEXT_DRAW_CLASS, "outlineG");
        static final Field OB = findField(TEXT_DRAW_CLASS, "outlineB");
        static final Field OA = findField(TEXT_DRAW_CLASS, "outlineA");
        static final Field ROW_WIDTH = findField(DRAW_LINE_CLASS, "w");
        static final Field ROW_HEIGHT = findField(DRAW_LINE_CLASS, "h");
        static final Field ELEMENTS = findField(DRAW_LINE_CLASS, "elements");
        static final Field WIDTH = findField(DRAW_ELEMENT_CLASS, "w");
        static final Field HEIGHT = findField(DRAW_ELEMENT_CLASS, "h");
        static final Field COLOR = findField(DRAW_ELEMENT_CLASS, "useColor");
        static final Field ER = findField(DRAW_ELEMENT_CLASS, "r");
        static final Field EG = findField(DRAW_ELEMENT_CLASS, "g");
        static final Field EB = findField(DRAW_ELEMENT_CLASS, "b");
        static final Field TEXTURE = findField(DRAW_ELEMENT_CLASS, "tex");
        static final Field IMAGE = findField(DRAW_ELEMENT_CLASS, "isImage");
        static final Field TEXT_IMAGE = findField(DRAW_ELEMENT_CLASS, "isTextImage");
        static final Field EFONT = findField(DRAW_ELEMENT_CLASS, "font");
        static final Field TEXT = findField(DRAW_ELEMENT_CLASS, "text");
        static final Field SCRAMBLED = findField(DRAW_ELEMENT_CLASS,
                "scrambleText");
    }

    private DeviceCaptions() {}
}
