/*
 * Keeps timed holy spell states (ward, regeneration, disintegration, ark seal, field) as end game
 * times and flags inside one compound in the entity's persistent data. The apply methods write an
 * end tick of now plus duration, plus caster UUIDs or a field center where needed. The damage
 * handler reads the ward and ark entries to reduce or cancel hits. The server tick handler runs
 * the periodic effects every 20 or 5 ticks, then drops expired entries and deletes the compound
 * once it is empty. Reapplying a spell overwrites its earlier end time and flags rather than
 * stacking.
 */
package com.github.syrabex.troverhaul.abilities.magic.holy;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.config.HolyMagicConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Holy spell state kept in entity persistent data, ticked and applied on damage. */
@EventBusSubscriber(modid = Troverhaul.MOD_ID)
public final class HolySpellEffects {
    /**
     * Key of the compound in persistent data; every key below lives inside it, not at the top
     * level.
     */
    private static final String ROOT = "Troverhaul.HolySpellEffects";
    private static final String WARD_END = "WardEnd";
    private static final String WARD_MASTERED = "WardMastered";
    private static final String REGEN_END = "RegenEnd";
    private static final String REGEN_MASTERED = "RegenMastered";
    private static final String DISINTEGRATION_END = "DisintegrationEnd";
    /**
     * Casters are stored as UUIDs and looked up again on every pass, so the state survives the
     * caster unloading.
     */
    private static final String DISINTEGRATION_CASTER = "DisintegrationCaster";
    private static final String DISINTEGRATION_MASTERED = "DisintegrationMastered";
    private static final String ARK_END = "ArkEnd";
    private static final String ARK_CASTER = "ArkCaster";
    private static final String ARK_MASTERED = "ArkMastered";
    /**
     * Field entries sit on the caster, not on targets, and the center is fixed when the spell is
     * cast.
     */
    private static final String FIELD_END = "FieldEnd";
    private static final String FIELD_X = "FieldX";
    private static final String FIELD_Y = "FieldY";
    private static final String FIELD_Z = "FieldZ";
    private static final String FIELD_MASTERED = "FieldMastered";

    private HolySpellEffects() {
    }

    /**
     * Duration is in ticks; a cast at game time 1000 with duration 200 stores 1200, and the ward
     * counts as active while the end is greater than now.
     */
    public static void applyWard(LivingEntity target, boolean mastered, int duration) {
        CompoundTag tag = root(target);
        tag.putLong(WARD_END, target.level().getGameTime() + duration);
        tag.putBoolean(WARD_MASTERED, mastered);
    }

    public static void applyRegeneration(LivingEntity target, boolean mastered, int duration) {
        CompoundTag tag = root(target);
        tag.putLong(REGEN_END, target.level().getGameTime() + duration);
        tag.putBoolean(REGEN_MASTERED, mastered);
    }

    public static void applyDisintegration(
            LivingEntity target, LivingEntity caster, boolean mastered, int duration) {
        CompoundTag tag = root(target);
        tag.putLong(DISINTEGRATION_END, target.level().getGameTime() + duration);
        tag.putUUID(DISINTEGRATION_CASTER, caster.getUUID());
        tag.putBoolean(DISINTEGRATION_MASTERED, mastered);
    }

    /**
     * Shortens the seal against targets with more max EP than the caster. Both EP values are
     * floored at 1, so the ratio never divides by zero. Example: caster 10,000 EP, target 40,000
     * gives ratio 4, sqrt 2, factor 0.5; with a seal defense this becomes 0.25, and duration 200
     * turns into 50 ticks.
     */
    public static void applyArk(LivingEntity target, LivingEntity caster, boolean mastered,
                                int duration) {
        double casterEp = Math.max(1.0, EnergyHelper.getMaxEP(caster));
        double targetEp = Math.max(1.0, EnergyHelper.getMaxEP(target));
        double strengthFactor = targetEp <= casterEp
                ? 1.0
                : Math.max(0.2, 1.0 / Math.sqrt(targetEp / casterEp));
        // The halving comes after the 0.2 floor, so the factor can drop to 0.1.
        if (hasSealDefense(target)) {
            strengthFactor *= 0.5;
        }
        // Rounds and never goes below 20 ticks: 200 × 0.1 gives exactly 20, and 100 × 0.1 also
        // gives 20.
        duration = Math.max(20, (int) Math.round(duration * strengthFactor));
        CompoundTag tag = root(target);
        tag.putLong(ARK_END, target.level().getGameTime() + duration);
        tag.putUUID(ARK_CASTER, caster.getUUID());
        tag.putBoolean(ARK_MASTERED, mastered);
    }

    public static void applyField(LivingEntity caster, Vec3 center, boolean mastered, int duration) {
        CompoundTag tag = root(caster);
        tag.putLong(FIELD_END, caster.level().getGameTime() + duration);
        tag.putDouble(FIELD_X, center.x);
        tag.putDouble(FIELD_Y, center.y);
        tag.putDouble(FIELD_Z, center.z);
        tag.putBoolean(FIELD_MASTERED, mastered);
    }

