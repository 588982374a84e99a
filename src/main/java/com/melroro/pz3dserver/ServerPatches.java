/*
 * Installs Byte Buddy advice on game and Kahlua methods through PatchEngine. The lists returned by
 * both getLotDirectories methods are handed to NativeMapCorrections. Kahlua calls and three
 * loot-rolling methods are wrapped in begin/end calls on NativeLoot. Three lookups (loot type,
 * item script, loot modifier) can be answered by NativeLoot in place of the game. For these, enter
 * returns true to skip the original, and exit then writes NativeLoot's value into the return.
 */
package com.melroro.pz3dserver;

import com.melroro.pz3d.NativeLoot;
import com.melroro.pz3d.NativeMapCorrections;

import java.util.ArrayList;

import me.zed_0xff.zombie_buddy.Patch;

import net.bytebuddy.asm.Advice;

import zombie.scripting.ScriptManager;

/**
 * Holds only nested advice classes. Each one sits in the com.melroro.pz3dserver package, which
 * Main passes to PatchEngine on the server side.
 */
public final class ServerPatches {
    @Patch(
        className = "zombie.iso.IsoMetaGrid",
        methodName = "getLotDirectories",
        warmUp = true,
        strictMatch = true
    )
    public static class MapCorrections {
        /**
         * The return value stays read-only, so the list cannot be replaced. Only changes
         * NativeMapCorrections makes inside the list reach the caller.
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.Return ArrayList<String> dirs) {
            NativeMapCorrections.include(dirs);
        }
    }

    @Patch(
        className = "zombie.iso.MapFiles",
        methodName = "getLotDirectories",
        warmUp = true,
        strictMatch = true
    )
    public static class MapCorrectionsPreview {
        /**
         * This mirrors MapCorrections for the other class that builds lot directory lists, so both
         * code paths see the same corrections.
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.Return ArrayList<String> dirs) {
            NativeMapCorrections.include(dirs);
        }
    }

    // Brackets every Kahlua call, also when it throws.
    @Patch(
        className = "se.krka.kahlua.vm.KahluaThread",
        methodName = "call",
        warmUp = true
    )
    public static class Callback {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.callbackBegin();
        }

        /**
         * With onThrowable, callbackEnd runs even when call throws, so every callbackBegin has a
         * matching end.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeLoot.callbackEnd();
        }
    }

    @Patch(
        className = "zombie.inventory.ItemPickerJava",
        methodName = "fillContainer",
        warmUp = true
    )
    public static class Fill {
        /**
         * Each loot-rolling entry point below uses the same begin/end pair. Exit also runs on
         * throw, so the pair stays balanced.
         */
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeLoot.end();
        }
    }

    @Patch(
        className = "zombie.inventory.ItemPickerJava",
        methodName = "rollContainerItemInternal",
        warmUp = true
    )
    public static class Roll {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeLoot.end();
        }
    }

    @Patch(
        className = "zombie.inventory.ItemPickerJava",
        methodName = "doRollItemInternal",
        warmUp = true
    )
    public static class ContainerRoll {
        @Advice.OnMethodEnter
        public static void enter() {
            NativeLoot.begin();
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        public static void exit() {
            NativeLoot.end();
        }
    }

    // A true result from enter skips the original method; exit then fills in the return value.
    @Patch(
        className = "zombie.inventory.ItemPickerJava",
        methodName = "getLootType",
        warmUp = true
    )
    public static class Type {
        /**
         * Any true return skips getLootType. The return slot then keeps its default of null until
         * exit runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) zombie.scripting.objects.Item container) {
            return NativeLoot.hit(container);
        }

        /**
         * Exit does not run when the original getLootType throws, because onThrowable is not set
         * here.
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.Argument(0) zombie.scripting.objects.Item c, @Advice.Return(readOnly = false) String result) {
            // Because readOnly is false, this assignment becomes the method's actual return. It
            // holds null after a skip, or the game's own value otherwise.
            result = NativeLoot.result(c, result);
        }
    }

    @Patch(
        className = "zombie.scripting.ScriptManager",
        methodName = "FindItem",
        warmUp = true,
        strictMatch = true
    )
    public static class Item {
        /**
         * When itemHit returns true, FindItem is skipped and script reaches exit as null for
         * itemResult to fill.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(
            @Advice.This ScriptManager manager,
            @Advice.Argument(0) String name,
            @Advice.Argument(1) boolean zombieIntact
        ) {
            return NativeLoot.itemHit(manager, name, zombieIntact);
        }

        @Advice.OnMethodExit
        public static void exit(
            @Advice.This ScriptManager manager,
            @Advice.Argument(0) String name,
            @Advice.Argument(1) boolean zombieIntact,
            @Advice.Return(readOnly = false) zombie.scripting.objects.Item script
        ) {
            script = NativeLoot.itemResult(manager, name, zombieIntact, script);
        }
    }

    @Patch(
        className = "zombie.inventory.ItemPickerJava",
        methodName = "getLootModifier",
        warmUp = true
    )
    public static class Modifier {
        /**
         * When modifierHit returns true, getLootModifier is skipped and mod reaches exit as 0.0f.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.Argument(0) String type, @Advice.Argument(1) boolean allow) {
            return NativeLoot.modifierHit(type, allow);
        }

        @Advice.OnMethodExit
        public static void exit(
            @Advice.Argument(0) String type,
            @Advice.Argument(1) boolean allow,
            @Advice.Return(readOnly = false) float mod
        ) {
            // The value written here replaces the returned modifier whether the original ran or
            // not.
            mod = NativeLoot.modifierResult(type, allow, mod);
        }
    }

    /**
     * Never instantiated; the nested classes are used only as advice templates.
     */
    private ServerPatches() {}
}
