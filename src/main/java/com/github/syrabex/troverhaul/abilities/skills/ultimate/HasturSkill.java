/*
 * Implements a five-mode ultimate skill: a held dash ("starwind") that hurts nearby targets and
 * keeps the user unharmed, wind sphere and breath attacks, and three overworld weather-setting
 * modes. Server-side onTick turns a wind-resistance bypass modifier on or off depending on whether
 * the skill is slotted, charges magicules for the toggled passive bundle, and drops an expired
 * dash window. The static tickSpeedingRaw entry drives "speeding" stacks that grow on each call
 * while the user moves and reset when the user is slowed, blocked or stationary; onDamageEntity
 * and damageStarwind turn those stacks into flat bonus damage. Per-instance state lives in the
 * instance's CompoundTag under "Hastur." keys, and markDirty follows each change. Attribute
 * modifiers use fixed ids, so they are replaced rather than stacked, and they are removed by the
 * toggle-off, forget and out-of-magicule paths.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.SenseHeatSourceSkill;
import io.github.manasmods.tensura.ability.skill.extra.WeatherManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.WindManipulationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.projectile.magic.WindSphereProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HasturSkill extends Skill {
    /**
     * Mode indices run 0..4 and must match getModes' count of 5, because cycleMode wraps over that
     * range and getModeId sends any unlisted value to the starwind id.
     */
    private static final int MODE_STARWIND = 0;
    private static final int MODE_WIND = 1;
    private static final int MODE_WEATHER_CLEAR = 2;
    private static final int MODE_WEATHER_RAIN = 3;
    private static final int MODE_WEATHER_THUNDER = 4;

    /**
     * Both config sections are read once, when the class loads, and shared by every instance.
     */
    private static final ExtraSkillConfig.ThoughtAcceleration THOUGHT_CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration;
    private static final ExtraSkillConfig.UniversalPerception UNIVERSAL_CONFIG = ConfigRegistry.getConfig(ExtraSkillConfig.class).UniversalPerception;

    /**
     * Each modifier id is fixed, so addOrReplacePermanentModifier overwrites an earlier modifier
     * with the same id on the same attribute instead of adding another one.
     */
    private static final ResourceLocation SPEEDING_SPEED = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_speeding_speed");
    private static final ResourceLocation HASTUR_THOUGHT_ACCELERATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_thought_acceleration");
    private static final ResourceLocation HASTUR_CHANT_SPEED = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_chant_speed");
    private static final ResourceLocation HASTUR_DODGE_INVULNERABILITY = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_dodge_invulnerability");
    private static final ResourceLocation HASTUR_WIND_BOOST = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_wind_boost");
    private static final ResourceLocation HASTUR_WIND_DOMINATION_DEGRADATION = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_wind_domination_degradation");
    private static final ResourceLocation WIND_RESIST_BYPASS = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_wind_resist_bypass");
    private static final ResourceLocation HASTUR_PRESENCE_SENSE = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_presence_sense");
    private static final ResourceLocation HASTUR_PRESENCE_RADIUS = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_presence_radius");
    private static final ResourceLocation HASTUR_SOUND_SENSE = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_sound_sense");
    private static final ResourceLocation HASTUR_HEAT_SENSE = ResourceLocation.fromNamespaceAndPath("troverhaul", "hastur_heat_sense");

    /**
     * NBT keys in the instance tag; speeding keys are cleared together by resetSpeeding, and the
     * starwind key holds an absolute game time.
     */
    private static final String TAG_SPEEDING_STEPS = "Hastur.SpeedingSteps";
    private static final String TAG_SPEEDING_STOP_TICKS = "Hastur.SpeedingStopTicks";
    private static final String TAG_SPEEDING_LAST_X = "Hastur.SpeedingLastX";
    private static final String TAG_SPEEDING_LAST_Z = "Hastur.SpeedingLastZ";
    private static final String TAG_STARWIND_ACTIVE_UNTIL = "Hastur.StarwindActiveUntil";
    /**
     * This is a squared distance, so the real threshold is 0.005 blocks of horizontal travel
     * between two speeding calls.
     */
    private static final double SPEEDING_MIN_DISTANCE_SQR = 2.5E-5D;
    /**
     * Three non-moving speeding calls in a row reset the stacks; a single moving call in between
     * restarts the count.
     */
    private static final int SPEEDING_STOP_GRACE_TICKS = 3;

    public HasturSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/hastur.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    public int nextMode(LivingEntity living, ManasSkillInstance instance, int curMode, boolean plus) {
        // Passes the fixed count of 5 so that cycling wraps, for example from mode 4 forward to 0
        // and from 0 backward to 4.
        return TroverhaulSkillMath.cycleMode(curMode, getModes(instance), plus);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int curMode) {
        // Mode 0 and any out-of-range value both fall through to "starwind_fusion".
        return switch (curMode) {
            case MODE_WIND -> "wind_manipulation";
            case MODE_WEATHER_CLEAR -> "weather_clear";
            case MODE_WEATHER_RAIN -> "weather_rain";
            case MODE_WEATHER_THUNDER -> "weather_thunder";
            default -> "starwind_fusion";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // The translation key is built from the mode id; for example, mode 3 gives
        // "troverhaul.skill.hastur.mode.weather_rain".
        return Component.translatable("troverhaul.skill.hastur.mode." + getModeId(instance, curMode));
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.hastur");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.hastur.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2000000.0D;
    }

    public double getObtainingEpCost() {
        return 2000000.0D;
    }

    public int getMaxMastery() {
        return 6000;
    }

    public boolean checkAcquiringRequirement(Player player, double initialEP) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        // Returns false when the player has no skill storage, and only then consults the evolution
        // requirements.
        return skills != null && UltimateEvolutionProgress.hasHasturRequirements(player, skills, initialEP);
    }

    @Override
    public double getMagiculeCost(LivingEntity living, ManasSkillInstance instance, int mode) {
        // The wind cost depends on sneaking at the moment of the query: sneaking prices the
        // sphere, otherwise the breath. The three weather modes share one domination cost, and
        // starwind uses a flat 3500 before masteredCost adjusts it.
        double cost = switch (mode) {
            case MODE_WIND -> living.isShiftKeyDown() ? WindManipulationSkill.CONFIG.magiculeCostBall : WindManipulationSkill.CONFIG.magiculeCostBreath;
            case MODE_WEATHER_CLEAR, MODE_WEATHER_RAIN, MODE_WEATHER_THUNDER -> WeatherManipulationSkill.CONFIG.magiculeCostDomination;
            case MODE_STARWIND -> 3500.0D;
            default -> 0.0D;
        };
        return TroverhaulSkillMath.masteredCost(instance, living, cost);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0D;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        // The bypass modifier follows slot state on every server tick, so unslotting the skill
        // removes it on the next tick even while the skill is still toggled.
        boolean inSlot = this.isInSlot(entity, instance);
        applyWindBypass(entity, inSlot);
        tickPassiveBundle(instance, entity);
        // Runs after the passive bundle so that a dash window whose hold has stopped is removed
        // within a tick of expiring.
        clearExpiredStarwind(instance, entity);
    }

    /**
     * Static so that outside tick code can call it with only an entity. Stacks build only while
     * the skill can be used and is slotted; otherwise both the stacks and their speed modifier are
     * dropped.
     */
    public static void tickSpeedingRaw(LivingEntity entity) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        if (skills == null) {
            return;
        }

        skills.getSkill(SkillRegistry.HASTUR.get()).ifPresent(instance -> {
            if (instance.getSkill() instanceof HasturSkill skill) {
                if (instance.canInteractSkill(entity) && skill.isInSlot(entity, instance)) {
                    skill.tickSpeeding(instance, entity);
                } else {
                    resetSpeeding(instance, entity);
                }
            }
        });
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int curMode) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (curMode == MODE_STARWIND) {
            // Opening the window at press time makes the damage immunity start before the first
            // onHeld call; onHeld keeps pushing it forward.
            instance.getOrCreateTag().putLong(TAG_STARWIND_ACTIVE_UNTIL, entity.level().getGameTime() + 2L);
            instance.markDirty();
        } else if (curMode == MODE_WIND) {
            // Sneaking fires one sphere on press; without sneaking nothing fires here and the
            // breath comes from repeated onHeld calls.
            if (entity.isShiftKeyDown()) {
                this.windSphere(instance, entity, curMode);
            } else {
                // Writes 0 to the "BreathEntity" entry before the hold starts; windBreath itself
                // does not read this entry.
                instance.getOrCreateTag().putInt("BreathEntity", 0);
                instance.markDirty();
            }
        } else if (curMode == MODE_WEATHER_CLEAR || curMode == MODE_WEATHER_RAIN || curMode == MODE_WEATHER_THUNDER) {
            this.weatherDomination(instance, entity, curMode);
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int consumeTick, int curMode) {
        if (entity.level().isClientSide()) {
            return false;
        }
        // In wind mode, a sneaking hold returns false because the sphere was already fired on
        // press.
        if (curMode == MODE_WIND) {
            if (entity.isShiftKeyDown()) {
                return false;
            }
            return this.windBreath(instance, entity, consumeTick, curMode);
        }
        if (curMode != MODE_STARWIND) {
            return false;
        }
        // Magicules are checked on tick 0 and then every 20 ticks. On failure the window is
        // cleared at once, so immunity ends immediately rather than after the 2-tick margin.
        if (consumeTick % 20 == 0 && TroverhaulSkillHelper.outOfMagicule(entity, getMagiculeCost(entity, instance, curMode))) {
            clearStarwind(instance);
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The window is refreshed on every held call to two ticks ahead; for example, at game time
        // 1000 it becomes 1002, so immunity holds until the hold actually stops.
        tag.putLong(TAG_STARWIND_ACTIVE_UNTIL, entity.level().getGameTime() + 2L);
        instance.markDirty();
        Vec3 look = entity.getLookAngle().normalize();
        // Horizontal dash speed in blocks per tick along the look vector, higher once the skill is
        // mastered.
        double speed = instance.isMastered(entity) ? 2.5799999999999996D : 2.15D;
        // The vertical speed is the larger of the current value and look.y times 0.35. Falling at
        // -0.5 while looking level gives 0, which stops the fall; looking straight down gives at
        // most -0.35 of descent.
        entity.setDeltaMovement(look.x * speed, Math.max(entity.getDeltaMovement().y, look.y * 0.35D), look.z * speed);
        // Clearing fall distance on every held tick means landing from a dash causes no fall
        // damage.
        entity.fallDistance = 0.0F;
        entity.hasImpulse = true;
        entity.swing(InteractionHand.MAIN_HAND, true);
        // Area damage and particles fire on ticks 0, 3, 6 and so on, not on every held tick.
        if (consumeTick % 3 == 0) {
            damageStarwind(instance, entity, curMode);
            if (entity.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 12, 0.35D, 0.35D, 0.35D, 0.02D);
                serverLevel.sendParticles(ParticleTypes.GUST, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 6, 0.25D, 0.25D, 0.25D, 0.01D);
            }
        }
        if (consumeTick % 8 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.WIND_BLOW.get(), TensuraSkill.ABILITY_SOUND, 0.8F, 1.15F);
        }
        // Mastery is skipped on tick 0 and then granted once per 20 held ticks.
        if (consumeTick > 0 && consumeTick % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int consumeTick, int curMode, int keyNumber) {
        if (curMode == MODE_STARWIND) {
            // The window is cleared before the cooldown is set, so immunity ends the moment the
            // key is released.
            clearStarwind(instance);
            instance.setCoolDown(instance.isMastered(entity) ? 8 : 12, curMode);
        }
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyPrerequisitePassives(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyPrerequisitePassives(instance, entity, false);
    }

    // Starwind Fusion makes the user immune to damage while it is active.
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Uses the same >= check as isStarwindActive, so the tick equal to the stored end time
        // still counts as active.
        return !isStarwindActive(instance, entity);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity targetEntity, DamageSource source, Changeable<Float> amount) {
        // Only hits dealt by this user to another entity are changed; all other damage passes
        // through untouched.
        if (source.getEntity() != entity || targetEntity == entity) {
            return true;
        }

        TensuraDamageSource tensuraSource = source instanceof TensuraDamageSource typed ? typed : null;
        if (tensuraSource != null && TensuraDamageHelper.isWindDamage(source)) {
            // Math.max only raises wind damage's bypass level to 2 and never lowers a level that
            // is already higher.
            tensuraSource.tensura$setResistanceBypassLevel(Math.max(tensuraSource.tensura$getResistanceBypassLevel(), 2.0F));
        }
        // Starwind's own hits already add the speeding steps inside damageStarwind, so this return
        // keeps them from being added a second time.
        if (tensuraSource != null && tensuraSource.tensura$getAbilityInstance() == instance && tensuraSource.tensura$getAbilityMode() == MODE_STARWIND) {
            return true;
        }
        int steps = speedingSteps(instance);
        if (steps > 0 && (TensuraDamageHelper.isWindDamage(source) || TensuraDamageHelper.isPhysicalAttack(source))) {
            // Adds one flat point per stack to wind or physical hits; for example, 15 steps turn a
            // 10-damage hit into 25.
            amount.set(amount.get() + (float) (steps * 1.0D));
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup undoes every side effect this skill can leave on the entity: speeding state and
        // modifier, bypass, passive modifiers and the dash window.
        super.onForgetSkill(instance, entity);
        resetSpeeding(instance, entity);
        applyWindBypass(entity, false);
        applyPrerequisitePassives(instance, entity, false);
        clearStarwind(instance);
    }

    private void damageStarwind(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        // Uses current horizontal speed, so damage scales with how fast the dash is moving when
        // the hit lands.
        double speed = entity.getDeltaMovement().horizontalDistance();
        // Damage example: at the unmastered dash speed of 2.15 with 10 speeding steps, the result
        // is 80 + 96.75 + 10 = 186.75.
        float damage = (float) (80.0D + speed * 45.0D + speedingSteps(instance) * 1.0D);
        DamageSource source = this.createSource(instance, entity, TensuraDamageTypes.WIND_ELEMENTAL, mode);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setElement(Element.WIND);
            tensuraSource.tensura$setSpiritual();
            tensuraSource.tensura$setResistanceBypassLevel(2.0F);
            tensuraSource.tensura$setDodgeBypass();
        }
        // The hit area is the user's bounding box grown by 1.35 blocks on every side.
        AABB hitbox = entity.getBoundingBox().inflate(1.35D);
        // The filter excludes the user, dead entities and allies of the user.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, hitbox, target -> target != entity && target.isAlive() && !target.isAlliedTo(entity))) {
            if (TensuraDamageHelper.directSpiritualHurt(target, entity, source, damage)) {
                // Knockback is applied only when the hurt call succeeds. It pushes the target
                // horizontally away from the user at 0.8, with a fixed 0.25 upward.
                Vec3 push = target.position().subtract(entity.position()).normalize().scale(0.8D);
                target.push(push.x, 0.25D, push.z);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.GUST);
            }
        }
    }

    private void windSphere(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Returns before any mastery or projectile when outOfMagicule reports a shortfall.
        if (TroverhaulSkillHelper.outOfMagicule(entity, instance, mode)) {
            return;
        }
        instance.addMasteryPoint(entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
        WindSphereProjectile windSphere = new WindSphereProjectile(entity.level(), entity);
        windSphere.setSpeed(1.5F);
        windSphere.setDamage(WindManipulationSkill.CONFIG.ballDamage);
        windSphere.setNoGravity(true);
        windSphere.setKnockForce(3.0F);
        windSphere.setBurnTicks(-1);
        windSphere.setSkill(entity, instance, this, mode);
        windSphere.setPosAndShoot(entity);
        entity.level().addFreshEntity(windSphere);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_WIND.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    private boolean windBreath(ManasSkillInstance instance, LivingEntity entity, int consumeTick, int mode) {
        // As with starwind, magicules are checked on tick 0 and then every 20 held ticks; a false
        // return ends the hold.
        if (consumeTick % 20 == 0 && TroverhaulSkillHelper.outOfMagicule(entity, instance, mode)) {
            return false;
        }
        // Mastery is paced by the shared masteryHoldTick config rather than by a fixed interval.
        if (consumeTick > 0 && consumeTick % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        float damage = instance.isMastered(entity) ? WindManipulationSkill.CONFIG.breathDamageMastered : WindManipulationSkill.CONFIG.breathDamage;
        // A breath entity is spawned on every held tick, with mastered or base damage from the
        // wind manipulation config.
        BreathEntity.spawnBreathEntity(MiscEntityTypes.WIND_BREATH.get(), entity, instance, damage, this, mode);
        if (consumeTick % 2 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BREATH_WIND.get(), TensuraSkill.ABILITY_SOUND, 0.75F, 1.0F);
        }
        // The user is put out on every breath tick.
        entity.clearFire();
        return true;
    }

    private void weatherDomination(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Weather changes are limited to the overworld, and the magicule check happens only after
        // that check passes.
        if (!entity.level().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(entity, instance, mode)) {
            return;
        }
        boolean success = false;
        switch (mode) {
            case MODE_WEATHER_CLEAR -> {
                // Clear only acts if it is currently raining or thundering. It sets 24000 ticks of
                // clear weather and no rain or thunder.
                if (level.isRaining() || level.isThundering()) {
                    level.setWeatherParameters(24000, 0, false, false);
                    success = true;
                }
            }
            case MODE_WEATHER_RAIN -> {
                // Rain also acts while it is thundering, turning a storm into plain rain for 24000
                // ticks.
                if (!level.isRaining() || level.isThundering()) {
                    level.setWeatherParameters(0, 24000, true, false);
                    success = true;
                }
            }
            case MODE_WEATHER_THUNDER -> {
                // Thunder sets raining and thundering together for 24000 ticks unless it is
                // already thundering.
                if (!level.isThundering()) {
                    level.setWeatherParameters(0, 24000, true, true);
                    success = true;
                }
            }
            default -> {
            }
        }
        // If the weather already matched, the method leaves with no mastery, cooldown, particles
        // or sound.
        if (!success) {
            return;
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(instance.isMastered(entity) ? WeatherManipulationSkill.CONFIG.cooldownDominationMastered : WeatherManipulationSkill.CONFIG.cooldownDomination, mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleTypes.WEATHER_MANIPULATION.get(), entity.getX(), entity.getY(), entity.getZ(), true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 0.5F, 1.0F);
    }

    private void tickSpeeding(ManasSkillInstance instance, LivingEntity entity) {
        // Slowness, movement interference or running into a wall drops all stacks at once.
        if (isSlowed(entity) || entity.horizontalCollision) {
            resetSpeeding(instance, entity);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The first call only records a baseline position and counts no step, since there is no
        // earlier position to compare.
        if (!tag.contains(TAG_SPEEDING_LAST_X) || !tag.contains(TAG_SPEEDING_LAST_Z)) {
            tag.putDouble(TAG_SPEEDING_LAST_X, entity.getX());
            tag.putDouble(TAG_SPEEDING_LAST_Z, entity.getZ());
            instance.markDirty();
            return;
        }

        double dx = entity.getX() - tag.getDouble(TAG_SPEEDING_LAST_X);
        double dz = entity.getZ() - tag.getDouble(TAG_SPEEDING_LAST_Z);
        // The baseline is updated on every call, so each comparison covers only the distance since
        // the previous call.
        tag.putDouble(TAG_SPEEDING_LAST_X, entity.getX());
        tag.putDouble(TAG_SPEEDING_LAST_Z, entity.getZ());

        // Counts as moving if the position changed enough or if the horizontal velocity is at
        // least 0.02 per tick, whose square is 0.0004. This catches motion that the position delta
        // alone would miss.
        boolean actuallyMoving = dx * dx + dz * dz >= SPEEDING_MIN_DISTANCE_SQR
                || entity.getDeltaMovement().horizontalDistanceSqr() >= 0.0004D;
        if (!actuallyMoving) {
            // Example: three stationary calls in a row write 1, 2 and then 3, and the third call
            // resets the stacks.
            int stopped = tag.getInt(TAG_SPEEDING_STOP_TICKS) + 1;
            tag.putInt(TAG_SPEEDING_STOP_TICKS, stopped);
            instance.markDirty();
            if (stopped >= SPEEDING_STOP_GRACE_TICKS) {
                resetSpeeding(instance, entity);
            }
            return;
        }

        // Removing the stop counter means the 3-call grace restarts from zero after any moving
        // call.
        tag.remove(TAG_SPEEDING_STOP_TICKS);
        // Math.max guards against a negative stored value; a missing key reads as 0, so the first
        // counted step is 1.
        int steps = Math.max(0, tag.getInt(TAG_SPEEDING_STEPS)) + 1;
        tag.putInt(TAG_SPEEDING_STEPS, steps);
        instance.markDirty();
        // Movement speed grows by 0.0015 per step as a flat addition; for example, 100 steps add
        // 0.15.
        applySpeedingModifier(entity, steps);
        // Mastery is granted every 20 steps, counted in steps rather than in game ticks.
        if (steps % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
    }

    private static void applySpeedingModifier(LivingEntity entity, int steps) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Reusing the same id means only the latest step count applies and older values are
            // replaced.
            speed.addOrReplacePermanentModifier(new AttributeModifier(SPEEDING_SPEED, steps * 0.0015D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void applyWindBypass(LivingEntity entity, boolean enabled) {
        AttributeInstance degradation = entity.getAttribute(TensuraAttributes.WIND_RESIST_DEGRADATION);
        if (degradation == null) {
            return;
        }
        if (enabled) {
            // Adds a flat 1.0 to wind resistance degradation under its own id, separate from the
            // mastered domination modifier on the same attribute.
            degradation.addOrReplacePermanentModifier(new AttributeModifier(WIND_RESIST_BYPASS, 1.0D, AttributeModifier.Operation.ADD_VALUE));
        } else {
            degradation.removeModifier(WIND_RESIST_BYPASS);
        }
    }

    private static void resetSpeeding(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The tag is changed and marked dirty only when a speeding key is present, so repeated
        // resets do not resend unchanged data. The speed modifier is still removed on every call.
        if (tag.contains(TAG_SPEEDING_STEPS) || tag.contains(TAG_SPEEDING_STOP_TICKS) || tag.contains(TAG_SPEEDING_LAST_X) || tag.contains(TAG_SPEEDING_LAST_Z)) {
            tag.remove(TAG_SPEEDING_STEPS);
            tag.remove(TAG_SPEEDING_STOP_TICKS);
            tag.remove(TAG_SPEEDING_LAST_X);
            tag.remove(TAG_SPEEDING_LAST_Z);
            instance.markDirty();
        }
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPEEDING_SPEED);
        }
    }

    private void tickPassiveBundle(ManasSkillInstance instance, LivingEntity entity) {
        // The passive bundle costs and gains mastery only while the skill is toggled on.
        if (!instance.isToggled()) {
            return;
        }
        // The per-tick cost comes from the UniversalPerception config. On a shortfall the skill
        // toggles off, its modifiers are removed and the user gets a red message.
        if (TroverhaulSkillHelper.outOfMagicule(entity, UNIVERSAL_CONFIG.magiculeCost)) {
            instance.setToggled(false);
            applyPrerequisitePassives(instance, entity, false);
            entity.sendSystemMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The tick counter lives in the tag so that mastery progress survives between ticks; it is
        // cleared when the passives are turned off.
        int ticks = tag.getInt("Hastur.PassiveTicks") + 1;
        tag.putInt("Hastur.PassiveTicks", ticks);
        // Once mastered, the counter keeps increasing but no longer grants mastery.
        if (!instance.isMastered(entity) && ticks % BASE_CONFIG.Mastery.masteryActivateTime == 0) {
            instance.addMasteryPoint(entity);
        }
        instance.markDirty();
    }

    private void applyPrerequisitePassives(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        // All three passive groups are applied or removed together, so toggling never leaves only
        // some of them active.
        applyThoughtAcceleration(instance, entity, enabled);
        applyWindDomination(instance, entity, enabled);
        applyUniversalPerception(instance, entity, enabled);
        if (!enabled) {
            instance.getOrCreateTag().remove("Hastur.PassiveTicks");
        }
        instance.markDirty();
    }

    /**
     * Mastered or base values are chosen when this runs, on toggle-on. Mastering later does not
     * change them until the skill is toggled off and on again.
     */
    private static void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        if (!enabled) {
            // Movement and attack speed share one id; this works because modifier ids are per
            // attribute.
            removeAttribute(entity, Attributes.MOVEMENT_SPEED, HASTUR_THOUGHT_ACCELERATION);
            removeAttribute(entity, Attributes.ATTACK_SPEED, HASTUR_THOUGHT_ACCELERATION);
            removeAttribute(entity, TensuraAttributes.CHANT_SPEED, HASTUR_CHANT_SPEED);
            removeAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, HASTUR_DODGE_INVULNERABILITY);
            return;
        }
        addAttribute(entity, Attributes.MOVEMENT_SPEED, HASTUR_THOUGHT_ACCELERATION, instance.isMastered(entity) ? THOUGHT_CONFIG.movementSpeedMastered : THOUGHT_CONFIG.movementSpeed, AttributeModifier.Operation.ADD_VALUE);
        addAttribute(entity, Attributes.ATTACK_SPEED, HASTUR_THOUGHT_ACCELERATION, instance.isMastered(entity) ? THOUGHT_CONFIG.attackSpeedMastered : THOUGHT_CONFIG.attackSpeed, AttributeModifier.Operation.ADD_VALUE);
        addAttribute(entity, TensuraAttributes.CHANT_SPEED, HASTUR_CHANT_SPEED, THOUGHT_CONFIG.chantSpeed, AttributeModifier.Operation.ADD_VALUE);
        if (instance.isMastered(entity)) {
            addAttribute(entity, TensuraAttributes.DODGE_INVULNERABILITY, HASTUR_DODGE_INVULNERABILITY, THOUGHT_CONFIG.dodgeInvulnerability, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    private static void applyWindDomination(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        if (!enabled) {
            removeAttribute(entity, TensuraAttributes.WIND_BOOST, HASTUR_WIND_BOOST);
            removeAttribute(entity, TensuraAttributes.WIND_RESIST_DEGRADATION, HASTUR_WIND_DOMINATION_DEGRADATION);
            return;
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount; for example, a
        // dominationBoost of 1.5 gives 0.5 here and a ×1.5 total.
        addAttribute(entity, TensuraAttributes.WIND_BOOST, HASTUR_WIND_BOOST, WindManipulationSkill.CONFIG.dominationBoost - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (instance.isMastered(entity)) {
            // Extra wind resistance degradation is added only when the skill is mastered at toggle
            // time.
            addAttribute(entity, TensuraAttributes.WIND_RESIST_DEGRADATION, HASTUR_WIND_DOMINATION_DEGRADATION, 1.0D, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    private static void applyUniversalPerception(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        if (!enabled) {
            removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE, HASTUR_PRESENCE_SENSE);
            removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, HASTUR_PRESENCE_RADIUS);
            removeAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, HASTUR_SOUND_SENSE);
            removeAttribute(entity, TensuraAttributes.HEAT_SENSE_RADIUS, HASTUR_HEAT_SENSE);
            // This reuses the BLOCK_SENSE id from SenseHeatSourceSkill, so removing it also
            // removes any modifier with that id on this attribute, whatever added it.
            removeAttribute(entity, TensuraAttributes.HEAT_SENSE_RADIUS, SenseHeatSourceSkill.BLOCK_SENSE);
            return;
        }
        addAttribute(entity, TensuraAttributes.PRESENCE_SENSE, HASTUR_PRESENCE_SENSE, UNIVERSAL_CONFIG.presenceSense, AttributeModifier.Operation.ADD_VALUE);
        addAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, HASTUR_PRESENCE_RADIUS, UNIVERSAL_CONFIG.presenceRadius, AttributeModifier.Operation.ADD_VALUE);
        // A second small presence-radius modifier is added under its own id, alongside the
        // config-driven radius.
        addAttribute(entity, TensuraAttributes.PRESENCE_SENSE_RADIUS, HASTUR_SOUND_SENSE, 0.1D, AttributeModifier.Operation.ADD_VALUE);
        addAttribute(entity, TensuraAttributes.HEAT_SENSE_RADIUS, HASTUR_HEAT_SENSE, UNIVERSAL_CONFIG.heatRadius, AttributeModifier.Operation.ADD_VALUE);
        addAttribute(entity, TensuraAttributes.HEAT_SENSE_RADIUS, SenseHeatSourceSkill.BLOCK_SENSE, 0.1D, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void addAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        // Entities that lack the attribute are skipped without error, and the same holds in
        // removeAttribute.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static void removeAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private static boolean isSlowed(LivingEntity entity) {
        // Either vanilla slowness or Tensura's movement interference counts as slowed.
        return entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
    }

    private static int speedingSteps(ManasSkillInstance instance) {
        // A missing key reads as 0, and negative values are clamped to 0, so callers always get a
        // non-negative count.
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_SPEEDING_STEPS));
    }

    private static boolean isStarwindActive(ManasSkillInstance instance, LivingEntity entity) {
        // A missing key reads as 0, so with no stored time this is false for any game time after
        // 0.
        return instance.getOrCreateTag().getLong(TAG_STARWIND_ACTIVE_UNTIL) >= entity.level().getGameTime();
    }

    private static void clearExpiredStarwind(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The key is removed only once game time is strictly past the stored end, which matches
        // the >= check in isStarwindActive.
        if (tag.contains(TAG_STARWIND_ACTIVE_UNTIL) && tag.getLong(TAG_STARWIND_ACTIVE_UNTIL) < entity.level().getGameTime()) {
            tag.remove(TAG_STARWIND_ACTIVE_UNTIL);
            instance.markDirty();
        }
    }

    private static void clearStarwind(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The dirty mark happens only when a key was present, to avoid syncing unchanged data.
        if (tag.contains(TAG_STARWIND_ACTIVE_UNTIL)) {
            tag.remove(TAG_STARWIND_ACTIVE_UNTIL);
            instance.markDirty();
        }
    }

    private static boolean hasMastered(Player player, ManasSkill skill) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        // Returns false when the player has no skill storage or lacks the skill; otherwise it
        // returns that instance's mastery state.
        return skills != null && skills.getSkill(skill).map(instance -> instance.isMastered(player)).orElse(false);
    }
}
