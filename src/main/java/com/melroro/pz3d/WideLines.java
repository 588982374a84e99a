package com.melroro.pz3d;

import java.util.List;

/** Expands line segments into quads made of two triangles. */
final class WideLines {
	static float[] vertices(List<Float> input) {
		// Each segment is two endpoints of 9 floats each.
		if(input.size() % 18 != 0) throw new IllegalArgumentException("Incomplete effect line");
		// Each segment becomes 6 vertices of 10 floats.
		float[] result = new float[input.size() / 18 * 60];
		int out = 0;
		// These tables form the triangles (0-,1+,0+) and (1+,1-,0+). Each vertex takes an endpoint
		// and a side sign. The side is taken along own to other endpoint, so 1+ lies beside 0-.
		int[] endpoint = {0, 1, 0, 1, 1, 0};
		int[] side = {-1, 1, 1, 1, -1, 1};
		for(int base = 0; base < input.size(); base += 18) {
			for(int vertex = 0; vertex < 6; ++vertex) {
				int current = base + endpoint[vertex] * 9;
				int other = base + (1 - endpoint[vertex]) * 9;
				// The layout is own position, then the other endpoint's position, then own floats
				// 6..8, then the side.
				for(int component = 0; component < 3; ++component)
					result[out++] = input.get(current + component);
				for(int component = 0; component < 3; ++component)
					result[out++] = input.get(other + component);
				for(int component = 6; component < 9; ++component)
					result[out++] = input.get(current + component);
				result[out++] = side[vertex];
			}
		}
		return result;
	}

	private WideLines() {}
}
