/*
 * Rewrites the bytecode of the two game chunk classes so that chosen virtual calls become static
 * calls into the router class, where they can be measured. `install` takes the `Instrumentation`
 * held by `Loader`, registers this transformer and retransforms both classes. It then requires
 * that both were rewritten. Otherwise it removes the transformer and retransforms again, which
 * puts the unprobed bytecode back. `transform` hands each class to `rewrite` and records the
 * successes. `rewrite` counts the call sites it replaced and throws when the count is not the
 * exact number expected, which leaves that class unchanged.
 */
package com.melroro.pz3d;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.zed_0xff.zombie_buddy.Loader;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/// Profiling-only instrumentation for chunk-map paths: lock waits, object
/// attachment and object removal. Installation rewrites only call sites it
/// recognizes and fails closed otherwise.
final class ChunkProbe implements ClassFileTransformer {
  static final String MAP = "zombie/iso/IsoChunkMap";
  static final String CHUNK = "zombie/iso/IsoChunk";
  static final String ROUTER = "com/melroro/pz3d/NativePerf";
  /**
   * Set only after a complete install, so later `install` calls do nothing; a failed install
   * leaves it null and a later call tries again.
   */
  private static ChunkProbe instance;
  /**
   * Classes that `transform` rewrote without error; `install` needs exactly two, one for each
   * target class.
   */
  private final Set<String> rewritten = new HashSet<>();

  static synchronized void install() {
    if (instance != null) return;
    Instrumentation inst = null;
    ChunkProbe rewriter = new ChunkProbe();
    try {
      // Reads a non-public static field of `Loader`; if the field is missing, the exception is
      // caught below and reported like any other failure.
      Field field = Loader.class.getDeclaredField("g_instrumentation");
      field.setAccessible(true);
      inst = (Instrumentation) field.get(null);
      if (inst == null) throw new IllegalStateException("No instrumentation agent");
      // The `true` flag makes the transformer retransform-capable, which `retransformClasses`
      // requires before it passes already-loaded classes to it.
      inst.addTransformer(rewriter, true);
      for (String name : List.of(MAP, CHUNK))
        inst.retransformClasses(Class.forName(name.replace('/', '.'), false, ChunkProbe.class.getClassLoader()));
      // `transform` swallows failures from `rewrite`, so this count is the only sign that a class
      // kept its original bytes.
      if (rewriter.rewritten.size() != 2)
        throw new IllegalStateException("Unrecognized native chunk call sites");
      instance = rewriter;
      System.out.println("[pz3d] Chunk probes installed: lock wait, object attachment and removal; native behavior unchanged.");
    } catch (Exception e) {
      // Retransforming with the transformer removed reloads both classes without probes, so one
      // class is not left rewritten while the other is not; errors here are ignored.
      if (inst != null) {
        inst.removeTransformer(rewriter);
        for (String name : List.of(MAP, CHUNK))
          try {
            inst.retransformClasses(Class.forName(name.replace('/', '.'), false, ChunkProbe.class.getClassLoader()));
          } catch (Exception ignored) {}
      }
      System.err.println("[pz3d] Optional chunk probes unavailable: " + e);
    }
  }

  static byte[] rewrite(String owner, byte[] original) {
    // Returning null tells the JVM to keep the class bytes unchanged.
    if (!owner.equals(MAP) && !owner.equals(CHUNK)) return null;
    var reader = new ClassReader(original);
    // Flags 0 computes neither frames nor max stack. That holds because each replaced virtual
    // `()V` call pops one receiver, and the static `(X)V` call that replaces it pops that same
    // reference as its only argument.
    var writer = new ClassWriter(reader, 0);
    // One-element array so the anonymous visitors can increment the counter.
    var sites = new int[1];
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9,
            super.visitMethod(access, name, descriptor, signature, exceptions)) {
          @Override public void visitMethodInsn(int opcode, String call, String method, String desc, boolean iface) {
            // Every `ReentrantLock.lock()` call anywhere in the map class is redirected, with the
            // lock object left on the stack as the argument.
            if (owner.equals(MAP) && opcode == Opcodes.INVOKEVIRTUAL
                && call.equals("java/util/concurrent/locks/ReentrantLock")
                && method.equals("lock") && desc.equals("()V")) {
              super.visitMethodInsn(Opcodes.INVOKESTATIC, ROUTER, "lock",
                  "(Ljava/util/concurrent/locks/ReentrantLock;)V", false);
              sites[0]++;
            } else if (owner.equals(CHUNK) && name.equals("doLoadGridsquare")
                && opcode == Opcodes.INVOKEVIRTUAL
                && (call.equals("zombie/iso/IsoObject") || call.equals("zombie/iso/IsoMovingObject"))
                && method.equals("addToWorld") && desc.equals("()V")) {
              super.visitMethodInsn(Opcodes.INVOKESTATIC, ROUTER, "addObject",
                  "(Lzombie/iso/IsoObject;)V", false);
              sites[0]++;
            } else if (owner.equals(CHUNK) && name.equals("removeFromWorld")
                && opcode == Opcodes.INVOKEVIRTUAL && desc.equals("()V")) {
              if (method.equals("removeFromWorld")
                  && (call.equals("zombie/iso/IsoMovingObject") || call.equals("zombie/vehicles/BaseVehicle"))) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, ROUTER, "removeObject",
                    "(Lzombie/iso/IsoObject;)V", false);
                sites[0]++;
              } else if (method.equals("removeFromWorldToMeta") && call.equals("zombie/iso/IsoObject")) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, ROUTER, "removeObjectToMeta",
                    "(Lzombie/iso/IsoObject;)V", false);
                sites[0]++;
              } else {
                // Other `()V` calls inside `removeFromWorld` are passed through unchanged.
                super.visitMethodInsn(opcode, call, method, desc, iface);
              }
            } else {
              super.visitMethodInsn(opcode, call, method, desc, iface);
            }
          }
        };
      }
    }, 0);
    // Exact totals: 4 lock sites in the map class and 6 across the three chunk patterns. For
    // example, 5 lock calls raise "zombie/iso/IsoChunkMap probe sites=5", and the class stays
    // unmodified.
    if (sites[0] != (owner.equals(MAP) ? 4 : 6))
      throw new IllegalStateException(owner + " probe sites=" + sites[0]);
    return writer.toByteArray();
  }

  @Override public byte[] transform(ClassLoader l, String owner, Class<?> r,
      ProtectionDomain pd, byte[] original) {
    // A class without a name is passed through untouched.
    if (owner == null) return null;
    try {
      byte[] bytes = rewrite(owner, original);
      if (bytes != null) rewritten.add(owner);
      return bytes;
    } catch (RuntimeException e) {
      // Drops any earlier success, so a later failed retransform of the same class does not count
      // toward install.
      rewritten.remove(owner);
      System.err.println("[pz3d] Chunk probe skipped: " + e);
      return null;
    }
  }

}
