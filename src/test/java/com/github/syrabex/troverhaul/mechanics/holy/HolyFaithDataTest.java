/*
 * Checks the per-server faith store. A follower is declared, given faith and a prayer mark on one
 * server, then read back by a fresh server over the same world folder once the overworld's data
 * storage is saved. Re-declaring the follower for another deity keeps part of its faith, and faith
 * stays between 0 and Integer.MAX_VALUE.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HolyFaithDataTest {
    @TempDir
    Path worldDir;

    /**
     * Each call opens a new server on the same temp folder, so a second server sees only what the
     * first one saved.
     */
    private MinecraftServer server() {
        MinecraftServer server = new MinecraftServer(worldDir, RegistryAccess.EMPTY);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        return server;
    }

    @Test
    void followersSurviveSaveAndLoad() {
        UUID id = UUID.randomUUID();
        MinecraftServer first = server();
        HolyFaithData data = HolyFaithData.get(first);
        data.declare(id, "Hinata", "minecraft:player", true, "troverhaul:luminous", 0.1D);
        data.addFaith(id, 1234);
        data.markPrayer(id, 0L, 12_000L);
        first.overworld().getDataStorage().save();

        HolyFaithData.FollowerRecord loaded = HolyFaithData.get(server()).follower(id).orElseThrow();
        assertEquals("Hinata", loaded.name());
        assertEquals("troverhaul:luminous", loaded.deityKey());
        assertEquals(1234, loaded.faith());
        assertTrue(loaded.player());
    }

    @Test
    void switchingDeityKeepsRetainedFaithAndFaithIsClamped() {
        HolyFaithData data = HolyFaithData.get(server());
        UUID id = UUID.randomUUID();
        data.declare(id, "Hinata", "minecraft:player", true, "troverhaul:luminous", 0.5D);
        data.addFaith(id, 37);
        // With a retention of 0.5, 37 faith becomes 18 on switching deity: 18.5 is rounded down.
        assertEquals(18, data.declare(id, "Hinata", "minecraft:player", true, "troverhaul:rimuru", 0.5D).faith());
        assertEquals(0, data.addFaith(id, -1000));
        data.addFaith(id, Integer.MAX_VALUE);
        // Adding past Integer.MAX_VALUE saturates there instead of overflowing to a negative
        // value.
        assertEquals(Integer.MAX_VALUE, data.addFaith(id, 5));
        // An id that was never declared gains nothing and reads as 0.
        assertEquals(0, data.addFaith(UUID.randomUUID(), 10));
    }
}
