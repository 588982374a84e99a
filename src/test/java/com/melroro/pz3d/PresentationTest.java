/*
 * Exercises the 3D view's presentation layers by putting game objects through their usual render
 * calls and then reading back the frame the host saves. The @BeforeAll entry toggles 3D once and
 * waits for it, so every test shares that active view and the single local player, and each test
 * sets its own camera mode first. Most checks count pixels of one saturated magenta texture, which
 * magenta() builds and text() and chat() wrap into game text objects, so a nonzero count is
 * credited to the element under test. Each frame() call renders exactly one frame, which is why
 * captions queued before a call show up in it and are gone by the next.
 */
package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fmod.javafmod;
import se.krka.kahlua.vm.KahluaTable;
import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.chat.ChatElement;
import zombie.core.textures.Texture;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWaveSignal;
import zombie.radio.devices.DeviceData;
import zombie.inventory.types.InventoryContainer;
import zombie.scripting.objects.AmmoType;
import zombie.scripting.objects.CharacterTrait;
import zombie.ui.TextDrawObject;

/** Jobs 23-26: chat bubbles, search markers, the sound listener and the HUD readouts in 3D. */
class PresentationTest {
    /** transitionMillis right after the toggle that starts the entry. */
    static double entering;

    @BeforeAll
    static void enter() throws Exception {
        HostFixture.client("PresentationTest");
        HostFixture.pz3d("toggle");
        // Read before any frame advances, so the value belongs to the entry still in progress;
        // hudReadouts later expects -1.0 once the view has settled.
        entering = (Double) HostFixture.pz3d("transitionMillis");
        // Waits at most 3000 single frames, and the assertion below fails the whole class if 3D
        // never turns active.
        for (int i = 0; i < 3000 && !(Boolean) HostFixture.pz3d("active"); i++) HostFixture.frames(1);
        assertTrue((Boolean) HostFixture.pz3d("active"));
        HostFixture.frames(3);
    }

    @Test
    void chatBubbleNameAndHaloNoteAreDrawnIn3D() throws Exception {
        HostFixture.pz3d("cameraMode", 2.0);
        var other = new IsoPlayer();
        other.x = 88.5f;
        other.y = 85.5f;
        var chat = chat(other);
        // A baseline with no chat queued must hold no magenta, so the count after renderBatched
        // comes only from the bubble.
        assertEquals(0, magentaPixels(frame()));
        // renderBatched only queues the caption, and the next frame() draws it; the 2000 threshold
        // sits under the 4608 texels of the 96 by 48 line image, leaving room for it to be drawn
        // smaller.
        chat.renderBatched(0, 0, 0, false);
        assertTrue(magentaPixels(frame()) > 2000);
        // Collected captions last one frame: a bubble the game no longer draws is gone.
        assertEquals(0, magentaPixels(frame()));
        // Another player's name, drawn while the game renders that player, floats over the head.
        field(IsoGameCharacter.class, "userName").set(other, text(magenta(), 96, 24));
        other.renderlast();
        assertTrue(magentaPixels(frame()) > 1000);
        // The local player's halo note stays where the game puts it on the screen.
        var note = text(magenta(), 96, 48);
        field(IsoGameCharacter.class, "haloNote").set(IsoPlayer.instance, note);
        // The note is drawn at screen (200,600) with a 48-pixel-tall image, so (200,620) lies
        // inside it, and exact magenta there shows it kept its screen position.
        note.AddBatchedDraw(200, 600, true, 1f);
        assertEquals(0xff00ff, frame().getRGB(200, 620) & 0xffffff);
    }

    @Test
    void radioCaptionShowsOnlyWhileAudible() throws Exception {
        HostFixture.pz3d("cameraMode", 2.0);
        var radio = new IsoWaveSignal();
        radio.square = IsoWorld.instance.currentCell.getGridSquare(88, 84, 0);
        radio.deviceData = new DeviceData();
        radio.deviceData.deviceVolume = 0.5f;
        radio.deviceData.deviceVolumeRange = 12;
        var chat = chat(radio);
        // The first render happens while isTurnedOn is still false, so no caption may appear even
        // though volume and range are set.
        chat.renderBatched(0, 0, 0, false);
        assertEquals(0, magentaPixels(frame()), "switched off");
        radio.deviceData.isTurnedOn = true;
        chat.renderBatched(0, 0, 0, false);
        assertTrue(magentaPixels(frame()) > 1000);
        // Four and a half tiles away is past the fade of a 5-tile range.
        radio.deviceData.deviceVolumeRange = 5;
        chat.renderBatched(0, 0, 0, false);
        assertEquals(0, magentaPixels(frame()), "out of range");
    }

