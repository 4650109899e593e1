// Stand-in for a loader's Mixin bytecode provider: reads a class's bytes from the class loader's resources.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.util.asm.ASM;

final class StandInBytecodeProvider implements IClassBytecodeProvider {
    private final ClassLoader loader;

    StandInBytecodeProvider(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** No other transformers run here, so the bytes on the class path are the class as it loads. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        byte[] bytes;
        try (InputStream in = this.loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
        }
        int major = (bytes[6] & 0xFF) << 8 | bytes[7] & 0xFF;
        int readable = ASM.getMaxSupportedClassVersionMajor();
        if (major > readable) {
            // The JDK's own classes are newer than Mixin's ASM reads (the JVM is Java 25). Mixin only looks up
            // their members and supertypes, laid out alike, so they are read as the newest version ASM knows.
            bytes = bytes.clone();
            bytes[6] = (byte) (readable >> 8);
            bytes[7] = (byte) readable;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }
}
