package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Roof panel reconstruction from roof tiles and ceiling cells. */
final class RoofReconstruction {

    /**
     * @param x dense x.
     * @param y dense y.
     * @param z dense z.
     */
    record Cell(int x, int y, int z) {

        /**
         * @param dx x offset.
         * @param dy y offset.
         * @return offset cell.
         */
        Cell next(int dx, int dy) {
            return new Cell(x + dx, y + dy, z);
        }
    }

    /**
     * @param plane top plane.
     * @param building source building.
     * @param covered whether the original cell was covered.
     * @param deck whether the panel is a deck.
     */
    record Panel(Roofs.Plane plane, long building, boolean covered, boolean deck) {

        Panel(Roofs.Plane plane, long building, boolean covered) {
            this(plane, building, covered, false);
        }
    }

    /**
     * @param roof extracted roof objects.
     * @param ceilings extracted ceiling fallback cells.
     * @return solved roof panels.
     */
    static Map<Cell, Panel> solve(List<Roofs.Tile> roof, List<Roofs.Ceiling> ceilings) {
        // A later ceiling at the same cell replaces the earlier panel but keeps its position in
        // the insertion order.
        var panels = new LinkedHashMap<Cell, Panel>();
        for (var ceiling : ceilings) {
            panels.put(
                    new Cell(ceiling.x(), ceiling.y(), ceiling.z()),
                    new Panel(new Roofs.Plane(0F, 0F, 0F), ceiling.building(), true));
        }
        for (var cell : roof) {
            // Only axis 0 tiles affect panels here; other tiles never add or remove one.
            if (cell.axis() != 0) {
                continue;
            }
            var key = new Cell(cell.x(), cell.y(), cell.z());
            if (cell.deck()) {
                // A deck tile removes the ceiling panel at its cell; non-deck tiles leave the
                // panel in place.
                panels.remove(key);
            }
        }
        return panels;
    }

    /**
     * @param roof extracted roof objects.
     * @param ceilings extracted ceiling fallback cells.
     * @param offsetX mesh origin x.
     * @param offsetY mesh origin y.
     * @param worldScale vertical origin offset.
     * @return complete roof mesh.
     */
    static Roofs.Mesh build(
            List<Roofs.Tile> roof,
            List<Roofs.Ceiling> ceilings,
            float offsetX,
            float offsetY,
            float worldScale) {
        var prepared = prepare(roof, ceilings);
        return emit(prepared, prepared.panels().keySet(), offsetX, offsetY, worldScale);
    }

    /**
     * Prepare one roof-reconstruction input snapshot.
     *
     * @param roof extracted roof objects.
     * @param ceilings extracted ceiling fallback cells.
     * @return prepared reconstruction snapshot.
     */
    static Prepared prepare(List<Roofs.Tile> roof, List<Roofs.Ceiling> ceilings) {
        // Replaced cells stay in the panel map, so they still suppress neighbouring walls, but
        // emit draws nothing for them.
        var replaced = new HashSet<Cell>();
        for (var tile : roof) {
            if (tile.replaced() && tile.axis() == 0) {
                replaced.add(new Cell(tile.x(), tile.y(), tile.z()));
            }
        }
        return new Prepared(solve(roof, ceilings), replaced);
    }

