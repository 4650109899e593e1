/*
 * Carries a manipulator's transmit request from client to server: an optional list of target
 * player UUIDs plus a message. The decoder rejects more than 64 targets and reads at most 500
 * characters of text. On the server, the handler consumes a MANIPULATOR activation permit and
 * resolves online subordinates as recipients. It then picks the general channel when no targets
 * were given, or a group channel otherwise, and hands the message to
 * ManipulatorChatSession.sendMessage, which applies authorization and rate limits.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ManipulatorTransmitPacket {
    private static final int MAX_TARGETS = 64;

    private final List<UUID> targets;
    private final String message;

    public ManipulatorTransmitPacket(List<UUID> targets, String message) {
        this.targets = targets;
        this.message = message;
    }

    public ManipulatorTransmitPacket(FriendlyByteBuf buf) {
        int wireSize = buf.readVarInt();
        // The count is validated before the list is sized from it.
        if (wireSize < 0 || wireSize > MAX_TARGETS)
            throw new IllegalArgumentException("Invalid Manipulator transmit target count: " + wireSize);
        this.targets = new ArrayList<>(wireSize);
        for (int i = 0; i < wireSize; i++) this.targets.add(buf.readUUID());
        this.message = buf.readUtf(500);
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Targets beyond 64 are dropped, so the encoded count always passes the decoder's check.
        int count = Math.min(MAX_TARGETS, targets.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            UUID id = targets.get(i);
            buf.writeUUID(id);
        }
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        // A message that normalizes to null is written as an empty string.
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The one-shot permit is consumed first, so any rejection below still uses it up.
            if (player == null || !ManipulatorChatSession.consumeActivation(player,
                    ManipulatorChatSession.ActivationType.MANIPULATOR)) return;
            if (!ManipulatorSkill.hasManipulator(player)) return;
            String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
            if (cleanMessage == null) return;

            List<ServerPlayer> recipients = new ArrayList<>();
            // An empty target list means every online subordinate of the sender.
            if (targets.isEmpty()) {
                for (ServerPlayer sp : player.server.getPlayerList().getPlayers()) {
                    if (ManipulatorSkill.isManipulatorSubordinate(player, sp)) recipients.add(sp);
                }
            } else {
                for (UUID id : targets) {
                    ServerPlayer sp = player.server.getPlayerList().getPlayer(id);
                    if (sp != null && ManipulatorSkill.isManipulatorSubordinate(player, sp)) recipients.add(sp);
                }
            }

            if (recipients.isEmpty()) {
                player.sendSystemMessage(Component.translatable("troverhaul.manipulator.transmit.none"));
                return;
            }

            ManipulatorChatHistoryData.Channel channel = targets.isEmpty()
                    ? ManipulatorChatSession.generalChannel(player, recipients)
                    : ManipulatorChatSession.groupChannel(player, recipients);
            ManipulatorChatSession.sendMessage(channel.id(), player, cleanMessage);
        });
        // The packet is marked handled right away, while the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
