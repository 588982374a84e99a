// The example that plays the host (the game and its mod loader) for the mod; not part of the mod's jar.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjglx.opengl.Display;

import fmod.fmod.SoundListener;
import se.krka.kahlua.vm.KahluaTable;
import zombie.GameWindow;
import zombie.Lua.LuaJavaClassExposer;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.opengl.RenderThread;
import zombie.core.physics.CarController;
import zombie.core.physics.WorldSimulation;
import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationMultiTrack;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.SkinningBone;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.model.VehicleModelInstance;
import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.core.skinnedmodel.model.VertexBufferObject.VertexType;
import zombie.core.textures.Texture;
import zombie.gameStates.ChooseGameInfo;
import zombie.gameStates.IngameState;
import zombie.input.GameKeyboard;
import zombie.input.Mouse;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoLightSource;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.network.GameServer;
import zombie.pathfind.VehiclePoly;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.VehicleScript;
import zombie.ui.UIManager;
import zombie.vehicles.BaseVehicle;

/**
 * Does the host's part and no more: a game folder, a small world, the window, the loader's call of
 * the mod's entry, then the game loop in the game's order. Reads `PZ3D.name(args)` lines on standard
 * input as the game's Lua would and prints each result; `:save file.png` saves the current frame,
 * `:frames n` runs n frames, `:until PZ3D.name(args)` runs frames until that call answers true
 * (at most 3000), `:quit` ends. `--server` starts the dedicated-server side instead.
 */
public final class Host {
    /** World tiles 80..95 in x and y, level 0; the player stands in the middle. */
    static final int ORIGIN = 80, SIZE = 16;
    static SoundListener listener;
    static CarController car;
    /** Where the next frame is saved as a PNG, once it is shown. */
    static Path saveTo;

