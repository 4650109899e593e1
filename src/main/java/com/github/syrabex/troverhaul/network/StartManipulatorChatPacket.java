package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * C->S: 以 Manipulator 身份向属下发起聊天。
 * Manipulator starts a chat with subordinates: an empty target list opens the
 * general channel with all online subordinates, otherwise a group channel with
 * the listed online subordinates, then sends the first message there.
 */
public class StartManipulatorChatPacket {
    /**
     * Network cap for the targets list — without this a malformed packet
     * could trick {@code ArrayList} into allocating an oversized list.
     */
    private static final int MAX_TARGETS = 64;
    private final List<UUID> targets;
    private final String message;

    /**
     * @param targets 群聊目标属下 UUID 列表；空 = 全员
     * @param message 首条消息
     */
    public StartManipulatorChatPacket(List<UUID> targets, String message) {
        this.targets = targets;
        this.message = message;
    }

    public StartManipulatorChatPacket(FriendlyByteBuf buf) {
        int wireSize = buf.readVarInt();
        // Bounds are checked before allocation, so an out-of-range count throws instead of
        // presizing an oversized list.
        if (wireSize < 0 || wireSize > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid Manipulator chat target count: " + wireSize);
        }
        this.targets = new ArrayList<>(wireSize);
        for (int i = 0; i < wireSize; i++) {
            this.targets.add(buf.readUUID());
        }
        this.message = buf.readUtf(500);
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Targets beyond 64 are dropped when sent, so the encoder never produces a count that the
        // reader would reject.
        int count = Math.min(MAX_TARGETS, targets.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            UUID id = targets.get(i);
            buf.writeUUID(id);
        }
        String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
        buf.writeUtf(cleanMessage == null ? "" : cleanMessage);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer manipulator = ctx.get().getSender();
            if (manipulator == null) return;
            // Requires a pending server-side Transmit activation, so forged
            // packets do not bypass the transmit gating.
            if (!ManipulatorChatSession.consumeActivation(manipulator,
                    ManipulatorChatSession.ActivationType.MANIPULATOR)) return;
            if (!ManipulatorSkill.hasManipulator(manipulator)) return;

            // Validate message server-side.
            String cleanMessage = ManipulatorSkill.normalizeTransmitMessage(message);
            if (cleanMessage == null) return;

            // 解析目标 ServerPlayer 列表：空 = 全员属下；
            // 私聊（单目标）/ 群聊（多目标）=指定目标中还在线的属下。
            List<ServerPlayer> recipients;
            // The empty-list meaning must stay consistent between resolving recipients and
            // choosing a channel, or a broadcast would be routed to a group channel.
            if (targets.isEmpty()) {
                recipients = manipulator.server.getPlayerList().getPlayers().stream()
                        .filter(sp -> ManipulatorSkill.isManipulatorSubordinate(manipulator, sp))
                        .collect(Collectors.toList());
            } else {
                recipients = new ArrayList<>();
                for (UUID id : targets) {
                    // Targets that are offline or are not this manipulator's subordinates are
                    // skipped quietly. They only count if none remain.
                    ServerPlayer sp = manipulator.server.getPlayerList().getPlayer(id);
                    if (sp != null && ManipulatorSkill.isManipulatorSubordinate(manipulator, sp)) {
                        recipients.add(sp);
                    }
                }
            }
            if (recipients.isEmpty()) {
                manipulator.sendSystemMessage(Component.translatable("troverhaul.manipulator.transmit.none"));
                return;
            }

            // Targeted transmit uses a group channel; otherwise the general channel.
            ManipulatorChatHistoryData.Channel channel = targets.isEmpty()
                    ? ManipulatorChatSession.generalChannel(manipulator, recipients)
                    : ManipulatorChatSession.groupChannel(manipulator, recipients);
            // The channel is opened before the first message is sent, so the sender already has
            // the channel open when that message arrives.
            ManipulatorChatSession.openFor(channel, manipulator);
            ManipulatorChatSession.sendMessage(channel.id(), manipulator, cleanMessage);
        });
        ctx.get().setPacketHandled(true);
    }
}
