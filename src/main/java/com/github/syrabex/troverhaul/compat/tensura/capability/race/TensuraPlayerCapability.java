/*
 * Exposes a player's EP, magicule, aura, blessing and race through static accessors and a
 * per-player PlayerData handle. Base and max values go through EnergyHelper, and current EP,
 * magicule, aura, blessing and spiritual form go through the IExistence storage, which is marked
 * dirty after each change. Race and intrinsic skills live in a compound under PERSIST_KEY in the
 * player's persistent data. Race is stored as a registry id string and resolved through
 * TensuraRaces when read.
 */
package com.github.syrabex.troverhaul.compat.tensura.capability.race;

import com.github.syrabex.troverhaul.compat.tensura.race.Race;
import com.github.syrabex.troverhaul.compat.tensura.registry.race.TensuraRaces;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Player energy and race accessors backed by Tensura's {@link IExistence} storage and
 * {@link EnergyHelper}, with race and intrinsic skills kept in the player's persistent data.
 */
public final class TensuraPlayerCapability {

    /** Key used in {@code getPersistentData()} for external fallback data. */
    public static final String PERSIST_KEY = "troverhaul:tensura_shim_player";

    private static final String BASE_EP = "BaseEP";
    private static final String CURRENT_EP = "CurrentEP";
    private static final String BASE_MAGICULE = "BaseMagicule";
    private static final String MAGICULE = "Magicule";
    private static final String AURA = "Aura";
    private static final String BASE_AURA = "BaseAura";
    private static final String BLESSED = "Blessed";
    private static final String SPIRITUAL_FORM = "SpiritualForm";
    private static final String INTRINSIC = "IntrinsicSkills";
    private static final String RACE_ID = "RaceId";

    private TensuraPlayerCapability() {
    }

    public static Optional<PlayerData> getFrom(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(new PlayerData(player));
    }

    /**
     * Non-player entities get an empty result, and so does null, since instanceof fails on it.
     */
    public static Optional<PlayerData> getFrom(LivingEntity entity) {
        return (entity instanceof Player player) ? getFrom(player) : Optional.empty();
    }

    private static CompoundTag root(Player player) {
        CompoundTag pd = player.getPersistentData();
        // Anything other than a compound under the key is overwritten with an empty
        // compound.
        if (!pd.contains(PERSIST_KEY, Tag.TAG_COMPOUND)) {
            pd.put(PERSIST_KEY, new CompoundTag());
        }
        return pd.getCompound(PERSIST_KEY);
    }

    private static void touch(Player player, CompoundTag data) {
        player.getPersistentData().put(PERSIST_KEY, data);
    }

    /**
     * A null entity yields null, and callers treat that as no storage, returning 0 or false or
     * skipping the write.
     */
    private static IExistence existence(LivingEntity entity) {
        return entity == null ? null : TensuraStorages.getExistenceFrom(entity);
    }

    // ---- EP ----

    public static double getBaseEP(Player player) {
        // A null player reads as 0 instead of reaching EnergyHelper.
        return player == null ? 0 : EnergyHelper.getBaseMaxEP(player);
    }

    /** Current EP from the player's {@link IExistence} storage. */
    public static double getCurrentEP(Player player) {
        IExistence s = existence(player);
        return s == null ? 0 : s.getEP();
    }

    // ---- Magicule ----

    public static double getMagicule(Player player) {
        IExistence s = existence(player);
        return s == null ? 0 : s.getMagicule();
    }

    /**
     * Which overload runs depends on the argument's compile-time type, and both read the same
     * storage, so they give the same result for a player.
     */
    public static double getMagicule(LivingEntity entity) {
        IExistence s = existence(entity);
        return s == null ? 0 : s.getMagicule();
    }

    public static double getBaseMagicule(Player player) {
        return player == null ? 0 : EnergyHelper.getBaseMaxMagicule(player);
    }

    /**
     * Does nothing when the player has no existence storage.
     */
    public static void setMagicule(Player player, double value) {
        IExistence s = existence(player);
        if (s != null) {
            s.setMagicule(value);
            s.markDirty();
        }
    }

    // ---- Aura ----

    public static double getAura(Player player) {
        IExistence s = existence(player);
        return s == null ? 0 : s.getAura();
    }

    public static double getAura(LivingEntity entity) {
        IExistence s = existence(entity);
        return s == null ? 0 : s.getAura();
    }

    public static final class PlayerData {

        /**
         * Never null, because getFrom returns empty for a null player.
         */
        private final Player player;

