package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** C->S: the client closed its chat screen, so it stops viewing that channel. */
public class LeaveManipulatorChatPacket {
    private final UUID channelId;

    public LeaveManipulatorChatPacket(UUID channelId) {
        this.channelId = channelId;
    }

    /**
     * Must read exactly what toBytes writes, which is a single UUID.
     */
    public LeaveManipulatorChatPacket(FriendlyByteBuf buf) {
        this.channelId = buf.readUUID();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(channelId);
    }

    /**
     * Only the sender's own viewer entry is removed, so a client cannot close the session for
     * anyone else.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // A null sender means the packet arrived on the client, where it is dropped.
            if (sender == null) return;
            ManipulatorChatSession.close(channelId, sender.getUUID());
        });
        // Marked handled at once; the close itself runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
