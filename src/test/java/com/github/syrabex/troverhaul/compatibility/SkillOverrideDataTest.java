/*
 * Checks that the per-world override lists persist and parse as expected. A fresh world is seeded
 * with the default whitelist, edits are saved through the overworld's data storage, and a second
 * server on the same directory reads them back. A stored tag is parsed into trimmed sets, with
 * blank entries and unreadable ids dropped.
 */
package com.github.syrabex.troverhaul.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-world override lists the skill override gamerule mode reads. */
class SkillOverrideDataTest {
    private static final ResourceLocation CARNATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "carnation");

    @TempDir
    Path worldDir;

    /**
     * Each call builds a new server over the same temporary directory, so a second call reads what
     * the first one saved.
     */
    private MinecraftServer server() {
        MinecraftServer server = new MinecraftServer(worldDir, RegistryAccess.EMPTY);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        return server;
    }

    @Test
    void aNewWorldStartsFromTheDefaultsAndAnEmptiedListStaysEmpty() {
        MinecraftServer first = server();
        SkillOverrideData data = SkillOverrideData.get(first);
        // The defaults a new world starts with.
        assertEquals(Set.of("tensura", "manascore"), data.getWhitelist());
        data.getWhitelist().clear();
        data.getBlacklist().add("mymod");
        data.getSpecific().add(CARNATION);
        data.setDirty();
        // setDirty marks the data for writing, and save then writes it into the world folder.
        first.overworld().getDataStorage().save();

        SkillOverrideData loaded = SkillOverrideData.get(server());
        // The emptied whitelist loads as empty instead of being seeded again.
        assertEquals(Set.of(), loaded.getWhitelist());
        assertEquals(Set.of("mymod"), loaded.getBlacklist());
        assertEquals(Set.of(CARNATION), loaded.getSpecific());
    }

    @Test
    void storedListsAreTrimmedAndUnreadableIdsDropped() {
        CompoundTag tag = new CompoundTag();
        // Comma-separated entries with padding and a blank one: trimming keeps two names and drops
        // the blank.
        tag.putString("Whitelist", " tensura, ,mymod ");
        // The second entry is not a valid id and is dropped, leaving only carnation.
        tag.putString("Specific", "troverhaul:carnation, Not An Id!");
        SkillOverrideData data = new SkillOverrideData(tag);
        assertEquals(Set.of("tensura", "mymod"), data.getWhitelist());
        assertEquals(Set.of(CARNATION), data.getSpecific());
        // A list missing from the tag is left empty, not seeded with the defaults.
        assertEquals(Set.of(), data.getBlacklist());
    }
}
