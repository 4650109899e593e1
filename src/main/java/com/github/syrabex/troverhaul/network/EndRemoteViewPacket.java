/*
 * Asks the server to end the sender's remote view through the manipulator skill's recovery
 * routine. The packet has no payload.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class EndRemoteViewPacket {
    public static void encode(EndRemoteViewPacket msg, FriendlyByteBuf buf) {}

    public static EndRemoteViewPacket decode(FriendlyByteBuf buf) {
        return new EndRemoteViewPacket();
    }

    public static void handle(EndRemoteViewPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the work is queued. When it is null the method returns before
        // setPacketHandled, so the packet is not marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player == null) return;
        ctx.get().enqueueWork(() -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            // A missing skill storage or manipulator skill becomes a null instance, and
            // recoverRemoteView is still called with true.
            ManasSkillInstance instance = storage == null ? null : storage.getSkill(SkillRegistry.MANIPULATOR.get()).orElse(null);
            ManipulatorSkill.recoverRemoteView(player, instance, true);
        });
        ctx.get().setPacketHandled(true);
    }
}
