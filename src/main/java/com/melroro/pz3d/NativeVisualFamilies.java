/*
 * Builds a FurnitureSlot family for a vegetation object from the game's erosion definitions. It
 * scans each region's tree, bush, plant and generic nature categories, reads their private
 * definition lists and sprite tables by reflection, and uses the first definition that has an
 * entry for the object's sprite. Each sprite in that definition becomes its own single-cell layout
 * and member. It returns null when no definition matches, and throws IOException when reflection
 * fails or the family is empty or has more than 256 layouts.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import zombie.erosion.ErosionRegions;
import zombie.erosion.categories.ErosionCategory;
import zombie.erosion.categories.NatureBush;
import zombie.erosion.categories.NatureGeneric;
import zombie.erosion.categories.NaturePlants;
import zombie.erosion.categories.NatureTrees;
import zombie.erosion.obj.ErosionObj;
import zombie.erosion.obj.ErosionObjSprites;
import zombie.iso.IsoObject;

final class NativeVisualFamilies {
	static FurnitureSlot erosion(IsoObject object) throws IOException {
		String spriteName = object.getSprite().getName();
		for (ErosionRegions.Region region : ErosionRegions.regions) {
			for (ErosionCategory category : region.categories) {
				if (!(category instanceof NatureTrees) && !(category instanceof NatureBush)
					&& !(category instanceof NaturePlants) && !(category instanceof NatureGeneric))
					continue;
				try {
					Field objectsField = category.getClass().getDeclaredField("objs");
					objectsField.setAccessible(true);
					List<?> objects = (List<?>)objectsField.get(category);
					for (Object value : objects) {
						ErosionObj definition = (ErosionObj)value;
						if (definition.getEntry(spriteName) == null)
							continue;
						Field spritesField = ErosionObj.class.getDeclaredField("sprites");
						spritesField.setAccessible(true);
						ErosionObjSprites sprites = (ErosionObjSprites)spritesField.get(definition);
						Field reverseLookupField = ErosionObjSprites.class.getDeclaredField("revLookup");
						reverseLookupField.setAccessible(true);
						Map<?, ?> reverseLookup = (Map<?, ?>)reverseLookupField.get(sprites);
						TreeMap<String, FurnitureSlot.Layout> layouts = new TreeMap<>();
						HashMap<String, FurnitureSlot.Member> members = new HashMap<>();
						int index = 0;
						// Sorting the sprite names fixes the order of index, and so every layout
						// id is the same on each run.
						for (Object key : new TreeSet<>(reverseLookup.keySet())) {
							ErosionObjSprites.Entry entry = (ErosionObjSprites.Entry)reverseLookup.get((String)key);
							String role = entry.section() == 0 ? "base" : "attached";
							// For example, an entry with stage 2, section 0 and season 1 reached
							// at index 3 gets stage2_base_season1_3; any nonzero section is named
							// attached instead.
							String layoutId = "stage" + entry.stage() + "_" + role
								+ "_season" + entry.season() + "_" + index++;
							layouts.put(layoutId, new FurnitureSlot.Layout(layoutId, (String)key,
								List.of(new FurnitureSlot.Cell((String)key, 0, 0)), "*", role));
							members.put((String)key, new FurnitureSlot.Member(layoutId, 0, 0, 1));
						}
						if (layouts.isEmpty() || layouts.size() > 256)
							throw new IOException("Native vegetation family exceeds the authoring budget");
						// A name-based UUID of the category class and definition name, so the same
						// definition always yields the same id.
						String id = "visual/" + UUID.nameUUIDFromBytes((category.getClass().getName()
							+ ":" + definition.name).getBytes(StandardCharsets.UTF_8));
						return new FurnitureSlot(id, definition.name, Map.copyOf(layouts), Map.copyOf(members));
					}
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IOException("Native vegetation definitions unavailable: "
						+ category.getClass().getSimpleName(), e);
				}
			}
		}
		return null;
	}

	private NativeVisualFamilies() {}
}