    public static void main(String[] args) throws Exception {
        boolean server = List.of(args).contains("--server");
        start(Path.of("target", "game"), server);
        if (server) return;
        var commands = new LinkedBlockingQueue<String>();
        var input = new Thread(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) commands.add(line);
            } catch (Exception ignored) {
            }
            commands.add(":quit");
        }, "host-stdin");
        input.setDaemon(true);
        input.start();
        while (!Display.isCloseRequested()) {
            String line = commands.poll();
            if (line == null) { frame(); continue; }
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals(":quit")) break;
            try {
                if (line.startsWith(":save ")) { saveTo = Path.of(line.substring(6).trim()); frame(); System.out.println("saved"); }
                else if (line.startsWith(":until ")) { for (int i = 0; i < 3000 && !Boolean.TRUE.equals(call(line.substring(7).trim())); i++) frame(); System.out.println(call(line.substring(7).trim())); }
                else if (line.startsWith(":frames ")) { for (int i = Integer.parseInt(line.substring(8).trim()); i > 0; i--) frame(); System.out.println("ok"); }
                else System.out.println(call(line));
            } catch (Throwable error) {
                System.out.println("error: " + error);
            }
        }
        System.exit(0);
    }

    /** The game folder and world, the window, then the loader's call of the mod's entry. */
    public static void start(Path game, boolean server) throws Exception {
        Path common = game.resolve("mods/pz3d/common").toAbsolutePath();
        // The mod's folder (src/main/mod) goes into the game's mods folder, as a mod install lays it out.
        Path folder = Path.of("src", "main", "mod");
        try (var files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path target = game.resolve("mods/pz3d").resolve(folder.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectories(common.resolve("media/lua/client"));
        Files.createDirectories(game.resolve("cache/Lua"));
        ZomboidFileSystem.instance.cacheDir = game.resolve("cache").toAbsolutePath().toString();
        ZomboidFileSystem.instance.mediaDir = game.resolve("media").toAbsolutePath().toFile();
        ZomboidFileSystem.instance.modIDs.add("pz3d");
        ZomboidFileSystem.instance.modDirs.put("pz3d", common.toString());
        var mod = new ChooseGameInfo.Mod();
        mod.commonDir = common.toString();
        mod.name = "pz3d";
        mod.versionDir = game.resolve("mods/pz3d/42").toAbsolutePath().toString();
        ChooseGameInfo.mods.put("pz3d", mod);
        GameServer.server = server;
        if (!server) {
            Display.create(1280, 720, "pz3d host");
            // The game's default key bindings (host key codes): W S A D, E, Space, Ctrl, Shift.
            Core.getInstance().keys.putAll(java.util.Map.of("Forward", 17, "Backward", 31, "Left", 30, "Right", 32,
                    "Interact", 18, "Melee", 57, "Aim", 29, "Run", 42));
            world();
            IngameState.instance = new IngameState();
            GameWindow.states.current = IngameState.instance;
            // The game's updates run inside GameWindow.logic.
            GameWindow.updates = () -> {
                GameKeyboard.update();
                Mouse.update();
                IngameState.instance.updateInternal();
                UIManager.update();
                IsoWorld.instance.updateInternal();
                IsoWorld.instance.currentCell.updateInternal();
                IsoWorld.instance.currentCell.getChunkMap(0).UpdateCellCache();
                IsoPlayer.instance.update();
                IsoPlayer.instance.postUpdateAnimating();
                car.update();
                place(car.vehicleObject);
                listener.tick();
            };
        }
        com.melroro.pz3d.entry.Main.main(new String[0]);
    }

    /** A cell of floors with a walled room (door, window, lamp, container), a vehicle and the player. */
    static void world() {
        var cell = new IsoCell();
        IsoWorld.instance.currentCell = cell;
        for (int wx = ORIGIN / 8; wx < (ORIGIN + SIZE) / 8; wx++)
            for (int wy = ORIGIN / 8; wy < (ORIGIN + SIZE) / 8; wy++) {
                var chunk = new IsoChunk();
                chunk.wx = wx;
                chunk.wy = wy;
                cell.chunkMap[0].setChunkDirect(chunk);
            }
        cell.chunkMap[0].worldX = ORIGIN / 8 - 5;
        cell.chunkMap[0].worldY = ORIGIN / 8 - 5;
        var floor = sprite("floors_exterior_natural_01_0", 0xff4f7a3a);
        floor.solidfloor = true;
        floor.properties.set(IsoFlagType.solidfloor);
        var wallN = sprite("walls_exterior_house_01_1", 0xffc8b89a);
        wallN.properties.set(IsoFlagType.WallN);
        wallN.properties.set(IsoFlagType.collideN);
        var wallW = sprite("walls_exterior_house_01_0", 0xffc8b89a);
        wallW.properties.set(IsoFlagType.WallW);
        wallW.properties.set(IsoFlagType.collideW);
        for (int x = ORIGIN; x < ORIGIN + SIZE; x++)
            for (int y = ORIGIN; y < ORIGIN + SIZE; y++) {
                var square = cell.setGridSquare(new IsoGridSquare(x, y, 0));
                square.outside = true;
                square.getProperties().set(IsoFlagType.exterior);
                square.AddTileObject(object(floor));
            }
        // A room from (84,84) to (88,88): north and west walls with a door and a window.
        for (int i = 0; i < 4; i++) {
            if (i != 2) cell.getGridSquare(84 + i, 84, 0).AddTileObject(object(wallN));
            cell.getGridSquare(84, 84 + i, 0).AddTileObject(object(wallW));
            cell.getGridSquare(84 + i, 84, 0).getProperties().set(IsoFlagType.WallN);
            cell.getGridSquare(84, 84 + i, 0).getProperties().set(IsoFlagType.WallW);
        }
        cell.getGridSquare(86, 84, 0).AddTileObject(new IsoDoor(sprite("fixtures_doors_01_1", 0xff6b4226), sprite("fixtures_doors_01_3", 0xff6b4226), true));
        cell.getGridSquare(84, 86, 0).AddTileObject(new IsoWindow(sprite("fixtures_windows_01_0", 0x80a0c8e0),
                sprite("fixtures_windows_01_2", 0x80a0c8e0), sprite("fixtures_windows_01_4", 0x80a0c8e0), sprite("fixtures_windows_01_6", 0x80a0c8e0), false));
        var lamp = new IsoLightSwitch();
        lamp.sprite = sprite("lighting_indoor_01_0", 0xfff0e0a0);
        lamp.activated = true;
        lamp.lights.add(new IsoLightSource(85, 85, 0, 1f, 0.9f, 0.7f, 6));
        cell.getGridSquare(85, 85, 0).AddTileObject(lamp);
        var crate = object(sprite("carpentry_01_16", 0xff8a6a3a));
        var container = new ItemContainer();
        container.type = "crate";
        container.sourceGrid = cell.getGridSquare(86, 86, 0);
        crate.containers.add(container);
        cell.getGridSquare(86, 86, 0).AddTileObject(crate);
        // The vehicle: its script (2 x 1.5 x 4.5), then its model, a placeholder box uploaded as the game uploads meshes.
        var script = new VehicleScript();
        script.fullName = "Base.CarNormal";
        script.extents.set(2f, 1.5f, 4.5f);
        script.model = new VehicleScript.Model();
        ScriptManager.instance.allVehicleScripts.add(script);
        var vehicle = new BaseVehicle();
        vehicle.x = 91.5f;
        vehicle.y = 90.5f;
        vehicle.setCurrentSquare(cell.getGridSquare(91, 90, 0));
        vehicle.setScriptName("Base.CarNormal");
        vehicle.setScript();
        var instance = new VehicleModelInstance();
        instance.model = model(new float[] { -1f, -0.75f, -2.25f }, new float[] { 1f, 0.75f, 2.25f }, null, 0xff3a5f8f);
        instance.tex = instance.model.tex;
        vehicle.sprite = new IsoSprite();
        vehicle.sprite.modelSlot = new ModelManager.ModelSlot();
        vehicle.sprite.modelSlot.model = instance;
        vehicle.poly = new VehiclePoly();
        place(vehicle);
        cell.vehicles.add(vehicle);
        car = new CarController(vehicle);
        cell.objectList.add(vehicle);
        var player = new IsoPlayer();
        player.x = 88.5f;
        player.y = 88.5f;
        player.setCurrentSquare(cell.getGridSquare(88, 88, 0));
        player.cell = cell;
        player.forwardDirection.set(0, -1);
        player.actionStateName = "idle";
        IsoPlayer.instance = player;
        IsoPlayer.players[0] = player;
        IsoPlayer.numPlayers = 1;
        cell.objectList.add(player);
        cell.getGridSquare(88, 88, 0).getMovingObjects().add(player);
        player.soundListener = listener = new SoundListener(0);
        // The player's model as the game loads it (a flat placeholder), and its starting firearm in the
        // primary hand, whose hand model the game hangs on that model at the hand's prop bone.
        player.model = playerModel(player);
        var pistol = new HandWeapon();
        pistol.fullType = "Base.Pistol";
        pistol.displayName = "Pistol";
        pistol.ranged = pistol.aimedFirearm = pistol.roundChambered = true;
        pistol.currentAmmoCount = 14;
        player.inventory.items.add(pistol);
        player.primaryHandItem = pistol;
        player.primaryHandModel = new ModelInstance();
        player.primaryHandModel.model = model(new float[] { -0.015f, -0.05f, -0.04f }, new float[] { 0.015f, 0.3f, 0.01f }, null, 0xff202020);
        player.primaryHandModel.parentBoneName = "Bip01_Prop1";
        player.primaryHandModel.animPlayer = player.model.animPlayer;
        player.model.sub.add(player.primaryHandModel);
        var time = zombie.GameTime.getInstance();
        time.setYear(1993);
        time.setMonth(6);
        time.setDay(8);
        time.setTimeOfDay(10f);
        var fog = zombie.iso.weather.ClimateManager.getInstance().getColorNewFog().getExterior();
        fog.r = fog.g = fog.b = 0.7f;
        fog.a = 1f;
    }

    /**
     * The player's model, a flat placeholder: a box body skinned to the root of a skeleton in its rest
     * pose (Bip01, and Bip01_Prop1 where the game hangs the primary hand's item: at the chest, its y axis
     * turned to the front), with a ready anim player.
     */
    static ModelInstance playerModel(IsoPlayer character) {
        var skin = new SkinningData();
        var hand = new Matrix4f();
        hand.m11 = hand.m22 = 0;
        hand.m12 = 1;
        hand.m21 = -1;
        hand.m13 = 0.85f;
        hand.m23 = -0.2f;
        var bones = new Matrix4f[] { new Matrix4f(), hand };
        for (int i = 0; i < 2; i++) {
            var bone = new SkinningBone();
            bone.name = i == 0 ? "Bip01" : "Bip01_Prop1";
            skin.bones.add(bone);
            skin.boneIndices.put(bone.name, i);
            skin.skeletonHierarchy.add(i - 1);
            skin.boneOffset.add(Matrix4f.invert(bones[i], null));
        }
        var player = new AnimationPlayer();
        player.skinningData = skin;
        player.numBones = 2;
        player.modelTransforms = bones;
        player.skinTransforms = new Matrix4f[] { new Matrix4f(), new Matrix4f() };
        player.multiTrack = new AnimationMultiTrack();
        player.isoGameCharacter = character;
        player.ready = true;
        var instance = new ModelInstance();
        instance.model = model(new float[] { -0.15f, 0, -0.1f }, new float[] { 0.15f, 0.82f, 0.1f }, skin, 0xff4a6fa5);
        instance.animPlayer = player;
        return instance;
    }

    /**
     * A model whose mesh is a box from min to max and whose art is one flat colour, uploaded as the game
     * uploads meshes: GL buffers in its vertex format (position, normal, uv; a skinned mesh adds four
     * bone weights and indices, all on bone 0).
     */
    static Model model(float[] min, float[] max, SkinningData skin, int argb) {
        var format = new VertexBufferObject.VertexFormat();
        var types = List.of(VertexType.VertexArray, VertexType.NormalArray, VertexType.TextureCoordArray,
                VertexType.BlendWeightArray, VertexType.BlendIndexArray);
        int floats = 0;
        for (int i = 0; i < (skin == null ? 3 : 5); i++) {
            var element = new VertexBufferObject.VertexElement();
            element.type = types.get(i);
            element.byteOffset = floats * 4;
            format.elements.add(element);
            floats += new int[] { 3, 3, 2, 4, 4 }[i];
        }
        format.stride = floats * 4;
        float[] vertices = new float[24 * floats];
        int[] indices = new int[36];
        for (int face = 0; face < 6; face++) {
            int axis = face / 2, u = (axis + 1) % 3, w = (axis + 2) % 3;
            for (int corner = 0; corner < 4; corner++) {
                int v = (face * 4 + corner) * floats;
                boolean a = corner == 1 || corner == 2, b = corner >= 2;
                vertices[v + axis] = face % 2 == 0 ? max[axis] : min[axis];
                vertices[v + u] = a ? max[u] : min[u];
                vertices[v + w] = b ? max[w] : min[w];
                vertices[v + 3 + axis] = face % 2 == 0 ? 1 : -1;
                vertices[v + 6] = a ? 1 : 0;
                vertices[v + 7] = b ? 1 : 0;
                if (skin != null) vertices[v + 8] = 1;
            }
            for (int i = 0; i < 6; i++) indices[face * 6 + i] = face * 4 + new int[] { 0, 1, 2, 0, 2, 3 }[i];
        }
        var model = new Model();
        model.isStatic = skin == null;
        model.mesh = new ModelMesh();
        model.mesh.vb = new VertexBufferObject(format, vertices, indices);
        model.mesh.minXyz = new Vector3f(min);
        model.mesh.maxXyz = new Vector3f(max);
        model.mesh.skinningData = skin;
        model.mesh.ready = model.ready = true;
        model.tex = flat("placeholder_" + Integer.toHexString(argb), 4, 4, argb);
        return model;
    }

    /** A texture of one flat colour (ARGB). */
    static Texture flat(String name, int width, int height, int argb) {
        var texture = Texture.blank(name, width, height);
        ByteBuffer pixels = texture.getTextureId().pixels;
        for (int i = 0; i < pixels.capacity(); i += 4)
            pixels.put(i, (byte) (argb >> 16)).put(i + 1, (byte) (argb >> 8)).put(i + 2, (byte) argb).put(i + 3, (byte) (argb >>> 24));
        return texture;
    }

    static IsoObject object(IsoSprite sprite) {
        var object = new IsoObject();
        object.sprite = sprite;
        return object;
    }

    /** The physics body (native in the game, none here) stands where the vehicle is: its transform and its hull. */
    static void place(BaseVehicle vehicle) {
        var size = vehicle.getScript().getExtents();
        // Physics space is y-up, a level 2.44949 high; the body's centre is half its height above the floor.
        vehicle.jniTransform.origin.set(vehicle.x - WorldSimulation.instance.offsetX, vehicle.z * 2.44949f + size.y / 2,
                vehicle.y - WorldSimulation.instance.offsetY);
        var poly = vehicle.poly;
        poly.x1 = poly.x4 = vehicle.x - size.x / 2;
        poly.x2 = poly.x3 = vehicle.x + size.x / 2;
        poly.y1 = poly.y2 = vehicle.y - size.z / 2;
        poly.y3 = poly.y4 = vehicle.y + size.z / 2;
    }

    /** A sprite whose art is one flat colour (ARGB), since the game's art is not here. */
    static IsoSprite sprite(String name, int argb) {
        var texture = flat(name, Texture.placeholderWidth, Texture.placeholderHeight, argb);
        Texture.sharedTextures.put(name, texture);
        var sprite = new IsoSprite(name, texture);
        IsoSpriteManager.instance.namedMap.put(name, sprite);
        return sprite;
    }

    /** One game frame in the game's order; the render thread's part runs in lock step after it. */
    public static void frame() {
        GameKeyboard.poll();
        GameWindow.logic();
        GameWindow.renderInternal();
        GameWindow.onRender();
        IsoWorld.instance.render();
        Core.getInstance().RenderOffScreenBuffer();
        Core.getInstance().StartFrameUI();
        UIManager.render();
        Core.getInstance().EndFrameUI();
        RenderThread.waitForRenderStateCallback();
        RenderThread.lockStepRenderStep();
        SpriteRenderer.instance.render();
        Display.swapBuffers();
        if (saveTo != null) {
            try { save(saveTo); } catch (Exception e) { saveTo = null; Display.processMessages(); throw new RuntimeException(e); }
            saveTo = null;
        }
        Display.processMessages();
    }

    /** Calls `PZ3D.name(args)` through the PZ3D table the mod exposed to Lua. */
    public static Object call(String line) {
        int open = line.indexOf('(');
        if (!line.startsWith("PZ3D.") || open < 0 || !line.endsWith(")")) throw new IllegalArgumentException("expected PZ3D.name(args)");
        var table = (KahluaTable) LuaManager.env.rawget("PZ3D");
        var function = (LuaJavaClassExposer.Function) table.rawget(line.substring(5, open).trim());
        if (function == null) throw new IllegalArgumentException("no PZ3D." + line.substring(5, open).trim());
        return function.call(arguments(line.substring(open + 1, line.length() - 1)));
    }

    /** Lua literals: numbers (as doubles), "strings", true, false, nil. */
    static Object[] arguments(String text) {
        var values = new ArrayList<Object>();
        var current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '"') quoted = !quoted;
            if (c == ',' && !quoted) {
                String token = current.toString().trim();
                current.setLength(0);
                if (token.isEmpty()) continue;
                if (token.startsWith("\"")) values.add(token.substring(1, token.length() - 1));
                else if (token.equals("true") || token.equals("false")) values.add(Boolean.parseBoolean(token));
                else if (token.equals("nil")) values.add(null);
                else values.add(Double.parseDouble(token));
            } else current.append(c);
        }
        return values.toArray();
    }

    /** Saves the frame shown, with what the mod draws at the swap, as a PNG (Mesa keeps it in the back buffer after the swap). */
    public static void save(Path png) throws Exception {
        int width = Display.getFramebufferWidth(), height = Display.getFramebufferHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL11.glReadBuffer(GL11.GL_BACK);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        var image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xff) << 16 | (pixels.get(i + 1) & 0xff) << 8 | pixels.get(i + 2) & 0xff);
            }
        if (png.getParent() != null) Files.createDirectories(png.getParent());
        ImageIO.write(image, "png", png.toFile());
    }

    private Host() {}
}
