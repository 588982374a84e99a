/*
 * Picks a wall texture sample for one side of a square by scanning the wall faces around a room or
 * a building and ranking them. reverse and front find the square across the wall and both rooms,
 * then findSample walks the perimeter of room definition rectangles, skipping windows, doors,
 * hoppables and transparent walls. Results go into a per-instance cache keyed by scope, level,
 * side and scope kind, and the visited-square set is reused between scans; clear resets both.
 */
package com.melroro.pz3d;

import gnu.trove.set.hash.TLongHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;

final class WallMaterials {
	@FunctionalInterface
	interface Squares {
		IsoGridSquare getGridSquare(int x, int y, int z);
	}

	/**
	 * north records the side of the wall the texture was taken from.
	 */
	record Sample(Texture texture, boolean north) {}

	/**
	 * The last flag is true when owner is a building rather than a room.
	 */
	private record Key(Object owner, int z, boolean north, boolean exterior) {}
	private record Cached(Sample sample, long expires) {}

	private final Map<Key, Cached> sampleCache = new HashMap<>();
	/**
	 * Cleared before each scan; clear swaps in a new set to drop its grown capacity.
	 */
	private TLongHashSet visitedKeys = new TLongHashSet();

	void clear() {
		sampleCache.clear();
		visitedKeys = new TLongHashSet();
	}

	Sample reverse(IsoGridSquare square, boolean north, IsoObject rejected) {
		var cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
		if (cell == null) return null;
		NativeCaptureReads.conservative();
		return reverse(square, north, rejected, cell::getGridSquare);
	}

	/**
	 * Takes a square lookup so it can run against any square source, not only the live cell.
	 */
	Sample reverse(IsoGridSquare square, boolean north, IsoObject rejected, Squares squares) {
		return findSample(square, north, rejected, squares, true);
	}

	/** Samples the wall material from the square's own room or building. */
	Sample front(IsoGridSquare square, boolean north, IsoObject rejected) {
		var cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
		return cell == null ? null : findSample(square, north, rejected, cell::getGridSquare, false);
	}