        private PlayerData(Player player) {
            this.player = player;
        }

        private CompoundTag t() {
            return root(player);
        }

        private void save(CompoundTag tag) {
            touch(player, tag);
        }

        public double getMagicule() {
            return TensuraPlayerCapability.getMagicule(player);
        }

        public void setMagicule(double value) {
            TensuraPlayerCapability.setMagicule(player, value);
        }

        public double getAura() {
            return TensuraPlayerCapability.getAura(player);
        }

        public void setAura(double value) {
            IExistence s = existence(player);
            if (s != null) {
                s.setAura(value);
                s.markDirty();
            }
        }

        public double getBaseMagicule() {
            return TensuraPlayerCapability.getBaseMagicule(player);
        }

        public void setBaseMagicule(double value, Player p, boolean ignoreRatio) {
            setBaseMagicule(value, p);
        }

        /**
         * Writes the max magicule through EnergyHelper for the wrapped player, then marks the
         * existence storage dirty.
         */
        public void setBaseMagicule(double value, Player p) {
            EnergyHelper.setMaxMagicule(player, value);
            sync();
        }

        public void setBaseAura(double value, Player p) {
            EnergyHelper.setMaxAura(player, value);
            sync();
        }

        public void setBlessed(boolean value) {
            IExistence s = existence(player);
            if (s != null) {
                s.setBlessed(value);
                s.markDirty();
            }
        }

        /** Set the player's race. {@code null} clears it. */
        public void setRace(Race race) {
            setRaceInternal(race);
        }

        /** Set the player's race; the {@code ServerPlayer} argument is not used. */
        public void setRace(Race race, ServerPlayer sp) {
            setRaceInternal(race);
        }

        /**
         * A null race removes the stored id. Otherwise the registry name is stored in its string
         * form, and a null name or an exception from getRegistryName leaves any earlier id in
         * place. The compound is saved in every case.
         */
        private void setRaceInternal(Race race) {
            CompoundTag t = t();
            if (race == null) {
                t.remove(RACE_ID);
            } else {
                try {
                    ResourceLocation id = race.getRegistryName();
                    if (id != null) {
                        t.putString(RACE_ID, id.toString());
                    }
                } catch (Throwable ignored) {
                }
            }
            save(t);
        }

        /** Marks the player's existence storage dirty. */
        public void sync() {
            TensuraPlayerCapability.sync(player);
        }
    }

    // ---- race ----

    public static Race getRace(LivingEntity entity) {
        // Only players carry a race, so null or any other entity returns null. A missing or
        // non-string RaceId, or text that tryParse rejects, also returns null; otherwise the
        // lookup is left to TensuraRaces.byId.
        if (entity instanceof Player player) {
            CompoundTag t = root(player);
            if (!t.contains(RACE_ID, Tag.TAG_STRING)) {
                return null;
            }
            ResourceLocation id = ResourceLocation.tryParse(t.getString(RACE_ID));
            return id == null ? null : TensuraRaces.byId(id);
        }
        return null;
    }

    public static boolean isSpiritualForm(Player player) {
        IExistence s = existence(player);
        return s != null && s.isSpiritualForm();
    }

    /** The player's intrinsic skill ids. */
    public static List<ResourceLocation> getIntrinsicList(Player player) {
        // A null player gets an immutable empty list. Otherwise each call builds a new mutable
        // list in stored order, and any entry that tryParse rejects is left out.
        if (player == null) {
            return Collections.emptyList();
        }
        ListTag list = root(player).getList(INTRINSIC, Tag.TAG_STRING);
        List<ResourceLocation> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    public static void sync(Player player) {
        IExistence s = existence(player);
        if (s != null) {
            s.markDirty();
        }
    }

    /** Static overload of {@link PlayerData#sync()} for {@code ServerPlayer}. */
    public static void sync(ServerPlayer player) {
        // The cast selects the Player overload; without it this call would resolve to itself and
        // recurse.
        sync((Player) player);
    }

    /** Static overload of {@link PlayerData#setRace(Race, ServerPlayer)}. */
    public static void setRace(Race race, ServerPlayer sp) {
        // A null player makes this a no-op. Otherwise it goes through PlayerData, which writes the
        // race id into persistent data.
        if (sp == null) {
            return;
        }
        getFrom(sp).ifPresent(c -> c.setRace(race, sp));
    }

    /** Overload with the arguments swapped: {@code (ServerPlayer, Race)}. */
    public static void setRace(ServerPlayer player, Race race) {
        setRace(race, player);
    }
}
