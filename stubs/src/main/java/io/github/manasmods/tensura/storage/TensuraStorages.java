// Stand-in for Tensura's TensuraStorages: finds the host storages attached to an entity, made on first use.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.PlayerDataStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class TensuraStorages {
    /** Storages per holder (entity, chunk, ...), by storage kind; dropped with the holder. */
    private static final Map<Object, Map<Class<?>, Object>> ATTACHED = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        // A respawned player keeps the host's data: its pools, ability slots, player data and effect state.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class, event -> {
            synchronized (ATTACHED) {
                Map<Class<?>, Object> storages = ATTACHED.get(event.getOriginal());
                if (storages != null) {
                    ATTACHED.put(event.getEntity(), storages);
                }
            }
        });
    }

    private TensuraStorages() {
    }

    /** The entity's existence storage; a living entity's pools start full, at its maxima. */
    public static IExistence getExistenceFrom(Entity entity) {
        return attached(entity, IExistence.class, holder -> {
            ExistenceStorage storage = new ExistenceStorage();
            if (holder instanceof LivingEntity living) {
                storage.setMagicule(EnergyHelper.getMaxMagicule(living));
                storage.setAura(EnergyHelper.getMaxAura(living));
                storage.setEP(EnergyHelper.getMaxEP(living));
                storage.setSpiritualHealth(EnergyHelper.getMaxSpiritualHealth(living));
            }
            return storage;
        });
    }

    /**
     * Starts the entity's existence over: its pools refill to their maxima; the name (custom name),
     * the alignment (back to neutral) and the awakening (demon lord / hero, seed and egg) are
     * cleared when asked.
     */
    public static void resetExistence(LivingEntity entity, boolean resetName, boolean resetAlignment, boolean resetAwakening) {
        IExistence existence = getExistenceFrom(entity);
        if (existence == null) return;
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.setEP(EnergyHelper.getMaxEP(entity));
        existence.setSpiritualHealth(EnergyHelper.getMaxSpiritualHealth(entity));
        if (resetName) entity.setCustomName(null);
        if (resetAlignment) existence.setAlignment(io.github.manasmods.tensura.storage.Alignment.NEUTRAL);
        if (resetAwakening) {
            existence.setTrueDemonLord(false);
            existence.setTrueHero(false);
            existence.setDemonLordSeed(false);
            existence.setHeroEgg(false);
        }
        existence.markDirty();
    }

    /** The entity's ability slots, empty at first. */
    public static IAbility getAbilityFrom(Entity entity) {
        return attached(entity, IAbility.class, holder -> new AbilityStorage());
    }

    /** The player's host data (warp points), made on first use. */
    public static ITensuraPlayer getPlayerDataFrom(Player player) {
        return attached(player, ITensuraPlayer.class, holder -> new PlayerDataStorage());
    }

    /** The chunk's magicule pool. */
    public static io.github.manasmods.tensura.storage.chunk.ChunkStorage getChunkFrom(net.minecraft.world.level.chunk.LevelChunk chunk) {
        return attached(chunk, io.github.manasmods.tensura.storage.chunk.ChunkStorage.class,
                holder -> new io.github.manasmods.tensura.storage.chunk.ChunkStorage(chunk.getPos()));
    }

    /** The entity's effect state, with nothing severed at first. */
    public static IEffect getEffectFrom(Entity entity) {
        return attached(entity, IEffect.class, holder -> new EffectStorage());
    }

    private static <T> T attached(Object holder, Class<T> kind, Function<Object, ? extends T> factory) {
        if (holder == null) {
            return null;
        }
        synchronized (ATTACHED) {
            Map<Class<?>, Object> storages = ATTACHED.computeIfAbsent(holder, ignored -> new HashMap<>());
            Object storage = storages.get(kind);
            if (storage == null) {
                storage = factory.apply(holder);
                storages.put(kind, storage);
            }
            return kind.cast(storage);
        }
    }
}
