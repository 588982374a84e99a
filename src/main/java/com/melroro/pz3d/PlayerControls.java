/*
 * Keeps the player's chosen view mode and decides which mode is in force each frame. select stores
 * a mode only when ViewPermissions allows its code, and effective swaps in FIRST_PERSON while
 * aiming if the selected mode has sights and code 1 is allowed. Each mode decides whether the
 * camera follows facing and aim. Look input goes to LookState, or to TopDown in TOP_DOWN, and
 * movement for every mode is mapped through NativeLocomotion.cameraSpace.
 */
package com.melroro.pz3d;

import java.util.Objects;

import zombie.iso.Vector2;

/** Player-specific camera modes and their optional horizontal mappings. */
final class PlayerControls {
    /** Player-only view mode; codes start at one. */
    enum Mode {
        FIRST_PERSON {
            @Override boolean cameraFacing(boolean facing) {
                return facing;
            }

            @Override boolean cameraAim(boolean aiming) {
                return true;
            }
        },
        THIRD_PERSON {
            @Override boolean cameraFacing(boolean facing) {
                return facing;
            }

            @Override boolean cameraAim(boolean aiming) {
                return aiming;
            }
        },
        TOP_DOWN {
            @Override boolean sights() {
                return false;
            }

            @Override void look(double dx, double dy) {
                TopDown.look(dx, dy);
            }

            @Override boolean cameraFacing(boolean facing) {
                return facing;
            }

            @Override boolean cameraAim(boolean aiming) {
                return false;
            }
        };

        abstract boolean cameraFacing(boolean facing);

        abstract boolean cameraAim(boolean aiming);

        int code() {
            // Ordinals 0 to 2 become codes 1 to 3, so FIRST_PERSON is 1, the code effective
            // checks.
            return ordinal() + 1;
        }

        boolean sights() {
            return true;
        }

        void look(double dx, double dy) {
            LookState.turn(dx, dy);
        }

        void movement(Vector2 result, float angle) {
            NativeLocomotion.cameraSpace(result, angle);
        }
    }

    /**
     * Volatile so a select on one thread is seen by other readers; the default is set without a
     * permission check.
     */
    private static volatile Mode selectedMode = Mode.THIRD_PERSON;

    static Mode selected() {
        return selectedMode;
    }

    static void select(Mode mode) {
        if (ViewPermissions.allowed(Objects.requireNonNull(mode).code())) selectedMode = mode;
    }

    static Mode effective(boolean aiming) {
        // While aiming in TOP_DOWN, sights() is false, so TOP_DOWN itself is returned.
        return aiming && selectedMode.sights() && ViewPermissions.allowed(1) ? Mode.FIRST_PERSON : selectedMode;
    }

    private PlayerControls() {
    }
}
