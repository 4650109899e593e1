/*
 * Handles server-side game events for unique and ultimate skills: entity and player ticks,
 * incoming damage, healing, projectile impacts, deaths, and block interaction by players trapped
 * in the mirror world. Temporary creations carry their lifetime, owner, target and order in
 * persistent data. Each entity tick counts that lifetime down, steers the creation by its owner's
 * order, and discards it once it expires or strays too far from its owner. Player upkeep runs once
 * a second and applies Amalthea laws, mirror illusions and other periodic skill effects. Incoming
 * damage passes through a fixed chain of handlers, and two static flags stop reflected or echoed
 * hits from re-triggering their own handler.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.support;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.AmaltheaSkill;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.RexSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.AwakenerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.CarnationSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.OvercomerSkill;
import com.github.syrabex.troverhaul.abilities.skills.unique.SpiralBodySkill;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.DamageSourceHelper;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.TensuraDamageSources;
import com.github.syrabex.troverhaul.mechanics.holy.HolyFaithService;
import com.github.syrabex.troverhaul.mechanics.magicule.MagiculeExposureSystem;
import com.github.syrabex.troverhaul.registry.ModEffects;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Registered on the game event bus, so every handler is static. The only shared state is the two
 * static guard flags below.
 */
@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.GAME)
public final class TroverhaulUniqueSkillEvents {
    /**
     * Persistent-data key holding a creation's remaining lifetime in entity ticks. The key being
     * present is what marks an entity as temporary, both for the tick countdown and for the
     * mirror-world pressure check.
     */
    public static final String TAG_TEMP_LIFE = "Troverhaul.Unique.TempLife";
    /**
     * Key for the UUID of the player who owns a creation. Death rewards, orders, multiplication
     * and owner-damage cancellation all find the owner through it.
     */
    public static final String TAG_TEMP_OWNER = "Troverhaul.Unique.TempOwner";
    /**
     * Key for the UUID of a fallback target that a creation picks up whenever it has none. The
     * "attack" order also chases this target.
     */
    public static final String TAG_TEMP_TARGET = "Troverhaul.Unique.TempTarget";
    /**
     * Boolean key marking a mirror creation. A missing key reads as false, so untagged entities
     * count as ordinary.
     */
    public static final String TAG_MIRROR_CREATION = "Troverhaul.Unique.MirrorCreation";
    /**
     * Key for the owner's order string. Only "follow", "stay", "protect" and "attack" do anything;
     * a blank or unknown value leaves the mob's own AI in charge.
     */
    public static final String TAG_MIRROR_ORDER = "Troverhaul.Unique.MirrorOrder";
    private static final String TAG_MIRROR_REINCARNATION_ENTRY = "Troverhaul.MirrorWorld.ReincarnationEntry";
    private static final String TAG_MIRROR_ILLUSION_KIND = "Troverhaul.MirrorIllusion.Kind";
    /**
     * Holds the creation's own tickCount before which it may not multiply again. A missing key
     * reads 0, which means it is ready.
     */
    private static final String TAG_MULTIPLICATION_COOLDOWN = "Troverhaul.Amalthea.MultiplicationCooldown";
    /**
     * Holds an absolute player tickCount; while the current tickCount is below it, every incoming
     * hit is cancelled.
     */
    private static final String TAG_AWAKENER_IMMUNITY_UNTIL = "Troverhaul.Awakener.ImmunityUntil";
    // Re-entrancy guards: the reflected/echoed damage fires this event handler again.
    private static boolean applyingSpiralReflect;
    /**
     * Unlike the spiral flag, this one only short-circuits applyAmaltheaDamageLaws, so the rest of
     * the damage chain still runs for the nested hit.
     */
    private static boolean applyingMirrorLawDamage;

    private TroverhaulUniqueSkillEvents() {
    }

