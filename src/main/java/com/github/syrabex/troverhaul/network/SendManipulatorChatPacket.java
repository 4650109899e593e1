/*
 * Carries a chat message from a client to the server for an existing channel named by UUID. The
 * text is run through ManipulatorSkill.normalizeTransmitMessage before it is written and again in
 * handle, where a null result drops it. Otherwise
 * ManipulatorChatSession.sendMessageFromActiveSession receives the channel, the sender and the
 * cleaned text.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** C->S: 在某个已开放的会话中发送消息 */
public class SendManipulatorChatPacket {
    private final UUID channelId;
    private final String message;

    public SendManipulatorChatPacket(UUID channelId, String message) {
        this.channelId = channelId;
        this.message = message;
    }

    public SendManipulatorChatPacket(FriendlyByteBuf buf) {
        this.channelId = buf.readUUID();
        // The reader accepts at most 500 characters for the message.
        this.message = buf.readUtf(500);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(channelId);
        // A null normalized message is written as an empty string so the field is always present
        // on the wire.
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // The server normalizes again instead of relying on the client's pass, because any
            // client can fill the buffer directly.
            String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
            if (cleanMessage == null) return;
            ManipulatorChatSession.sendMessageFromActiveSession(channelId, sender, cleanMessage);
        });
        ctx.get().setPacketHandled(true);
    }
}
