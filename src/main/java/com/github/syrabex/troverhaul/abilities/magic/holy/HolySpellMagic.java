/*
 * Implements every holy spell as one Tensura Magic whose behaviour is chosen by a Kind value. A
 * cast that finishes its chant in onRelease first reserves the spell through HolyCastingService,
 * using a HolyCastSpec built from the Kind's rank, deity tier, config-driven magicule and grace
 * costs, cast time and computation value. It then dispatches to a per-spell method. These methods
 * heal allies, strip harmful effects, or deal holy damage to non-allies, add mastery and spawn
 * particles. Each returns whether it had an effect, and that result picks between the hit and miss
 * cooldowns. HOLY_CANNON is the exception: it fires repeatedly from onHeld while the key stays
 * down.
 */
package com.github.syrabex.troverhaul.abilities.magic.holy;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.config.HolyMagicConfig;
import com.github.syrabex.troverhaul.mechanics.holy.HolyCastResult;
import com.github.syrabex.troverhaul.mechanics.holy.HolyCastSpec;
import com.github.syrabex.troverhaul.mechanics.holy.HolyCastingService;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithRank;
import com.github.syrabex.troverhaul.mechanics.magicule.MagiculeExposureSystem;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HolySpellMagic extends Magic {
    /**
     * Fixed for the lifetime of the instance; every behavioural switch in this class reads it.
     */
    private final Kind kind;

    public HolySpellMagic(Kind kind) {
        super(MagicType.MISC);
        this.kind = kind;
    }

    public Kind kind() {
        return this.kind;
    }

    /**
     * Converts seconds to ticks at 20 ticks per second, e.g. HEALING's 2 seconds gives 40 ticks.
     */
    public int getDefaultCastTime() {
        return this.kind.castSeconds * 20;
    }

    /**
     * Same as the default, so mastery never shortens the base chant.
     */
    public int getMasteryCastTime() {
        return this.getDefaultCastTime();
    }

    /**
     * The tick count from the base class is passed through adjustChantTicks, and this adjusted
     * value gates both the cannon pulses in onHeld and the release check in onRelease.
     */
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
        return HolyCastingService.adjustChantTicks(caster, super.getCastingTime(instance, caster));
    }

    public int getMaxMastery() {
        return 1_000;
    }

    /**
     * Kept at zero here; the Kind's magicule cost travels in the HolyCastSpec that reserve builds
     * instead.
     */
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int key) {
        return 0.0D;
    }

    public ResourceLocation getSkillIcon() {
        String icon = switch (this.kind) {
            case HEALING, HIGH_HEAL -> "textures/magic/aspectual/healing.png";
            case RECOVERY, REGENERATION, GREAT_HIGH_HEAL -> "textures/magic/aspectual/recovery.png";
            case DISINTEGRATION -> "textures/mob_effect/disintegration.png";
            default -> "textures/mob_effect/holy_damage.png";
        };
        return ResourceLocation.fromNamespaceAndPath("tensura", icon);
    }

    public MutableComponent getName() {
        return Component.translatable("troverhaul.magic.holy." + this.kind.id);
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.magic.holy." + this.kind.id + ".description");
    }

    /**
     * Only HOLY_CANNON does work here, and only on the server; every other kind just reports the
     * base result and acts on release.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int chargeTicks, int castingMode) {
        if (!super.onHeld(instance, caster, chargeTicks, castingMode)) {
            return false;
        } else if (this.kind != Kind.HOLY_CANNON || caster.level().isClientSide()) {
            return true;
        } else {
            int chantTicks = this.getCastingTime(instance, caster);
            // Fires once per 20 ticks after the chant completes: with a 200-tick chant, shots land
            // at 200, 220, 240 and so on, and charges before 200 do nothing.
            if (chargeTicks < chantTicks || (chargeTicks - chantTicks) % 20 != 0) {
                return true;
            } else {
                // With no entity aimed at within 24 blocks the pulse is skipped without calling
                // reserve, so nothing is reserved for an empty shot.
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, 24.0D, true);
                if (target == null) {
                    return true;
                } else {
                    // reserve runs for every shot, so each pulse goes through
                    // HolyCastingService.begin again; a failed reservation reports the status and
                    // returns false.
                    HolyCastResult result = this.reserve(caster, instance);
                    if (!result.ready()) {
                        displayFailure(caster, result.status());
                        return false;
                    } else {
                        // 8 or 20 is the base amount; damage doubles it against targets affected
                        // by holy exposure.
                        damage(caster, target, instance.isMastered(caster) ? 20 : 8);
                        beam((ServerLevel)caster.level(), caster.getEyePosition(), target.getEyePosition());
                        // The strict greater-than skips the first shot, so with a 200-tick chant
                        // mastery is added at charge 400, 600 and so on.
                        if (chargeTicks > chantTicks && (chargeTicks - chantTicks) % 200 == 0) {
                            addMastery(instance, caster, 1);
                        }
                        return true;
                    }
                }
            }
        }
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int chargeTicks, int castingMode, int keyNumber) {
        // Requires a full chant on the server; releasing early does nothing, not even a cooldown.
        if (chargeTicks >= this.getCastingTime(instance, caster) && !caster.level().isClientSide()) {
            boolean mastered = instance.isMastered(caster);
            // The cannon already paid and dealt damage per pulse in onHeld, so release only
            // applies its cooldown and skips reserve and execute.
            if (this.kind == Kind.HOLY_CANNON) {
                instance.setCoolDown(mastered ? 15 : 30, castingMode);
                return;
            }
            HolyCastResult result = this.reserve(caster, instance);
            // A failed reservation returns before any cooldown is set.
            if (!result.ready()) {
                displayFailure(caster, result.status());
                return;
            }
            boolean hit = this.execute(instance, caster, mastered);
            if (!hit) {
                displayFailure(caster, HolyCastResult.Status.NO_VALID_EFFECT);
            }
            // The miss cooldown differs from the hit cooldown only for DISINTEGRATION; the other
            // kinds use the same value either way.
            int cooldown = hit ? this.kind.cooldown(mastered) : this.kind.missCooldown(mastered);
            if (cooldown > 0) {
                instance.setCoolDown(cooldown, castingMode);
            }
            caster.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Rereads HolyMagicConfig on every call, so cost changes apply to the next cast. The spec
     * carries the unadjusted default cast time, not the value from getCastingTime.
     */
    private HolyCastResult reserve(LivingEntity caster, ManasSkillInstance skill) {
        HolyMagicConfig cfg = ConfigRegistry.getConfig(HolyMagicConfig.class);
        return HolyCastingService.begin(caster, new HolyCastSpec(
                ResourceLocation.fromNamespaceAndPath("troverhaul", this.kind.id),
                this.kind.deityTier, this.kind.rank,
                this.kind.magiculeCost(cfg), this.kind.graceCost(cfg),
                this.getDefaultCastTime(), this.kind.computation
        ));
    }

    /**
     * Builds the key from the lower-cased status name, e.g. NO_VALID_EFFECT gives
     * "troverhaul.magic.holy.cast_failed.no_valid_effect", and shows it in red on the action bar;
     * non-player casters get no message.
     */
    private static void displayFailure(LivingEntity caster, HolyCastResult.Status status) {
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "troverhaul.magic.holy.cast_failed." + status.name().toLowerCase(Locale.ROOT)
            ).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Each branch returns whether the spell had a meaningful effect. HOLY_CANNON returns true only
     * to complete the switch, since onRelease returns before reaching execute for it.
     */
    private boolean execute(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        return switch (this.kind) {
            // Plain healing always targets the caster: 15% of max health, or 25% when mastered,
            // with no spiritual healing, and 1 mastery only if health actually rose.
            case HEALING -> healOne(instance, caster, caster, mastered ? 0.25D : 0.15D, 0.0D, 1);
            case RECOVERY -> this.recovery(instance, caster, mastered);
            case TURN_UNDEAD -> this.turnUndead(instance, caster, mastered);
            case PURIFICATION -> this.purification(instance, caster, mastered);
            case HOLY_WARD -> this.ward(instance, caster, mastered);
            case HOLY_BELL -> this.bell(instance, caster, mastered);
            case HOLY_CANNON -> true;
            case HIGH_HEAL -> this.highHeal(instance, caster, mastered);
            case REGENERATION -> this.regeneration(instance, caster, mastered);
            case HOLY_FIELD -> this.field(instance, caster, mastered);
            case HOLY_RAYS -> this.rays(instance, caster, mastered);
            case GREAT_HIGH_HEAL -> this.greatHighHeal(instance, caster, mastered);
            case DISINTEGRATION -> this.disintegration(instance, caster, mastered);
            case HOLY_ARK -> this.ark(instance, caster, mastered);
        };
    }

    /**
     * Removes up to 1 physical harmful effect (3 when mastered) from an aimed ally or the caster.
     * Mastered casts also restore 15% spiritual health and always count as a hit, even with
     * nothing removed.
     */
    private boolean recovery(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = allyTarget(caster, 12.0);
        int removed = removeHarmful(target, mastered ? 3 : 1, true);
        if (mastered) {
            healSpiritual(target, 0.15D);
        }
        if (removed > 0 || mastered) {
            addMastery(instance, caster, 1);
        }
        holyParticles(target);
        return removed > 0 || mastered;
    }

    /**
     * Hits undead-tagged entities and holy-exposed races among non-allies. Undead take 25 or 60
     * and are pushed horizontally away with 0.35 upward; others take 10 or 25. An unmastered
     * undead target that is also holy-exposed takes 25 doubled to 50 inside damage.
     */
    private boolean turnUndead(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        double radius = mastered ? 12.0 : 8.0;
        int hit = 0;
        for (LivingEntity target : nearby(caster, radius)) {
            boolean undead = target.getType().is(EntityTypeTags.UNDEAD);
            if (undead || RaceUtils.isAffectedByHolyExposure(target)) {
                damage(caster, target, undead ? (mastered ? 60 : 25) : (mastered ? 25 : 10));
                if (undead) {
                    Vec3 away = new Vec3(target.getX() - caster.getX(), 0.0D, target.getZ() - caster.getZ()).normalize();
                    target.push(away.x, 0.35D, away.z);
                }
                hit++;
            }
        }
        if (hit > 0) {
            addMastery(instance, caster, 2);
        }
        pulse(caster, radius);
        return hit > 0;
    }

    /**
     * Unlike recovery, removes any harmful effect, not only physical ones. A successful magicule
     * cleanse counts as one more removal, so two effects plus a cleanse gives 3 mastery points.
     */
    private boolean purification(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = allyTarget(caster, 12.0);
        int removed = removeHarmful(target, mastered ? 3 : 1, false);
        if (MagiculeExposureSystem.cleanseEntity(target, mastered ? 75.0 : 25.0)) {
            removed++;
        }
        if (removed > 0) {
            addMastery(instance, caster, removed);
        }
        holyParticles(target);
        return removed > 0;
    }

    /**
     * Always succeeds, applying the ward for 400 ticks (20 seconds) to an aimed ally or the
     * caster.
     */
    private boolean ward(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = allyTarget(caster, 12.0);
        HolySpellEffects.applyWard(target, mastered, 20 * 20);
        addMastery(instance, caster, 1);
        holyParticles(target);
        return true;
    }

    /**
     * Damages every non-ally within 2.5 blocks (5 when mastered). It returns true even when no one
     * is in range, so it always takes the hit cooldown and grants 2 mastery.
     */
    private boolean bell(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        double radius = mastered ? 5.0 : 2.5;
        for (LivingEntity target : nearby(caster, radius)) {
            damage(caster, target, mastered ? 30 : 10);
        }
        addMastery(instance, caster, 2);
        pulse(caster, radius);
        return true;
    }

    /**
     * Reaches allies up to 20 blocks away and restores 35% health and 15% spiritual health, or 55%
     * and 25% when mastered.
     */
    private boolean highHeal(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = allyTarget(caster, 20.0);
        return healOne(instance, caster, target, mastered ? 0.55D : 0.35D,
                mastered ? 0.25D : 0.15D, 2);
    }

    private boolean regeneration(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = allyTarget(caster, 20.0);
        HolySpellEffects.applyRegeneration(target, mastered, 20 * 20);
        addMastery(instance, caster, 2);
        holyParticles(target);
        return true;
    }

    /**
     * Centres the field 16 blocks ahead along the caster's view from eye height. The configured
     * seconds are clamped to at least 1, so a value of 0 still gives 20 ticks.
     */
    private boolean field(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        Vec3 center = caster.getEyePosition().add(caster.getViewVector(1.0F).scale(16.0));
        int duration = Math.max(1, ConfigRegistry.getConfig(HolyMagicConfig.class).holyFieldDurationSeconds) * 20;
        HolySpellEffects.applyField(caster, center, mastered, duration);
        addMastery(instance, caster, 1);
        return true;
    }

    private boolean rays(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        HolyMagicConfig cfg = ConfigRegistry.getConfig(HolyMagicConfig.class);
        double radius = mastered ? 15.0 : 10.0;
        // Reads index 0 or 1 of holyRayCounts, falling back to 12 or 20; the int overload never
        // returns less than 1, so the angle division below cannot divide by zero.
        int count = array(cfg.holyRayCounts, mastered ? 1 : 0, mastered ? 20 : 12);
        List<LivingEntity> hostiles = nearby(caster, radius);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Rays are spread evenly around a circle at the radius, with a vertical offset cycling
            // through -1, 0, 1, 2, 3 over every five rays.
            Vec3 end = caster.position().add(Math.cos(angle) * radius, (i % 5) - 1.0, Math.sin(angle) * radius);
            beam((ServerLevel)caster.level(), caster.getEyePosition(), end);
            // Ray i damages the i-th hostile in list order, so with 12 rays and 15 hostiles the
            // last 3 are untouched, and with fewer hostiles the extra rays are only visual.
            if (i < hostiles.size()) {
                damage(caster, hostiles.get(i), mastered ? 150 : 50);
            }
        }
        addMastery(instance, caster, 1);
        return true;
    }

    /**
     * Heals the caster plus every ally in the inflated box: 30% health and 10% spiritual, or 50%
     * and 20% when mastered. Mastery equals the number actually healed, capped at 8.
     */
    private boolean greatHighHeal(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        double radius = mastered ? 20.0 : 12.0;
        List<LivingEntity> targets = new ArrayList<>();
        targets.add(caster);
        for (LivingEntity entity : caster.level().getEntitiesOfClass(
                LivingEntity.class, caster.getBoundingBox().inflate(radius))) {
            if (entity != caster && isAlly(caster, entity)) {
                targets.add(entity);
            }
        }
        int affected = 0;
        for (LivingEntity target : targets) {
            if (heal(target, mastered ? 0.50D : 0.30D, mastered ? 0.20D : 0.10D)) {
                affected++;
            }
        }
        addMastery(instance, caster, Math.min(8, affected));
        return affected > 0;
    }

    /**
     * Needs an entity aimed at within 24 blocks; without one it returns false, which triggers the
     * special miss cooldown in onRelease.
     */
    private boolean disintegration(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, 24.0, true);
        if (target == null) {
            return false;
        }
        HolySpellEffects.applyDisintegration(target, caster, mastered, 30 * 20);
        addMastery(instance, caster, 1);
        return true;
    }

    /**
     * Also needs an aimed entity within 24 blocks; lasts 600 ticks, or 1200 when mastered, and
     * grants 5 mastery.
     */
    private boolean ark(ManasSkillInstance instance, LivingEntity caster, boolean mastered) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, 24.0, true);
        if (target == null) {
            return false;
        }
        HolySpellEffects.applyArk(target, caster, mastered, (mastered ? 60 : 30) * 20);
        addMastery(instance, caster, 5);
        return true;
    }

    private boolean healOne(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                            double hpFraction, double shpFraction, int mastery) {
        // Mastery is granted only when heal reports a real gain, so healing a full-health target
        // gives none and counts as a miss.
        boolean meaningful = heal(target, hpFraction, shpFraction);
        if (meaningful) {
            addMastery(instance, caster, mastery);
        }
        return meaningful;
    }

    /**
     * Compares health and spiritual health before and after, so it returns true if either rose.
     * Particles are sent even when nothing was restored.
     */
    private static boolean heal(LivingEntity target, double hpFraction, double shpFraction) {
        float before = target.getHealth();
        double beforeShp = TensuraEPCapability.getSpiritualHealth(target);
        target.heal((float) (target.getMaxHealth() * hpFraction));
        healSpiritual(target, shpFraction);
        holyParticles(target);
        return target.getHealth() > before
                || TensuraEPCapability.getSpiritualHealth(target) > beforeShp;
    }

    private static void healSpiritual(LivingEntity target, double fraction) {
        // Zero or negative fractions are skipped, which is how plain HEALING avoids any spiritual
        // healing.
        if (fraction <= 0.0) return;
        TensuraEPCapability.healSpiritualHealth(
                target, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * fraction
        );
    }

    /**
     * Falls back to the caster when nothing is aimed at or the aimed entity is not an ally, so
     * ally spells never land on enemies.
     */
    private static LivingEntity allyTarget(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, range, false);
        return target != null && isAlly(caster, target) ? target : caster;
    }

    /**
     * Checks alliance in both directions plus subordination, so either side's team relation is
     * enough.
     */
    static boolean isAlly(LivingEntity caster, LivingEntity target) {
        return target == caster
                || caster.isAlliedTo(target)
                || target.isAlliedTo(caster)
                || SubordinateHelper.isSubordinate(caster, target);
    }

    /**
     * Uses an inflated box rather than a sphere, so entities near the corners can lie farther than
     * radius away. The caster, dead entities and allies are excluded.
     */
    private static List<LivingEntity> nearby(LivingEntity caster, double radius) {
        AABB area = caster.getBoundingBox().inflate(radius);
        return caster.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != caster && target.isAlive() && !isAlly(caster, target));
    }

    private static int removeHarmful(LivingEntity target, int maximum, boolean physicalOnly) {
        int removed = 0;
        // Iterates a copy because removeEffect changes the live effect collection during the loop.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            // Once the maximum is reached, the remaining effects are skipped rather than breaking
            // out of the loop.
            if (removed >= maximum
                    || effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) {
                continue;
            }
            String id = effect.getEffect().getRegisteredName().toLowerCase(Locale.ROOT);
            // "Physical" is decided by substring match on the registered effect name, so any
            // harmful effect whose id contains one of these words qualifies.
            boolean physical = id.contains("bleed") || id.contains("poison")
                    || id.contains("wither") || id.contains("sever");
            if (physicalOnly && !physical) {
                continue;
            }
            target.removeEffect(effect.getEffect());
            removed++;
        }
        return removed;
    }

    static void damage(LivingEntity caster, LivingEntity target, float amount) {
        if (!(target.level() instanceof ServerLevel)) {
            return;
        }
        // Targets affected by holy exposure take double, e.g. 10 becomes 20; nothing is dealt on
        // the client side.
        float holy = RaceUtils.isAffectedByHolyExposure(target) ? amount * 2.0F : amount;
        target.hurt(TensuraDamageTypes.getEntityDamageSource(
                target.level(), TensuraDamageTypes.HOLY_DAMAGE, caster
        ), holy);
    }

    /**
     * Adds one point per iteration; an amount of zero or less adds nothing.
     */
    private static void addMastery(ManasSkillInstance instance, LivingEntity caster, int amount) {
        for (int i = 0; i < amount; i++) {
            instance.addMasteryPoint(caster);
        }
    }

    private static void holyParticles(LivingEntity target) {
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD,
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    24, target.getBbWidth(), target.getBbHeight() * 0.4, target.getBbWidth(), 0.04);
        }
    }

    private static void pulse(LivingEntity caster, double radius) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // Places 48 single particles evenly on a ring at the given radius, slightly above the
        // caster's feet.
        for (int i = 0; i < 48; i++) {
            double angle = Math.PI * 2.0 * i / 48.0;
            level.sendParticles(ParticleTypes.END_ROD,
                    caster.getX() + Math.cos(angle) * radius, caster.getY() + 0.2,
                    caster.getZ() + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void beam(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        // Uses about three particle points per block, so a 10-block beam gets 30 steps and 31
        // points including both ends. The minimum of 1 keeps the division below defined for
        // zero-length beams.
        int steps = Math.max(1, (int)(delta.length() * 3.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * A null list, an out-of-range index or a null element yields the fallback; a present value is
     * clamped to at least 0, so a configured -5 becomes 0.
     */
    private static double array(List<Double> values, int index, double fallback) {
        return values != null && index >= 0 && index < values.size()
                && values.get(index) != null ? Math.max(0.0, values.get(index)) : fallback;
    }

    /**
     * Same lookup as the double version, but clamps present values to at least 1.
     */
    private static int array(List<Integer> values, int index, int fallback) {
        return values != null && index >= 0 && index < values.size()
                && values.get(index) != null ? Math.max(1, values.get(index)) : fallback;
    }

    /**
     * Constructor arguments are id, required rank, deity tier, cast seconds, cooldown, mastered
     * cooldown, computation value and cost index. The cost index is a position within that rank's
     * config cost lists, which is why it restarts at 0 for each rank.
     */
    public enum Kind {
        HEALING("healing", HolyFaithRank.BELIEVER, "basic", 2, 25, 15, 0.0D, 0),
        RECOVERY("recovery", HolyFaithRank.BELIEVER, "basic", 4, 30, 15, 0.0D, 1),
        TURN_UNDEAD("turn_undead", HolyFaithRank.BELIEVER, "basic", 5, 35, 20, 0.0D, 2),
        PURIFICATION("purification", HolyFaithRank.BELIEVER, "basic", 5, 40, 20, 0.0D, 3),
        HOLY_WARD("holy_ward", HolyFaithRank.BELIEVER, "basic", 4, 45, 25, 0.0D, 4),
        HOLY_BELL("holy_bell", HolyFaithRank.DEVOUT, "advanced", 10, 30, 10, 500.0D, 0),
        HOLY_CANNON("holy_cannon", HolyFaithRank.DEVOUT, "advanced", 10, 30, 15, 500.0D, 1),
        HIGH_HEAL("high_heal", HolyFaithRank.DEVOUT, "advanced", 10, 45, 25, 750.0D, 2),
        REGENERATION("regeneration", HolyFaithRank.DEVOUT, "advanced", 12, 70, 40, 750.0D, 3),
        HOLY_FIELD("holy_field", HolyFaithRank.CONSECRATED, "sanctuary", 20, 120, 60, 1_500.0D, 0),
        HOLY_RAYS("holy_rays", HolyFaithRank.CONSECRATED, "sanctuary", 20, 40, 20, 1_500.0D, 1),
        GREAT_HIGH_HEAL("great_high_heal", HolyFaithRank.CONSECRATED, "sanctuary", 20, 90, 50, 2_000.0D, 2),
        DISINTEGRATION("disintegration", HolyFaithRank.APOSTLE, "miracle", 60, 1_200, 600, 5_000.0D, 0),
        HOLY_ARK("holy_ark", HolyFaithRank.APOSTLE, "miracle", 45, 600, 300, 5_000.0D, 1);

        final String id;
        final HolyFaithRank rank;
        final String deityTier;
        final int castSeconds;
        final int cooldown;
        final int masteredCooldown;
        final double computation;
        /**
         * Shared by magiculeCost and graceCost to pick the entry from the rank's lists.
         */
        final int costIndex;

        Kind(String id, HolyFaithRank rank, String deityTier, int castSeconds, int cooldown,
             int masteredCooldown, double computation, int costIndex) {
            this.id = id;
            this.rank = rank;
            this.deityTier = deityTier;
            this.castSeconds = castSeconds;
            this.cooldown = cooldown;
            this.masteredCooldown = masteredCooldown;
            this.computation = computation;
            this.costIndex = costIndex;
        }

        int cooldown(boolean mastered) {
            return mastered ? this.masteredCooldown : this.cooldown;
        }

        /**
         * DISINTEGRATION alone uses a separate miss cooldown of 600, or 300 when mastered, instead
         * of its much larger hit values.
         */
        int missCooldown(boolean mastered) {
            if (this != DISINTEGRATION) {
                return this.cooldown(mastered);
            }
            return mastered ? 15 * 20 : 30 * 20;
        }

        /**
         * Picks the cost list by rank and the entry by costIndex. For example, HIGH_HEAL reads
         * index 2 of mediumMagiculeCosts and uses 3000 if that entry is missing; any other rank
         * costs 0.
         */
        double magiculeCost(HolyMagicConfig cfg) {
            return switch (this.rank) {
                case BELIEVER -> array(cfg.lesserMagiculeCosts, this.costIndex, 1_000.0);
                case DEVOUT -> array(cfg.mediumMagiculeCosts, this.costIndex, 3_000.0);
                case CONSECRATED -> array(cfg.greaterMagiculeCosts, this.costIndex, 15_000.0);
                case APOSTLE -> array(cfg.miracleMagiculeCosts, this.costIndex, 75_000.0);
                default -> 0.0D;
            };
        }

        /**
         * Mirrors magiculeCost with the grace lists. For example, HOLY_ARK reads index 1 of
         * miracleGraceCosts and falls back to 75000.
         */
        double graceCost(HolyMagicConfig cfg) {
            return switch (this.rank) {
                case BELIEVER -> array(cfg.lesserGraceCosts, this.costIndex, 500.0);
                case DEVOUT -> array(cfg.mediumGraceCosts, this.costIndex, 2_000.0);
                case CONSECRATED -> array(cfg.greaterGraceCosts, this.costIndex, 10_000.0);
                case APOSTLE -> array(cfg.miracleGraceCosts, this.costIndex, 75_000.0);
                default -> 0.0D;
            };
        }
    }

}