    /**
     * Projectile drag, mirror-world trapping and pressure, and magicule exposure run for every
     * server entity before the lifetime bookkeeping. They therefore apply even to entities without
     * a lifetime tag.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        if (entity instanceof Projectile projectile) applyAmaltheaProjectileDrag(projectile);
        MirrorWorld.tickTrapped(entity);
        applyMirrorWorldPressure(entity);
        if (entity instanceof LivingEntity living) MagiculeExposureSystem.tick(living);
        CompoundTag tag = entity.getPersistentData();
        if (!tag.contains(TAG_TEMP_LIFE)) return;
        // Mirror creations do not expire while inside the mirror world.
        if (tag.getBoolean(TAG_MIRROR_CREATION) && MirrorWorld.isMirrorWorld(entity.level())) {
            validateTemporaryCreation(entity, tag);
            return;
        }

        // Counts down once per tick. A stored value of 400 becomes 399 on the first tick and
        // reaches 0 on the 400th, when the entity is discarded; outside the mirror world that
        // gives exactly 400 ticks of life.
        int life = tag.getInt(TAG_TEMP_LIFE) - 1;
        // A discarded entity skips validation, because it has already been removed.
        if (life <= 0) entity.discard();
        else {
            tag.putInt(TAG_TEMP_LIFE, life);
            validateTemporaryCreation(entity, tag);
        }
    }

    /**
     * Runs only when the player's tickCount is a multiple of 20, about once a second. The effects
     * applied by the called handlers mostly last 60 ticks, so they overlap and do not lapse
     * between runs.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide || player.tickCount % 20 != 0) return;
        handleMirrorReincarnationEntry(player);
        handleMirrorIllusion(player);
        handleAmaltheaLaws(player);
        RexSkill.tickRoyalDomain(player);
        handleCarnationSubordinateMigration(player);
        validateProgressionSkills(player);
        UltimateEvolutionProgress.tick(player);
        HolyFaithService.refreshPatron(player);
    }

    /**
     * Runs the Carnation subordinate migration each second, but only for players who hold that
     * skill. Players without skill storage are skipped.
     */
    private static void handleCarnationSubordinateMigration(ServerPlayer player) {
        var storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;

        storage.getSkill(SkillRegistry.CARNATION.get())
                .ifPresent(instance -> CarnationSkill.migrateLoadedSubordinatesToFamily(player, instance));
    }

    private static void validateProgressionSkills(ServerPlayer player) {
        if (player.tickCount % 100 != 0) return;
        var storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;

    }

