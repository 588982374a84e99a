/*
 * Builds a BuildingStyle for a named sprite from the sprite manager. It returns null when the name
 * is unknown or when none of its flags, roof checks or type-name prefixes mark it as structural.
 * The sprite's texture yields a ground material and north and west wall surfaces, and a roof wall
 * or trim replaces one of those surfaces with a gable surface. Opening codes are 2 for windows, 1
 * for door walls or doors and 0 otherwise, and a side with an opening also counts as a wall.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

/** Captures the reduced appearance of a structural sprite. */
record BuildingStyle(Texture texture, Ground.Material material, WallSurface northSurface,
		WallSurface westSurface,
		boolean floor, boolean wallN, boolean wallW, int openingN, int openingW,
		boolean low, boolean window, boolean door,
		boolean north, IsoObjectType type, boolean roof, boolean gable,
		Roofs.Plane plane) {

	static BuildingStyle capture(String name) {
		var sprite = (IsoSprite) IsoSpriteManager.instance.namedMap.get(name);
		if (sprite == null) return null;
		// A temporary IsoObject carries the sprite so that the WorldMirror checks, which take an
		// object, can run.
		var object = new IsoObject();
		object.setSprite(sprite);
		var properties = sprite.getProperties();
		var source = sprite.getType();
		boolean structural = sprite.solidfloor || properties.has(IsoFlagType.solidfloor)
				|| properties.has(IsoFlagType.collideN) || properties.has(IsoFlagType.collideW)
				|| properties.has(IsoFlagType.WindowN) || properties.has(IsoFlagType.WindowW)
				|| properties.has(IsoFlagType.DoorWallN) || properties.has(IsoFlagType.DoorWallW)
				|| WorldMirror.roofSurface(object) || WorldMirror.roofWall(object)
				|| source.name().startsWith("stairs") || source.name().startsWith("window")
				|| source.name().startsWith("door");
		if (!structural) return null;

		var texture = WorldMirror.texture(object);
		Ground.Material material = null;
		WallSurface northSurface = null;
		WallSurface westSurface = null;
		if (texture != null) {
			// The material is taken from a one-tile ground set at the origin and looked up by the
			// same texture.
			material = Ground.materials(List.of(new Ground.Tile(0, 0, 0, texture, false)),
					List.of(), List.of()).get(texture);
			northSurface = WallSurface.fitted(texture, true);
			westSurface = WallSurface.fitted(texture, false);
		}
		boolean window = source == IsoObjectType.windowFN
				|| source == IsoObjectType.windowFW;
		boolean door = source == IsoObjectType.doorN
				|| source == IsoObjectType.doorW;
		int openingN = properties.has(IsoFlagType.WindowN) ? 2
				: properties.has(IsoFlagType.DoorWallN) || properties.has(IsoFlagType.doorN) ? 1 : 0;
		int openingW = properties.has(IsoFlagType.WindowW) ? 2
				: properties.has(IsoFlagType.DoorWallW) || properties.has(IsoFlagType.doorW) ? 1 : 0;
		boolean gable = WorldMirror.roofWall(object) || WorldMirror.roofTrim(object);
		boolean roof = WorldMirror.roofSurface(object);
		// Selects the north side for WallN flags and north windows or doors, and the west side
		// otherwise, which decides which surface a gable replaces.
		boolean horizontal = properties.has(IsoFlagType.WallN)
				|| source == IsoObjectType.windowFN || source == IsoObjectType.doorN;
		if (gable && texture != null) {
			if (horizontal) northSurface = WallSurface.gable(texture, true);
			else westSurface = WallSurface.gable(texture, false);
		}
		// floor excludes roof surfaces, low comes from either hoppable flag, and the plane is
		// always left null here.
		return new BuildingStyle(
				texture,
				material,
				northSurface,
				westSurface,
				!roof && (sprite.solidfloor || properties.has(IsoFlagType.solidfloor)),
				properties.has(IsoFlagType.collideN) || openingN > 0,
				properties.has(IsoFlagType.collideW) || openingW > 0,
				openingN,
				openingW,
				properties.has(IsoFlagType.HoppableN) || properties.has(IsoFlagType.HoppableW),
				window,
				door,
				horizontal,
				source,
				roof,
				gable,
				null);
	}
}
