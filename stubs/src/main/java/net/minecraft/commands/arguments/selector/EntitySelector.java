// Stand-in for Minecraft's EntitySelector: a player name, UUID or @s/@p/@a/@e selector (with limit, sort, distance, type and name options) resolved against the source's server and level.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType ERROR_NO_ENTITIES_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType ERROR_NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No player was found"));
    static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(
            new LiteralMessage("Invalid name or UUID"));
    static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            type -> new LiteralMessage("Unknown selector type '" + type + "'"));
    static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR = new SimpleCommandExceptionType(
            new LiteralMessage("Missing selector type"));
    static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            option -> new LiteralMessage("Unknown option '" + option + "'"));
    static final DynamicCommandExceptionType ERROR_INVALID_OPTION = new DynamicCommandExceptionType(
            option -> new LiteralMessage("Invalid value for option '" + option + "'"));
    static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS = new SimpleCommandExceptionType(
            new LiteralMessage("Expected end of options"));
    static final DynamicCommandExceptionType ERROR_UNKNOWN_ENTITY_TYPE = new DynamicCommandExceptionType(
            type -> new LiteralMessage("Unknown entity type '" + type + "'"));

    /** The selector kinds, as typed after '@'. */
    public static final List<String> SELECTORS = List.of("@s", "@p", "@a", "@e");

    public enum Sort {
        ARBITRARY,
        NEAREST,
        FURTHEST
    }

    private int maxResults = Integer.MAX_VALUE;
    private boolean includesEntities;
    private boolean currentEntity;
    @Nullable
    private String playerName;
    @Nullable
    private UUID entityUUID;
    private Sort sort = Sort.ARBITRARY;
    @Nullable
    private Double minDistance;
    @Nullable
    private Double maxDistance;
    @Nullable
    private EntityType<?> type;
    private boolean typeInverse;
    @Nullable
    private String name;
    private boolean nameInverse;

    private EntitySelector() {
    }

    public int getMaxResults() {
        return maxResults;
    }

    /** False when the selector can only ever find players (a name, @p, @a). */
    public boolean includesEntities() {
        return includesEntities;
    }

    /** True for @s. */
    public boolean isSelfSelector() {
        return currentEntity;
    }

    /** Whether the search stays in the source's level: a distance or nearest/furthest sort needs positions there. */
    private boolean isWorldLimited() {
        return minDistance != null || maxDistance != null || sort != Sort.ARBITRARY;
    }

    // ---- parsing ----

    /** Reads a selector, a UUID or a player name from the reader. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = new EntitySelector();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            selector.parseSelector(reader);
        } else {
            selector.parseNameOrUUID(reader);
        }
        return selector;
    }

    private void parseNameOrUUID(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        maxResults = 1;
        try {
            entityUUID = UUID.fromString(text);
            includesEntities = true;
        } catch (IllegalArgumentException notUuid) {
            if (text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            playerName = text;
            includesEntities = false;
        }
    }

    private void parseSelector(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            throw ERROR_MISSING_SELECTOR.createWithContext(reader);
        }
        char kind = reader.read();
        // Only @s, @p, @a and @e are known to this stub; the real Minecraft parser also accepts @r
        // (a random player), which here ends in the unknown-selector error.
        switch (kind) {
            case 's' -> {
                currentEntity = true;
                includesEntities = true;
                maxResults = 1;
            }
            case 'p' -> {
                includesEntities = false;
                maxResults = 1;
                sort = Sort.NEAREST;
            }
            case 'a' -> includesEntities = false;
            case 'e' -> includesEntities = true;
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions(reader);
        }
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int optionStart = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            int valueStart = reader.getCursor();
            // Only limit, sort, distance, type and name are read here; real selector options such
            // as x, y, z, dx, tag, team, scores, gamemode or nbt fall to the unknown-option error
            // in this stub.
            switch (option) {
                case "limit" -> {
                    int limit = reader.readInt();
                    if (limit < 1 || currentEntity) {
                        reader.setCursor(valueStart);
                        throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                    }
                    maxResults = limit;
                }
                case "sort" -> {
                    String value = reader.readUnquotedString();
                    try {
                        // Only arbitrary, nearest and furthest exist here, so sort=random, which
                        // real Minecraft accepts, is rejected as an invalid value.
                        sort = Sort.valueOf(value.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        reader.setCursor(valueStart);
                        throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                    }
                }
                case "distance" -> parseDistance(reader, valueStart, option);
                case "type" -> {
                    if (!includesEntities && !currentEntity) {
                        reader.setCursor(optionStart);
                        throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                    }
                    if (reader.canRead() && reader.peek() == '!') {
                        reader.skip();
                        typeInverse = true;
                    }
                    // Only a plain id is read; real Minecraft also takes an entity type tag
                    // written with a leading '#', which this stub does not parse.
                    int idStart = reader.getCursor();
                    while (reader.canRead() && isAllowedInId(reader.peek())) {
                        reader.skip();
                    }
                    String id = reader.getString().substring(idStart, reader.getCursor());
                    ResourceLocation location = ResourceLocation.tryParse(id);
                    EntityType<?> found = location == null ? null : BuiltInRegistries.ENTITY_TYPE.get(location);
                    if (found == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
                        reader.setCursor(idStart);
                        throw ERROR_UNKNOWN_ENTITY_TYPE.createWithContext(reader, id);
                    }
                    type = found;
                    // Only players can match a plain type=player, so such a selector counts as players-only.
                    if (!typeInverse && found == EntityType.PLAYER && !currentEntity) {
                        includesEntities = false;
                    }
                }
                case "name" -> {
                    if (reader.canRead() && reader.peek() == '!') {
                        reader.skip();
                        nameInverse = true;
                    }
                    name = reader.readString();
                }
                default -> {
                    reader.setCursor(optionStart);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                continue;
            }
            if (reader.canRead() && reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
        }
        reader.skip();
    }

    /** "R" (exactly), "..R", "R.." or "A..B", none negative. */
    private void parseDistance(StringReader reader, int valueStart, String option) throws CommandSyntaxException {
        Double min = null;
        Double max = null;
        if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
            reader.skip();
            reader.skip();
            max = readDistanceNumber(reader);
        } else {
            min = readDistanceNumber(reader);
            if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
                reader.skip();
                reader.skip();
                if (reader.canRead() && isNumberStart(reader.peek())) {
                    max = readDistanceNumber(reader);
                }
            } else {
                max = min;
            }
        }
        if ((min != null && min < 0) || (max != null && max < 0) || (min != null && max != null && min > max)) {
            reader.setCursor(valueStart);
            throw ERROR_INVALID_OPTION.createWithContext(reader, option);
        }
        minDistance = min;
        maxDistance = max;
    }

    private static boolean isAllowedInId(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }

    private static boolean isNumberStart(char c) {
        return (c >= '0' && c <= '9') || c == '-';
    }

    /** A number that stops before a following "..". */
    private static double readDistanceNumber(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedNumber(reader.peek()))
                && !(reader.peek() == '.' && reader.canRead(2) && reader.peek(1) == '.')) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw ERROR_INVALID_OPTION.createWithContext(reader, "distance");
        }
    }

    // ---- resolving ----

    /** The entities the selector picks for the source, at most getMaxResults() of them. */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        // No permission check is made here, whereas real Minecraft refuses @-selectors (though not
        // plain names or UUIDs) from sources below the required permission level.
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = playerByName(server, playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            if (server != null) {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityUUID);
                    if (entity != null) {
                        return List.of(entity);
                    }
                }
            }
            return List.of();
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && matches(self, source) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        for (Entity entity : candidates(source)) {
            if (matches(entity, source)) {
                found.add(entity);
            }
        }
        if (sort == Sort.NEAREST) {
            found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(origin)));
        } else if (sort == Sort.FURTHEST) {
            found.sort(Comparator.comparingDouble((Entity entity) -> entity.distanceToSqr(origin)).reversed());
        }
        return found.size() > maxResults ? List.copyOf(found.subList(0, maxResults)) : found;
    }

    /** Players (of the source's level when the search is limited to it), or else every entity alive. */
    private List<Entity> candidates(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        MinecraftServer server = source.getServer();
        if (!includesEntities) {
            if (isWorldLimited() || server == null) {
                if (source.getLevel() != null) {
                    out.addAll(source.getLevel().players());
                }
            } else {
                out.addAll(server.getPlayerList().getPlayers());
            }
            return out;
        }
        List<ServerLevel> levels = new ArrayList<>();
        if (isWorldLimited() || server == null) {
            if (source.getLevel() != null) {
                levels.add(source.getLevel());
            }
        } else {
            server.getAllLevels().forEach(levels::add);
        }
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.isAlive()) {
                    out.add(entity);
                }
            }
        }
        return out;
    }

    private boolean matches(Entity entity, CommandSourceStack source) {
        if (type != null && (entity.getType() == type) == typeInverse) {
            return false;
        }
        if (name != null && entity.getName().getString().equals(name) == nameInverse) {
            return false;
        }
        if (minDistance != null || maxDistance != null) {
            if (entity.level() != source.getLevel()) {
                return false;
            }
            double distanceSqr = entity.distanceToSqr(source.getPosition());
            if (minDistance != null && distanceSqr < minDistance * minDistance) {
                return false;
            }
            if (maxDistance != null && distanceSqr > maxDistance * maxDistance) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static ServerPlayer playerByName(@Nullable MinecraftServer server, String name) {
        return server == null ? null : server.getPlayerList().getPlayerByName(name);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw ERROR_NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }

    /** The players among what the selector picks. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) {
            throw ERROR_NO_PLAYERS_FOUND.create();
        }
        if (players.size() > 1) {
            throw ERROR_NOT_SINGLE_PLAYER.create();
        }
        return players.get(0);
    }
}
