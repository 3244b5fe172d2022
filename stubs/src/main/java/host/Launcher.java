// Stand-in host: the launcher. It loads the mod as NeoForge would (read from META-INF/neoforge.mods.toml, @Mod class
// constructed with a mod bus and a ModContainer, mod-bus registration events posted), starts a server with an
// overworld, logs in the players named on the command line, then runs each console line as an operator command
// while the server ticks, until the input ends.
package host;

import com.mojang.authlib.GameProfile;

import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Launcher {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final List<ModContainer> MODS = new ArrayList<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = startServer(new World());
        for (String name : args) login(server, name);
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        AtomicBoolean inputEnded = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception e) {
                System.err.println("Console input failed: " + e);
            }
            inputEnded.set(true);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!line.isBlank()) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            }
            server.tickServer();
            if (inputEnded.get() && lines.isEmpty()) break;
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        stopServer(server);
        System.out.println("Server stopped");
    }

    /** Loads the other mods' parts and every mod named in a META-INF/neoforge.mods.toml, once per JVM. */
    public static synchronized List<ModContainer> loadMods() throws Exception {
        if (!MODS.isEmpty()) return MODS;
        for (String id : List.of("minecraft", "neoforge", "sable", "sable_player_ragdoll", "curios")) ModList.get().add(id);
        NeoForge.EVENT_BUS.register(RagdollSessionManager.class);
        for (URL toml : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) MODS.add(construct(matcher.group(1), findModClass(toml, matcher.group(1))));
            }
        }
        for (ModContainer mod : MODS) {
            // Only the entity-type registry gets a RegisterEvent here, whereas NeoForge posts one
            // for every registry, so listeners waiting on any other registry's event receive none.
            mod.getEventBus().post(new RegisterEvent(BuiltInRegistries.ENTITY_TYPE));
            mod.getEventBus().post(new EntityAttributeCreationEvent());
            if (FMLEnvironment.dist == Dist.CLIENT) mod.getEventBus().post(new EntityRenderersEvent.RegisterRenderers());
        }
        return MODS;
    }

    private static ModContainer construct(String modId, String className) throws Exception {
        if (className == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        ModList.get().add(modId);
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Any parameter that is not an IEventBus or ModContainer gets the Dist, and only the
            // first public constructor is used, where NeoForge checks each parameter type and
            // fails on one it cannot supply.
            args[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : FMLEnvironment.dist;
        }
        constructor.newInstance(args);
        System.out.println("Loaded mod " + modId + " (" + className + ")");
        return container;
    }

    /** Reads the classes beside the toml (a directory or a jar) for the one annotated @Mod(modId). */
    private static String findModClass(URL toml, String modId) throws Exception {
        URI uri = toml.toURI();
        Path root;
        if ("jar".equals(uri.getScheme())) {
            try {
                root = FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            } catch (FileSystemAlreadyExistsException e) {
                root = FileSystems.getFileSystem(uri).getPath("/");
            }
        } else {
            root = Path.of(uri).getParent().getParent();
        }
        String[] found = {null};
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
                        this.name = name;
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD_ANNOTATION.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("value".equals(key) && modId.equals(value)) found[0] = name.replace('/', '.');
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
        return found[0];
    }

    /**
     * Starts a server on the world: server config values as the world last had them (defaults for a new
     * world, which also gets a stone floor round the spawn), then ServerAboutToStartEvent and RegisterCommandsEvent.
     */
    public static MinecraftServer startServer(World world) {
        if (world.serverConfig == null) {
            for (int x = -16; x <= 16; x++) {
                for (int z = -16; z <= 16; z++) world.blocks.put(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
            }
        }
        for (ModConfigSpec.ConfigValue<?> value : serverConfigValues()) {
            restore(value, world.serverConfig == null ? value.getDefault() : world.serverConfig.get(value));
        }
        MinecraftServer server = new MinecraftServer(world);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    /** Stops the server; the world keeps its saved data and its server config values. */
    public static void stopServer(MinecraftServer server) {
        server.stopServer();
        Map<Object, Object> values = new HashMap<>();
        for (ModConfigSpec.ConfigValue<?> value : serverConfigValues()) values.put(value, value.get());
        server.getWorld().serverConfig = values;
    }

    /** A player joins by name (offline-mode id); a player the world knows comes back as they left. */
    public static ServerPlayer login(MinecraftServer server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Returning players reuse the same ServerPlayer object kept in the World, where a vanilla
        // server builds a new player and loads its saved data.
        ServerPlayer player = server.getWorld().players.computeIfAbsent(id, key -> {
            ServerPlayer fresh = new ServerPlayer(server, server.overworld(), new GameProfile(key, name));
            // New players appear at 0.5, 0, 0.5 with yaw and pitch 0, not at the world spawn point
            // as on a vanilla server.
            fresh.moveTo(0.5, 0, 0.5, 0, 0);
            return fresh;
        });
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static List<ModConfigSpec.ConfigValue<?>> serverConfigValues() {
        List<ModConfigSpec.ConfigValue<?>> values = new ArrayList<>();
        for (ModContainer mod : MODS) {
            ModConfigSpec spec = mod.getConfigs().get(ModConfig.Type.SERVER);
            if (spec != null) values.addAll(spec.getValues());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static <T> void restore(ModConfigSpec.ConfigValue<T> value, Object saved) {
        value.set((T) saved);
    }
}
