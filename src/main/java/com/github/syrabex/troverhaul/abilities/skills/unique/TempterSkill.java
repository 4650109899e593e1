/*
 * Implements a unique skill with five modes that put other living entities under the caster's
 * control: a timed charm, a single-target or area domination, a long solicitation, a timed
 * Temptation World that can escalate into an Illusion Domain, and a charged Mental Collapse that
 * needs the world or domain to be running. The activation methods record each affected target as a
 * UUID entry in lists inside the skill instance's tag. onTick then counts those entries down,
 * refreshes effects and releases targets when their time runs out. Targets also carry
 * persistent-data markers: the owner whose mind control holds them, a broken-will binding that
 * callers can query, rebel against or seize for magicules, and, for mobs, a list of players they
 * must not target. Client HUDs are driven by start, stop and status packets sent to player targets
 * and to the caster, and most tag readers first run the legacy migration so that malformed entries
 * are dropped before use.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skills.ultimate.TsukuyomiSkill;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.client.particle.TensuraParticleHelper;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.DamageSourceHelper;
import com.github.syrabex.troverhaul.compat.tensura.util.damage.TensuraDamageSources;
import com.github.syrabex.troverhaul.mechanics.SolicitationAIGoal;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.StartIllusionDomainPacket;
import com.github.syrabex.troverhaul.network.StartTemptationWorldPacket;
import com.github.syrabex.troverhaul.network.StopIllusionDomainPacket;
import com.github.syrabex.troverhaul.network.StopTemptationWorldPacket;
import com.github.syrabex.troverhaul.network.TempterTargetStatusPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;

/**
 * All runtime state lives in two places: the skill instance's tag (timers, tracked lists, charge
 * flags) and the targets' persistent data (control marker, broken will, non-target list); the
 * integer mode index also keys cost and cooldown lookups.
 */
public class TempterSkill extends Skill {

    // Modes
    private static final int NUM_MODES = 5;

    /**
     * Mode indices are passed as the mode argument to cost, cooldown and effect calls, so these
     * numbers must stay aligned with getModeId, getModeName and the onPressed switch.
     */
    private static final int MODE_CHARM = 0;

    private static final int MODE_DOMINATION = 1;

    private static final int MODE_SOLICITATION = 2;

    private static final int MODE_TEMPTATION_WORLD = 3;

    private static final int MODE_MENTAL_COLLAPSE = 4;

    /**
     * Instance-tag list of compound entries, each holding a target UUID, a control token and a
     * TicksLeft count that for this list is measured in seconds.
     */
    public static final String TAG_DOMINATED = "Tempter.Dominated";

    /**
     * Entries hold a target UUID, a control token and TicksLeft in game ticks, because
     * cleanupExpiredCharm decrements them on every tick rather than once per second.
     */
    public static final String TAG_CHARMED = "Tempter.Charmed";

    /**
     * Entries hold only a target UUID and TicksLeft in seconds; solicitation mints no control
     * token and applies no mind-control effect.
     */
    public static final String TAG_SOLICITED = "Tempter.Solicited";

    // Tags
    public static final String TAG_WORLD_SECONDS = "Tempter.WorldSeconds";

    /**
     * Older timer key; migrateLegacyTimerTags copies its value unchanged into the seconds key and
     * then deletes it.
     */
    private static final String LEGACY_TAG_WORLD_TICKS = "Tempter.WorldTicks";

    /**
     * migrateLegacyTrackedTargets deletes this key whenever it is present; start health is now
     * stored per entry under StartHp.
     */
    public static final String TAG_WORLD_HP = "Tempter.WorldHp";

    /**
     * Game time at which the world was opened; it is removed together with the other world keys on
     * finish.
     */
    public static final String TAG_WORLD_START_TIME = "Tempter.WorldStartTime";

    /**
     * Stamped with the start time when the world opens and removed when it finishes.
     */
    public static final String TAG_LAST_CLEANUP = "Tempter.LastCleanup";

    /**
     * One list shared by Temptation World, Illusion Domain and Mental Collapse; each entry holds a
     * target UUID and, from world start, that target's health as StartHp.
     */
    public static final String TAG_WORLD_TARGETS = "Tempter.WorldTargets";

    public static final String TAG_DESPAIR_ACTIVE = "Tempter.DespairActive";

    /**
     * Set by onHeld once the charge time has passed with at least one living tracked target;
     * onRelease fires the collapse only when it is set.
     */
    public static final String TAG_MENTAL_COLLAPSE_READY = "Tempter.MentalCollapseReady";

    public static final String TAG_MENTAL_COLLAPSE_TARGET = "Tempter.MentalCollapseTarget";

    /**
     * Limits the unease warning to one send per charge; it is reset on press, on release and when
     * the world or domain ends.
     */
    public static final String TAG_MENTAL_COLLAPSE_WARNED = "Tempter.MentalCollapseWarned";

    /**
     * Remaining seconds of the Illusion Domain; its presence alone marks the domain as active, and
     * onTick gives it precedence over the world.
     */
    public static final String TAG_DOMAIN_SECONDS = "Tempter.DomainSeconds";

    private static final String LEGACY_TAG_DOMAIN_TICKS = "Tempter.DomainTicks";

    public static final String TAG_DOMAIN_START_HP = "Tempter.DomainStartHp";

    /**
     * Game time at which the domain began; removed on finish.
     */
    public static final String TAG_DOMAIN_START_TIME = "Tempter.DomainStartTime";

    /**
     * Game time of the last prune, compared against DOMAIN_CLEANUP_INTERVAL seconds in
     * tickIllusionDomain.
     */
    public static final String TAG_DOMAIN_LAST_CLEANUP = "Tempter.DomainLastCleanup";

    /**
     * Game time of the last processed onTick, so a second call within the same server tick returns
     * early.
     */
    private static final String TAG_INTERNAL_LAST_TICK = "Tempter.InternalLastTick";

    /**
     * Per-key counters that maybeSyncMP advances once per second and resets on every tenth call.
     */
    private static final String TAG_MP_SYNC_WORLD = "Tempter.MpSyncWorld";

    private static final String TAG_MP_SYNC_DOMAIN = "Tempter.MpSyncDomain";

    /**
     * Stored in the target's persistent data, not in the skill tag: the UUID of the player the
     * target's will is bound to.
     */
    private static final String TAG_BROKEN_OWNER = "Tempter.BrokenOwner";

    /**
     * Absolute game time after which the binding lapses; getBrokenWillOwner checks it lazily and
     * clears the binding when it has passed.
     */
    private static final String TAG_BROKEN_UNTIL = "Tempter.BrokenUntil";

    /**
     * Label of the mode that created the binding, echoed in brackets in the rebellion message.
     */
    private static final String TAG_BROKEN_SOURCE = "Tempter.BrokenSource";

    /**
     * Game time of the last rebellion penalty; used for the 100-tick throttle and removed whenever
     * a binding is created or cleared.
     */
    private static final String TAG_REBELLION_LAST = "Tempter.RebellionLast";

    /**
     * Target persistent-data marker holding the player whose Tempter mind control currently holds
     * the target.
     */
    private static final String TAG_CONTROL_OWNER = "Tempter.ControlOwner";

    /**
     * Random token minted for each application; a release must present the same token, so a stale
     * tracked entry cannot undo a newer application by the same owner.
     */
    private static final String TAG_CONTROL_TOKEN = "Tempter.ControlToken";

    /**
     * Mode index (charm or domination) that created the current control marker.
     */
    private static final String TAG_CONTROL_SOURCE = "Tempter.ControlSource";

    /**
     * Game time at which the control marker counts as expired for cleanupExpiredControlMarker.
     */
    private static final String TAG_CONTROL_UNTIL = "Tempter.ControlUntil";

    /**
     * Mob persistent-data list of player UUIDs the mob should not target; isSolicitedBy reads it.
     */
    private static final String TAG_NON_TARGETS = "Tempter.NonTargets";

    private static final String ENTRY_TARGET_UUID = "TargetUUID";

    private static final String ENTRY_CONTROL_TOKEN = "ControlToken";

    /**
     * Decremented by one on every cleanup pass; the unit follows the list, ticks for charm and
     * seconds for domination and solicitation.
     */
    private static final String ENTRY_TICKS_LEFT = "TicksLeft";

    /**
     * Target health captured when Temptation World starts; applyRealityExchangeDamage measures
     * health lost against it.
     */
    private static final String ENTRY_START_HP = "StartHp";

    /**
     * Seconds between domain prunes; doubled, it is also the divisor inside
     * domainMpDrainPerSecond.
     */
    private static final int DOMAIN_CLEANUP_INTERVAL = 4;

    // Timing constants
    private static final int DESPAIR_DURATION = 10;

    /**
     * Both exit cooldowns are 15, which integer halving turns into 7 for a mastered user.
     */
    private static final int ILLUSION_EXIT_COOLDOWN = 15;

    private static final int DESPAIR_EXIT_COOLDOWN = 15;

    /**
     * Converts second counts to ticks and defines the once-per-second clock as game time modulo
     * 20.
     */
    private static final int TICKS_PER_SECOND = 20;

    // Mental Collapse constants
    private static final int MENTAL_COLLAPSE_CHARGE_TICKS = 60;

    /**
     * 40 ticks is two seconds of holding before player targets are warned; the charge itself
     * completes at 60 ticks, three seconds.
     */
    private static final int MENTAL_COLLAPSE_WARNING_TICKS = 40;

    /**
     * Broken-will length in seconds (ten minutes) applied to dominated non-player targets.
     */
    private static final int BROKEN_WILL_LONG_SECONDS = 600;

    /**
     * 100 ticks, so a single rebel triggers the rebellion penalty at most once every five seconds.
     */
    private static final int REBELLION_WARN_COOLDOWN_TICKS = 100;

    /**
     * Soul seizure pays 5% of the target's EP, floored at 250 and capped at SOUL_SEIZURE_MP_CAP.
     */
    private static final double SOUL_SEIZURE_MP_RATIO = 0.05D;

    private static final double SOUL_SEIZURE_MP_CAP = 5000.0D;


