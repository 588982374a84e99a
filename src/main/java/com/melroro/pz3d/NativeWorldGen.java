/*
 * Speeds up chunk cleanup in the game's world generator by caching regular-expression results.
 * install takes the instrumentation instance from the loader, registers this transformer and
 * retransforms WorldGenChunk. transform then calls rewrite, which redirects the single
 * String.matches call in cleanChunk to the static matches here. matches keeps a per-thread,
 * two-level cache from pattern to value to result, each level bounded and evicting its least
 * recently used entry. If any step fails, install removes the transformer and the game keeps its
 * own matching.
 */
package com.melroro.pz3d;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.LinkedHashMap;

import me.zed_0xff.zombie_buddy.Loader;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

import zombie.network.GameServer;

/**
 * Rewrites the String.matches call in WorldGenChunk.cleanChunk to go through
 * a per-thread cache of match results.
 */
public final class NativeWorldGen implements ClassFileTransformer {
	/**
	 * Per-thread limits: 64 patterns, 64 cached values per pattern, and inputs of at most 256
	 * characters, so one thread holds at most 4,096 results.
	 */
	static final int PATTERNS = 64;
	static final int VALUES = 64;
	static final int TEXT = 256;
	static final String TARGET = "zombie/iso/worldgen/WorldGenChunk";
	static final String ROUTER = "com/melroro/pz3d/NativeWorldGen";
	/**
	 * Each thread has its own cache, so matches needs no locking; clear drops only the calling
	 * thread's cache.
	 */
	private static final ThreadLocal<Cache> cacheByThread = ThreadLocal.withInitial(Cache::new);
	private static NativeWorldGen installed;
	/**
	 * Set by transform while retransformClasses runs and checked by install right after it
	 * returns.
	 */
	private volatile boolean transformed;

	static final class Cache {

		/**
		 * Access-ordered, so the first entry is the least recently used one and pollFirstEntry
		 * evicts it.
		 */
		final LinkedHashMap<String, LinkedHashMap<String, Boolean>> patterns =
			new LinkedHashMap<>(16, 0.75f, true);
		long hits;
		long misses;
	}

	// Servers without the mod's settings enabled, and null or oversized inputs,
	// keep vanilla matching.
	public static boolean matches(String value, String pattern) {
		if (GameServer.server && !ServerSettings.enabled())
			return value.matches(pattern);
		if (value == null || pattern == null || value.length() > TEXT || pattern.length() > TEXT)
			return value.matches(pattern);

		Cache cache = cacheByThread.get();
		LinkedHashMap<String, Boolean> values = cache.patterns.get(pattern);
		Boolean cached = values == null ? null : values.get(value);
		if (cached != null) {
			cache.hits++;
			return cached;
		}

		boolean result = value.matches(pattern);
		cache.misses++;
		if (values == null) {
			// The 65th distinct pattern evicts the least recently used pattern together with all
			// its cached values.
			if (cache.patterns.size() == PATTERNS)
				cache.patterns.pollFirstEntry();
			values = new LinkedHashMap<>(16, 0.75f, true);
			cache.patterns.put(pattern, values);
		}
		if (values.size() == VALUES)
			values.pollFirstEntry();
		values.put(value, result);
		return result;
	}

	static Cache cache() {
		return cacheByThread.get();
	}

	static void clear() {
		cacheByThread.remove();
	}

	static synchronized boolean install() {
		// Repeated calls return true without reinstalling; synchronized so two callers cannot
		// register two transformers.
		if (installed != null)
			return true;
		NativeWorldGen installing = new NativeWorldGen();
		Instrumentation instrumentation = null;
		try {
			Field field = Loader.class.getDeclaredField("g_instrumentation");
			field.setAccessible(true);
			instrumentation = (Instrumentation)field.get(null);
			if (instrumentation == null)
				throw new IllegalStateException("No instrumentation agent");
			// Passing true registers it as able to retransform, which the retransformClasses call
			// below needs.
			instrumentation.addTransformer(installing, true);
			instrumentation.retransformClasses(Class.forName(TARGET.replace('/', '.'),
				false, NativeWorldGen.class.getClassLoader()));
			// transform leaves this false when rewrite threw, for example when cleanChunk does not
			// contain exactly one matches call.
			if (!installing.transformed)
				throw new IllegalStateException("Unrecognized native cleanup call site");
			installed = installing;
			System.out.println("[pz3d] Native cleanup string cache installed.");
			return true;
		} catch (Exception e) {
			if (instrumentation != null) {
				instrumentation.removeTransformer(installing);
				// Retransforming after removal reloads the class without this rewrite.
				try {
					instrumentation.retransformClasses(Class.forName(TARGET.replace('/', '.'),
						false, NativeWorldGen.class.getClassLoader()));
				} catch (Exception ignored) {
				}
			}
			System.err.println("[pz3d] Optional native cleanup cache unavailable: " + e);
			return false;
		}
	}

	static byte[] rewrite(byte[] source) {
		ClassReader reader = new ClassReader(source);
		if (!reader.getClassName().equals(TARGET))
			throw new IllegalArgumentException("Unexpected cleanup class");
		// No frame or stack-size recomputation is needed: the static call consumes the same two
		// strings and pushes the same boolean as the virtual call it replaces.
		ClassWriter writer = new ClassWriter(reader, 0);
		int[] sites = new int[1];
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor,
					String signature, String[] exceptions) {
				MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
				if (!name.equals("cleanChunk") || !descriptor.equals("(Lzombie/iso/IsoChunk;Ljava/lang/String;Ljava/lang/String;)V"))
					return method;
				return new MethodVisitor(Opcodes.ASM9, method) {

					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
							boolean isInterface) {
						if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/String")
							&& name.equals("matches") && descriptor.equals("(Ljava/lang/String;)Z")) {
							super.visitMethodInsn(Opcodes.INVOKESTATIC, ROUTER, "matches",
								"(Ljava/lang/String;Ljava/lang/String;)Z", false);
							sites[0]++;
							return;
						}
						super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
					}
				};
			}
		}, 0);
		// Zero or several matching calls both abort, so transform leaves the class as it was.
		if (sites[0] != 1)
			throw new IllegalStateException("Native cleanup match sites=" + sites[0]);
		return writer.toByteArray();
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> forbidden,
			ProtectionDomain domain, byte[] original) {
		// Returning null tells the JVM to keep the class bytes unchanged.
		if (!TARGET.equals(className))
			return null;
		try {
			byte[] rewritten = rewrite(original);
			transformed = true;
			return rewritten;
		} catch (RuntimeException e) {
			transformed = false;
			System.err.println("[pz3d] Native cleanup cache skipped: " + e);
			return null;
		}
	}
}
