// Stand-in for the mixin start of NeoForge's loader: a Java agent that boots Mixin with the mods' configs and weaves classes as they load.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.asm.ASM;

/**
 * Started with {@code -javaagent:<stubs jar>} (the jar's Premain-Class), before any game class loads. Tests,
 * the loader, the host and the mods share the application class loader; every class it defines passes through
 * Mixin's transformer, so a mixin target is changed as it loads.
 */
public final class MixinAgent {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern CONFIG = Pattern.compile("^config\\s*=\\s*[\"']([^\"']+)[\"']");
    /** Classes Mixin never targets here: the JDK, Mixin and ASM themselves, and this glue. */
    private static final String[] NOT_WOVEN = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "net/neoforged/fml/loading/mixin/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        MixinBootstrap.init();
        for (String config : mixinConfigs(loader)) {
            Mixins.addConfiguration(config);
        }
        // One JVM holds the integrated server and the client, as single-player does, so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        IMixinService service = MixinService.getService();
        if (!(service instanceof StandInMixinService standIn)) {
            throw new IllegalStateException("Mixin chose the service " + service.getName() + ", not the stand-in's");
        }
        standIn.enterDefaultPhase();
        instrumentation.addTransformer(new Weaver(standIn.createTransformer(), loader));
    }

    /** The mixin configs the mods on the class path name, in their neoforge.mods.toml [[mixins]] entries. */
    private static List<String> mixinConfigs(ClassLoader loader) {
        Set<String> found = new LinkedHashSet<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                found.addAll(mixinConfigs(tomls.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(found);
    }

    private static List<String> mixinConfigs(URL toml) throws IOException {
        List<String> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            boolean inMixins = false;
            // Reads the TOML line by line: only a config = "…" line inside a [[mixins]] table
            // counts, so an inline table, a quoted key or a value split over lines is missed,
            // unlike NeoForge's loader, which parses the whole file as TOML.
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.startsWith("[")) {
                    inMixins = line.replace(" ", "").equals("[[mixins]]");
                } else if (inMixins) {
                    Matcher matcher = CONFIG.matcher(line);
                    if (matcher.find()) {
                        found.add(matcher.group(1));
                    }
                }
            }
        }
        return found;
    }

    /** Hands each class the application class loader defines to Mixin's transformer. */
    private static final class Weaver implements ClassFileTransformer {
        private final IMixinTransformer transformer;
        private final ClassLoader loader;

        Weaver(IMixinTransformer transformer, ClassLoader loader) {
            this.transformer = transformer;
            this.loader = loader;
        }

        @Override
        public byte[] transform(ClassLoader definingLoader, String internalName, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (definingLoader != this.loader || internalName == null || redefined != null || !woven(internalName)) {
                return null;
            }
            // Mixin's ASM reads class files up to its own Java version; a newer one (a class built for a later
            // release than the mods' and host's Java 21) is no target and loads as it is.
            int major = (bytes[6] & 0xFF) << 8 | bytes[7] & 0xFF;
            if (major > ASM.getMaxSupportedClassVersionMajor()) {
                return null;
            }
            String name = internalName.replace('/', '.');
            try {
                byte[] woven = this.transformer.transformClassBytes(name, name, bytes);
                return woven == bytes ? null : woven;
            } catch (Throwable failure) {
                // The JVM drops whatever a ClassFileTransformer throws and defines the class unchanged. A mixin
                // that cannot apply is fatal on the game (required configs, defaultRequire), so it is here too.
                System.err.println("Mixin could not transform " + name + "; stopping, as the game would crash:");
                failure.printStackTrace();
                System.err.flush();
                Runtime.getRuntime().halt(70);
                return null;
            }
        }

        private static boolean woven(String internalName) {
            for (String prefix : NOT_WOVEN) {
                if (internalName.startsWith(prefix)) {
                    return false;
                }
            }
            return true;
        }
    }
}
