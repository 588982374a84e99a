/*
 * Finds the local player's window open or close animation while it is under way. It does so only
 * while the matching state is current, the bOpenWindow or bCloseWindow flag is set and the outcome
 * variable reads success. current() then picks the most heavily weighted track playing the success
 * clip and records its normalized playback phase. travel() separately maps a progress fraction
 * onto a 0–1 sub-range of the clip.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.ai.states.CloseWindowState;
import zombie.ai.states.OpenWindowState;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.iso.objects.IsoWindow;

/** Reads the player's current successful window open or close animation pose. */
record WindowGesture(IsoWindow window, Object track, boolean opening, float phase) {
    /**
     * Rescales progress inside a fixed window, 0.30–0.55 when opening and 0.20–0.40 when closing,
     * then clamps it to 0..1. For example, opening at progress 0.425 gives (0.425 - 0.30) / 0.25 =
     * 0.5, and any progress below 0.30 gives 0.
     */
    static float travel(boolean opening, float progress) {
        float start = opening ? 0.30F : 0.20F;
        float end = opening ? 0.55F : 0.40F;
        return Math.clamp((progress - start) / (end - start), 0F, 1F);
    }

    static WindowGesture current() {
        IsoPlayer player = IsoPlayer.getInstance();
        if (player == null) return null;
        // Only one state can be current, so when opening is false and the close state is current,
        // the closing flag, outcome and window key are used below.
        boolean opening = player.getCurrentState() == OpenWindowState.instance();
        if (!opening && player.getCurrentState() != CloseWindowState.instance()) return null;
        if (!player.getVariableBoolean(opening ? "bOpenWindow" : "bCloseWindow")
                || !"success".equalsIgnoreCase(player.getVariableString(opening
                ? "OpenWindowOutcome" : "CloseWindowOutcome"))) {
            return null;
        }
        IsoWindow window = opening ? (IsoWindow) player.get(OpenWindowState.WINDOW)
                : (IsoWindow) player.get(CloseWindowState.ISO_WINDOW);
        ModelInstance model = player.getModel();
        if (window == null || model == null || model.animPlayer == null) return null;
        String clip = opening ? "Bob_WindowStruggleSuccess" : "Bob_WindowCloseSuccess";
        AnimationTrack best = null;
        for (AnimationTrack track : model.animPlayer.getMultiTrack().getTracks()) {
            // The negated > tests also reject NaN durations and weights, and a positive duration
            // keeps the phase division below from dividing by zero.
            if (track.getClip() == null || !clip.equalsIgnoreCase(track.getClip().name)
                    || !(track.getDuration() > 0F) || !(track.getBlendWeight() > 0F)) continue;
            // When several tracks play the clip, the highest blend weight wins; on equal weights
            // the first track found is kept.
            if (best == null || track.getBlendWeight() > best.getBlendWeight()) best = track;
        }
        // Phase is playback time over duration, clamped to 0..1; e.g. 0.6 s into a 1.2 s clip
        // gives 0.5.
        return best == null ? null : new WindowGesture(window, best, opening,
                Math.clamp(best.getCurrentAnimationTime() / best.getDuration(), 0F, 1F));
    }
}