    /**
     * `&&` binds tighter than `||`, so the ward path runs when neither side is sealed or the
     * damage is holy. Otherwise the hit is zeroed, so a sealed target takes only holy damage and a
     * sealed living attacker deals only holy damage. The ward cuts spiritual-tagged or magic-typed
     * damage by 20%, or 35% when mastered: 100 becomes 80 or 65.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        CompoundTag tag = existingRoot(event.getEntity());
        long now = event.getEntity().level().getGameTime();
        Entity attacker = event.getSource().getEntity();
        boolean sealedTarget = tag != null && tag.getLong(ARK_END) > now;
        CompoundTag attackerTag = attacker instanceof LivingEntity living ? existingRoot(living) : null;
        boolean sealedAttacker = attackerTag != null && attackerTag.getLong(ARK_END) > now;
        if (!sealedTarget && !sealedAttacker || event.getSource().is(TensuraDamageTypes.HOLY_DAMAGE)) {
            // A missing WardEnd key reads as 0, so an entity that never had a ward counts as
            // expired.
            if (tag == null || tag.getLong(WARD_END) <= now) {
                return;
            }
            boolean spiritual = event.getSource().is(TensuraTags.DamageTypes.IS_SPIRITUAL);
            boolean magic = event.getSource() instanceof TensuraDamageSource source
                    && source.tensura$getMagicType() != null;
            if (!spiritual && !magic) {
                return;
            }
            float reduction = tag.getBoolean(WARD_MASTERED) ? 0.35F : 0.20F;
            event.setAmount(event.getAmount() * (1.0F - reduction));
            return;
        }
        event.setAmount(0.0F);
    }

    /**
     * Server side only; entities without the compound return early without creating one. The
     * checks use global game time, so every entity ticks its effects on the same ticks. Cleanup
     * runs after the periodic effects in the same pass, and the ward has no tick of its own, so it
     * is only ever cleaned here.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }
        CompoundTag tag = existingRoot(living);
        if (tag == null) {
            return;
        }
        long time = living.level().getGameTime();
        if (time % 20L == 0L) {
            tickRegeneration(living, tag, time);
            tickDisintegration(living, tag, time);
            tickArk(living, tag, time);
            cleanupExpired(living, tag, time);
        }
        // The field runs four times per second, while the other effects run once per second.
        if (time % 5L == 0L) {
            tickField(living, tag, time);
        }
    }

    /**
     * Heals 2% of max health per second, or 3% when mastered: with 20 max health that is 0.4 or
     * 0.6 every 20 ticks. The mastered form also restores 1% of max spiritual health and strips
     * severance effects.
     */
    private static void tickRegeneration(LivingEntity target, CompoundTag tag, long time) {
        if (tag.getLong(REGEN_END) <= time) {
            return;
        }
        boolean mastered = tag.getBoolean(REGEN_MASTERED);
        target.heal((float) (target.getMaxHealth() * (mastered ? 0.03 : 0.02)));
        if (mastered) {
            TensuraEPCapability
                    .healSpiritualHealth(target, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.01);
            removeSeverance(target);
        }
    }

    private static void tickDisintegration(LivingEntity target, CompoundTag tag, long time) {
        if (tag.getLong(DISINTEGRATION_END) <= time || !tag.hasUUID(DISINTEGRATION_CASTER)) {
            return;
        }
        // The 30-tick effects outlast the 20-tick interval, so they stay continuous while the
        // spell is active.
        suppress(target, 30);
        target.setDeltaMovement(Vec3.ZERO);
        // If the caster is not found alive, the target stays suppressed but takes no damage: 250
        // per pass, or 1000 when mastered.
        LivingEntity caster = resolve(target, tag.getUUID(DISINTEGRATION_CASTER));
        if (caster != null) {
            HolySpellMagic.damage(caster, target,
                    tag.getBoolean(DISINTEGRATION_MASTERED) ? 1000.0F : 250.0F);
        }
    }

    /**
     * Suppression and the movement stop apply to any sealed entity; damage also requires holy
     * exposure and a living caster.
     */
    private static void tickArk(LivingEntity target, CompoundTag tag, long time) {
        if (tag.getLong(ARK_END) <= time || !tag.hasUUID(ARK_CASTER)) {
            return;
        }
        suppress(target, 30);
        target.setDeltaMovement(Vec3.ZERO);
        LivingEntity caster = resolve(target, tag.getUUID(ARK_CASTER));
        if (caster != null && RaceUtils.isAffectedByHolyExposure(target)) {
            HolyMagicConfig cfg = ConfigRegistry.getConfig(HolyMagicConfig.class);
            List<Double> values = cfg.holyArkDamage;
            boolean mastered = tag.getBoolean(ARK_MASTERED);
            // Reads index 0 for normal casts and index 1 for mastered ones, falling back to 100 or
            // 300 when the list is null, too short, or holds null there. With a config of [150.0],
            // a mastered seal deals 300 because the size is not above 1.
            float damage = (float) (values != null && values.size() > (mastered ? 1 : 0) 
                && values.get(mastered ? 1 : 0) != null ? values.get(mastered ? 1 : 0) : (mastered ? 300.0 : 100.0));
            HolySpellMagic.damage(caster, target, damage);
        }
    }