    public TempterSkill() {
        // Registered as a UNIQUE skill, which matters to countUltimateSkills because only
        // ULTIMATE-typed skills are counted there.
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/tempter.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return NUM_MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean isSneaking) {
        // Mode cycling with wrap-around is delegated to cycleMode; the sneaking flag is passed
        // through so the direction is decided there.
        return TroverhaulSkillMath.cycleMode(currentMode, NUM_MODES, isSneaking);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Ids outside the five known modes fall back to the superclass id.
        return switch (mode) {
            case MODE_CHARM -> "charm";
            case MODE_DOMINATION -> "domination";
            case MODE_SOLICITATION -> "solicitation";
            case MODE_TEMPTATION_WORLD -> "temptation_world";
            case MODE_MENTAL_COLLAPSE -> "mental_collapse";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The Temptation World cost depends on state: 66 while the domain runs (see
        // domainMpDrainPerSecond), 20 while the world runs, and 5000 to open it; Domination
        // doubles from 500 to 1000 once mastered.
        CompoundTag tag = instance.getOrCreateTag();
        return switch (mode) {
            case MODE_CHARM -> 150D;
            case MODE_DOMINATION -> instance.isMastered(entity) ? 1000D : 500D;
            case MODE_SOLICITATION -> 0D;
            case MODE_TEMPTATION_WORLD ->
                    tag.contains(TAG_DOMAIN_SECONDS) ? domainMpDrainPerSecond() : tag.contains(TAG_WORLD_SECONDS) ? 20D : 5000D;
            case MODE_MENTAL_COLLAPSE -> 500000D;
            default -> 0D;
        };
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2000D;
    }

    @Override
    public double getObtainingEpCost() {
        return 100000D;
    }

    @Override
    public int getMaxMastery() {
        return 2000;
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.tempter");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.tempter.description");
    }

    @Override
    public MutableComponent getModeName(ManasSkillInstance instance, int mode) {
        // Unknown modes fall back to the charm name, unlike getModeId, which defers to the
        // superclass.
        return switch (mode) {
            case MODE_CHARM -> Component.translatable("troverhaul.skill.tempter.mode.charm");
            case MODE_DOMINATION -> Component.translatable("troverhaul.skill.tempter.mode.domination");
            case MODE_SOLICITATION -> Component.translatable("troverhaul.skill.tempter.mode.solicitation");
            case MODE_TEMPTATION_WORLD -> Component.translatable("troverhaul.skill.tempter.mode.temptation_world");
            case MODE_MENTAL_COLLAPSE -> Component.translatable("troverhaul.skill.tempter.mode.mental_collapse");
            default -> Component.translatable("troverhaul.skill.tempter.mode.charm");
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is requested only while a timer is running or a charm, domination or
        // solicitation list has entries, so onTick's cleanups stop once every list has emptied.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(TAG_WORLD_SECONDS) || tag.contains(TAG_DOMAIN_SECONDS)
                || !tag.getList(TAG_CHARMED, Tag.TAG_COMPOUND).isEmpty()
                || !tag.getList(TAG_DOMINATED, Tag.TAG_COMPOUND).isEmpty()
                || !tag.getList(TAG_SOLICITED, Tag.TAG_COMPOUND).isEmpty();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Order matters: migration, then the same-tick guard, then the expiry cleanups, then at
        // most one of domain or world, with the domain checked first.
        CompoundTag tag = instance.getOrCreateTag();
        // Runs before any timer is read, so a timer saved under an older key is picked up on this
        // same tick.
        migrateLegacyTimerTags(tag);
        // The instance is marked dirty only when the migration actually dropped or replaced
        // something.
        if (migrateLegacyTrackedTargets(entity, tag)) {
            instance.markDirty();
        }

        // Prevent multiple ticks processing during the same server tick
        long nowTick = entity.level().getGameTime();
        // Without this guard a second call in the same game tick would decrement charm TicksLeft
        // twice and double the per-tick effects.
        if (tag.getLong(TAG_INTERNAL_LAST_TICK) == nowTick) return;
        tag.putLong(TAG_INTERNAL_LAST_TICK, nowTick);

        // True only on ticks divisible by 20, e.g. game time 4000 but not 4001; this drives every
        // per-second countdown and MP drain.
        boolean secondElapsed = entity.level().getGameTime() % TICKS_PER_SECOND == 0L;
        // Charm entries count ticks and are processed every tick; domination and solicitation
        // entries count seconds and run only on the second boundary.
        cleanupExpiredCharm(entity, instance);
        if (secondElapsed) {
            cleanupExpiredDomination(entity, instance);
            cleanupExpiredSolicitation(entity, instance);
        }

        // The domain returns early; startIllusionDomain also removes the world timer, so the two
        // never tick together.
        if (tag.contains(TAG_DOMAIN_SECONDS)) {
            tickIllusionDomain(entity, instance, secondElapsed);
            return;
        }
        if (tag.contains(TAG_WORLD_SECONDS)) {
            tickTemptationWorld(entity, instance, secondElapsed);
        }
    }

    /**
     * If both old and new keys exist, the new value wins; the old keys are removed
     * unconditionally, so repeated calls change nothing further.
     */
    public static void migrateLegacyTimerTags(CompoundTag tag) {
        if (tag.contains(LEGACY_TAG_WORLD_TICKS) && !tag.contains(TAG_WORLD_SECONDS)) {
            tag.putInt(TAG_WORLD_SECONDS, tag.getInt(LEGACY_TAG_WORLD_TICKS));
        }
        if (tag.contains(LEGACY_TAG_DOMAIN_TICKS) && !tag.contains(TAG_DOMAIN_SECONDS)) {
            tag.putInt(TAG_DOMAIN_SECONDS, tag.getInt(LEGACY_TAG_DOMAIN_TICKS));
        }
        tag.remove(LEGACY_TAG_WORLD_TICKS);
        tag.remove(LEGACY_TAG_DOMAIN_TICKS);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Holding only matters for players; any other entity or mode returns false, so the hold is
        // not kept alive.
        if (!(entity instanceof Player player)) {
            return false;
        }

        if (mode == MODE_MENTAL_COLLAPSE) {
            // An unmastered user cannot charge; onPressed already reported the mastery
            // requirement.
            if (!instance.isMastered(entity)) {
                return false;
            }
            CompoundTag tag = instance.getOrCreateTag();
            // Migration runs before the world-target list is read, so entries without a UUID are
            // already gone.
            migrateLegacyTrackedTargets(player, tag);

            // 2秒后警告目标
            if (ticks >= MENTAL_COLLAPSE_WARNING_TICKS && !tag.getBoolean(TAG_MENTAL_COLLAPSE_WARNED)) {
                // Only living ServerPlayer targets get the message; mobs cannot read chat.
                ListTag worldTargets = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
                boolean warned = false;
                for (int i = 0; i < worldTargets.size(); i++) {
                    Entity e = resolveTrackedEntity(player, worldTargets.getCompound(i));
                    if (e instanceof ServerPlayer target && target.isAlive()) {
                        target.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.mental_collapse.unease")
                                .withStyle(ChatFormatting.DARK_RED));
                        warned = true;
                    }
                }
                // The warned flag is set only if somebody was warned, so with no player targets
                // this loop runs again on every tick after 40.
                if (warned) {
                    tag.putBoolean(TAG_MENTAL_COLLAPSE_WARNED, true);
                    instance.markDirty();
                }
            }

            // 3秒后充能完成
            if (ticks >= MENTAL_COLLAPSE_CHARGE_TICKS && !tag.getBoolean(TAG_MENTAL_COLLAPSE_READY)) {
                // 验证是否有有效目标
                ListTag worldTargets = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
                // The charge completes only if at least one tracked target resolves to a living
                // entity; otherwise READY stays unset and this check repeats each tick while held.
                boolean hasValidTargets = false;
                for (int i = 0; i < worldTargets.size(); i++) {
                    Entity e = resolveTrackedEntity(player, worldTargets.getCompound(i));
                    if (e instanceof LivingEntity target && target.isAlive()) {
                        hasValidTargets = true;
                        break;
                    }
                }
                if (hasValidTargets) {
                    tag.putBoolean(TAG_MENTAL_COLLAPSE_READY, true);
                    instance.markDirty();
                    // The sound plays once, because READY now blocks this branch for the rest of
                    // the hold.
                    player.playSound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.0F, 1.0F);
                }
                // Returning true in every Mental Collapse branch keeps the hold alive whether or
                // not the charge has completed.
                return true;
            }

            return true; // 持续按住，防止技能自动取消
        }

        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode, int slot) {
        // Release handling mirrors onHeld: players only, Mental Collapse only, mastered only.
        if (!(entity instanceof Player player)) {
            return;
        }

        if (mode == MODE_MENTAL_COLLAPSE) {
            if (!instance.isMastered(entity)) {
                return;
            }
            CompoundTag tag = instance.getOrCreateTag();

            // Both conditions are needed: releasing at 59 ticks does nothing, and so does a
            // 60-tick hold during which no living target was found.
            if (ticks >= MENTAL_COLLAPSE_CHARGE_TICKS && tag.getBoolean(TAG_MENTAL_COLLAPSE_READY)) {
                executeMentalCollapse(instance, player);
            }

            // 清理状态
            tag.remove(TAG_MENTAL_COLLAPSE_READY);
            // The charge flags are cleared after every release, fired or not, so the next hold
            // starts from an uncharged state.
            tag.remove(TAG_MENTAL_COLLAPSE_WARNED);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        // Most modes act on press; Mental Collapse only prepares here, and its effect comes from
        // onHeld and onRelease.
        switch (mode) {
            case MODE_CHARM -> executeCharm(instance, entity);
            case MODE_DOMINATION -> executeDomination(instance, entity);
            case MODE_SOLICITATION -> executeSolicitation(instance, entity);
            case MODE_TEMPTATION_WORLD -> executeTemptationWorld(instance, entity);
            case MODE_MENTAL_COLLAPSE -> {
                if (entity instanceof Player player) {
                    // Unmastered users get a message, and the flags are left untouched.
                    if (!instance.isMastered(entity)) {
                        player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.mental_collapse.mastery_required")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    CompoundTag tag = instance.getOrCreateTag();
                    // Clearing both flags at the start of a hold stops a READY left over from an
                    // earlier hold from firing on a short release.
                    tag.remove(TAG_MENTAL_COLLAPSE_READY);
                    tag.remove(TAG_MENTAL_COLLAPSE_WARNED);
                    instance.markDirty();
                    player.playSound(SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 0.6F, 1.2F);
                }
            }
        }
    }


    /**
     * Checks run in a fixed order (crosshair target, protections, Tensura's mind-control roll,
     * rampage, force-tame event) before the 150 MP charge, so any refusal up to that point costs
     * nothing. Tracking, ownership and the broken-will binding follow only if the target carries
     * MIND_CONTROL after the effect call.
     */
    private void executeCharm(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        // Crosshair target within 10 blocks; allied or dead targets end the cast silently.
        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 10.0D, false);
        if (target == null || target.isAlliedTo(player) || !target.isAlive()) {
            return;
        }

        // Protection: mirror trial entities
        if (MirrorConvergenceProgress.isProtectedTrialEntity(target)) {
            return;
        }

        // Protection: Tsukuyomi parallel existences
        if (TsukuyomiSkill.isProtectedParallelExistence(target, player)) {
            return;
        }

        // A true result from Tensura's mind-control failure check aborts the cast without a
        // message.
        if (CharmSkill.isMindControlFailed(player, target, player.level(), true)) {
            return;
        }
        // Rampaging targets are refused with Tensura's "insane" message.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            player.sendSystemMessage(Component.translatable("tensura.naming.insane").withStyle(ChatFormatting.RED));
            return;
        }

        // Calculate duration
        int seconds = instance.isMastered(entity) ? 60 : 30;
        // For example, 30 seconds unmastered gives 600 ticks, and 60 seconds mastered gives 1200
        // ticks.
        int duration = seconds * TICKS_PER_SECOND;

        // The force-tame event can veto the charm; a false result reports activation failure
        // before any MP is spent.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, player, duration != -1).isFalse()) {
            player.sendSystemMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Magicule cost check (after all other checks pass)
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_CHARM)) {
            // The magicule check comes last, after every target check has passed.
            return;
        }

        // Apply MIND_CONTROL effect
        UUID controlToken = UUID.randomUUID();
        // Charm uses amplifier 1; if the effect cannot be added the cast ends here, after the MP
        // check has already run.
        if (!TroverhaulSkillHelper.addSkillEffect(target, player, instance, MODE_CHARM,
                com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get(),
                duration, 1, false, false, false)) {
            return;
        }
        // Tracking depends on the effect actually being present on the target after the call, not
        // only on the call returning true.
        if (target.hasEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get())) {
            // The marker takes ticks and the binding takes seconds, so both cover the same span,
            // e.g. 600 ticks and 30 seconds.
            markTempterControl(target, player, controlToken, MODE_CHARM, duration);
            bindBrokenWill(target, player, seconds, "Charm");

            // Set Tensura owner and sync EP capability
            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                // The temporary owner links the target to the player in Tensura's EP capability;
                // releaseControlIfOwned clears it only when no MIND_CONTROL remains.
                cap.setTemporaryOwner(player.getUUID());
                TensuraEPCapability.sync(target);
            });
            TensuraEPCapability.sync(target);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART);

            if (target instanceof Mob mob) {
                SubordinateHelper.removeTarget(mob);
            }

            player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.charm.success", target.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));

            // For mobs: clear targets and add non-target entries
            if (target instanceof Mob mob) {
                // Clearing the current target and last attacker stops an ongoing fight at once;
                // the AI goal and the non-target entry then keep the mob from re-acquiring the
                // player.
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
                addSolicitationAIGoal(mob);
                addNonTarget(mob, player.getUUID());
            }

            // Track charmed entity
            ListTag charmed = instance.getOrCreateTag().getList(TAG_CHARMED, Tag.TAG_COMPOUND);
            // TicksLeft is stored in ticks (e.g. 600) because cleanupExpiredCharm subtracts one on
            // every tick.
            CompoundTag entry = trackedEntry(target);
            entry.putUUID(ENTRY_CONTROL_TOKEN, controlToken);
            entry.putInt(ENTRY_TICKS_LEFT, duration);
            charmed.add(entry);
            // The list is written back because getList returns a detached empty list when the key
            // is absent.
            instance.getOrCreateTag().put(TAG_CHARMED, charmed);
            if (target instanceof ServerPlayer targetPlayer) {
                // Player targets get a charm HUD status with the full duration in ticks.
                sendStatusToTarget(targetPlayer, TempterTargetStatusPacket.Status.CHARM, true, duration);
            }
            instance.markDirty();

            // Grant mastery
            TroverhaulSkillMath.addMastery(instance, entity, 5);

            // Set cooldown
            int cd = instance.isMastered(entity) ? 5 : 10;
            // Cooldown is 10, halved to 5 once mastered, and is keyed to the charm mode only.
            instance.setCoolDown(cd, MODE_CHARM);
            instance.markDirty();
        }
    }


    /**
     * Runs in two phases: candidates are filtered with no side effects beyond the force-tame
     * event, then a single MP charge (500, or 1000 mastered) covers every survivor, and the effect
     * is applied to each.
     */
    private void executeDomination(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Migration runs first so the duplicate check below works on a cleaned list.
        migrateLegacyTrackedTargets(player, tag);
        ListTag domList = tag.getList(TAG_DOMINATED, Tag.TAG_COMPOUND);

        List<LivingEntity> targets = new ArrayList<>();
        if (instance.isMastered(player)) {
            // A mastered user hits every qualifying entity in the bounding box inflated by 10
            // blocks on each axis (a box, not a sphere); an unmastered user hits only the
            // crosshair target.
            player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(10.0D), e ->
                            e.isAlive() && e != player && !e.isAlliedTo(entity)
                                    // Protection: mirror trial entities
                                    && !MirrorConvergenceProgress.isProtectedTrialEntity(e)
                                    // Protection: Tsukuyomi parallel existences
                                    && !TsukuyomiSkill.isProtectedParallelExistence(e, player)
                    )
                    .forEach(targets::add);
        } else {
            LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 10.0D, false);
            if (target != null && target.isAlive() && target != player && !target.isAlliedTo(entity)
                    // Protection: mirror trial entities
                    && !MirrorConvergenceProgress.isProtectedTrialEntity(target)
                    // Protection: Tsukuyomi parallel existences
                    && !TsukuyomiSkill.isProtectedParallelExistence(target, player)) {
                targets.add(target);
            }
        }
        // An empty candidate list reports failure before any EP or MP check runs.
        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.literal("Cannot dominate target.").withStyle(ChatFormatting.RED));
            return;
        }

        // EP ratio pre-check collects dominatable targets
        double playerEP = TensuraPlayerCapability.getBaseEP(player);
        List<LivingEntity> dominatable = new ArrayList<>();
        for (LivingEntity target : targets) {
            // Skip already-dominated UUIDs
            boolean alreadyDominated = false;
            // Targets already in the domination list are skipped, so recasting never stacks a
            // second entry for the same UUID.
            for (int i = 0; i < domList.size(); i++) {
                CompoundTag e = domList.getCompound(i);
                if (entryTargets(e, target)) {
                    alreadyDominated = true;
                    break;
                }
            }
            if (alreadyDominated) continue;
            // Bosses are excluded here, even for a mastered area cast.
            if (isBoss(target)) continue;

            if (!canApplyMindControl(player, target, false)) continue;

            double targetEP = TensuraEPCapability.getEP(target);
            // The target's EP must be strictly below half the caster's base EP, e.g. with caster
            // 10000, a target at 4999 passes and one at 5000 fails.
            if (targetEP >= playerEP * 0.5D) continue; // 50% threshold

            // 30 seconds for players (600 ticks) and 600 seconds for everything else (12000
            // ticks).
            int duration = (target instanceof Player ? 30 : 600) * TICKS_PER_SECOND; // 30s vs 10mins
            // The force-tame event fires only in this filter phase; the apply phase below does not
            // ask again.
            if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, player, duration != -1).isFalse()) {
                continue;
            }

            dominatable.add(target);
        }

        if (dominatable.isEmpty()) {
            player.sendSystemMessage(Component.literal("Cannot dominate target.").withStyle(ChatFormatting.RED));
            return;
        }

        // Magicule cost check after EP filtering
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_DOMINATION)) {
            return;
        }

        // Apply effects to filtered valid targets
        int dominatedCount = 0;
        // A target that fails here is skipped, and the MP already charged still covers the rest.
        for (LivingEntity target : dominatable) {
            int effectSeconds = (target instanceof Player ? 30 : 600); // 30s vs 10mins
            int effectDuration = effectSeconds * TICKS_PER_SECOND;

            UUID controlToken = UUID.randomUUID();
            // Domination applies amplifier 0, unlike the charm's amplifier 1.
            if (!TroverhaulSkillHelper.addSkillEffect(target, player, instance, MODE_DOMINATION,
                    com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get(),
                    effectDuration, 0, false, false, false)) {
                continue;
            }
            if (target.hasEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get())) {
                markTempterControl(target, player, controlToken, MODE_DOMINATION, effectDuration);
                // Players are bound for the same 30 seconds as the effect; non-player targets are
                // bound for the 600-second long span.
                bindBrokenWill(target, player, target instanceof Player ? effectSeconds : BROKEN_WILL_LONG_SECONDS,
                        "Thought Domination");

                // Track domination
                CompoundTag entry = trackedEntry(target);
                entry.putUUID(ENTRY_CONTROL_TOKEN, controlToken);
                // TicksLeft is stored in seconds (30 or 600) because cleanupExpiredDomination runs
                // once per second.
                entry.putInt(ENTRY_TICKS_LEFT, effectSeconds);
                // Appended to the list read before filtering, which is written back below only if
                // something was dominated.
                domList.add(entry);

                if (target instanceof ServerPlayer playerTarget) {
                    sendStatusToTarget(playerTarget, TempterTargetStatusPacket.Status.DOMINATION, true, effectDuration);
                }

                // Set Tensura owner and sync EP capability
                TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                    cap.setTemporaryOwner(player.getUUID());
                    TensuraEPCapability.sync(target);
                });

                // For mobs: clear targets and stop attacking the player
                if (target instanceof Mob mob) {
                    SubordinateHelper.removeTarget(mob);
                    mob.setTarget(null);
                    mob.setLastHurtByMob(null);
                    addSolicitationAIGoal(mob); // Add AI to prevent attacking player
                    addNonTarget(mob, player.getUUID());
                }

                // Particles
                ((ServerLevel) player.level()).sendParticles(ParticleTypes.ANGRY_VILLAGER,
                        target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.5D, 1.0D, 0.5D, 0.1D);
                dominatedCount++;
            }
        }

        // If no target ended up carrying the effect, nothing is written and no mastery or cooldown
        // is granted, although the MP check has already run.
        if (dominatedCount == 0) return;

        tag.put(TAG_DOMINATED, domList);
        player.playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.0F, 1.0F);

        if (dominatedCount > 0) {
            // The count reaches the message as a preformatted string such as "3 entities".
            player.sendSystemMessage(Component.translatable("skill.tempter.domination.success", (dominatedCount + " entities"))
                    .withStyle(ChatFormatting.GOLD));
        }
        // Domination grants 10 mastery and a cooldown of 20, or 10 once mastered.
        TroverhaulSkillMath.addMastery(instance, player, 10);
        int cd = instance.isMastered(player) ? 10 : 20;
        instance.setCoolDown(cd, MODE_DOMINATION);
        instance.markDirty();
    }


    /**
     * Solicitation has no MP cost (its mode costs 0) and reaches 12 blocks; it relies on Tensura's
     * mind-control check, a boss check, ultimate-skill counts and an EP ceiling, and never applies
     * MIND_CONTROL.
     */
    private void executeSolicitation(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(player, tag);

        ListTag list = tag.getList(TAG_SOLICITED, Tag.TAG_COMPOUND);

        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 12.0D, false);
        // Duplicate solicitation is refused with the same message as a missing target;
        // isAlreadySolicited does not migrate, so the migration above must run first.
        if (target == null || !target.isAlive() || isAlreadySolicited(instance, target)
                // Protection: mirror trial entities
                || MirrorConvergenceProgress.isProtectedTrialEntity(target)
                // Protection: Tsukuyomi parallel existences
                || TsukuyomiSkill.isProtectedParallelExistence(target, player)) {
            player.sendSystemMessage(Component.literal("No valid target to tempt"));
            return;
        }
        if (!canApplyMindControl(player, target, false)) {
            player.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
            return;
        }

        if (isBoss(target)) {
            player.sendSystemMessage(Component.literal("Cannot solicit bosses").withStyle(ChatFormatting.RED));
            return;
        }

        // countUltimateSkills returns 0 for non-players, so a mob target always passes this
        // comparison.
        int userUltimateSkills = countUltimateSkills(player);
        int targetUltimateSkills = countUltimateSkills(target);

        if (targetUltimateSkills > userUltimateSkills) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.solicitation.too_skilled").withStyle(ChatFormatting.RED));
            return;
        }

        // EP threshold: 50% for mastered users, 20% otherwise
        double playerMaxEP = TensuraPlayerCapability.getBaseEP(player);
        double playerEpCap = playerMaxEP * 0.5D;
        // Mastered users use 50% of base EP, the same as the cap, while unmastered users use 20%;
        // e.g. with base EP 10000 unmastered, a target at 1999 passes and one at 2000 is refused.
        double maxEpThreshold = instance.isMastered(player) ? playerMaxEP * 0.5D : playerMaxEP * 0.2D;
        // Player targets are measured by base EP, and other entities by their EP capability.
        double targetMaxEP = (target instanceof Player targetPlayer) ? TensuraPlayerCapability.getBaseEP(targetPlayer) : TensuraEPCapability.getEP(target);
        if (targetMaxEP >= maxEpThreshold || targetMaxEP > playerEpCap) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.solicitation.too_powerful"));
            return;
        }

        // Add to Solicited and AI goal; duration counted in seconds
        CompoundTag entry = trackedEntry(target);
        // 600 seconds, counted down once per second; the HUD packet gets 600 × 20 = 12000 ticks.
        int solicitationDuration = 600;
        entry.putInt(ENTRY_TICKS_LEFT, solicitationDuration);
        list.add(entry);
        tag.put(TAG_SOLICITED, list);
        // The binding lasts as long as the solicitation entry, so rebellion and soul seizure apply
        // throughout.
        bindBrokenWill(target, player, solicitationDuration, "Solicitation");
        if (target instanceof ServerPlayer targetPlayer) {
            sendStatusToTarget(targetPlayer, TempterTargetStatusPacket.Status.SOLICITATION, true,
                    solicitationDuration * TICKS_PER_SECOND);
        }

        // Mobs are held only through the non-target entry, the AI goal and cleared targeting;
        // player targets are held only through the tracked entry.
        if (target instanceof Mob mob) {
            addNonTarget(mob, player.getUUID());
            addSolicitationAIGoal(mob);
            SubordinateHelper.removeTarget(mob);
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
        }

        ((ServerLevel) player.level()).sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + 1.0, target.getZ(), 12, 0.6, 1.2, 0.6, 0.05);
        player.playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.0F, 0.8F);

        player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.solicitation.success", target.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE));
        if (target instanceof Mob) {
            player.sendSystemMessage(Component.literal("The mob will no longer attack you.").withStyle(ChatFormatting.GRAY));
        }
        // Solicitation grants 15 mastery and a cooldown of 60, or 30 once mastered.
        TroverhaulSkillMath.addMastery(instance, player, 15);
        int cd = instance.isMastered(player) ? 30 : 60;
        instance.setCoolDown(cd, MODE_SOLICITATION);
        instance.markDirty();
    }


    /**
     * Turns a finished Temptation World into an eight-second Illusion Domain over the same tracked
     * targets; with no targets left it removes the domain key and returns without starting
     * anything.
     */
    private static void startIllusionDomain(LivingEntity caster, ManasSkillInstance inst) {
        CompoundTag tag = inst.getOrCreateTag();
        migrateLegacyTrackedTargets(caster, tag);

        ListTag ids = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        if (ids.isEmpty()) {
            tag.remove(TAG_DOMAIN_SECONDS);
            return;
        }

        // Eight seconds; this matches the extra 8 seconds added to each broken-will binding when
        // the world opens.
        int domainDuration = 8;
        tag.putInt(TAG_DOMAIN_SECONDS, domainDuration);

        // Send domain start packet to each target
        for (int i = 0; i < ids.size(); i++) {
            // Each player target has its world HUD stopped before the domain HUD starts, with the
            // caster's entity id and the duration.
            Entity e = resolveTrackedEntity(caster, ids.getCompound(i));
            if (e instanceof LivingEntity target && target instanceof ServerPlayer sp) {
                ModNetwork.sendTo(new StopTemptationWorldPacket(), sp);
                ModNetwork.sendTo(new StartIllusionDomainPacket(caster.getId(), domainDuration), sp);
            }
        }

        // Stop the temptation world HUD on the caster if player
        if (caster instanceof ServerPlayer sp) {
            ModNetwork.sendTo(new StopTemptationWorldPacket(), sp);
        }

        long now = caster.level().getGameTime();
        // Last-cleanup starts at the start time, so the first prune comes four seconds into the
        // domain.
        tag.putLong(TAG_DOMAIN_START_TIME, now);
        tag.putLong(TAG_DOMAIN_LAST_CLEANUP, now);

        // Removing the world timer hands ticking to tickIllusionDomain and turns any later
        // finishTemptationWorld call into a no-op.
        tag.remove(TAG_WORLD_SECONDS); // Stop temptation world timer
        inst.markDirty();

        caster.playSound(SoundEvents.ENDER_DRAGON_GROWL, 1.0F, 0.9F);
        caster.sendSystemMessage(Component.translatable("troverhaul.hud.illusion_domain", domainDuration)
                .withStyle(ChatFormatting.DARK_PURPLE));
    }


    /**
     * Once per second it decrements the timer, drains 66 MP from player casters, advances the sync
     * counter and prunes every 4 seconds; on every tick it re-applies 2-tick effects to living
     * targets. It ends early when the list empties, when every resolved target is dead and none
     * are unloaded, or when MP runs out, and with despair when the timer reaches zero.
     */
    private static void tickIllusionDomain(LivingEntity user, ManasSkillInstance inst, boolean secondElapsed) {
        CompoundTag tag = inst.getOrCreateTag();
        migrateLegacyTrackedTargets(user, tag);

        if (secondElapsed) {
            // The timer is decremented before the MP check, e.g. 8 becomes 7 on the first second
            // boundary.
            int ticksLeft = tag.getInt(TAG_DOMAIN_SECONDS) - 1;
            tag.putInt(TAG_DOMAIN_SECONDS, ticksLeft);

            // Only ServerPlayer casters pay the drain; an MP failure ends the domain without
            // despair.
            if (user instanceof ServerPlayer sp && TroverhaulSkillHelper.outOfMagicule(sp, domainMpDrainPerSecond())) {
                finishIllusionDomain(user, inst, false);
                return;
            }
            if (user instanceof ServerPlayer sp) {
                maybeSyncMP(sp, tag, TAG_MP_SYNC_DOMAIN);
            }

            long now = user.level().getGameTime();
            // 4 × 20 = 80 ticks between prunes.
            if (now - tag.getLong(TAG_DOMAIN_LAST_CLEANUP) >= TICKS_PER_SECOND * DOMAIN_CLEANUP_INTERVAL) {
                pruneIllusions(user, inst);
                tag.putLong(TAG_DOMAIN_LAST_CLEANUP, now);
            }
        }

        ListTag ids = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        if (ids.isEmpty()) {
            finishIllusionDomain(user, inst, false);
            return;
        }

        int aliveCount = 0;
        int unloadedCount = 0;
        for (int i = 0; i < ids.size(); i++) {
            Entity e = resolveTrackedEntity(user, ids.getCompound(i));
            // Unloaded targets keep the domain alive; they are counted but receive no effects.
            if (e == null) {
                unloadedCount++;
                continue;
            }
            if (!(e instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }

            aliveCount++;

            // Portal particles every tick
            if (user.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + 1.0D, target.getZ(), 5, 0.2D, 0.5D, 0.2D, 0.0D);
            }

            // Keep status effects active
            applyStatus(target, MobEffects.BLINDNESS, 2, 1);
            applyStatus(target, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.BURDEN.get(), 2, 1);
            // Fear is a fixed amplifier 2 here, unlike the EP-scaled fear of Temptation World.
            applyStatus(target, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.FEAR.get(), 2, 2);
        }

        // For example, one dead target and nothing unloaded ends the domain at once, without
        // despair.
        if (aliveCount == 0 && unloadedCount == 0) {
            finishIllusionDomain(user, inst, false);
            return;
        }

        // Checked only on the second boundary, after the decrement; the despair flag only selects
        // between two cooldown constants.
        if (secondElapsed && tag.getInt(TAG_DOMAIN_SECONDS) <= 0) {
            finishIllusionDomain(user, inst, true);
        }
    }


    /**
     * Keeps unloaded entries and living ones and drops entries whose entity is dead or not living;
     * entries are copied into a fresh list that replaces the old one.
     */
    private static void pruneIllusions(LivingEntity user, ManasSkillInstance inst) {
        CompoundTag tag = inst.getOrCreateTag();
        migrateLegacyTrackedTargets(user, tag);
        ListTag idList = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        ListTag newIds = new ListTag();
        for (int i = 0; i < idList.size(); i++) {
            CompoundTag entry = idList.getCompound(i);
            Entity e = resolveTrackedEntity(user, entry);
            if (e == null || (e instanceof LivingEntity living && living.isAlive())) {
                newIds.add(entry.copy());
            }
        }
        tag.put(TAG_WORLD_TARGETS, newIds);
        inst.markDirty();
    }


    /**
     * The guard makes repeat calls no-ops. Finishing also removes the world keys and the shared
     * target list, so the world cannot resume after the domain, and every path grants 20 mastery.
     */
    public static void finishIllusionDomain(LivingEntity user, ManasSkillInstance inst, boolean applyDespair) {
        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.contains(TAG_DOMAIN_SECONDS)) {
            return;
        }
        // Migration runs before the target list is read for the stop packets.
        migrateLegacyTrackedTargets(user, tag);

        // Send HUD stop packet to all targets
        ListTag ids = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        // Targets get the stop packet before the list is removed below, because the list is the
        // only record of who they are.
        for (int i = 0; i < ids.size(); i++) {
            Entity e = resolveTrackedEntity(user, ids.getCompound(i));
            if (e instanceof ServerPlayer sp) {
                ModNetwork.sendTo(new StopIllusionDomainPacket(), sp);
            }
        }
        if (user instanceof ServerPlayer sp) {
            ModNetwork.sendTo(new StopIllusionDomainPacket(), sp);
        }

        tag.remove(TAG_DOMAIN_SECONDS);
        tag.remove(TAG_DOMAIN_START_TIME);
        tag.remove(TAG_DOMAIN_LAST_CLEANUP);
        tag.remove(TAG_MP_SYNC_DOMAIN);
        tag.remove(TAG_WORLD_TARGETS);
        tag.remove(TAG_WORLD_HP);
        tag.remove(TAG_WORLD_SECONDS);
        tag.remove(TAG_MENTAL_COLLAPSE_READY);
        tag.remove(TAG_MENTAL_COLLAPSE_WARNED);

        // XP on every finish path
        TroverhaulSkillMath.addMastery(inst, user, 20);

        int baseCd = applyDespair ? ILLUSION_EXIT_COOLDOWN : DESPAIR_EXIT_COOLDOWN;
        // 15 for an unmastered user and 7 for a mastered one, by integer division.
        int cd = inst.isMastered(user) ? baseCd / 2 : baseCd;
        inst.setCoolDown(cd, MODE_TEMPTATION_WORLD);

        inst.markDirty();
        user.sendSystemMessage(Component.translatable("troverhaul.illusion_domain.end").withStyle(ChatFormatting.GRAY));
        if (user instanceof ServerPlayer sp) {
            // The caster's capability is synced so the client sees the magicules after the drain.
            TensuraPlayerCapability.sync(sp);
        }
    }


    private static void applyStatus(LivingEntity entity, Holder<MobEffect> effect, int duration, int amp) {
        // The three false flags create an effect with no ambient marker, no particles and no icon.
        entity.addEffect(new MobEffectInstance(effect, duration, amp, false, false, false));
    }

    private static void sendStatusToTarget(
            ServerPlayer target,
            TempterTargetStatusPacket.Status status,
            boolean active,
            int durationTicks
    ) {
        // The packet takes status, duration and then active, a different order from this method's
        // parameters.
        ModNetwork.sendTo(new TempterTargetStatusPacket(status, durationTicks, active), target);
    }

    /**
     * Reading also expires: a binding past its deadline is removed and reported as absent. A
     * deadline of 0 or less never expires, and at the exact deadline tick the binding still holds.
     */
    public static Optional<UUID> getBrokenWillOwner(LivingEntity target) {
        if (target == null) {
            return Optional.empty();
        }

        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(TAG_BROKEN_OWNER)) {
            return Optional.empty();
        }
        long until = data.getLong(TAG_BROKEN_UNTIL);
        // For example, with until 12000, game time 12000 still returns the owner, and 12001 clears
        // the binding.
        if (until > 0 && target.level().getGameTime() > until) {
            clearBrokenWill(target);
            return Optional.empty();
        }
        return Optional.of(data.getUUID(TAG_BROKEN_OWNER));
    }

    /**
     * Removes all four broken-will keys, including the rebellion throttle.
     */
    public static void clearBrokenWill(LivingEntity target) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.remove(TAG_BROKEN_OWNER);
        data.remove(TAG_BROKEN_UNTIL);
        data.remove(TAG_BROKEN_SOURCE);
        data.remove(TAG_REBELLION_LAST);
    }

    /**
     * Penalises a bound target that acts against its owner: only the recorded owner, in the same
     * level, at most once per 100 ticks per rebel.
     */
    public static void handleRebellion(ServerPlayer owner, LivingEntity rebel) {
        if (owner == null || rebel == null || owner.level() != rebel.level()) {
            return;
        }

        // This lookup can clear an expired binding as a side effect.
        if (!getBrokenWillOwner(rebel).map(owner.getUUID()::equals).orElse(false)) {
            return;
        }

        CompoundTag data = rebel.getPersistentData();
        long now = rebel.level().getGameTime();
        // A missing timestamp reads as 0, so the first rebellion passes once game time is at least
        // 100.
        if (now - data.getLong(TAG_REBELLION_LAST) < REBELLION_WARN_COOLDOWN_TICKS) {
            return; // 100-tick (5 s) throttle
        }
        // The timestamp is written before the penalty, so the throttle window starts now.
        data.putLong(TAG_REBELLION_LAST, now);

        String source = data.getString(TAG_BROKEN_SOURCE);
        owner.sendSystemMessage(Component.literal(rebel.getDisplayName().getString()
                        + " rebelled against Tempter" + (source.isBlank() ? "." : " [" + source + "]."))
                .withStyle(ChatFormatting.DARK_RED));
        // The penalty is 120 ticks of fear at amplifier 2 and 120 ticks of burden at amplifier 1.
        applyStatus(rebel, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.FEAR.get(), 120, 2);
        applyStatus(rebel, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.BURDEN.get(), 120, 1);
        if (rebel.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, rebel.getX(), rebel.getY() + 1.0D, rebel.getZ(), 12, 0.35D, 0.5D, 0.35D, 0.05D);
        }
    }

    /**
     * Only the recorded owner can seize. The binding is cleared even when the owner has no usable
     * Tempter, in which case no reward is paid.
     */
    public static void seizeBrokenSoul(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null) {
            return;
        }
        if (!getBrokenWillOwner(target).map(owner.getUUID()::equals).orElse(false)) {
            return;
        }

        // The reward is read from the target's EP before the binding is cleared.
        double reward = soulSeizureReward(target); // compute before clear, grant after gate
        clearBrokenWill(target);

        if (!hasUsableTempter(owner)) {
            return;
        }
        // One soul, so grantSoulReward adds 10 mastery along with the magicules.
        grantSoulReward(owner, reward, 1);

        owner.sendSystemMessage(Component.literal("Tempter seized the broken soul of "
                        + target.getDisplayName().getString() + ".")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static double soulSeizureReward(LivingEntity target) {
        if (target == null) {
            return 0.0D;
        }
        // For example, EP 20000 gives 1000; EP 1000 gives 50, raised to 250; EP 200000 gives
        // 10000, capped at 5000.
        return Math.min(SOUL_SEIZURE_MP_CAP, Math.max(250.0D, TensuraEPCapability.getEP(target) * SOUL_SEIZURE_MP_RATIO));
    }

    /**
     * Usable means learned, interactable for this owner and placed in a slot.
     */
    public static boolean hasUsableTempter(ServerPlayer owner) {
        if (owner == null) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage == null) {
            return false;
        }
        return storage.getSkill(SkillRegistry.TEMPTER.get()).filter(inst -> {
            ManasSkill skillOfInstance = inst.getSkill();
            // The instance's skill must be a TempterSkill, the owner must be able to interact with
            // it, and it must sit in one of the owner's slots.
            return skillOfInstance instanceof TempterSkill skill
                    && inst.canInteractSkill(owner)
                    && skill.isInSlot(owner, inst);
        }).isPresent();
    }

    public static void grantSoulReward(ServerPlayer owner, double reward, int souls) {
        // Non-finite or non-positive rewards and non-positive soul counts are ignored.
        if (owner == null || !Double.isFinite(reward) || reward <= 0.0D || souls <= 0) {
            return;
        }
        // Checked again here because this method is public and can be called without
        // seizeBrokenSoul's check.
        if (!hasUsableTempter(owner)) {
            return;
        }

        TensuraPlayerCapability.getFrom(owner).ifPresent(cap -> {
            // The reward is added on top of the current magicules without a cap in this code,
            // followed by a client sync.
            cap.setMagicule(cap.getMagicule() + reward);
            TensuraPlayerCapability.sync(owner);
        });

        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage != null) {
            // Mastery grows by 10 per soul.
            storage.getSkill(SkillRegistry.TEMPTER.get())
                    .ifPresent(inst -> TroverhaulSkillMath.addMastery(inst, owner, 10 * souls));
        }
    }

    /**
     * Overwrites any existing binding, including one held by another owner, and resets the
     * rebellion throttle.
     */
    private static void bindBrokenWill(LivingEntity target, ServerPlayer owner, int seconds, String source) {
        if (target == null || owner == null || seconds <= 0) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.putUUID(TAG_BROKEN_OWNER, owner.getUUID());
        // The cast to long makes the product long arithmetic, e.g. 600 seconds puts the deadline
        // 12000 ticks ahead.
        data.putLong(TAG_BROKEN_UNTIL, target.level().getGameTime() + seconds * (long) TICKS_PER_SECOND);
        data.putString(TAG_BROKEN_SOURCE, source == null ? "" : source);
        data.remove(TAG_REBELLION_LAST);
    }


    /**
     * Once per second it drains 20 MP from player casters, checked before the timer is
     * decremented, advances the sync counter and decrements. On every tick it re-applies visible
     * 2-tick blindness, burden and EP-scaled fear to living targets. At zero, a mastered user
     * converts to the Illusion Domain after reality-exchange damage, and an unmastered user
     * finishes with damage.
     */
    private void tickTemptationWorld(LivingEntity entity, ManasSkillInstance instance, boolean secondElapsed) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(entity, tag);

        if (secondElapsed) {
            // Running out of MP finishes the world without damage, before the timer moves.
            if (entity instanceof ServerPlayer sp && TroverhaulSkillHelper.outOfMagicule(sp, 20.0)) {
                finishTemptationWorld(entity, instance, false);
                return;
            }
            if (entity instanceof ServerPlayer sp) {
                maybeSyncMP(sp, tag, TAG_MP_SYNC_WORLD);
            }
            // For example, 12 becomes 11 on the first second boundary.
            int ticksLeft = tag.getInt(TAG_WORLD_SECONDS) - 1;
            tag.putInt(TAG_WORLD_SECONDS, ticksLeft);
        }

        // The caster's EP is read once per tick and shared by every target's fear amplifier.
        double userEp = TensuraEPCapability.getEP(entity);

        ListTag list = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        int aliveCount = 0;
        int unloadedCount = 0;
        for (int i = 0; i < list.size(); i++) {
            Entity e = resolveTrackedEntity(entity, list.getCompound(i));
            if (e == null) {
                unloadedCount++;
                continue;
            }
            if (!(e instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }
            aliveCount++;

            // Apply blindness and burden (every tick) — refresh short durations to avoid gaps
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 2, 1, false, true, true));
            // These effects pass true flags, so particles and icons show, unlike the hidden
            // effects of the domain.
            target.addEffect(new MobEffectInstance(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.BURDEN.get(),
                    2, 1, false, true, true));

            // Apply FEAR with amplifier calculated by EP ratio
            double targetEp = TensuraEPCapability.getEP(target);
            // For example, caster EP 1000 against target EP 400 gives floor(5 × 2.5) = 12; a
            // target with zero EP gets amplifier 0.
            int amp = targetEp > 0 ? (int) Math.floor(5.0 * (userEp / targetEp)) : 0;
            // A ratio of 30 would give 150, which is clamped to 127.
            amp = Math.min(amp, 127); // Cap at max effect level
            // Use short duration (2 ticks) so effects don't persist after removal
            target.addEffect(new MobEffectInstance(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.FEAR.get(),
                    2, amp, false, true, true));

            // Smoke particles
            if (entity.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY() + 1.0D, target.getZ(), 5, 0.2D, 0.2D, 0.2D, 0.01D);
            }
        }

        // Unloaded targets keep the world running; only an all-dead or empty loaded set ends it
        // early.
        if (aliveCount == 0 && unloadedCount == 0) {
            finishTemptationWorld(entity, instance, false);
            return;
        }
        if (secondElapsed && tag.getInt(TAG_WORLD_SECONDS) <= 0) {
            if (instance.isMastered(entity)) {
                // Damage comes before the domain starts, because startIllusionDomain removes the
                // world timer and the world is never finished through finishTemptationWorld.
                applyRealityExchangeDamage(entity, instance);
                startIllusionDomain(entity, instance);
            } else {
                finishTemptationWorld(entity, instance, true);
            }
        }
    }


    private boolean isAlreadySolicited(ManasSkillInstance instance, LivingEntity e) {
        // A linear scan of the solicited list, without migration; entries without a UUID never
        // match.
        ListTag list = instance.getOrCreateTag().getList(TAG_SOLICITED, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            if (entryTargets(list.getCompound(i), e)) {
                return true;
            }
        }
        return false;
    }

    // Mind control is possible unless Tensura denies it or the target has Spiritual Attack Nullification toggled.
    private static boolean canApplyMindControl(LivingEntity user, LivingEntity target, boolean charm) {
        // Both Tensura's charm rules and a toggled Spiritual Attack Nullification can block
        // control.
        return CharmSkill.canMindControl(target, user.level(), charm, false)
                && !SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
    }

    private static CompoundTag trackedEntry(LivingEntity target) {
        CompoundTag entry = new CompoundTag();
        // Every tracked entry starts with only the target UUID; callers add a token, TicksLeft or
        // StartHp as their list needs.
        entry.putUUID(ENTRY_TARGET_UUID, target.getUUID());
        return entry;
    }

    private static boolean entryTargets(CompoundTag entry, LivingEntity target) {
        // Entries lacking a UUID never match, which lets unsanitised lists be scanned without
        // failing.
        return entry.hasUUID(ENTRY_TARGET_UUID) && entry.getUUID(ENTRY_TARGET_UUID).equals(target.getUUID());
    }

    /**
     * Null-tolerant public lookup that scans the world list as stored, without running migration.
     */
    public static boolean isTrackedWorldTarget(CompoundTag tag, LivingEntity target) {
        if (tag == null || target == null) {
            return false;
        }
        ListTag entries = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            if (entryTargets(entries.getCompound(i), target)) {
                return true;
            }
        }
        return false;
    }

    public static boolean migrateLegacyTrackedTargets(LivingEntity owner, CompoundTag tag) {
        // Returns true if any list was rewritten or the obsolete HP key was removed; callers use
        // this to decide whether to mark the instance dirty.
        boolean changed = false;

        // Tracked lists keep UUID entries only; malformed legacy entries are dropped.
        changed |= sanitizeUuidEntryList(tag, TAG_CHARMED);
        changed |= sanitizeUuidEntryList(tag, TAG_DOMINATED);
        changed |= sanitizeUuidEntryList(tag, TAG_SOLICITED);
        changed |= sanitizeUuidEntryList(tag, TAG_WORLD_TARGETS);
        // The obsolete HP key is removed on every call that finds it.
        if (tag.contains(TAG_WORLD_HP)) {
            tag.remove(TAG_WORLD_HP);
            changed = true;
        }

        return changed;
    }

    /**
     * An absent key returns false. A compound list drops entries without a UUID and is rewritten
     * only if something was dropped. Any other tag stored under the key is replaced with an empty
     * list and reported as a change.
     */
    private static boolean sanitizeUuidEntryList(CompoundTag tag, String key) {
        Tag raw = tag.get(key);
        if (raw == null) {
            return false;
        }
        if (raw instanceof ListTag list
                && list.getElementType() == Tag.TAG_COMPOUND) {
            ListTag safe = new ListTag();
            boolean changed = false;
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (!entry.hasUUID(ENTRY_TARGET_UUID)) {
                    changed = true;
                    continue;
                }
                // Kept entries are copied into the new list.
                safe.add(entry.copy());
            }
            if (changed) {
                tag.put(key, safe);
            }
            return changed;
        }
        tag.put(key, new ListTag());
        return true;
    }

    /**
     * Searches every server level in iteration order and returns the first match, so a target that
     * changed dimension is still found; it falls back to the owner's own level only when there is
     * no server, and null means the entity is not loaded there.
     */
    private static Entity resolveTrackedEntity(LivingEntity owner, CompoundTag entry) {
        if (owner == null || !entry.hasUUID(ENTRY_TARGET_UUID)) {
            return null;
        }
        UUID targetId = entry.getUUID(ENTRY_TARGET_UUID);
        MinecraftServer server = owner.getServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                Entity target = level.getEntity(targetId);
                if (target != null) {
                    return target;
                }
            }
        }
        return owner.level() instanceof ServerLevel level ? level.getEntity(targetId) : null;
    }

    private static void markTempterControl(
            LivingEntity target,
            ServerPlayer owner,
            UUID token,
            int sourceMode,
            int durationTicks
    ) {
        // Any existing marker on the target is overwritten, so the newest application's token is
        // the only one that can release it.
        CompoundTag data = target.getPersistentData();
        data.putUUID(TAG_CONTROL_OWNER, owner.getUUID());
        data.putUUID(TAG_CONTROL_TOKEN, token);
        data.putInt(TAG_CONTROL_SOURCE, sourceMode);
        // Math.max keeps the deadline at least one tick ahead, even for a zero or negative
        // duration.
        data.putLong(TAG_CONTROL_UNTIL, target.level().getGameTime() + Math.max(1, durationTicks));
    }

    /**
     * Succeeds only when the stored owner and token both match. The marker is then cleared, the
     * effect is removed if Tempter owns it, the temporary owner is reset when no effect remains,
     * and the mob's non-target entry for this owner is dropped.
     */
    public static boolean releaseControlIfOwned(LivingEntity target, UUID ownerId, UUID token) {
        if (target == null || ownerId == null || token == null) {
            return false;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(TAG_CONTROL_OWNER) || !data.hasUUID(TAG_CONTROL_TOKEN)
                || !ownerId.equals(data.getUUID(TAG_CONTROL_OWNER))
                || !token.equals(data.getUUID(TAG_CONTROL_TOKEN))) {
            return false;
        }
        MobEffectInstance current = target.getEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get());
        TensuraMobEffectInstance sourceData =
                current == null ? null : (TensuraMobEffectInstance) current;
        // The effect counts as Tempter's only if its recorded source is this owner and its source
        // ability is a TempterSkill; a MIND_CONTROL applied by anyone else is left in place.
        boolean tempterEffect = sourceData != null
                && ownerId.equals(sourceData.tensura$getSource())
                && sourceData.tensura$hasAbility()
                && sourceData.tensura$getSourceAbility() != null
                && sourceData.tensura$getSourceAbility().getSkill() instanceof TempterSkill;
        // The marker is cleared before either branch, so a matched release always consumes it.
        clearControlMarker(data);
        if (tempterEffect) {
            target.removeEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get());
        } else if (current == null) {
            TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                if (ownerId.equals(cap.getTemporaryOwner())) {
                    cap.setTemporaryOwner(null);
                }
            });
        }
        TensuraEPCapability.sync(target);
        if (target instanceof Mob mob) {
            removeNonTarget(mob, ownerId);
        }
        // True means the owner and token matched and the marker was consumed, whatever happened to
        // the effect.
        return true;
    }

    /**
     * Releases the control when its deadline has passed or the MIND_CONTROL effect is gone. It
     * passes the marker's own owner and token, so the release always matches.
     */
    public static void cleanupExpiredControlMarker(LivingEntity target) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(TAG_CONTROL_OWNER) || !data.hasUUID(TAG_CONTROL_TOKEN)) {
            return;
        }
        long until = data.getLong(TAG_CONTROL_UNTIL);
        MobEffectInstance current = target.getEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get());
        if ((until > 0 && target.level().getGameTime() >= until) || current == null) {
            releaseControlIfOwned(target, data.getUUID(TAG_CONTROL_OWNER), data.getUUID(TAG_CONTROL_TOKEN));
        }
    }

    private static void clearControlMarker(CompoundTag data) {
        data.remove(TAG_CONTROL_OWNER);
        data.remove(TAG_CONTROL_TOKEN);
        data.remove(TAG_CONTROL_SOURCE);
        data.remove(TAG_CONTROL_UNTIL);
    }

    // Public helper: check if target is solicited by player
    public static boolean isSolicitedBy(LivingEntity target, Player player) {
        // For mobs: check non_targets
        if (target instanceof Mob mob) {
            // A mob counts as solicited by any player in its non-target list, and charm and
            // domination add to that list too.
            CompoundTag mobTag = mob.getPersistentData();
            ListTag nonTargets = mobTag.getList(TAG_NON_TARGETS, Tag.TAG_COMPOUND);
            for (int i = 0; i < nonTargets.size(); i++) {
                CompoundTag entry = nonTargets.getCompound(i);
                if (entry.hasUUID(ENTRY_TARGET_UUID) && entry.getUUID(ENTRY_TARGET_UUID).equals(player.getUUID())) {
                    return true;
                }
            }
        } else if (target instanceof Player) {
            // For players: check Tempter data directly
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            // For a player target, the solicitor's own Tempter instances are scanned, not the
            // target's.
            if (storage == null) return false;

            for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                if (!(inst.getSkill() instanceof TempterSkill)) continue;
                ListTag solList = inst.getOrCreateTag().getList(TAG_SOLICITED, Tag.TAG_COMPOUND);
                for (int i = 0; i < solList.size(); i++) {
                    CompoundTag entry = solList.getCompound(i);
                    // An entry counts only while its TicksLeft is still positive.
                    if (entryTargets(entry, target) && entry.getInt(ENTRY_TICKS_LEFT) > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Add AI goal to prevent solicited mobs from attacking
    private void addSolicitationAIGoal(Mob mob) {
        // Check if already added
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            // Both selectors are checked, so repeated casts never stack a second goal on the same
            // mob.
            if (wrapped.getGoal() instanceof SolicitationAIGoal) {
                return;
            }
        }

        // Also check target selector
        for (WrappedGoal wrapped : mob.targetSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof SolicitationAIGoal) {
                return;
            }
        }

        // Add as high priority goal in target selector
        mob.targetSelector.addGoal(0, new SolicitationAIGoal(mob));
    }

    // Temptation World relaxed requirements: 2 out of 3
    private boolean meetsTemptationWorldRequirements(LivingEntity target, Player player, ManasSkillInstance instance) {
        // Two of three conditions are enough; e.g. a mastered user with base EP 10000 facing a
        // 1500-EP mob at 30% health passes on EP, fails on health, and passes on skill count if
        // the user has at least one ultimate skill.
        int requirementsMet = 0;

        // 1. EP threshold (mastered: 20% of player EP, normal: 10%)
        double userEP = TensuraPlayerCapability.getBaseEP(player);
        double targetEP = TensuraEPCapability.getEP(target);
        // 20% of base EP when mastered and 10% otherwise, compared inclusively below.
        double epThreshold = instance.isMastered(player) ? userEP * 0.2 : userEP * 0.1;
        if (targetEP <= epThreshold) {
            requirementsMet++;
        }

        // 2. Health percentage (<= 20%)
        float healthPct = target.getHealth() / target.getMaxHealth();
        // Inclusive, e.g. 4 of 20 health is exactly 0.2 and passes.
        if (healthPct <= 0.2f) {
            requirementsMet++;
        }

        // 3. Ultimate skill count (target < player), excluding unique skills
        int userUltimateSkills = countUltimateSkills(player);
        int targetUltimateSkills = countUltimateSkills(target);
        // Strictly fewer; non-player targets count 0, so any user with an ultimate skill meets
        // this against mobs.
        if (targetUltimateSkills < userUltimateSkills) {
            requirementsMet++;
        }

        return requirementsMet >= 2;
    }

    private int countUltimateSkills(LivingEntity entity) {
        // Non-players always return 0; for players, only learned instances whose skill is a Skill
        // typed ULTIMATE are counted.
        if (!(entity instanceof Player player)) return 0;
        int count = 0;
        SkillStorage skillStorage = SkillAPI.getSkillsFrom(player);
        if (skillStorage != null) {
            for (ManasSkillInstance instance : skillStorage.getLearnedSkills()) {
                if (instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Runs once per second. The decrement happens first, so a stored 600 survives 599 passes and
     * is dropped on the 600th; unloaded targets keep counting down, while dead ones are dropped at
     * once.
     */
    private void cleanupExpiredDomination(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(entity, tag);
        ListTag domList = tag.getList(TAG_DOMINATED, Tag.TAG_COMPOUND);
        if (domList.isEmpty()) return;

        ListTag newDomList = new ListTag();
        boolean hasChanges = false;

        for (int i = 0; i < domList.size(); i++) {
            CompoundTag entry = domList.getCompound(i);
            int ticksLeft = entry.getInt(ENTRY_TICKS_LEFT) - 1;
            Entity targetEntity = resolveTrackedEntity(entity, entry);
            // The keep condition is also true when the entity is unloaded (null), so such entries
            // survive until their count runs out.
            if (ticksLeft > 0 && (!(targetEntity instanceof LivingEntity target) || target.isAlive())) {
                // Add non-target for mobs
                if (targetEntity instanceof Mob mob) {
                    // Re-adding every second restores the non-target entry if something removed
                    // it; addNonTarget skips duplicates.
                    addNonTarget(mob, entity.getUUID());
                }
                entry.putInt(ENTRY_TICKS_LEFT, ticksLeft);
                newDomList.add(entry);
                // Kept entries also set the flag, so the list is rewritten and the instance marked
                // dirty on every pass while it has entries.
                hasChanges = true;
            } else {
                // Release needs both a loaded target and a stored token; an entry that expires
                // while its target is unloaded is dropped without this release.
                if (targetEntity instanceof LivingEntity target && entry.hasUUID(ENTRY_CONTROL_TOKEN)) {
                    releaseControlIfOwned(target, entity.getUUID(), entry.getUUID(ENTRY_CONTROL_TOKEN));
                }
                if (targetEntity instanceof ServerPlayer sp) {
                    sendStatusToTarget(sp, TempterTargetStatusPacket.Status.DOMINATION, false, 0);
                }
                // Remove non-target entry for mobs
                if (targetEntity instanceof Mob mob) {
                    removeNonTarget(mob, entity.getUUID());
                }
                hasChanges = true;
            }
        }

        if (hasChanges) {
            tag.put(TAG_DOMINATED, newDomList);
            instance.markDirty();
        }
    }

    /**
     * Same countdown as domination, in seconds, but there is no token or effect to release; expiry
     * only drops the non-target entry and sends an inactive status to player targets.
     */
    private void cleanupExpiredSolicitation(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(entity, tag);
        ListTag solList = tag.getList(TAG_SOLICITED, Tag.TAG_COMPOUND);
        if (solList.isEmpty()) return;

        ListTag newSolList = new ListTag();
        boolean hasChanges = false;

        for (int i = 0; i < solList.size(); i++) {
            CompoundTag entry = solList.getCompound(i);
            int ticksLeft = entry.getInt(ENTRY_TICKS_LEFT) - 1;
            Entity targetEntity = resolveTrackedEntity(entity, entry);
            if (ticksLeft > 0 && (!(targetEntity instanceof LivingEntity target) || target.isAlive())) {
                // Add non-target for mobs
                if (targetEntity instanceof Mob mob) {
                    addNonTarget(mob, entity.getUUID());
                }
                entry.putInt(ENTRY_TICKS_LEFT, ticksLeft);
                newSolList.add(entry);
                hasChanges = true;
            } else {
                // Remove non-target entry for mobs
                if (targetEntity instanceof Mob mob) {
                    removeNonTarget(mob, entity.getUUID());
                }
                if (targetEntity instanceof ServerPlayer sp) {
                    sendStatusToTarget(sp, TempterTargetStatusPacket.Status.SOLICITATION, false, 0);
                }
                hasChanges = true;
            }
        }

        if (hasChanges) {
            tag.put(TAG_SOLICITED, newSolList);
            instance.markDirty();
        }
    }

    /**
     * Runs every tick, because charm entries count ticks. A player target's MIND_CONTROL is topped
     * up so that it lasts exactly as long as the entry, and expiry releases the control marker the
     * same way domination does.
     */
    private void cleanupExpiredCharm(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(entity, tag);
        ListTag charmed = tag.getList(TAG_CHARMED, Tag.TAG_COMPOUND);
        if (charmed.isEmpty()) return;

        ListTag newList = new ListTag();
        boolean changed = false;

        for (int i = 0; i < charmed.size(); i++) {
            CompoundTag entry = charmed.getCompound(i);
            int ticksLeft = entry.getInt(ENTRY_TICKS_LEFT) - 1;
            Entity targetEntity = resolveTrackedEntity(entity, entry);

            if (ticksLeft > 0 && (!(targetEntity instanceof LivingEntity target) || target.isAlive())) {
                // Reapply MIND_CONTROL when it is missing or about to lapse (threshold capped at 3s)
                if (targetEntity instanceof ServerPlayer sp) {
                    MobEffectInstance cur = sp.getEffect(com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get());
                    // The threshold is the smaller of 60 ticks and the remaining ticks, e.g. with
                    // 40 ticks left an effect at 30 is re-applied, and one at 45 is left alone.
                    int minDuration = Math.min(60, ticksLeft);
                    if (cur == null || cur.getDuration() < minDuration) {
                        // The re-applied duration is the entry's remaining ticks, so the effect
                        // and the entry end together.
                        TroverhaulSkillHelper.addSkillEffect(sp, entity, instance, MODE_CHARM,
                                com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.MIND_CONTROL.get(),
                                ticksLeft, 1, false, false, false);
                    }
                }
                // Add non-target for mobs
                if (targetEntity instanceof Mob mob) {
                    addNonTarget(mob, entity.getUUID());
                }
                entry.putInt(ENTRY_TICKS_LEFT, ticksLeft);
                newList.add(entry);
                changed = true;
            } else {
                // Only a loaded target with a stored token is released, and only if its marker
                // still carries that token.
                if (targetEntity instanceof LivingEntity living && entry.hasUUID(ENTRY_CONTROL_TOKEN)) {
                    releaseControlIfOwned(living, entity.getUUID(), entry.getUUID(ENTRY_CONTROL_TOKEN));
                }
                // Remove non-target entry for mobs
                if (targetEntity instanceof Mob mob) {
                    removeNonTarget(mob, entity.getUUID());
                }
                if (targetEntity instanceof ServerPlayer sp) {
                    sendStatusToTarget(sp, TempterTargetStatusPacket.Status.CHARM, false, 0);
                }
                changed = true;
            }
        }

        if (changed) {
            tag.put(TAG_CHARMED, newList);
            instance.markDirty();
        }
    }

    // Non-target management for mobs — de-dup by UUID so the refresh path in
    // cleanupExpired* cannot grow the list unboundedly.
    private static void addNonTarget(Mob mob, UUID playerId) {
        // getList returns a detached empty list when the key is missing, which is why the list is
        // put back after the append.
        CompoundTag mobTag = mob.getPersistentData();
        ListTag nonTargets = mobTag.getList(TAG_NON_TARGETS, Tag.TAG_COMPOUND);
        for (int i = 0; i < nonTargets.size(); i++) {
            CompoundTag entry = nonTargets.getCompound(i);
            // One entry per player UUID, so the per-second refresh in the cleanups never grows the
            // list.
            if (entry.hasUUID(ENTRY_TARGET_UUID) && entry.getUUID(ENTRY_TARGET_UUID).equals(playerId)) {
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putUUID(ENTRY_TARGET_UUID, playerId);
        nonTargets.add(entry);
        mobTag.put(TAG_NON_TARGETS, nonTargets);
    }

    private static void removeNonTarget(Mob mob, UUID playerId) {
        CompoundTag mobTag = mob.getPersistentData();
        // Nothing is written when the list is empty.
        ListTag nonTargets = mobTag.getList(TAG_NON_TARGETS, Tag.TAG_COMPOUND);
        if (nonTargets.isEmpty()) return;

        ListTag newList = new ListTag();
        for (int i = 0; i < nonTargets.size(); i++) {
            CompoundTag entry = nonTargets.getCompound(i);
            // Every entry for this UUID is dropped, and all other entries are copied into a fresh
            // list that replaces the old one.
            if (entry.hasUUID(ENTRY_TARGET_UUID) && entry.getUUID(ENTRY_TARGET_UUID).equals(playerId)) {
                continue;
            }
            newList.add(entry.copy());
        }
        mobTag.put(TAG_NON_TARGETS, newList);
    }

    private static void maybeSyncMP(ServerPlayer player, CompoundTag tag, String key) {
        // Called once per second, so the capability is synced every ten seconds, e.g. the counter
        // goes from 9 to 10, resets to 0 and syncs.
        int counter = tag.getInt(key) + 1;
        if (counter >= 10) {
            tag.putInt(key, 0);
            TensuraPlayerCapability.sync(player);
        } else {
            tag.putInt(key, counter);
        }
    }


    /**
     * Requires mastery and an active world or domain. It filters the living tracked targets,
     * charges 500000 MP once, then binds, debuffs, drains and damages each target, and finally
     * ends whichever of domain or world is running.
     */
    private void executeMentalCollapse(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;

        if (!instance.isMastered(player)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.mental_collapse.mastery_required")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(player, tag);

        // Get targets from Temptation World
        List<LivingEntity> targets = new ArrayList<>();
        // The list is read before the activity check, which is harmless because nothing uses it
        // unless the check passes.
        ListTag worldTargets = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);

        // Must be in a domain/world to use Mental Collapse
        if (!tag.contains(TAG_WORLD_SECONDS) && !tag.contains(TAG_DOMAIN_SECONDS)) {
            // The world or domain timer must be present, not merely a non-empty target list.
            player.sendSystemMessage(Component.translatable("troverhaul.skill.tempter.mental_collapse.requires_world")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Unloaded and dead targets are skipped here, unlike the world and domain ticks, which
        // count unloaded targets as active.
        for (int i = 0; i < worldTargets.size(); i++) {
            Entity e = resolveTrackedEntity(player, worldTargets.getCompound(i));
            if (e instanceof LivingEntity target && target.isAlive()) {
                targets.add(target);
            }
        }

        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.literal("No valid targets for Mental Collapse."));
            return;
        }

        // Filter out bosses, allies, protected Tsukuyomi parallel existences, and subordinates
        List<LivingEntity> validTargets = new ArrayList<>();
        for (LivingEntity target : targets) {
            if (isBoss(target)) continue;
            if (target.isAlliedTo(player)) continue;
            if (TsukuyomiSkill.isProtectedParallelExistence(target, player)) continue;
            // A subordinate link in either direction excludes the target.
            if (SubordinateHelper.isSubordinate(player, target) || SubordinateHelper.isSubordinate(target, player)) continue;
            validTargets.add(target);
        }

        if (validTargets.isEmpty()) {
            player.sendSystemMessage(Component.literal("Mental Collapse found no valid targets.").withStyle(ChatFormatting.RED));
            return;
        }

        // The MP check comes only after at least one valid target is known.
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_MENTAL_COLLAPSE)) {
            return;
        }

        int affectedCount = 0;
        for (LivingEntity target : validTargets) {
            // 120 seconds of binding, 2400 ticks; burden and blindness last 240 ticks.
            bindBrokenWill(target, player, 120, "Mental Collapse");
            applyStatus(target, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.BURDEN.get(), 240, 2);
            applyStatus(target, MobEffects.BLINDNESS, 240, 1);

            if (target instanceof Player targetPlayer) {
                // Players lose 30% of their current EP from their magicules, clamped at zero, e.g.
                // current EP 10000 removes 3000.
                double drainAmount = TensuraPlayerCapability.getCurrentEP(targetPlayer) * 0.3;
                TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(cap -> {
                    cap.setMagicule(Math.max(0, cap.getMagicule() - drainAmount));
                    TensuraPlayerCapability.sync(targetPlayer);
                });
            } else {
                // Other entities lose 30% of their EP from their current EP, clamped at zero.
                double drainAmount = TensuraEPCapability.getEP(target) * 0.3;
                TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                    cap.setCurrentEP(target, Math.max(0, cap.getCurrentEP() - drainAmount));
                    TensuraEPCapability.sync(target);
                });
            }

            // Fragility lasts 400 ticks at amplifier 1.
            applyStatus(target, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.FRAGILITY.get(), 400, 1);

            // 直接精神伤害：基于最大生命值的 200%
            float dmg = target.getMaxHealth() * 2.0f;
            // The damage is twice the maximum health, e.g. 40 for a 20-health target, dealt once
            // through the normal hurt path and again through directSpiritualHurt with the same
            // source and amount.
            DamageSource source = TensuraDamageSources.soulScatter(player);
            target.hurt(source, dmg);
            DamageSourceHelper.directSpiritualHurt(target, player, source, dmg);
            affectedCount++;
        }

        player.sendSystemMessage(Component.literal("Mental Collapse affected " + affectedCount + " targets.")
                .withStyle(ChatFormatting.DARK_RED));
        TroverhaulSkillMath.addMastery(instance, player, 20);
        // Mastery grows by 20 and the cooldown is set to 300.
        instance.setCoolDown(300, MODE_MENTAL_COLLAPSE);
        instance.markDirty();

        // End domain or world if active
        if (instance.getOrCreateTag().contains(TAG_DOMAIN_SECONDS)) {
            // The domain is checked first; either finish runs without despair or damage, which
            // also clears the shared target list.
            finishIllusionDomain(player, instance, false);
        } else if (instance.getOrCreateTag().contains(TAG_WORLD_SECONDS)) {
            finishTemptationWorld(player, instance, false);
        }
    }


    /**
     * Acts as a toggle: pressing while the world or domain runs ends it without damage or despair
     * and returns before any target search or MP check.
     */
    private void executeTemptationWorld(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_WORLD_SECONDS) || tag.contains(TAG_DOMAIN_SECONDS)) {
            if (tag.contains(TAG_DOMAIN_SECONDS)) {
                finishIllusionDomain(entity, instance, false);
            } else {
                finishTemptationWorld(entity, instance, false);
            }
            return;
        }

        List<LivingEntity> targets = new ArrayList<>();
        // Mastered users gather every qualifying entity in the box inflated by 10 blocks, bosses
        // included; unmastered users take only a non-boss crosshair target.
        if (instance.isMastered(player)) {
            boolean allowBosses = true;
            player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(10.0D), e ->
                            e.isAlive() && e != player && !e.isAlliedTo(player)
                                    // Protection: Tsukuyomi parallel existences
                                    && !TsukuyomiSkill.isProtectedParallelExistence(e, player)
                                    && (allowBosses || !isBoss(e)))
                    .forEach(targets::add);
        } else {
            LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 10.0D, false);
            if (target != null && target.isAlive() && target != player && !target.isAlliedTo(player)
                    // Protection: Tsukuyomi parallel existences
                    && !TsukuyomiSkill.isProtectedParallelExistence(target, player)
                    && !isBoss(target)) {
                targets.add(target);
            }
        }

        // Temptation World relaxed requirements (2 out of 3)
        List<LivingEntity> validTargets = new ArrayList<>();
        // Each candidate must meet two of the three relaxed conditions; the rest are dropped
        // without a message.
        for (LivingEntity target : targets) {
            if (meetsTemptationWorldRequirements(target, player, instance)) {
                validTargets.add(target);
            }
        }

        if (validTargets.isEmpty()) {
            player.sendSystemMessage(Component.literal("No valid targets meet the requirements for Temptation World."));
            return;
        }

        // Magicule cost check after target filtering
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_TEMPTATION_WORLD)) {
            return;
        }
        // The 5000 MP opening cost has been charged by this point, and only the filtered targets
        // are kept.
        targets = validTargets;

        // A fresh list replaces any earlier target list.
        ListTag list = new ListTag();
        for (LivingEntity t : targets) {
            CompoundTag entry = trackedEntry(t);
            // The starting health is saved per entry for applyRealityExchangeDamage.
            entry.putFloat(ENTRY_START_HP, t.getHealth());
            list.add(entry);
            // Covers the world plus a possible 8-second illusion domain
            bindBrokenWill(t, player, worldDurationSeconds() + 8, "Temptation World");
            // Send HUD packet to each target
            if (t instanceof ServerPlayer sp) {
                // Each player target's HUD starts with the 12-second world duration.
                ModNetwork.sendTo(new StartTemptationWorldPacket(worldDurationSeconds()), sp);
            }
        }

        // Also send to caster
        ModNetwork.sendTo(new StartTemptationWorldPacket(worldDurationSeconds()), player);

        tag.put(TAG_WORLD_TARGETS, list);
        // The obsolete HP key is dropped so only per-entry StartHp remains.
        tag.remove(TAG_WORLD_HP);
        // The presence of this key is what makes canTick, onTick and getMagiculeCost treat the
        // world as active.
        tag.putInt(TAG_WORLD_SECONDS, worldDurationSeconds());
        long now = entity.level().getGameTime();
        tag.putLong(TAG_WORLD_START_TIME, now);
        // The cleanup stamp starts at the same game time as the world itself.
        tag.putLong(TAG_LAST_CLEANUP, now);
        instance.markDirty();

        player.playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.0F, 0.8F);
        player.sendSystemMessage(Component.translatable("troverhaul.hud.temptation_world", worldDurationSeconds())
                .withStyle(ChatFormatting.DARK_PURPLE));
    }



    /**
     * The guard makes this a no-op when the world timer is absent, including after
     * startIllusionDomain has removed it. Stop packets go out, then optional damage, then key
     * removal, 1 mastery and the cooldown.
     */
    public static void finishTemptationWorld(LivingEntity user, ManasSkillInstance instance, boolean applyDamage) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_WORLD_SECONDS)) return;
        migrateLegacyTrackedTargets(user, tag);
        // Send HUD stop packet to all targets
        ListTag ids = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        // Stop packets go out while the target list still exists, because it is removed below.
        for (int i = 0; i < ids.size(); i++) {
            Entity e = resolveTrackedEntity(user, ids.getCompound(i));
            if (e instanceof ServerPlayer sp) {
                ModNetwork.sendTo(new StopTemptationWorldPacket(), sp);
            }
        }
        // Also send to caster if player
        if (user instanceof ServerPlayer sp) {
            ModNetwork.sendTo(new StopTemptationWorldPacket(), sp);
        }

        if (applyDamage) {
            // This must run before the target list is removed, since the damage reads the list's
            // StartHp entries.
            applyRealityExchangeDamage(user, instance);
        }
        tag.remove(TAG_WORLD_TARGETS);
        tag.remove(TAG_WORLD_SECONDS);
        tag.remove(TAG_WORLD_HP);
        tag.remove(TAG_WORLD_START_TIME);
        tag.remove(TAG_LAST_CLEANUP);
        tag.remove(TAG_MP_SYNC_WORLD);
        tag.remove(TAG_MENTAL_COLLAPSE_READY);
        tag.remove(TAG_MENTAL_COLLAPSE_WARNED);
        // Grant xp on every finish
        TroverhaulSkillMath.addMastery(instance, user, 1);
        // 15 on both paths, or 7 for a mastered user after integer halving.
        int baseCd = applyDamage ? DESPAIR_EXIT_COOLDOWN : DESPAIR_EXIT_COOLDOWN;
        int cd = instance.isMastered(user) ? baseCd / 2 : baseCd;
        instance.setCoolDown(cd, MODE_TEMPTATION_WORLD);
        instance.markDirty();
        user.sendSystemMessage(Component.translatable("troverhaul.temptation_world.end").withStyle(ChatFormatting.GRAY));
        if (user instanceof ServerPlayer sp) {
            TensuraPlayerCapability.sync(sp);
        }
    }

    private static int worldDurationSeconds() {
        // 12 seconds; it also sets the broken-will span at world start, 12 + 8 = 20 seconds.
        return 12;
    }

    /**
     * Deals each living target damage equal to the health it lost since the world began, e.g.
     * started at 20, now 12, so 8 more damage, then applies 200 ticks of fear at amplifier 1
     * whether or not health was lost.
     */
    private static void applyRealityExchangeDamage(LivingEntity user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateLegacyTrackedTargets(user, tag);
        ListTag ids = tag.getList(TAG_WORLD_TARGETS, Tag.TAG_COMPOUND);
        for (int i = 0; i < ids.size(); i++) {
            CompoundTag entry = ids.getCompound(i);
            Entity e = resolveTrackedEntity(user, entry);
            if (!(e instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }
            // An entry without StartHp falls back to current health, giving a loss of zero.
            float startHp = entry.contains(ENTRY_START_HP, Tag.TAG_FLOAT) ? entry.getFloat(ENTRY_START_HP) : target.getHealth();
            float lostHp = startHp - target.getHealth();
            // A target that healed above its starting health takes no damage, because the loss is
            // not positive.
            if (lostHp > 0) {
                target.hurt(TensuraDamageSources.soulScatter(user), lostHp);
            }
            applyStatus(target, com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects.FEAR.get(), 200, 1);
        }
    }

    private static int domainMpDrainPerSecond() {
        // 4 × 2 = 8; Math.max keeps the divisor at least 1.
        int duration = Math.max(1, DOMAIN_CLEANUP_INTERVAL * 2);
        int initialCost = 350;
        // ceil(350 / 8 × 1.5) = ceil(65.625) = 66 magicules per second.
        return (int) Math.ceil((double) initialCost / duration * 1.5);
    }

    private boolean isBoss(LivingEntity entity) {
        // A target counts as a boss through a persistent IsBoss flag, a "boss" entity tag, or
        // being a Wither or Ender Dragon.
        return entity.getPersistentData().getBoolean("IsBoss") ||
                entity.getTags().contains("boss") ||
                entity instanceof WitherBoss ||
                entity instanceof EnderDragon;
    }

    // 学习时自动赋予 Spiritual Attack Resistance
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        // Runs for any non-negative mastery, but never for temporary skill instances.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            ManasSkill resistance = ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get();
            ManasSkillInstance granted = resistance.createDefaultInstance();
            // Mark to prevent MP cost charge
            granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // The granted instance carries NoMagiculeCost and is toggled on before being learned.
            granted.setToggled(true);
            // The -1 and null arguments are passed through to Tensura's learn call as shown.
            SkillHelper.learnSkill(living, granted, -1, null);

            // 仅在已存在且可切换时打开
            SkillStorage storage = SkillAPI.getSkillsFrom(living);
            // A second pass toggles on an existing resistance that is toggleable but off, calls
            // onToggleOn and marks the storage dirty, which covers a resistance learned earlier
            // and switched off.
            if (storage != null) {
                storage.getSkill(resistance).ifPresent(resistanceInstance -> {
                    if (resistanceInstance.canBeToggled(living) && !resistanceInstance.isToggled()) {
                        resistanceInstance.setToggled(true);
                        resistanceInstance.onToggleOn(living);
                        storage.markDirty();
                    }
                });
            }
        }
    }

}
