/*
 * Tells the client to open a manipulator chat view for a given manipulator, channel and title. The
 * three fields are written and read in a fixed order, and handle passes them to the proxy on the
 * client side only.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record OpenManipulatorChatPacket(UUID manipulatorId, UUID channelId, String title) {
    public static void encode(OpenManipulatorChatPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.manipulatorId());
        buf.writeUUID(msg.channelId());
        // Unlike the other packets, the title is not trimmed. writeUtf with a 128 limit rejects a
        // longer title instead of cutting it.
        buf.writeUtf(msg.title(), 128);
    }

    public static OpenManipulatorChatPacket decode(FriendlyByteBuf buf) {
        return new OpenManipulatorChatPacket(buf.readUUID(), buf.readUUID(), buf.readUtf(128));
    }

    public static void handle(OpenManipulatorChatPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openManipulatorChat(msg.manipulatorId(), msg.channelId(), msg.title()));
        context.setPacketHandled(true);
    }
}