    /**
     * Order matters. The mirror-world halving comes first, so every later check sees the reduced
     * amount: a 20-point hit becomes 10 before Awakener compares it with health. Awakener and
     * last-stand return early, so a hit they cancel is neither recorded by Overcomer nor
     * reflected.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        applyMirrorWorldSkillHolderResistance(event);
        if (handleAwakenerSurvival(event)) return;
        if (OvercomerSkill.handleLastStand(event)) return;
        // Only hits that got past both survival checks are recorded.
        OvercomerSkill.recordIncomingDamage(event.getEntity(), event.getAmount());
        if (cancelMirrorCreationOwnerDamage(event)) return;
        applyAmaltheaDamageLaws(event);
        // Spiral Body reflection runs last, and it is skipped while its own reflected hit is being
        // applied.
        if (applyingSpiralReflect || event.getEntity().level().isClientSide) return;
        LivingEntity defender = event.getEntity();
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == defender) return;
        // Reflection only reaches attackers within 3 blocks, since a squared distance above 9
        // means more than 3 blocks away.
        if (attacker.distanceToSqr(defender) > 9.0D) return;
        var storage = SkillAPI.getSkillsFrom(defender);
        if (storage == null) return;
        var opt = storage.getSkill(SkillRegistry.SPIRAL_BODY.get());
        if (opt.isEmpty()) return;
        ManasSkillInstance instance = opt.get();
        // Guards against the registry entry resolving to some other skill type.
        if (!(instance.getSkill() instanceof SpiralBodySkill)) return;
        // The reflected amount is flat and does not depend on the incoming hit: 6 when mastered, 3
        // otherwise.
        float reflected = instance.isMastered(defender) ? 6.0F : 3.0F;
        applyingSpiralReflect = true;
        try {
            DamageSource source = TensuraDamageSources.soulScatter(defender);
            // The attacker takes a normal hurt and a spiritual hurt of the same amount from the
            // same source, and each reflection grants the defender one mastery point.
            attacker.hurt(source, reflected);
            DamageSourceHelper.directSpiritualHurt(attacker, defender, source, reflected);
            TroverhaulUniqueSkillSupport.mastery(instance, defender, 1);
        } finally {
            applyingSpiralReflect = false;
        }
    }

    /**
     * Returns true when the hit has been cancelled, either by a live immunity window or by
     * Awakener triggering; the caller then stops processing the event.
     */
    private static boolean handleAwakenerSurvival(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) return false;
        CompoundTag tag = player.getPersistentData();
        // The immunity window is stored as an absolute tickCount, so it counts from the player's
        // own tick counter, not world time. That counter restarts on login, so a deadline further
        // ahead than the 200-tick window is stale and is dropped.
        int immunityUntil = tag.getInt(TAG_AWAKENER_IMMUNITY_UNTIL);
        // Example: after a relog, a saved value of 5,200 against a tickCount of 40 is 5,160 ticks
        // ahead, more than 200, so the key is removed and no immunity applies. A missing key reads
        // 0, which is neither stale nor ahead, so nothing happens.
        if (immunityUntil - player.tickCount > 200) {
            tag.remove(TAG_AWAKENER_IMMUNITY_UNTIL);
        } else if (immunityUntil > player.tickCount) {
            event.setCanceled(true);
            return true;
        }
        // Awakener only triggers on a hit at least equal to current health: 12 damage against 12
        // health qualifies, while 11.9 passes through normally.
        if (event.getAmount() < player.getHealth()) return false;
        var storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        var opt = storage.getSkill(SkillRegistry.AWAKENER.get());
        if (opt.isEmpty()) return false;
        ManasSkillInstance instance = opt.get();
        // Requires the skill to be equipped in a slot and cooldown index 0 to be idle. Index 0 is
        // the same cooldown that gets set below.
        if (!(instance.getSkill() instanceof AwakenerSkill awakener) || !awakener.isInSlot(player) || instance.onCoolDown(0)) return false;
        // Cancels the lethal hit and restores full health. For 200 ticks it grants regeneration,
        // Haki Coat and Resistance at amplifier 4, a level that in vanilla blocks all damage
        // Resistance applies to. The stored deadline covers the same 200 ticks.
        event.setCanceled(true);
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = Math.max(player.invulnerableTime, 200);
        tag.putInt(TAG_AWAKENER_IMMUNITY_UNTIL, player.tickCount + 200);
        player.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 200, 2, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 200, instance.isMastered(player) ? 3 : 2, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 4, false, true, true));
        // The cooldown is 12,000 ticks when mastered and 24,000 otherwise. Each trigger grants 25
        // mastery points.
        instance.setCoolDown(instance.isMastered(player) ? 12000 : 24000, 0);
        TroverhaulUniqueSkillSupport.mastery(instance, player, 25);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.awakener.death_awakened").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * The first player in the level whose "inversion" law covers the healed entity cuts the heal
     * to 35% and returns, so overlapping laws never stack. Squared distance is compared with the
     * squared radius. The law owner and the owner's own mirror creations are exempt.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity healed = event.getEntity();
        for (ServerPlayer owner : level.players()) {
            double radius = AmaltheaSkill.lawRadius(owner, "inversion");
            if (owner == healed || owner.distanceToSqr(healed) > radius * radius || !AmaltheaSkill.hasLaw(owner, "inversion") || isOwnedMirrorCreation(healed, owner.getUUID())) continue;
            event.setAmount(event.getAmount() * 0.35F);
            // On every 20th tick of the healed entity, it also takes a quarter of the already
            // reduced heal as damage, at least 1. A 10-point heal becomes 3.5 and deals max(1,
            // 0.875) = 1.
            if (healed.tickCount % 20 == 0) healed.hurt(TensuraDamageSources.soulScatter(owner), Math.max(1.0F, event.getAmount() * 0.25F));
            return;
        }
    }

    /**
     * Projectiles fired by the law owner or by the owner's creations are ignored. A projectile
     * about to hit the owner or one of the owner's creations is always turned back; any other
     * projectile is turned back with 35% chance. Cancelling the impact keeps the projectile flying
     * on its new course.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level)) return;
        for (ServerPlayer owner : level.players()) {
            double radius = AmaltheaSkill.lawRadius(owner, "refraction");
            if (!AmaltheaSkill.hasLaw(owner, "refraction") || owner.distanceToSqr(projectile) > radius * radius || isOwnedProjectile(projectile, owner)) continue;
            boolean protectingOwner = event.getRayTraceResult() instanceof EntityHitResult hit && (hit.getEntity() == owner || (hit.getEntity() instanceof LivingEntity living && isOwnedMirrorCreation(living, owner.getUUID())));
            if (protectingOwner || owner.getRandom().nextFloat() < 0.35F) {
                Vec3 movement = projectile.getDeltaMovement();
                // Reverses horizontal motion at 70% and keeps 25% of vertical motion, so (1, 0.4,
                // -2) becomes (-0.7, 0.1, 1.4). Setting hurtMarked makes the new motion get sent
                // to clients.
                projectile.setDeltaMovement(-movement.x * 0.7D, movement.y * 0.25D, -movement.z * 0.7D);
                projectile.hurtMarked = true;
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * When a mirror creation dies and its owner is online, the owner gains the creation's EP
     * divided by 100, or by 1,000 once the owner has reached 1,000,000 EP. Example: a 50,000 EP
     * creation gives 500 to a 200,000 EP owner but only 50 to a 2,000,000 EP owner. Both total and
     * current EP rise. Negative creation EP is clamped to 0, and a zero reward returns without
     * sending a message.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity creation = event.getEntity();
        if (creation.level().isClientSide()) return;
        CompoundTag tag = creation.getPersistentData();
        if (!tag.getBoolean(TAG_MIRROR_CREATION) || !tag.hasUUID(TAG_TEMP_OWNER) || creation.level().getServer() == null) return;
        ServerPlayer owner = creation.level().getServer().getPlayerList().getPlayer(tag.getUUID(TAG_TEMP_OWNER));
        if (owner == null) return;
        double ownerEp = TensuraEPCapability.getEP(owner);
        double creationEp = Math.max(0D, TensuraEPCapability.getEP(creation));
        double reward = creationEp / (ownerEp < 1_000_000D ? 100D : 1_000D);
        if (reward <= 0D) return;
        TensuraEPCapability.setLivingEP(owner, ownerEp + reward);
        TensuraEPCapability.setCurrentLivingEP(owner, TensuraEPCapability.getCurrentEP(owner) + reward);
        owner.sendSystemMessage(Component.translatable("troverhaul.skill.paranoia.ep_reward", Math.round(reward)).withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * This handler and the two click handlers below cancel block breaking and both kinds of block
     * click for trapped players in the mirror world.
     */
    @SubscribeEvent
    public static void onMirrorPrisonerBreakBlock(BlockEvent.BreakEvent event) {
        if (isMirrorPrisoner(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMirrorPrisonerLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isMirrorPrisoner(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMirrorPrisonerRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isMirrorPrisoner(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Only mobs on the server with a stored owner are handled. The owner is looked up in this
     * level only, so an owner in another dimension resolves to null; the order, the ally check and
     * the distance discard are then all skipped.
     */
    private static void validateTemporaryCreation(Entity entity, CompoundTag tag) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level) || !tag.hasUUID(TAG_TEMP_OWNER)) return;
        Entity owner = level.getEntity(tag.getUUID(TAG_TEMP_OWNER));
        applyMirrorCreationOrder(mob, tag, owner);
        // Runs after the order is applied, so a target set by the order is still cleared if it is
        // the owner or one of the owner's allies.
        LivingEntity target = mob.getTarget();
        if (target != null && owner instanceof LivingEntity livingOwner && (target == owner || TroverhaulUniqueSkillSupport.isAllyOrSubordinate(livingOwner, target))) {
            mob.setTarget(null);
        }
        if (mob.getTarget() == null && tag.hasUUID(TAG_TEMP_TARGET)) {
            Entity storedTarget = level.getEntity(tag.getUUID(TAG_TEMP_TARGET));
            if (storedTarget instanceof LivingEntity livingTarget && livingTarget.isAlive()) mob.setTarget(livingTarget);
        }
        // Discards the creation when it is more than 40 blocks (1,600 squared) from its player
        // owner, except inside the mirror world.
        if (owner instanceof Player player && !MirrorWorld.isMirrorWorld(entity.level()) && mob.distanceToSqr(player) > 1_600.0D) entity.discard();
    }

    /**
     * Runs on every tick of a living creation. "follow" regroups once the creation is more than 4
     * blocks away (16 squared). "stay" drops the target and halts movement. "protect" targets the
     * owner's last attacker if that attacker is alive, is not the owner and is not an ally;
     * otherwise it regroups beyond 6 blocks (36 squared). "attack" re-targets the stored target
     * while it lives.
     */
    private static void applyMirrorCreationOrder(Mob mob, CompoundTag tag, Entity owner) {
        if (!(owner instanceof LivingEntity livingOwner)) return;
        String order = tag.getString(TAG_MIRROR_ORDER);
        if (order.isBlank()) return;
        switch (order) {
            case "follow" -> {
                mob.setTarget(null);
                if (mob.distanceToSqr(livingOwner) > 16.0D) mob.getNavigation().moveTo(livingOwner, 1.15D);
            }
            case "stay" -> {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            case "protect" -> {
                LivingEntity attacker = livingOwner.getLastHurtByMob();
                if (attacker != null && attacker.isAlive() && attacker != livingOwner && !TroverhaulUniqueSkillSupport.isAllyOrSubordinate(livingOwner, attacker)) {
                    mob.setTarget(attacker);
                } else if (mob.distanceToSqr(livingOwner) > 36.0D) {
                    mob.getNavigation().moveTo(livingOwner, 1.10D);
                }
            }
            case "attack" -> {
                if (tag.hasUUID(TAG_TEMP_TARGET) && mob.level() instanceof ServerLevel level) {
                    Entity storedTarget = level.getEntity(tag.getUUID(TAG_TEMP_TARGET));
                    if (storedTarget instanceof LivingEntity livingTarget && livingTarget.isAlive()) mob.setTarget(livingTarget);
                }
            }
        }
    }

    /**
     * Runs once a second. The glass throne law adds 1 to nearly every amplifier below. Owner buffs
     * come first; then creations within the active radius are gathered once, and that one list is
     * reused for dominion and the per-creation laws.
     */
    private static void handleAmaltheaLaws(ServerPlayer owner) {
        if (!AmaltheaSkill.hasAnyLaw(owner)) return;
        double radius = AmaltheaSkill.activeLawRadius(owner);
        boolean throne = AmaltheaSkill.hasLaw(owner, "glass_throne");
        int ampBonus = throne ? 1 : 0;
        if (AmaltheaSkill.hasLaw(owner, "reflection")) {
            owner.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 60, 1 + ampBonus, false, true, true));
        }
        if (AmaltheaSkill.hasLaw(owner, "recovery")) {
            owner.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 60, ampBonus, false, true, true));
        }
        List<LivingEntity> creations = lawEntities(owner, radius, entity -> isOwnedMirrorCreation(entity, owner.getUUID()));
        if (AmaltheaSkill.hasLaw(owner, "dominion") && !creations.isEmpty()) {
            // Amplifier grows with the number of creations: 5 creations give 5/2 = 2, and 11 give
            // min(4, 5) = 4, plus the throne bonus.
            int amp = Math.min(4, creations.size() / 2) + ampBonus;
            owner.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 60, amp, false, true, true));
        }
        for (LivingEntity creation : creations) {
            if (AmaltheaSkill.hasLaw(owner, "recovery")) {
                creation.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 60, ampBonus, false, true, true));
            }
            if (AmaltheaSkill.hasLaw(owner, "sovereignty")) {
                creation.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 60, 1 + ampBonus, false, true, true));
                creation.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 60, ampBonus, false, true, true));
            }
            // Tyranny points each creation mob at whatever the owner last hurt, as long as that
            // entity is still alive.
            if (AmaltheaSkill.hasLaw(owner, "tyranny") && creation instanceof Mob mob && owner.getLastHurtMob() != null && owner.getLastHurtMob().isAlive()) mob.setTarget(owner.getLastHurtMob());
        }
        // Collapse damage grows the longer the law stays active.
        int collapseAmp = owner.getPersistentData().getInt("Troverhaul.Amalthea.CollapseTicks") / 60;
        if (AmaltheaSkill.hasLaw(owner, "collapse")) owner.getPersistentData().putInt("Troverhaul.Amalthea.CollapseTicks", owner.getPersistentData().getInt("Troverhaul.Amalthea.CollapseTicks") + 1);
        else owner.getPersistentData().remove("Troverhaul.Amalthea.CollapseTicks");
        // Enemies are every live entity in range except the owner, the owner's creations and the
        // owner's allies or subordinates, so other players are included.
        for (LivingEntity enemy : lawEntities(owner, radius, entity -> entity != owner && entity.isAlive() && !isOwnedMirrorCreation(entity, owner.getUUID()) && !TroverhaulUniqueSkillSupport.isAllyOrSubordinate(owner, entity))) {
            if (AmaltheaSkill.hasLaw(owner, "burden")) {
                enemy.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 60, 2 + ampBonus, false, true, true));
                enemy.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 60, ampBonus, false, true, true));
            }
            if (AmaltheaSkill.hasLaw(owner, "shattering")) enemy.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 60, 2 + ampBonus, false, true, true));
            if (AmaltheaSkill.hasLaw(owner, "sealing")) enemy.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 60, 3 + ampBonus, false, true, true));
            if (AmaltheaSkill.hasLaw(owner, "collapse")) enemy.hurt(TensuraDamageSources.soulScatter(owner), Math.min(8.0F, 1.0F + collapseAmp));
            // Execution only marks enemies at or below 35% of max health, for example 7 of 20.
            // These effects last 80 ticks rather than 60.
            if (AmaltheaSkill.hasLaw(owner, "execution") && enemy.getHealth() <= enemy.getMaxHealth() * 0.35F) {
                enemy.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, false, true, true));
                enemy.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 80, 3 + ampBonus, false, true, true));
                enemy.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 80, 2 + ampBonus, false, true, true));
            }
        }
    }

    /**
     * Runs every other tick of a projectile. The first owner whose "stillness" law covers it
     * scales its velocity by 0.72, so five applications over ten ticks leave about 0.19 of the
     * original speed. Projectiles fired by that owner or the owner's creations are exempt.
     */
    private static void applyAmaltheaProjectileDrag(Projectile projectile) {
        if (!(projectile.level() instanceof ServerLevel level) || projectile.tickCount % 2 != 0) return;
        for (ServerPlayer owner : level.players()) {
            double radius = AmaltheaSkill.lawRadius(owner, "stillness");
            if (!AmaltheaSkill.hasLaw(owner, "stillness") || owner.distanceToSqr(projectile) > radius * radius || isOwnedProjectile(projectile, owner)) continue;
            projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.72D));
            projectile.hurtMarked = true;
            return;
        }
    }

    /**
     * Cancels damage only when a mirror creation hits the very player who owns it, and also clears
     * the creation's target so it stops attacking. Returns true so the damage chain stops.
     */
    private static boolean cancelMirrorCreationOwnerDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return false;
        CompoundTag tag = attacker.getPersistentData();
        if (!tag.getBoolean(TAG_MIRROR_CREATION) || !tag.hasUUID(TAG_TEMP_OWNER)) return false;
        Entity defender = event.getEntity();
        if (defender instanceof Player player && player.getUUID().equals(tag.getUUID(TAG_TEMP_OWNER))) {
            event.setCanceled(true);
            if (attacker instanceof Mob mob) mob.setTarget(null);
            return true;
        }
        return false;
    }

    /**
     * The defender's health is still its value before this hit. Devotion turns an otherwise lethal
     * hit into the sacrifice of the owner's nearest creation within the devotion radius.
     * Reflection sends 35% back to the attacker, at least 1. On the attacking side, echo adds 45%
     * as a separate hit, so a 10-point hit adds 4.5; shattering applies Fragility.
     */
    private static void applyAmaltheaDamageLaws(LivingIncomingDamageEvent event) {
        if (applyingMirrorLawDamage || event.getEntity().level().isClientSide()) return;
        LivingEntity defender = event.getEntity();
        if (defender instanceof ServerPlayer owner) {
            if (AmaltheaSkill.hasLaw(owner, "devotion") && event.getAmount() >= owner.getHealth()) {
                LivingEntity sacrifice = nearestOwnedCreation(owner, AmaltheaSkill.lawRadius(owner, "devotion"));
                if (sacrifice != null) {
                    sacrifice.discard();
                    event.setCanceled(true);
                    owner.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), 80, 2, false, true, true));
                    return;
                }
            }
            if (AmaltheaSkill.hasLaw(owner, "reflection") && event.getSource().getEntity() instanceof LivingEntity attacker) {
                // Set before the nested hit so the resulting damage event does not reflect or echo
                // again.
                applyingMirrorLawDamage = true;
                try {
                    attacker.hurt(TensuraDamageSources.soulScatter(owner), Math.max(1.0F, event.getAmount() * 0.35F));
                } finally {
                    applyingMirrorLawDamage = false;
                }
            }
        }
        if (event.getSource().getEntity() instanceof ServerPlayer owner) {
            if (AmaltheaSkill.hasLaw(owner, "echo")) {
                applyingMirrorLawDamage = true;
                try {
                    defender.hurt(TensuraDamageSources.soulScatter(owner), Math.max(1.0F, event.getAmount() * 0.45F));
                } finally {
                    applyingMirrorLawDamage = false;
                }
            }
            if (AmaltheaSkill.hasLaw(owner, "shattering")) defender.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 80, 2, false, true, true));
        }
        // A creation that takes a positive hit while already at or below half health may split.
        if (isMirrorCreation(defender) && event.getAmount() > 0.0F && defender.getHealth() <= defender.getMaxHealth() * 0.5F) maybeMultiplyCreation(defender);
    }

    /**
     * Splits a creation at most once per 100 of its own ticks, and only while its online owner
     * holds the multiplication law. The copy is a fresh entity of the same type, placed 0.8 blocks
     * off on x and z, given a 400-tick lifetime and the original's current target, and set to 35%
     * of max health, at least 1. It is fully set up before being added to the level.
     */
    private static void maybeMultiplyCreation(LivingEntity creation) {
        CompoundTag tag = creation.getPersistentData();
        if (!tag.hasUUID(TAG_TEMP_OWNER) || tag.getInt(TAG_MULTIPLICATION_COOLDOWN) > creation.tickCount || !(creation.level() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tag.getUUID(TAG_TEMP_OWNER));
        if (owner == null || !AmaltheaSkill.hasLaw(owner, "multiplication")) return;
        Entity copy = creation.getType().create(level);
        if (!(copy instanceof LivingEntity mirror)) return;
        mirror.moveTo(creation.getX() + 0.8D, creation.getY(), creation.getZ() + 0.8D, creation.getYRot(), creation.getXRot());
        TroverhaulUniqueSkillSupport.markTemporaryCreation(owner, mirror, 400, creation instanceof Mob mob ? mob.getTarget() : null);
        mirror.setHealth(Math.max(1.0F, mirror.getMaxHealth() * 0.35F));
        level.addFreshEntity(mirror);
        tag.putInt(TAG_MULTIPLICATION_COOLDOWN, creation.tickCount + 100);
    }

    /**
     * Picks the owned creation with the smallest squared distance to the owner, or null when none
     * is in range.
     */
    private static LivingEntity nearestOwnedCreation(ServerPlayer owner, double range) {
        return lawEntities(owner, range, entity -> isOwnedMirrorCreation(entity, owner.getUUID()))
                .stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(owner), b.distanceToSqr(owner)))
                .orElse(null);
    }

    /**
     * For a finite range the search area is a box around the owner's block position, expanded by
     * the range on every side. It is a cube rather than a sphere, so its corners reach about 1.7
     * times the range.
     */
    private static List<LivingEntity> lawEntities(ServerPlayer owner, double range, Predicate<LivingEntity> predicate) {
        // An infinite radius covers every loaded entity in the level.
        if (Double.isInfinite(range) && owner.level() instanceof ServerLevel level) {
            List<LivingEntity> result = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && predicate.test(living)) result.add(living);
            }
            return result;
        }
        return owner.level().getEntitiesOfClass(LivingEntity.class, new AABB(owner.blockPosition()).inflate(range), predicate);
    }

    public static boolean isMirrorCreation(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(TAG_MIRROR_CREATION);
    }

    /**
     * All three conditions must hold: the flag is set, an owner UUID is stored, and it matches the
     * given owner.
     */
    public static boolean isOwnedMirrorCreation(LivingEntity entity, UUID ownerId) {
        CompoundTag tag = entity.getPersistentData();
        return tag.getBoolean(TAG_MIRROR_CREATION) && tag.hasUUID(TAG_TEMP_OWNER) && tag.getUUID(TAG_TEMP_OWNER).equals(ownerId);
    }

    /**
     * Counts a projectile as owned when the owner fired it or one of the owner's mirror creations
     * did. A projectile with no owner does not count.
     */
    private static boolean isOwnedProjectile(Projectile projectile, ServerPlayer owner) {
        Entity projectileOwner = projectile.getOwner();
        if (projectileOwner == owner) return true;
        return projectileOwner instanceof LivingEntity living && isOwnedMirrorCreation(living, owner.getUUID());
    }

    /**
     * Once every 20 of its own ticks, a non-player living entity inside the mirror world that is
     * flagged as trapped and is not a temporary creation gets 60 ticks of Burden and Fear.
     */
    private static void applyMirrorWorldPressure(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.tickCount % 20 != 0 || !MirrorWorld.isMirrorWorld(living.level())) return;
        if (living instanceof Player) return;
        CompoundTag tag = living.getPersistentData();
        boolean trapped = tag.getBoolean("Troverhaul.MirrorWorld.Trapped");
        boolean temporaryCreation = tag.contains(TAG_TEMP_LIFE);
        if (!trapped || temporaryCreation) return;
        living.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 60, 1, false, true, true));
        living.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 1, false, true, true));
    }

    /**
     * Clears the reincarnation-entry marker once the player holds none of the mirror-world skills.
     */
    private static void handleMirrorReincarnationEntry(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!hasMirrorWorldSkill(player)) tag.remove(TAG_MIRROR_REINCARNATION_ENTRY);
    }

    /**
     * Halves incoming damage for players inside the mirror world who hold any mirror-world skill.
     * This runs first in the chain, so everything after it sees the halved amount.
     */
    private static void applyMirrorWorldSkillHolderResistance(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target instanceof Player player) || target.level().isClientSide() || !MirrorWorld.isMirrorWorld(target.level()) || !hasMirrorWorldSkill(player)) return;
        event.setAmount(event.getAmount() * 0.5F);
    }

    /**
     * While the effect lasts, each once-a-second run picks an illusion kind, stores it, applies
     * its debuffs, spawns portal particles and shows the kind's message above the hotbar. When the
     * effect ends, the stored kind is removed.
     */
    private static void handleMirrorIllusion(ServerPlayer player) {
        if (!player.hasEffect(ModEffects.MIRROR_ILLUSION)) {
            player.getPersistentData().remove(TAG_MIRROR_ILLUSION_KIND);
            return;
        }
        String kind = chooseMirrorIllusion(player);
        player.getPersistentData().putString(TAG_MIRROR_ILLUSION_KIND, kind);
        applyMirrorIllusion(kind, player);
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.8D, 0.6D, 0.8D, 0.02D);
        player.displayClientMessage(Component.translatable("troverhaul.effect.mirror_illusion." + kind).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * The first matching rule wins. Health at or below 35% gives "survival". Being recently hurt,
     * or sprinting faster than about 0.28 blocks per tick horizontally (0.08 squared), gives
     * "escape". A living last-hurt mob gives "victory", and anything in either hand gives
     * "object". Otherwise other live entities within 8 blocks decide: two or more give
     * "protection", none gives "companionship", and exactly one gives "delusion".
     */
    private static String chooseMirrorIllusion(ServerPlayer player) {
        float healthPct = player.getHealth() / player.getMaxHealth();
        if (healthPct <= 0.35F) return "survival";
        if (player.hurtTime > 0 || (player.isSprinting() && player.getDeltaMovement().horizontalDistanceSqr() > 0.08D)) return "escape";
        if (player.getLastHurtMob() != null && player.getLastHurtMob().isAlive()) return "victory";
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) return "object";
        int nearby = player.level().getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(8.0D), living -> living != player && living.isAlive()).size();
        if (nearby >= 2) return "protection";
        if (nearby == 0) return "companionship";
        return "delusion";
    }

    /**
     * The default branch covers "delusion" as well as any unknown kind.
     */
    private static void applyMirrorIllusion(String kind, ServerPlayer player) {
        switch (kind) {
            case "survival" -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 60, 1, false, true, true));
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
            }
            case "escape" -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 60, 2, false, true, true));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 1, false, true, true));
            }
            case "victory" -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 60, 1, false, true, true));
                player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, true, true));
            }
            case "object" -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 0, false, true, true));
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, true, true));
            }
            case "protection" -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 60, 0, false, true, true));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 1, false, true, true));
            }
            case "companionship" -> {
                player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, true, true));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 0, false, true, true));
            }
            default -> {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), 60, 0, false, true, true));
            }
        }
    }

    /**
     * Null-safe, and server-side only, so client-side copies of these events are never cancelled
     * here. The player must be in the mirror world and carry the trapped flag.
     */
    private static boolean isMirrorPrisoner(Player player) {
        return player != null && !player.level().isClientSide() && MirrorWorld.isMirrorWorld(player.level()) && player.getPersistentData().getBoolean("Troverhaul.MirrorWorld.Trapped");
    }

    /**
     * True when the player holds any one of the five listed skills; a player without skill storage
     * counts as holding none.
     */
    private static boolean hasMirrorWorldSkill(Player player) {
        var storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        return storage.getSkill(SkillRegistry.PARANOIA.get()).isPresent()
                || storage.getSkill(SkillRegistry.PORTFOLIO.get()).isPresent()
                || storage.getSkill(SkillRegistry.MEGALOMANIA.get()).isPresent()
                || storage.getSkill(SkillRegistry.AMALTHEA.get()).isPresent()
                || storage.getSkill(SkillRegistry.REX.get()).isPresent();
    }
}
