// Stand-in host: Java agent that applies the mod's mixins with the real Mixin library.
package host.agent;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Plays the mod loader's part for mixins: boots Mixin with {@link AgentMixinService}, adds every
 * mixin config named by a {@code [[mixins]]} entry in a {@code META-INF/neoforge.mods.toml}, and then
 * passes each stand-in and mod class through Mixin's transformer as the system class loader defines it.
 */
public final class MixinAgent {
    /** Internal-name prefixes of the classes mixins may target: the stand-ins and the mod. */
    private static final String[] TRANSFORMED = {"net/minecraft/", "com/mojang/", "net/neoforged/neoforge/",
            "net/neoforged/fml/", "dev/ryanhcode/", "dev/leo/", "top/theillusivec4/", "com/alviza/"};
    /** The mixin classes themselves are only read by Mixin, never transformed. */
    private static final String MIXIN_PACKAGE = "com/alviza/offbalance/mixin/";
    /** {@code [[mixins]]} followed (after blank or comment lines) by {@code config = "name"}. */
    private static final Pattern MIXIN_CONFIG =
            Pattern.compile("\\[\\[mixins]]\\s*(?:#[^\\n]*\\s*)*config\\s*=\\s*\"([^\"]+)\"");

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", AgentServiceBootstrap.class.getName());
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinExtrasBootstrap.init();

        IMixinTransformer transformer = AgentMixinService.transformer;
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer factory");
        }
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader != ClassLoader.getSystemClassLoader() || name == null || !transformed(name)) {
                    return null;
                }
                try {
                    String dotName = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotName, dotName, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops a transformer's exceptions and loads the class untouched, so a mixin
                    // that fails to apply would go unnoticed: show Mixin's error and stop the JVM here.
                    System.err.println("[mixin agent] transforming " + name + " failed; halting the JVM");
                    t.printStackTrace();
                    System.err.flush();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean transformed(String name) {
        if (name.startsWith(MIXIN_PACKAGE)) {
            return false;
        }
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The mixin config names from every {@code META-INF/neoforge.mods.toml} on the class path. */
    private static Set<String> mixinConfigs() throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Matcher m = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    configs.add(m.group(1));
                }
            }
        }
        return configs;
    }
}
