/*
 * Parses a JSON object of property paths and expected values into terms, then tests game objects
 * against every term. A plain path is read through a public instance getter or field found by
 * reflection and cached per class and path. A path starting with "modData." walks nested Kahlua
 * tables from the object's mod data instead. A term fails instead of throwing when the object is
 * null, a value is missing or the accessor throws; VM errors still propagate. Numbers compare by
 * double value, and enums and characters compare as strings.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.vm.KahluaTable;

import zombie.iso.IsoObject;

/**
 * Terms are kept in sorted path order; an empty list matches every object.
 */
record VisualConditions(List<Term> terms) {
	private interface Reader {
		/** Value read from the object, or the absence marker. */
		Object read(IsoObject object) throws Throwable;
	}

	/**
	 * keys is empty for a plain property path and holds the split modData keys otherwise; expected
	 * is a String, Boolean or finite Number as read accepts them.
	 */
	record Term(String path, Object expected, List<String> keys) {
		boolean matches(IsoObject object) {
			if (object == null) return false;
			Object observed;
			try {
				if (!keys.isEmpty()) {
					// ABSENT is not a KahluaTable, so an object without mod data fails at the
					// first key.
					observed = object.hasModData() ? object.getModData() : ABSENT;
					for (String key : keys) {
						// A non-table value at any level before the last key ends the walk with no
						// match.
						if (!(observed instanceof KahluaTable table)) return false;
						observed = table.rawget(key);
					}
				} else {
					var type = object.getClass();
					// A plain get leaves the map unchanged on hits; computeIfAbsent resolves the
					// accessor once per class and path, including UNAVAILABLE for paths with no
					// accessor.
					Reader reader = readers.get(type).get(path);
					if (reader == null) reader = readers.get(type).computeIfAbsent(path,
							name -> accessor(object.getClass(), name));
					observed = reader.read(object);
				}
			} catch (VirtualMachineError | ThreadDeath e) {
				// VM errors and ThreadDeath are rethrown so that only ordinary failures turn into
				// a non-match.
				throw e;
			} catch (Throwable _) {
				return false;
			}
			// Numbers compare as doubles, so an observed Integer 3 matches an expected 3.0, while
			// NaN and infinities never match.
			if (observed instanceof Number number && expected instanceof Number expectedNumber) {
				return Double.isFinite(number.doubleValue())
						&& number.doubleValue() == expectedNumber.doubleValue();
			}
			// Enums compare by name and chars as one-character strings, so an expected "NORTH" or
			// "a" can match them.
			if (observed instanceof Enum<?> value) observed = value.name();
			if (observed instanceof Character value) observed = value.toString();
			return expected.equals(observed);
		}
	}

	static final VisualConditions NONE = new VisualConditions(List.of());
	/**
	 * Marker for a value the object cannot supply; it equals only itself, so it never matches an
	 * expected value.
	 */
	private static final Object ABSENT = new Object();
	private static final Reader UNAVAILABLE = _ -> ABSENT;
	/**
	 * Per-class map from path to Reader; the concurrent map lets computeIfAbsent run from several
	 * threads.
	 */
	private static final ClassValue<Map<String, Reader>> readers =
			new ClassValue<>() {
				@Override
				protected Map<String, Reader> computeValue(Class<?> type) {
					return new ConcurrentHashMap<>();
				}
			};

	/**
	 * Rejects the whole set with an IOException on the first bad path or value in the object
	 * CardJson.object returns.
	 */
	static VisualConditions read(Object value) throws IOException {
		var terms = CardJson.object(value);
		if (terms.size() > 32) throw new IOException("At most 32 visual conditions per binding");
		var accepted = new ArrayList<Term>();
		// Sorted paths give a stable term order.
		for (String path : new TreeSet<>(terms.keySet())) {
			if (path.length() > 256) throw new IOException("Condition path exceeds 256 characters");
			// substring(8) drops the "modData." prefix, so modData.a\.b.c yields the keys a.b and
			// c.
			List<String> keys = path.startsWith("modData.")
					? modKeys(path.substring(8)) : List.of();
			// A plain path must be a single Java identifier; "class" is refused because accessor
			// would otherwise find getClass.
			if (keys.isEmpty() && (!identifier(path) || path.equals("class")))
				throw new IOException("Invalid condition property: " + path);
			Object expected = terms.get(path);
			// Accepts strings up to 1024 characters, booleans and finite numbers; null, arrays and
			// nested objects are rejected.
			if (!(expected instanceof String || expected instanceof Boolean
					|| expected instanceof Number)
					|| expected instanceof String text && text.length() > 1024
					|| expected instanceof Number number && !Double.isFinite(number.doubleValue()))
				throw new IOException("Condition value must be a string, boolean or finite number: " + path);
			accepted.add(new Term(path, expected, keys));
		}
		return accepted.isEmpty() ? NONE : new VisualConditions(List.copyOf(accepted));
	}

