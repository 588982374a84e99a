package com.melroro.pz3d;

import java.util.List;

/**
 * One view-state snapshot used to draw a frame.
 */
record FramePresentation(
        long at,
        Input.Sample input,
        LookState.View look,
        FreeCamera.Pose freeCamera,
        boolean visibleUi,
        List<ShotEffects.Trace> traces,
        FrameOutput.Settings image,
        RenderQuality quality
) {
}
