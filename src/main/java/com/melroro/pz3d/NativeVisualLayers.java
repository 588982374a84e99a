/*
 * Answers two sprite questions for fireplaces: whether a sprite is one of the three fire animation
 * sprites, and whether an overlay sprite belongs with a fireplace object's base sprite.
 */
package com.melroro.pz3d;

import zombie.iso.IsoObject;
import zombie.iso.objects.IsoFireplace;
import zombie.iso.sprite.IsoSprite;

// Sprite relationships between fireplace base sprites and their overlay sprites.
final class NativeVisualLayers {
	/**
	 * A null sprite gives false; names are compared exactly.
	 */
	static boolean fireAnimation(IsoSprite sprite) {
		if (sprite == null)
			return false;
		String name = sprite.getName();
		return "Fire01".equals(name) || "Fire02".equals(name) || "Fire03".equals(name);
	}

	/**
	 * False for non-fireplace objects and missing sprites or names; otherwise true only for the
	 * overlay names listed under that base sprite, where crafted_02_42 accepts two.
	 */
	static boolean baseOverlay(IsoObject object, IsoSprite overlay) {
		if (!(object instanceof IsoFireplace) || object.getSprite() == null || overlay == null)
			return false;
		String hole = object.getSprite().getName();
		String firewood = overlay.getName();
		if (hole == null || firewood == null)
			return false;
		return switch (hole) {
			case "camping_03_16" -> firewood.equals("camping_03_17");
			case "camping_03_19" -> firewood.equals("camping_03_21");
			case "crafted_01_26" -> firewood.equals("crafted_01_27");
			case "crafted_01_30" -> firewood.equals("crafted_01_31");
			case "crafted_02_42" -> firewood.equals("crafted_02_43") || firewood.equals("crafted_02_44");
			case "crafted_05_6" -> firewood.equals("crafted_05_14");
			case "crafted_05_7" -> firewood.equals("crafted_05_15");
			case "appliances_cooking_01_16" -> firewood.equals("appliances_cooking_01_on_16");
			case "appliances_cooking_01_17" -> firewood.equals("appliances_cooking_01_on_17");
			default -> false;
		};
	}

	private NativeVisualLayers() {}
}
