/*
 * Builds a snapshot of a skill instance's family roster on the server and sends it to the client,
 * which opens a family screen. Both ownerView overloads and both memberView overloads call
 * members(). members() reads the stored settings from FamilyData, scans the server levels once for
 * members that are currently loaded, and fills each Member with live health, energy and position,
 * or with the last-seen values kept in settings. Building a packet also writes state: members()
 * saves the current position of each loaded member back through FamilyData.saveSettings. encode
 * and decode must keep the same field order. handle acts only on the client side.
 */
package com.github.syrabex.troverhaul.network;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.network.compat.NetworkEvent;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * ownerView is true only for packets built by the ownerView factories. ask is taken from
 * FamilyData.asksForRequests for the same skill instance in every factory.
 */
public record OpenFamilyScreenPacket(ScreenMode mode, boolean ownerView, boolean ask, UUID ownerId,
                                     String ownerName, List<Member> members) {
    /**
     * Caps the member count on both sides of the wire. With 70 members, encode writes a count of
     * 64 and the first 64 entries, and decode never reads more than 64.
     */
    private static final int MAX_MEMBERS = 64;
    /**
     * Strings are cut to this many characters before writing, and decode passes the same limit to
     * readUtf, which rejects longer strings. The two values must stay equal.
     */
    private static final int MAX_TEXT = 96;

    /**
     * Written with writeEnum as an ordinal, so client and server need the same constant order.
     */
    public enum ScreenMode { VIEW, MANAGE, SETTINGS }

    /**
     * Flat wire form of one member. online is true for an online player or a loaded entity, and
     * player is true only for an online player. Health and magicule fields are 0 when the member
     * is not loaded, and the position is then the last-seen one from settings.
     */
    public record Member(UUID id, String name, FamilyData.Role role, boolean aid, boolean teleport, boolean summon,
                         boolean mana, boolean emergency, boolean spiritSustain, boolean askAid, boolean askSummon,
                         boolean askMana, boolean online, boolean player, boolean spirit, double health, double maxHealth,
                         double magicules, double maxMagicules, String dimension, double x, double y, double z) {}

    /**
     * Uses MANAGE as the default screen mode for the owner.
     */
    public static OpenFamilyScreenPacket ownerView(ManasSkillInstance instance, ServerPlayer owner) { return ownerView(instance, owner, ScreenMode.MANAGE); }

    public static OpenFamilyScreenPacket ownerView(ManasSkillInstance instance, ServerPlayer owner, ScreenMode mode) {
        return new OpenFamilyScreenPacket(mode, true, FamilyData.asksForRequests(instance), owner.getUUID(), owner.getGameProfile().getName(), members(instance, owner.server));
    }

    /**
     * Uses VIEW as the default mode.
     */
    public static OpenFamilyScreenPacket memberView(ManasSkillInstance instance, ServerPlayer owner, ServerPlayer viewer) { return memberView(instance, owner, viewer, ScreenMode.VIEW); }

    /**
     * Builds the same member list as ownerView, but with the ownerView flag set to false.
     */
    public static OpenFamilyScreenPacket memberView(ManasSkillInstance instance, ServerPlayer owner, ServerPlayer viewer, ScreenMode mode) {
        List<Member> visible = members(instance, owner.server);
        return new OpenFamilyScreenPacket(mode, false, FamilyData.asksForRequests(instance), owner.getUUID(), owner.getGameProfile().getName(), visible);
    }

    /**
     * Returns one Member per stored settings entry, in the order FamilyData.members gives. If
     * server is null, no lookups happen and every member uses its stored values.
     */
    private static List<Member> members(ManasSkillInstance instance, MinecraftServer server) {
        List<Member> result = new ArrayList<>();
        List<FamilyData.Settings> settingsList = FamilyData.members(instance);
        // Resolves every member in one pass over the server levels, so the loop below does map
        // lookups instead of one scan per member.
        Map<UUID, LivingEntity> loadedEntities = loadedEntities(server, settingsList);
        for (FamilyData.Settings settings : settingsList) {
            ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(settings.id());
            // An online player wins over the scan result. Otherwise the value is whatever loaded
            // entity matched the ID, or null.
            LivingEntity loaded = online == null ? loadedEntities.get(settings.id()) : online;
            boolean isOnline = online != null || loaded != null;
            boolean isPlayer = online != null;
            boolean isSpirit = loaded != null && isSpirit(loaded);
            // Name order is: the stored name unless blank, then the loaded entity's display name,
            // then the UUID string.
            String name = !settings.name().isBlank() ? settings.name() : loaded == null ? settings.id().toString() : loaded.getName().getString();
            double health = loaded == null ? 0 : safeHealth(loaded);
            double maxHealth = loaded == null ? 0 : safeMaxHealth(loaded);
            double magicules = 0;
            double maxMagicules = 0;
            // Starts from the last-seen values and replaces them below only when the member is
            // loaded.
            String dimension = settings.lastDimension();
            double x = settings.lastX();
            double y = settings.lastY();
            double z = settings.lastZ();
            if (loaded != null) {
                dimension = loaded.level().dimension().location().toString();
                x = loaded.getX();
                y = loaded.getY();
                z = loaded.getZ();
                var energy = energySnapshot(loaded);
                magicules = energy.magicules();
                maxMagicules = energy.maxMagicules();
                // Persists the live position, so a later packet built while this member is
                // unloaded still shows where it was last seen.
                FamilyData.saveSettings(instance, settings.withLastSeen(x, y, z, dimension));
            }
            result.add(new Member(settings.id(), name, settings.role(), settings.aid(), settings.teleport(),
                    settings.summon(), settings.mana(), settings.emergency(), settings.spiritSustain(),
                    settings.askAid(), settings.askSummon(), settings.askMana(), isOnline, isPlayer,
                    isSpirit, health, maxHealth, magicules, maxMagicules,
                    dimension, x, y, z));
        }
        return result;
    }

    /**
     * Any one of three checks marks a spirit: the IElementalSpirit type, the SPIRITUAL entity tag,
     * or existence data that is in spiritual form or has getSummonedSecond above 0. A runtime
     * error from the storage lookup counts as not a spirit.
     */
    private static boolean isSpirit(LivingEntity entity) {
        try {
            var existence = TensuraStorages.getExistenceFrom(entity);
            return entity instanceof IElementalSpirit
                    || entity.getType().is(TensuraEntityTags.SPIRITUAL)
                    || existence != null && (existence.isSpiritualForm() || existence.getSummonedSecond() > 0);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Maps member UUIDs to loaded living entities across all levels. Non-living entities are
     * skipped even when their UUID matches.
     */
    private static Map<UUID, LivingEntity> loadedEntities(MinecraftServer server, List<FamilyData.Settings> settings) {
        Map<UUID, LivingEntity> result = new HashMap<>();
        if (server == null || settings.isEmpty()) return result;
        // A set removes duplicate IDs, so the early-exit check compares against distinct members.
        // Two settings with the same ID give a wanted size of 1.
        Set<UUID> wanted = new HashSet<>();
        for (FamilyData.Settings entry : settings) wanted.add(entry.id());
        // Scan every level, stopping early once all wanted members are found.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)) continue;
                if (!wanted.contains(entity.getUUID())) continue;
                result.put(entity.getUUID(), living);
                // If any member is not loaded, this never fires and every entity in every level is
                // visited.
                if (result.size() >= wanted.size()) return result;
            }
        }
        return result;
    }

    /**
     * Players report their current and base magicule through the capability. Other entities report
     * magicule and the larger of magicule and EP; for example, magicule 500 with EP 300 gives a
     * max of 500. Any runtime error, or an entity with no existence data, gives 0 and 0.
     */
    private static EnergySnapshot energySnapshot(LivingEntity loaded) {
        try {
            if (loaded instanceof Player player) {
                return new EnergySnapshot(TensuraPlayerCapability.getMagicule(player), TensuraPlayerCapability.getBaseMagicule(player));
            }
            var existence = TensuraStorages.getExistenceFrom(loaded);
            if (existence != null) {
                double magicules = existence.getMagicule();
                return new EnergySnapshot(magicules, Math.max(magicules, existence.getEP()));
            }
        } catch (RuntimeException ignored) {}
        return new EnergySnapshot(0, 0);
    }

    /**
     * Returns 0 instead of propagating a runtime error from the entity.
     */
    private static double safeHealth(LivingEntity loaded) {
        try {
            return loaded.getHealth();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static double safeMaxHealth(LivingEntity loaded) {
        try {
            return loaded.getMaxHealth();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private record EnergySnapshot(double magicules, double maxMagicules) {}

    /**
     * The write order here is the wire format and must match the read order in decode field by
     * field.
     */
    public static void encode(OpenFamilyScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.mode);
        buf.writeBoolean(msg.ownerView);
        buf.writeBoolean(msg.ask);
        buf.writeUUID(msg.ownerId);
        buf.writeUtf(trim(msg.ownerName, MAX_TEXT));
        // The loop below stops at the same cap, so the count written always equals the number of
        // entries that follow.
        buf.writeVarInt(Math.min(MAX_MEMBERS, msg.members.size()));
        for (int i = 0; i < msg.members.size() && i < MAX_MEMBERS; i++) {
            Member member = msg.members.get(i);
            buf.writeUUID(member.id());
            buf.writeUtf(trim(member.name(), MAX_TEXT));
            buf.writeEnum(member.role());
            buf.writeBoolean(member.aid());
            buf.writeBoolean(member.teleport());
            buf.writeBoolean(member.summon());
            buf.writeBoolean(member.mana());
            buf.writeBoolean(member.emergency());
            buf.writeBoolean(member.spiritSustain());
            buf.writeBoolean(member.askAid());
            buf.writeBoolean(member.askSummon());
            buf.writeBoolean(member.askMana());
            buf.writeBoolean(member.online());
            buf.writeBoolean(member.player());
            buf.writeBoolean(member.spirit());
            buf.writeDouble(member.health());
            buf.writeDouble(member.maxHealth());
            buf.writeDouble(member.magicules());
            buf.writeDouble(member.maxMagicules());
            buf.writeUtf(trim(member.dimension(), MAX_TEXT));
            buf.writeDouble(member.x());
            buf.writeDouble(member.y());
            buf.writeDouble(member.z());
        }
    }

    public static OpenFamilyScreenPacket decode(FriendlyByteBuf buf) {
        ScreenMode mode = buf.readEnum(ScreenMode.class);
        boolean ownerView = buf.readBoolean();
        boolean ask = buf.readBoolean();
        UUID ownerId = buf.readUUID();
        String ownerName = buf.readUtf(MAX_TEXT);
        // Clamps the received count to the range 0 to 64. A negative varint reads as no members.
        int count = Math.min(MAX_MEMBERS, Math.max(0, buf.readVarInt()));
        List<Member> members = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so these reads follow the Member component
            // order, which matches the encode order.
            members.add(new Member(buf.readUUID(), buf.readUtf(MAX_TEXT), buf.readEnum(FamilyData.Role.class),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readUtf(MAX_TEXT),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return new OpenFamilyScreenPacket(mode, ownerView, ask, ownerId, ownerName, members);
    }

    /**
     * On the server side it returns without marking the packet handled. On the client it defers
     * the screen open through enqueueWork.
     */
    public static void handle(OpenFamilyScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (!context.isClientSide()) return;
        context.enqueueWork(() -> Troverhaul.PROXY.openFamilyManagement(msg));
        context.setPacketHandled(true);
    }

    /**
     * null becomes an empty string, and longer values are cut to the first maxLength characters.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
