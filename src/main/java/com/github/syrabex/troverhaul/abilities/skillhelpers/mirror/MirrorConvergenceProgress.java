/*
 * Tracks each player's progress toward the mirror skills in a compound under the player's
 * persistent data, and spawns and guards the trial mobs that feed it. Once-per-second player ticks
 * count Mirror World time and keep at most one reflection Husk and one sovereign Ravager marked
 * per player. On ticks divisible by 100 they also try to grant earned skills and run Rex
 * convergence. Death events record reflection wins, sovereign defeats, Portfolio entity types and
 * Mirror World kills. Trial mobs store their owner's UUID in their own data, while the player's
 * progress stores the active mob UUID and spawn time. Damage and level-join handlers use both
 * records to keep each trial bound to its owner.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.mirror;

import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.RexSkill;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.config.MirrorConvergenceConfig;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "troverhaul", bus = EventBusSubscriber.Bus.GAME)
public final class MirrorConvergenceProgress {
    /**
     * Key of the progress compound in the player's persistent data; onClone copies everything
     * under it to the respawned player.
     */
    public static final String ROOT = "Troverhaul.MirrorConvergence";
    /**
     * Boolean set on a trial mob's persistent data; trialOwner only reports an owner when this
     * flag is set.
     */
    public static final String TRIAL_PROTECTED = "Troverhaul.MirrorTrial.Protected";
    /**
     * Set only on reflection mobs, so its presence is what separates reflections from sovereigns
     * in the death and join handlers.
     */
    private static final String REFLECTION_OWNER = "ReflectionOwner";
    /**
     * One-based stage written at spawn as wins + 1.
     */
    private static final String REFLECTION_STAGE = "ReflectionStage";
    private static final String REFLECTION_WINS = "ReflectionWins";
    private static final String ACTIVE_REFLECTION = "ActiveReflection";
    /**
     * Game time of the reflection's spawn, used by activeTrialEntity to expire a marker whose mob
     * cannot be found.
     */
    private static final String ACTIVE_REFLECTION_SPAWNED = "ActiveReflectionSpawned";
    private static final String PORTFOLIO_TYPES = "PortfolioTypes";
    private static final String PORTFOLIO_BOSS_TYPES = "PortfolioBossTypes";
    private static final String MIRROR_SECONDS = "MirrorSeconds";
    private static final String MIRROR_KILLS = "MirrorKills";
    private static final String SOVEREIGN_OWNER = "SovereignOwner";
    private static final String SOVEREIGN_DEFEATED = "SovereignDefeated";
    private static final String ACTIVE_SOVEREIGN = "ActiveSovereign";
    private static final String ACTIVE_SOVEREIGN_SPAWNED = "ActiveSovereignSpawned";
    /**
     * Game-time tick before which travelToTrial refuses another toggle.
     */
    private static final String TRAVEL_COOLDOWN_UNTIL = "TravelCooldownUntil";
    /**
     * 20 * 60 * 10 = 12000 ticks, ten minutes at 20 ticks per second. Within this window a trial
     * counts as active even when its mob is not loaded, so no duplicate spawns while it sits in an
     * unloaded chunk.
     */
    private static final long TRIAL_ENTITY_STALE_TICKS = 20L * 60L * 10L;

    private MirrorConvergenceProgress() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs server-side only, on every 20th tick of the player's own tick counter, so each tick
        // call stands for roughly one second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide || player.tickCount % 20 != 0) return;
        tick(player);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // The server is needed to look owners up in the player list.
        if (target.level().isClientSide || target.getServer() == null) return;

        CompoundTag targetData = target.getPersistentData();
        // Only a server player as the damage source's entity counts as a killer; any other cause
        // leaves it null.
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;

        // Reflection branch. Active markers are cleared whoever killed it, so the next tick can
        // spawn the next stage. If the owner is offline nothing is recorded, and activeTrialEntity
        // later drops the marker once the stale window passes.
        if (targetData.hasUUID(REFLECTION_OWNER)) {
            UUID ownerId = targetData.getUUID(REFLECTION_OWNER);
            ServerPlayer owner = target.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) return;
            CompoundTag progress = data(owner);
            progress.remove(ACTIVE_REFLECTION);
            progress.remove(ACTIVE_REFLECTION_SPAWNED);
            // A kill by anyone other than the owner removes the reflection without adding a win.
            if (killer != null && killer.getUUID().equals(ownerId)) {
                progress.putInt(REFLECTION_WINS, progress.getInt(REFLECTION_WINS) + 1);
                owner.sendSystemMessage(Component.translatable(
                                "troverhaul.mirror_convergence.reflection_defeated",
                                progress.getInt(REFLECTION_WINS),
                                config().paranoiaReflectionVictories)
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            save(owner, progress);
            return;
        }

        // Sovereign branch, handled like reflections, except that an owner kill sets a permanent
        // defeated flag instead of a counter.
        if (targetData.hasUUID(SOVEREIGN_OWNER)) {
            UUID ownerId = targetData.getUUID(SOVEREIGN_OWNER);
            ServerPlayer owner = target.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) return;
            CompoundTag progress = data(owner);
            progress.remove(ACTIVE_SOVEREIGN);
            progress.remove(ACTIVE_SOVEREIGN_SPAWNED);
            if (killer != null && killer.getUUID().equals(ownerId)) {
                progress.putBoolean(SOVEREIGN_DEFEATED, true);
                owner.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.sovereign_defeated")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            save(owner, progress);
            return;
        }

        // The remaining tracking covers only player kills of Mob instances; players and other
        // living entities are excluded.
        if (killer == null || target instanceof ServerPlayer || !(target instanceof Mob)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(killer);
        // Kills only add progress for a player who already holds one of the qualifying permanent
        // skills.
        if (storage == null || !hasQualifyingSkill(storage)) return;

        CompoundTag progress = data(killer);
        // Portfolio types are gathered until Portfolio is permanent, skipping mirror creations and
        // allies or subordinates. A target qualifies as a boss or high-EP entity, or with EP at or
        // above the configured minimum, where a negative minimum is clamped to 0.
        if (!hasPermanentSkill(storage, SkillRegistry.PORTFOLIO.get())
                && !TroverhaulUniqueSkillEvents.isMirrorCreation(target)
                && !TroverhaulUniqueSkillSupport.isAllyOrSubordinate(killer, target)
                && (isBossOrHighEp(target) || TensuraEPCapability.getEP(target) >= Math.max(0.0, config().portfolioMinimumTargetEp))) {
            ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            // addUnique deduplicates, so killing the same entity type twice counts once.
            addUnique(progress, PORTFOLIO_TYPES, typeId.toString());
            // Boss types are recorded in both lists, so one boss kill advances both Portfolio
            // counters.
            if (isBossOrHighEp(target)) {
                addUnique(progress, PORTFOLIO_BOSS_TYPES, typeId.toString());
            }
        }

        // Mirror kills count only before Megalomania or Amalthea is held, only inside the Mirror
        // World, and only for hostile targets.
        if (!hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                && !hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get())
                && MirrorWorld.isMirrorWorld(target.level())
                && isHostileTo(killer, target)) {
            progress.putInt(MIRROR_KILLS, progress.getInt(MIRROR_KILLS) + 1);
        }
        // Saved even when no counter changed; data() has already created the compound.
        save(killer, progress);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Protected trial mobs take zero damage from everything except their owner. That includes
        // sources with no entity, since a null attacker is not a Player. The event is not
        // cancelled; only the amount is changed.
        LivingEntity target = event.getEntity();
        UUID ownerId = trialOwner(target);
        if (ownerId == null) return;
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player player) || !player.getUUID().equals(ownerId)) {
            event.setAmount(0.0F);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Runs both when a trial mob is first added and when it is reloaded from disk. A mob whose
        // owner is offline or outside the Mirror World is removed.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof LivingEntity trial)) return;
        if (!isProtectedTrialEntity(trial) || trial.getServer() == null) return;
        UUID ownerId = trialOwner(trial);
        ServerPlayer owner = ownerId == null ? null : trial.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !MirrorWorld.isMirrorWorld(owner.level())) {
            trial.discard();
            return;
        }
        // Anything without a reflection owner is checked against the sovereign marker.
        String activeKey = trial.getPersistentData().hasUUID(REFLECTION_OWNER) ? ACTIVE_REFLECTION : ACTIVE_SOVEREIGN;
        CompoundTag progress = data(owner);
        // Discards copies that progress no longer points at, such as an old mob reloaded after its
        // marker was cleared or replaced.
        if (!progress.hasUUID(activeKey) || !trial.getUUID().equals(progress.getUUID(activeKey))) trial.discard();
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // On respawn the new player entity gets a deep copy of the progress compound, so the two
        // entities never share one tag.
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer clone)) return;
        CompoundTag originalData = original.getPersistentData();
        if (originalData.contains(ROOT, CompoundTag.TAG_COMPOUND)) {
            clone.getPersistentData().put(ROOT, originalData.getCompound(ROOT).copy());
        }
    }

    /**
     * Without a qualifying skill, trials are removed first, because cleanupTrials needs the active
     * UUIDs that the optional progress reset would erase.
     */
    public static void tick(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        boolean qualifying = hasQualifyingSkill(storage);
        if (!qualifying) {
            cleanupTrials(player, data(player));
            if (config().resetProgressWithoutMirrorSkill) player.getPersistentData().remove(ROOT);
            return;
        }

        CompoundTag progress = data(player);
        // Time, trials and cleanup apply only while the player is alive, not spectating and in the
        // Mirror World. Each call adds one to MIRROR_SECONDS.
        if (MirrorWorld.isMirrorWorld(player.level()) && player.isAlive() && !player.isSpectator()) {
            if (!hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                    && !hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get())) {
                progress.putInt(MIRROR_SECONDS, progress.getInt(MIRROR_SECONDS) + 1);
            }
            // Reflections keep spawning only until Paranoia is held permanently.
            if (!hasPermanentSkill(storage, SkillRegistry.PARANOIA.get())) {
                maintainReflectionTrial(player, progress);
            }
            // The sovereign uses the same gate as the seconds counter, since it is part of the
            // Megalomania requirement.
            if (!hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                    && !hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get())) {
                maintainSovereignTrial(player, progress);
            }
        } else {
            // Leaving the Mirror World, dying or spectating despawns loaded trials and clears
            // their markers.
            cleanupTrials(player, progress);
        }
        save(player, progress);

        // Every fifth call through onPlayerTick checks skill grants and Rex convergence. The
        // storage passed in is the one fetched at the start of this tick.
        if (player.tickCount % 100 == 0) {
            tryGrantMissingSkills(player, storage, progress);
            RexSkill.tryConverge(player);
        }
    }

    /**
     * Null-safe overload: a player with no skill storage does not qualify.
     */
    public static boolean hasQualifyingSkill(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        return storage != null && hasQualifyingSkill(storage);
    }

    public static boolean travelToTrial(ServerPlayer player) {
        // Holding Rex in any form, temporary or not, blocks travel. The short-circuit means the
        // second getSkillsFrom call only runs once storage is known to be present.
        if (!hasQualifyingSkill(player) || SkillAPI.getSkillsFrom(player).getSkill(SkillRegistry.REX.get()).isPresent()) {
            return false;
        }
        CompoundTag progress = data(player);
        long now = player.serverLevel().getGameTime();
        // Cooldown is compared with the game time of the player's current level.
        if (progress.getLong(TRAVEL_COOLDOWN_UNTIL) > now) return false;
        if (!MirrorWorld.toggle(player)) return false;
        // Cooldown is set only after a successful toggle and is at least one second. Example: 30
        // seconds gives now + 600 ticks, while 0 or a negative value gives now + 20.
        progress.putLong(TRAVEL_COOLDOWN_UNTIL, now + Math.max(1, config().trialTravelCooldownSeconds) * 20L);
        save(player, progress);
        return true;
    }

    /**
     * Messages show the raw config targets, not the values clamped to at least 1 that granting
     * uses. So a configured 0 shows as 0 but still needs 1.
     */
    public static void sendProgress(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null || !hasQualifyingSkill(storage)) {
            player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.inactive")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        MirrorConvergenceConfig config = config();
        CompoundTag progress = data(player);
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.header")
                .withStyle(ChatFormatting.DARK_PURPLE));
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.progress.paranoia",
                progress.getInt(REFLECTION_WINS), config.paranoiaReflectionVictories,
                ownedLabel(storage, SkillRegistry.PARANOIA.get())));
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.progress.portfolio",
                size(progress, PORTFOLIO_TYPES), config.portfolioDistinctEntityTypes,
                size(progress, PORTFOLIO_BOSS_TYPES), config.portfolioBossEntityTypes,
                ownedLabel(storage, SkillRegistry.PORTFOLIO.get())));
        // Megalomania is reported owned when either Megalomania or Amalthea is held permanently.
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.progress.megalomania",
                progress.getInt(MIRROR_SECONDS), config.megalomaniaMirrorWorldSeconds,
                progress.getInt(MIRROR_KILLS), config.megalomaniaMirrorWorldKills,
                progress.getBoolean(SOVEREIGN_DEFEATED) ? "complete" : "incomplete",
                hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                        || hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get()) ? "owned" : "missing"));
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.progress.rex",
                Math.round(TensuraEPCapability.getEP(player)), Math.round(config.rexRequiredEp),
                RexSkill.hasRexRequirements(player) ? "ready" : "incomplete"));
    }

    /**
     * Like hasPermanentSkill, but the instance must also be mastered for this player.
     */
    public static boolean isPermanentMastered(Player player, SkillStorage storage, ManasSkill skill) {
        return storage.getSkill(skill)
                .filter(instance -> isPermanent(instance) && instance.isMastered(player))
                .isPresent();
    }

    /**
     * Null entities and entities without the flag are not protected.
     */
    public static boolean isProtectedTrialEntity(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TRIAL_PROTECTED);
    }

    /**
     * Each threshold is clamped to at least 1. Paranoia needs reflection wins. Portfolio needs
     * both type counts. Megalomania needs seconds, kills and the sovereign defeat, and is skipped
     * when Amalthea is already held.
     */
    private static void tryGrantMissingSkills(ServerPlayer player, SkillStorage storage, CompoundTag progress) {
        MirrorConvergenceConfig config = config();
        if (!hasPermanentSkill(storage, SkillRegistry.PARANOIA.get())
                && progress.getInt(REFLECTION_WINS) >= Math.max(1, config.paranoiaReflectionVictories)) {
            grant(player, SkillRegistry.PARANOIA.get());
        }
        if (!hasPermanentSkill(storage, SkillRegistry.PORTFOLIO.get())
                && size(progress, PORTFOLIO_TYPES) >= Math.max(1, config.portfolioDistinctEntityTypes)
                && size(progress, PORTFOLIO_BOSS_TYPES) >= Math.max(1, config.portfolioBossEntityTypes)) {
            grant(player, SkillRegistry.PORTFOLIO.get());
        }
        if (!hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                && !hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get())
                && progress.getInt(MIRROR_SECONDS) >= Math.max(1, config.megalomaniaMirrorWorldSeconds)
                && progress.getInt(MIRROR_KILLS) >= Math.max(1, config.megalomaniaMirrorWorldKills)
                && progress.getBoolean(SOVEREIGN_DEFEATED)) {
            grant(player, SkillRegistry.MEGALOMANIA.get());
        }
    }

    /**
     * A fresh default instance is tagged NoMagiculeCost before learning. When learnSkill returns
     * false, nothing is announced and the next 100-tick check tries again.
     */
    private static void grant(ServerPlayer player, ManasSkill skill) {
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (!SkillHelper.learnSkill(player, instance)) return;
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.skill_granted", skill.getName())
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * At most one reflection is marked per player. Strength is 1 + wins * step, with a negative
     * step clamped to 0. Example: step 0.5 and 2 wins gives multiplier 2.0 and stage 3.
     */
    private static void maintainReflectionTrial(ServerPlayer player, CompoundTag progress) {
        int required = Math.max(1, config().paranoiaReflectionVictories);
        int wins = progress.getInt(REFLECTION_WINS);
        // Once the required wins are reached no more reflections spawn, even before Paranoia is
        // granted.
        if (wins >= required || activeTrialEntity(player, progress, ACTIVE_REFLECTION, ACTIVE_REFLECTION_SPAWNED)) return;

        // create may return null, in which case this tick spawns nothing and the next one retries.
        Husk reflection = EntityType.HUSK.create(player.serverLevel());
        if (reflection == null) return;
        double multiplier = 1.0 + wins * Math.max(0.0, config().paranoiaReflectionStrengthStep);
        configureTrialMob(reflection, player, multiplier, false);
        CompoundTag data = reflection.getPersistentData();
        data.putBoolean(TRIAL_PROTECTED, true);
        data.putUUID(REFLECTION_OWNER, player.getUUID());
        data.putInt(REFLECTION_STAGE, wins + 1);
        // The boss tag makes isBossOrHighEp true for this mob, but reflection deaths return before
        // Portfolio tracking is reached.
        reflection.addTag("boss");
        reflection.setCustomName(Component.translatable("troverhaul.mirror_convergence.reflection_name",
                player.getDisplayName(), wins + 1));
        reflection.setCustomNameVisible(true);
        // Targets the owner immediately so the fight starts on spawn.
        reflection.setTarget(player);
        // Markers are written before addFreshEntity because the join handler runs during the add
        // and discards the mob unless progress already holds its UUID.
        progress.putUUID(ACTIVE_REFLECTION, reflection.getUUID());
        progress.putLong(ACTIVE_REFLECTION_SPAWNED, player.serverLevel().getGameTime());
        save(player, progress);
        // On a failed add the markers are cleared on the live compound, and the caller's later
        // save persists that, so the next tick retries.
        if (!player.serverLevel().addFreshEntity(reflection)) {
            progress.remove(ACTIVE_REFLECTION);
            progress.remove(ACTIVE_REFLECTION_SPAWNED);
            return;
        }
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.reflection_spawned",
                        wins + 1, required)
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void maintainSovereignTrial(ServerPlayer player, CompoundTag progress) {
        MirrorConvergenceConfig config = config();
        // The sovereign appears only after the Megalomania seconds and kills targets are met, and
        // only until it has been defeated.
        if (progress.getBoolean(SOVEREIGN_DEFEATED)
                || progress.getInt(MIRROR_SECONDS) < Math.max(1, config.megalomaniaMirrorWorldSeconds)
                || progress.getInt(MIRROR_KILLS) < Math.max(1, config.megalomaniaMirrorWorldKills)
                || activeTrialEntity(player, progress, ACTIVE_SOVEREIGN, ACTIVE_SOVEREIGN_SPAWNED)) return;

        Ravager sovereign = EntityType.RAVAGER.create(player.serverLevel());
        if (sovereign == null) return;
        // Fixed multiplier of 3.0, with the sovereign flag giving a 500 health floor and full
        // knockback resistance.
        configureTrialMob(sovereign, player, 3.0, true);
        CompoundTag data = sovereign.getPersistentData();
        data.putBoolean(TRIAL_PROTECTED, true);
        // Marks the sovereign as a boss for isBossOrHighEp.
        data.putBoolean("IsBoss", true);
        data.putUUID(SOVEREIGN_OWNER, player.getUUID());
        sovereign.addTag("boss");
        sovereign.setCustomName(Component.translatable("troverhaul.mirror_convergence.sovereign_name"));
        sovereign.setCustomNameVisible(true);
        sovereign.setTarget(player);
        progress.putUUID(ACTIVE_SOVEREIGN, sovereign.getUUID());
        progress.putLong(ACTIVE_SOVEREIGN_SPAWNED, player.serverLevel().getGameTime());
        save(player, progress);
        if (!player.serverLevel().addFreshEntity(sovereign)) {
            progress.remove(ACTIVE_SOVEREIGN);
            progress.remove(ACTIVE_SOVEREIGN_SPAWNED);
            return;
        }
        player.sendSystemMessage(Component.translatable("troverhaul.mirror_convergence.sovereign_spawned")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Stats scale from the owner's with floors. Example: a player with 20 max health gives a
     * reflection at multiplier 1 max(40, 20) = 40, and a sovereign max(500, 60) = 500.
     */
    private static void configureTrialMob(Mob mob, ServerPlayer player, double multiplier, boolean sovereign) {
        placeTrialMob(mob, player);
        // Keeps the trial mob from despawning naturally.
        mob.setPersistenceRequired();
        setBase(mob, Attributes.MAX_HEALTH, Math.max(sovereign ? 500.0 : 40.0, player.getMaxHealth() * multiplier));
        setBase(mob, Attributes.ATTACK_DAMAGE, Math.max(8.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier));
        setBase(mob, Attributes.ARMOR, Math.max(8.0, player.getAttributeValue(Attributes.ARMOR) * multiplier));
        // Speed is 90% of the player's, clamped to 0.28 to 0.55. The vanilla player base of 0.1
        // gives 0.09, which is raised to 0.28.
        setBase(mob, Attributes.MOVEMENT_SPEED, Math.min(0.55, Math.max(0.28, player.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.9)));
        // Reflections get 0.25 * multiplier capped at 0.8; multiplier 4 reaches the cap.
        setBase(mob, Attributes.KNOCKBACK_RESISTANCE, sovereign ? 1.0 : Math.min(0.8, 0.25 * multiplier));
        // Health is filled after max health is raised, so the mob starts at full health.
        mob.setHealth(mob.getMaxHealth());

        // Trial EP is at least 10000. Example: a player with 50000 EP at multiplier 3 gives
        // 150000.
        double trialEp = Math.max(10_000.0, TensuraEPCapability.getEP(player) * multiplier);
        TensuraEPCapability.setLivingEP(mob, trialEp);
        TensuraEPCapability.setCurrentLivingEP(mob, trialEp);
    }

    /**
     * Uses the horizontal part of the look direction, falling back to +Z when the player looks
     * nearly straight up or down.
     */
    private static void placeTrialMob(Mob mob, ServerPlayer player) {
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z);
        if (look.lengthSqr() < 0.01) look = new Vec3(0.0, 0.0, 1.0);
        look = look.normalize();
        // The look direction turned 90 degrees in the horizontal plane, used for the left and
        // right spots.
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        // Tried in order: 5 blocks ahead, 5 to each side, 5 behind, then 8 ahead. The first spot
        // without collision wins.
        Vec3[] offsets = new Vec3[]{look.scale(5.0), side.scale(5.0), side.scale(-5.0), look.scale(-5.0), look.scale(8.0)};
        for (Vec3 offset : offsets) {
            mob.moveTo(player.getX() + offset.x, player.getY(), player.getZ() + offset.z, player.getYRot() + 180.0F, 0.0F);
            if (player.serverLevel().noCollision(mob, mob.getBoundingBox())) return;
        }
        // If every spot collides, the mob goes one block above the player.
        mob.moveTo(player.getX(), player.getY() + 1.0, player.getZ(), player.getYRot() + 180.0F, 0.0F);
    }

    /**
     * Attributes the mob does not have are skipped silently.
     */
    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Counts as active while the marked mob is loaded and alive in any level, or while still
     * inside the stale window even if it is missing or dead. Example: spawned at tick 1000 and
     * checked at 12000 gives true; checked at 13000, the markers are removed and false is
     * returned.
     */
    private static boolean activeTrialEntity(ServerPlayer player, CompoundTag progress, String uuidKey, String spawnedKey) {
        if (!progress.hasUUID(uuidKey)) return false;
        UUID uuid = progress.getUUID(uuidKey);
        Entity active = findLoadedEntity(player, uuid);
        if (active != null && active.isAlive()) return true;
        if (player.serverLevel().getGameTime() - progress.getLong(spawnedKey) < TRIAL_ENTITY_STALE_TICKS) return true;
        progress.remove(uuidKey);
        progress.remove(spawnedKey);
        return false;
    }

    /**
     * Searches every server level because the mob may be in another dimension. Returns null when
     * it is not loaded anywhere.
     */
    private static Entity findLoadedEntity(ServerPlayer player, UUID uuid) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    private static void cleanupTrials(ServerPlayer player, CompoundTag progress) {
        cleanupTrial(player, progress, ACTIVE_REFLECTION, ACTIVE_REFLECTION_SPAWNED);
        cleanupTrial(player, progress, ACTIVE_SOVEREIGN, ACTIVE_SOVEREIGN_SPAWNED);
    }

    /**
     * Only a loaded mob can be discarded, but the markers are cleared either way. An unloaded mob
     * is then removed by onEntityJoin when it loads, since its UUID no longer matches.
     */
    private static void cleanupTrial(ServerPlayer player, CompoundTag progress, String uuidKey, String spawnedKey) {
        if (!progress.hasUUID(uuidKey)) return;
        Entity entity = findLoadedEntity(player, progress.getUUID(uuidKey));
        if (entity != null) entity.discard();
        progress.remove(uuidKey);
        progress.remove(spawnedKey);
    }

    /**
     * The reflection owner takes precedence when both owner keys are present.
     */
    private static UUID trialOwner(Entity entity) {
        if (entity == null || !isProtectedTrialEntity(entity)) return null;
        CompoundTag tag = entity.getPersistentData();
        if (tag.hasUUID(REFLECTION_OWNER)) return tag.getUUID(REFLECTION_OWNER);
        return tag.hasUUID(SOVEREIGN_OWNER) ? tag.getUUID(SOVEREIGN_OWNER) : null;
    }

    /**
     * The EP threshold is clamped to at least 1; any one of the flag, tag, boss type or EP test
     * suffices.
     */
    private static boolean isBossOrHighEp(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("IsBoss")
                || entity.getTags().contains("boss")
                || entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || TensuraEPCapability.getEP(entity) >= Math.max(1.0, config().portfolioHighEpThreshold);
    }

    /**
     * Allies never count. Otherwise the target must be an Enemy or a mob currently targeting this
     * player.
     */
    private static boolean isHostileTo(ServerPlayer player, LivingEntity target) {
        if (TroverhaulUniqueSkillSupport.isAllyOrSubordinate(player, target)) return false;
        return target instanceof Enemy || target instanceof Mob mob && mob.getTarget() == player;
    }

    /**
     * Any one of the four skills held permanently qualifies.
     */
    private static boolean hasQualifyingSkill(SkillStorage storage) {
        return hasPermanentSkill(storage, SkillRegistry.MEGALOMANIA.get())
                || hasPermanentSkill(storage, SkillRegistry.AMALTHEA.get())
                || hasPermanentSkill(storage, SkillRegistry.PARANOIA.get())
                || hasPermanentSkill(storage, SkillRegistry.PORTFOLIO.get());
    }

    private static boolean hasPermanentSkill(SkillStorage storage, ManasSkill skill) {
        return storage.getSkill(skill).filter(MirrorConvergenceProgress::isPermanent).isPresent();
    }

    /**
     * Temporary instances and instances with negative mastery are not counted as owned.
     */
    private static boolean isPermanent(ManasSkillInstance instance) {
        return instance != null && !instance.isTemporarySkill() && instance.getMastery() >= 0.0;
    }

    private static String ownedLabel(SkillStorage storage, ManasSkill skill) {
        return hasPermanentSkill(storage, skill) ? "owned" : "missing";
    }

    /**
     * Creates an empty compound when ROOT is missing or not a compound. The returned tag is the
     * one stored in the player data, so edits land there directly.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT, CompoundTag.TAG_COMPOUND)) {
            persistent.put(ROOT, new CompoundTag());
        }
        return persistent.getCompound(ROOT);
    }

    /**
     * Re-puts the compound under ROOT, which also covers a tag not taken from data().
     */
    private static void save(ServerPlayer player, CompoundTag progress) {
        player.getPersistentData().put(ROOT, progress);
    }

    /**
     * getList returns an empty detached list when the key is missing, so the list is put back
     * after adding. Duplicates are found by a linear scan.
     */
    private static void addUnique(CompoundTag progress, String key, String value) {
        ListTag list = progress.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) if (value.equals(list.getString(i))) return;
        list.add(StringTag.valueOf(value));
        progress.put(key, list);
    }

    /**
     * Zero when the list is absent.
     */
    private static int size(CompoundTag progress, String key) {
        return progress.getList(key, Tag.TAG_STRING).size();
    }

    private static MirrorConvergenceConfig config() {
        return ConfigRegistry.getConfig(MirrorConvergenceConfig.class);
    }
}
