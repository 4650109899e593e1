/*
 * Writes a chat history file by hand into the world's data folder, in the layout a save uses. It
 * then opens a server on that folder, so that ManipulatorChatHistoryData.get loads the file. One
 * test checks that channels stored without a ChannelId are reachable again under the id derived
 * from manipulator, type and members. The other checks that a manipulator with 64 saved channels
 * of an unknown type can still open a direct channel within five seconds.
 */
package com.github.syrabex.troverhaul.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.github.syrabex.troverhaul.network.ManipulatorChatHistoryData.ChannelType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Manipulator channels loaded from saves written before the current form. */
class ManipulatorChatHistoryDataTest {
    private static final UUID MANIPULATOR = UUID.randomUUID();
    private static final UUID RIMURU = UUID.randomUUID();
    private static final UUID MILIM = UUID.randomUUID();

    @TempDir
    Path worldDir;

    /** Loads the channels from a save holding them as save() writes them, but without channel ids. */
    private ManipulatorChatHistoryData load(CompoundTag... saved) throws IOException {
        ListTag channels = new ListTag();
        channels.addAll(List.of(saved));
        CompoundTag data = new CompoundTag();
        data.put("Channels", channels);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        // NbtIo does not create parent folders, so data/ is made first.
        Files.createDirectories(worldDir.resolve("data"));
        // The entries are wrapped in a data compound and written gzip-compressed under data/, the
        // layout the get call below reads back.
        NbtIo.writeCompressed(root, worldDir.resolve("data/troverhaul_manipulator_chat_history.dat"));
        MinecraftServer server = new MinecraftServer(worldDir, RegistryAccess.EMPTY);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        return ManipulatorChatHistoryData.get(server);
    }

    /**
     * Builds one saved channel with a single member and a single line: Manipulator, Type, Members
     * and Lines, but no ChannelId. The member is stored as an NBT int-array UUID.
     */
    private static CompoundTag channel(String type, UUID member, String message) {
        ListTag members = new ListTag();
        members.add(NbtUtils.createUUID(member));
        CompoundTag line = new CompoundTag();
        line.putString("Message", message);
        ListTag lines = new ListTag();
        lines.add(line);
        CompoundTag channel = new CompoundTag();
        channel.putUUID("Manipulator", MANIPULATOR);
        channel.putString("Type", type);
        channel.put("Members", members);
        channel.put("Lines", lines);
        return channel;
    }

    /**
     * Turns a channel's lines into their message texts in stored order, so the assertions can
     * compare plain lists.
     */
    private static List<String> messages(ManipulatorChatHistoryData data, UUID channelId) {
        return data.getLines(channelId).stream().map(ManipulatorChatHistoryData.ChatLine::message).toList();
    }

    @Test
    void channelsSavedWithoutIdsAreFoundByTheirMembers() throws IOException {
        ManipulatorChatHistoryData data = load(channel("DIRECT", RIMURU, "Hold the gate"),
                channel("DIRECT", MILIM, "Scout the east"));
        // Asking with the same manipulator, type and member returns the loaded channel rather than
        // a fresh one, which is why its old line comes before the new one.
        UUID toRimuru = data.getOrCreateChannel(MANIPULATOR, ChannelType.DIRECT, List.of(RIMURU), "").id();
        data.addLine(toRimuru, MANIPULATOR, "Manipulator", "Report");
        assertEquals(List.of("Hold the gate", "Report"), messages(data, toRimuru));
        // channelId computes the id straight from manipulator, type and members, and it matches
        // the id the loaded Milim channel was given.
        assertEquals(List.of("Scout the east"),
                messages(data, ManipulatorChatHistoryData.channelId(MANIPULATOR, ChannelType.DIRECT, List.of(MILIM))));
    }

    @Test
    void aManipulatorFullOfGeneralChannelsStillOpensANewOne() throws IOException {
        CompoundTag[] saved = new CompoundTag[64];
        for (int i = 0; i < saved.length; i++) {
            // A type unknown here loads as GENERAL.
            saved[i] = channel("RELAY", UUID.randomUUID(), "Line " + i);
            // These channels do carry ids, so none has to be derived for them on load.
            saved[i].putUUID("ChannelId", UUID.randomUUID());
        }
        ManipulatorChatHistoryData data = load(saved);
        // The preemptive timeout runs the call on another thread and fails the test after five
        // seconds, so a search that never ends cannot hang the build.
        ManipulatorChatHistoryData.Channel created = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> data.getOrCreateChannel(MANIPULATOR, ChannelType.DIRECT, List.of(RIMURU), "Transmit"));
        // The manipulator still lists 64 channels once the direct channel exists.
        assertEquals(64, data.getChannels(MANIPULATOR).size());
        // The created channel can be looked up by its own id and compares equal.
        assertEquals(created, data.getChannel(created.id()));
    }
}
