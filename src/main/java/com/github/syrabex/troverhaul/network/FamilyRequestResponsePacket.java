/*
 * Applies a family owner's accept or deny answer to a request from a family member.
 * registerPending records each request the server sends out, with a deadline; the handler accepts
 * an answer only if it matches a live record and consumes it, so each request can be answered
 * once. After the owner, membership and pending checks, an accepted answer also requires the
 * requester to be online with a usable Family skill that resolves to this owner. The requested
 * action then runs: aid, summon, or granting mana permission.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;
import com.github.syrabex.troverhaul.registry.SkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record FamilyRequestResponsePacket(UUID requesterId,
                                          OpenFamilyRequestPacket.RequestAction action,
                                          boolean accepted) {
    /**
     * 20 ticks per second times 60 gives 1200 ticks, so a request stays open for one minute of
     * overworld game time.
     */
    private static final long REQUEST_TTL_TICKS = 20L * 60L;
    /**
     * Pending requests are grouped per server. The weak keys let a server's map go away once the
     * server object is no longer referenced.
     */
    private static final Map<MinecraftServer, Map<RequestKey, Long>> PENDING = new WeakHashMap<>();

    private record RequestKey(UUID ownerId, UUID requesterId, OpenFamilyRequestPacket.RequestAction action) {
    }

    /**
     * Must be called when the request is sent out, before the owner can answer. Registering the
     * same owner, requester and action again replaces the old deadline.
     */
    public static void registerPending(ServerPlayer owner, ServerPlayer requester,
                                       OpenFamilyRequestPacket.RequestAction action) {
        MinecraftServer server = owner.getServer();
        if (server == null || requester == null || action == null) return;
        long now = server.overworld().getGameTime();
        Map<RequestKey, Long> requests = PENDING.computeIfAbsent(server, ignored -> new HashMap<>());
        // Expired entries are cleared on each registration so the map does not keep requests that
        // were never answered.
        requests.entrySet().removeIf(entry -> entry.getValue() < now);
        requests.put(new RequestKey(owner.getUUID(), requester.getUUID(), action), now + REQUEST_TTL_TICKS);
    }

    /**
     * Removes the key before checking it, so a second answer to the same request gets false. For a
     * request registered at tick 1000 the deadline is 2200: an answer at tick 2200 passes, one at
     * tick 2201 fails.
     */
    private static boolean consumePending(ServerPlayer owner, UUID requesterId,
                                          OpenFamilyRequestPacket.RequestAction action) {
        MinecraftServer server = owner.getServer();
        if (server == null || requesterId == null || action == null) return false;
        Map<RequestKey, Long> requests = PENDING.get(server);
        if (requests == null) return false;
        long now = server.overworld().getGameTime();
        Long deadline = requests.remove(new RequestKey(owner.getUUID(), requesterId, action));
        requests.entrySet().removeIf(entry -> entry.getValue() < now);
        // Dropping the empty per-server map keeps PENDING from holding servers that have no open
        // requests.
        if (requests.isEmpty()) PENDING.remove(server);
        return deadline != null && deadline >= now;
    }

    public static void encode(FamilyRequestResponsePacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requesterId);
        buf.writeEnum(msg.action);
        buf.writeBoolean(msg.accepted);
    }

    public static FamilyRequestResponsePacket decode(FriendlyByteBuf buf) {
        return new FamilyRequestResponsePacket(buf.readUUID(),
                buf.readEnum(OpenFamilyRequestPacket.RequestAction.class),
                buf.readBoolean());
    }

    public static void handle(FamilyRequestResponsePacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer owner = ctx.get().getSender();
            if (owner == null) return;
            Optional<ManasSkillInstance> ownerFamily = CarnationSkill.getOwnedFamilyInstance(owner);
            if (ownerFamily.isEmpty() || !ownerFamily.get().canInteractSkill(owner)) return;
            if (!FamilyData.isMember(ownerFamily.get(), msg.requesterId)) return;
            // The pending entry is used up here, before the requester's online check, so an answer
            // to a player who has since gone offline still closes the request.
            if (!consumePending(owner, msg.requesterId, msg.action)) return;
            ServerPlayer requester = owner.server.getPlayerList().getPlayer(msg.requesterId);
            if (requester == null) return;
            if (!msg.accepted) {
                requester.sendSystemMessage(Component.translatable("troverhaul.skill.family.request_denied")
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
            SkillStorage storage = SkillAPI.getSkillsFrom(requester);
            if (storage == null) return;
            Optional<ManasSkillInstance> family = storage.getSkill(SkillRegistry.FAMILY.get());
            // The identity comparison with owner makes sure the requester's Family skill still
            // points at this exact owner player.
            if (family.isEmpty() || !family.get().canInteractSkill(requester)
                    || FamilySkill.resolveOwner(requester, family.get()) != owner) {
                return;
            }
            FamilyData.Settings settings = FamilyData.settings(ownerFamily.get(),
                    requester.getUUID(), requester.getGameProfile().getName());
            switch (msg.action) {
                case AID -> {
                    // Aid needs both the owner's per-member aid permission and the requester's
                    // mastery of Family.
                    if (settings.aid() && family.get().isMastered(requester)) {
                        FamilySkill.applyAid(owner, requester, family.get());
                    }
                }
                case SUMMON -> {
                    if (settings.summon()) FamilySkill.summonToMaster(owner, requester, family.get());
                }
                case MANA_LINK -> {
                    // Mana link saves the MANA permission into the owner's settings for this
                    // member, then gives the requester a mastery point and messages both players.
                    FamilyData.saveSettings(ownerFamily.get(), settings.withPermission(FamilyData.Permission.MANA, true));
                    family.get().addMasteryPoint(requester);
                    requester.sendSystemMessage(Component.translatable("troverhaul.skill.family.mana_approved")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    owner.sendSystemMessage(Component.translatable("troverhaul.skill.family.mana_approved_owner",
                                    requester.getDisplayName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
