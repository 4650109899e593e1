// Stand-in for FancyModLoader's start of the game: finds the mod on the classpath, loads it on its buses, starts the integrated server and the client.
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.architectury.registry.registries.RegistrarManager;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts the game as single-player does, in one JVM: the client (FMLEnvironment.dist == CLIENT)
 * and the integrated server. Mods are found through META-INF/neoforge.mods.toml on the classpath;
 * the classpath entry holding that file is scanned for @Mod, @EventBusSubscriber and @GameTestHolder
 * without loading its classes.
 */
public final class StandInLoader {
    private static final Logger LOGGER = LogManager.getLogger("StandInLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String GAME_TEST_HOLDER_DESC = "Lnet/neoforged/neoforge/gametest/GameTestHolder;";
    /** The game, the loader and the mods the stand-in host itself provides (they have no bus here). */
    private static final List<String> HOST_MODS =
            List.of("minecraft", "neoforge", "architectury", "manascore", "tensura");

    private static StandInLoader shared;

    /** One mod found on the classpath: its id, its file's root, its main class, its subscribers and its game-test classes. */
    private record ModCandidate(String modId, Path root, List<String> modClasses, List<Subscriber> subscribers,
            List<String> gameTestHolders) {
    }

    private record Subscriber(String className, String modId, EventBusSubscriber.Bus bus, Set<Dist> sides) {
    }

    private final Path gameDirectory;
    private final ClassLoader classLoader = StandInLoader.class.getClassLoader();
    private final List<ModCandidate> mods = new ArrayList<>();
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private List<Path> packRoots;
    private MinecraftServer server;
    private ResourceManager serverResources;
    private ServerPlayer player;
    private ClientPacketListener clientConnection;

    public StandInLoader(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    /**
     * The game started once per JVM (mods can be loaded only once: their registries and buses are
     * static), in a fresh game directory, with one player logged in.
     */
    public static synchronized StandInLoader startShared() {
        if (shared == null) {
            try {
                StandInLoader loader = new StandInLoader(Files.createTempDirectory("standin-game"));
                loader.start("Player");
                shared = loader;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return shared;
    }

    /** Loads the mods, starts the server and logs the named player in. */
    public void start(String playerName) {
        loadMods();
        startServer();
        logIn(playerName);
    }

    // ---- loading ------------------------------------------------------------------------------

    public void loadMods() {
        FMLEnvironment.dist = Dist.CLIENT;
        ConfigRegistry.setConfigDirectory(gameDirectory.resolve("config"));
        findMods();
        for (String hostMod : HOST_MODS) {
            ModList.get().add(new ModContainer(hostMod, null));
        }
        // The game's own blocks and items are registered first, as its bootstrap does; then the host
        // mods load (the mod's toml orders it AFTER them).
        try {
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.world.level.block.Blocks.class);
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.world.item.Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Tensura.init();
        // Mods are constructed in classpath order; FML's sort by the ordering the tomls declare is
        // not applied.
        for (ModCandidate mod : mods) {
            constructMod(mod);
        }
        postRegistryEvents();
        EntityAttributeCreationEvent attributes = postModBus(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        postModBus(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            RegisterKeyMappingsEvent keys = postModBus(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
            LOGGER.debug("{} key mappings registered", keys.getRegistered().size());
            postModBus(new RegisterMenuScreensEvent());
            postModBus(new EntityRenderersEvent.RegisterRenderers());
            loadLanguage();
        }
    }

    private void findMods() {
        try {
            Enumeration<URL> tomls = classLoader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                Path root = rootOf(toml);
                List<String> ids;
                try (InputStream in = toml.openStream()) {
                    ids = readModIds(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                Map<String, List<String>> modClasses = new HashMap<>();
                List<Subscriber> subscribers = new ArrayList<>();
                List<String> gameTestHolders = new ArrayList<>();
                scanClasses(root, modClasses, subscribers, gameTestHolders);
                for (String id : ids) {
                    mods.add(new ModCandidate(id, root, modClasses.getOrDefault(id, List.of()), subscribers, gameTestHolders));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) {
            throw new IllegalStateException("No mod found: no " + MODS_TOML + " on the classpath");
        }
    }

    /** The root of the classpath entry (folder or jar) that holds the given META-INF/neoforge.mods.toml. */
    private static Path rootOf(URL toml) throws IOException {
        try {
            URI uri = toml.toURI();
            if ("jar".equals(uri.getScheme())) {
                String spec = uri.toString();
                URI jar = URI.create(spec.substring(0, spec.indexOf("!/")));
                try {
                    return FileSystems.getFileSystem(jar).getPath("/");
                } catch (FileSystemNotFoundException e) {
                    return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
                }
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The modId of each [[mods]] table of the toml. */
    private static List<String> readModIds(String toml) {
        List<String> ids = new ArrayList<>();
        boolean inMods = false;
        // A line scan, not the TOML parser FML uses. Only a modId = value line inside [[mods]]
        // counts. One quote is stripped from each end, and anything after the value stays in the
        // id.
        for (String raw : toml.split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                inMods = line.equals("[[mods]]");
            } else if (inMods && line.startsWith("modId")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                ids.add(value.replaceAll("^[\"']|[\"']$", ""));
            }
        }
        return ids;
    }

    /** Reads the annotations of every class file under the root, without loading the classes. */
    private static void scanClasses(Path root, Map<String, List<String>> modClasses, List<Subscriber> subscribers,
            List<String> gameTestHolders) throws IOException {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classFiles) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            String className = reader.getClassName().replace('/', '.');
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (MOD_DESC.equals(descriptor)) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("value".equals(name)) {
                                    modClasses.computeIfAbsent((String) value, k -> new ArrayList<>()).add(className);
                                }
                            }
                        };
                    }
                    if (SUBSCRIBER_DESC.equals(descriptor)) {
                        return new SubscriberReader(className, subscribers);
                    }
                    if (GAME_TEST_HOLDER_DESC.equals(descriptor)) {
                        gameTestHolders.add(className);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
    }

    /** Reads one @EventBusSubscriber: modid, bus (GAME by default) and sides (both by default). */
    private static final class SubscriberReader extends AnnotationVisitor {
        private final String className;
        private final List<Subscriber> out;
        private String modId = "";
        private EventBusSubscriber.Bus bus = EventBusSubscriber.Bus.GAME;
        private Set<Dist> sides = Set.of(Dist.CLIENT, Dist.DEDICATED_SERVER);

        SubscriberReader(String className, List<Subscriber> out) {
            super(Opcodes.ASM9);
            this.className = className;
            this.out = out;
        }

        @Override
        public void visit(String name, Object value) {
            if ("modid".equals(name)) {
                modId = (String) value;
            }
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            if ("bus".equals(name)) {
                bus = EventBusSubscriber.Bus.valueOf(value);
            }
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            if (!"value".equals(name)) {
                return null;
            }
            Set<Dist> read = new HashSet<>();
            sides = read;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String n, String descriptor, String value) {
                    read.add(Dist.valueOf(value));
                }
            };
        }

        @Override
        public void visitEnd() {
            out.add(new Subscriber(className, modId, bus, sides));
        }
    }

    /**
     * Lists the mod, constructs its @Mod class with the arguments its constructor asks for
     * (IEventBus, ModContainer, Dist), then registers its subscribers for this side.
     */
    private void constructMod(ModCandidate mod) {
        if (mod.modClasses().size() != 1) {
            throw new IllegalStateException("Expected one @Mod(\"" + mod.modId() + "\") class in " + mod.root()
                    + ", found " + mod.modClasses());
        }
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(mod.modId(), bus);
        modBuses.put(mod.modId(), bus);
        ModList.get().add(container);
        LOGGER.info("Loading mod {} ({})", mod.modId(), mod.modClasses().getFirst());
        try {
            Class<?> modClass = Class.forName(mod.modClasses().getFirst(), true, classLoader);
            construct(modClass, bus, container);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException("Failed to load mod " + mod.modId(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + mod.modId() + " failed in its constructor", e.getCause());
        }
        for (Subscriber subscriber : mod.subscribers()) {
            if (!subscriber.modId().isEmpty() && !subscriber.modId().equals(mod.modId())
                    || !subscriber.sides().contains(FMLEnvironment.dist)) {
                continue;
            }
            IEventBus target = subscriber.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS;
            try {
                target.register(Class.forName(subscriber.className(), true, classLoader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Failed to load subscriber " + subscriber.className(), e);
            }
        }
    }

    private static Object construct(Class<?> modClass, IEventBus bus, ModContainer container)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                if (types[i] == IEventBus.class) args[i] = bus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                else fits = false;
            }
            if (fits) {
                return constructor.newInstance(args);
            }
        }
        throw new IllegalStateException(modClass + " has no public constructor taking (IEventBus, ModContainer, Dist) arguments");
    }

    private <E extends Event> E postModBus(E event) {
        // Each mod's bus in turn, on this thread; FML dispatches parallel events such as
        // FMLCommonSetupEvent to mods concurrently.
        for (IEventBus bus : modBuses.values()) {
            bus.post(event);
        }
        return event;
    }

    /**
     * One RegisterEvent per registry (registries made while registering get theirs too), so
     * NeoForge's deferred registers and Architectury's registrars bind their holders.
     */
    private void postRegistryEvents() {
        // No NewRegistryEvent is posted. A registry created while registering is picked up by the
        // next pass, and passes repeat until one finds no new key.
        Set<ResourceKey<?>> done = new HashSet<>();
        boolean more = true;
        while (more) {
            more = false;
            for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
                if (!done.add(registry.key())) {
                    continue;
                }
                more = true;
                postModBus(new RegisterEvent(registry.key(), registry));
                RegistrarManager.bindAll(registry.key());
            }
        }
    }

    /** The client's language: every assets/&lt;ns&gt;/lang/en_us.json of the mods, merged. */
    private void loadLanguage() {
        Map<String, String> translations = new HashMap<>();
        ResourceManager assets = new MultiPackResourceManager("assets", modRoots());
        // Only en_us is read; Minecraft also loads the selected language over it.
        assets.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values().forEach(resource -> {
            JsonObject json = readJson(resource).getAsJsonObject();
            json.entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
        });
        Language.inject(Language.fromMap(translations));
    }

    /** The packs: the stand-in host's own resources first (when it has any), then each mod's file. */
    private List<Path> modRoots() {
        if (packRoots != null) {
            return packRoots;
        }
        List<Path> roots = new ArrayList<>();
        try {
            Path host = Path.of(StandInLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(host)) {
                roots.add(host);
            } else if (Files.isRegularFile(host)) {
                roots.add(FileSystems.newFileSystem(host).getPath("/"));
            }
        } catch (URISyntaxException | IOException | RuntimeException e) {
            LOGGER.debug("The host's own resources are not readable", e);
        }
        mods.stream().map(ModCandidate::root).filter(root -> !roots.contains(root)).forEach(roots::add);
        packRoots = List.copyOf(roots);
        return packRoots;
    }

    // ---- the integrated server ----------------------------------------------------------------

    /**
     * Starts the server: the overworld and each dimension in the data, the data's damage types and
     * tags, the reload listeners mods add, the commands; then ServerStartedEvent.
     */
    public void startServer() {
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().<Registry<?>>map(r -> r).toList());
        registries.add(biomes());
        // The data-driven registries every server has: no structures (the stand-in generates none),
        // and the enchantments the code names.
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(enchantments());
        // The host's item dissolving entries: its data is not here, so no item dissolves.
        registries.add(new MappedRegistry<>(TensuraCustomData.ITEM_DISSOLVING));
        server = new MinecraftServer(gameDirectory.resolve("saves").resolve("world"), new RegistryAccess.ImmutableRegistryAccess(registries));
        serverResources = new MultiPackResourceManager("data", modRoots());
        server.setResourceManager(serverResources);
        // A fixed overworld and nether, plus a level per dimension file. There is no end, unlike a
        // new Minecraft world.
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        server.addLevel(new ServerLevel(server, Level.NETHER));
        serverResources.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, stripped(file, "dimension/"));
            // A dimension generated with the overworld's settings gets the overworld's (flat) terrain.
            JsonObject generator = readJson(resource).getAsJsonObject().getAsJsonObject("generator");
            boolean overworldTerrain = generator != null && generator.has("settings")
                    && generator.get("settings").isJsonPrimitive() && generator.get("settings").getAsString().equals("minecraft:overworld");
            if (server.getLevel(dimension) == null) {
                server.addLevel(new ServerLevel(server, dimension, overworldTerrain));
            }
        });
        loadDamageTypes();
        loadRegistryTags();
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // Listeners reload one after another on this thread, with both executors running work in
        // place; Minecraft runs them side by side on worker threads.
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, serverResources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                    Runnable::run, Runnable::run).join();
        }
        registerGameTests();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started with levels {}", levelNames());
    }

    /** The @GameTestHolder classes of the mods, whose game tests the /test command runs, as NeoForge registers them. */
    private void registerGameTests() {
        for (ModCandidate mod : mods) {
            for (String holder : mod.gameTestHolders()) {
                try {
                    GameTestRegistry.register(Class.forName(holder, true, classLoader));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Failed to load game tests " + holder, e);
                }
            }
        }
    }

    /**
     * The data-driven biome registry the server's registry access holds: the stand-in generates no
     * terrain, so it has the one biome every level is made of (Level.getBiome answers minecraft:plains).
     */
    private static Registry<Biome> biomes() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
        return biomes;
    }

    @SuppressWarnings("unchecked")
    private static Registry<Enchantment> enchantments() {
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        List<ResourceKey<Enchantment>> keys = new ArrayList<>(List.of(Enchantments.SHARPNESS));
        for (java.lang.reflect.Field field : TensuraEnchantments.class.getFields()) {
            try {
                keys.add((ResourceKey<Enchantment>) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        keys.forEach(key -> enchantments.register(key, new Enchantment()));
        return enchantments;
    }

    private List<String> levelNames() {
        List<String> names = new ArrayList<>();
        server.getAllLevels().forEach(level -> names.add(level.dimension().location().toString()));
        return names;
    }

    /** data/&lt;ns&gt;/damage_type/*.json and data/&lt;ns&gt;/tags/damage_type/*.json into each level's damage table. */
    private void loadDamageTypes() {
        Map<ResourceKey<DamageType>, DamageType> types = new LinkedHashMap<>();
        serverResources.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            JsonObject json = readJson(resource).getAsJsonObject();
            DamageType type = new DamageType(json.get("message_id").getAsString(),
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
            types.put(ResourceKey.create(Registries.DAMAGE_TYPE, stripped(file, "damage_type/")), type);
        });
        Map<ResourceLocation, Set<ResourceLocation>> tags = readTags("tags/damage_type/");
        for (ServerLevel level : server.getAllLevels()) {
            types.forEach((key, type) -> level.damageSources().register(key, type));
            tags.forEach((tag, members) -> level.damageSources().bindTag(TagKey.create(Registries.DAMAGE_TYPE, tag),
                    members.stream().map(id -> ResourceKey.create(Registries.DAMAGE_TYPE, id)).toList()));
        }
    }

    /**
     * Each registry's tags from data/&lt;ns&gt;/tags/&lt;registry path&gt;/ (the registry's namespace comes
     * first in that path unless it is minecraft) bound to its holders; the host's skill and race
     * registries keep theirs in their tag tables too.
     */
    private void loadRegistryTags() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            ResourceLocation name = registry.key().location();
            String folder = "tags/" + (name.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? "" : name.getNamespace() + "/")
                    + name.getPath() + "/";
            Map<ResourceLocation, Set<ResourceLocation>> tags = readTags(folder);
            if (!tags.isEmpty()) {
                bindTags(registry, tags);
            }
            if (registry.key().equals(SkillRegistry.KEY)) {
                tags.forEach(SkillRegistry::bindTag);
            } else if (registry.key().equals(RaceRegistry.KEY)) {
                tags.forEach(RaceRegistry::bindTag);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, Set<ResourceLocation>> tags) {
        registry.holders().forEach(holder -> {
            List<TagKey<T>> held = new ArrayList<>();
            holder.tags().forEach(held::add);
            tags.forEach((tag, members) -> {
                if (members.contains(holder.key().location())) {
                    held.add(TagKey.create((ResourceKey<? extends Registry<T>>) registry.key(), tag));
                }
            });
            holder.bindTags(held);
        });
    }

    /** The tag files under the folder: tag id to member ids, "#tag" references resolved. */
    private Map<ResourceLocation, Set<ResourceLocation>> readTags(String folder) {
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        serverResources.listResources(folder.substring(0, folder.length() - 1), id -> id.getPath().endsWith(".json"))
                .forEach((file, resource) -> {
                    JsonObject json = readJson(resource).getAsJsonObject();
                    List<String> values = new ArrayList<>();
                    JsonArray array = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
                    for (JsonElement value : array) {
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                    // The lists of every pack are appended and "replace" is not read, while in
                    // Minecraft replace: true drops the entries of earlier packs.
                    raw.computeIfAbsent(stripped(file, folder), k -> new ArrayList<>()).addAll(values);
                });
        Map<ResourceLocation, Set<ResourceLocation>> resolved = new LinkedHashMap<>();
        raw.keySet().forEach(tag -> resolved.put(tag, resolveTag(tag, raw, new HashSet<>())));
        return resolved;
    }

    private static Set<ResourceLocation> resolveTag(ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Set<ResourceLocation> seen) {
        Set<ResourceLocation> members = new LinkedHashSet<>();
        if (!seen.add(tag)) {
            return members;
        }
        for (String value : raw.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                members.addAll(resolveTag(ResourceLocation.parse(value.substring(1)), raw, seen));
            } else {
                members.add(ResourceLocation.parse(value));
            }
        }
        return members;
    }

    /** ns:folder/a/b.json less the folder and the extension: ns:a/b. */
    private static ResourceLocation stripped(ResourceLocation file, String folder) {
        String path = file.getPath();
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length(), path.length() - ".json".length()));
    }

    private static JsonElement readJson(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the player and the client ------------------------------------------------------------

    /**
     * The single-player host joins: an operator (cheats on), at the overworld's spawn, with the
     * client's LocalPlayer and ClientLevel set up and both connection ends bound before
     * PlayerLoggedInEvent.
     */
    public void logIn(String name) {
        player = join(name);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(server.overworld());
        LocalPlayer local = new LocalPlayer(minecraft.level, player.getGameProfile());
        local.setId(player.getId());
        minecraft.player = local;
        minecraft.cameraEntity = local;
        followServerPlayer();
        clientConnection = new ClientPacketListener(minecraft, server.registryAccess());
        player.connection.connectClient(clientConnection::handle);
        NetworkRegistry.bindLocalConnection(() -> Minecraft.getInstance().player,
                id -> server.getPlayerList().getPlayer(id), server.registryAccess());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * A player joins at the overworld's spawn (each one a block east of those already in, where the
     * game spreads them around it), an operator, as every player of a game opened to LAN with cheats on.
     */
    private ServerPlayer join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        ServerPlayer joined = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        var spawn = overworld.getSharedSpawnPos();
        joined.moveTo(spawn.getX() + 0.5D + server.getPlayerList().getPlayers().size(), spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(joined);
        overworld.addFreshEntity(joined);
        return joined;
    }

    /** A second player joins the game from another machine: its client is not in this JVM, so what is sent to it is only kept. */
    public ServerPlayer logInOther(String name) {
        ServerPlayer other = join(name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
        return other;
    }

    /** A dead player respawns (the game's respawn button): the host player's client follows the new player object. */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerPlayer respawned = server.getPlayerList().respawn(dead);
        if (dead == player) {
            player = respawned;
        }
        return respawned;
    }

    /** The host player leaves the game: the client logs out (ClientPlayerNetworkEvent.LoggingOut), then the server lets the player go. */
    public void quit() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().player));
        logOut(player);
    }

    /** The player leaves the game: PlayerLoggedOutEvent, then it is taken off the player list and out of its level. */
    public void logOut(ServerPlayer leaving) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.getPlayerList().remove(leaving);
        leaving.level().removeEntity(leaving);
        leaving.discard();
    }

    /** The client follows its player on the server: same level and position. */
    private void followServerPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || player == null) {
            return;
        }
        if (minecraft.level == null || !minecraft.level.dimension().equals(player.level().dimension())) {
            minecraft.level = new ClientLevel(player.level());
            minecraft.player.setLevel(minecraft.level);
        }
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    // ---- ticking ------------------------------------------------------------------------------

    /**
     * One game tick: the server's (the payloads that reached it, its levels' block ticks and
     * entities, the running game tests, then the tasks queued for its wait between ticks), then
     * the client's (the payloads that reached it first).
     */
    public void tick() {
        NetworkRegistry.deliverPending();
        server.runPendingTasks();
        // haveTime always answers true, as if the server never runs behind.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) {
            level.setGameTime(level.getGameTime() + 1);
            level.setDayTime(level.getDayTime() + 1);
            level.runBlockTicks();
            for (Entity entity : List.copyOf(level.getAllEntities())) {
                if (!entity.isRemoved() && entity.level() == level) {
                    tickEntity(entity);
                }
            }
        }
        GameTestTicker.SINGLETON.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        server.runPendingTasks();
        followServerPlayer();
        Minecraft minecraft = Minecraft.getInstance();
        NetworkRegistry.deliverPending();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        LocalPlayer local = minecraft.player;
        if (local != null) {
            // The movement keys become the player's input (listeners may change it); the sneak state
            // goes to the server, and the camera takes the angles the view listeners leave.
            local.input.shiftKeyDown = minecraft.options.keyShift.isDown();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(local, local.input));
            local.setShiftKeyDown(local.input.shiftKeyDown);
            player.setShiftKeyDown(local.input.shiftKeyDown);
            Camera camera = minecraft.gameRenderer.getMainCamera();
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeCameraAngles(camera, 1.0D, local.getYRot(), local.getXRot(), 0.0F));
            camera.setRotation(angles.getYaw(), angles.getPitch());
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** An entity's tick inside EntityTickEvent (Pre may cancel it); a player's also inside PlayerTickEvent. */
    private static void tickEntity(Entity entity) {
        EntityTickEvent.Pre pre = NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
        if (pre.isCanceled()) {
            return;
        }
        if (entity instanceof Player ticked) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(ticked));
            entity.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(ticked));
        } else {
            entity.tick();
        }
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    // ---- access -------------------------------------------------------------------------------

    public MinecraftServer server() {
        return server;
    }

    /** The logged-in player on the server. */
    public ServerPlayer player() {
        return player;
    }

    /** The first loaded mod's id (the mod this host runs). */
    public String modId() {
        return mods.getFirst().modId();
    }
}