    @Test
    void searchEyeIconAndMarkerProjectionInFirstPerson() throws Exception {
        // A frame runs after each mode switch so firstPersonView reflects it: mode 2.0 reads as
        // not first person and mode 1.0 as first person.
        HostFixture.pz3d("cameraMode", 2.0);
        HostFixture.frames(1);
        assertFalse((Boolean) HostFixture.pz3d("firstPersonView"));
        HostFixture.pz3d("cameraMode", 1.0);
        HostFixture.frames(1);
        assertTrue((Boolean) HostFixture.pz3d("firstPersonView"));
        assertTrue((Boolean) HostFixture.pz3d("searchPresentation"));
        // An opaque white tint leaves the texture's magenta unchanged, so the pixel tests can find
        // it.
        KahluaTable state = table(), tint = table();
        tint.rawset("r", 1.0);
        tint.rawset("g", 1.0);
        tint.rawset("b", 1.0);
        tint.rawset("a", 1.0);
        state.rawset("isSearchMode", true);
        state.rawset("texture", magenta());
        state.rawset("textureColor", tint);
        state.rawset("textureWidth", 48.0);
        state.rawset("textureHeight", 48.0);
        HostFixture.pz3d("searchEye", state);
        BufferedImage image = frame();
        // The eye sits centred at the top of the screen, 12% down.
        assertEquals(0xff00ff, image.getRGB(640, 100) & 0xffffff);
        state.rawset("isSearchMode", false);
        // With isSearchMode false the same state must clear the eye on the next frame.
        HostFixture.pz3d("searchEye", state);
        assertEquals(0, magentaPixels(frame()));
        // A found forage item lies on its square in the world until Lua drops the marker.
        var item = new InventoryItem();
        item.texture = magenta();
        item.colorRed = item.colorGreen = item.colorBlue = 1;
        KahluaTable markers = table(), marker = table();
        marker.rawset("iconID", "forage-1");
        marker.rawset("iconClass", "forageIcon");
        marker.rawset("isoMarker", true);
        marker.rawset("textureColor", tint);
        marker.rawset("itemObj", item);
        marker.rawset("square", IsoWorld.instance.currentCell.getGridSquare(88, 86, 0));
        marker.rawset("xCoord", 88.0);
        marker.rawset("yCoord", 86.0);
        marker.rawset("zCoord", 0.0);
        markers.rawset("forage-1", marker);
        // markers is keyed by icon id; the next call with an empty table removes the lying item
        // from the frame.
        HostFixture.pz3d("searchIcons", markers);
        assertTrue(magentaPixels(frame()) > 1000);
        HostFixture.pz3d("searchIcons", table());
        assertEquals(0, magentaPixels(frame()));
        // A marker straight ahead projects near the screen centre; one behind is pinned to the border.
        KahluaTable ahead = table(), behind = table();
        // With the player at (88.5, 88.5) facing north, y 80.5 is eight tiles ahead and y 95.5
        // seven tiles behind; 640 is the same centre column used for the eye, checked within 40
        // pixels.
        assertTrue((Boolean) HostFixture.pz3d("searchProject", 88.5, 80.5, 0.5, ahead));
        assertEquals(true, ahead.rawget("visible"));
        assertEquals(640, (Double) ahead.rawget("x"), 40);
        assertTrue((Boolean) HostFixture.pz3d("searchProject", 88.5, 95.5, 0.5, behind));
        assertEquals(false, behind.rawget("visible"));
    }

    @Test
    void soundListenerFollowsTheCameraAfterEachTick() {
        HostFixture.pz3d("cameraMode", 1.0);
        // Clearing the recorded listener values first makes index 0 the entry written during the
        // next frame.
        javafmod.listeners.clear();
        HostFixture.frames(1);
        float[] values = javafmod.listeners.get(0);
        assertEquals(88.5, values[0], 0.5);
        assertEquals(88.5, values[1], 0.5);
        assertEquals(0, values[2], 0.01);
        // The player faces north (-y), so the listener does too.
        assertTrue(values[7] < -0.9f, "forward y " + values[7]);
        // A deaf character's listener is left to the game.
        IsoPlayer.instance.traits.add(CharacterTrait.DEAF);
        try {
            javafmod.listeners.clear();
            HostFixture.frames(1);
            assertNull(javafmod.listeners.get(0));
        } finally {
            IsoPlayer.instance.traits.remove(CharacterTrait.DEAF);
        }
    }

