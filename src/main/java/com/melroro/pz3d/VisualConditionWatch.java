/*
 * Detects when a world object's conditional visuals need re-evaluating. Index gathers, for each
 * key made of a sprite name, "@" and a layer, the distinct condition terms of every binding that
 * has any, and records whether such a binding targets a layer other than base. capture uses the
 * index to snapshot an object into a watch holding its square, its base, overlay and attached
 * sprite names, its native state, the relevant terms and whether each term matched then. changed
 * later compares the live object against that snapshot.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

final class VisualConditionWatch {
	record Index(Map<String, List<VisualConditions.Term>> terms, boolean layers) {
		static Index of(Map<String, List<ModelCards.Bound>> bindings) {
			var matches = new HashMap<String, List<VisualConditions.Term>>();
			boolean nonBase = false;
			for (var entry : bindings.entrySet()) {
				var set = new LinkedHashSet<VisualConditions.Term>();
				for (var bound : entry.getValue()) {
					var when = bound.binding().when();
					if (when.terms().isEmpty())
						continue;
					set.addAll(when.terms());
					// Only bindings with terms reach this point, so unconditional bindings never
					// set the non-base flag.
					nonBase |= !bound.binding().layer().equals("base");
				}
				if (!set.isEmpty())
					matches.put(entry.getKey(), List.copyOf(set));
			}
			return new Index(Map.copyOf(matches), nonBase);
		}

		/**
		 * Returns null when the index has no terms, or when the object uses no indexed sprite and
		 * layers is false. With layers set, such an object still gets an empty watch so that a
		 * later sprite change can be noticed.
		 */
		VisualConditionWatch capture(IsoObject object) {
			if (terms.isEmpty())
				return null;
			if (!applies(object))
				return layers ? new VisualConditionWatch(object, List.of(), this) : null;
			var matches = new LinkedHashSet<VisualConditions.Term>();
			// Terms are gathered from the base, the overlay and every attached sprite,
			// deduplicated in first-seen order.
			collect(matches, object.getSprite(), "base");
			collect(matches, object.getOverlaySprite(), "overlay");
			var attached = object.getAttachedAnimSprite();
			if (attached != null)
				for (int index = 0; index < attached.size(); index++)
					collect(matches, attached.get(index).parentSprite, "attached");
			return matches.isEmpty() && !layers ? null : new VisualConditionWatch(object, matches, this);
		}

		/**
		 * True if any of the object's sprites has a key for its layer in terms; for example, an
		 * overlay sprite named x is looked up as x@overlay.
		 */
		boolean applies(IsoObject object) {
			if (has(object.getSprite(), "base") || has(object.getOverlaySprite(), "overlay"))
				return true;
			var attached = object.getAttachedAnimSprite();
			if (attached != null)
				for (int index = 0; index < attached.size(); index++)
					if (has(attached.get(index).parentSprite, "attached"))
						return true;
			return false;
		}

		private boolean has(IsoSprite sprite, String layer) {
			return sprite != null && sprite.getName() != null
					&& terms.containsKey(sprite.getName() + "@" + layer);
		}

		private void collect(Set<VisualConditions.Term> matches, IsoSprite sprite, String layer) {
			if (sprite == null || sprite.getName() == null)
				return;
			var layerTerms = terms.get(sprite.getName() + "@" + layer);
			if (layerTerms != null)
				matches.addAll(layerTerms);
		}
	}

	/**
	 * Shared empty arrays avoid an allocation for watches without attached sprites or terms.
	 */
	private static final String[] EMPTY_NAMES = new String[0];
	private static final VisualConditions.Term[] EMPTY_TERMS = new VisualConditions.Term[0];
	private static final boolean[] EMPTY_FLAGS = new boolean[0];

	final IsoObject object;
	private final IsoGridSquare square;
	private final String baseName;
	private final String overlayName;
	private final String nativeState;
	private final String[] attachedNames;
	private final VisualConditions.Term[] terms;
	/**
	 * The result of each term against the object at capture time, aligned by index with terms.
	 */
	private final boolean[] matched;
	private final Index index;

	VisualConditionWatch(IsoObject object, Collection<VisualConditions.Term> matches, Index index) {
		this.index = index;
		this.object = object;
		square = object.getSquare();
		baseName = spriteName(object.getSprite());
		overlayName = spriteName(object.getOverlaySprite());
		nativeState = NativeVisualState.of(object);
		var attached = object.getAttachedAnimSprite();
		attachedNames = attached == null || attached.isEmpty() ? EMPTY_NAMES : new String[attached.size()];
		for (int i = 0; i < attachedNames.length; i++)
			attachedNames[i] = spriteName(attached.get(i).parentSprite);
		terms = matches.isEmpty() ? EMPTY_TERMS : matches.toArray(VisualConditions.Term[]::new);
		matched = matches.isEmpty() ? EMPTY_FLAGS : new boolean[terms.length];
		for (int i = 0; i < matched.length; i++)
			matched[i] = terms[i].matches(object);
	}

	/**
	 * An unconditional watch reports a change only when the object is still on its captured
	 * square, its sprite names differ, and the new sprites now hit the index. A conditional watch
	 * reports any move, any removal from its square's object list, any sprite or native-state
	 * change, or any term whose result flipped, such as a state term that was true at capture and
	 * is false now.
	 */
	boolean changed() {
		if (!conditional()) {
			if (object.getSquare() != square)
				return false;
			if (spritesChanged() && index.applies(object))
				return true;
			return false;
		}
		// && binds tighter than ||, so the object-list check runs only when the captured square is
		// non-null.
		if (object.getSquare() != square || square != null && !square.getObjects().contains(object)
				|| !Objects.equals(baseName, spriteName(object.getSprite()))
				|| !Objects.equals(overlayName, spriteName(object.getOverlaySprite()))
				|| !nativeState.equals(NativeVisualState.of(object)))
			return true;
		var attached = object.getAttachedAnimSprite();
		if (attachedNames.length != (attached == null ? 0 : attached.size()))
			return true;
		for (int index = 0; index < attachedNames.length; index++)
			if (!Objects.equals(attachedNames[index], spriteName(attached.get(index).parentSprite)))
				return true;
		for (int index = 0; index < matched.length; index++)
			if (matched[index] != terms[index].matches(object))
				return true;
		return false;
	}

	/**
	 * The same sprite-name comparison as in changed, without the square and native-state checks.
	 */
	private boolean spritesChanged() {
		if (!Objects.equals(baseName, spriteName(object.getSprite()))
				|| !Objects.equals(overlayName, spriteName(object.getOverlaySprite())))
			return true;
		var attached = object.getAttachedAnimSprite();
		if (attachedNames.length != (attached == null ? 0 : attached.size()))
			return true;
		for (int index = 0; index < attachedNames.length; index++)
			if (!Objects.equals(attachedNames[index], spriteName(attached.get(index).parentSprite)))
				return true;
		return false;
	}

	boolean conditional() {
		return terms.length != 0;
	}

	private static String spriteName(IsoSprite sprite) {
		return sprite == null ? null : sprite.getName();
	}
}
