/*
 * Hooks dozens of game methods with Byte Buddy advice so the mod's own systems can observe, time,
 * replace or skip them. Each nested class carries a Patch annotation naming one target class and
 * method, and its public static enter and exit methods run at that method's start and at its
 * return; this class holds no state of its own. An enter method marked skipOn OnNonDefaultValue
 * skips the target's own body when it returns true, and the return value then holds its type's
 * default, which an exit taking a writable Return can overwrite. Begin and end calls to one
 * handler are paired around a single target call, and several targets carry more than one patch
 * class, so their effects combine.
 */
package com.melroro.pz3d;

import fmod.fmod.SoundListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.zed_0xff.zombie_buddy.Patch;

import net.bytebuddy.asm.Advice;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameWindow;
import zombie.asset.AssetTask_RunFileTask;
import zombie.asset.FileTask_LoadImageData;
import zombie.characters.ContextualAction;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.component.CharacterInputComponent;
import zombie.chat.ChatElement;
import zombie.core.Core;
import zombie.core.Styles.Style;
import zombie.core.physics.BallisticsController;
import zombie.core.physics.CarController;
import zombie.core.physics.WorldSimulation;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.shader.Shader;
import zombie.core.sprite.SpriteRenderState;
import zombie.core.textures.ColorInfo;
import zombie.core.textures.ImageData;
import zombie.core.textures.TextureDraw;
import zombie.core.textures.TextureID;
import zombie.gameStates.GameLoadingState;
import zombie.input.Mouse;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.ISWorldObjectContextMenuLogic;
import zombie.iso.IsoCamera;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoObjectPicker;
import zombie.iso.Vector2;
import zombie.iso.Vector3;
import zombie.iso.objects.ObjectRenderEffects;
import zombie.iso.sprite.IsoSprite;
import zombie.network.GameClient;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.Item;
import zombie.ui.ActionProgressBar;
import zombie.ui.TextDrawObject;
import zombie.ui.UIElement;
import zombie.ui.UIManager;
import zombie.vehicles.BaseVehicle;

/**
 * Only a namespace for the patch classes. Advice bodies are copied into the target methods, which
 * sit in other packages, so each body must stay static and may reach other code only through
 * public members.
 */
