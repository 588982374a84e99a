/*
 * Adapts fixture capture to the world-capture interface by passing one capture's object and
 * coordinates on: capture feeds StreetFixtures with the props list, and ceiling feeds
 * CeilingFixtures with the boxes list, each returning that helper's boolean result.
 */
package com.melroro.pz3d;

final class FixtureSubsystem implements WorldSubsystem {
    @Override
    public boolean capture(WorldObjectCapture capture) {
        return StreetFixtures.capture(capture.props,
                                      capture.targets,
                                      capture.object,
                                      capture.x,
                                      capture.y,
                                      capture.z);
    }

    boolean ceiling(WorldObjectCapture capture) {
        return CeilingFixtures.capture(capture.boxes,
                                       capture.targets,
                                       capture.object,
                                       capture.x,
                                       capture.y,
                                       capture.z);
    }
}
