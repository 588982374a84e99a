package com.melroro.pz3d;

import java.util.Arrays;

/**
 	Distributes diagnostic groups of given heights into columns anchored to the right screen edge.
 */
final class DiagnosticColumns {
	record Placement(int x, int y, int column) {
	}

	/**
	 	Assigns a position and column to each group, tallest first, into the first column it fits.
	 	Each column is centered vertically.
	 	@param originX right edge of the first column
	 	@param maxHeight total group height available in one column
	 	@param itemWidth fixed group width
	 	@param margin spacing between columns and from the right edge
	 	@param values height of every group
	 	@return one placement per input group
	 */
	static Placement[] layout(int originX, int maxHeight, int itemWidth, int margin, int[] values) {
		Integer[] order = new Integer[values.length];
		for (int index = 0; index < order.length; index++) order[index] = index;
		// Equal-height groups keep their display order.
		Arrays.sort(order, (a, b) -> Integer.compare(values[b], values[a]));
		// There is at most one column per group, so values.length bounds the column count.
		int[] columnFill = new int[values.length];
		int[] columnOf = new int[values.length];
		int columns = 0;
		for (int index : order) {
			int column = 0;
			while (column < columns && columnFill[column] + values[index] > maxHeight) column++;
			if (column == columns) columns++;
			columnOf[index] = column;
			columnFill[column] += values[index];
		}
		Placement[] placements = new Placement[values.length];
		int[] columnOffset = new int[columns];
		for (int index = 0; index < values.length; index++) {
			int column = columnOf[index];
			// Example: maxHeight 100 and heights 60, 50, 30 give column 0 a fill of 90 (top 5) and
			// column 1 a fill of 50 (top 25). Within a column, groups stack in input order.
			placements[index] = new Placement(originX - margin - itemWidth - column * (itemWidth + margin), Math.floorDiv(maxHeight - columnFill[column], 2) + columnOffset[column], column);
			columnOffset[column] += values[index];
		}
		return placements;
	}
}
