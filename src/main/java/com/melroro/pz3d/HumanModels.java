/*
 * Each update picks up to LIMIT other players near the camera who are living and not animals, and
 * keeps their models loaded by unculling them. update gathers candidates through addNearbyPlayer,
 * sorts them by horizontal distance and stores the nearest in visiblePlayers. cullStates holds,
 * for exactly those players, the culled state to restore when they drop out or when release runs.
 * interceptCull records culling requests for tracked players, but records nothing while the
 * updating flag is set by update or release.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.animals.IsoAnimal;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

/** Ranked budget of nearby player actors that are kept with live models. */
public final class HumanModels {
    static final int LIMIT = 32;
    private static List<IsoPlayer> visiblePlayers = List.of();
    /**
     * After each update the key set equals visiblePlayers; each value is the culled state to
     * restore, first the player's own state when selected, later any state passed to
     * interceptCull.
     */
    private static final IdentityHashMap<IsoPlayer, Boolean> cullStates = new IdentityHashMap<>();
    private static boolean updating;

    /** Players other than the local one that are neither animals nor dead. */
    static boolean eligible(IsoPlayer player) {
        return player != IsoPlayer.getInstance() && !(player instanceof IsoAnimal) && !player.isDead();
    }

    /** True for players currently tracked by the model budget. */
    public static boolean continuousAnimation(IsoGameCharacter character) {
        return Main.active() && character instanceof IsoPlayer player && cullStates.containsKey(player);
    }

    static String diagnostics() {
        return " humanModels=" + visiblePlayers.size();
    }

    static List<IsoPlayer> visible() {
        return visiblePlayers;
    }

    /**
     * Returns false and records nothing during update or release, while inactive, or for untracked
     * players; for a tracked player it returns true only when culling is requested and the player,
     * or its vehicle when seated, has a square.
     */
    public static boolean interceptCull(IsoGameCharacter character, boolean culled) {
        if (updating || !Main.active() || !(character instanceof IsoPlayer player) || !cullStates.containsKey(player))
            return false;
        // Remember the requested culling state for tracked players; the request is intercepted only while they have a square.
        cullStates.put(player, culled);
        return culled && hasCurrentSquare(player);
    }

    static void update(float cameraX, float cameraY, float cameraZ) {
        var candidates = new ArrayList<IsoPlayer>();
        var seen = new IdentityHashMap<IsoPlayer, Boolean>();
        // In client mode candidates come from the client's player list, otherwise from every
        // object in the current cell.
        for (var object : GameClient.client ? GameClient.instance.getPlayers() : IsoWorld.instance.currentCell.getObjectList())
            if (object instanceof IsoPlayer player) addNearbyPlayer(candidates, seen, player, cameraX, cameraY, cameraZ);
        // Outside client mode, seated players are also collected from vehicle seats.
        Set<BaseVehicle> vehicles = IsoWorld.instance.currentCell.getVehicles();
        if (!GameClient.client && vehicles != null)
            for (var vehicle : vehicles)
                for (int seat = 0; seat < vehicle.getMaxPassengers(); ++seat)
                    if (vehicle.getCharacter(seat) instanceof IsoPlayer player)
                        addNearbyPlayer(candidates, seen, player, cameraX, cameraY, cameraZ);
        // Uses the same squared horizontal distance as addNearbyPlayer; the list sort is stable,
        // so equal distances keep collection order.
        candidates.sort(Comparator.comparingDouble(player -> {
            var vehicle = player.isSeatedInVehicle() ? player.getVehicle() : null;
            float dx = (vehicle == null ? player.getX() : vehicle.getX()) - cameraX;
            float dy = (vehicle == null ? player.getY() : vehicle.getY()) - cameraY;
            return dx * dx + dy * dy;
        }));
        // With 40 candidates the 32 nearest are kept; with 5, all five are.
        visiblePlayers = List.copyOf(candidates.subList(0, Math.min(LIMIT, candidates.size())));
        var selected = new IdentityHashMap<IsoPlayer, Boolean>();
        for (var player : visiblePlayers) selected.put(player, true);
        // While this is set, interceptCull ignores calls, so the cull changes below are not stored
        // as requested states.
        updating = true;
        try {
            var offScreen = cullStates.entrySet().iterator();
            while (offScreen.hasNext()) {
                var state = offScreen.next();
                if (selected.containsKey(state.getKey())) continue;
                // A dropped player remembered as culled is culled again before its entry is
                // removed.
                if (state.getValue()) state.getKey().setSceneCulled(true);
                offScreen.remove();
            }
            for (var player : visiblePlayers) {
                // Only the first selection stores the player's current state; later updates keep
                // the remembered value.
                cullStates.putIfAbsent(player, player.isSceneCulled());
                // Selected players are unculled so their models stay loaded.
                if (player.isSceneCulled() || !player.hasActiveModel()) player.setSceneCulled(false);
                player.checkUpdateModelTextures();
            }
        } finally {
            updating = false;
        }
    }

    private static boolean hasCurrentSquare(IsoPlayer player) {
        return (player.isSeatedInVehicle() ? player.getVehicle().getCurrentSquare() : player.getCurrentSquare()) != null;
    }

    private static void addNearbyPlayer(ArrayList<IsoPlayer> candidates, IdentityHashMap<IsoPlayer, Boolean> seen, IsoPlayer player, float cameraX, float cameraY, float cameraZ) {
        // seen.put returns the earlier value for a player already added, so a player found in both
        // the object list and a vehicle seat is counted once.
        if (!eligible(player) || seen.put(player, true) != null) return;
        var vehicle = player.isSeatedInVehicle() ? player.getVehicle() : null;
        float x = vehicle == null ? player.getX() : vehicle.getX();
        float y = vehicle == null ? player.getY() : vehicle.getY();
        float z = vehicle == null ? player.getZ() : vehicle.getZ();
        float dx = x - cameraX; float dy = y - cameraY;
        // 4096 is 64 squared, so the horizontal radius is 64: dx=40, dy=50 gives 4100 and is
        // rejected. The height bound is three times the z factor, so |z - cameraZ / factor| must
        // stay under 3.
        if (hasCurrentSquare(player) && dx * dx + dy * dy <= 4096f
                && Math.abs(z * 2.44949f - cameraZ) < 7.34847f) candidates.add(player);
    }

    static void release() {
        visiblePlayers = List.of();
        updating = true;
        try {
            // Only players remembered as culled are culled again; the finally clears the map and
            // the flag even if a call throws.
            cullStates.forEach((player, wasCulled) -> {
                if (wasCulled) player.setSceneCulled(true);
            });
        } finally {
            cullStates.clear();
            updating = false;
        }
    }

    private HumanModels() {}
}
