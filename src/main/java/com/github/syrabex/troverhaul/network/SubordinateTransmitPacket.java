/*
 * Sends a subordinate's reply to its master through their direct chat channel on the server.
 * handle consumes a pending SUBORDINATE activation, normalizes the message, resolves the master
 * and posts the text to the direct channel, but it does not open that channel for the subordinate.
 * Each failed check ends handling, and only a missing master is reported back, as a translated
 * system message.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** C->S: 属下回复主人 */
public class SubordinateTransmitPacket {
    private final String message;

    public SubordinateTransmitPacket(String message) {
        this.message = message;
    }
    public SubordinateTransmitPacket(FriendlyByteBuf buf) {
        // The reader accepts at most 500 characters for the message.
        this.message = buf.readUtf(500);
    }
    public void toBytes(FriendlyByteBuf buf) {
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        // A null normalized message is written as an empty string, and handle normalizes the
        // received text again.
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
    }
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer subordinate = ctx.get().getSender();
            if (subordinate == null) return;
            // Subordinate replies must be backed by a pending
            // server-side Transmit activation.
            if (!ManipulatorChatSession.consumeActivation(subordinate,
                    ManipulatorChatSession.ActivationType.SUBORDINATE)) return;
            // Normalizing happens after the activation is consumed, so a message that normalizes
            // to null still spends the activation.
            String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
            if (cleanMessage == null) return;

            // 解析属下的 master
            ServerPlayer master = ManipulatorSkill.resolveManipulatorMaster(subordinate);
            // The activation is already spent at this point, so the subordinate needs a new one
            // after seeing this notice.
            if (master == null) {
                subordinate.sendSystemMessage(Component.translatable("troverhaul.transmit.no_master"));
                return;
            }

            // The message is sent into the pair's direct channel without an openFor call, so
            // whether a chat view opens is left to ManipulatorChatSession.
            ManipulatorChatHistoryData.Channel channel = ManipulatorChatSession.directChannel(master, subordinate);
            ManipulatorChatSession.sendMessage(channel.id(), subordinate, cleanMessage);
        });
        ctx.get().setPacketHandled(true);
    }
}
