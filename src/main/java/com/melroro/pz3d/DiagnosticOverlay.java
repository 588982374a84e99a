/*
 * Draws a performance overlay over the game in two halves that share static state. prepare() turns
 * a Diagnostics view into a Packet of interleaved vertex floats (position, atlas UV, RGB, alpha)
 * plus new chart history columns, and publishes it through the volatile pendingPacket. drawAt() on
 * the GL side uploads each new packet once and renders it with one two-mode shader. The collapsed
 * form is a waterfall of bars placed by DiagnosticColumns; the expanded form is a fixed-coordinate
 * layout scaled by uiScale. poll() turns key edges and clicks into toggles, commands and
 * selections, calling invalidate() so the next prepare() rebuilds, and hit-tests with the size and
 * scale that draw() last stored.
 */
package com.melroro.pz3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjglx.opengl.Display;

import zombie.core.Core;
import zombie.ui.UIManager;
import zombie.ui.UITextEntryInterface;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class DiagnosticOverlay {
    /**
     * Column count the history texture is allocated with, both on creation and on every rebuild.
     * It is also the ring length for the 60 s and 300 s windows, while the 10 s window wraps after
     * its first 100 columns.
     */
    private static final int DEFAULT_HISTORY_WIDTH = 600;
    /**
     * One finished frame of overlay output. vertices holds 8 floats per vertex. A negative height
     * marks the collapsed waterfall, which drawAt draws at uiScale 1; the full panel uses 862, the
     * bottom of its left panel, and only a height above 44 draws the history charts. columns are
     * the new chart points to append, historyWidth is the ring length to wrap at, and rebuild asks
     * drawAt to clear the texture and restart at column 0 first.
     */
    private record Packet(float[] vertices, int height, long sequence, List<Diagnostics.Point> columns,
                          int historyWidth, boolean rebuild) {}

    /**
     * Glyph atlas size in pixels and the cell each glyph occupies. 512 / 16 gives 32 cells per row
     * and 256 / 24 gives 10 full rows, so slot s sits at column s % 32 and row s / 32.
     */
    private static final int ATLAS_WIDTH = 512;
    private static final int ATLAS_HEIGHT = 256;
    private static final int GLYPH_CELL_WIDTH = 16;
    private static final int GLYPH_CELL_HEIGHT = 24;
    /**
     * Colours are packed 0xRRGGBB integers kept as floats so they pass through the same float
     * parameters as other vertex data. Every 24-bit value is below 2^24 and so is stored exactly,
     * and vertex() casts back to int before splitting out the channels.
     */
    private static final float COLOR_CYAN = 0x36DEF1;
    private static final float COLOR_TEXT = 0xE5EDF1;
    private static final float COLOR_MUTED = 0x9CB4C0;
    private static final float COLOR_WARNING = 0xFF6767;
    private static final float COLOR_MARKER = 0xFFC052;
    /**
     * Per-stage GPU mean and the sample time it was seen at, indexed by Telemetry.Stage ordinal.
     * buildWaterfall refreshes them from each sample that has GPU readings. Bars.time falls back
     * to them for up to one second when the current sample has none.
     */
    private static final double[] lastGpuMeans = new double[Telemetry.Stage.values().length];
    private static final long[] lastGpuSeen = new long[lastGpuMeans.length];
    /**
     * Diagnostics.epoch that the seen times belong to. When the epoch changes, buildWaterfall
     * zeroes lastGpuSeen so means from before the change are not held over.
     */
    private static long seenEpoch = -1;

    /**
     * Latest packet built by prepare() and read by draw(); it is volatile so the drawing side
     * reads a fully built packet through a single reference. Its vertex array and column list are
     * copies (Batch.array and List.copyOf), so reusing the shared batch for the next build does
     * not alter a packet already published. Null means there is nothing to draw.
     */
    private static volatile Packet pendingPacket;
    /**
     * Top-left of the first waterfall group, as placed by the last Bars.finish. poll() treats the
     * 472 × 12 area there, which is the first bar row, as the collapsed overlay's click target.
     */
    private static volatile DiagnosticColumns.Placement overlayPlacement;
    /**
     * System.nanoTime deadline for the next rebuild, set 250 ms ahead after each build;
     * invalidate() zeroes it.
     */
    private static long nextBuild;
    /**
     * Diagnostics.sequence at the last full-panel build. It is -1 before the first build, and a
     * current sequence lower than this one means the history restarted; either case forces a full
     * history rebuild.
     */
    private static long lastBuildSequence = -1;
    /**
     * Timestamp of the newest history column packed by prepare(); handleClick zeroes it when the
     * window length changes.
     */
    private static long lastHistoryAt;
    /**
     * Timestamp of the newest history column that drawAt has written into the texture. prepare()
     * reads it to start the next incremental column list just past it, and drawAt skips any column
     * at or before it unless the packet is a rebuild.
     */
    private static volatile long lastUploadedAt;
    /**
     * Set whenever visible content must change, such as clicks, commands and window changes. It
     * bypasses both the stopped-telemetry early return and the 250 ms throttle, and a dirty
     * full-panel build also rebuilds the whole history texture. prepare() clears it after
     * publishing.
     */
    private static volatile boolean dirty = true;
    /**
     * Framebuffer size stored by draw(). poll() uses it to convert cursor positions, and
     * Bars.finish uses it to lay out columns. The initial 1920 × 1080 applies until the first
     * draw.
     */
    private static volatile int width = 1920;
    private static volatile int height = 1080;
    /**
     * Layout-to-pixel scale computed in drawAt; poll() divides cursor positions by it to get
     * layout coordinates.
     */
    private static volatile float uiScale = 1;
    /**
     * Selected detail tab, kept in 0..3 by handleClick: 0 threads, 1 subsystems, 2 resources, 3
     * the tree section.
     */
    private static int activeTab;
    /**
     * History window in seconds. handleClick cycles it 60 → 300 → 10 → 60, and it sets both the
     * bucket size and the texture ring length that prepare() uses.
     */
    private static int windowSeconds = 60;
    /**
     * Index into the current view's events, or -1 when no event detail panel is open.
     */
    private static int selectedEvent = -1;
    private static int eventTab;
    /**
     * Page counter for the paged tabs. handleClick only increments or zeroes it, and each tab
     * reduces it modulo its own page count, so paging past the last page wraps to the first.
     */
    private static int pageIndex;
    /**
     * True only while the primary button is held over an overlay hit area; pointerCapture()
     * reports it.
     */
    private static volatile boolean pointerOverPanel;
    /**
     * Host UI visibility copied by captureUiVisibility(). When it is false, draw() draws nothing
     * and poll() does no hit testing.
     */
    private static volatile boolean overlayVisible = true;
    /**
     * Previous key states and previous eligibility; hotkeyActions compares against them so that it
     * acts only on fresh presses.
     */
    private static boolean viewKeyWasDown;
    private static boolean collectKeyWasDown;
    private static boolean hotkeyGate;
    /**
     * Previous primary-button state, so that a click registers only on the press edge; clickNanos
     * records when that press happened.
     */
    private static boolean mouseWasDown;
    private static long clickNanos;
    /**
     * One-element arrays that glfwGetCursorPos fills, kept as fields so that polling does not
     * allocate each frame.
     */
    private static final double[] cursorX = new double[1];
    private static final double[] cursorY = new double[1];
    /**
     * View captured on the first build after freezing and reused until unfrozen, so frozen output
     * and clicks on the history chart both use the same snapshot.
     */
    private static Diagnostics.View frozenView;
    /**
     * Cache key for sortedSamples: the view object and the window length the samples were computed
     * from.
     */
    private static Diagnostics.View cachedView;
    private static int cachedWindowSeconds;
    /**
     * Sorted finite samples for each of the six charts over the current window, with the valid
     * prefix length in sortedCounts. The arrays are reused and grown, and entries past the count
     * are left over from earlier refreshes.
     */
    private static final double[][] sortedSamples = new double[6][];
    private static final int[] sortedCounts = new int[6];

    /**
     * dirty makes prepare() skip its stopped-telemetry return and its 250 ms throttle; the
     * deadline is reset as well.
     */
    static void invalidate() {
        dirty = true;
        nextBuild = 0;
    }

    /**
     * The overlay counts as visible only when all host UI is shown and the UI is not suspended.
     */
    public static void captureUiVisibility() {
        overlayVisible = UIManager.visibleAllUi && !UIManager.suspend;
    }

    /**
     * Reports whether the overlay owns the pointer right now. That requires Main.active() to hold
     * and AuthorScene.active() not to, the overlay to be enabled and visible, and the button to be
     * held over a hit area.
     */
    static boolean pointerCapture() {
        return !AuthorScene.active() && Main.active()
                && Diagnostics.overlay && overlayVisible && pointerOverPanel;
    }

    /**
     * Lets poll() hit-test while Main.capture() holds the pointer. It only does so on a poll where
     * Input.pointerReleased() is true and the overlay is enabled and visible.
     */
    static boolean interact(long window) {
        return Diagnostics.overlay && overlayVisible && Input.pointerReleased();
    }

    static void poll(long window, boolean inputEnabled) {
        // While Main is inactive, hotkeys are fed as ineligible and not held. This closes the
        // hotkey gate and clears the held-key states, so a key still held when Main becomes active
        // cannot fire. Pointer state is cleared in the same way.
        if (!Main.active()) {
            hotkeyActions(false, false, false, 0);
            pointerOverPanel = false;
            mouseWasDown = false;
            return;
        }
        // Key codes below GLFW_KEY_SPACE, including GLFW_KEY_UNKNOWN (-1), are treated as unbound
        // and never read as pressed. Disabled input also reads as not pressed.
        boolean viewDown = inputEnabled && Diagnostics.viewKey >= GLFW.GLFW_KEY_SPACE
                && GLFW.glfwGetKey(window, Diagnostics.viewKey) == GLFW.GLFW_PRESS;
        boolean collectDown = inputEnabled && Diagnostics.collectKey >= GLFW.GLFW_KEY_SPACE
                && GLFW.glfwGetKey(window, Diagnostics.collectKey) == GLFW.GLFW_PRESS;
        // Hotkeys are not eligible while a host text entry box is taking typed input, so typing
        // the same keys toggles nothing.
        UITextEntryInterface activeEntry = Core.currentTextEntryBox;
        boolean typing = activeEntry != null && activeEntry.isDoingTextEntry();
        // Modifiers are only queried when one of the hotkeys is down. Otherwise 0 is passed, which
        // matches neither required mask.
        int actions = hotkeyActions(inputEnabled && Diagnostics.inGame && !typing,
                viewDown, collectDown,
                viewDown || collectDown ? modifierMask(window) : 0);
        // Bit 1 toggles the overlay view and bit 2 toggles collection. The two cannot fire in the
        // same poll, because they require different exact modifier masks.
        if ((actions & 1) != 0) Diagnostics.toggleView();
        if ((actions & 2) != 0) Diagnostics.toggleCollection();

        // The mouse is read on every poll, even when hit testing is skipped. This keeps
        // mouseWasDown current, so a press that began outside the overlay is not taken later as a
        // fresh click.
        boolean mouseDown = inputEnabled && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_1) == GLFW.GLFW_PRESS;
        // Without pointer capture the pointer is allowed on every poll; with capture, it is
        // allowed only on a release reported by interact().
        boolean pointerAllowed = !Main.capture() || interact(window);

        if (Diagnostics.overlay && Diagnostics.inGame && overlayVisible && pointerAllowed) {
            GLFW.glfwGetCursorPos(window, cursorX, cursorY);
            // Converts window cursor coordinates to layout units: scale by framebuffer size over
            // Display size, with the divisor at least 1 to avoid division by zero, then divide by
            // uiScale. For example, cursor x 640 on a 1280-wide display with a 2560 framebuffer
            // and uiScale 1.15 gives 640 × 2560 / 1280 / 1.15 ≈ 1113.
            float mouseX = (float) (cursorX[0] * width / Math.max(1, Display.getWidth())) / uiScale;
            float mouseY = (float) (cursorY[0] * height / Math.max(1, Display.getHeight())) / uiScale;
            // Collapsed, only the first waterfall row (472 × 12 at overlayPlacement) is live.
            // Expanded, three rectangles are live, the same ones prepare() draws with panel(): the
            // capsule (12..1192 × 12..44), the left panel (12..686 × 50..862) and, when an event
            // is selected, the detail panel (698..1138 × 320..820).
            boolean hovered = !Diagnostics.expanded
                    ? overlayPlacement != null && mouseX >= overlayPlacement.x()
                        && mouseX < overlayPlacement.x() + 472
                        && mouseY >= overlayPlacement.y() && mouseY < overlayPlacement.y() + 12
                    : mouseX >= 12 && mouseX < 1192 && mouseY >= 12 && mouseY < 44
                        || Diagnostics.expanded && mouseX >= 12 && mouseX < 686
                        && mouseY >= 50 && mouseY < 862
                        || Diagnostics.expanded && selectedEvent >= 0
                        && mouseX >= 698 && mouseX < 1138 && mouseY >= 320 && mouseY < 820;
            pointerOverPanel = hovered && mouseDown;
            // A click acts once, on the press edge inside a hit area. In collapsed mode any such
            // click sends expand; otherwise handleClick decides by position.
            if (mouseDown && !mouseWasDown && hovered) {
                clickNanos = System.nanoTime();
                if (!Diagnostics.expanded) Diagnostics.command("expand");
                else handleClick(mouseX, mouseY);
            }
        } else {
            pointerOverPanel = false;
        }
        mouseWasDown = mouseDown;
    }

    /** Applies a key only on a fresh release-to-press edge and emits each intent exactly once. */
    static int hotkeyActions(boolean eligible, boolean viewDown, boolean collectDown, int expectedModifiers) {
        // Emits only when eligible both now and on the previous call (hotkeyGate), so the first
        // poll after becoming eligible, for example right after leaving a text box, never fires.
        // Modifiers must match exactly: the view key needs Ctrl alone (2) and the collection key
        // needs Ctrl+Shift (3), so Ctrl+Alt+view (6) does nothing. Held states are recorded on
        // every call, even ineligible ones, so a key held while the gate opens produces no edge.
        int actions = 0;
        if (eligible && hotkeyGate) {
            if (viewDown && !viewKeyWasDown && expectedModifiers == 2) actions |= 1;
            if (collectDown && !collectKeyWasDown && expectedModifiers == 3) actions |= 2;
        }
        viewKeyWasDown = viewDown;
        collectKeyWasDown = collectDown;
        hotkeyGate = eligible;
        return actions;
    }

    private static int modifierMask(long window) {
        // Bit mask of held modifiers, with either side counting: Shift 1, Ctrl 2, Alt 4, Super 8.
        // Ctrl+Shift gives 3.
        int mask = 0;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS) mask |= 2;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS) mask |= 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS) mask |= 4;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SUPER) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SUPER) == GLFW.GLFW_PRESS) mask |= 8;
        return mask;
    }

    private static void handleClick(float mouseX, float mouseY) {
        // Hit regions mirror the text positions prepare() draws, in layout units. On the capsule
        // row, anything right of 1095 is the START/STOP label at 1110 and sends collect; anything
        // else sends expand.
        if (mouseY < 44) {
            if (mouseX > 1095) Diagnostics.command("collect");
            else Diagnostics.command("expand");
        } else if (mouseX > 698 && selectedEvent >= 0) {
            if (mouseY < 350 && mouseX > 1090) { selectedEvent = -1; invalidate(); }
            else if (mouseY > 777) { selectedEvent += mouseX < 915 ? -1 : 1; invalidate(); }
            else if (mouseY > 421 && mouseY < 448) {
                // Tabs are taken as 100 units wide from x 712 and capped at 3, so x 830 gives (830
                // − 712) / 100 = 1, the GAME tab.
                eventTab = Math.min(3, (int) ((mouseX - 712) / 100));
                invalidate();
            }
        } else if (mouseY < 83) {
            if (mouseX > 635) Diagnostics.command("mark");
            else if (mouseX > 583) Diagnostics.command("freeze");
            else if (mouseX > 494) {
                // Cycles 60 → 300 → 10 → 60 s. invalidate() makes the next build a rebuild, so the
                // history texture is cleared and refilled at the new bucket size.
                windowSeconds = windowSeconds == 60 ? 300 : windowSeconds == 300 ? 10 : 60;
                lastHistoryAt = 0;
                invalidate();
            }
        } else if (mouseY >= 108 && mouseY < 459 && mouseX >= 132 && mouseX < 518) {
            // Uses the frozen view when frozen, which is the same source prepare() renders, so the
            // selected index matches the drawn events.
            Diagnostics.View source = Diagnostics.frozen && frozenView != null ? frozenView : Diagnostics.view;
            if (source.now() != null && !source.events().isEmpty()) {
                long target = source.now().at()
                        - (long) ((518 - mouseX) / 386 * windowSeconds * 1e9);
                long nearest = Long.MAX_VALUE;
                for (int index = 0; index < source.events().size(); index++) {
                    long distance = Math.abs(source.events().get(index).at() - target);
                    if (distance < nearest) { nearest = distance; selectedEvent = index; }
                }
                invalidate();
            }
        } else if (mouseY >= 550 && mouseY < 575 && mouseX > 610) {
            pageIndex++;
            invalidate();
        } else if (mouseY >= 516 && mouseY < 543) {
            pageIndex = 0;
            activeTab = Math.min(3, Math.max(0, (int) ((mouseX - 24) / 158)));
            invalidate();
        } else if (mouseY > 814 && mouseY < 842) {
            int column = (int) ((mouseX - 24) / 130);
            Diagnostics.command(column == 0 ? "mark" : column == 1 ? "freeze"
                    : column == 2 ? "snapshot" : "record");
        }
    }

    /**
     * Builds the overlay vertex packet from the live or frozen view.
     */
    static void prepare(Diagnostics.View liveView, String command) {
        // Order matters here. The cheap early returns come first, the atlas is built before any
        // text is batched, and the 250 ms throttle runs before the frozen view is captured. The
        // build ends by publishing one packet and clearing dirty.
        long now = System.nanoTime();
        // With telemetry stopped and nothing pending, the data cannot change, so the last packet
        // stays as it is.
        if (!Telemetry.enabled && !dirty && command.isEmpty()) return;
        if (!Diagnostics.overlay) {
            // Clearing the packet stops draw() from drawing stale content while the overlay is
            // off.
            pendingPacket = null;
            return;
        }
        // glyphIndex must be filled before Batch.text looks up glyphs. The pixels are uploaded
        // only later, in initialize on the GL side.
        if (glyphAtlasPixels == null) buildGlyphAtlas();
        // Builds at most once every 250 ms unless dirty.
        if (now < nextBuild && !dirty) return;
        nextBuild = now + 250_000_000;
        // The frozen view is captured on the first build after freezing and dropped on the first
        // build after unfreezing, so every frozen build renders the same snapshot.
        if (Diagnostics.frozen && frozenView == null) frozenView = liveView;
        if (!Diagnostics.frozen) frozenView = null;
        Diagnostics.View source = frozenView == null ? liveView : frozenView;
        Diagnostics.Point sample = source.now();
        // Any command forces dirty. A saved snapshot also shows its status line for four seconds,
        // through snapshotSavedUntil.
        if (!command.isEmpty()) {
            dirty = true;
            if (command.equals("snapshotSaved")) {
                statusMessage = "Snapshot saved";
                snapshotSavedUntil = now + 4_000_000_000L;
            }
        }
        // The batch is shared between builds and reset only through its float count; its array is
        // copied out whenever a packet is made.
        Batch batch = sharedBatch;
        batch.floatCount = 0;

        // Collapsed mode publishes only the waterfall, with height -1 so that drawAt uses uiScale
        // 1 and skips the history charts. No history columns are packed, so lastUploadedAt does
        // not advance.
        if (!Diagnostics.expanded) {
            buildWaterfall(batch, source);
            pendingPacket = new Packet(batch.array(), -1, Diagnostics.sequence, List.of(),
                    DEFAULT_HISTORY_WIDTH, false);
            dirty = false;
            return;
        }

        // Capsule
        batch.panel(12, 12, 1180, 32);
        batch.text(24, 21, "pz3d / PERF", COLOR_CYAN);
        // Status word shown in the capsule when there is no sample yet.
        String mode = !Telemetry.enabled ? "STOPPED"
                : Diagnostics.frozen ? "FROZEN" : Diagnostics.threeD ? "3D | LIVE" : "ISO | LIVE";
        if (sample != null) {
            // Frame rate is 1000 divided by the mean present interval in ms, so a 16.7 ms mean
            // shows 59.9. p95 comes from chart 0 of the sorted window samples.
            batch.text(170, 21, "FPS " + formatTenths(stageRate(sample, Telemetry.Stage.PRESENT_INTERVAL))
                    + " | p95 " + formatTenths(samplePercentile(source, 0, 0.95)) + " ms", COLOR_TEXT);
            batch.text(410, 21, "UPS " + formatTenths(stageRate(sample, Telemetry.Stage.GAME_INTERVAL))
                    + " | age " + gaugeText(sample, "poseAgeMs") + " ms", COLOR_TEXT);
            // Heap gauges are in MB and are divided by 1024 to show GB.
            batch.text(625, 21, "Heap "
                    + formatTenths(Diagnostics.number(sample.gauges(), "heapMB") / 1024) + " / "
                    + formatTenths(Diagnostics.number(sample.gauges(), "heapMaxMB") / 1024) + " GB", COLOR_TEXT);
            batch.text(826, 21, "VRAM free "
                    + formatTenths(Diagnostics.number(sample.gauges(), "gpuFreeMB") / 1024) + " GB", COLOR_MUTED);
            batch.text(1010, 21, !Telemetry.enabled ? "STOPPED" : Diagnostics.recording() ? "REC" : "LIVE",
                    !Telemetry.enabled ? COLOR_MARKER : Diagnostics.recording() ? COLOR_WARNING : COLOR_CYAN);
        } else {
            batch.text(175, 21, mode + " | no samples", COLOR_MUTED);
        }
        // START/STOP sits at x 1110, inside the capsule area that handleClick treats as the
        // collect button.
        batch.text(1110, 21, Telemetry.enabled ? "STOP" : "START",
                Telemetry.enabled ? COLOR_WARNING : COLOR_CYAN);

        if (!Diagnostics.expanded) {
            pendingPacket = new Packet(batch.array(), 44, Diagnostics.sequence, List.of(),
                    DEFAULT_HISTORY_WIDTH, false);
            dirty = false;
            return;
        }

        // Left column
        batch.panel(12, 50, 674, 812);
        batch.text(24, 64, "Performance", COLOR_TEXT);
        batch.text(346, 64, mode, COLOR_MUTED);
        batch.text(504, 64, windowSeconds + " s", COLOR_TEXT);
        batch.text(590, 64, Diagnostics.frozen ? ">" : "||", COLOR_CYAN);
        batch.text(647, 64, "+", COLOR_CYAN);
        batch.text(132, 91, "HISTORY / " + windowSeconds + " s", COLOR_MUTED);
        batch.text(527, 91, "NOW / P95 / MAX", COLOR_MUTED);

        // Chart rows and their value ceilings. 50, 20 and 3 are also the limits the fragment
        // shader uses for lanes 0–3, 4 and 5, so the axis labels below match the bar heights.
        String[] chartNames = {"Frames", "Game logic", "Render work", "GPU", "Preparation", "Heap"};
        String[] chartUnits = {"interval ms", "wall ms", "CPU wall ms", "sampled ms", "builds / s", "GB"};
        double[] chartTops = {50, 50, 50, 50, 20, 3};
        for (int chart = 0; chart < 6; chart++) {
            // Rows are 57 units apart from y 110, the same origin and step the vertex shader uses
            // for the history quads (384 × 46 at x 132). This places the GPU-drawn bars inside the
            // background rectangle drawn here.
            int y = 110 + chart * 57;
            batch.text(24, y + 4, chartNames[chart], COLOR_TEXT);
            batch.text(24, y + 23, chartUnits[chart], COLOR_MUTED);
            batch.rect(130, y, 388, 46, 0x0B171E, 1);
            batch.line(130, y + 30, 518, y + 30, 0x29434F);
            batch.text(112, y + 4, chart == 5 ? "3" : chart == 4 ? "20" : "50", COLOR_MUTED);
            // Current value: charts 0–2 use the newest CPU stage reading and chart 3 the newest
            // GPU one, picking the 3D render stage or the iso world stage by the sample's mode.
            // Charts 4 and 5 come straight from the sample's chart values.
            double value = sample == null ? Double.NaN : chart == 0
                    ? sample.cpu()[Telemetry.Stage.PRESENT_INTERVAL.ordinal()].last()
                    : chart == 1 ? sample.cpu()[Telemetry.Stage.GAME_TOTAL.ordinal()].last()
                    : chart == 2 ? sample.cpu()[(sample.threeD() ? Telemetry.Stage.RENDER_CPU
                            : Telemetry.Stage.ISO_WORLD).ordinal()].last()
                    : chart == 3 ? sample.gpu()[(sample.threeD() ? Telemetry.Stage.GPU_TOTAL
                            : Telemetry.Stage.ISO_WORLD).ordinal()].last()
                    : sample.charts()[chart];
            // NOW is the sample's value; P95 and MAX come from the cached sorted window samples
            // for the same chart.
            batch.text(527, y + 4, formatTenths(value) + " / " + formatTenths(samplePercentile(source, chart, 0.95))
                    + " / " + formatTenths(sampleMax(source, chart)), COLOR_TEXT);
            if (chart == 1) batch.text(527, y + 24, sample == null ? "CPU N/A"
                    : "CPU " + formatTenths(sample.threadCpu()[Telemetry.Stage.GAME_TOTAL.ordinal()].mean())
                    + " ms", COLOR_MUTED);
            if (chart == 3) batch.text(527, y + 24, "1 / 8 frames", COLOR_MUTED);
            if (chart == 4) batch.text(527, y + 24, sample == null ? ""
                    : "queued " + gaugeText(sample, "pending"), COLOR_MUTED);
        }

        batch.text(130, 457, "-" + windowSeconds + " s", COLOR_MUTED);
        batch.text(478, 457, "NOW", COLOR_MUTED);
        // P99 and both over-threshold counts all read chart 0, the frame interval samples.
        batch.text(24, 481, "P99 " + formatTenths(samplePercentile(source, 0, 0.99)) + " ms", COLOR_TEXT);
        batch.text(230, 481, ">33 ms " + countBelow(source, 33) + "  >50 ms " + countBelow(source, 50), COLOR_TEXT);
        batch.text(484, 481, "Events " + source.events().size(), COLOR_MUTED);
        batch.text(24, 500, sample == null ? "JVM: N/A" : "JVM pause max "
                + gaugeText(sample, "jvmPauseMaxMs") + " ms | stalls " + gaugeText(sample, "allocationStalls"),
                COLOR_MUTED);
        // Overhead above 0.2 ms per frame is shown in the warning colour.
        batch.text(375, 500, "Hooks+HUD " + (sample == null ? "N/A" : formatTenths(sample.overhead()))
                        + " ms/frame", sample != null && sample.overhead() > 0.2 ? COLOR_WARNING : COLOR_MUTED);

        // Paged details
        String[] tabs = {"THREADS", "SUBSYSTEMS", "RESOURCES", sectionLabels[0]};
        // Tabs are 158 units apart from x 24, the spacing handleClick divides by; the last tab's
        // name is sectionLabels[0].
        for (int tab = 0; tab < 4; tab++) {
            batch.rect(24 + tab * 158, 521, 154, 22, activeTab == tab ? 0x064C64 : 0x10242C, 1);
            batch.text(34 + tab * 158, 526, tabs[tab], activeTab == tab ? COLOR_CYAN : COLOR_TEXT);
        }
        // Threads tab: two synthetic rows for the game and render threads come before the view's
        // tasks, each with total ms = mean × count.
        if (activeTab == 0) {
            ArrayList<Diagnostics.Task> threadRows = new ArrayList<>();
            if (sample != null) {
                Telemetry.Reading game = sample.cpu()[Telemetry.Stage.GAME_TOTAL.ordinal()];
                Telemetry.Reading render = sample.cpu()[(sample.threeD() ? Telemetry.Stage.RENDER_CPU
                        : Telemetry.Stage.ISO_WORLD).ordinal()];
                threadRows.add(new Diagnostics.Task("Game thread", "update wall",
                        game.mean() * game.count(), game.count()));
                threadRows.add(new Diagnostics.Task("Render thread", "render wall",
                        render.mean() * render.count(), render.count()));
            }
            threadRows.addAll(source.tasks());
            batch.text(24, 553, "THREAD / TASK", COLOR_MUTED);
            batch.text(424, 553, "WORK ms / JOBS", COLOR_MUTED);
            batch.text(632, 553, ">", COLOR_CYAN);
            int y = 575;
            if (threadRows.isEmpty()) batch.text(24, y, "No completed preparation jobs", COLOR_MUTED);
            // Pages hold 5 rows: base = pageIndex % ceil(rows / 5) × 5. For example, 12 rows give
            // 3 pages, and pageIndex 4 shows rows 5–9.
            int base = threadRows.isEmpty() ? 0 : pageIndex % ((threadRows.size() + 4) / 5) * 5;
            for (Diagnostics.Task row : threadRows.subList(base, Math.min(base + 5, threadRows.size()))) {
                batch.text(24, y, truncate(row.name(), 26), COLOR_TEXT);
                batch.text(245, y, truncate(row.stage(), 21), COLOR_MUTED);
                batch.text(447, y, formatTenths(row.ms()) + " / " + row.jobs(), COLOR_TEXT);
                y += 21;
            }
        } else if (activeTab == 1 && sample != null) {
            batch.text(24, 553, "STAGE (inclusive; do not sum)", COLOR_MUTED);
            batch.text(452, 553, "MEAN / MAX ms", COLOR_MUTED);
            batch.text(632, 553, ">", COLOR_CYAN);
            ArrayList<Integer> rows = new ArrayList<>();
            for (int stage = 0; stage < sample.cpu().length; stage++) {
                if (sample.cpu()[stage].count() > 0) rows.add(stage);
            }
            rows.sort((a, b) -> Double.compare(sample.cpu()[b].max(), sample.cpu()[a].max()));
            int base = rows.isEmpty() ? 0 : pageIndex % ((rows.size() + 4) / 5) * 5;
            for (int row = 0; row < Math.min(5, rows.size() - base); row++) {
                int stage = rows.get(row + base);
                batch.text(24, 575 + row * 21, truncate(Diagnostics.stages[stage].name(), 47), COLOR_TEXT);
                batch.text(452, 575 + row * 21, formatTenths(sample.cpu()[stage].mean()) + " / "
                        + formatTenths(sample.cpu()[stage].max()), COLOR_TEXT);
            }
        } else if (activeTab == 3 && sample != null) {
            int trees = Telemetry.Stage.TREES.ordinal();
            batch.text(24, 553, "CPU " + formatTenths(sample.cpu()[trees].mean())
                    + " ms | GPU " + formatTenths(sample.gpu()[trees].mean())
                    + " ms | <-> " + gaugeText(sample, "ezTransitioning")
                    + " | +" + gaugeText(sample, "ezExtraTriangles")
                    + " | seeds " + gaugeText(sample, "ezVariants")
                    + "/" + gaugeText(sample, "ezVariantLimit"), COLOR_MUTED);
            String[] treeValues = {
                    gaugeText(sample, "ezVisible") + " / " + gaugeText(sample, "ezTrees"),
                    gaugeText(sample, "ezLod"),
                    gaugeText(sample, "ezTriangles") + " / " + gaugeText(sample, "ezDraws"),
                    gaugeText(sample, "ezSpecies") + " / " + gaugeGiB(sample, "ezAssetHeapKB"),
                    gaugeGiB(sample, "ezMeshGpuKB") + " / "
                            + gaugeGiB(sample, "ezTextureGpuKB")
            };
            for (int row = 0; row < treeValues.length; row++) {
                batch.text(24, 575 + row * 21, sectionLabels[row + 1], COLOR_TEXT);
                batch.text(420, 575 + row * 21, treeValues[row], COLOR_CYAN);
            }
        } else if (sample != null) {
            batch.text(24, 553, "PROCESS / JVM / GPU", COLOR_MUTED);
            batch.text(632, 553, ">", COLOR_CYAN);
            String[] rows = {"heapMB", "heapAfterGcMB", "directMB", "gpuFreeMB", "jfr", "heapMaxMB",
                    "gpuTotalMB", "systemFreeMB", "systemTotalMB", "processVirtualMB", "processCpuCores",
                    "jvmPauseMaxMs", "allocationStalls", "allocSampleMBps", "nativeFrameRetire"};
            String[] labels = {"Java heap used MB", "Heap after last GC MB", "Direct buffers MB",
                    "VRAM free MB (driver)", "Detailed profiler", "Java heap limit MB",
                    "VRAM total MB (driver)", "System RAM free MB", "System RAM total MB",
                    "Process committed MB", "Process CPU cores used", "JVM pause maximum ms",
                    "Allocation stalls", "Sampled allocation MB/s", "Frames awaiting retirement"};
            int previousPage = pageIndex % 3;
            int base = previousPage * 5;
            for (int row = 0; row < 5; row++) {
                batch.text(24, 575 + row * 21, labels[base + row], COLOR_TEXT);
                batch.text(452, 575 + row * 21, gaugeText(sample, rows[base + row]), COLOR_MUTED);
            }
        }

        // World readiness
        batch.line(24, 685, 672, 685, 0x34515E);
        batch.text(24, 694, "WORLD READINESS", COLOR_TEXT);
        // The readiness pipeline applies only to 3D samples; otherwise a single inactive line is
        // shown.
        if (sample != null && sample.threeD()) {
            batch.text(24, 719, "Capture " + gaugeText(sample, "capturePending")
                    + "  >  Build " + gaugeText(sample, "pending")
                    + "  >  Upload " + gaugeText(sample, "gpuScenePending")
                    + "  >  Ready " + gaugeText(sample, "chunks"), COLOR_TEXT);
            batch.text(24, 741, "Shadows pending " + gaugeText(sample, "shadowPending"), COLOR_MUTED);
            batch.text(357, 741, "Actors waiting " + gaugeText(sample, "actorsWaitingWorld"), COLOR_MUTED);
            batch.text(24, 763, "Scene adoption " + gaugeText(sample, "gpuSceneAdoptionMs") + " ms",
                    COLOR_MUTED);
            batch.text(357, 763, "Lamp ready " + gaugeText(sample, "lampReadyMs") + " ms", COLOR_MUTED);
            batch.text(24, 789, gaugeText(sample, "worldTriangles") + " tris | "
                    + gaugeText(sample, "worldDrawRanges") + " draws | "
                    + gaugeText(sample, "lamps") + " lights | tex Q "
                    + gaugeText(sample, "actorTexturesPending"), COLOR_MUTED);
        } else {
            batch.text(24, 726, "3D pipeline inactive", COLOR_MUTED);
        }

        batch.line(24, 810, 672, 810, 0x34515E);
        // Buttons are 130 units apart from x 24, matching handleClick's action-row columns; the
        // labels flip with the frozen and recording states.
        String[] actions = {"+ Mark", Diagnostics.frozen ? "> Live" : "|| Freeze view",
                "Save snapshot", Diagnostics.recording() ? "Stop recording" : "Record session"};
        for (int i = 0; i < 4; i++) {
            batch.text(24 + i * 130, 823, actions[i], i == 3 && Diagnostics.recording()
                    ? COLOR_WARNING : COLOR_TEXT);
        }
        // The saved-snapshot message replaces the normal status line until snapshotSavedUntil
        // passes.
        batch.text(24, 846, now < snapshotSavedUntil ? statusMessage
                : "Dropped " + source.dropped() + " | worker " + formatTenths(source.workerMs()) + " ms | peaks / 100 ms", COLOR_MUTED);

        // Center/overlay detail panel
        if (selectedEvent >= 0 && !source.events().isEmpty()) {
            // Clamps a selection that points past the end, for example after Next on the last
            // event or when the event list shrank.
            selectedEvent = Math.min(selectedEvent, source.events().size() - 1);
            drawEventDetail(batch, source, source.events().get(selectedEvent));
        }
        // Chart columns newer than the last upload, merged per bucket by their peaks.
        long start = sample == null ? 0 : sample.at() - windowSeconds * 1_000_000_000L;
        // History columns newer than what drawAt has already uploaded, one per time bucket.
        ArrayList<Diagnostics.Point> columns = new ArrayList<>();
        // A full rebuild is needed when dirty, before the first build, or when the sequence went
        // backwards.
        boolean rebuild = dirty || lastBuildSequence < 0 || Diagnostics.sequence < lastBuildSequence;
        // The bucket is 500 ms for 300 s and 100 ms otherwise. That gives 300 / 0.5 = 600 and 60 /
        // 0.1 = 600 columns, the texture width, and 10 / 0.1 = 100 columns, the ring length used
        // for the 10 s window.
        long bucket = windowSeconds == 300 ? 500_000_000L : 100_000_000L;
        // Incremental builds start after the last uploaded point. In 300 s mode they start at the
        // next bucket boundary, so lastUploadedAt 12.34 s gives (24 + 1) × 0.5 = 12.5 s.
        if (!rebuild) start = Math.max(start, windowSeconds == 300
                ? (lastUploadedAt / bucket + 1) * bucket : lastUploadedAt + 1);
        // In 300 s mode the bucket still being filled is skipped. Since the next incremental start
        // moves to the following bucket, a partly filled column would never be sent again.
        long newestBucket = sample == null ? 0 : sample.at() / bucket * bucket;
        for (Diagnostics.Point point : source.history()) {
            if (point.at() < start || windowSeconds == 300 && point.at() >= newestBucket) continue;
            // Points in the same bucket collapse into one column holding each chart's peak. A
            // non-finite value never replaces a finite one, and a finite value replaces a
            // non-finite one.
            if (columns.isEmpty() || point.at() / bucket != columns.getLast().at() / bucket) columns.add(point);
            else {
                double[] charts = columns.removeLast().charts().clone();
                for (int chart = 0; chart < 6; chart++) {
                    if (Double.isFinite(point.charts()[chart])) {
                        charts[chart] = Double.isFinite(charts[chart])
                                ? Math.max(charts[chart], point.charts()[chart]) : point.charts()[chart];
                    }
                }
                // The merged column takes the newest point's timestamp and other fields, so
                // lastUploadedAt advances to the end of what was merged.
                columns.add(new Diagnostics.Point(point.at(), point.threeD(), charts, point.cpu(),
                        point.gpu(), point.gauges(), point.overhead(), point.samples(), point.threadCpu()));
            }
        }
        if (!columns.isEmpty()) lastHistoryAt = columns.getLast().at();
        // The column list is sent as an immutable copy; the 10 s window asks for a ring length of
        // 100 columns.
        pendingPacket = new Packet(batch.array(), 862, Diagnostics.sequence, List.copyOf(columns),
                windowSeconds == 10 ? 100 : DEFAULT_HISTORY_WIDTH, rebuild);
        dirty = false;
        lastBuildSequence = Diagnostics.sequence;
    }

    private static void buildWaterfall(Batch batch, Diagnostics.View source) {
        Diagnostics.Point sample = source.now();
        // Rows are built from origin (0, 0); Bars.finish later moves each group to its column
        // position.
        Bars bars = new Bars(batch, 0, 0);
        // Clearing the seen times when the epoch changes stops Bars.time from holding GPU means
        // from before the change.
        if (seenEpoch != Diagnostics.epoch) {
            Arrays.fill(lastGpuSeen, 0L);
            seenEpoch = Diagnostics.epoch;
        }
        // Remember each stage's last GPU mean so sparse GPU samples stay visible briefly.
        if (sample != null) {
            for (int stage = 0; stage < sample.gpu().length; stage++) {
                if (sample.gpu()[stage].count() > 0) {
                    lastGpuMeans[stage] = sample.gpu()[stage].mean();
                    lastGpuSeen[stage] = sample.at();
                }
            }
        }
        // Frame row: the bar is the mean present interval, and the text adds the frame rate and
        // the window's p95 and p99, each shown as N/A when unavailable.
        bars.row("frm", sample == null ? Double.NaN
                        : stageMean(sample, false, Telemetry.Stage.PRESENT_INTERVAL),
                "fps " + (sample == null ? "N/A"
                        : formatOrNa(stageRate(sample, Telemetry.Stage.PRESENT_INTERVAL)))
                        + " ms " + (sample == null ? "N/A"
                        : formatOrNa(stageMean(sample, false, Telemetry.Stage.PRESENT_INTERVAL)))
                        + " p95 " + formatOrNa(samplePercentile(source, 0, 0.95))
                        + " p99 " + formatOrNa(samplePercentile(source, 0, 0.99)), true);
        // Reference row at the frame budget. At the default 50 ms scale its bar is 16.67 / 50 ×
        // 360 = 120 units long, reaching the same spot as the marker.
        bars.row("frm budget", 16.666667, "16.67 ms", true);
        bars.row("frm diag", sample == null ? Double.NaN : sample.overhead(),
                (sample == null ? "N/A" : formatOrNa(sample.overhead())) + " ms", true);
        // Each group() closes the rows added since the previous call into one block that finish()
        // places as a unit; a call with no new rows adds nothing.
        bars.group();
        // Frame views in fixed order: game, render, world.
        FrameWaterfall.View[] views = FrameWaterfall.views();
        FrameWaterfall.View game = views[0];
        FrameWaterfall.View render = views[1];
        FrameWaterfall.View world = views[2];
        bars.group();
        // Game block: the thread CPU total, then the game view's wall total and per-stage lanes.
        // flowExact rows count only the stage itself, flow rows count the stage with its family,
        // and the null-stage row shows slices that carry no stage.
        bars.busy(sample, "cpu game total", Telemetry.Stage.GAME_TOTAL);
        bars.total("cpu game", game);
        bars.flowExact("cpu logic rem", game, Telemetry.Stage.HOST_LOGIC);
        bars.flowExact("cpu state rem", game, Telemetry.Stage.HOST_STATE);
        bars.flowExact("cpu stuff", game, Telemetry.Stage.HOST_STUFF);
        bars.flowExact("cpu lua", game, Telemetry.Stage.HOST_LUA);
        bars.flowExact("cpu sim rem", game, Telemetry.Stage.HOST_SIMULATION);
        bars.flow("cpu world", game, Telemetry.Stage.HOST_WORLD_UPDATE);
        bars.flowExact("cpu cell rem", game, Telemetry.Stage.HOST_CELL);
        bars.flowExact("cpu objects", game, Telemetry.Stage.HOST_OBJECTS);
        bars.flowExact("cpu items", game, Telemetry.Stage.HOST_ITEMS);
        bars.flowExact("cpu static", game, Telemetry.Stage.HOST_STATIC);
        bars.flowExact("cpu rooms", game, Telemetry.Stage.HOST_SPOTTED);
        bars.flowExact("cpu models", game, Telemetry.Stage.HOST_MODELS);
        bars.flowExact("cpu ui", game, Telemetry.Stage.HOST_UI);
        bars.flowExact("cpu lighting", game, Telemetry.Stage.HOST_LIGHTING);
        bars.flowExact("cpu buildings", game, Telemetry.Stage.HOST_BUILDINGS);
        bars.flowExact("cpu databases", game, Telemetry.Stage.HOST_DATABASES);
        bars.flowExact("cpu entities", game, Telemetry.Stage.HOST_ENTITIES);
        bars.flowExact("cpu sound", game, Telemetry.Stage.HOST_SOUND);
        bars.flow("cpu chunks", game, Telemetry.Stage.HOST_CHUNKS);
        bars.flow("cpu loot", game, Telemetry.Stage.HOST_LOOT_FILL);
        bars.flow("cpu deferred", game, Telemetry.Stage.HOST_LOOT_DEFERRED);
        bars.flow("cpu physics", game, Telemetry.Stage.HOST_PHYSICS);
        bars.flow("cpu tick", game, Telemetry.Stage.TICK);
        bars.flow("cpu other", game, null);
        bars.group();
        // Render block: the thread CPU total and the render wall lane, then one lane per render
        // stage. Native rows show N/A when the timing source does not provide that part.
        bars.busy(sample, "cpu render total", Telemetry.Stage.PRESENT_CPU);
        bars.wall("render wall", render);
        bars.flow("cpu pace", render, Telemetry.Stage.RENDER_PACE,
                "late " + (sample == null ? "N/A"
                        : formatOrNa(stageMean(sample, false, Telemetry.Stage.RENDER_WAKE_LATE))));
        if (NativeRenderTiming.available()) {
            bars.flow("cpu native", render, Telemetry.Stage.HOST_RENDER_ACQUIRE);
        } else {
            bars.row("cpu native", Double.NaN, "N/A", true);
        }
        bars.flow("cpu save", render, Telemetry.Stage.RENDER_SAVE);
        bars.flow("cpu init", render, Telemetry.Stage.RENDER_INIT);
        bars.flow("cpu xfer init", render, Telemetry.Stage.SCENE_UPLOAD_BEGIN);
        bars.flow("cpu xfer keep", render, Telemetry.Stage.SCENE_TEXTURE_RETAIN);
        bars.flow("cpu xfer tex", render, Telemetry.Stage.SCENE_TEXTURE_UPLOAD);
        bars.flow("cpu xfer prev", render, Telemetry.Stage.SCENE_PREVIEW);
        bars.flow("cpu transfer", render, Telemetry.Stage.SCENE_TRANSFER);
        bars.flow("cpu geo other", render, Telemetry.Stage.SCENE_GEOMETRY_TRANSFER);
        bars.flow("cpu geo keep", render, Telemetry.Stage.SCENE_GEOMETRY_RETAIN);
        bars.flow("cpu geo blocks", render, Telemetry.Stage.SCENE_GEOMETRY_BLOCKS);
        bars.flow("cpu geo models", render, Telemetry.Stage.SCENE_GEOMETRY_MODELS);
        bars.flow("cpu geo camera", render, Telemetry.Stage.SCENE_GEOMETRY_CAMERA);
        bars.flow("cpu geo indices", render, Telemetry.Stage.SCENE_GEOMETRY_INDICES);
        bars.flow("cpu xfer commit", render, Telemetry.Stage.SCENE_UPLOAD_COMMIT);
        bars.flow("cpu admit", render, Telemetry.Stage.LAMP_ADMISSION);
        bars.flow("cpu prep actors", render, Telemetry.Stage.ACTOR_PREPARE);
        bars.flow("cpu prep props", render, Telemetry.Stage.PROP_TEXTURES);
        bars.flow("cpu prep ground", render, Telemetry.Stage.GROUND_TEXTURES);
        bars.flowExact("cpu prep other", render, Telemetry.Stage.PREPARE);
        bars.flow("cpu sun check", render, Telemetry.Stage.SUN_VALIDATE);
        bars.flow("cpu sun geom", render, Telemetry.Stage.SUN_GEOMETRY);
        bars.flow("cpu sun models", render, Telemetry.Stage.SUN_MODELS);
        bars.flow("cpu sun trees", render, Telemetry.Stage.SUN_TREES);
        bars.flow("cpu sun props", render, Telemetry.Stage.SUN_PROPS);
        bars.flowExact("cpu sun other", render, Telemetry.Stage.SUN_SHADOW);
        bars.flow("cpu lamps", render, Telemetry.Stage.LAMP_TOTAL);
        bars.flow("cpu actor sh", render, Telemetry.Stage.ACTOR_SHADOW);
        bars.flow("cpu torch", render, Telemetry.Stage.TORCH_SHADOW);
        bars.flow("cpu setup", render, Telemetry.Stage.WORLD_SETUP);
        bars.busy(sample, "cpu fog avg", Telemetry.Stage.FOG);
        bars.flow("cpu fog init", render, Telemetry.Stage.FOG_INIT);
        bars.flow("cpu fog storage", render, Telemetry.Stage.FOG_STORAGE);
        bars.flow("cpu fog rooms", render, Telemetry.Stage.FOG_ENCLOSURE);
        bars.flow("cpu fog target", render, Telemetry.Stage.FOG_TARGET);
        bars.flow("cpu fog input", render, Telemetry.Stage.FOG_INPUT);
        bars.flow("cpu fog run", render, Telemetry.Stage.FOG_DISPATCH);
        bars.flow("cpu fog pack", render, Telemetry.Stage.FOG_PACK);
        bars.flow("cpu fog restore", render, Telemetry.Stage.FOG_RESTORE);
        bars.flowExact("cpu fog other", render, Telemetry.Stage.FOG);
        bars.flow("cpu sky", render, Telemetry.Stage.SKY);
        bars.flow("cpu far", render, Telemetry.Stage.FAR_WORLD);
        bars.flow("cpu upload", render, Telemetry.Stage.UPLOAD);
        // base rows draw and cost only the stage's base slices, leaving its child stages to the
        // rows that follow.
        bars.base("cpu depth", render, Telemetry.Stage.DEPTH_PREPASS);
        bars.flow("cpu depth obj", render, Telemetry.Stage.DEPTH_MODELS);
        bars.flow("cpu road depth", render, Telemetry.Stage.DEPTH_ROADS);
        bars.base("cpu opaque", render, Telemetry.Stage.WORLD_OPAQUE);
        bars.flow("cpu opaque obj", render, Telemetry.Stage.OPAQUE_MODELS);
        bars.base("cpu surf other", render, Telemetry.Stage.WORLD_SURFACES);
        bars.flow("cpu ground", render, Telemetry.Stage.SURFACE_GROUND);
        bars.flow("cpu roads", render, Telemetry.Stage.SURFACE_ROADS);
        bars.flow("cpu regions", render, Telemetry.Stage.SURFACE_REGIONS);
        bars.flow("cpu decals", render, Telemetry.Stage.SURFACE_DECALS);
        bars.flow("cpu fog comp", render, Telemetry.Stage.SURFACE_FOG_COMPOSITE);
        bars.flow("cpu items", render, Telemetry.Stage.SURFACE_ITEMS);
        bars.flow("cpu surf obj", render, Telemetry.Stage.SURFACE_MODELS);
        bars.flow("cpu trees", render, Telemetry.Stage.TREES);
        bars.flow("cpu props", render, Telemetry.Stage.PROPS);
        bars.flow("cpu actors", render, Telemetry.Stage.ACTORS);
        bars.flow("cpu effects", render, Telemetry.Stage.EFFECTS);
        bars.flow("cpu rain", render, Telemetry.Stage.RAIN);
        bars.flow("cpu image", render, Telemetry.Stage.IMAGE_OUTPUT);
        bars.flow("cpu blit", render, Telemetry.Stage.BLIT);
        bars.flow("cpu restore", render, Telemetry.Stage.RENDER_RESTORE);
        bars.nativeFlow("cpu native map", render, Telemetry.Stage.HOST_RENDER_MAP);
        bars.nativeFlow("cpu native build", render, Telemetry.Stage.HOST_RENDER_BUILD);
        bars.nativeFlow("cpu native submit", render, Telemetry.Stage.HOST_RENDER_SUBMIT);
        bars.nativeFlow("cpu native sky", render, Telemetry.Stage.HOST_RENDER_SKY);
        bars.nativeFlow("cpu native water", render, Telemetry.Stage.HOST_RENDER_WATER);
        bars.nativeFlow("cpu native puddle", render, Telemetry.Stage.HOST_RENDER_PUDDLES);
        bars.nativeFlow("cpu native particle", render, Telemetry.Stage.HOST_RENDER_PARTICLES);
        bars.flow("cpu native clear", render, Telemetry.Stage.HOST_RENDER_CLEAR);
        bars.flow("cpu native target", render, Telemetry.Stage.HOST_RENDER_TARGET);
        bars.flow("cpu native shader", render, Telemetry.Stage.HOST_RENDER_SHADER);
        bars.flow("cpu native frame", render, Telemetry.Stage.HOST_RENDER_FRAME);
        bars.flow("cpu native custom", render, Telemetry.Stage.HOST_RENDER_CUSTOM);
        bars.flow("cpu native command", render, Telemetry.Stage.HOST_RENDER_COMMAND);
        bars.flow("render gap", render, null);
        bars.flow("cpu diag", render, Telemetry.Stage.DIAG_DRAW);
        bars.flow("swap wall", render, Telemetry.Stage.PRESENT_WAIT);
        bars.group();
        // GPU command block from the native frame timer, split into UI and world phases plus the
        // slices that carry no phase.
        FrameWaterfall.View commands = NativeFrameGpu.view();
        bars.total("gpu commands", commands);
        bars.flow("gpu native ui", NativeFrameGpu.phaseView(Telemetry.Stage.GPU_NATIVE_UI),
                Telemetry.Stage.GPU_NATIVE_UI);
        bars.flow("gpu native world", NativeFrameGpu.phaseView(Telemetry.Stage.GPU_NATIVE_WORLD),
                Telemetry.Stage.GPU_NATIVE_WORLD);
        bars.flow("gpu command gap", commands, null);
        bars.group();
        // GPU world block: per-stage lanes of the world view, ending with its unstaged slices.
        bars.total("gpu world", world);
        bars.flow("gpu transfer", world, Telemetry.Stage.SCENE_TRANSFER);
        bars.flow("gpu prepare", world, Telemetry.Stage.PREPARE);
        bars.flow("gpu sun", world, Telemetry.Stage.SUN_SHADOW);
        bars.flow("gpu lamps", world, Telemetry.Stage.LAMP_SHADOW);
        bars.flow("gpu actor sh", world, Telemetry.Stage.ACTOR_SHADOW);
        bars.flow("gpu torch", world, Telemetry.Stage.TORCH_SHADOW);
        bars.flow("gpu setup", world, Telemetry.Stage.WORLD_SETUP);
        bars.flow("gpu fog", world, Telemetry.Stage.FOG);
        bars.flow("gpu sky", world, Telemetry.Stage.SKY);
        bars.flow("gpu far", world, Telemetry.Stage.FAR_WORLD);
        bars.flow("gpu upload", world, Telemetry.Stage.UPLOAD);
        bars.base("gpu depth", world, Telemetry.Stage.DEPTH_PREPASS);
        bars.flow("gpu depth obj", world, Telemetry.Stage.DEPTH_MODELS);
        bars.flow("gpu road depth", world, Telemetry.Stage.DEPTH_ROADS);
        bars.base("gpu opaque", world, Telemetry.Stage.WORLD_OPAQUE);
        bars.flow("gpu opaque obj", world, Telemetry.Stage.OPAQUE_MODELS);
        bars.base("gpu surf other", world, Telemetry.Stage.WORLD_SURFACES);
        bars.flow("gpu ground", world, Telemetry.Stage.SURFACE_GROUND);
        bars.flow("gpu roads", world, Telemetry.Stage.SURFACE_ROADS);
        bars.flow("gpu regions", world, Telemetry.Stage.SURFACE_REGIONS);
        bars.flow("gpu decals", world, Telemetry.Stage.SURFACE_DECALS);
        bars.flow("gpu fog comp", world, Telemetry.Stage.SURFACE_FOG_COMPOSITE);
        bars.flow("gpu items", world, Telemetry.Stage.SURFACE_ITEMS);
        bars.flow("gpu surf obj", world, Telemetry.Stage.SURFACE_MODELS);
        bars.flow("gpu trees", world, Telemetry.Stage.TREES);
        bars.flow("gpu props", world, Telemetry.Stage.PROPS);
        bars.flow("gpu actors", world, Telemetry.Stage.ACTORS);
        bars.flow("gpu effects", world, Telemetry.Stage.EFFECTS);
        bars.flow("gpu rain", world, Telemetry.Stage.RAIN);
        bars.flow("gpu image", world, Telemetry.Stage.IMAGE_OUTPUT);
        bars.flow("gpu blit", world, Telemetry.Stage.BLIT);
        bars.flow("gpu other", world, null);
        // GPU diag time uses the one-second hold, so a sparse GPU sample does not flicker to N/A
        // between readings.
        bars.time(sample, "gpu diag", true, Telemetry.Stage.DIAG_DRAW);
        // Geometry and fragment rows are gauges scaled to fixed maxima, 1e6 triangles and 1e7
        // fragments; the scale affects bar length only.
        bars.gauge(sample, "geo submitted", "worldVisibleTriangles", 1E06, "tris");
        bars.queue(sample, "geo groups", "cameraSelectedGroups", 1000.0, "sent", "cameraFrustumRejected", "frus",
                "cameraOcclusionRejected", "occ");
        bars.queue(sample, "geo queries", "cameraQueryPending", 64.0, "wait", "cameraQueryAccepted", "done",
                "cameraQueryStale", "stale");
        bars.gauge(sample, "frag opaque", "opaqueFragments", 1E07, "inv");
        bars.queue(sample, "frag surfaces", "surfaceFragments", 1E07, "inv", "farTreeColorFragments", "far",
                "farTreePassedSamples", "pass");
        bars.group();
        // Context rows carry text only, with no bar.
        bars.context(sample, "ctx camera", "ctxX", "ctxY", "ctxZ");
        bars.context(sample, "ctx look", "ctxLookX", "ctxLookY", "ctxLookZ");
        bars.context(sample, "ctx motion", "ctxVelocityX", "ctxVelocityY", "ctxSpeed");
        bars.context(sample, "ctx horizon", "sceneCorridorTiles", "ctxPrepSeconds", "sceneContextAgeMs");
        bars.context(sample, "ctx view", "sceneViewOpenPct", "sceneBoundaryDensity", "ctxPerspective");
        bars.context(sample, "ctx weather", "sceneContextExtinction", "sceneContextRain", "ctxCloud");
        bars.context(sample, "ctx wind", "ctxWindX", "ctxWindY");
        bars.context(sample, "ctx admission", "sceneSpatialAdmission", "ctxFarReady", "ctxLightInfluences");
        bars.context(sample, "ctx moon", "ctxLunar", "ctxMoonWeight", "ctxNearestLight");
        bars.context(sample, "ctx modes", "depthPrepass", "fogBackend", "fogVolume");
        bars.group();
        // Preparation and native rows show CPU stage means and worker queue gauges.
        bars.time(sample, "prep read", false, Telemetry.Stage.CHUNK_CAPTURE);
        bars.time(sample, "prep build", false, Telemetry.Stage.MESH_BUILD);
        bars.time(sample, "prep ext", false, Telemetry.Stage.EXTENSION_BUILD);
        bars.time(sample, "prep cam", false, Telemetry.Stage.CAMERA_COMMAND_PREPARE);
        bars.time(sample, "prep publish", false, Telemetry.Stage.WORLD_PUBLISH);
        bars.time(sample, "prep upload", false, Telemetry.Stage.SCENE_TRANSFER);
        bars.time(sample, "prep wait", false, Telemetry.Stage.PREPARE_QUEUE);
        bars.group();
        bars.gauge(sample, "nat queued", "nativeChunksQueued", 128.0, "chunks");
        bars.gauge(sample, "nat ready", "nativeChunksReady", 128.0, "chunks");
        bars.time(sample, "nat work", false, Telemetry.Stage.NATIVE_CHUNK_WORK);
        bars.gauge(sample, "nat active", "nativeChunksActive", 8.0, "chunks");
        bars.group();
        bars.queue(sample, "q loot", "lootQueued", 4096.0, "sq", "lootQueuedObjects", "obj",
                "lootSliceOverruns", "over");
        bars.gauge(sample, "q loot age", "lootOldestMs", 1000.0, "ms");
        // Queue rows with special formatting. frontQueue adds either two rows or none, so this
        // group's height depends on the sample.
        bars.readQueue(sample);
        bars.frontQueue(sample);
        bars.readAge(sample);
        bars.queue(sample, "q build", "pending", 16.0, "total", "sceneBuildActive", "svc",
                "sceneBuildQueued", "wait");
        bars.queue(sample, "q gpu", "gpuSceneQueued", 16.0, "wait", "gpuSceneActive", "run",
                "gpuSceneReady", "ready", "gpuSceneOldestMs", "age ms");
        bars.cameraQueue(sample);
        bars.gauge(sample, "q worker", "computeActive", 16.0, "tasks");
        bars.gauge(sample, "q queued", "computeQueued", 64.0, "tasks");
        bars.gauge(sample, "q oldest", "computeOldestMs", 1000.0, "ms");
        bars.gauge(sample, "q scene age", "scenePendingAgeMs", 1000.0, "ms");
        bars.lightQueue(sample);
        bars.queue(sample, "q light deps", "lampDependencyRead", 128.0, "read", "lampDependencyPrepare", "prep",
                "lampDependencyUpload", "gpu");
        bars.queue(sample, "q light mat", "lampDependencyMaterial", 128.0, "mat", "lampDependencyUnknown", "unk",
                "lampDependencySnapshotAgeMs", "age ms");
        bars.queue(sample, "q light view", "shadowVisiblePending", 128.0, "vis", "shadowHiddenPending", "hid",
                "shadowReady", "ready");
        bars.queue(sample, "q lamps", "lampActive", 200.0, "act", "lampKnown", "known", "lampDeferred", "defer");
        bars.queue(sample, "q lamp map", "lampMapCompleted", 4096.0, "done", "lampMapTotal", "total",
                "indexedLampSources", "sources");
        bars.queue(sample, "q lamp idx", "indexedDistantLamps", 60000.0, "far", "indexedLampNearby", "near",
                "indexedLampOverrides", "edited");
        bars.queue(sample, "q street", "lampActiveStreet", 100.0, "act", "lampKnownStreet", "known",
                "shadowReadyStreet", "ready", "captureLightRequiredPending", "read");
        bars.lightAges(sample);
        bars.lightValidation(source);
        bars.queue(sample, "q room", "lampActiveRoom", 100.0, "act", "lampKnownRoom", "known",
                "lampRoomDescriptionRepeats", "repeat");
        bars.group();
        // Dynamic rows: population counts and state ages.
        bars.population(sample, "dyn zombies", "zombiesNative", "zombiesSelected", "zombiesPrepared",
                "zombieModelPending", "zombieModelOldestMs");
        bars.population(sample, "dyn vehicles", "vehiclesNative", "vehiclesSelected", "vehiclesPrepared",
                "vehicleModelPending", "vehicleModelOldestMs");
        bars.dynamic(sample, "dyn chars", "characterStateAgeMs", "characterSourceAgeMs");
        bars.dynamic(sample, "dyn cars", "vehicleStateAgeMs", "vehicleSourceAgeMs");
        bars.dynamic(sample, "dyn driver", "driverStateAgeMs", "driverSourceAgeMs");
        // Closes the last group and places every group.
        bars.finish();
    }

    /**
     * Unlike formatTenths, which writes "--", this shows non-finite values as N/A.
     */
    private static String formatOrNa(double value) {
        return Double.isFinite(value) ? formatTenths(value) : "N/A";
    }

    /**
     * Returns NaN when the stage index lies beyond the reading array or the stage has no readings,
     * so callers show N/A.
     */
    private static double stageMean(Diagnostics.Point point, boolean gpu, Telemetry.Stage stage) {
        Telemetry.Reading[] source = gpu ? point.gpu() : point.cpu();
        int ordinal = stage.ordinal();
        return ordinal < source.length && source[ordinal].count() > 0
                ? source[ordinal].mean() : Double.NaN;
    }

    /**
     * Lays out the collapsed waterfall. Each row is 12 units tall and 472 wide: a 112-unit label
     * area, then a 360-unit bar area. rowY advances by one row per call, and group boundaries are
     * recorded as float ranges in the shared batch so that finish() can move whole blocks.
     */
    private static final class Bars {
        private static final int BAR_WIDTH = 472;
        private static final int LABEL_WIDTH = 112;
        private static final int ROW_HEIGHT = 12;
        private static final int BAR_SPAN = BAR_WIDTH - LABEL_WIDTH;
        private final Batch batch;
        private final int originX;
        private int rowY;
        /**
         * Each entry is {first float, end float, top y, height} for one group.
         */
        private final ArrayList<int[]> groups = new ArrayList<>();
        /**
         * Float offset and y at which the open group began.
         */
        private int groupStart;
        private int groupStartY;
        /**
         * Set only during base(), so that drawFlow selects base slices.
         */
        private boolean baseMode;
        void group() {
            // Closes the open group only if it has rows, then starts the next group at the current
            // position.
            if (rowY > groupStartY) {
                groups.add(new int[]{groupStart, batch.floatCount, groupStartY, rowY - groupStartY});
                groupStart = batch.floatCount;
                groupStartY = rowY;
            }
        }
        void finish() {
            group();
            // Column placement comes from DiagnosticColumns.layout, using the last framebuffer
            // size and each group's height. The first placement also becomes the collapsed hit
            // target.
            DiagnosticColumns.Placement[] placements = DiagnosticColumns.layout(width, height,
                    BAR_WIDTH, 8, groups.stream().mapToInt(group -> group[3]).toArray());
            overlayPlacement = placements[0];
            for (int group = 0; group < groups.size(); group++) {
                int[] source = groups.get(group);
                DiagnosticColumns.Placement target = placements[group];
                // Rows were built at x origin 0, so the target x is the whole shift, while y
                // shifts by the difference from the group's original top.
                int deltaX = target.x();
                int deltaY = target.y() - source[2];
                batch.move(source[0], source[1], deltaX, deltaY);
            }
        }
        Bars(Batch batch, int originX, int rowY) { this.batch = batch; this.originX = originX; this.rowY = rowY; }
        /** Draws the render frame's wall-clock stages on one lane. */
        void wall(String label, FrameWaterfall.View view) {
            // A missing view gives an empty N/A row of the same height, so later rows keep their
            // places.
            if (view == null) {
                row(label, Double.NaN, "N/A", true);
                return;
            }
            batch.rect(originX, rowY, BAR_WIDTH, ROW_HEIGHT, 0x09151C, .88f);
            // Lanes span 50 ms; the marker sits at the 60 Hz frame budget.
            for (FrameWaterfall.Slice slice : view.slices()) {
                // Slices map 0–50 ms onto the 360-unit bar area, clamped at both ends. A slice
                // from 10 to 20 ms covers 72–144 units, and anything past 50 ms is cut at 360.
                float left = (float) Math.min(BAR_SPAN, Math.max(0, slice.start()
                        / 50.0 * BAR_SPAN));
                float right = (float) Math.min(BAR_SPAN, Math.max(0, slice.end()
                        / 50.0 * BAR_SPAN));
                // Skips slices that are empty or reversed after clamping.
                if (right <= left) continue;
                batch.rect(originX + LABEL_WIDTH + left, rowY, right - left, ROW_HEIGHT,
                        stageColor(slice.stage()), .85f);
            }
            // Budget marker at floor(16.666667 / 50 × 360) = 120 units from the bar start.
            batch.rect(originX + LABEL_WIDTH + (float) Math.floor(
                    16.666667 / 50.0 * BAR_SPAN),
                    rowY, 1, ROW_HEIGHT, COLOR_MARKER, 1);
            batch.smallText(originX + 3, rowY, label, view.ms() > 16.666667
                    ? COLOR_WARNING : COLOR_TEXT);
            batch.smallText(originX + LABEL_WIDTH + 4, rowY,
                    formatOrNa(view.ms()) + " ms pace "
                            + formatOrNa(view.cost(Telemetry.Stage.RENDER_PACE))
                            + " swap " + formatOrNa(view.cost(Telemetry.Stage.PRESENT_WAIT))
                            + " gap " + formatOrNa(view.cost(null))
                            + (view.overflow() ? " cut" : ""),
                    view.ms() > 16.666667 ? COLOR_WARNING : COLOR_TEXT);
            rowY += ROW_HEIGHT;
        }
        /**
         * Unstaged slices and the pace and swap waits get fixed colours. Other stages cycle
         * through four colours by ordinal, so stages with consecutive ordinals differ.
         */
        private static int stageColor(Telemetry.Stage stage) {
            if (stage == null) return 0x6C542B;
            if (stage == Telemetry.Stage.PRESENT_WAIT || stage == Telemetry.Stage.RENDER_PACE) {
                return 0x405360;
            }
            return switch (stage.ordinal() % 4) {
                case 0 -> 0x125462;
                case 1 -> 0x196472;
                case 2 -> 0x28534B;
                default -> 0x394C68;
            };
        }
        /**
         * Row for a whole view: its total ms, its id, its age from its timestamp to now in ms
         * (never below 0), and "cut" when overflow() reports true.
         */
        void total(String label, FrameWaterfall.View view) {
            row(label, view == null ? Double.NaN : view.ms(),
                    view == null ? "N/A" : formatOrNa(view.ms()) + " ms #" + view.id()
                            + " age " + formatOrNa(
                                    Math.max(0, System.nanoTime() - view.at()) / 1_000_000.0)
                            + (view.overflow() ? " cut" : ""), true);
        }
        /**
         * Draws the lane only when NativeRenderTiming reports the part available; otherwise an N/A
         * row keeps the layout.
         */
        void nativeFlow(String label, FrameWaterfall.View view, Telemetry.Stage stage) {
            if (NativeRenderTiming.partAvailable(stage)) flow(label, view, stage);
            else row(label, Double.NaN, "N/A", true);
        }
        void flow(String label, FrameWaterfall.View view, Telemetry.Stage stage) {
            drawFlow(label, view, stage, true, "");
        }
        void flow(String label, FrameWaterfall.View view, Telemetry.Stage stage, String suffix) {
            drawFlow(label, view, stage, true, suffix);
        }
        /** Matches only the exact stage, not its family members. */
        void flowExact(String label, FrameWaterfall.View view, Telemetry.Stage stage) {
            drawFlow(label, view, stage, false, "");
        }
        /** Draws and costs only the stage's base slices. */
        void base(String label, FrameWaterfall.View view, Telemetry.Stage stage) {
            // The flag is reset in finally, so an exception inside drawFlow cannot leave later
            // rows in base mode.
            baseMode = true;
            try { drawFlow(label, view, stage, false, ""); }
            finally { baseMode = false; }
        }
        private void drawFlow(String label, FrameWaterfall.View view,
                              Telemetry.Stage stage, boolean family, String suffix) {
            // The stage's actual wall interval, not a synthetic stack, is its time placement.
            batch.rect(originX, rowY, BAR_WIDTH, ROW_HEIGHT, 0x09151C, .88f);
            // A null view still draws the background and the budget marker, then shows N/A.
            if (view != null) {
                for (FrameWaterfall.Slice slice : view.slices()) {
                    // Slice selection and the cost shown in the text use the matching rule: base,
                    // family or exact stage.
                    boolean included = baseMode
                            ? FrameWaterfall.base(stage, slice.stage())
                            : family ? FrameWaterfall.family(stage, slice.stage())
                            : stage == slice.stage();
                    if (!included) continue;
                    float left = (float) Math.min(BAR_SPAN, Math.max(0,
                            slice.start() / 50.0 * BAR_SPAN));
                    float right = (float) Math.min(BAR_SPAN, Math.max(0,
                            slice.end() / 50.0 * BAR_SPAN));
                    if (right <= left) continue;
                    batch.rect(originX + LABEL_WIDTH + left, rowY, right - left, ROW_HEIGHT,
                            stageColor(slice.stage()), .85f);
                }
            }
            batch.rect(originX + LABEL_WIDTH + (float) Math.floor(
                    16.666667 / 50.0 * BAR_SPAN),
                    rowY, 1, ROW_HEIGHT, COLOR_MARKER, 1);
            String text = view == null ? "N/A" : formatOrNa(baseMode
                    ? FrameWaterfall.baseCost(view, stage) : family
                    ? FrameWaterfall.familyCost(view, stage) : view.cost(stage)) + " ms";
            if (!suffix.isEmpty()) text = text + " " + suffix;
            // Per-stage sub-breakdowns are appended to the text below; each one reads its costs
            // from the same view.
            if (view != null && stage == Telemetry.Stage.HOST_RENDER_ACQUIRE) {
                text = text + " acquire "
                        + formatOrNa(view.cost(Telemetry.Stage.HOST_RENDER_ACQUIRE))
                        + " ui " + (NativeRenderTiming.uiAvailable()
                            ? formatOrNa(view.cost(Telemetry.Stage.HOST_RENDER_UI)) : "N/A")
                        + " world " + (NativeRenderTiming.worldAvailable()
                            ? formatOrNa(view.cost(Telemetry.Stage.HOST_RENDER_WORLD)) : "N/A")
                        + " rest "
                        + formatOrNa(view.cost(Telemetry.Stage.HOST_RENDER_DRAW));
            }
            if (view != null && stage == Telemetry.Stage.TICK) text += tickBreakdown(view);
            // The label check keeps this breakdown off the GPU setup row, which uses the same
            // stage.
            if (view != null && stage == Telemetry.Stage.WORLD_SETUP && label.startsWith("cpu")) {
                text += " target " + formatOrNa(view.cost(Telemetry.Stage.WORLD_TARGET))
                        + " view " + formatOrNa(view.cost(Telemetry.Stage.WORLD_VIEW))
                        + " cam " + formatOrNa(view.cost(Telemetry.Stage.WORLD_CAMERA));
            }
            if (view != null && stage == Telemetry.Stage.ACTOR_SHADOW) {
                text += " sun " + formatOrNa(view.cost(Telemetry.Stage.ACTOR_SHADOW_SUN))
                        + " lamp "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.ACTOR_SHADOW_LAMPS));
            }
            if (view != null && stage == Telemetry.Stage.DEPTH_PREPASS) {
                text += " q " + formatOrNa(view.cost(Telemetry.Stage.CAMERA_QUERY_DEPTH));
            }
            if (view != null && stage == Telemetry.Stage.WORLD_OPAQUE) {
                text += " q " + formatOrNa(view.cost(Telemetry.Stage.CAMERA_QUERY_COLOR));
            }
            if (view != null && stage == Telemetry.Stage.FAR_WORLD) {
                text += " map "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.FAR_OVERVIEW))
                        + " groves "
                        + formatOrNa(view.cost(Telemetry.Stage.FAR_GROVES))
                        + " trees "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.FAR_TREES));
            }
            if (view != null && stage == Telemetry.Stage.UPLOAD) {
                text += " buf "
                        + formatOrNa(view.cost(Telemetry.Stage.UPLOAD_WORLD_BUFFERS))
                        + " grp "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.UPLOAD_CAMERA_GROUPS));
            }
            if (view != null && stage == Telemetry.Stage.LAMP_INDEX) {
                text += " geo "
                        + formatOrNa(view.cost(Telemetry.Stage.LAMP_CHANGE_GEOMETRY))
                        + " act "
                        + formatOrNa(view.cost(Telemetry.Stage.LAMP_ACTIVE_SET))
                        + " val "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.LAMP_VALIDATE));
            }
            // Lamp totals add the index family cost, the largest lamp change part, and the face
            // and select costs.
            if (view != null && stage == Telemetry.Stage.LAMP_TOTAL) {
                text += " idx "
                        + formatOrNa(FrameWaterfall.familyCost(
                                view, Telemetry.Stage.LAMP_INDEX))
                        + lampBreakdown(view)
                        + " face " + formatOrNa(view.cost(Telemetry.Stage.LAMP_FACE))
                        + " sel " + formatOrNa(view.cost(Telemetry.Stage.LAMP_SELECT));
            }
            batch.smallText(originX + 3, rowY, label, COLOR_TEXT);
            batch.smallText(originX + LABEL_WIDTH + 4, rowY, text, COLOR_TEXT);
            rowY += ROW_HEIGHT;
        }

        /** Names the largest measured child of a complex game-logic block. */
        private static String tickBreakdown(FrameWaterfall.View view) {
            // Names the single largest of ten tick children by family cost, with the first winning
            // ties; nothing is added when all are zero. When the world child (index 4) is largest,
            // it also names its hottest capture child unless that is the lamp entry. If world
            // lights cost anything, it then appends the lamp total with its hottest part, for
            // example " world 3.2 read 1.1 lamps 0.8 scan 0.5".
            Telemetry.Stage[] stages = {Telemetry.Stage.TICK_RETIRE,
                    Telemetry.Stage.TICK_ASSETS, Telemetry.Stage.TICK_INPUT,
                    Telemetry.Stage.TICK_REFRESH, Telemetry.Stage.TICK_WORLD,
                    Telemetry.Stage.TICK_MOVEMENT, Telemetry.Stage.TICK_ACTORS,
                    Telemetry.Stage.TICK_AVATAR, Telemetry.Stage.TICK_TARGET,
                    Telemetry.Stage.TICK_REPORT};
            String[] names = {"retire", "assets", "input", "refresh", "world", "move",
                    "actors", "avatar", "target", "report"};
            int largest = 0;
            double largestCost = 0;
            for (int index = 0; index < stages.length; index++) {
                double cost = FrameWaterfall.familyCost(view, stages[index]);
                if (cost > largestCost) {
                    largest = index;
                    largestCost = cost;
                }
            }
            String text = largestCost > 0
                    ? " " + names[largest] + " " + formatOrNa(largestCost) : "";
            double lights = FrameWaterfall.familyCost(view, Telemetry.Stage.WORLD_LIGHTS);
            if (largest == 4) {
                Telemetry.Stage[] capture = {Telemetry.Stage.CAPTURE_INPUTS,
                        Telemetry.Stage.CAPTURE_PLAN, Telemetry.Stage.CHUNK_CAPTURE,
                        Telemetry.Stage.CAPTURE_RETAIN,
                        Telemetry.Stage.CAPTURE_DEPENDENCIES,
                        Telemetry.Stage.WORLD_LIGHTS};
                String[] captureNames = {"input", "plan", "read", "retain", "deps", "lamps"};
                int hotCapture = 0;
                double hotCaptureCost = 0;
                for (int index = 0; index < capture.length; index++) {
                    double cost = FrameWaterfall.familyCost(view, capture[index]);
                    if (cost > hotCaptureCost) {
                        hotCapture = index;
                        hotCaptureCost = cost;
                    }
                }
                if (hotCapture != 5) {
                    text += " " + captureNames[hotCapture] + " "
                            + formatOrNa(hotCaptureCost);
                }
            }
            if (largest == 4 && lights > 0) {
                Telemetry.Stage[] stages2 = {Telemetry.Stage.LAMP_DISCOVERY,
                        Telemetry.Stage.LAMP_DESCRIPTION,
                        Telemetry.Stage.LAMP_NATIVE_EXTRAS,
                        Telemetry.Stage.LAMP_INDEX_STATE, Telemetry.Stage.LAMP_ORDER};
                String[] lampNames = {"scan", "desc", "extra", "idx", "sort"};
                int hot = 0;
                double hotCost = 0;
                for (int index = 0; index < stages2.length; index++) {
                    double cost = view.cost(stages2[index]);
                    if (cost > hotCost) {
                        hot = index;
                        hotCost = cost;
                    }
                }
                return text + " lamps " + formatOrNa(lights) + " "
                        + lampNames[hot] + " " + formatOrNa(hotCost);
            }
            return text;
        }

        private static String lampBreakdown(FrameWaterfall.View view) {
            // Names the largest of seven lamp parts by family cost; if all are zero it still
            // reports the first, as " geo 0.0".
            Telemetry.Stage[] stages = {Telemetry.Stage.LAMP_CHANGE_GEOMETRY,
                    Telemetry.Stage.LAMP_CHANGE_TREES,
                    Telemetry.Stage.LAMP_CHANGE_PROPS, Telemetry.Stage.LAMP_ACTIVE_SET,
                    Telemetry.Stage.LAMP_DEPENDENCIES, Telemetry.Stage.LAMP_VALIDATE,
                    Telemetry.Stage.LAMP_INDEX_STORAGE};
            String[] names = {"geo", "trees", "props", "active", "deps", "valid", "store"};
            int largest = 0;
            double largestCost = 0;
            for (int index = 0; index < stages.length; index++) {
                double cost = FrameWaterfall.familyCost(view, stages[index]);
                if (cost > largestCost) {
                    largest = index;
                    largestCost = cost;
                }
            }
            return " " + names[largest] + " " + formatOrNa(largestCost);
        }
        /** Shows the thread CPU mean of a stage. */
        void busy(Diagnostics.Point point, String label, Telemetry.Stage stage) {
            // NaN when there is no point, when the stage lies beyond the thread CPU array, or when
            // the stage has no readings.
            int ordinal = stage.ordinal();
            double value = point == null || ordinal >= point.threadCpu().length
                    || point.threadCpu()[ordinal].count() == 0 ? Double.NaN
                    : point.threadCpu()[ordinal].mean();
            row(label, value, formatOrNa(value) + " ms", true);
        }
        void time(Diagnostics.Point point, String label, boolean gpu, Telemetry.Stage stage) {
            // For a GPU stage with no reading in this sample, the last seen mean is shown if it
            // was seen within one second of this sample's time. lastGpuSeen 0 means the stage has
            // not been seen in this epoch.
            double value = point == null ? Double.NaN : stageMean(point, gpu, stage);
            int ordinal = stage.ordinal();
            if (gpu && point != null && !Double.isFinite(value) && lastGpuSeen[ordinal] != 0
                    && point.at() - lastGpuSeen[ordinal] <= 1_000_000_000L) {
                value = lastGpuMeans[ordinal];
            }
            row(label, value, formatOrNa(value) + " ms", true);
        }
        void dynamic(Diagnostics.Point point, String label, String activeKey, String sourceKey) {
            // The bar length is the source age on a 100 ms scale; the text shows both ages.
            double active = point == null ? Double.NaN : Diagnostics.number(point.gauges(), activeKey);
            double source = point == null ? Double.NaN : Diagnostics.number(point.gauges(), sourceKey);
            row(label, source, "snap " + formatOrNa(active) + " src " + formatOrNa(source)
                    + " ms", false, 100.0);
        }
        void context(Diagnostics.Point point, String label, String... keys) {
            // Text-only row: numeric gauge values are formatted to tenths, other strings are shown
            // unchanged, and each key gets a short name. Axis keys keep only their final letter,
            // so ctxLookX becomes x.
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                if (!text.isEmpty()) text.append(" / ");
                String raw = point == null ? "N/A" : point.gauges().getOrDefault(key, "N/A");
                // A missing key yields "N/A", which fails to parse and is shown as it is.
                try { raw = formatOrNa(Double.parseDouble(raw)); }
                catch (NumberFormatException ignored) { }
                String shortName = switch (key) {
                    case "ctxX", "ctxY", "ctxZ" -> key.substring(3).toLowerCase();
                    case "ctxLookX", "ctxLookY", "ctxLookZ" -> key.substring(7).toLowerCase();
                    case "ctxVelocityX", "ctxVelocityY" -> key.substring(11).toLowerCase();
                    case "ctxSpeed" -> "tiles/s";
                    case "ctxPrepSeconds" -> "prep s";
                    case "sceneContextRain" -> "rain";
                    case "sceneContextExtinction" -> "ext";
                    case "ctxCloud" -> "cloud";
                    case "ctxWindX", "ctxWindY" -> key.substring(7).toLowerCase();
                    case "sceneSpatialAdmission" -> "limited";
                    case "ctxFarReady" -> "far";
                    case "ctxLightInfluences" -> "lights";
                    case "ctxMoonWeight" -> "shadow";
                    case "ctxLunar" -> "lunar";
                    case "ctxNearestLight" -> "near";
                    case "ctxPerspective" -> "persp";
                    case "sceneViewOpenPct" -> "open %";
                    case "sceneBoundaryDensity" -> "density";
                    case "sceneCorridorTiles" -> "ahead";
                    case "fogBackend" -> "fog";
                    case "fogVolume" -> "vol";
                    case "depthPrepass" -> "depth";
                    case "sceneContextAgeMs" -> "age ms";
                    default -> key;
                };
                text.append(shortName).append(' ').append(raw);
            }
            row(label, Double.NaN, text.toString(), false);
        }
        void gauge(Diagnostics.Point point, String label, String key, double maximum, String unit) {
            // The bar length is the gauge value over the given maximum; for example, 64 of 128
            // chunks fills half of the 360-unit bar.
            double value = point == null ? Double.NaN : Diagnostics.number(point.gauges(), key);
            row(label, value, formatOrNa(value) + " " + unit, false,
                    maximum);
        }
        void readAge(Diagnostics.Point point) {
            double oldest = point == null ? Double.NaN : Diagnostics.number(point.gauges(), "captureOldestMs");
            double core = point == null ? Double.NaN : Diagnostics.number(point.gauges(), "captureCoreOldestMs");
            double an = point == null ? Double.NaN : Diagnostics.number(point.gauges(), "captureOuterOldestMs");
            // The bar uses the oldest overall age on a one-second scale; the core and outer ages
            // are text only.
            row("q read age", oldest, "all " + formatOrNa(oldest) + " core " + formatOrNa(core)
                    + " outer " + formatOrNa(an) + " ms", false, 1000.0);
        }
        void readQueue(Diagnostics.Point point) {
            // Six capture gauges appear in the text, but only the first, required pending, drives
            // the bar, on a 128 scale.
            String[] keys = {"captureRequiredPending", "captureActive", "captureWaiting",
                    "captureDeferredChunks", "captureCancelled", "captureLightRequiredPending"};
            String[] names = {"req", "run", "res", "def", "can", "light"};
            StringBuilder text = new StringBuilder();
            double required = Double.NaN;
            for (int index = 0; index < keys.length; index++) {
                double value = point == null ? Double.NaN
                        : Diagnostics.number(point.gauges(), keys[index]);
                if (index == 0) required = value;
                text.append(index == 0 ? "" : " ").append(names[index])
                        .append(' ').append(formatOrNa(value));
            }
            row("q read", required, text.toString(), false, 128.0);
        }
        void frontQueue(Diagnostics.Point point) {
            // Both rows are skipped unless the front feature gauge reads exactly 1, so the
            // waterfall's height varies with it.
            if (point == null || Diagnostics.number(point.gauges(), "preparedFrontEnabled") != 1) return;
            String[] keys = {"preparedFrontPending", "preparedFrontActive",
                    "preparedFrontRunningKeys", "preparedFrontResident"};
            String[] names = {"wait", "run", "keys", "keep"};
            StringBuilder text = new StringBuilder();
            double primary = Double.NaN;
            for (int index = 0; index < keys.length; index++) {
                double value = Diagnostics.number(point.gauges(), keys[index]);
                if (index == 0) primary = value;
                text.append(index == 0 ? "" : " ").append(names[index])
                        .append(' ').append(formatOrNa(value));
            }
            row("q front", primary, text.toString(), false, 128.0);
            double wait = Diagnostics.number(point.gauges(), "preparedFrontOldestMs");
            double run = Diagnostics.number(point.gauges(), "preparedFrontRunAgeMs");
            row("q front age", wait, "wait " + formatOrNa(wait)
                    + " run " + formatOrNa(run) + " ms", false, 1000.0);
        }
        void cameraQueue(Diagnostics.Point point) {
            String[] keys = {"cameraPrepareQueued", "cameraPrepareActive", "cameraPrepareOldestMs",
                    "cameraPrepareWaitMs", "cameraPrepareWorkMs"};
            String[] names = {"wait", "run", "age", "waitms", "workms"};
            StringBuilder text = new StringBuilder();
            double primary = Double.NaN;
            for (int index = 0; index < keys.length; index++) {
                double value = point == null ? Double.NaN
                        : Diagnostics.number(point.gauges(), keys[index]);
                if (index == 0) primary = value;
                text.append(index == 0 ? "" : " ").append(names[index])
                        .append(' ').append(formatOrNa(value));
            }
            // The bar is the queued count on a scale of 2, so two or more queued items fill it.
            row("q cam", primary, text.toString(), false, 2.0);
        }
        void lightAges(Diagnostics.Point point) {
            double total = point == null ? Double.NaN : Diagnostics.number(point.gauges(), "shadowOldestMs");
            double dependency = point == null ? Double.NaN
                    : Diagnostics.number(point.gauges(), "shadowOldestDependencyMs");
            row("q light age", total, "wait " + formatOrNa(total) + " dep " + formatOrNa(dependency)
                    + " ms", false, 1000.0);
        }
        /**
         * Always shows three named gauges, plus optional key/name pairs in more; a trailing key
         * with no name is ignored. Only the first gauge sets the bar, scaled by scale. For
         * example, "q gpu" shows wait, run, ready and age ms, with 16 waiting jobs filling the
         * bar.
         */
        void queue(Diagnostics.Point point, String label, String key, double scale, String name,
                   String key2, String name2, String key3, String name3, String... more) {
            double value = point == null ? Double.NaN : Diagnostics.number(point.gauges(), key);
            double value2 = point == null ? Double.NaN : Diagnostics.number(point.gauges(), key2);
            double value3 = point == null ? Double.NaN : Diagnostics.number(point.gauges(), key3);
            String text = name + " " + formatOrNa(value) + " " + name2 + " " + formatOrNa(value2) + " "
                    + name3 + " " + formatOrNa(value3);
            for (int more1 = 0; more1 + 1 < more.length; more1 += 2) {
                text += " " + more[more1 + 1] + " "
                        + formatOrNa(point == null ? Double.NaN : Diagnostics.number(point.gauges(), more[more1]));
            }
            row(label, value, text, false, scale);
        }
        void lightQueue(Diagnostics.Point point) {
            // The bar is the total of pending shadows; the other five counts are text only.
            String text = "";
            double total = Double.NaN;
            String[] keys = {"shadowPending", "shadowDependencyPending", "lampIndexPending",
                    "shadowNewPending", "shadowRefreshPending", "shadowReactivationPending"};
            String[] names = {"all", "dep", "val", "new", "upd", "act"};
            for (int index = 0; index < keys.length; index++) {
                double value = point == null ? Double.NaN : Diagnostics.number(point.gauges(), keys[index]);
                if (index == 0) total = value;
                text += (index == 0 ? "" : " ") + names[index] + " " + formatOrNa(value);
            }
            row("q lights", total, text, false, 128.0);
        }
        void population(Diagnostics.Point point, String label, String nativeKey, String selectedKey,
                        String preparedKey, String missingKey, String waitKey) {
            // The bar shows the missing-model count on a 128 scale. The text lists the native,
            // selected, prepared and missing counts and the oldest wait.
            double n = point == null ? Double.NaN : Diagnostics.number(point.gauges(), nativeKey);
            double s = point == null ? Double.NaN : Diagnostics.number(point.gauges(), selectedKey);
            double r = point == null ? Double.NaN : Diagnostics.number(point.gauges(), preparedKey);
            double m = point == null ? Double.NaN : Diagnostics.number(point.gauges(), missingKey);
            double a = point == null ? Double.NaN : Diagnostics.number(point.gauges(), waitKey);
            row(label, m, "n " + formatOrNa(n) + " s " + formatOrNa(s) + " r "
                    + formatOrNa(r) + " m " + formatOrNa(m) + " "
                    + formatOrNa(a) + " ms", false, 128.0);
        }
        void lightValidation(Diagnostics.View view) {
            // Rates per second come from Diagnostics.counterRate over the view. The bar is reuse
            // plus exact checks, so no bar is drawn if either rate is not finite.
            double reuse = counterRate(view, "lampReusedChecks");
            double exact = counterRate(view, "lampExactChecks");
            double stale = counterRate(view, "lampValidationStale");
            row("q light check", reuse + exact,
                    "reuse " + formatOrNa(reuse) + " exact " + formatOrNa(exact)
                            + " stale " + formatOrNa(stale) + " share "
                            + formatOrNa(counterRate(view, "shadowSharedCommits")) + " /s",
                    false, 100.0);
        }
        private double counterRate(Diagnostics.View view, String key) {
            return Diagnostics.counterRate(view, key);
        }
        void counter(Diagnostics.View view, String label, String key) {
            double rate = counterRate(view, key);
            row(label, rate, formatOrNa(rate) + " /s", false, 100.0);
        }
        void row(String label, double value, String text, boolean warning) {
            // The default scale is 50 ms, the same span the timeline lanes use.
            row(label, value, text, warning, 50.0);
        }
        void row(String label, double value, String text, boolean warning, double scale) {
            // The bar length is value / scale × 360, clamped to 0..360, so 25 at scale 50 gives
            // 180 units. With warning set, the bar takes the alternate colour above 16.67, and a
            // marker shows 16.67 on the same scale. Non-finite values leave only the background.
            batch.rect(originX, rowY, BAR_WIDTH, ROW_HEIGHT, 0x09151C, .88f);
            if (Double.isFinite(value)) {
                batch.rect(originX + LABEL_WIDTH, rowY, (float) Math.min(BAR_SPAN,
                        Math.max(0, value / scale * BAR_SPAN)),
                        ROW_HEIGHT, value > 16.666667 && warning ? 0x7B3030 : 0x125462, .85f);
            }
            if (warning) batch.rect(originX + LABEL_WIDTH + (float) Math.floor(
                    16.666667 / scale * BAR_SPAN), rowY, 1, ROW_HEIGHT, COLOR_MARKER, 1);
            batch.smallText(originX + 3, rowY, label, COLOR_TEXT);
            batch.smallText(originX + LABEL_WIDTH + 4, rowY, text, COLOR_TEXT);
            rowY += ROW_HEIGHT;
        }
    }

    private static void drawEventDetail(Batch batch, Diagnostics.View source, Diagnostics.Event event) {
        // The panel's rectangle is the one poll() hit-tests for the detail view, and the close
        // mark, tabs and previous/next labels sit where handleClick looks for them.
        batch.panel(698, 320, 440, 500);
        batch.text(712, 335, "EVENT " + (selectedEvent + 1) + " / " + source.events().size(), COLOR_TEXT);
        batch.text(1115, 335, "x", COLOR_TEXT);
        batch.text(712, 368, formatTenths(event.wall()) + " ms", COLOR_WARNING);
        batch.text(712, 391, event.kind(), COLOR_TEXT);
        batch.text(712, 410, (event.threeD() ? "3D" : "ISO") + " | " + event.position(), COLOR_MUTED);
        String[] tabs = {"TIMELINE", "GAME", "RENDER", "GPU"};
        for (int i = 0; i < 4; i++) {
            batch.rect(711 + i * 103, 431, 99, 21, i == eventTab ? 0x064C64 : 0x10242C, 1);
            batch.text(719 + i * 103, 435, tabs[i], i == eventTab ? COLOR_CYAN : COLOR_TEXT);
        }
        if (eventTab == 0) {
            // Timeline tab: three lanes of bars for samples within ±2 s of the event. Present uses
            // chart 0, game uses chart 1 and GPU uses chart 3.
            for (int lane = 0; lane < 3; lane++) {
                batch.text(712, 468 + lane * 35, new String[]{"Present", "Game", "GPU"}[lane], COLOR_MUTED);
                int chart = lane == 2 ? 3 : lane;
                for (Diagnostics.Point sample : source.history()) {
                    if (Math.abs(sample.at() - event.at()) > 2_000_000_000L
                            || !Double.isFinite(sample.charts()[chart])) continue;
                    // x maps the 4 s window onto 333 units starting at 785, so a sample 1 s before
                    // the event lands at 785 + 1 / 4 × 333 ≈ 868. The height is the value over 60
                    // ms times 25, capped at 25.
                    float x = 785 + (sample.at() - event.at() + 2_000_000_000L) / 4_000_000_000F * 333;
                    float h = (float) Math.min(25, sample.charts()[chart] / 60 * 25);
                    batch.rect(x, 492 + lane * 35 - h, 2, h, lane == 0 ? COLOR_WARNING : COLOR_CYAN, 1);
                }
            }
            batch.text(785, 574, "-2 s             EVENT             +2 s", COLOR_MUTED);
        } else {
            // Other tabs list the event's part costs, largest first, filtered by key prefix: GAME
            // takes HOST_ keys and TICK, GPU takes GPU_ keys, and RENDER takes all the rest. At
            // most six rows are shown.
            var attribution = new ArrayList<>(event.parts().entrySet());
            attribution.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
            int row = 0;
            for (var part : attribution) {
                boolean ticker = part.getKey().startsWith("HOST_") || part.getKey().equals("TICK");
                boolean native3d = part.getKey().startsWith("GPU_");
                if ((!(eventTab == 1 && ticker) && !(eventTab == 2 && !ticker && !native3d)
                        && !(eventTab == 3 && native3d))) continue;
                batch.text(712, 468 + row * 19, truncate(part.getKey(), 34), COLOR_MUTED);
                batch.text(1040, 468 + row * 19, formatTenths(part.getValue()), COLOR_TEXT);
                if (++row == 6) break;
            }
            if (row == 0) batch.text(712, 476, "No same-frame samples for this lane", COLOR_MUTED);
        }
        batch.text(712, 612, "Wall " + formatTenths(event.wall()) + " ms | CPU " + formatTenths(event.cpu()) + " ms",
                COLOR_TEXT);
        batch.text(712, 637, "Stage times are inclusive", COLOR_MUTED);
        batch.text(712, 665, "Cause                  UNCONFIRMED", COLOR_MARKER);
        batch.text(712, 690, "Correlation            time window", COLOR_MUTED);
        batch.text(712, 715, "Save lock wait         N/A", COLOR_MUTED);
        batch.text(712, 748, "Session: " + truncate(source.session(), 36), COLOR_MUTED);
        batch.text(738, 792, "< PREVIOUS", COLOR_TEXT);
        batch.text(1020, 792, "NEXT >", COLOR_TEXT);
    }

    private static String gaugeText(Diagnostics.Point point, String key) {
        // Raw gauge string cut to 18 characters, or N/A when the key is absent.
        String value = point.gauges().get(key);
        return value == null ? "N/A" : truncate(value, 18);
    }

    private static String gaugeGiB(Diagnostics.Point point, String key) {
        // The numeric gauge value divided by 1024, shown to one decimal.
        return formatTenths(Diagnostics.number(point.gauges(), key) / 1024);
    }

    private static double stageRate(Diagnostics.Point point, Telemetry.Stage stage) {
        // Rate per second from a mean in ms, so 20 ms gives 50; NaN when the mean is not positive.
        double mean = point.cpu()[stage.ordinal()].mean();
        return mean > 0 ? 1000 / mean : Double.NaN;
    }

    private static String formatTenths(double value) {
        // Rounds the magnitude and adds the sign separately, so integer division and modulo work
        // on a non-negative count. For example, −1.25 gives 13 tenths and "-1.3", and −0.04 gives
        // "-0.0".
        if (!Double.isFinite(value)) return "--";
        long tenths = Math.round(Math.abs(value) * 10);
        return (value < 0 ? "-" : "") + tenths / 10 + "." + tenths % 10;
    }

    private static String truncate(String value, int maximum) {
        // Keeps maximum − 1 characters plus '~', so a cut string is exactly maximum characters
        // long; shorter strings are returned unchanged.
        return value.length() > maximum ? value.substring(0, maximum - 1) + "~" : value;
    }

    private static void refreshSamples(Diagnostics.View source) {
        // The cache is keyed on the view object and the window length, so repeated percentile
        // calls during one build sort only once; a new view object forces a refresh.
        if (source == cachedView && windowSeconds == cachedWindowSeconds) return;
        cachedView = source;
        cachedWindowSeconds = windowSeconds;
        for (int chart = 0; chart < 6; chart++) {
            double[] target = sortedSamples[chart];
            // The first use of each chart allocates 2048 entries.
            if (target == null) target = new double[2048];
            int count = 0;
            if (source.now() != null) {
                long start = source.now().at() - windowSeconds * 1_000_000_000L;
                for (Diagnostics.Point point : source.history()) {
                    if (point.at() <= start) continue;
                    // Charts 0–3 gather every raw sample stored with each point, while charts 4
                    // and 5 take one chart value per point. Non-finite values are dropped, and
                    // only points strictly after the window start count.
                    if (chart < 4) {
                        double[] values = point.samples()[chart];
                        // Grows to the needed size or to double the current size, whichever is
                        // larger, so one point's samples fit with a single copy.
                        if (count + values.length > target.length) target = Arrays.copyOf(target,
                                Math.max(count + values.length, target.length * 2));
                        for (double value : values) if (Double.isFinite(value)) target[count++] = value;
                    } else if (Double.isFinite(point.charts()[chart])) {
                        if (count == target.length) target = Arrays.copyOf(target, target.length * 2);
                        target[count++] = point.charts()[chart];
                    }
                }
            }
            // Only the counted prefix is sorted; leftover values beyond it are ignored.
            Arrays.sort(target, 0, count);
            sortedSamples[chart] = target;
            sortedCounts[chart] = count;
        }
    }

    private static double samplePercentile(Diagnostics.View source, int chart, double percentile) {
        // Lower nearest-rank index: with 200 samples, p95 reads index floor(199 × 0.95) =
        // floor(189.05) = 189. A percentile of 1 reads the last entry, which is the maximum.
        refreshSamples(source);
        int count = sortedCounts[chart];
        return count == 0 ? Double.NaN : sortedSamples[chart][(int) ((count - 1) * percentile)];
    }

    private static double sampleMax(Diagnostics.View source, int chart) {
        return samplePercentile(source, chart, 1);
    }

    private static long countBelow(Diagnostics.View source, double limit) {
        refreshSamples(source);
        // Counts frame samples strictly above the limit.
        int low = 0;
        int high = sortedCounts[0];
        // Binary search for the first sample above the limit. For [10, 20, 33, 40, 60] with limit
        // 33 it ends at index 3, giving 5 − 3 = 2, so a sample equal to the limit is not counted.
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sortedSamples[0][middle] <= limit) low = middle + 1;
            else high = middle;
        }
        return sortedCounts[0] - low;
    }

    private static final class Batch {
        /**
         * Interleaved vertex data, 8 floats per vertex: x, y, u, v, r, g, b, alpha. It starts at
         * 64,000 floats and doubles when full; floatCount is the used length.
         */
        private float[] data = new float[64_000];
        int floatCount;

        void vertex(float x, float y, float u, float v, float color, float alpha) {
            if (floatCount + 8 > data.length) data = Arrays.copyOf(data, data.length * 2);
            int rgb = (int) color;
            data[floatCount++] = x;
            data[floatCount++] = y;
            data[floatCount++] = u;
            data[floatCount++] = v;
            // Splits the packed 0xRRGGBB colour into channels in the 0–1 range.
            data[floatCount++] = (rgb >> 16 & 255) / 255F;
            data[floatCount++] = (rgb >> 8 & 255) / 255F;
            data[floatCount++] = (rgb & 255) / 255F;
            data[floatCount++] = alpha;
        }

        void quad(float x, float y, float w, float h, float u, float v, float uw, float vh,
                  float color, float alpha) {
            // Two triangles as six vertices, corners 0,1,2 then 0,2,3, for GL_TRIANGLES without an
            // index buffer. The mode-1 vertex shader builds its quads with the same corner order.
            vertex(x, y, u, v, color, alpha);
            vertex(x + w, y, u + uw, v, color, alpha);
            vertex(x + w, y + h, u + uw, v + vh, color, alpha);
            vertex(x, y, u, v, color, alpha);
            vertex(x + w, y + h, u + uw, v + vh, color, alpha);
            vertex(x, y + h, u, v + vh, color, alpha);
        }

        /**
         * Solid fills sample a single atlas point at UV 0.999, which falls inside the 2 × 2 opaque
         * block at the atlas's bottom-right (0.999 × 512 ≈ 511.5, 0.999 × 256 ≈ 255.7). This lets
         * rectangles and glyphs share one shader and one draw call.
         */
        void rect(float x, float y, float w, float h, float color, float alpha) {
            quad(x, y, w, h, .999F, .999F, 0, 0, color, alpha);
        }

        /**
         * Draws a horizontal span one unit tall from x to x2 at y.
         */
        void line(float x, float y, float x2, float y2, float color) {
            rect(x, y, x2 - x, 1, color, 1);
        }

        /**
         * Filled background with one-unit borders on all four sides.
         */
        void panel(float x, float y, float w, float h) {
            rect(x, y, w, h, 0x09151C, .95F);
            line(x, y, x + w, y, 0x63899B);
            line(x, y + h - 1, x + w, y, 0x63899B);
            rect(x, y, 1, h, 0x63899B, 1);
            rect(x + w - 1, y, 1, h, 0x63899B, 1);
        }

        /**
         * Walks code points, so a character outside the basic plane maps to one glyph. Unknown
         * code points use slot 31, which is code point 63, because slots for 32–126 are assigned
         * in order. The UVs pick the cell: slot 40 is column 8, row 1, so u = 128 / 512 = 0.25 and
         * v = 24 / 256. The advance is 7.3 units, or 14 from U+2E80 up.
         */
        void text(float x, float y, String value, float color) {
            int index = 0;
            while (index < value.length()) {
                int code = value.codePointAt(index);
                index += Character.charCount(code);
                int glyph = glyphIndex.getOrDefault(code, 31);
                quad(x, y - 3, GLYPH_CELL_WIDTH, GLYPH_CELL_HEIGHT,
                        (glyph % 32) * (float) GLYPH_CELL_WIDTH / ATLAS_WIDTH,
                        (glyph / 32) * (float) GLYPH_CELL_HEIGHT / ATLAS_HEIGHT,
                        (float) GLYPH_CELL_WIDTH / ATLAS_WIDTH,
                        (float) GLYPH_CELL_HEIGHT / ATLAS_HEIGHT, color, 1);
                x += code >= 0x2E80 ? 14 : 7.3F;
            }
        }
        /**
         * Three-quarter size text: the 16 × 24 cell is drawn as 12 × 18, and the 7.3 advance
         * scales to 5.475. Unlike text(), it indexes by char rather than by code point.
         */
        void smallText(float x, float y, String value, float color) {
            for (int index = 0; index < value.length(); index++) {
                int glyph = glyphIndex.getOrDefault((int) value.charAt(index), 31);
                quad(x, y - 3, 12, 18, (glyph % 32) * 16F / ATLAS_WIDTH,
                        (glyph / 32) * 24F / ATLAS_HEIGHT, 16F / ATLAS_WIDTH,
                        24F / ATLAS_HEIGHT, color, 1);
                x += 5.475F;
            }
        }

        /**
         * first and after are float offsets taken from floatCount, so they sit on vertex
         * boundaries, and every eighth float from first is an x coordinate.
         */
        void move(int first, int after, float x, float y) {
            for (int index = first; index < after; index += 8) {
                data[index] += x;
                data[index + 1] += y;
            }
        }

        void moveY(float y) { for (int i = 1; i < floatCount; i += 8) data[i] += y; }

        /**
         * Copy of the used prefix, so a published packet is independent of later builds.
         */
        float[] array() { return Arrays.copyOf(data, floatCount); }
    }

    /**
     * Tab name and tree-row labels; buildGlyphAtlas adds their code points to the atlas.
     */
    private static final String[] sectionLabels = {
            "TREES", "Visible / prepared", "LOD 0 / 1 / 2 / 3",
            "Triangles / draws", "Species / Java MiB", "GPU mesh / texture MiB"
    };
    /**
     * Maps code points to atlas slots; filled once by buildGlyphAtlas before any text is batched.
     */
    private static final Map<Integer, Integer> glyphIndex = new HashMap<>();
    private static final Batch sharedBatch = new Batch();

    /**
     * GL objects created by initialize(). A program of 0 means they are not created yet, and both
     * initialize() and warmup() check it.
     */
    private static int program;
    private static int vao;
    private static int vbo;
    private static int atlasTexture;
    private static int historyTexture;
    /**
     * Vertex count of the packet currently in vbo.
     */
    private static int vertices;
    /**
     * Next history column to write, and the ring length. drawAt passes the column as head, which,
     * once the ring has wrapped, is also the oldest column.
     */
    private static int historyColumn;
    private static int historyColumns = DEFAULT_HISTORY_WIDTH;
    /**
     * Last packet uploaded, compared by identity, so a packet drawn over many frames is uploaded
     * only once.
     */
    private static Packet lastDrawn;
    /**
     * RGBA atlas pixels built in prepare() and read by initialize(); volatile so that initialize()
     * sees the buffer once it is published. Null until built.
     */
    private static volatile ByteBuffer glyphAtlasPixels;
    /**
     * Set after any failure in drawing or warmup and never cleared here, so the overlay stops
     * drawing from then on.
     */
    private static boolean disabled;
    /**
     * Status line text, and the nanoTime until which it replaces the normal status line.
     */
    private static long snapshotSavedUntil;
    private static String statusMessage = "";
    /**
     * No vertices and height 0: drawing it runs initialization and state setup without drawing any
     * content or history.
     */
    private static final Packet EMPTY_PACKET = new Packet(new float[0], 0, 0,
            List.of(), DEFAULT_HISTORY_WIDTH, false);

    /**
     * Direct buffer for the vertex upload, sized for 50,000 vertices at first and replaced by a
     * larger one when a packet needs more.
     */
    private static FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(50_000 * 8);
    /**
     * One column of six chart values for glTexSubImage2D.
     */
    private static final FloatBuffer columnBuffer = BufferUtils.createFloatBuffer(6);
    /**
     * Uniform locations looked up once, after linking.
     */
    private static int screenUniform;
    private static int modeUniform;
    private static int headUniform;
    private static int historyWidthUniform;

    static void draw() {
        // Skipped while an author scene is active or the host UI is hidden. It passes the
        // framebuffer size, not the window size.
        if (AuthorScene.active()) return;
        if (!overlayVisible) return;
        draw(Display.getFramebufferWidth(), Display.getFramebufferHeight());
    }

    static void draw(int viewportW, int viewportH) {
        // Records the viewport as width/height for poll() and layout before drawing. Any Throwable
        // disables the overlay permanently instead of propagating into the frame, and the time
        // spent is reported in either case.
        if (!overlayVisible) return;
        Packet packet = pendingPacket;
        if (packet == null || disabled) return;
        long start = System.nanoTime();
        DiagnosticOverlay.width = viewportW;
        DiagnosticOverlay.height = viewportH;
        try {
            drawAt(packet, width, height);
        } catch (Throwable throwable) {
            disabled = true;
            System.err.println("[pz3d] Diagnostic overlay disabled: " + throwable);
        }
        long duration = System.nanoTime() - start;
        Telemetry.sample(Telemetry.Stage.DIAG_DRAW, duration);
        Diagnostics.cost(duration);
    }

    static void warmup() {
        // Creates the GL objects ahead of first use by drawing the empty packet, once, and only
        // when the atlas exists; both sizes are at least 1.
        if (program != 0 || glyphAtlasPixels == null || disabled) return;
        try {
            drawAt(EMPTY_PACKET, Math.max(1, Display.getFramebufferWidth()),
                    Math.max(1, Display.getFramebufferHeight()));
        } catch (Throwable throwable) {
            disabled = true;
            System.err.println("[pz3d] Diagnostic warmup failed: " + throwable);
        }
    }

    static void drawAt(Packet packet, int viewportW, int viewportH) {
        // Fits the 1198 × 870 layout into the viewport less 12 pixels on each axis, capped at
        // 1.15. A 1280 × 720 viewport gives min(1268 / 1198, 708 / 870) ≈ 0.81, and 1920 × 1080
        // gives min(1.59, 1.23), which is capped to 1.15. Collapsed packets use 1.
        uiScale = packet.height() < 0 ? 1F : Math.min(1.15f, Math.min((viewportW - 12) / 1198f, (viewportH - 12) / 870f));
        // Bindings and unpack settings changed below are saved one by one and restored in finally,
        // alongside GraphicsState's attribute push, so host rendering gets its own state back
        // afterward.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousPixelBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Unit 0 is made active before its texture binding is read, so the saved binding is unit
        // 0's.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousUnpackAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int previousRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int previousSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int previousSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // Texture uploads read tightly packed client memory.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);

            // Needs glyphAtlasPixels. draw() only reaches here with a packet, and prepare()
            // publishes one only after building the atlas; warmup() checks the atlas itself.
            initialize();
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            if (lastDrawn != packet) {
                // The buffer grows to fit, and the vertex data is uploaded with STREAM_DRAW,
                // replacing the previous data store.
                if (vertexBuffer.capacity() < packet.vertices().length) {
                    vertexBuffer = BufferUtils.createFloatBuffer(packet.vertices().length);
                }
                vertexBuffer.clear();
                vertexBuffer.put(packet.vertices()).flip();
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_STREAM_DRAW);
                vertices = packet.vertices().length / 8;

                GL11.glBindTexture(GL11.GL_TEXTURE_2D, historyTexture);
                // A rebuild reallocates the texture zero-filled and restarts at column 0;
                // otherwise columns append after the current head.
                historyColumns = packet.historyWidth();
                if (packet.rebuild()) {
                    historyColumn = 0;
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F,
                            DEFAULT_HISTORY_WIDTH, 6, 0, GL11.GL_RED, GL11.GL_FLOAT,
                            BufferUtils.createFloatBuffer(DEFAULT_HISTORY_WIDTH * 6));
                }
                // Each new point becomes one texel column holding six chart values. Non-finite
                // values are stored as -1, which the shader leaves transparent, and the modulo
                // wraps at the packet's ring length.
                for (Diagnostics.Point sample : packet.columns()) {
                    if (!packet.rebuild() && sample.at() <= lastUploadedAt) continue;
                    lastUploadedAt = sample.at();
                    columnBuffer.clear();
                    for (int chart = 0; chart < 6; chart++) {
                        columnBuffer.put((float) (Double.isFinite(sample.charts()[chart])
                                ? sample.charts()[chart] : -1));
                    }
                    columnBuffer.flip();
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, historyColumn, 0, 1, 6,
                            GL11.GL_RED, GL11.GL_FLOAT, columnBuffer);
                    historyColumn = (historyColumn + 1) % historyColumns;
                }
                lastDrawn = packet;
            }

            // Overlay state: full viewport; no depth, stencil, scissor or culling; filled
            // polygons; alpha blending.
            GL11.glViewport(0, 0, viewportW, viewportH);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GraphicsCapabilities.disableAlpha();
            GL11.glColorMask(true, true, true, true);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // Colour uses source-over blending, while destination alpha accumulates with ONE /
            // ONE_MINUS_SRC_ALPHA.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The screen size is given in layout units, so the shader's pixel-to-clip conversion
            // applies uiScale.
            GL20.glUniform2f(screenUniform, viewportW / uiScale, viewportH / uiScale);
            GL20.glUniform1i(modeUniform, 0);
            // Both passes sample through the atlas sampler on unit 0; the history pass simply
            // binds the history texture there instead.
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "atlas"), 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlasTexture);
            Telemetry.OverlayGpu.begin();
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
            // Only full-panel packets draw the history quads: 36 vertices = 6 lanes × 6, with
            // positions generated from gl_VertexID in mode 1.
            if (packet.height() > 44) {
                GL20.glUniform1i(modeUniform, 1);
                GL20.glUniform1i(headUniform, historyColumn);
                GL20.glUniform1i(historyWidthUniform, historyColumns);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, historyTexture);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 36);
            }
            Telemetry.OverlayGpu.end();
        } finally {
            // The texture is rebound while unit 0 is still active, and the saved active unit is
            // restored after it, matching how the binding was saved.
            GraphicsState.pop();
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlign);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, previousRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, previousSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, previousSkipPixels);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPixelBuffer);
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(previousActiveTexture);
        }
    }

    /**
     * Runs once; later calls return at once while the program exists.
     */
    private static void initialize() {
        if (program != 0) return;
        // In mode 0, layout positions pass through unchanged. In mode 1, the vertex data is
        // ignored and lane = gl_VertexID / 6 quads of 384 × 46 are built at (132, 110 + 57 × lane)
        // with uv 0..1. Both modes convert layout units to clip space with y flipped, so y 0 is
        // the top.
        String vertexSource = "#version 460 core\n"
                + "layout(location=0)in vec2 p;layout(location=1)in vec2 t;layout(location=2)in vec4 c;"
                + "uniform vec2 screen;uniform int mode;out vec2 uv;out vec4 color;flat out int lane;"
                + "void main(){vec2 q=p;uv=t;color=c;lane=0;"
                + "if(mode==1){lane=gl_VertexID/6;int i=gl_VertexID%6;"
                + "vec2 a=vec2((i==1||i==2||i==4)?1:0,(i==2||i==4||i==5)?1:0);"
                + "q=vec2(132,110+lane*57)+a*vec2(384,46);uv=a;}"
                + "gl_Position=vec4(q.x/screen.x*2-1,1-q.y/screen.y*2,0,1);}";
        // Mode 0 tints by vertex colour and takes alpha from the atlas. Mode 1 reads column (uv.x
        // × historyWidth + head) mod historyWidth, so the left edge is the oldest column; with
        // head 250 of 600, uv.x 0.5 reads column 550. It keeps the maximum of three neighbouring
        // columns so that spikes survive when columns outnumber pixels, and fills from the bottom
        // up to value / limit. Lane 0 switches colour above 33.33 ms, and negative values stay
        // empty.
        String fragmentSource = "#version 460 core\n"
                + "in vec2 uv;in vec4 color;flat in int lane;"
                + "uniform sampler2D atlas;uniform int mode,head,historyWidth;out vec4 result;"
                + "void main(){if(mode==0){result=vec4(color.rgb,color.a*texture(atlas,uv).a);}"
                + "else{int x=(int(uv.x*float(historyWidth))+head)%historyWidth;"
                + "float v=texelFetch(atlas,ivec2(x,lane),0).r;"
                + "for(int j=1;j<3;j++)v=max(v,texelFetch(atlas,ivec2((x+j)%historyWidth,lane),0).r);"
                + "float lim=lane==5?3.0:lane==4?20.0:50.0;float y=1-uv.y;"
                + "vec3 c=lane==4?vec3(1,.74,.23):vec3(.16,.84,.94);if(lane==0&&v>33.33)c=vec3(1,.3,.3);"
                + "float a=v<0||y>min(v/lim,1.0)?0.0:1.0;result=vec4(c,a);}}";

        // The vertex shader is deleted if the fragment shader fails, so that failure leaves no
        // vertex shader object behind.
        int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader;
        try {
            fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException exception) {
            GL20.glDeleteShader(vertexShader);
            throw exception;
        }
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);
        // The shaders can be deleted after linking, since the program keeps what it needs.
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        // A link error throws with the log, which draw() or warmup() catches and turns into
        // disabled.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        }

        screenUniform = GL20.glGetUniformLocation(program, "screen");
        modeUniform = GL20.glGetUniformLocation(program, "mode");
        headUniform = GL20.glGetUniformLocation(program, "head");
        historyWidthUniform = GL20.glGetUniformLocation(program, "historyWidth");
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Stride 32 bytes = 8 floats: position at offset 0, uv at 8, and colour (4 floats) at 16.
        for (int attribute = 0; attribute < 3; attribute++) {
            GL20.glEnableVertexAttribArray(attribute);
            GL20.glVertexAttribPointer(attribute, attribute == 2 ? 4 : 2, GL11.GL_FLOAT,
                    false, 32, attribute * 8L);
        }

        // The atlas switches to linear filtering after texture() sets nearest. The history texture
        // keeps nearest filtering, and the shader reads it with texelFetch.
        atlasTexture = texture();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, ATLAS_WIDTH, ATLAS_HEIGHT,
                0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, glyphAtlasPixels);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        historyTexture = texture();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F,
                DEFAULT_HISTORY_WIDTH, 6, 0, GL11.GL_RED, GL11.GL_FLOAT,
                BufferUtils.createFloatBuffer(DEFAULT_HISTORY_WIDTH * 6));
    }

    /**
     * Assigns ASCII 32–126 to slots 0–94 in order, then any other code points found in
     * sectionLabels. Each glyph is drawn in white at baseline 16 inside its 16 × 24 cell, using
     * the preferred font when it can display the code point and the dialog font otherwise. The 32
     * × 10 grid has room for 320 slots.
     */
    private static void buildGlyphAtlas() {
        for (int code = 32; code < 127; code++) glyphIndex.put(code, glyphIndex.size());
        for (String label : sectionLabels) {
            label.codePoints().forEach(code -> glyphIndex.computeIfAbsent(code, key -> glyphIndex.size()));
        }
        BufferedImage image = new BufferedImage(ATLAS_WIDTH, ATLAS_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        Font terminal = new Font("Consolas", Font.PLAIN, 13);
        Font fallback = new Font(Font.DIALOG, Font.PLAIN, 13);
        graphics.setColor(Color.WHITE);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (var entry : glyphIndex.entrySet()) {
            int code = entry.getKey();
            int slot = entry.getValue();
            graphics.setFont(terminal.canDisplay(code) ? terminal : fallback);
            graphics.drawString(new String(Character.toChars(code)),
                    slot % 32 * GLYPH_CELL_WIDTH,
                    slot / 32 * GLYPH_CELL_HEIGHT + 16);
        }
        // A non-glyph alpha pixel lets all filled rectangles use the same textured pipeline.
        graphics.fillRect(ATLAS_WIDTH - 2, ATLAS_HEIGHT - 2, 2, 2);
        graphics.dispose();
        // Only coverage is kept: RGB is forced to white and alpha is taken from the rendered
        // pixel, so the vertex colour alone sets the hue.
        ByteBuffer pixels = BufferUtils.createByteBuffer(ATLAS_WIDTH * ATLAS_HEIGHT * 4);
        for (int y = 0; y < ATLAS_HEIGHT; y++) {
            for (int x = 0; x < ATLAS_WIDTH; x++) {
                int argb = image.getRGB(x, y);
                pixels.put((byte) 0xff).put((byte) 0xff).put((byte) 0xff).put((byte) (argb >>> 24));
            }
        }
        pixels.flip();
        glyphAtlasPixels = pixels;
    }

    /**
     * Creates a nearest-filtered, edge-clamped texture and leaves it bound, so the caller's next
     * glTexImage2D fills it.
     */
    private static int texture() {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    /**
     * The source goes through GraphicsCapabilities.shader before compiling, and a failed compile
     * throws with the info log.
     */
    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, GraphicsCapabilities.shader(source));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private DiagnosticOverlay() {}
}