	private Sample findSample(IsoGridSquare square, boolean north, IsoObject rejected,
			Squares squares, boolean preferInteriorSource) {
		// The square across the wall is one step north for a north wall and one step west
		// otherwise; for square (10, 20) and a west wall it is (9, 20).
		var beyond = squares.getGridSquare(square.x - (north ? 0 : 1),
				square.y - (north ? 1 : 0), square.z);
		var room = square.getRoom();
		var beyondRoom = beyond == null ? null : beyond.getRoom();
		// Both sides in the same room, including both outdoors, gives no boundary to source from,
		// so the rejected object's own texture is used.
		if (room == beyondRoom) return sample(rejected, north);
		// reverse scans the room beyond the wall and front the square's own room; when that side
		// has no room, the scan covers the other side's whole building.
		var scope = preferInteriorSource ? beyondRoom : room;
		var other = preferInteriorSource ? room : beyondRoom;
		boolean inside = scope == null;
		var sourceScope = inside ? (other == null ? null : other.getBuilding()) : scope;
		if (sourceScope == null) return null;
		// A building scan needs a building definition and a room scan a room definition; without
		// one the result is null and nothing is cached.
		if ((!inside || other.getBuilding().getDef() != null)
				&& (inside || scope.getRoomDef() != null)) {
			// Results are cached per scope, level and side for five seconds.
			var cacheKey = new Key(sourceScope, square.z, north, inside);
			long now = System.nanoTime();
			var cached = sampleCache.get(cacheKey);
			// A cached null sample is returned too, so a failed scan is not repeated until the
			// entry expires.
			if (cached != null && cached.expires > now) return cached.sample;
			// Rank candidates while scanning without allocating a candidate list.
			var best = -1;
			var bestSample = (Sample) null;
			var definitions = inside ? other.getBuilding().getDef().getRooms()
					: List.of(scope.getRoomDef());
			// Rectangles can share edges, so the set skips squares already checked in this scan.
			visitedKeys.clear();
			scan:
			for (var definition : definitions) {
				if (definition == null) continue;
				for (var rect : definition.getRects()) {
					for (int axis = 0; axis < 2; axis++) {
						for (int end = 0; end < 2; end++) {
							// axis 0 walks the top and bottom edges along x, axis 1 the left and
							// right edges along y; the loop includes stop, so a rect at x 4 with w
							// 3 visits x 4 to 7.
							int start = axis == 0 ? rect.x : rect.y;
							int stop = start + (axis == 0 ? rect.w : rect.h);
							for (int position = start; position <= stop; position++) {
								int cellX = axis == 0 ? position : rect.x + end * rect.w;
								int cellY = axis == 0 ? rect.y + end * rect.h : position;
								int level = definition.getZ();
								// Packs x into bits 27 and up, y into bits 6 to 26 and level plus
								// 32 into the low six bits, so distinct squares get distinct keys
								// while level stays between -32 and 31.
								long key = ((long) (cellX & 0x1fffff) << 27)
										| ((long) (cellY & 0x1fffff) << 6) | (level + 32L);
								if (!visitedKeys.add(key)) continue;
								var interior = squares.getGridSquare(cellX, cellY, level);
								if (interior == null) continue;
								// Each perimeter square is checked for a north and a west wall.
								for (int side = 0; side < 2; side++) {
									boolean sideNorth = side == 0;
									var outside = squares.getGridSquare(cellX - (sideNorth ? 0 : 1),
											cellY - (sideNorth ? 1 : 0), level);
									// For a building scan the square itself must be outside any
									// room with a room of the same building across the wall; for a
									// room scan the square must belong to that room.
									boolean shell = inside ? interior.getRoom() == null
											&& outside != null && outside.getRoom() != null
											&& outside.getRoom().getBuilding() == other.getBuilding()
											: interior.getRoom() == scope;
									if (!shell) continue;
									var wall = structural(interior, sideNorth);
									var candidate = sample(wall, sideNorth);
									if (candidate == null || WorldMirror.roofWall(wall)) continue;
									var properties = wall.getProperties();
									// Walls flagged as windows, door walls, hoppable or
									// transparent on that side are skipped, so only walls without
									// these flags are sampled.
									if (properties.has(sideNorth ? IsoFlagType.WindowN : IsoFlagType.WindowW)
											|| properties.has(sideNorth ? IsoFlagType.DoorWallN
													: IsoFlagType.DoorWallW)
											|| properties.has(sideNorth ? IsoFlagType.HoppableN
													: IsoFlagType.HoppableW)
											|| properties.has(sideNorth ? IsoFlagType.transparentN
													: IsoFlagType.transparentW)) continue;
									// Same level weighs most, then the same orientation.
									int rank = (level == square.z ? 4 : 0)
											+ (sideNorth == north ? 2 : 0);
									// Only a strictly higher rank replaces the best, so the first
									// candidate at each rank wins; rank 6, same level and same
									// side, ends the scan at once, and a same-level wall of the
									// other side (4) beats any wall on another level.
									if (rank > best) {
										best = rank;
										bestSample = candidate;
										if (rank == 6) break scan;
									}
								}
							}
						}
					}
				}
			}
			// Bound the cache; entries otherwise expire after five seconds.
			if (sampleCache.size() > 512) sampleCache.clear();
			sampleCache.put(cacheKey, new Cached(bestSample, now + 5_000_000_000L));
			return bestSample;
		} else return null;
	}

	/** Wall object on the given side; a cutaway-only object is the fallback. */
	static IsoObject structural(IsoGridSquare square, boolean north) {
		var objects = square.getObjects();
		IsoObject cut = null;
		for (int i = 0; i < objects.size(); i++) {
			var object = objects.get(i);
			var properties = object.getProperties();
			// Doors, windows, door thumpables and SE wall pieces are passed over; the first object
			// with a collide, wall or door-wall flag on the side wins at once, else the first
			// cut-flagged object is returned, or null.
			if (properties == null || object instanceof IsoDoor || object instanceof IsoWindow
					|| object instanceof IsoThumpable thumpable && thumpable.isDoor()
					|| object.isWallSE()) continue;
			if (properties.has(north ? IsoFlagType.collideN : IsoFlagType.collideW)
					|| properties.has(north ? IsoFlagType.WallN : IsoFlagType.WallW)
					|| properties.has(north ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW))
				return object;
			if (cut == null && properties.has(north ? IsoFlagType.cutN : IsoFlagType.cutW))
				cut = object;
		}
		return cut;
	}

	/**
	 * Always uses the sprite's north-facing frame texture and returns null until that texture is
	 * ready, so callers skip candidates still loading.
	 */
	static Sample sample(IsoObject object, boolean north) {
		var sprite = object == null || object.getSprite() == null ? null
				: object.getSprite().getTextureForCurrentFrame(IsoDirections.N);
		return sprite != null && sprite.isReady() ? new Sample(sprite, north) : null;
	}
}