public final class Patches {
    /**
     * After the game's lot directory lookup returns, its list goes to
     * NativeMapCorrections.include. The return value is not reassigned, so include can act only by
     * changing that same list object. An exception inside the lookup skips the call, because this
     * exit has no onThrowable.
     */
    @Patch(className = "zombie.iso.IsoMetaGrid", methodName = "getLotDirectories", warmUp = true, strictMatch = true)
    public static class MapCorrections {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return ArrayList<String> result) {
            NativeMapCorrections.include(result);
        }
    }

    /**
     * Applies the same include step to the MapFiles lookup, so both directory lookups pass their
     * lists through the one handler.
     */
    @Patch(className = "zombie.iso.MapFiles", methodName = "getLotDirectories", warmUp = true, strictMatch = true)
    public static class MapCorrectionsPreview {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return ArrayList<String> result) {
            NativeMapCorrections.include(result);
        }
    }

    /**
     * The loading-screen hooks form one sequence on GameLoadingState: begin on enter, update at
     * the start of each update, beforeRender and afterRender around each render, draw at the start
     * of each EndFrameUI, a done signal from SendDone or Done, and exited after exit returns.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "enter", warmUp = true)
    public static class PrepareLoadingScreen {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This GameLoadingState instance) {
            WorldLoading.begin(instance);
        }
    }

    /**
     * With GameClient.client set, this hook makes no call and the done signal comes only from
     * PrepareClientLoading's Done hook. With the flag clear, nativeDone follows each normal return
     * of SendDone.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "SendDone", warmUp = true)
    public static class PrepareSinglePlayerLoading {
        @Advice.OnMethodExit
        public static void exit() {
            if (!GameClient.client) {
                WorldLoading.nativeDone();
            }
        }
    }
    /**
     * Signals done after each normal return of Done, whatever the client flag says.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "Done", warmUp = true)
    public static class PrepareClientLoading {
        @Advice.OnMethodExit
        public static void exit() {
            WorldLoading.nativeDone();
        }
    }

    /**
     * Runs before the game's update body, so WorldLoading sees the loading state as it was before
     * the game advances it in that call.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "update", warmUp = true)
    public static class AdvanceLoadingResources {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This GameLoadingState instance) {
            WorldLoading.update(instance);
        }
    }

    /**
     * exited runs only when exit returns normally; PreloadPlayerAnimations hooks the entry of the
     * same method, so preload comes first within one call.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "exit", warmUp = true)
    public static class FinishLoadingResources {
        @Advice.OnMethodExit
        public static void exit() {
            WorldLoading.exited();
        }
    }

    /**
     * beforeRender runs before the game draws the loading state and afterRender after the draw
     * returns normally. A throw from render skips afterRender, since this exit has no onThrowable.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "render", warmUp = true)
    public static class PresentLoadingResources {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This GameLoadingState instance) {
            WorldLoading.beforeRender(instance);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.This GameLoadingState instance) {
            WorldLoading.afterRender(instance);
        }
    }

    /**
     * Before each UI frame starts, a pending UiRefresh request raises the UI render accumulator,
     * only while UIManager.useUiFbo is set. The useUiFbo test comes first in the condition, so
     * requested is not consulted at all when the UI frame buffer is off.
     */
    @Patch(className = "zombie.core.Core", methodName = "StartFrameUI", warmUp = true, strictMatch = true)
    public static class NativeMenuFrame {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This Core instance) {
            if (UIManager.useUiFbo && UiRefresh.requested()) {
                // The accumulator becomes at least 30 divided by the UI render FPS option: at 60
                // that is 0.5, at 30 it is 1.0, at 15 it is 2.0, and Math.max keeps any larger
                // value already accumulated. The int option is promoted to float, so an option of
                // 0 yields positive infinity instead of throwing.
                instance.uiRenderAccumulator = Math.max(instance.uiRenderAccumulator, 30.0f / instance.getOptionUIRenderFPS());
            }
        }
    }

    /**
     * Both calls run before EndFrameUI's own body, on every UI frame and not only while a world
     * loads: the loading overlay is drawn first, then the UI layer is queued.
     */
    @Patch(className = "zombie.core.Core", methodName = "EndFrameUI", warmUp = true, strictMatch = true)
    public static class DrawLoadingResources {
        @Advice.OnMethodEnter
        public static void enter() {
            WorldLoading.draw();
            UiLayer.enqueue();
        }
    }

    /**
     * Each directory the Lua manager loads is reported after LoadDirBase returns, with the added
     * flag taken from argument 1. A throw inside LoadDirBase skips the report.
     */
    @Patch(className = "zombie.Lua.LuaManager", methodName = "LoadDirBase", warmUp = true, strictMatch = true)
    public static class ClientLuaLoad {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String directory, @Advice.Argument(1) boolean added) {
            ClientRuntime.load(directory, added);
        }
    }

    @Patch(className = "zombie.ZomboidFileSystem", methodName = "getAbsolutePath", warmUp = true)
    public static class ClientModuleResource {
        /** The path resource returns replaces the one this method returns. */
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String localPath, @Advice.Return(readOnly = false) String result) {
            result = ClientRuntime.resource(localPath, result);
        }
    }

    /**
     * getString's result goes through the same ClientRuntime.resource call as getAbsolutePath's,
     * keyed by the local path, so one mapping serves both lookups and a change to resource affects
     * both.
     */
    @Patch(className = "zombie.ZomboidFileSystem", methodName = "getString", warmUp = true, strictMatch = true)
    public static class ClientUiResource {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String localPath, @Advice.Return(readOnly = false) String result) {
            result = ClientRuntime.resource(localPath, result);
        }
    }

    /**
     * translations runs after each normal return of loadFiles, once the game's own translation
     * loading for that call has finished.
     */
    @Patch(className = "zombie.core.Translator", methodName = "loadFiles", warmUp = true)
    public static class ClientUiCatalog {
        @Advice.OnMethodExit
        public static void exit() {
            ClientRuntime.translations();
        }
    }

    /**
     * Before addEquippedModelInstance runs, argument 5 can be forced to true. The writable
     * Argument binding changes the value the method body reads, so a false from the caller does
     * not reach the body in that case.
     */
    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "addEquippedModelInstance", warmUp = true, strictMatch = true)
    public static class HeldLightModel {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(2) InventoryItem item, @Advice.Argument(value = 5, readOnly = false) boolean lit) {
            // All four conditions must hold: the mod is active, item is not null, light strength
            // is above zero, and the static model is present and not blank. The null test precedes
            // the getters, so a null item leaves the flag as passed. Example: strength 0.0 keeps
            // the caller's value; 0.5 with a named model forces true.
            if (Main.active() && item != null && item.getLightStrength() > 0.0f && item.getStaticModel() != null && !item.getStaticModel().isBlank()) lit = true;
        }
    }

    /**
     * NativePlacement can answer canPlace for a list of zone types and a map path without the
     * game's own check running.
     */
    @Patch(className = "zombie.iso.worldgen.WorldGenUtils", methodName = "canPlace", warmUp = true, strictMatch = true)
    public static class NativeWorldPlacement {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) List<String> zoneTypes, @Advice.Argument(1) String mapPath) {
            // When hit returns true the body is skipped and placed arrives at exit as false, the
            // boolean default, before result replaces it.
            return NativePlacement.hit(zoneTypes, mapPath);
        }

        /** The caller gets what NativePlacement.result returns: the cached answer when hit skipped the body. */
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) List<String> zoneTypes, @Advice.Argument(1) String mapPath, @Advice.Return(readOnly = false) boolean placed) {
            placed = NativePlacement.result(zoneTypes, mapPath, placed);
        }
    }

    /**
     * Reports the chunk and the level mask from argument 1 before invalidateRenderChunkLevel runs,
     * so NativeChunkChanges hears of the change ahead of the game's own handling.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "invalidateRenderChunkLevel", warmUp = true, strictMatch = true)
    public static class NativeChunkLevelChanged {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoChunk chunk, @Advice.Argument(1) long bits) {
            NativeChunkChanges.changed(chunk, bits);
        }
    }

    /**
     * The all-levels variant passes its mask from argument 0 to the same changed call.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "invalidateRenderChunkLevels", warmUp = true, strictMatch = true)
    public static class NativeChunkChanged {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoChunk chunk, @Advice.Argument(0) long bits) {
            NativeChunkChanges.changed(chunk, bits);
        }
    }

    /**
     * Reports a render flag change on an object's chunk before setDoRender applies it.
     */
    @Patch(className = "zombie.iso.IsoObject", methodName = "setDoRender", warmUp = true, strictMatch = true)
    public static class NativePlacementVisibility {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoObject object, @Advice.Argument(0) boolean rendered) {
            IsoGridSquare square = object.getSquare();
            // Because this runs on entry, getDoRender still returns the old flag. A call that sets
            // the current value again, or an object that has no square, reports nothing. Example:
            // old true, new false reports; old true, new true does not.
            if (square != null && object.getDoRender() != rendered) {
                // A fixed mask of 0x100 is passed as the change bits, in place of a mask supplied
                // by the game.
                NativeChunkChanges.changed(square.getChunk(), 0x100L);
            }
        }
    }

    /**
     * While Main.placementShift holds, Lua's shift-key query reports true without running the
     * game's keyboard check.
     */
    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "isShiftKeyDown", warmUp = true, strictMatch = true)
    public static class ScenarioPlacementShift {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // Returning true skips the method's body, which leaves the result at the boolean
            // default false, so exit has to set it.
            if (Main.placementShift()) {
                return true;
            }
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) boolean result) {
            // placementShift is evaluated again here. It answers true only if it still holds at
            // exit; otherwise the game's answer, or false from a skipped body, passes through
            // unchanged.
            if (Main.placementShift()) result = true;
        }
    }

    /**
     * beginEffect and endEffect bracket setRenderEffect. onThrowable runs endEffect after a throw
     * too, so each begin gets its end.
     */
    @Patch(className = "zombie.iso.IsoObject", methodName = "setRenderEffect", warmUp = true)
    public static class NativeContactEffect {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeChunkChanges.beginEffect();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeChunkChanges.endEffect();
        }
    }

    /**
     * The same begin and end bracket around removeRenderEffect, also closed on a throw.
     */
    @Patch(className = "zombie.iso.IsoObject", methodName = "removeRenderEffect", warmUp = true, strictMatch = true)
    public static class NativeContactEffectEnd {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) ObjectRenderEffects effect) {
            NativeChunkChanges.beginEffect();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeChunkChanges.endEffect();
        }
    }

    /**
     * beginScreen and endScreen bracket each television screen update, closing on a throw as well.
     */
    @Patch(className = "zombie.iso.objects.IsoTelevision", methodName = "updateTvScreen", warmUp = true, strictMatch = true)
    public static class NativeScreenAnimation {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeChunkChanges.beginScreen();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeChunkChanges.endScreen();
        }
    }

    /**
     * Each streaming job reports its world chunk coordinates, arguments 1 and 2, before the game
     * adds the job.
     */
    @Patch(className = "zombie.iso.WorldStreamer", methodName = "addJob", warmUp = true)
    public static class ChunkBenchmarkRequest {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(1) int wx, @Advice.Argument(2) int wy) {
            ChunkBenchmark.request(wx, wy);
        }
    }

    /**
     * DoChunkAlways is timed as benchmark phase 0, inside a stream telemetry span that opens first
     * and closes last.
     */
    @Patch(className = "zombie.iso.WorldStreamer", methodName = "DoChunkAlways", warmUp = true)
    public static class ChunkBenchmarkStream {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) IsoChunk chunk) {
            NativeStreamTelemetry.enter();
            ChunkBenchmark.enter(chunk, 0);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.Argument(0) IsoChunk chunk) {
            // The finally keeps NativeStreamTelemetry.exit running even if ChunkBenchmark.exit
            // throws, so the telemetry span closes whenever this exit runs; onThrowable makes it
            // run after a throw from DoChunkAlways too.
            try {
                ChunkBenchmark.exit(chunk, 0);
            } finally {
                NativeStreamTelemetry.exit();
            }
        }
    }

    /**
     * renderOneChunk is benchmark phase 2, closed on a throw as well; phase 1 is doLoadGridsquare
     * in ProbedoLoadGridsquare.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "renderOneChunk", warmUp = true)
    public static class ChunkBenchmarkIsoDraw {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) IsoChunk chunk) {
            ChunkBenchmark.enter(chunk, 2);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.Argument(0) IsoChunk chunk) {
            ChunkBenchmark.exit(chunk, 2);
        }
    }

    /**
     * isoFrame marks each normal return of renderTilesInternal; NativeIsoPreparationFrame hooks
     * the entry of the same method.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "renderTilesInternal", warmUp = true)
    public static class ChunkBenchmarkIsoReady {
        @Advice.OnMethodExit
        public static void exit() {
            ChunkBenchmark.isoFrame();
        }
    }

    /**
     * Texture mip handling follows an asset file task through four hooks: schedule when execute
     * starts, cancel when cancel starts, complete after the loader's call, and a callback pair
     * around limitMaxSize. The task object itself is what links schedule, cancel and complete.
     */
    @Patch(className = "zombie.asset.AssetTask_RunFileTask", methodName = "execute", warmUp = true, strictMatch = true)
    public static class NativeTextureSchedule {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This AssetTask_RunFileTask task) {
            NativeTextureMips.schedule(task);
        }
    }

    @Patch(className = "zombie.asset.AssetTask_RunFileTask", methodName = "cancel", warmUp = true, strictMatch = true)
    public static class NativeTextureCancel {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This AssetTask_RunFileTask task) {
            NativeTextureMips.cancel(task);
        }
    }

    @Patch(className = "zombie.asset.FileTask_LoadImageData", methodName = "call", warmUp = true, strictMatch = true)
    public static class NativeTextureComplete {
        /**
         * On success, whatever complete returns replaces the loaded image. On a throw, complete
         * receives null, the default, and the exception still propagates, since the advice neither
         * takes nor replaces the Throwable.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This FileTask_LoadImageData task, @Advice.Return(readOnly = false) Object image) {
            image = NativeTextureMips.complete(task, image);
        }
    }

    @Patch(className = "zombie.core.textures.TextureID", methodName = "limitMaxSize", warmUp = true, strictMatch = true)
    public static class NativeTextureCallback {
        /**
         * callbackBegin receives the texture and the image about to be limited, before
         * limitMaxSize reads it.
         */
        @Advice.OnMethodEnter
        public static void enter(@Advice.This TextureID texture, @Advice.Argument(0) ImageData image) {
            NativeTextureMips.callbackBegin(texture, image);
        }

        /**
         * On a throw, returned is null, the default value, so callbackEnd still runs and closes
         * the pair begun on entry.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.Return ImageData returned) {
            NativeTextureMips.callbackEnd(returned);
        }
    }

    /**
     * loadBegin runs on entry; loadEnd receives the animation set name only on a normal return,
     * since this exit has no onThrowable.
     */
    @Patch(className = "zombie.core.skinnedmodel.advancedanimation.AnimationSet", methodName = "Load", warmUp = true, strictMatch = true)
    public static class AnimationCacheLoad {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeAnimation.loadBegin();
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String name) {
            NativeAnimation.loadEnd(name);
        }
    }

    /**
     * DeviceCaptions may take over a chat element's batched draw: true from collect skips the
     * game's own draw of that element.
     */
    @Patch(className = "zombie.chat.ChatElement", methodName = "renderBatched", warmUp = true, strictMatch = true)
    public static class DeviceCaptionDraw {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This ChatElement element,
                                    @Advice.Argument(0) int x,
                                    @Advice.Argument(1) int y,
                                    @Advice.Argument(2) int layer,
                                    @Advice.Argument(3) boolean applyTransforms) {
            // collect takes its arguments in an order unlike renderBatched's: x, then
            // applyTransforms, then y and layer.
            return DeviceCaptions.collect(element, x, applyTransforms, y, layer);
        }
    }

    /**
     * beginCharacter and endCharacter bracket each character's renderlast, with onThrowable
     * keeping the pair closed, so caption hooks that fire during that call fall between them.
     */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "renderlast", warmUp = true, strictMatch = true)
    public static class PlayerCaptionSource {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoGameCharacter character) {
            DeviceCaptions.beginCharacter(character);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This IsoGameCharacter character) {
            DeviceCaptions.endCharacter(character);
        }
    }

    /**
     * PlayerNameDraw and HaloNoteDraw both hook AddBatchedDraw, and either can skip it; this one
     * skips when collectName accepts the text with its centering flag.
     */
    @Patch(className = "zombie.ui.TextDrawObject", methodName = "AddBatchedDraw", warmUp = true, strictMatch = true)
    public static class PlayerNameDraw {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This TextDrawObject text,
                                    @Advice.Argument(0) double x,
                                    @Advice.Argument(1) double y,
                                    @Advice.Argument(2) boolean center) {
            return DeviceCaptions.collectName(text, center);
        }
    }

    /**
     * collectHalo also receives the position and maximum width; true from it skips the game's
     * batched draw.
     */
    @Patch(className = "zombie.ui.TextDrawObject", methodName = "AddBatchedDraw", warmUp = true, strictMatch = true)
    public static class HaloNoteDraw {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This TextDrawObject text, @Advice.Argument(0) double x, @Advice.Argument(1) double y, @Advice.Argument(2) boolean centre, @Advice.Argument(3) float maxWidth) {
            return DeviceCaptions.collectHalo(text, x, y, centre, maxWidth);
        }
    }

    /**
     * isFollowGameWorld reports false for every element overlay accepts, replacing whatever the
     * game computed.
     */
    @Patch(className = "zombie.ui.UIElement", methodName = "isFollowGameWorld", warmUp = true, strictMatch = true)
    public static class ActionIndicatorLayer {
        @Advice.OnMethodExit
        public static void exit(@Advice.This UIElement element, @Advice.Return(readOnly = false) Boolean followsWorld) {
            if (overlay(element)) followsWorld = false;
        }

        /**
         * Public because the exit advice is copied into UIElement and calls this method from
         * there. The cast to Object lets the instanceof compile however the two types relate. True
         * needs both the mod active and the element an ActionProgressBar.
         */
        public static boolean overlay(UIElement element) {
            if (Main.active() && (Object) element instanceof ActionProgressBar) return true;
            return false;
        }
    }

    /**
     * While the mod is active, progress bars draw only inside UIManager's render pass; calls from
     * anywhere else are skipped. ActionIndicatorLayer keeps the same bars from following the
     * world.
     */
    @Patch(className = "zombie.ui.ActionProgressBar", methodName = "render", warmUp = true, strictMatch = true)
    public static class ActionIndicatorDraw {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active() && !UIManager.isRendering()) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "getLootModifier", warmUp = true, strictMatch = true)
    public static class NativeLootModifier {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) String identity, @Advice.Argument(1) boolean container) {
            // True skips getLootModifier, so exit hands modifierResult 0.0, the float default, as
            // the current modifier.
            return NativeLoot.modifierHit(identity, container);
        }

        /** The caller gets the modifier modifierResult returns, also when modifierHit skipped the body. */
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String identity,
                                @Advice.Argument(1) boolean container,
                                @Advice.Return(readOnly = false) float modifier) {
            modifier = NativeLoot.modifierResult(identity, container, modifier);
        }
    }

    /**
     * preload runs on entry to GameLoadingState.exit, before the game's exit body, while
     * FinishLoadingResources calls exited after that body returns.
     */
    @Patch(className = "zombie.gameStates.GameLoadingState", methodName = "exit", warmUp = true)
    public static class PreloadPlayerAnimations {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeAnimation.preload();
        }
    }

    /**
     * RenderAdmission.skip can drop a whole renderInternal call; true skips the method's body.
     */
    @Patch(className = "zombie.GameWindow", methodName = "renderInternal", warmUp = true)
    public static class AdmitNativeFrame {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (RenderAdmission.skip()) {
                return true;
            }
            return false;
        }
    }

    /**
     * omitted gates onRender on its own, separate from the renderInternal check.
     */
    @Patch(className = "zombie.GameWindow", methodName = "onRender", warmUp = true)
    public static class AdmitRenderEvent {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (RenderAdmission.omitted()) {
                return true;
            }
            return false;
        }
    }

    /**
     * After getOrCreateShader returns, its name, both flags and the resulting shader are handed to
     * remember; ReuseModelShader asks the same class when a model creates a shader.
     */
    @Patch(className = "zombie.core.skinnedmodel.shader.ShaderManager", methodName = "getOrCreateShader", warmUp = true)
    public static class PublishModelShader {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) String name,
                                @Advice.Argument(1) boolean requestedNoShadows,
                                @Advice.Argument(2) boolean verticesHasPosition,
                                @Advice.Return Shader shader) {
            NativeModelShaders.remember(name, requestedNoShadows, verticesHasPosition, shader);
        }
    }

    @Patch(className = "zombie.core.skinnedmodel.model.Model", methodName = "CreateShader", warmUp = true)
    public static class ReuseModelShader {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This Model model, @Advice.Argument(0) String name) {
            // When reuse returns true, Model.CreateShader's body is skipped for this model and
            // name.
            if (NativeModelShaders.reuse(model, name)) {
                return true;
            }
            return false;
        }
    }

    /**
     * controls runs at the start of each CarController.update, before the game's own update of
     * that controller.
     */
    @Patch(className = "zombie.core.physics.CarController", methodName = "update", warmUp = true)
    public static class VehicleControls {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This CarController controller) {
            Vehicles.controls(controller);
        }
    }

    /**
     * The removal probes time each chunk teardown step under its own NativePerf key. Their exits
     * take onThrowable, so end runs even when the step throws and begin and end stay paired.
     */
    @Patch(className = "zombie.MapCollisionData", methodName = "removeChunkFromWorld", warmUp = true)
    public static class ProbeRemoveCollision {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveCollision);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveCollision);
        }
    }

    /**
     * Animal population teardown for a chunk, timed under RemoveAnimals.
     */
    @Patch(className = "zombie.characters.animals.AnimalPopulationManager", methodName = "removeChunkFromWorld", warmUp = true)
    public static class ProbeRemoveAnimals {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveAnimals);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveAnimals);
        }
    }

    /**
     * Zombie population teardown for a chunk, timed under RemovePopulation.
     */
    @Patch(className = "zombie.popman.ZombiePopulationManager", methodName = "removeChunkFromWorld", warmUp = true)
    public static class ProbeRemovePopulation {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemovePopulation);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemovePopulation);
        }
    }

    /**
     * Times requestSaveCell, the one save step in this group, under SavePopulation.
     */
    @Patch(className = "zombie.popman.ZombiePopulationManager", methodName = "requestSaveCell", warmUp = true)
    public static class ProbeSavePopulation {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.SavePopulation);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.SavePopulation);
        }
    }

    /**
     * The native pathfinder and PolygonalMap2 are timed under separate keys, RemovePath here and
     * RemovePathLegacy next, so the two can be compared.
     */
    @Patch(className = "zombie.pathfind.nativeCode.PathfindNative", methodName = "removeChunkFromWorld", warmUp = true)
    public static class ProbeRemovePath {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemovePath);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemovePath);
        }
    }

    @Patch(className = "zombie.pathfind.PolygonalMap2", methodName = "removeChunkFromWorld", warmUp = true)
    public static class ProbeRemovePathLegacy {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemovePathLegacy);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemovePathLegacy);
        }
    }

    /**
     * Freeing a chunk's render buffers counts as RemoveFbo.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderChunkManager", methodName = "freeChunk", warmUp = true)
    public static class ProbeRemoveFbo {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveFbo);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveFbo);
        }
    }

    /**
     * Nested game classes are named in binary form with a dollar sign, as class loading expects.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCutaways$ChunkLevelsData", methodName = "removeFromWorld", warmUp = true)
    public static class ProbeRemoveCutaway {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveCutaway);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveCutaway);
        }
    }

    /**
     * Visibility polygon chunk data removal, timed under RemoveVisibility.
     */
    @Patch(className = "zombie.vispoly.VisibilityPolygon2$ChunkData", methodName = "removeFromWorld", warmUp = true)
    public static class ProbeRemoveVisibility {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveVisibility);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveVisibility);
        }
    }

    /**
     * softClear runs per grid square, so RemoveSquare opens and closes once for each cleared
     * square.
     */
    @Patch(className = "zombie.iso.IsoGridSquare", methodName = "softClear", warmUp = true)
    public static class ProbeRemoveSquare {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveSquare);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveSquare);
        }
    }

    /**
     * Unlinking a chunk from adjacent chunks counts as RemoveNeighbors.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "disconnectFromAdjacentChunks", warmUp = true)
    public static class ProbeRemoveNeighbors {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.RemoveNeighbors);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.RemoveNeighbors);
        }
    }

    /**
     * preparationFrame runs at the entry of renderTilesInternal; ChunkBenchmarkIsoReady hooks the
     * same method's return.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "renderTilesInternal", warmUp = true)
    public static class NativeIsoPreparationFrame {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeWorldRender.preparationFrame();
        }
    }

    @Patch(className = "zombie.iso.IsoGridSquare", methodName = "getLightInfo", warmUp = true)
    public static class NativeSquareLightInfo {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoGridSquare square, @Advice.Argument(0) int radius, @Advice.Return(readOnly = false) ColorInfo info) {
            // lightInfo gets the square, the radius argument and the game's computed value, and
            // its result is what callers receive.
            info = NativeWorldRender.lightInfo(square, radius, info);
        }
    }

    @Patch(className = "zombie.iso.IsoGridSquare", methodName = "renderCharacters", warmUp = true, strictMatch = true)
    public static class NativeCharacterLighting {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoGridSquare square, @Advice.Argument(0) int playerZ, @Advice.Argument(1) boolean lying, @Advice.Argument(2) boolean alpha) {
            // Only squares on a lower level than the player's are prepared: a square at z 0 with
            // playerZ 1 qualifies, one at the player's own level does not.
            if (square.z < playerZ) {
                NativeWorldRender.prepareCharacterLighting(square);
            }
        }
    }

    /**
     * The NativeIsoPrepare hooks share one test: while skipPreparation holds, each of these FBO
     * and cutaway preparation methods returns at once with its return type's default.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "prepareChunksForUpdating", warmUp = true)
    public static class NativeIsoPrepareSquares {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Chunk lighting updates follow the same skipPreparation test.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "updateChunkLighting", warmUp = true)
    public static class NativeIsoPrepareLighting {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "hasAnyDirtyChunkTextures", warmUp = true)
    public static class NativeIsoPrepareOcclusion {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Exterior wall checks in the cutaway pass follow the same test.
     */
    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCutaways", methodName = "checkExteriorWalls", warmUp = true)
    public static class NativeIsoPrepareWalls {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCutaways", methodName = "checkSlopedSurfaces", warmUp = true)
    public static class NativeIsoPrepareSlopes {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCutaways", methodName = "doCutawayVisitSquares", warmUp = true)
    public static class NativeIsoPrepareVisit {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCutaways", methodName = "checkOccludedRooms", warmUp = true)
    public static class NativeIsoPrepareRooms {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipPreparation()) {
                return true;
            }
            return false;
        }

        /** The caller gets what restoreCutaways returns; its input is false when the body was skipped. */
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) boolean cutawaysVisible) {
            cutawaysVisible = NativeWorldRender.restoreCutaways(cutawaysVisible);
        }
    }

    /**
     * Each Kahlua call is bracketed: the loot callback state opens first and profiler part 2
     * inside it, closing in reverse order, after a throw as well.
     */
    @Patch(className = "se.krka.kahlua.vm.KahluaThread", methodName = "call", warmUp = true)
    public static class NativeLootCallback {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.callbackBegin();
            HostProfiler.partBegin(2);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            HostProfiler.partEnd(2);
            NativeLoot.callbackEnd();
        }
    }

    /**
     * Item rolls open NativeLoot and profiler part 0, closing in reverse order, also after a
     * throw; doRollItemInternal below uses the same pair.
     */
    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "rollContainerItemInternal", warmUp = true)
    public static class NativeLootRoll {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
            HostProfiler.partBegin(0);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            HostProfiler.partEnd(0);
            NativeLoot.end();
        }
    }

    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "doRollItemInternal", warmUp = true)
    public static class NativeLootContainerRoll {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
            HostProfiler.partBegin(0);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            HostProfiler.partEnd(0);
            NativeLoot.end();
        }
    }

    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "getLootType", warmUp = true)
    public static class NativeLootType {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) Item item) {
            return NativeLoot.hit(item);
        }

        /** result gets the original type, or null when hit skipped the body, and returns what the caller receives. */
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) Item item, @Advice.Return(readOnly = false) String type) {
            type = NativeLoot.result(item, type);
        }
    }

    @Patch(className = "zombie.scripting.ScriptManager", methodName = "FindItem", warmUp = true, strictMatch = true)
    public static class NativeLootItem {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This ScriptManager manager, @Advice.Argument(0) String item, @Advice.Argument(1) boolean warned) {
            // itemHit receives the manager, the item name and the warned flag; true skips
            // FindItem.
            return NativeLoot.itemHit(manager, item, warned);
        }

        /** itemResult sees null when itemHit skipped FindItem; the caller receives what it returns. */
        @Advice.OnMethodExit
        public static void exit(@Advice.This ScriptManager manager, @Advice.Argument(0) String item, @Advice.Argument(1) boolean warned, @Advice.Return(readOnly = false) Item result) {
            result = NativeLoot.itemResult(manager, item, warned, result);
        }
    }

    /**
     * fillContainer carries two patches: this one brackets it with NativeLoot.begin and end, while
     * ProbeLootFill times it and records the container.
     */
    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "fillContainer", warmUp = true)
    public static class NativeLootFill {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeLoot.end();
        }
    }

    @Patch(className = "zombie.inventory.ItemPickerJava", methodName = "fillContainer", warmUp = true)
    public static class ProbeLootFill {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) ItemContainer container) {
            // lootBegin gets the container before the timer starts and lootEnd runs after it
            // stops, so the profiler span encloses the NativePerf span.
            HostProfiler.lootBegin(container);
            NativePerf.begin(NativePerf.LootFill);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.LootFill);
            HostProfiler.lootEnd();
        }
    }

    /**
     * Item creation counts as profiler part 1, beside part 0 for rolls and part 2 for Kahlua
     * calls; it closes on a throw too.
     */
    @Patch(className = "zombie.inventory.InventoryItemFactory", methodName = "CreateItem", warmUp = true)
    public static class ProbeLootItemCreate {
        @Advice.OnMethodEnter
        public static void enter() {
            HostProfiler.partBegin(1);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            HostProfiler.partEnd(1);
        }
    }

    @Patch(className = "zombie.LoadGridsquarePerformanceWorkaround", methodName = "LoadGridsquare", warmUp = true)
    public static class ScheduleChunkLoot {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) IsoGridSquare square) {
            // When defer accepts the square, LoadGridsquare's body is skipped;
            // ProbeChunkSquareInit hooks the same method.
            if (DeferredLoot.defer(square)) {
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.IsoChunk", methodName = "removeFromWorld", warmUp = true)
    public static class CancelChunkLoot {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoChunk chunk) {
            // Deferred loot for the chunk is dropped on entry to removeFromWorld, before the
            // game's removal runs; ProbeChunkRemove times the same method.
            DeferredLoot.unload(chunk);
        }
    }

    /**
     * From here on most probes call end only on a normal return, since their exits take no
     * onThrowable; ProbeErosionSave is the one probe in this stretch that also closes on a throw.
     */
    @Patch(className = "zombie.core.skinnedmodel.advancedanimation.AdvancedAnimator", methodName = "checkModifiedFiles", warmUp = true)
    public static class ProbeAnimReload {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.AnimReload);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.AnimReload);
        }
    }

    /**
     * The debug file watcher update counts as FileWatch.
     */
    @Patch(className = "zombie.DebugFileWatcher", methodName = "update", warmUp = true)
    public static class ProbeFileWatch {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.FileWatch);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.FileWatch);
        }
    }

    /**
     * Building randomisation for a chunk counts as ChunkBuildings.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "randomizeBuildingsEtc", warmUp = true)
    public static class ProbeChunkBuildings {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkBuildings);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkBuildings);
        }
    }

    @Patch(className = "zombie.iso.IsoChunk", methodName = "checkAdjacentChunks", warmUp = true)
    public static class ProbeChunkAdjacent {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkAdjacent);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkAdjacent);
        }
    }

    /**
     * Times LoadGridsquare under ChunkSquareInit; ScheduleChunkLoot shares this target and can
     * skip its body.
     */
    @Patch(className = "zombie.LoadGridsquarePerformanceWorkaround", methodName = "LoadGridsquare", warmUp = true)
    public static class ProbeChunkSquareInit {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkSquareInit);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkSquareInit);
        }
    }

    /**
     * The addChunkToWorld probes give visibility, collision, population and pathfinding each their
     * own key.
     */
    @Patch(className = "zombie.vispoly.VisibilityPolygon2", methodName = "addChunkToWorld", warmUp = true)
    public static class ProbeChunkVisibility {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkVisibility);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkVisibility);
        }
    }

    @Patch(className = "zombie.MapCollisionData", methodName = "addChunkToWorld", warmUp = true)
    public static class ProbeChunkCollision {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkCollision);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkCollision);
        }
    }

    @Patch(className = "zombie.popman.ZombiePopulationManager", methodName = "addChunkToWorld", warmUp = true)
    public static class ProbeChunkPopulation {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkPopulation);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkPopulation);
        }
    }

    @Patch(className = "zombie.pathfind.nativeCode.PathfindNative", methodName = "addChunkToWorld", warmUp = true)
    public static class ProbeChunkPath {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkPath);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkPath);
        }
    }

    /**
     * Times the whole chunk removal under ChunkRemove, a key of its own beside the per-system
     * removal keys above.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "removeFromWorld", warmUp = true)
    public static class ProbeChunkRemove {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkRemove);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkRemove);
        }
    }

    /**
     * Requests to load a chunk for later count as ChunkRequest.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "LoadChunkForLater", warmUp = true)
    public static class ProbeChunkRequest {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkRequest);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkRequest);
        }
    }

    /**
     * Ground physics and lighting scrolls are timed per direction, each under its own key, so
     * eight keys cover four directions in two systems.
     */
    @Patch(className = "zombie.core.physics.WorldSimulation", methodName = "scrollGroundLeft", warmUp = true)
    public static class ProbeGroundScrollLeft {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.GroundScrollLeft);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.GroundScrollLeft);
        }
    }

    @Patch(className = "zombie.iso.LightingThread", methodName = "scrollLeft", warmUp = true)
    public static class ProbeLightingScrollLeft {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.LightingScrollLeft);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.LightingScrollLeft);
        }
    }

    @Patch(className = "zombie.core.physics.WorldSimulation", methodName = "scrollGroundRight", warmUp = true)
    public static class ProbeGroundScrollRight {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.GroundScrollRight);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.GroundScrollRight);
        }
    }

    @Patch(className = "zombie.iso.LightingThread", methodName = "scrollRight", warmUp = true)
    public static class ProbeLightingScrollRight {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.LightingScrollRight);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.LightingScrollRight);
        }
    }

    @Patch(className = "zombie.core.physics.WorldSimulation", methodName = "scrollGroundUp", warmUp = true)
    public static class ProbeGroundScrollUp {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.GroundScrollUp);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.GroundScrollUp);
        }
    }

    @Patch(className = "zombie.iso.LightingThread", methodName = "scrollUp", warmUp = true)
    public static class ProbeLightingScrollUp {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.LightingScrollUp);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.LightingScrollUp);
        }
    }

    @Patch(className = "zombie.core.physics.WorldSimulation", methodName = "scrollGroundDown", warmUp = true)
    public static class ProbeGroundScrollDown {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.GroundScrollDown);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.GroundScrollDown);
        }
    }

    @Patch(className = "zombie.iso.LightingThread", methodName = "scrollDown", warmUp = true)
    public static class ProbeLightingScrollDown {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.LightingScrollDown);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.LightingScrollDown);
        }
    }

    /**
     * doLoadGridsquare is benchmark phase 1 and NativePerf ChunkAttach; exit closes them in
     * reverse order, also after a throw.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "doLoadGridsquare", warmUp = true)
    public static class ProbedoLoadGridsquare {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoChunk instance) {
            ChunkBenchmark.enter(instance, 1);
            NativePerf.begin(NativePerf.ChunkAttach);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit(@Advice.This IsoChunk instance) {
            NativePerf.end(NativePerf.ChunkAttach);
            ChunkBenchmark.exit(instance, 1);
        }
    }

    /**
     * Main-thread chunk loading counts as ChunkLoad.
     */
    @Patch(className = "zombie.iso.IsoChunk", methodName = "loadInMainThread", warmUp = true)
    public static class ProbeloadInMainThread {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkLoad);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkLoad);
        }
    }

    /**
     * setChunkDirect counts as ChunkSet.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "setChunkDirect", warmUp = true)
    public static class ProbesetChunkDirect {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkSet);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkSet);
        }
    }

    /**
     * LoadLeft, LoadRight, LoadUp and LoadDown all pass ChunkShift, so NativePerf receives the
     * same key for each direction.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "LoadLeft", warmUp = true)
    public static class ProbeLoadLeft {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkShift);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkShift);
        }
    }

    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "LoadRight", warmUp = true)
    public static class ProbeLoadRight {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkShift);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkShift);
        }
    }

    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "LoadUp", warmUp = true)
    public static class ProbeLoadUp {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkShift);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkShift);
        }
    }

    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "LoadDown", warmUp = true)
    public static class ProbeLoadDown {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkShift);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkShift);
        }
    }

    /**
     * Cell cache updates count as ChunkCache.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "UpdateCellCache", warmUp = true)
    public static class ProbeUpdateCellCache {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkCache);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkCache);
        }
    }

    /**
     * Chunk map unloading counts as ChunkUnload.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "Unload", warmUp = true)
    public static class ProbeUnload {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkUnload);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkUnload);
        }
    }

    /**
     * Unlike its neighbours, this probe closes on a throw as well.
     */
    @Patch(className = "zombie.erosion.ErosionConfig", methodName = "writeFile", warmUp = true)
    public static class ProbeErosionSave {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ErosionSave);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativePerf.end(NativePerf.ErosionSave);
        }
    }

    /**
     * Erosion work for each loaded square counts as ChunkErosion.
     */
    @Patch(className = "zombie.erosion.ErosionMain", methodName = "LoadGridsquare", warmUp = true)
    public static class ProbeChunkErosion {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkErosion);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkErosion);
        }
    }

    /**
     * newGridSquare and loadGridSquare both record under ChunkLua, so the key covers new and
     * loaded squares alike.
     */
    @Patch(className = "zombie.Lua.MapObjects", methodName = "newGridSquare", warmUp = true)
    public static class ProbenewGridSquare {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkLua);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkLua);
        }
    }

    @Patch(className = "zombie.Lua.MapObjects", methodName = "loadGridSquare", warmUp = true)
    public static class ProbeChunkLuaLoad {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkLua);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkLua);
        }
    }

    /**
     * The frame update probes split a tick into State, Stuff and Lua for the in-game state, then
     * world, cell, chunk and subsystem keys; each closes only on a normal return.
     */
    @Patch(className = "zombie.gameStates.IngameState", methodName = "updateInternal", warmUp = true)
    public static class PerfState {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.State);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.State);
        }
    }

    /**
     * UpdateStuff counts as Stuff.
     */
    @Patch(className = "zombie.gameStates.IngameState", methodName = "UpdateStuff", warmUp = true)
    public static class PerfStuff {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Stuff);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Stuff);
        }
    }

    /**
     * onTick counts as Lua.
     */
    @Patch(className = "zombie.gameStates.IngameState", methodName = "onTick", warmUp = true)
    public static class PerfLua {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Lua);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Lua);
        }
    }

    /**
     * IsoWorld.updateInternal counts as Simulation, and updateWorld below as WorldUpdate.
     */
    @Patch(className = "zombie.iso.IsoWorld", methodName = "updateInternal", warmUp = true)
    public static class PerfSimulation {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Simulation);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Simulation);
        }
    }

    @Patch(className = "zombie.iso.IsoWorld", methodName = "updateWorld", warmUp = true)
    public static class PerfWorldUpdate {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.WorldUpdate);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.WorldUpdate);
        }
    }

    /**
     * The cell's update counts as Cell.
     */
    @Patch(className = "zombie.iso.IsoCell", methodName = "updateInternal", warmUp = true)
    public static class PerfCell {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Cell);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Cell);
        }
    }

    /**
     * The chunk map update counts as Chunks, and ProcessChunkPos below as ChunkPosition.
     */
    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "update", warmUp = true)
    public static class PerfChunks {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Chunks);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Chunks);
        }
    }

    @Patch(className = "zombie.iso.IsoChunkMap", methodName = "ProcessChunkPos", warmUp = true)
    public static class PerfChunkPosition {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.ChunkPosition);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.ChunkPosition);
        }
    }

    /**
     * ProcessObjects, ProcessItems, ProcessIsoObject and ProcessSpottedRooms each have their own
     * key.
     */
    @Patch(className = "zombie.iso.IsoCell", methodName = "ProcessObjects", warmUp = true)
    public static class PerfMovingObjects {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.MovingObjects);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.MovingObjects);
        }
    }

    @Patch(className = "zombie.iso.IsoCell", methodName = "ProcessItems", warmUp = true)
    public static class PerfItems {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Items);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Items);
        }
    }

    @Patch(className = "zombie.iso.IsoCell", methodName = "ProcessIsoObject", warmUp = true)
    public static class PerfStaticObjects {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.StaticObjects);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.StaticObjects);
        }
    }

    @Patch(className = "zombie.iso.IsoCell", methodName = "ProcessSpottedRooms", warmUp = true)
    public static class PerfSpottedRooms {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.SpottedRooms);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.SpottedRooms);
        }
    }

    /**
     * The model manager update counts as Models.
     */
    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "update", warmUp = true)
    public static class PerfModels {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Models);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Models);
        }
    }

    /**
     * The UI update is timed, with the pointer's UI bracket opened inside the timer.
     */
    @Patch(className = "zombie.ui.UIManager", methodName = "update", warmUp = true)
    public static class PerfUi {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Ui);
            NativePointer.beginUi();
        }

        @Advice.OnMethodExit
        public static void exit() {
            // Exit unwinds in reverse: endUi closes the pointer bracket first, UiRefresh.observe
            // still counts toward Ui time, and captureUiVisibility runs after the timer has
            // closed. NativeMenuFrame reads the same UiRefresh through requested.
            NativePointer.endUi();
            UiRefresh.observe();
            NativePerf.end(NativePerf.Ui);
            DiagnosticOverlay.captureUiVisibility();
        }
    }

    /**
     * The native lighting update counts as Lighting.
     */
    @Patch(className = "zombie.iso.LightingJNI", methodName = "update", warmUp = true)
    public static class PerfLighting {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Lighting);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Lighting);
        }
    }

    /**
     * Building and database updates get Buildings and Databases.
     */
    @Patch(className = "zombie.iso.IsoWorld", methodName = "updateBuildings", warmUp = true)
    public static class PerfBuildings {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Buildings);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Buildings);
        }
    }

    @Patch(className = "zombie.iso.IsoWorld", methodName = "updateDBs", warmUp = true)
    public static class PerfDatabases {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Databases);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Databases);
        }
    }

    @Patch(className = "zombie.core.physics.WorldSimulation", methodName = "update", warmUp = true)
    public static class PerfPhysics {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Physics);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Physics);
            // Physics telemetry is sent only after the timer closes, and only when the world
            // simulation has been created.
            if (WorldSimulation.instance.created) NativeStateTelemetry.physics();
        }
    }

    /**
     * The entity manager update counts as Entities.
     */
    @Patch(className = "zombie.entity.GameEntityManager", methodName = "Update", warmUp = true)
    public static class PerfEntities {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Entities);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Entities);
        }
    }

    /**
     * The sound manager update counts as Sound.
     */
    @Patch(className = "zombie.SoundManager", methodName = "Update", warmUp = true)
    public static class PerfSound {
        @Advice.OnMethodEnter
        public static void enter() {
            NativePerf.begin(NativePerf.Sound);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativePerf.end(NativePerf.Sound);
        }
    }

    /**
     * The key hooks pass indexes 0 to 5 for forward, backward, left, right, aim and crouch, in the
     * order of the hooked method names. Each hands back the state NativeLocomotion.key reports.
     */
    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isForwardKeyDown", warmUp = true)
    public static class NativeLocomotionKey0 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            if (NativeLocomotion.owns(input)) down = NativeLocomotion.key(input, 0);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isBackwardKeyDown", warmUp = true)
    public static class NativeLocomotionKey1 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            if (NativeLocomotion.owns(input)) down = NativeLocomotion.key(input, 1);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isLeftKeyDown", warmUp = true)
    public static class NativeLocomotionKey2 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            if (NativeLocomotion.owns(input)) down = NativeLocomotion.key(input, 2);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isRightKeyDown", warmUp = true)
    public static class NativeLocomotionKey3 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            if (NativeLocomotion.owns(input)) down = NativeLocomotion.key(input, 3);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isAimKeyDownInternal", warmUp = true)
    public static class NativeLocomotionKey4 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            // Aim also answers for input VehicleCombat owns, still through NativeLocomotion.key
            // index 4.
            if (NativeLocomotion.owns(input) || VehicleCombat.owns(input)) down = NativeLocomotion.key(input, 4);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isCrouchButtonDown", warmUp = true)
    public static class NativeLocomotionKey5 {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean down) {
            if (NativeLocomotion.owns(input)) down = NativeLocomotion.key(input, 5);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isRunButtonDown", warmUp = true)
    public static class NativeLocomotion_isRunButtonDown {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean run) {
            // The returned run state is what runButton reports. Sprint follows the same rule.
            run = NativeLocomotion.runButton(input, run);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isSprintButtonDown", warmUp = true)
    public static class NativeLocomotion_isSprintButtonDown {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean sprint) {
            sprint = NativeLocomotion.sprintButton(input, sprint);
        }
    }

    /**
     * The returned vector is not replaced, so movement can change the caller's result only by
     * writing into that same object.
     */
    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "getInputMoveVector", warmUp = true)
    public static class NativeLocomotionVector {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return Vector2 vector) {
            NativeLocomotion.movement(input, vector);
        }
    }

    /**
     * getAimVector and calculateAimVector both feed aim with the player and the returned vector,
     * which is not replaced; InteractionAim also hooks getAimVector.
     */
    @Patch(className = "zombie.characters.IsoPlayer", methodName = "getAimVector", warmUp = true)
    public static class NativeLocomotionAim {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player, @Advice.Return Vector2 vector) {
            NativeLocomotion.aim(player, vector);
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "calculateAimVector", warmUp = true)
    public static class NativeActionAim {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player, @Advice.Return Vector2 vector) {
            NativeLocomotion.aim(player, vector);
        }
    }

    /**
     * beforeAnimation runs before the game's post-animation update, for every character that
     * reaches it.
     */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "postUpdateAnimating", warmUp = true)
    public static class PlayerAnimation {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoGameCharacter character) {
            NativeAvatar.beforeAnimation(character);
        }
    }

    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "allowsInvisibleAnimationSkips", warmUp = true)
    public static class PlayerAnimationVisibility {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoGameCharacter character) {
            // A true enter skips allowsInvisibleAnimationSkips, so callers get false for that
            // character. The checks run in order and stop at the first true: the avatar, then
            // zombie, animal and human models.
            if (NativeAvatar.owns(character) || ZombieModels.continuousAnimation(character) || AnimalModels.continuousAnimation(character) || HumanModels.continuousAnimation(character)) return true;
            return false;
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isAttackButtonDown", warmUp = true)
    public static class CombatTriggerInput {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean attack) {
            // automaticInput supplies the attack result for inputs owned by either handler.
            if (NativeLocomotion.owns(input) || VehicleCombat.owns(input)) {
                attack = NativeAvatar.automaticInput(input);
            }
        }
    }

    /**
     * updated runs after each normal return of updateWhileInVehicle.
     */
    @Patch(className = "zombie.characters.IsoPlayer", methodName = "updateWhileInVehicle", warmUp = true)
    public static class VehicleCombatInput {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player) {
            VehicleCombat.updated(player);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isMeleeButtonDown", warmUp = true)
    public static class CombatMeleeInput {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean attack) {
            // meleeInput supplies the returned value for owned input.
            if (NativeLocomotion.owns(input)) attack = NativeAvatar.meleeInput(input, false);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isManualFloorAtkButtonDown", warmUp = true)
    public static class CombatFloorInput {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean attack) {
            // meleeInput with the floor flag is tried first; only when it returns false is
            // nativeFloorInput asked, with the game's own answer as input. Example: meleeInput
            // false and game true gives nativeFloorInput(true).
            if (NativeLocomotion.owns(input)) attack = NativeAvatar.meleeInput(input, true) || NativeAvatar.nativeFloorInput(attack);
        }
    }

    /**
     * combatInputBegin and combatInputEnd bracket calculateAttackVars, closing on a throw as well,
     * so input hooks that fire during it fall between them.
     */
    @Patch(className = "zombie.CombatManager", methodName = "calculateAttackVars", warmUp = true)
    public static class CombatActionInput {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeAvatar.combatInputBegin();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeAvatar.combatInputEnd();
        }
    }

    @Patch(className = "zombie.core.physics.BallisticsController", methodName = "updateAimingVector", warmUp = true)
    public static class CombatShoveDirection {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) IsoGameCharacter character) {
            // When suppressBallisticFacing returns true, updateAimingVector is skipped for that
            // character.
            return NativeAvatar.suppressBallisticFacing(character);
        }
    }

    @Patch(className = "zombie.core.physics.BallisticsController", methodName = "calculateMuzzlePosition", warmUp = true)
    public static class CombatMuzzleAim {
        @Advice.OnMethodExit
        public static void exit(@Advice.This BallisticsController controller, @Advice.Argument(0) Vector3 start, @Advice.Argument(1) Vector3 direct) {
            // The start and direction vectors are not reassigned here, so muzzle can only change
            // them in place, after calculateMuzzlePosition has returned.
            NativeCombat.muzzle(controller, start, direct);
        }
    }

    @Patch(className = "zombie.core.physics.BallisticsController", methodName = "update", warmUp = true)
    public static class CombatCameraAim {
        @Advice.OnMethodExit
        public static void exit(@Advice.This BallisticsController controller) {
            NativeCombat.camera(controller);
        }
    }

    @Patch(className = "zombie.iso.objects.IsoBulletTracerEffects", methodName = "addEffect", warmUp = true)
    public static class CombatTracer {
        @Advice.OnMethodExit
        public static void exit(@Advice.AllArguments Object[] arguments) {
            // Every addEffect argument is passed as one array, so tracer reads them by position.
            NativeCombat.tracer(arguments);
        }
    }

    @Patch(className = "zombie.ai.states.SwipeStatePlayer", methodName = "exit", warmUp = true)
    public static class PlayerAttackEnd {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) IsoGameCharacter character) {
            // attackFinished receives the character from argument 0 of the state's exit.
            NativeAvatar.attackFinished(character);
        }
    }

    @Patch(className = "zombie.ai.states.ClimbOverFenceState", methodName = "getFence", warmUp = true)
    public static class FenceObject {
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) IsoGameCharacter character, @Advice.Return(readOnly = false) IsoObject object) {
            // traversalFence gets the character and the fence the game found, and its result is
            // what the caller receives.
            object = Main.traversalFence(character, object);
        }
    }

    @Patch(className = "zombie.ai.states.ClimbOverFenceState", methodName = "OnAnimEvent_PlayFenceSound", warmUp = true)
    public static class FenceSound {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) IsoGameCharacter character) {
            // True from fenceSound skips the game's fence sound for that animation event.
            return Main.fenceSound(character);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "getX", warmUp = true)
    public static class CursorX {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) int value) {
            // While the pointer is hidden, each of the four position getters reports -10000, far
            // outside any on-screen coordinate, whatever the real position.
            if (Input.hidePointer()) value = -10000;
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "getY", warmUp = true)
    public static class CursorY {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) int value) {
            if (Input.hidePointer()) value = -10000;
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "getXA", warmUp = true)
    public static class CursorXA {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) int value) {
            if (Input.hidePointer()) value = -10000;
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "getYA", warmUp = true)
    public static class CursorYA {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) int value) {
            if (Input.hidePointer()) value = -10000;
        }
    }

    @Patch(className = "fmod.fmod.SoundListener", methodName = "tick", warmUp = true)
    public static class Listener {
        @Advice.OnMethodExit
        public static void exit(@Advice.This SoundListener listener) {
            // updateListener runs after each listener tick, with the listener that ticked.
            Main.updateListener(listener);
        }
    }

    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "setSceneCulled", warmUp = true)
    public static class ModelVisibility {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoGameCharacter character, @Advice.Argument(0) boolean culled) {
            // The setter is skipped when an avatar-owned character would be culled, or when a
            // model handler intercepts; they are asked in order and stop at the first true. An
            // unculling call for an avatar still reaches the three handlers.
            if ((culled && NativeAvatar.owns(character)) || ZombieModels.interceptCull(character, culled) || AnimalModels.interceptCull(character, culled) || HumanModels.interceptCull(character, culled)) return true;
            return false;
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "isCursorVisible", warmUp = true)
    public static class Cursor {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // Hiding skips isCursorVisible, which leaves false; exit may still turn it true.
            if (Input.hidePointer()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) boolean result) {
            // A released or free cursor reports visible even when hiding skipped the body: with
            // hidePointer and freeCursor both true, the result is still true.
            if (Input.pointerReleased() || Input.freeCursor()) result = true;
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "getInputMoveVector", warmUp = true)
    public static class InteractionMovement {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player, @Advice.Return Vector2 movement) {
            // The returned movement vector is passed on without being replaced, so movement can
            // act on it only in place; NativeLocomotionVector hooks the component's
            // getInputMoveVector separately.
            NativeInteraction.movement(player, movement);
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "getAimVector", warmUp = true)
    public static class InteractionAim {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player, @Advice.Return Vector2 aim) {
            // InteractionAim shares getAimVector with NativeLocomotionAim; both receive the same
            // returned vector object.
            NativeInteraction.aiming(player, aim);
        }
    }

    /**
     * The five button queries share blockMouseButton: true skips the query, which then returns its
     * type's default.
     */
    @Patch(className = "zombie.input.Mouse", methodName = "isButtonDown", warmUp = true)
    public static class Mouse_isButtonDown {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int button) {
            return Input.blockMouseButton(button);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "wasButtonDown", warmUp = true)
    public static class Mouse_wasButtonDown {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int button) {
            return Input.blockMouseButton(button);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "isButtonPressed", warmUp = true)
    public static class Mouse_isButtonPressed {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int button) {
            return Input.blockMouseButton(button);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "isButtonReleased", warmUp = true)
    public static class Mouse_isButtonReleased {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int button) {
            return Input.blockMouseButton(button);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "isButtonDownUICheck", warmUp = true)
    public static class Mouse_isButtonDownUICheck {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int button) {
            return Input.blockMouseButton(button);
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "isRightDelay", warmUp = true)
    public static class Mouse_isRightDelay {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // isRightDelay has no button argument, so it uses the general blockMouse check.
            return Input.blockMouse();
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "poll", warmUp = true)
    public static class Poll {
        @Advice.OnMethodExit
        public static void exit() {
            // Input.poll runs after each keyboard poll returns.
            Input.poll();
        }
    }

    @Patch(className = "zombie.input.Mouse", methodName = "update", warmUp = true)
    public static class CameraWheel {
        @Advice.OnMethodExit
        public static void exit() {
            // scenarioPointerUpdate runs after every mouse update, whether or not the wheel moved.
            Main.scenarioPointerUpdate();
            // The availability test comes first, so consumeCameraWheel is called only when it
            // passes; the wheel state is read before the delta is cleared.
            if (Input.cameraWheelAvailable() && Main.consumeCameraWheel(Mouse.getWheelState())) {
                // Zeroing wheelDelta once consumeCameraWheel accepts the wheel keeps later readers
                // of wheelDelta from seeing the consumed scroll.
                Mouse.wheelDelta = 0;
            }
        }
    }

    /**
     * Render timing pairs: each begin runs at the entry of a renderer step and the matching end on
     * its normal return, so a throw from the step leaves its end uncalled.
     */
    @Patch(className = "zombie.core.SpriteRenderer", methodName = "acquireStateForRendering", warmUp = true, strictMatch = true)
    public static class RenderAcquireTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) BooleanSupplier waitForFrame) {
            NativeRenderTiming.begin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.end();
        }
    }

    @Patch(className = "zombie.core.SpriteRenderer", methodName = "postRender", warmUp = true, strictMatch = true)
    public static class RenderCommandsTiming {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeRenderTiming.drawBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.drawEnd();
        }
    }

    @Patch(className = "zombie.iso.weather.fx.WeatherParticleDrawer", methodName = "render", warmUp = true, strictMatch = true)
    public static class HiddenWeatherParticles {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // skipWeatherParticles lets the whole weather particle draw be skipped.
            if (NativeWorldRender.skipWeatherParticles()) return true;
            return false;
        }
    }

    @Patch(className = "zombie.core.textures.TextureDraw", methodName = "run", warmUp = true, strictMatch = true)
    public static class RenderNativeCommandTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This TextureDraw command) {
            // Every TextureDraw.run is timed with its command, so NativeCommandTiming sees each
            // command separately.
            NativeCommandTiming.begin(command);
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeCommandTiming.end();
        }
    }

    /**
     * Sky, water, puddles and particles each have their own begin and end pair on
     * NativeRenderTiming.
     */
    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "RenderSkyBox", warmUp = true, strictMatch = true)
    public static class RenderNativeSkyTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) TextureDraw bands,
                                 @Advice.Argument(1) int stillTime,
                                 @Advice.Argument(2) int snapshot,
                                 @Advice.Argument(3) int width,
                                 @Advice.Argument(4) int height) {
            NativeRenderTiming.skyBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.skyEnd();
        }
    }

    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "RenderWater", warmUp = true, strictMatch = true)
    public static class RenderNativeWaterTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) TextureDraw h,
                                 @Advice.Argument(1) int plane,
                                 @Advice.Argument(2) int deep,
                                 @Advice.Argument(3) int outline,
                                 @Advice.Argument(4) int tile,
                                 @Advice.Argument(5) boolean fixed) {
            NativeRenderTiming.waterBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.waterEnd();
        }
    }

    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "RenderPuddles", warmUp = true, strictMatch = true)
    public static class RenderNativePuddlesTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) int plane,
                                 @Advice.Argument(1) int deep,
                                 @Advice.Argument(2) int outline,
                                 @Advice.Argument(3) int tile) {
            NativeRenderTiming.puddlesBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.puddlesEnd();
        }
    }

    @Patch(className = "zombie.core.skinnedmodel.ModelManager", methodName = "RenderParticles", warmUp = true, strictMatch = true)
    public static class RenderNativeParticlesTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) TextureDraw mask,
                                 @Advice.Argument(1) int current,
                                 @Advice.Argument(2) int render) {
            NativeRenderTiming.particlesBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.particlesEnd();
        }
    }

    /**
     * The ring buffer's next is timed under map, and its render below under submit.
     */
    @Patch(className = "zombie.core.SpriteRenderer$RingBuffer", methodName = "next", warmUp = true, strictMatch = true)
    public static class RenderMapTiming {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeRenderTiming.mapBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.mapEnd();
        }
    }

    @Patch(className = "zombie.core.SpriteRenderer", methodName = "buildDrawBuffer", warmUp = true, strictMatch = true)
    public static class RenderBuildTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) TextureDraw[] commands,
                                 @Advice.Argument(1) Style[] styles,
                                 @Advice.Argument(2) int length) {
            NativeRenderTiming.buildBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.buildEnd();
        }
    }

    @Patch(className = "zombie.core.SpriteRenderer$RingBuffer", methodName = "render", warmUp = true, strictMatch = true)
    public static class RenderSubmitTiming {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeRenderTiming.submitBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.submitEnd();
        }
    }

    @Patch(className = "zombie.core.SpriteRenderer", methodName = "buildStateUIDrawBuffer", warmUp = true, strictMatch = true)
    public static class RenderUiTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) SpriteRenderState state) {
            NativeRenderTiming.uiBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.uiEnd();
        }
    }

    @Patch(className = "zombie.core.SpriteRenderer", methodName = "buildStateDrawBuffer", warmUp = true, strictMatch = true)
    public static class RenderWorldTiming {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) SpriteRenderState state) {
            NativeRenderTiming.worldBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeRenderTiming.worldEnd();
        }
    }

    @Patch(className = "zombie.core.opengl.RenderThread", methodName = "waitForRenderStateCallback", warmUp = true)
    public static class IndependentWait {
        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) boolean waiting) {
            // While RetainedRender is available, callers are told not to wait for the render state
            // callback, whatever the game computed.
            if (RetainedRender.available()) waiting = false;
        }
    }

    @Patch(className = "zombie.core.opengl.RenderThread", methodName = "lockStepRenderStep", warmUp = true)
    public static class IndependentFrame {
        @Advice.OnMethodEnter
        public static void enter() {
            // begin and end bracket each lock-step render step; end runs only on a normal return.
            RetainedRender.begin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            RetainedRender.end();
        }
    }

    @Patch(className = "org.lwjglx.opengl.Display", methodName = "swapBuffers", warmUp = true)
    public static class PresentTelemetry {
        @Advice.OnMethodEnter
        public static void enter() {
            // Before the buffers swap, ShaderPrograms.warmStep runs, then the pre-swap
            // diagnostics; afterSwap runs once swapBuffers returns.
            ShaderPrograms.warmStep();
            Diagnostics.beforeSwap();
        }

        @Advice.OnMethodExit
        public static void exit() {
            Diagnostics.afterSwap();
        }
    }

    @Patch(className = "zombie.GameWindow", methodName = "logic", warmUp = true)
    public static class Tick {
        @Advice.OnMethodEnter
        public static void enter() {
            // Per logic tick, deferred loot, diagnostics and Main open in that order.
            DeferredLoot.frameBegin();
            Diagnostics.gameBegin();
            Main.logicBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            // Main.logicEnd comes before tick, so tick runs after the logic span has closed. This
            // exit runs only when logic returns normally.
            Main.logicEnd();
            try {
                // tick runs while in game or while the mod is active, either one being enough.
                if (GameWindow.isIngameState() || Main.active())
                    Main.tick();
            } finally {
                // The nested finally blocks run frameEnd even if tick throws, and gameEnd even if
                // frameEnd throws, closing the tick's spans in reverse order of opening.
                try {
                    DeferredLoot.frameEnd();
                } finally {
                    Diagnostics.gameEnd();
                }
            }
        }
    }

    @Patch(className = "zombie.gameStates.IngameState", methodName = "exit", warmUp = true)
    public static class Leave {
        @Advice.OnMethodEnter
        public static void enter() {
            // leaveWorld runs on entry to IngameState.exit, before the game's exit body.
            Main.leaveWorld();
        }
    }

    @Patch(className = "zombie.core.Core", methodName = "RenderOffScreenBuffer", warmUp = true)
    public static class Render {
        @Advice.OnMethodExit
        public static void exit() {
            // Main.enqueue runs after each RenderOffScreenBuffer return.
            Main.enqueue();
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "update", warmUp = true)
    public static class KeyboardUpdate {
        @Advice.OnMethodEnter
        public static void enter() {
            // keyboardBegin and keyboardEnd bracket each keyboard update, end only on a normal
            // return.
            Input.keyboardBegin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            Input.keyboardEnd();
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "isKeyDown", warmUp = true)
    public static class Keyboard0 {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int key) {
            // The four key queries share blockKey: true skips the query, which then returns its
            // type's default.
            return Input.blockKey(key);
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "wasKeyDown", warmUp = true)
    public static class Keyboard1 {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int key) {
            return Input.blockKey(key);
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "isKeyDownRaw", warmUp = true)
    public static class Keyboard2 {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int key) {
            return Input.blockKey(key);
        }
    }

    @Patch(className = "zombie.input.GameKeyboard", methodName = "wasKeyDownRaw", warmUp = true)
    public static class Keyboard3 {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) int key) {
            return Input.blockKey(key);
        }
    }

    @Patch(className = "zombie.Lua.LuaEventManager", methodName = "triggerEvent", warmUp = true)
    public static class Events {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.AllArguments Object[] arguments) {
            // The event name is the first argument; calling equals on the literal keeps a null
            // name from throwing. RenderOpaqueObjectsInWorld starts model placement before the
            // blocking test, so it happens even for a blocked event.
            if (arguments.length > 0 && "RenderOpaqueObjectsInWorld".equals(arguments[0]))
                CursorPlacement.beginModels();
            // blockEvent sees all arguments; true skips triggerEvent, so that event is not
            // dispatched.
            return Input.blockEvent(arguments);
        }
    }

    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "faceLocation", warmUp = true, strictMatch = true)
    public static class PlacementPreviewFacing {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoGameCharacter character) {
            // True skips faceLocation for a character suppressPreviewFacing selects.
            return CursorPlacement.suppressPreviewFacing(character);
        }
    }

    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "screenToIsoX", warmUp = true, strictMatch = true)
    public static class PlacementWorldX {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // While active, screenToIsoX's body is skipped and exit supplies a top-down world X
            // from arguments 1 to 3; PlacementWorldY mirrors it for Y.
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(1) float screenX, @Advice.Argument(2) float screenY, @Advice.Argument(3) float z, @Advice.Return(readOnly = false) float worldX) {
            // The double from topDownWorldX is narrowed to float for the return.
            if (Main.active()) worldX = (float) Main.topDownWorldX(screenX, screenY, z);
        }
    }

    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "screenToIsoY", warmUp = true, strictMatch = true)
    public static class PlacementWorldY {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(1) float screenX, @Advice.Argument(2) float screenY, @Advice.Argument(3) float z, @Advice.Return(readOnly = false) float worldY) {
            if (Main.active()) worldY = (float) Main.topDownWorldY(screenX, screenY, z);
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "callBeforeWorldRender", warmUp = true)
    public static class PlacementBeforeWorld {
        @Advice.OnMethodEnter
        public static void enter() {
            // With placement active, the pointer is refreshed before the world render callbacks
            // run.
            if (CursorPlacement.active()) NativePointer.refresh();
        }
    }

    @Patch(className = "zombie.ui.UIElement", methodName = "isMouseOver", warmUp = true)
    public static class PlacementPassiveTooltip {
        @Advice.OnMethodExit
        public static void exit(@Advice.This UIElement element, @Advice.Return(readOnly = false) Boolean mouseOver) {
            // Passive elements report no mouse-over while placement is active, overriding the
            // game's answer.
            if (CursorPlacement.active() && NativePointer.passive(element)) mouseOver = false;
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "frameStep", warmUp = true)
    public static class PlacementInputSample {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input) {
            // sampleInput runs after each input frame step.
            CursorPlacement.sampleInput(input);
        }
    }

    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isBuildButtonReleased", warmUp = true)
    public static class PlacementInputRelease {
        @Advice.OnMethodExit
        public static void exit(@Advice.This CharacterInputComponent input, @Advice.Return(readOnly = false) boolean released) {
            // The returned value is what buildReleased reports.
            released = CursorPlacement.buildReleased(input, released);
        }
    }

    @Patch(className = "zombie.iso.IsoCell", methodName = "DoBuilding", warmUp = true)
    public static class NativeCursorFrame {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(1) boolean placing) {
            // The pointer refresh and the native frame begin before DoBuilding runs, with argument
            // 1 handed to TopDownCursor as placing; endNativeFrame runs only on a normal return.
            if (CursorPlacement.active()) NativePointer.refresh();
            CursorPlacement.beginNativeFrame();
            TopDownCursor.begin(placing);
        }

        @Advice.OnMethodExit
        public static void exit() {
            CursorPlacement.endNativeFrame();
        }
    }

    /**
     * While placement is active, Lua's legacy rectangle, circle and line drawing calls are
     * skipped.
     */
    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "renderIsoRect", warmUp = true)
    public static class PlacementLegacyRect {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            return CursorPlacement.active();
        }
    }

    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "renderIsoCircle", warmUp = true)
    public static class PlacementLegacyCircle {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            return CursorPlacement.active();
        }
    }

    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "renderIsoLine", warmUp = true)
    public static class PlacementLegacyLine {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            return CursorPlacement.active();
        }
    }

    @Patch(className = "zombie.Lua.LuaManager$GlobalObject", methodName = "Render3DItem", warmUp = true)
    public static class PlacementItemModel {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) InventoryItem item,
                                    @Advice.Argument(1) IsoGridSquare square,
                                    @Advice.Argument(2) float x,
                                    @Advice.Argument(3) float y,
                                    @Advice.Argument(4) float z,
                                    @Advice.Argument(5) float scale) {
            // item decides per call whether the game's 3D item draw is skipped.
            return CursorPlacement.item(item, square, x, y, z, scale);
        }
    }

    @Patch(className = "zombie.iso.sprite.IsoSprite", methodName = "RenderGhostTileColor", warmUp = true)
    public static class NativeCursorGhost {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoSprite sprite, @Advice.AllArguments Object[] arguments) {
            // ghost gets the sprite and all ghost-tile arguments; true skips the game's ghost
            // draw.
            return TopDownCursor.ghost(sprite, arguments);
        }
    }

    @Patch(className = "zombie.iso.ISWorldObjectContextMenuLogic", methodName = "fetch", warmUp = true)
    public static class CorpseContextFetch {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) KahluaTable context,
                                 @Advice.Argument(1) IsoObject object,
                                 @Advice.Argument(2) double playerNum,
                                 @Advice.Argument(value = 3, readOnly = false) boolean test) {
            // corpseContextGround can swap the target for a ground object. If it returns one,
            // fetch runs for it with test true, and the hooked call then proceeds with test false.
            // The nested fetch passes through this same advice, with ground as its object.
            IsoObject ground = NativePointer.corpseContextGround(object, test);
            if (ground != null) {
                ISWorldObjectContextMenuLogic.fetch(context, ground, playerNum, true);
                test = false;
            }
        }
    }

    @Patch(className = "zombie.ui.UIManager", methodName = "checkPicked", warmUp = true)
    public static class WorldMousePick {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // While active, checkPicked's body is skipped and exit supplies the answer.
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) boolean picked) {
            // Instead the pointer is refreshed, and picked is what refresh reports.
            if (Main.active()) picked = NativePointer.refresh();
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "isIgnoreContextKey", warmUp = true)
    public static class PointerContextKey {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player, @Advice.Return(readOnly = false) boolean ignored) {
            // ignored is cleared only when native controls are off, the pointer is dispatching and
            // the avatar owns the player; the checks run in that order and stop at the first
            // false.
            if (!Main.nativeControls() && NativePointer.dispatching() && NativeAvatar.owns(player)) ignored = false;
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "performContextualAction", warmUp = true)
    public static class NativeFenceAction {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoPlayer player, @Advice.Argument(0) ContextualAction action) {
            // filter decides whether the contextual action is skipped for this player.
            return NativeFence.filter(player, action);
        }
    }

    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "triggerContextualAction", warmUp = true)
    public static class NativeFenceTrigger {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This IsoGameCharacter character, @Advice.AllArguments Object[] arguments) {
            // The first argument is cast to String, so the call must have at least one argument, a
            // String or null, for this hook to pass.
            return NativeFence.blockTrigger(character, (String) arguments[0]);
        }
    }

    /**
     * ContextPick and Pick are skipped while active, and their result comes from the pointer's
     * pick at the same coordinates.
     */
    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "ContextPick", warmUp = true)
    public static class PointerContextPick {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObjectPicker.ClickObject clicked) {
            // While active, callers get the pointer's pick.
            if (Main.active())
                clicked = NativePointer.pick(x, y);
        }
    }

    @Patch(className = "zombie.ui.UIManager", methodName = "getTileFromMouse", warmUp = true)
    public static class PointerTile {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Return(readOnly = false) Vector2 tile) {
            if (Main.active()) {
                // refresh runs before getPickedTile is read.
                NativePointer.refresh();
                tile = UIManager.getPickedTile();
            }
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "Pick", warmUp = true)
    public static class PointerPick {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObjectPicker.ClickObject clicked) {
            // As in ContextPick, callers get the pointer's pick while active.
            if (Main.active()) clicked = NativePointer.pick(x, y);
        }
    }

    /**
     * The single-object pickers below share one pattern: the body is skipped while active and
     * secondary answers for the coordinates and a category name.
     */
    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickDoor", warmUp = true)
    public static class PointerDoor {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "door");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickWindow", warmUp = true)
    public static class PointerWindow {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "window");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickWindowFrame", warmUp = true)
    public static class PointerFrame {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "frame");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickThumpable", warmUp = true)
    public static class PointerThumpable {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "thumpable");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickHoppable", warmUp = true)
    public static class PointerHoppable {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "hoppable");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickCorpse", warmUp = true)
    public static class PointerCorpse {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "corpse");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickTree", warmUp = true)
    public static class PointerTree {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoObject selected) {
            if (Main.active()) selected = NativePointer.secondary(x, y, "tree");
        }
    }

    @Patch(className = "zombie.iso.IsoObject", methodName = "getContainerClickedOn", warmUp = true)
    public static class PointerContainer {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoObject object, @Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) ItemContainer selected) {
            // While active, callers get the container of the pointer's choice.
            if (Main.active()) selected = NativePointer.container(object, x, y);
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickVehicle", warmUp = true)
    public static class PointerVehicle {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) BaseVehicle selected) {
            // secondary's result is cast, so for vehicle it has to return a BaseVehicle or null;
            // PointerMovingTarget casts the same way to IsoMovingObject.
            if (Main.active()) selected = (BaseVehicle) NativePointer.secondary(x, y, "vehicle");
        }
    }

    @Patch(className = "zombie.iso.IsoObjectPicker", methodName = "PickTarget", warmUp = true)
    public static class PointerMovingTarget {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (Main.active()) return true;
            return false;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) int x, @Advice.Argument(1) int y, @Advice.Return(readOnly = false) IsoMovingObject target) {
            if (Main.active()) target = (IsoMovingObject) NativePointer.secondary(x, y, "moving");
        }
    }

    @Patch(className = "zombie.iso.IsoWorld", methodName = "render", warmUp = true)
    public static class HostWorldTiming {
        @Advice.OnMethodEnter
        public static void enter() {
            // begin and end bracket IsoWorld.render; end runs only on a normal return.
            NativeWorldRender.begin();
        }

        @Advice.OnMethodExit
        public static void exit() {
            NativeWorldRender.end();
        }
    }

    @Patch(className = "zombie.iso.IsoMovingObject", methodName = "renderlast", warmUp = true)
    public static class NativeCharacterOutline {
        @Advice.OnMethodEnter
        public static void enter(@Advice.This IsoMovingObject object) {
            // Outline reset preparation applies only to characters, and only while native controls
            // or character selection are on; the player index comes from the camera's current
            // frame state.
            if ((Main.nativeControls() || CursorPlacement.characterSelection()) && object instanceof IsoGameCharacter) {
                NativeOutline.beforeReset(object, IsoCamera.frameState.playerIndex);
            }
        }
    }

    @Patch(className = "zombie.iso.IsoObject", methodName = "setHighlighted", warmUp = true)
    public static class NativeObjectHighlight {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoObject object) {
            // Both highlight and outline setters notify Main after they return, so it sees the new
            // state.
            Main.objectHighlightChanged(object);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "update", warmUp = true)
    public static class NativeCombatOutline {
        @Advice.OnMethodExit
        public static void exit() {
            // combatUpdated runs after each combat manager update.
            NativeOutline.combatUpdated();
        }
    }

    @Patch(className = "zombie.iso.IsoObject", methodName = "setOutlineHighlight", warmUp = true)
    public static class NativeObjectOutline {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoObject object) {
            Main.objectHighlightChanged(object);
        }
    }

    @Patch(className = "zombie.iso.fboRenderChunk.FBORenderCell", methodName = "performRenderTiles", warmUp = true)
    public static class HiddenFboWorld {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            if (NativeWorldRender.skipFbo()) {
                // When the FBO tile pass is skipped, the placement cursor is still rendered before
                // returning.
                CursorPlacement.renderNative();
                return true;
            }
            return false;
        }
    }

    @Patch(className = "zombie.iso.IsoCell", methodName = "performRenderTiles", warmUp = true)
    public static class HiddenLegacyWorld {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter() {
            // The legacy tile pass uses skip rather than skipFbo, with the same cursor render.
            if (NativeWorldRender.skip()) {
                CursorPlacement.renderNative();
                return true;
            }
            return false;
        }
    }

    /**
     * Characters, zombies, players and vehicles each report to NativeStateTelemetry after their
     * update returns normally.
     */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "update", warmUp = true)
    public static class ObserveCharacterState {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoGameCharacter character) {
            NativeStateTelemetry.updated(character);
        }
    }

    @Patch(className = "zombie.characters.IsoZombie", methodName = "update", warmUp = true)
    public static class ObserveZombieState {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoZombie zombie) {
            NativeStateTelemetry.updated(zombie);
        }
    }

    @Patch(className = "zombie.characters.IsoPlayer", methodName = "update", warmUp = true)
    public static class ObservePlayerState {
        @Advice.OnMethodExit
        public static void exit(@Advice.This IsoPlayer player) {
            NativeStateTelemetry.updated(player);
        }
    }

    @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "update", warmUp = true)
    public static class ObserveVehicleState {
        @Advice.OnMethodExit
        public static void exit(@Advice.This BaseVehicle vehicle) {
            NativeStateTelemetry.updated(vehicle);
        }
    }

}