    private static void tickField(LivingEntity caster, CompoundTag tag, long time) {
        if (tag.getLong(FIELD_END) <= time) {
            return;
        }
        boolean mastered = tag.getBoolean(FIELD_MASTERED);
        double width = mastered ? 15.0 : 10.0;
        Vec3 center = new Vec3(tag.getDouble(FIELD_X), tag.getDouble(FIELD_Y), tag.getDouble(FIELD_Z));
        // The box spans the width horizontally (10 or 15) and 10 blocks vertically, centered on
        // the stored point.
        AABB area = new AABB(center, center).inflate(width * 0.5, 5.0, width * 0.5);
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != caster && entity.isAlive() && !HolySpellMagic.isAlly(caster, entity))) {
            // The 10-tick effects are renewed every 5 ticks, so they lapse shortly after a target
            // leaves the area or the field ends.
            suppress(target, 10);
            target.setDeltaMovement(Vec3.ZERO);
            HolySpellMagic.damage(caster, target, mastered ? 25.0F : 10.0F);
        }
        if (caster.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 8, width * 0.5, 2.5, width * 0.5, 0.0);
        }
    }

    /**
     * Applies five Tensura effects at amplifier 0, not ambient, with particles hidden and the icon
     * shown.
     */
    private static void suppress(LivingEntity target, int duration) {
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.MOVEMENT_INTERFERENCE.get()), duration, 0, false, false, true));
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.ENERGY_BLOCKADE.get()), duration, 0, false, false, true));
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.MAGIC_INTERFERENCE.get()), duration, 0, false, false, true));
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.ANTI_MAGIC.get()), duration, 0, false, false, true));
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.SPATIAL_BLOCKADE.get()), duration, 0, false, false, true));
    }

    private static void removeSeverance(LivingEntity target) {
        // Iterates over a copy, because removeEffect changes the active effect collection during
        // the loop.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            // Matches any effect whose registered name contains "sever", case-insensitively.
            if (effect.getEffect().getRegisteredName().toLowerCase(Locale.ROOT).contains("sever")) {
                target.removeEffect(effect.getEffect());
            }
        }
    }

    /**
     * Searches every server level and returns the first living, alive match. It returns null if
     * there is no server, or if the entity is dead or unloaded.
     */
    private static LivingEntity resolve(LivingEntity target, UUID id) {
        MinecraftServer server = target.getServer();
        if (server == null) {
            return null;
        }
        for (var level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                return living;
            }
        }
        return null;
    }

    /**
     * Substring match on learned skill ids; a null storage counts as no defense.
     */
    private static boolean hasSealDefense(LivingEntity target) {
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        return storage != null && storage.getLearnedSkills().stream().anyMatch(instance -> {
            String id = String.valueOf(instance.getSkillId()).toLowerCase(Locale.ROOT);
            return id.contains("anti_skill") || id.contains("absolute_guard") || id.contains("spiritron");
        });
    }

    /**
     * Used by the apply methods to get or create the compound.
     */
    private static CompoundTag root(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // A non-compound value under ROOT is replaced.
        if (!data.contains(ROOT, Tag.TAG_COMPOUND)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompound(ROOT);
    }

    /**
     * Read-only counterpart to root; handlers use it so that checking an entity never creates an
     * empty compound.
     */
    private static CompoundTag existingRoot(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.contains(ROOT, Tag.TAG_COMPOUND) ? data.getCompound(ROOT) : null;
    }

    private static void cleanupExpired(LivingEntity entity, CompoundTag tag, long time) {
        removeExpired(tag, time, WARD_END, WARD_MASTERED);
        removeExpired(tag, time, REGEN_END, REGEN_MASTERED);
        removeExpired(tag, time, DISINTEGRATION_END, DISINTEGRATION_CASTER, DISINTEGRATION_MASTERED);
        removeExpired(tag, time, ARK_END, ARK_CASTER, ARK_MASTERED);
        removeExpired(tag, time, FIELD_END, FIELD_X, FIELD_Y, FIELD_Z, FIELD_MASTERED);
        // Removing the empty compound lets existingRoot return null again, so later ticks exit
        // early.
        if (tag.isEmpty()) {
            entity.getPersistentData().remove(ROOT);
        }
    }

    /**
     * An end exactly equal to now counts as expired, matching the "end > now" checks for active
     * state. A missing end key leaves the related keys untouched.
     */
    private static void removeExpired(CompoundTag tag, long time, String endKey, String... relatedKeys) {
        if (!tag.contains(endKey) || tag.getLong(endKey) > time) {
            return;
        }
        tag.remove(endKey);
        for (String key : relatedKeys) {
            tag.remove(key);
        }
    }
}
