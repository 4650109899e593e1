/*
 * Carries a chat line from the server to the client, where the client proxy displays it or replays
 * it as history. Each text field is cut on the way out so it fits the length limits used when it
 * is read back.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: a chat message handed to the client proxy for display.
 * Channel title and sender name are truncated before sending.
 */
public record ChatMessagePacket(UUID manipulatorId, UUID channelId, String channelTitle,
                                UUID senderId, String sender, String message,
                                long timestamp, boolean historyReplay) {

    public static void encode(ChatMessagePacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.manipulatorId());
        buf.writeUUID(msg.channelId());
        // The 128 and 64 character cuts match the readUtf(128) and readUtf(64) limits in decode.
        // For example, a 200-character title is sent as its first 128 characters, and a null title
        // is sent as an empty string.
        buf.writeUtf(trim(msg.channelTitle(), 128));
        buf.writeUUID(msg.senderId());
        buf.writeUtf(trim(msg.sender(), 64));
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(msg.message());
        // The message is normalized before it is written, and a null result becomes an empty
        // string. Decode reads it back with a 500-character limit.
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
        buf.writeLong(msg.timestamp());
        buf.writeBoolean(msg.historyReplay());
    }

    public static ChatMessagePacket decode(FriendlyByteBuf buf) {
        return new ChatMessagePacket(buf.readUUID(), buf.readUUID(),
                buf.readUtf(128),
                buf.readUUID(),
                buf.readUtf(64),
                buf.readUtf(500),
                buf.readLong(), buf.readBoolean());
    }

    public static void handle(ChatMessagePacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // On the server side the method returns before setPacketHandled, so only the client runs
        // the proxy call.
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.handleChatMessagePacket(msg));
        context.setPacketHandled(true);
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