    @Test
    void hudReadouts() {
        assertTrue(entering >= 0);
        assertEquals(-1.0, HostFixture.pz3d("transitionMillis"));
        HostFixture.frames(3);
        // The fps readout needs a few frames to report a positive count, hence the three frames
        // before it.
        assertTrue((Integer) HostFixture.pz3d("fps") > 0);
        GameTime.getInstance().setTimeOfDay(13.5f);
        // 13.5 hours formats as 13:30, which the stats line must then also carry.
        assertEquals("13:30", HostFixture.pz3d("gameClock"));
        String stats = (String) HostFixture.pz3d("stats");
        assertTrue(stats.startsWith("pz3d ") && stats.contains(" | 13:30 | "), stats);
        assertFalse(stats.contains("| 0 / "), stats);
        // A pistol with 14 loaded and one chambered; reserve counts loose rounds, loaded
        // magazines and a bag's rounds, never the weapon itself.
        var player = IsoPlayer.instance;
        var pistol = new HandWeapon();
        pistol.displayName = "Pistol";
        pistol.ranged = true;
        pistol.currentAmmoCount = 14;
        pistol.roundChambered = true;
        pistol.ammoType = new AmmoType();
        pistol.ammoType.itemKey = "Base.Bullets9mm";
        pistol.magazineType = "Base.9mmClip";
        // fullType is set to the magazine type, so a reserve count that matched items by type
        // alone would also count the pistol.
        pistol.fullType = "Base.9mmClip";
        var magazine = item("Base.9mmClip");
        magazine.currentAmmoCount = 15;
        var bag = new InventoryContainer();
        bag.inventory = new ItemContainer();
        bag.inventory.items.addAll(List.of(item("Base.Bullets9mm"), item("Base.Bullets9mm")));
        player.inventory.items.addAll(List.of(pistol, magazine, bag, item("Base.Bullets9mm"), item("Base.Nails")));
        player.primaryHandItem = pistol;
        try {
            // Weapon status is 14 loaded plus 1 chambered = 15; reserve is 1 loose round + 15 in
            // the magazine + 2 in the bag = 18, leaving out the nails and the pistol's own 14.
            assertEquals("Pistol [15]", HostFixture.pz3d("weaponStatus"));
            assertEquals(18, HostFixture.pz3d("reserveAmmo"));
        } finally {
            player.primaryHandItem = null;
            player.inventory.items.clear();
            GameTime.getInstance().setTimeOfDay(10f);
        }
        // With nothing in hand both readouts fall back to an empty string and zero.
        assertEquals("", HostFixture.pz3d("weaponStatus"));
        assertEquals(0, HostFixture.pz3d("reserveAmmo"));
    }

    /** A chat element of the owner showing one fresh line: a magenta image 96x48. */
    static ChatElement chat(Object owner) throws Exception {
        var chat = new ChatElement(owner);
        chat.hasChatToDisplay = true;
        var line = text(magenta(), 96, 48);
        line.internalClock = 5;
        // playerLines is an array; the first slot's chatLines is swapped for an array holding just
        // the magenta line.
        Object lines = ((Object[]) field(ChatElement.class, "playerLines").get(chat))[0];
        field(lines.getClass(), "chatLines").set(lines, new TextDrawObject[] { line });
        return chat;
    }

    static InventoryItem item(String type) {
        var item = new InventoryItem();
        item.fullType = type;
        return item;
    }

    static KahluaTable table() {
        return LuaManager.platform.newTable();
    }

    /** A texture of one opaque magenta, a colour the stand-in world never shows. */
    static Texture magenta() {
        var texture = Texture.blank("t5-magenta", 96, 96);
        var pixels = texture.getTextureId().pixels;
        // Each texel is four bytes in RGBA order, so the stride of 4 writes red 255, green 0, blue
        // 255 and alpha 255 once per texel.
        for (int i = 0; i < pixels.capacity(); i += 4) pixels.put(i, (byte) 255).put(i + 1, (byte) 0).put(i + 2, (byte) 255).put(i + 3, (byte) 255);
        return texture;
    }

    /** Text laid out by the game as one line holding one image element of the given size. */
    static TextDrawObject text(Texture image, int width, int height) throws Exception {
        var text = new TextDrawObject();
        text.width = width;
        text.height = height;
        // Both inner classes are created by reflection, and line and element get the same width
        // and height so the laid-out line matches the image.
        Object line = create("zombie.ui.TextDrawObject$DrawLine"), element = create("zombie.ui.TextDrawObject$DrawElement");
        for (Object part : new Object[] { line, element }) {
            field(part.getClass(), "w").set(part, (float) width);
            field(part.getClass(), "h").set(part, (float) height);
        }
        field(element.getClass(), "isImage").set(element, true);
        field(element.getClass(), "tex").set(element, image);
        ((List<Object>) field(line.getClass(), "elements").get(line)).add(element);
        ((List<Object>) field(TextDrawObject.class, "lines").get(text)).add(line);
        return text;
    }

    static Object create(String name) throws Exception {
        Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs one frame and returns it as shown (the host's save). */
    static BufferedImage frame() throws Exception {
        Path png = Files.createTempFile("pz3d-frame", ".png");
        // saveTo is a static field of the host; setting it makes the next frame be written to this
        // file, which is then read back as the image.
        field(example.Host.class, "saveTo").set(null, png);
        HostFixture.frames(1);
        return ImageIO.read(png.toFile());
    }

    static int magentaPixels(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Red and blue above 200 with green below 60 still count filtered or blended edge
                // pixels as magenta.
                if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) > 200) count++;
            }
        return count;
    }
}
