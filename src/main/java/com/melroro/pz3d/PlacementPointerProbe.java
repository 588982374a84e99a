/*
 * Lets a controlled scenario steer the game mouse. set stores a target point, search radius and
 * primary button state, and enables the probe. Each apply call projects that target through
 * Main.searchProject. When the result is visible, apply writes its screen position into Mouse's
 * private fields by reflection and updates the button state arrays. clear disables the probe and
 * releases the button.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.vm.KahluaTable;

import zombie.input.Mouse;

/** Scenario-controlled probe that drives the mouse position and primary button state. */
public final class PlacementPointerProbe {
  /**
   * This throws unless scenario control is active, and it resets the cursor placement probe state.
   */
  static void set(double x, double y, double radius, boolean buttonDown) {
    if (!ScenarioDiagnostics.controlled())
      throw new IllegalStateException("Scenario controls required");
    PlacementPointerProbe.x = x;
    PlacementPointerProbe.y = y;
    PlacementPointerProbe.searchRadius = radius;
    PlacementPointerProbe.buttonDown = buttonDown;
    enabled = true;
    CursorPlacement.clearProbe();
  }

  static void clear() {
    enabled = false;
    // Both button flags are reset, so the next set starts from a released button.
    buttonPrev = buttonDown = false;
  }

  /** Moves the mouse to the projected point and supplies the primary button state. */
  public static void apply() {
    // apply also becomes a no-op if scenario control ends after set was called.
    if (!enabled || !ScenarioDiagnostics.controlled()) return;
    // The mouse is moved only when the search succeeds and the result reports visible; otherwise
    // nothing changes.
    if (Main.searchProject(x, y, searchRadius, resultTable)
        && Boolean.TRUE.equals(resultTable.rawget("visible"))) {
      try {
        xField.setInt(null, ((Number) resultTable.rawget("x")).intValue());
        yField.setInt(null, ((Number) resultTable.rawget("y")).intValue());
        lastActivityField.setLong(null, System.currentTimeMillis());
        var states = Mouse.buttonDownStates;
        var previous = Mouse.buttonPrevStates;
        // Position and activity time are already written at this point; only the button update is
        // skipped when the arrays are null.
        if (states == null || previous == null) return;
        // The previous state is the value written on the last apply, so a press shows up as an
        // up-to-down transition across two successive calls.
        previous[0] = buttonPrev;
        states[0] = buttonDown;
        buttonPrev = buttonDown;
      } catch (IllegalAccessException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  private static boolean enabled;
  private static boolean buttonDown;
  private static boolean buttonPrev;
  private static double x;
  private static double y;
  private static double searchRadius;
  /**
   * These fields are looked up at class initialization; a missing field fails class loading.
   */
  private static final Field xField = findField("x");
  private static final Field yField = findField("y");
  private static final Field lastActivityField = findField("lastActivity");
  /**
   * A single table is reused to receive every search result.
   */
  private static final KahluaTable resultTable = J2SEPlatform.getInstance().newTable();

  private static Field findField(String name) {
    try {
      var field = Mouse.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  private PlacementPointerProbe() {}
}
