/*
 * Lets a subordinate send a first message to its master on the server. handle consumes a pending
 * SUBORDINATE activation for the sender, normalizes the message and resolves the master. Only
 * after those steps does it get the direct channel, open it for the subordinate and send the
 * message into it. A missing master is reported to the subordinate as a translated system message,
 * and every other failed check drops the packet silently.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** C->S: 属下主动向主人发起聊天 ·
 *  subordinate starts a direct chat with its master.
 *
 * 与 {@link SubordinateTransmitPacket} 的区别 / vs SubordinateTransmitPacket:
 *   该 packet 还会为属下打开该直聊频道。
 *   This packet also opens the direct channel for the subordinate. */
public class StartSubordinateChatPacket {
    private final String message;

    public StartSubordinateChatPacket(String message) { this.message = message; }

    public StartSubordinateChatPacket(FriendlyByteBuf buf) {
        // The reader accepts at most 500 characters for the message.
        this.message = buf.readUtf(500);
    }

    public void toBytes(FriendlyByteBuf buf) {
        // A null normalized message is written as an empty string, and the server normalizes the
        // received text again.
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer subordinate = ctx.get().getSender();
            if (subordinate == null) return;
            // Requires a pending server-side Transmit activation.
            if (!ManipulatorChatSession.consumeActivation(subordinate,
                    ManipulatorChatSession.ActivationType.SUBORDINATE)) return;
            // This check comes after the activation is consumed, so a message that normalizes to
            // null still uses up the activation.
            String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
            if (cleanMessage == null) return;

            // When no master resolves, the subordinate is told so, but the activation has already
            // been spent.
            ServerPlayer master = ManipulatorSkill.resolveManipulatorMaster(subordinate);
            if (master == null) {
                subordinate.sendSystemMessage(Component.translatable("troverhaul.transmit.no_master"));
                return;
            }

            // The direct channel is obtained for the master and subordinate pair, and its id is
            // what sendMessage is given below.
            ManipulatorChatHistoryData.Channel channel = ManipulatorChatSession.directChannel(master, subordinate);
            ManipulatorChatSession.openFor(channel, subordinate);
            ManipulatorChatSession.sendMessage(channel.id(), subordinate, cleanMessage);
        });
        ctx.get().setPacketHandled(true);
    }
}
