/*
 * Chooses, shadows and uploads point lights from items that are not torch cones. capture takes lit
 * items from the local player and nearby players and keeps at most eight. predict moves the local
 * player's lights to match a camera change. render draws six depth faces per light into an atlas,
 * and upload passes positions, ranges and colours to a shader. observe stores the latest list for
 * diagnostics and count.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoMovingObject;

final class RadialLights {
    static final int SIZE = 256;
    static final int ITEM_LIMIT = 8;
    static final int LIMIT = ITEM_LIMIT + 1;
    /**
     * One atlas row holds three lights of six faces each: 256 × 6 × 3 = 4608 pixels wide.
     */
    static final int WIDTH = SIZE * 6 * 3;
    /**
     * Before ShadowQuality scaling, render places rows of three lights from y = 768 in 256-pixel
     * steps, so three rows end exactly at 1536, room for nine lights, which is LIMIT.
     */
    static final int HEIGHT = 1536;

    record Source(Vector3f origin, float range, float strength, Vector3f color, Vector3f owner,
            boolean local, String type) {
    }

    /**
     * volatile so diagnostics and count see the most recently observed list without locking.
     */
    private static volatile List<Source> observed = List.of();

    static List<Source> capture(IsoPlayer actor, Controller controller, Camera.View view) {
        ArrayList<Source> values = new ArrayList<>();
        addItemSources(actor, actor, controller, view, values);
        Set<IsoMovingObject> objects = actor.getCell().getObjectList();
        for (IsoMovingObject object : objects) {
            // Skips non-players, the actor itself, dead players, players off any square and those
            // three or more levels away; the rest contribute only within 64 tiles horizontally.
            if (!(object instanceof IsoPlayer player) || player == actor || player.isDead()
                    || player.getCurrentSquare() == null || Math.abs(player.getZ() - actor.getZ()) >= 3)
                continue;
            if (Math.hypot(player.getX() - actor.getX(), player.getY() - actor.getY()) <= 64)
                addItemSources(player, actor, controller, view, values);
        }
        // Local sources get key −1, below any squared distance, so they come first; others sort
        // nearest to the camera first, and only the first ITEM_LIMIT survive.
        values.sort(Comparator.comparingDouble(source -> source.local ? -1 : source.origin.distanceSquared(view.origin())));
        return List.copyOf(values.subList(0, Math.min(ITEM_LIMIT, values.size())));
    }

    private static void addItemSources(IsoPlayer actor, IsoPlayer local, Controller controller,
            Camera.View view, List<Source> values) {
        Iterable<InventoryItem> items = actor.getActiveLightItems(new ArrayList<>());
        for (InventoryItem item : items) {
            if (item.isTorchCone() || !item.isEmittingLight() || item.getLightDistance() <= 0) continue;
            // TorchInfo comes from a pool; the finally block returns it even if set or the origin
            // calculation throws.
            IsoGameCharacter.TorchInfo info = IsoGameCharacter.TorchInfo.alloc();
            try {
                info.set(actor, item);
                boolean player = actor == local;
                // The first argument is true for other players' items and for the local player in
                // third-person view.
                Vector3f direction = Torch.direction(!player || Camera.thirdView(),
                        info.angleX, info.angleY, view.direction());
                values.add(new Source(Torch.itemOrigin(actor, local, controller, item, direction),
                        info.dist, info.strength, new Vector3f(info.r, info.g, info.b),
                        new Vector3f(actor.getX(), actor.getY(), actor.getZ() * 2.44949F),
                        actor == local, item.getFullType()));
            } finally {
                IsoGameCharacter.TorchInfo.release(info);
            }
        }
    }

    /**
     * Non-local sources pass through unchanged. A local origin is taken relative to pivot, rotated
     * only when moved is false, then shifted by originDelta. Its owner is shifted by originDelta
     * minus pivot and is never rotated.
     */
    static List<Source> predict(List<Source> sources, boolean moved, Quaternionf rotation,
            Vector3f pivot, Vector3f originDelta) {
        ArrayList<Source> values = new ArrayList<>(sources.size());
        for (Source source : sources) {
            if (!source.local) { values.add(source); continue; }
            Vector3f origin = new Vector3f(source.origin).sub(pivot);
            if (!moved) rotation.transform(origin);
            values.add(new Source(origin.add(originDelta), source.range, source.strength, source.color,
                    new Vector3f(source.owner).add(new Vector3f(originDelta).sub(pivot)), true, source.type));
        }
        return List.copyOf(values);
    }

    static void observe(List<Source> values) {
        observed = values;
    }

    static String diagnostics() {
        return " radialItems=" + observed.size();
    }

    static int count(String item) {
        int count = 0;
        for (Source source : observed) if (source.type.equals(item)) ++count;
        return count;
    }

    static void render(WorldMirror.Scene mirror, List<Source> sources, int[] trees,
            List<WorldProps.Prop> props, int[] instances, List<ActorShadows.Actor> actors) {
        // index % 3 picks a group of six columns and index / 3 a row, so light 4 draws faces into
        // columns 6 to 11 of the second row.
        for (int index = 0; index < sources.size(); ++index) {
            Source source = sources.get(index);
            // Positions are made relative to the mirror origin, the same frame upload uses for
            // radialPosition.
            Vector3f position = new Vector3f(source.origin).sub(mirror.ox(), mirror.oy(), mirror.oz());
            for (int face = 0; face < 6; ++face) {
                Matrix4f matrix = PointShadows.projection(position, source.range, face);
                int faceSize = ShadowQuality.pixels(SIZE);
                int y = ShadowQuality.pixels(SIZE * 3) + index / 3 * faceSize;
                GL11.glViewport((index % 3 * 6 + face) * faceSize, y, faceSize, faceSize);
                // The scissor matches the viewport, so the depth clear wipes only this face's tile
                // and leaves the other lights' faces intact.
                GL11.glScissor((index % 3 * 6 + face) * faceSize, y, faceSize, faceSize);
                GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
                ShadowMap.draw(mirror, matrix, trees, props, instances, position, source.range, true, true);
                Torch.drawActors(mirror, actors, matrix, position, source.range, source.owner, null, 0, true);
            }
        }
    }

    static void upload(int program, List<Source> sources, WorldMirror.Scene mirror) {
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "radialCount"), sources.size());
        // When light colours are prepared as linear, each channel is converted with
        // WorldAtmosphere.linear and the shader gets a flag saying so; strength travels in the
        // fourth component.
        boolean linear = ScenarioRendering.preparedLightColors();
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "radialColorLinear"), linear ? 1 : 0);
        for (int index = 0; index < sources.size(); ++index) {
            Source source = sources.get(index);
            // Uniform locations are looked up by name on every call; the light's range travels in
            // the w component.
            GL20.glUniform4f(GL20.glGetUniformLocation(program, "radialPosition[" + index + "]"),
                    source.origin.x - mirror.ox(), source.origin.y - mirror.oy(),
                    source.origin.z - mirror.oz(), source.range);
            GL20.glUniform4f(GL20.glGetUniformLocation(program, "radialColor[" + index + "]"),
                    linear ? WorldAtmosphere.linear(source.color.x) : source.color.x,
                    linear ? WorldAtmosphere.linear(source.color.y) : source.color.y,
                    linear ? WorldAtmosphere.linear(source.color.z) : source.color.z,
                    source.strength);
        }
    }

    private RadialLights() {
    }
}
