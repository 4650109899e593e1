// Stand-in for ManasCore's SkillAPI: the skill registry and each living entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

public final class SkillAPI {
    private static final Map<LivingEntity, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        // The library's own game-bus listeners: learned skills tick with their living owner, and
        // hits pass through the attacker's and the target's skills.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, SkillAPI::onEntityTick);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, SkillAPI::onIncomingDamage);
        // A respawned player keeps its skills (first, so mods' clone listeners see them).
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class,
                event -> getSkillsFrom(event.getEntity()).load(getSkillsFrom(event.getOriginal()).save()));
    }

    private SkillAPI() {
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide() && living.isAlive()) {
            SkillStorage storage = getSkillsFrom(living);
            if (storage != null) storage.tick();
        }
    }

    /** The attacker's skills (onTouchEntity, onDamageEntity), then the target's (onBeingDamaged, onTakenDamage). */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != event.getEntity()) {
            SkillStorage attackerSkills = getSkillsFrom(attacker);
            if (attackerSkills != null && !attackerSkills.handleDamageEntity(event.getEntity(), event.getSource(), amount)) {
                event.setCanceled(true);
                return;
            }
        }
        SkillStorage targetSkills = getSkillsFrom(event.getEntity());
        if (targetSkills != null && !targetSkills.handleTakenDamage(event.getSource(), amount)) {
            event.setCanceled(true);
            return;
        }
        if (amount.get() != null) event.setAmount(amount.get());
    }

    public static Registrar<ManasSkill> getSkillRegistry() {
        return SkillRegistry.SKILLS;
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return SkillRegistry.KEY;
    }

    /**
     * The entity's skill storage (the same object every call; it is both Skills and
     * SkillStorage). Null for an entity that is not living.
     */
    @Nullable
    public static SkillStorage getSkillsFrom(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living)) return null;
        return STORAGES.computeIfAbsent(living, SkillStorage::new);
    }
}
