// Stand-in for Minecraft's MinecraftServer: the integrated server's levels, players, scoreboard, game rules, profiles and directory.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final Path serverDirectory;
    private final RegistryAccess registryAccess;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameRules gameRules = new GameRules();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final MinecraftSessionService sessionService = MinecraftSessionService.OFFLINE;
    private int tickCount;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public MinecraftServer(Path serverDirectory, RegistryAccess registryAccess) {
        this.serverDirectory = serverDirectory;
        this.registryAccess = registryAccess;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The session service; the stand-in server runs offline, with no session server behind it. */
    public MinecraftSessionService getSessionService() {
        return sessionService;
    }

    private net.minecraft.server.packs.resources.ResourceManager resourceManager = (path, filter) -> Map.of();

    /** The data of the server's packs (each mod's data/). */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** A path inside the server's directory. */
    public Path getFile(String name) {
        return serverDirectory.resolve(name);
    }

    // ---- commands ----

    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    /** The server's commands; RegisterCommandsEvent is posted with their dispatcher. */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    /** The permission level of the profile's commands: its operator level, 0 for others. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        return playerList.getOperatorLevel(profile);
    }

    /** The console as a command source: top permission level, at the overworld's spawn. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        net.minecraft.core.BlockPos spawn = overworld == null ? net.minecraft.core.BlockPos.ZERO : overworld.getSharedSpawnPos();
        net.minecraft.world.phys.Vec3 position = new net.minecraft.world.phys.Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
        return new net.minecraft.commands.CommandSourceStack(this, overworld, position, 4, null);
    }

    // ---- levels ----

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    /** The level of that dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        // A copy here, while Minecraft returns the live values of its level map.
        return List.copyOf(levels.values());
    }

    // ---- ticking ----

    public int getTickCount() {
        return tickCount;
    }

    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private boolean runningTask;

    /**
     * Runs the task at once on the server thread (the one thread here), or, while a queued task is
     * running, queues it for the server's wait between ticks.
     */
    public void execute(Runnable task) {
        // On the server thread Minecraft runs the task at once even while queued tasks run; this
        // stub queues it then.
        if (runningTask) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    /** Queues the task for the server's wait between ticks. */
    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    /** Runs the tasks queued so far (the server does this between ticks). */
    public void runPendingTasks() {
        Runnable task;
        runningTask = true;
        try {
            while ((task = pendingTasks.poll()) != null) {
                task.run();
            }
        } finally {
            runningTask = false;
        }
    }

    /** Counts one server tick. */
    public void tickServer() {
        // Only advances the count here, while Minecraft's tick also ticks the levels.
        tickCount++;
    }
}
