/*
 * Decides whether Troverhaul overrides a given skill by combining an integer mode game rule with
 * the whitelist, blacklist and specific-skill sets kept in SkillOverrideData. registerGamerules()
 * must run before the mode can be read, and failed reads fall back to the default mode. The list
 * getters return the saved data's live sets. The add and remove methods change those sets in place
 * and mark the data dirty so the change gets written. The class also supplies the reflective game
 * rule type factories used by the other gamerule classes.
 */
package com.github.syrabex.troverhaul.compatibility;

import com.github.syrabex.troverhaul.Troverhaul;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class SkillOverrideGameruleManager {
    // Gamerule
    public static final String GAMERULE_OVERRIDE_MODE = "troverhaulSkillOverrideMode";

    // Mode values(for gamerule system)
    public static final int MODE_DISABLED = 0;
    /**
     * Mode integers are the raw game rule values. Any value outside 0 to 4 gives no override by
     * mode in shouldOverrideSkill and is described as unknown.
     */
    public static final int MODE_ALL = 1;
    public static final int MODE_NONE = 2;
    public static final int MODE_WHITELIST_ONLY = 3;
    public static final int MODE_BLACKLIST_ONLY = 4;

    // Gamerule keys
    public static GameRules.Key<GameRules.IntegerValue> OVERRIDE_MODE_RULE;

    // Default values
    private static final int DEFAULT_MODE = MODE_BLACKLIST_ONLY;
    /**
     * These fallbacks are used only when no server is given, and they match SkillOverrideData's
     * own defaults.
     */
    private static final String DEFAULT_WHITELIST = "tensura,manascore";
    private static final String DEFAULT_BLACKLIST = "";
    private static final String DEFAULT_SPECIFIC = "";

    /**
     * Register gamerules
     */
    public static void registerGamerules() {
        // The default mode is MODE_BLACKLIST_ONLY (4). With the default empty blacklist, every
        // skill is therefore overridden on a new world until the rule or the lists change.
        OVERRIDE_MODE_RULE = GameRules.register(
                GAMERULE_OVERRIDE_MODE,
                GameRules.Category.MISC,
                createIntegerType(DEFAULT_MODE)
        );
        Troverhaul.LOGGER.info("Registered skill override gamerules");
    }

    /**
     * Get current override mode.
     */
    public static int getOverrideMode(MinecraftServer server) {
        // Without a server or overworld, the default 4 is returned.
        if (server == null) return DEFAULT_MODE;

        ServerLevel level = server.overworld();
        if (level == null) return DEFAULT_MODE;

        try {
            // Any exception while reading the rule is logged and falls back to 4.
            return getInt(level, OVERRIDE_MODE_RULE);
        } catch (Exception e) {
            Troverhaul.LOGGER.warn("Could not get override mode from gamerules, using default: {}", DEFAULT_MODE);
            return DEFAULT_MODE;
        }
    }

    /**
     * Set override mode gamerule
     */
    public static void setOverrideMode(MinecraftServer server, int mode) {
        // Without a server or overworld, the call does nothing.
        if (server == null) return;

        ServerLevel level = server.overworld();
        if (level == null) return;

        try {
            GameRules.IntegerValue rule = level.getGameRules().getRule(OVERRIDE_MODE_RULE);
            // The value is stored without a range check. A mode outside 0 to 4 makes
            // shouldOverrideSkill return false for every skill not in the specific set.
            rule.set(mode, server);
        } catch (Exception e) {
            Troverhaul.LOGGER.warn("Failed to set override mode gamerule: {}", e.getMessage());
        }
    }

    /**
     * Get whitelist as Set<String>
     */
    public static Set<String> getWhitelist(MinecraftServer server) {
        // With no server, a fresh default set is returned that is not tied to any saved data.
        if (server == null) {
            return parseModIdList(DEFAULT_WHITELIST);
        }

        SkillOverrideData data = SkillOverrideData.get(server);
        // Returns the saved data's own set, so adding to it changes the saved state.
        return data.getWhitelist();
    }

    /**
     * Get blacklist as Set<String>
     */
    public static Set<String> getBlacklist(MinecraftServer server) {
        if (server == null) {
            return parseModIdList(DEFAULT_BLACKLIST);
        }

        SkillOverrideData data = SkillOverrideData.get(server);
        return data.getBlacklist();
    }

    /**
     * Get specific skill overrides as Set<ResourceLocation>
     */
    public static Set<ResourceLocation> getSpecificOverrides(MinecraftServer server) {
        if (server == null) {
            return parseSkillIdList(DEFAULT_SPECIFIC);
        }

        SkillOverrideData data = SkillOverrideData.get(server);
        return data.getSpecific();
    }


    /* Gamerule availability helper methods */
    public static boolean getBoolean(Level level, GameRules.Key<GameRules.BooleanValue> ruleKey) {
        if (level == null) {
            return false;
        }
        GameRules.Value<?> value = level.getGameRules().getRule(ruleKey);
        // The pattern match yields false if the key maps to a value that is not boolean.
        return value instanceof GameRules.BooleanValue boolVal && boolVal.get();
    }

    public static int getInt(Level level, GameRules.Key<GameRules.IntegerValue> ruleKey) {
        if (level == null) {
            return 0;
        }
        GameRules.Value<?> value = level.getGameRules().getRule(ruleKey);
        // A null level returns 0, which equals MODE_DISABLED as a mode. Unlike getBoolean, this
        // casts directly and throws ClassCastException for a non-integer value, which
        // getOverrideMode catches.
        return ((GameRules.IntegerValue) value).get();
    }

    public static GameRules.Type<GameRules.BooleanValue> createBooleanType(boolean defaultValue) {
        // Tries each candidate name in order. A missing method moves on to the next name, while
        // any other reflective failure stops at once with a RuntimeException. If no name exists,
        // the method throws and registration cannot proceed.
        String[] methodNames = {"m_46250_", "create"};

        for (String name : methodNames) {
            try {
                Method m = GameRules.BooleanValue.class.getDeclaredMethod(name, boolean.class);
                m.setAccessible(true);
                // invoke with a null receiver calls the method as static, and the result is cast
                // unchecked to the boolean rule type.
                return (GameRules.Type<GameRules.BooleanValue>) m.invoke(null, defaultValue);
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) {
                throw new RuntimeException("Failed to create boolean GameRule type via method '" + name + "'", e);
            }
        }

        throw new RuntimeException("Failed to create boolean GameRule type: no suitable create method found");
    }

    public static GameRules.Type<GameRules.IntegerValue> createIntegerType(int defaultValue) {
        // Uses the same search as createBooleanType over three names. It serves the mode rule here
        // and the subordinate count rule in SentientBeingGamerules, so either registration throws
        // if none of the names resolves.
        String[] methodNames = {"m_46312_", "m_46251_", "create"};

        for (String name : methodNames) {
            try {
                Method m = GameRules.IntegerValue.class.getDeclaredMethod(name, int.class);
                m.setAccessible(true);
                return (GameRules.Type<GameRules.IntegerValue>) m.invoke(null, defaultValue);
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) {
                throw new RuntimeException("Failed to create integer GameRule type via method '" + name + "'", e);
            }
        }

        throw new RuntimeException("Failed to create integer GameRule type: no suitable create method found");
    }


    /**
     * Check if a skill should be overridden based on current settings
     */
    public static boolean shouldOverrideSkill(ResourceLocation skillLocation, MinecraftServer server) {
        // A null server never overrides.
        if (server == null) return false;

        // Order matters here. MODE_DISABLED returns false before the specific set is checked, but
        // a specific entry returns true in every other mode, even MODE_NONE or an unknown value.
        // All three sets are read up front even when the mode leaves them unused.
        int mode = getOverrideMode(server);
        Set<String> whitelist = getWhitelist(server);
        Set<String> blacklist = getBlacklist(server);
        Set<ResourceLocation> specific = getSpecificOverrides(server);

        // Check mode
        if (mode == MODE_DISABLED) return false;

        // Check specific overrides (always override these unless disabled)
        if (specific.contains(skillLocation)) return true;

        // Check based on mode
        switch (mode) {
            case MODE_ALL:
                return true;

            case MODE_NONE:
                return false;

            case MODE_WHITELIST_ONLY:
                // Whitelist and blacklist match only the namespace. With blacklist {foo} in mode
                // 4, foo:bar is not overridden while tensura:x is. In mode 3 with the default
                // whitelist, tensura:x is overridden and foo:bar is not.
                return whitelist.contains(skillLocation.getNamespace());

            case MODE_BLACKLIST_ONLY:
                return !blacklist.contains(skillLocation.getNamespace());

            // Unrecognised mode values end with no override.
            default:
                return false;
        }
    }

    /**
     * Add a mod to whitelist
     */
    public static boolean addToWhitelist(String modId, MinecraftServer server) {
        if (server == null) return false;

        Set<String> whitelist = getWhitelist(server);
        // The set from getWhitelist is the saved one, so add() both checks for a duplicate and
        // inserts, and setDirty() then marks the data for writing. A duplicate returns false and
        // marks nothing.
        if (whitelist.add(modId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Added {} to whitelist", modId);
            return true;
        }
        return false;
    }

    /**
     * Remove a mod from whitelist
     */
    public static boolean removeFromWhitelist(String modId, MinecraftServer server) {
        if (server == null) return false;

        Set<String> whitelist = getWhitelist(server);
        // remove() returns false when modId was absent, so nothing is marked dirty.
        if (whitelist.remove(modId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Removed {} from whitelist", modId);
            return true;
        }
        return false;
    }

    /**
     * Add a mod to blacklist
     */
    public static boolean addToBlacklist(String modId, MinecraftServer server) {
        if (server == null) return false;

        Set<String> blacklist = getBlacklist(server);
        // Blacklist edits take effect only in MODE_BLACKLIST_ONLY, but the set is stored whatever
        // the mode.
        if (blacklist.add(modId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Added {} to blacklist", modId);
            return true;
        }
        return false;
    }

    /**
     * Remove a mod from blacklist
     */
    public static boolean removeFromBlacklist(String modId, MinecraftServer server) {
        if (server == null) return false;

        Set<String> blacklist = getBlacklist(server);
        if (blacklist.remove(modId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Removed {} from blacklist", modId);
            return true;
        }
        return false;
    }

    /**
     * Add a specific skill override
     */
    public static boolean addSpecificOverride(ResourceLocation skillId, MinecraftServer server) {
        if (server == null) return false;

        Set<ResourceLocation> specific = getSpecificOverrides(server);
        // Specific ids take effect in every mode except MODE_DISABLED.
        if (specific.add(skillId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Added {} to specific overrides", skillId);
            return true;
        }
        return false;
    }

    /**
     * Remove a specific skill override
     */
    public static boolean removeSpecificOverride(ResourceLocation skillId, MinecraftServer server) {
        if (server == null) return false;

        Set<ResourceLocation> specific = getSpecificOverrides(server);
        // Once an id is removed, the mode-based rules decide that skill again.
        if (specific.remove(skillId)) {
            SkillOverrideData data = SkillOverrideData.get(server);
            data.setDirty();
            Troverhaul.LOGGER.info("Removed {} from specific overrides", skillId);
            return true;
        }
        return false;
    }

    /**
     * Helper: Parse comma-separated mod IDs into a set
     */
    private static Set<String> parseModIdList(String value) {
        // Parses like SkillOverrideData.parseStringSet, splitting, trimming and dropping blanks; a
        // value of only whitespace gives an empty set.
        if (value == null || value.trim().isEmpty()) {
            return new HashSet<>();
        }

        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Helper: Parse comma-separated skill IDs into a set of ResourceLocation
     */
    private static Set<ResourceLocation> parseSkillIdList(String value) {
        // Blank entries are dropped before parsing, and ids that tryParse rejects become null and
        // are filtered out.
        if (value == null || value.trim().isEmpty()) {
            return new HashSet<>();
        }

        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(str -> {
                    try {
                        return ResourceLocation.tryParse(str);
                    } catch (Exception e) {
                        Troverhaul.LOGGER.warn("Invalid skill ID format: {}", str);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Validate that whitelist/blacklist contains only valid mod IDs
     */
    private static boolean isValidModIdList(String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }

        return Arrays.stream(value.split(","))
                .map(String::trim)
                .allMatch(s -> !s.isEmpty() && s.matches("[a-z0-9_-]+"));
    }

    /**
     * Validate that specific override contains valid resource locations
     */
    private static boolean isValidSkillIdList(String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }

        return Arrays.stream(value.split(","))
                .map(String::trim)
                .allMatch(s -> {
                    try {
                        ResourceLocation.tryParse(s);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
    }

    /**
     * Get human-readable mode description
     */
    public static String getModeDescription(int mode) {
        // Maps a mode value to its label; values outside 0 to 4 give "Unknown mode".
        return switch (mode) {
            case MODE_DISABLED -> "Disabled (Override system not initiated)";
            case MODE_ALL -> "All (Troverhaul overrides all conflicting skills)";
            case MODE_NONE -> "None (Other mods override Troverhaul skills)";
            case MODE_WHITELIST_ONLY -> "Whitelist only (Only override skills from whitelisted mods)";
            case MODE_BLACKLIST_ONLY -> "Blacklist only (Override everything except blacklisted mods)";
            default -> "Unknown mode";
        };
    }
}
