/*
 * Installs a Java agent on macOS that rewrites the bytecode of classes in the zombie and
 * org.lwjglx packages as they load or are retransformed, so that the game window asks for a
 * forward-compatible 4.1 Core OpenGL context and selected calls go through NativeCore instead.
 * premain registers the transformer and then retransforms matching classes that are already
 * loaded. transform runs an ASM visitor over each method and swaps or wraps single field reads and
 * method calls. windowHints is the target of the redirected glfwDefaultWindowHints calls. Two
 * system properties can add rewriting of the mod's own classes and a GL error check after each
 * call.
 */
package com.melroro.pz3d;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

import org.lwjgl.glfw.GLFW;

public final class MacCoreAgent implements ClassFileTransformer {
    /**
     * Only an exact "Mac OS X" value of os.name installs anything; on any other system the agent
     * does nothing. The transformer is registered with retransformation allowed because the loop
     * below retransforms classes that loaded before premain ran.
     */
    public static void premain(String arguments, Instrumentation instrumentation) {
        if (!System.getProperty("os.name", "").equals("Mac OS X")) {
            return;
        }
        instrumentation.addTransformer(new MacCoreAgent(), true);
        // Classes already loaded when the agent starts would keep their original bytes;
        // retransforming them sends them through transform as well. A class that reports itself
        // modifiable but still refuses aborts startup with an IllegalStateException.
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            final String name = loaded.getName();
            if ((name.startsWith("zombie.") || name.startsWith("org.lwjglx."))
                    && instrumentation.isModifiableClass(loaded)) {
                try {
                    instrumentation.retransformClasses(loaded);
                } catch (UnmodifiableClassException unmodifiableClass) {
                    throw new IllegalStateException(unmodifiableClass);
                }
            }
        }
        System.out.println("[pz3d] macOS initial Core-context adapter installed");
    }

    /**
     * Rewritten classes call this in place of glfwDefaultWindowHints, so it must stay public,
     * static and ()V. It first applies the defaults the original call would have set, and only on
     * the Cocoa platform does it add the 4.1 forward-compatible Core profile hints.
     */
    public static void windowHints() {
        GLFW.glfwDefaultWindowHints();
        if (GLFW.glfwGetPlatform() != GLFW.GLFW_PLATFORM_COCOA) {
            return;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 1);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> type, ProtectionDomain protectionDomain, byte[] originalBytes) {
        // Returning null tells the instrumentation API to keep the class bytes unchanged. That
        // happens for a class without a name and for any class outside the engine packages, unless
        // mod tracing is on.
        if (className == null) {
            return null;
        }
        boolean engine = className.startsWith("zombie/") || className.startsWith("org/lwjglx/");
        // With -Dpz3d.macCoreTraceMod=true the mod's own classes are rewritten too, except
        // NativeCore and this agent, which are the targets of the redirects. The property is read
        // at transform time, so classes that were rewritten earlier are not affected by a later
        // change.
        boolean traceMod = Boolean.getBoolean("pz3d.macCoreTraceMod")
                && className.startsWith("com/melroro/pz3d/")
                && !className.startsWith("com/melroro/pz3d/NativeCore")
                && !className.startsWith("com/melroro/pz3d/MacCoreAgent");
        if (!engine && !traceMod) {
            return null;
        }
        ClassReader reader = new ClassReader(originalBytes);
        // COMPUTE_MAXS recomputes the maximum stack size for the inserted calls. Frames are not
        // recomputed: each inserted sequence leaves the operand stack and the local types as they
        // were, so the existing frames still match.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String methodName, String methodDescriptor, String signature, String[] exceptions) {
                MethodVisitor methodVisitor = super.visitMethod(access, methodName, methodDescriptor, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
                    // Set after reading a debug option field; the next getValue() call result gets filtered.
                    private boolean debugFlagPending;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // At entry to VBORenderer.setMode(int), the mode argument in local 1 is
                        // passed through NativeCore.nativeBatchMode and stored back. The rest of
                        // the method body therefore sees the converted value.
                        if (className.equals("zombie/core/opengl/VBORenderer") && methodName.equals("setMode") && methodDescriptor.equals("(I)V")) {
                            super.visitVarInsn(Opcodes.ILOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", "nativeBatchMode",
                                    "(I)I", false);
                            super.visitVarInsn(Opcodes.ISTORE, 1);
                        }
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String fieldOwner, String fieldName, String fieldDescriptor) {
                        // Inside Display's getFramebufferWidth and getFramebufferHeight, the read
                        // of the matching static int field is replaced by a call to the NativeCore
                        // method of the same name. Both push one int, so the getter returns
                        // NativeCore's value.
                        if (className.equals("org/lwjglx/opengl/Display") && fieldOwner.equals(className)
                                && opcode == Opcodes.GETSTATIC && fieldDescriptor.equals("I")
                                && ((methodName.equals("getFramebufferWidth") && fieldName.equals("displayFramebufferWidth"))
                                || (methodName.equals("getFramebufferHeight") && fieldName.equals("displayFramebufferHeight")))) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", methodName, "()I", false);
                            return;
                        }
                        // The field read only marks the flag; the getValue()Z call that follows it
                        // is the one that gets filtered below.
                        if (opcode == Opcodes.GETFIELD && fieldOwner.equals("zombie/debug/DebugOptions")
                                && (fieldName.equals("zombieImposterRendering") || fieldName.equals("zombieRenderInstanced"))) {
                            debugFlagPending = true;
                        }
                        super.visitFieldInsn(opcode, fieldOwner, fieldName, fieldDescriptor);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // The original getValue still runs, and its boolean is then passed through
                        // nativeAdvancedRendering, whose result replaces it on the stack. Clearing
                        // the mark limits this to the first matching getValue after the field
                        // read.
                        if (debugFlagPending && name.equals("getValue") && descriptor.equals("()Z")) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", "nativeAdvancedRendering", "(Z)Z", false);
                            debugFlagPending = false;
                            return;
                        }
                        if (owner.equals("zombie/core/opengl/PZGLUtil") && name.equals("InitGLDebugging") && descriptor.equals("()V")) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", "initDebugging", descriptor, false);
                            return;
                        }
                        // The original descriptor is reused, so NativeCore.showWindow must take
                        // (J)V and NativeCore.pollEvents must take ()V, the same as the GLFW calls
                        // they replace.
                        if (owner.equals("org/lwjgl/glfw/GLFW")
                                && ((name.equals("glfwShowWindow") && descriptor.equals("(J)V"))
                                || (name.equals("glfwPollEvents") && descriptor.equals("()V")))) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", name.equals("glfwShowWindow") ? "showWindow" : "pollEvents",
                                    descriptor, false);
                            return;
                        }
                        // This matches by name alone and keeps the original opcode and descriptor,
                        // so the call lands on windowHints in this class.
                        if (owner.equals("org/lwjgl/glfw/GLFW") && name.equals("glfwDefaultWindowHints")) {
                            super.visitMethodInsn(opcode, MacCoreAgent.class.getName().replace('.', '/'), "windowHints", descriptor, false);
                            return;
                        }
                        // Only engine classes get this redirect. Any GL call that
                        // NativeCore.redirect accepts for its name and descriptor goes to a
                        // NativeCore method with the same name and descriptor. isInterface is set
                        // to false because the new owner is a class.
                        if (engine && owner.startsWith("org/lwjgl/opengl/GL") && NativeCore.redirect(name, descriptor)) {
                            super.visitMethodInsn(opcode, "com/melroro/pz3d/NativeCore", name, descriptor, false);
                        } else {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                        }
                        // With -Dpz3d.macCoreDiagnostics=true, each LWJGL OpenGL call other than
                        // glGetError is followed by NativeCore.checkError. The label is built at
                        // rewrite time from internal names, for example "zombie/Foo.render ->
                        // org/lwjgl/opengl/GL11.glEnable(I)V". The test uses the original owner,
                        // so redirected calls are checked too.
                        if (Boolean.getBoolean("pz3d.macCoreDiagnostics")
                                && owner.startsWith("org/lwjgl/opengl/")
                                && !name.equals("glGetError")) {
                            super.visitLdcInsn(className + "." + methodName + " -> " + owner + "." + name + descriptor);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/melroro/pz3d/NativeCore", "checkError", "(Ljava/lang/String;)V", false);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
