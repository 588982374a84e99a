/*
 * Holds outline colours for native character drawing in two identity maps: characters, filled from
 * the game's highlight just before it is reset, and combat, rebuilt for the first local player's
 * targets. character resolves an object's colour in order: character-mode placement targets, then
 * combat outlines, then captured highlights. begin clears only the captured highlights, and combat
 * is cleared on each combatUpdated. capture unpacks the game's packed highlight colour.
 */
package com.melroro.pz3d;

import java.util.IdentityHashMap;
import java.util.Map;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.Core;
import zombie.core.textures.ColorInfo;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoReticle;
import zombie.iso.sprite.IsoReticleMode;
import zombie.network.fields.hit.HitInfo;
import zombie.util.list.PZArrayList;

/** Outline colours for native character drawing. */
public record NativeOutline(float red, float green, float blue, float alpha) {
	/**
	 * Identity maps key each object by reference, not equals.
	 */
	private static final Map<IsoObject, NativeOutline> characters =
		new IdentityHashMap<>();
	private static final Map<IsoObject, NativeOutline> combat =
		new IdentityHashMap<>();
	static final NativeOutline CAMERA_TARGET =
		new NativeOutline(1f, 0.12f, 0.08f, 1f);

	static void begin() {
		characters.clear();
	}

	/** Captures the outline before the object's highlight is reset. */
	public static void beforeReset(IsoObject object, int p) {
		NativeOutline outline = capture(object, p);
		// An object that had a highlight takes the placement colour and style alpha when placement
		// is active and either in character mode or targeting this object.
		if (outline != null && CursorPlacement.active() &&
				(CursorPlacement.mode() == CursorPlacement.Mode.CHARACTER ||
					CursorPlacement.targets().contains(object))) {
			PlacementTool.Color color = CursorPlacement.color();
			outline = new NativeOutline(color.r(), color.g(), color.b(),
				CursorPlacement.config().style().objectAlpha());
		}
		// A null outline removes any earlier entry, so objects that lost their highlight stop
		// being drawn outlined.
		if (outline != null)
			characters.put(object, outline);
		else
			characters.remove(object);
	}

	static NativeOutline character(IsoObject object) {
		// Character-mode placement targets get the placement colour even with no captured
		// highlight.
		if (CursorPlacement.active() &&
				CursorPlacement.mode() == CursorPlacement.Mode.CHARACTER &&
				CursorPlacement.targets().contains(object)) {
			PlacementTool.Color color = CursorPlacement.color();
			return new NativeOutline(color.r(), color.g(), color.b(),
				CursorPlacement.config().style().objectAlpha());
		}
		NativeOutline combatOutline = combat.get(object);
		return combatOutline != null ? combatOutline : characters.get(object);
	}

	/** Rebuilds outlines for the first local player's current combat targets. */
	public static void combatUpdated() {
		// Cleared first so every early return leaves no combat outlines.
		combat.clear();
		IsoPlayer player = IsoPlayer.players[0];
		if (!Main.nativeControls() || player == null ||
				!player.isLocalPlayer() || player.isNpc() ||
				!player.isAiming() ||
				!player.isWeaponReady())
			return;
		InventoryItem item = player.getPrimaryHandItem();
		boolean ranged = item instanceof HandWeapon weapon && weapon.isRanged();
		// Ranged targets are outlined only while the reticle is in RETICLE mode, in the opaque
		// bad-highlight colour; melee targets reuse their own highlight and are skipped without
		// one.
		if (ranged) {
			IsoReticle reticle = IsoReticle.getInstance(player.getIndex());
			if (reticle == null || reticle.getTargetReticleMode() != IsoReticleMode.RETICLE)
				return;
		}
		ColorInfo color = Core.getInstance().getBadHighlitedColor();
		PZArrayList<HitInfo> hits = player.getHitInfoList();
		for (int i = 0; i < hits.size(); ++i) {
			var object = hits.get(i).getObject();
			if (object instanceof IsoZombie) {
				NativeOutline outline = ranged
					? new NativeOutline(color.r, color.g, color.b, 1f)
					: capture(object, player.getPlayerNum());
				if (outline != null)
					combat.put(object, outline);
			}
		}
	}

	static NativeOutline capture(IsoObject object, int p) {
		// Null when the object has no highlight for player index p.
		if (!object.isOutlineHighlight(p))
			return null;
		// Example: 0x80FF4000 gives red 0, green 64/255≈0.251, blue 1.0 and alpha 128/255≈0.502.
		int packed = object.getOutlineHighlightCol(p);
		// Packed bytes from the low end: red, green, blue, alpha.
		return new NativeOutline((packed & 0xff) / 255f,
			((packed >>> 8) & 0xff) / 255f,
			((packed >>> 16) & 0xff) / 255f,
			((packed >>> 24) & 0xff) / 255f);
	}
}