	/**
	 * Checks identifier rules by code point, so "x1" passes while "1x", "a.b" and the empty string
	 * fail.
	 */
	private static boolean identifier(String value) {
		return !value.isEmpty() && Character.isJavaIdentifierStart(value.codePointAt(0))
				&& value.codePoints().allMatch(Character::isJavaIdentifierPart);
	}

	private static List<String> modKeys(String value) throws IOException {
		var keys = new ArrayList<String>();
		var key = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (Character.isISOControl(ch)) throw new IOException("Control character in modData path");
			if (ch == '\\') {
				// A trailing backslash, or one before any character other than a dot or backslash,
				// is an error.
				if (++i >= value.length() || (value.charAt(i) != '.' && value.charAt(i) != '\\'))
					throw new IOException("Escape only dots and backslashes in modData keys");
				key.append(value.charAt(i));
			} else if (ch == '.') {
				if (key.isEmpty()) throw new IOException("Empty modData key");
				keys.add(key.toString());
				key.setLength(0);
			} else key.append(ch);
		}
		// keys holds only the keys finished before the last one, so at most seven may precede it,
		// giving 1 to 8 keys; an empty remainder, as from a trailing dot, fails.
		if (key.isEmpty() || keys.size() >= 8) throw new IOException("Expected 1-8 nonempty modData keys");
		keys.add(key.toString());
		return List.copyOf(keys);
	}

	/**
	 * Tries public zero-argument methods with the prefixes below in order, then a public instance
	 * field named exactly by the path. For path "open" the methods tried are isOpen, IsOpen,
	 * getOpen, GetOpen, hasOpen and HasOpen.
	 */
	private static Reader accessor(Class<?> type, String path) {
		int lead = path.codePointAt(0);
		String capital = new String(Character.toChars(Character.toUpperCase(lead)))
				+ path.substring(Character.charCount(lead));
		for (String name : List.of("is", "Is", "get", "Get", "has", "Has")) {
			try {
				var method = type.getMethod(name + capital);
				var returns = method.getReturnType();
				// is and has prefixes count only with a boolean or Boolean return; get prefixes
				// accept any non-void type.
				if (Modifier.isStatic(method.getModifiers()) || returns == void.class
						|| !(name.equals("get") || name.equals("Get")
						|| returns == boolean.class || returns == Boolean.class)) continue;
				return reader(MethodHandles.publicLookup().unreflect(method));
			} catch (ReflectiveOperationException | RuntimeException _) {}
		}
		try {
			var field = type.getField(path);
			if (!Modifier.isStatic(field.getModifiers()))
				return reader(MethodHandles.publicLookup().unreflectGetter(field));
		} catch (ReflectiveOperationException | RuntimeException _) {}
		return UNAVAILABLE;
	}

	/**
	 * asType boxes primitive returns and casts the receiver from IsoObject, so methods and fields
	 * share one Reader shape.
	 */
	private static Reader reader(MethodHandle accessor) {
		// Adapt once at this boundary; the matching hot path then avoids invoke().
		MethodHandle readObservation = accessor.asType(
				MethodType.methodType(Object.class, IsoObject.class));
		return object -> readObservation.invokeExact(object);
	}

	boolean matches(IsoObject object) {
		for (var term : terms) if (!term.matches(object)) return false;
		return true;
	}

	/**
	 * Rebuilds the path-to-value object in the terms' sorted order.
	 */
	Map<String, Object> json() {
		var out = new LinkedHashMap<String, Object>();
		for (var term : terms) out.put(term.path, term.expected);
		return out;
	}
}