    /**
     * @param prepared prepared roof input.
     * @param requested requested source cells for this mesh.
     * @param offsetX mesh origin x.
     * @param offsetY mesh origin y.
     * @param worldScale vertical origin offset.
     * @return mesh covering the requested cells that are not replaced.
     */
    static Roofs.Mesh emit(
            Prepared prepared,
            Collection<Cell> requested,
            float offsetX,
            float offsetY,
            float worldScale) {
        var out = new Roofs.Floats();
        var panels = new ArrayList<Cell>();
        for (var panel : requested) {
            if (!prepared.replaced().contains(panel)) {
                panels.add(panel);
            }
        }
        // Sorting by z, then y, then x puts each row's cells next to each other so runs can merge.
        panels.sort(Comparator.comparingInt(Cell::z)
                .thenComparingInt(Cell::y)
                .thenComparingInt(Cell::x));
        int start = 0;
        while (start < panels.size()) {
            var first = panels.get(start++);
            int end = first.x + 1;
            // The strip grows while the next cell is in the same row and directly follows. For
            // example, x = 2, 3, 4 become one top quad and one bottom quad spanning x = 2 to 5.
            while (start < panels.size() && panels.get(start).z == first.z
                    && panels.get(start).y == first.y && panels.get(start).x == end) {
                end++;
                start++;
            }
            var top = first.z * 2.44949F;
            Roofs.face(
                    out,
                    new float[][]{
                            {first.x, first.y, top},
                            {end, first.y, top},
                            {end, first.y + 1, top},
                            {first.x, first.y + 1, top}},
                    offsetX,
                    offsetY,
                    worldScale,
                    0.48F,
                    0.46F,
                    0.42F);
            var bottom = top - 0.12F;
            // The bottom corners run in reverse order, so its normal points down while the top's
            // points up.
            Roofs.face(
                    out,
                    new float[][]{
                            {first.x, first.y + 1, bottom},
                            {end, first.y + 1, bottom},
                            {end, first.y, bottom},
                            {first.x, first.y, bottom}},
                    offsetX,
                    offsetY,
                    worldScale,
                    0.48F,
                    0.46F,
                    0.42F);
        }
        for (var panel : panels) {
            var top = panel.z * 2.44949F;
            var bottom = top - 0.12F;
            var corners = new float[][]{
                    {panel.x, panel.y, top},
                    {panel.x + 1, panel.y, top},
                    {panel.x + 1, panel.y + 1, top},
                    {panel.x, panel.y + 1, top}};
            // Edge i runs from corner i to corner i+1. nx and ny give the neighbour across each
            // edge: -y, +x, +y, -x.
            int[] nx = {0, 1, 0, -1}, ny = {-1, 0, 1, 0};
            for (int edge = 0; edge < 4; edge++) {
                // A wall is drawn only where the same-z neighbour is missing from all panels, not
                // just the requested ones, so chunk borders get no inner walls.
                if (prepared.panels().containsKey(panel.next(nx[edge], ny[edge]))) {
                    continue;
                }
                var a = corners[edge];
                var b = corners[(edge + 1) % 4];
                Roofs.face(
                        out,
                        new float[][]{b, a, {a[0], a[1], bottom}, {b[0], b[1], bottom}},
                        offsetX,
                        offsetY,
                        worldScale,
                        0.35F,
                        0.33F,
                        0.30F);
            }
        }
        // The ceiling count is the number of drawn cells, not the number of merged strips.
        return new Roofs.Mesh(out.array(), 0, panels.size());
    }

    /**
     * @param panels solved roof panels.
     * @param replaced tile replacement marks.
     */
    record Prepared(Map<Cell, Panel> panels, Set<Cell> replaced) {

        /**
         * @param panel source panel.
         * @param other previous prepared input.
         * @return whether solver outputs equal through the immediate neighbourhood.
         */
        boolean same(Cell panel, Prepared other) {
            // Neighbours matter because emit draws a wall wherever a neighbour has no panel. Their
            // replaced marks do not matter, since walls ignore them.
            if (Objects.equals(panels.get(panel), other.panels.get(panel))
                    && replaced.contains(panel) == other.replaced.contains(panel)) {
                return List.of(
                                panel.next(1, 0),
                                panel.next(-1, 0),
                                panel.next(0, 1),
                                panel.next(0, -1))
                        .stream()
                        .allMatch(cell -> Objects.equals(panels.get(cell), other.panels.get(cell)));
            }
            return false;
        }
    }

    private RoofReconstruction() {}
}
