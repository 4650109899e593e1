/*
 * Implements an ultimate skill with eight modes, and onPressed picks the action by mode number: a
 * decree that buffs the caster and sends hostile copies at nearby enemies, summoning from stored
 * entity records, a creation list screen, switchable law sets, dismissing or recalling creations,
 * trapping and releasing targets through the mirror world, mirror world travel, and absorption.
 * State for each instance lives in the skill instance's NBT tag: the stored entity records, the
 * selected record, the absorption focus, the selected law set and the domain flag. Most actions
 * check their target or precondition first, then spend magicules, then act, grant mastery and set
 * that mode's cooldown. Static entry points let network handlers edit records, and tickRoyalDomain
 * charges upkeep and renews laws on each call. tryConverge copies Portfolio's slots into a fresh
 * instance before learning, and onLearnSkill then forgets the four source skills.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorAbsorption;
import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorBlueprints;
import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorConvergenceProgress;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillEvents;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.config.MirrorConvergenceConfig;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenParanoiaCreationsPacket;
import com.github.syrabex.troverhaul.network.OpenRexPortfolioScreenPacket;
import com.github.syrabex.troverhaul.registry.ModEffects;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class RexSkill extends Skill {
    /**
     * Mode indices run 0 to 7, matching the eight values that getModes reports and nextMode cycles
     * through. getModeId, getModeName, getMagiculeCost and onPressed all switch on these
     * constants, and any value they do not list falls to the decree branch.
     */
    private static final int MODE_DECREE = 0;
    private static final int MODE_PORTFOLIO = 1;
    private static final int MODE_COMMAND = 2;
    private static final int MODE_LAW = 3;
    private static final int MODE_DISMISS = 4;
    private static final int MODE_RELEASE = 5;
    private static final int MODE_MIRROR_TRAVEL = 6;
    private static final int MODE_ABSORPTION = 7;

    /**
     * Compound holding a single record. royalRecordAt reads it only for slot 0, and only when the
     * record list has no entry at that index.
     */
    private static final String TAG_ROYAL_RECORD = "Rex.RoyalRecord";
    /**
     * Keys inside each record compound. recordRoyalForm and importPortfolioRecords write them, and
     * royalRecordSlots and createRoyalRecordCopy read them. A record without an EntityType string
     * is treated as an empty slot.
     */
    private static final String TAG_ENTITY_TYPE = "EntityType";
    private static final String TAG_ENTITY_NAME = "EntityName";
    private static final String TAG_ENTITY_DATA = "EntityData";
    private static final String TAG_ENTITY_EP = "EntityEP";
    private static final String TAG_SELECTED_RECORD = "Rex.SelectedRecord";
    /**
     * ListTag of record compounds indexed by slot. setRoyalRecord pads the list with empty
     * compounds, so positions never shift when a single slot is written or cleared.
     */
    private static final String TAG_ROYAL_RECORDS = "Rex.RoyalRecords";
    private static final String TAG_ABSORPTION_FOCUS = "Rex.AbsorptionFocus";
    private static final String TAG_SELECTED_LAW_SET = "Rex.SelectedLawSet";
    /**
     * Boolean that royalLaws flips and tickRoyalDomain checks on each call. A missing tag reads as
     * false, so the domain starts off.
     */
    private static final String TAG_ROYAL_DOMAIN_ACTIVE = "Rex.RoyalDomainActive";
    /**
     * Upkeep that tickRoyalDomain spends on each call while the domain is on. Mastery halves it to
     * 1250.
     */
    private static final double ROYAL_DOMAIN_COST_PER_SECOND = 2500.0D;

    /**
     * Each set holds law ids that refreshRoyalDomain passes to AmaltheaSkill.forceLaw in array
     * order, capped at four laws, or six when mastered. Prison Warden has five laws, so it applies
     * burden, sealing, collapse and shattering when unmastered and adds execution once mastered.
     * Indices into this array are wrapped with floorMod, so any stored integer maps to one of the
     * four sets.
     */
    private static final RoyalLawSet[] ROYAL_LAW_SETS = new RoyalLawSet[] {
            new RoyalLawSet("dominion", "Dominion Crown", "sovereignty", "dominion", "tyranny", "reflection", "recovery", "execution"),
            new RoyalLawSet("warden", "Prison Warden", "burden", "sealing", "collapse", "shattering", "execution"),
            new RoyalLawSet("mirror_guard", "Mirror Guard", "reflection", "refraction", "stillness", "devotion", "recovery", "glass_throne"),
            new RoyalLawSet("royal_army", "Royal Army", "sovereignty", "tyranny", "multiplication", "devotion", "dominion", "echo")
    };

    public RexSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/rex.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The wrap-around of the mode index is left to TroverhaulSkillMath.cycleMode, with
        // getModes as the count, so adding a mode only requires changing getModes and the
        // switches.
        return TroverhaulSkillMath.cycleMode(mode, this.getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 5 reports the id "trap" because a plain press traps and a shift press releases. Any
        // index outside 1 to 7 reports "decree".
        return switch (mode) {
            case MODE_PORTFOLIO -> "portfolio";
            case MODE_COMMAND -> "command";
            case MODE_LAW -> "law";
            case MODE_DISMISS -> "dismiss";
            case MODE_RELEASE -> "trap";
            case MODE_MIRROR_TRAVEL -> "mirror_travel";
            case MODE_ABSORPTION -> "absorption";
            default -> "decree";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_PORTFOLIO -> Component.translatable("troverhaul.skill.rex.mode.portfolio");
            case MODE_COMMAND -> Component.translatable("troverhaul.skill.rex.mode.command");
            case MODE_LAW -> Component.translatable("troverhaul.skill.rex.mode.law");
            case MODE_DISMISS -> Component.translatable("troverhaul.skill.rex.mode.dismiss");
            case MODE_RELEASE -> Component.translatable("troverhaul.skill.rex.mode.trap");
            // Mirror travel uses a translation key shared outside rex, while every other mode uses
            // a rex-specific key.
            case MODE_MIRROR_TRAVEL -> Component.translatable("troverhaul.skill.mode.mirror_travel");
            case MODE_ABSORPTION -> Component.translatable("troverhaul.skill.rex.mode.absorption");
            default -> Component.translatable("troverhaul.skill.rex.mode.decree");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.rex");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.rex.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_750_000.0D;
    }

    public double getObtainingEpCost() {
        // The same config value is the EP threshold that hasRexRequirements compares against.
        return ConfigRegistry.getConfig(MirrorConvergenceConfig.class).rexRequiredEp;
    }

    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Checks the EP value being acquired with (newEP) rather than the player's current EP.
        return hasRexRequirements(entity, newEP);
    }

    public static boolean hasRexRequirements(Player entity) {
        // Public check against the player's current EP, read through the capability.
        return hasRexRequirements(entity, TensuraEPCapability.getEP(entity));
    }

    /**
     * Returns false when the player has no skill storage or the EP is below the configured
     * threshold. Otherwise it needs permanent mastery of Megalomania or Amalthea, plus both
     * Paranoia and Portfolio. For example, mastered Amalthea, Paranoia and Portfolio pass without
     * Megalomania, while mastered Megalomania and Amalthea without Paranoia fail.
     */
    private static boolean hasRexRequirements(Player entity, double ep) {
        SkillStorage skillStorage = SkillAPI.getSkillsFrom(entity);
        if (skillStorage == null || ep < ConfigRegistry.getConfig(MirrorConvergenceConfig.class).rexRequiredEp) return false;
        boolean sovereignLine = MirrorConvergenceProgress.isPermanentMastered(entity, skillStorage, SkillRegistry.MEGALOMANIA.get())
                || MirrorConvergenceProgress.isPermanentMastered(entity, skillStorage, SkillRegistry.AMALTHEA.get());
        return sovereignLine
                && MirrorConvergenceProgress.isPermanentMastered(entity, skillStorage, SkillRegistry.PARANOIA.get())
                && MirrorConvergenceProgress.isPermanentMastered(entity, skillStorage, SkillRegistry.PORTFOLIO.get());
    }

    /**
     * Returns false without changes if there is no storage, Rex is already known, or the
     * requirements fail. Portfolio must also be present because its slots are copied into the new
     * instance. The import happens before learnSkill because onLearnSkill forgets Portfolio
     * afterward, so the records would be gone later. The result is whatever SkillHelper.learnSkill
     * reports.
     */
    public static boolean tryConverge(ServerPlayer player) {
        SkillStorage skillStorage = SkillAPI.getSkillsFrom(player);
        if (skillStorage == null || skillStorage.getSkill(SkillRegistry.REX.get()).isPresent() || !hasRexRequirements(player)) {
            return false;
        }
        ManasSkillInstance portfolio = skillStorage.getSkill(SkillRegistry.PORTFOLIO.get()).orElse(null);
        if (portfolio == null) return false;
        RexSkill rex = SkillRegistry.REX.get();
        ManasSkillInstance result = rex.createDefaultInstance();
        importPortfolioRecords(portfolio, result);
        return SkillHelper.learnSkill(player, result);
    }

    public int getMaxMastery() {
        return 5000;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary grants and instances with negative mastery return here, so they keep the
        // source skills and do not trigger the creation and law cleanup.
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0D) return;
        if (entity instanceof ServerPlayer player) {
            // For server players, discards that player's mirror creations in all loaded levels and
            // clears Amalthea laws before the source skills are forgotten.
            dismissOwnedMirrorCreations(player);
            AmaltheaSkill.clearLaws(player);
        }

        SkillStorage skillStorage = SkillAPI.getSkillsFrom(entity);
        if (skillStorage != null) {
            // Each of the four source skills is forgotten only if present, so a player who
            // converged through Megalomania without Amalthea simply has nothing removed for the
            // missing one.
            skillStorage.getSkill(SkillRegistry.PARANOIA.get()).ifPresent(skillStorage::forgetSkill);
            skillStorage.getSkill(SkillRegistry.PORTFOLIO.get()).ifPresent(skillStorage::forgetSkill);
            skillStorage.getSkill(SkillRegistry.MEGALOMANIA.get()).ifPresent(skillStorage::forgetSkill);
            skillStorage.getSkill(SkillRegistry.AMALTHEA.get()).ifPresent(skillStorage::forgetSkill);
        }
    }

    /**
     * Maps each Portfolio slot to a record at the same index. A slot without an entity type string
     * still adds an empty compound, so indices line up and the selected slot keeps pointing at the
     * same creature. Entity data is deep-copied with copy(), so the new instance shares no NBT
     * objects with Portfolio.
     */
    private static void importPortfolioRecords(ManasSkillInstance portfolio, ManasSkillInstance rex) {
        net.minecraft.nbt.CompoundTag source = portfolio.getOrCreateTag();
        net.minecraft.nbt.ListTag sourceSlots = source.getList("Portfolio.Slots", Tag.TAG_COMPOUND);
        net.minecraft.nbt.ListTag records = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < sourceSlots.size(); i++) {
            net.minecraft.nbt.CompoundTag slot = sourceSlots.getCompound(i);
            net.minecraft.nbt.CompoundTag record = new net.minecraft.nbt.CompoundTag();
            if (slot.contains("Portfolio.EntityType", net.minecraft.nbt.Tag.TAG_STRING)) {
                record.putString(TAG_ENTITY_TYPE, slot.getString("Portfolio.EntityType"));
                record.putString(TAG_ENTITY_NAME, slot.getString("Portfolio.EntityName"));
                record.putDouble(TAG_ENTITY_EP, slot.getDouble("Portfolio.EntityEP"));
                if (slot.contains("Portfolio.EntityData", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                    record.put(TAG_ENTITY_DATA, slot.getCompound("Portfolio.EntityData").copy());
                }
            }
            records.add(record);
        }
        net.minecraft.nbt.CompoundTag target = rex.getOrCreateTag();
        target.put(TAG_ROYAL_RECORDS, records);
        // A negative stored selection is clamped to 0. Larger values are left as they are, because
        // later reads wrap them with floorMod.
        target.putInt(TAG_SELECTED_RECORD, Math.max(0, source.getInt("Portfolio.SelectedSlot")));
        rex.markDirty();
    }

    /**
     * Does nothing when the player has no server. Otherwise it walks every entity in every server
     * level and discards only the living ones that TroverhaulUniqueSkillEvents marks as mirror
     * creations owned by this player's UUID.
     */
    private static void dismissOwnedMirrorCreations(ServerPlayer player) {
        if (player.getServer() == null) return;
        for (var level : player.getServer().getAllLevels()) {
            for (var entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(living, player.getUUID())) {
                    living.discard();
                }
            }
        }
    }


    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mirror travel always costs the full amount, even when mastered
        if (mode == MODE_MIRROR_TRAVEL) return 10_000.0D;
        // Unmastered prices. Mastery halves whatever the switch picks, so decree drops from 15000
        // to 7500, absorption from 25000 to 12500, and command stays at 0.
        double cost = switch (mode) {
            case MODE_PORTFOLIO -> 10_000.0D;
            case MODE_COMMAND -> 0.0D;
            case MODE_LAW -> 10_000.0D;
            case MODE_DISMISS -> 1000.0D;
            case MODE_RELEASE -> 2_000.0D;
            case MODE_ABSORPTION -> 25_000.0D;
            default -> 15_000.0D;
        };
        return instance.isMastered(entity) ? cost * 0.5D : cost;
    }

    /**
     * Only acts for a player holding shift while in absorption mode. Each scroll event moves the
     * focus by exactly one step, upward for a positive delta and downward for zero or a negative
     * delta, wrapping with floorMod. With N foci, scrolling down from 0 lands on N-1. The chosen
     * focus is shown on the action bar in gold.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (entity instanceof Player player && player.isShiftKeyDown()) {
            if (mode == MODE_ABSORPTION) {
                int focus = Math.floorMod(instance.getOrCreateTag().getInt(TAG_ABSORPTION_FOCUS) + (delta > 0 ? 1 : -1), MirrorAbsorption.Focus.values().length);
                instance.getOrCreateTag().putInt(TAG_ABSORPTION_FOCUS, focus);
                instance.markDirty();
                player.displayClientMessage(Component.translatable("troverhaul.skill.rex.absorption_focus",
                        MirrorAbsorption.Focus.values()[focus].display(MirrorAbsorption.REX)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            }
        }
    }

    private static MirrorAbsorption.Focus selectedAbsorptionFocus(ManasSkillInstance instance) {
        // The stored index is wrapped, so a missing tag (read as 0) or any out-of-range value
        // still yields a valid focus.
        int index = Math.floorMod(instance.getOrCreateTag().getInt(TAG_ABSORPTION_FOCUS), MirrorAbsorption.Focus.values().length);
        return MirrorAbsorption.Focus.values()[index];
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Works only on the server for a server player in a server level. keyNumber is ignored, so
        // the current mode alone decides the action.
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        switch (mode) {
            case MODE_PORTFOLIO -> summonPortfolio(instance, player, mode);
            case MODE_COMMAND -> commandMirrors(instance, player, mode);
            case MODE_LAW -> royalLaws(instance, player, mode);
            case MODE_DISMISS -> dismiss(instance, player, mode);
            case MODE_RELEASE -> royalTrapOrFree(instance, player, level, mode);
            case MODE_MIRROR_TRAVEL -> mirrorTravel(instance, player, mode);
            case MODE_ABSORPTION -> absorption(instance, player, mode);
            default -> decree(instance, player, level, mode);
        }
    }

    private void absorption(ManasSkillInstance instance, ServerPlayer player, int mode) {
        MirrorAbsorption.Focus focus = selectedAbsorptionFocus(instance);
        // The target check comes before spend, so a press with nothing to absorb sends a notice
        // and costs nothing.
        if (!MirrorAbsorption.hasPotentialTarget(player, MirrorAbsorption.REX, focus)) {
            MirrorAbsorption.notifyNoTarget(player);
            return;
        }
        // Whenever spend returns true, the action stops here. Every mode below uses this same
        // convention.
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        MirrorAbsorption.absorb(player, instance, MirrorAbsorption.REX, mode, focus);
    }

    private void mirrorTravel(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Returns silently when there is no server or the mirror world level cannot be found,
        // before any cost is spent.
        if (player.getServer() == null || MirrorWorld.getLevel(player.getServer()) == null) return;
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // The cost is already spent at this point. Mastery of 8 and the cooldown of 20 follow only
        // when toggle reports success.
        if (MirrorWorld.toggle(player)) {
            TroverhaulUniqueSkillSupport.mastery(instance, player, 8);
            instance.setCoolDown(20, mode);
        }
    }

    private void dismiss(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Reach is 4096 blocks inside the mirror world and 256 outside. The same range is used for
        // counting and for acting.
        double range = MirrorWorld.isMirrorWorld(player.level()) ? 4096.0D : 256.0D;
        // Creations are counted before spending, so a press with none costs nothing and only
        // prints a grey notice.
        if (TroverhaulUniqueSkillSupport.countTemporaryCreations(player, range) <= 0) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_creations").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // Shift recalls the creations instead of discarding them. Mastery equals the number
        // affected, so dismissing three creations grants 3.
        int affected = player.isShiftKeyDown()
                ? TroverhaulUniqueSkillSupport.recallTemporaryCreations(player, range)
                : TroverhaulUniqueSkillSupport.dismissTemporaryCreations(player, range);
        player.sendSystemMessage(Component.translatable(player.isShiftKeyDown() ? "troverhaul.skill.rex.recalled" : "troverhaul.skill.rex.dismissed", affected).withStyle(ChatFormatting.GOLD));
        if (affected > 0) {
            TroverhaulUniqueSkillSupport.mastery(instance, player, affected);
            instance.setCoolDown(20, mode);
        }
    }

    private void royalTrapOrFree(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        // Shift switches this mode to release, which does its own prisoner check before paying.
        if (player.isShiftKeyDown()) {
            this.release(instance, player, level, mode);
            return;
        }
        // Picks a target within 36 blocks. The caster can never trap themselves.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 36.0D, false);
        if (target == null || target == player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_trap_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (player.getServer() == null || MirrorWorld.getLevel(player.getServer()) == null) return;
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // Trap length is 3600 when mastered, otherwise 2400. The burden and fragility effects last
        // 240 either way, with amplifiers raised by one when mastered.
        int duration = instance.isMastered(player) ? 3600 : 2400;
        // Effects, the message, mastery of 24 and a cooldown of 70 or 120 apply only when the
        // mirror world accepts the trap. The cost has already been spent by then.
        if (MirrorWorld.trap(player, target, duration)) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), 240, instance.isMastered(player) ? 3 : 2, false, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 240, instance.isMastered(player) ? 2 : 1, false, true, true));
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.trapped", target.getDisplayName()).withStyle(ChatFormatting.GOLD));
            TroverhaulUniqueSkillSupport.mastery(instance, player, 24);
            instance.setCoolDown(instance.isMastered(player) ? 70 : 120, mode);
        }
    }

    private void release(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        int released = 0;
        // Inside the mirror world every entity in the level is a candidate. Outside it, only
        // entities within a box inflated 96 blocks around the player count. The candidates are
        // walked twice below.
        Iterable<Entity> candidates = MirrorWorld.isMirrorWorld(level)
                ? level.getAllEntities()
                : new java.util.ArrayList<>(level.getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(96.0D), entity -> true));
        boolean hasPrisoner = false;
        // The first pass only looks for one living prisoner of this player, so nothing is spent
        // when there is none and the grey message reports 0.
        for (Entity entity : candidates) {
            if (entity instanceof LivingEntity target && target != player && target.isAlive() && MirrorWorld.isTrappedBy(target, player.getUUID())) {
                hasPrisoner = true;
                break;
            }
        }
        if (!hasPrisoner) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.released", 0).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // The second pass counts only the releases that MirrorWorld.release confirms. That count
        // sets the message, the mastery gained and whether the cooldown of 30 applies.
        for (Entity entity : candidates) {
            if (entity instanceof LivingEntity target && target != player && target.isAlive() && MirrorWorld.isTrappedBy(target, player.getUUID())) {
                if (MirrorWorld.release(target)) released++;
            }
        }
        player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.released", released).withStyle(ChatFormatting.GOLD));
        if (released > 0) {
            TroverhaulUniqueSkillSupport.mastery(instance, player, released);
            instance.setCoolDown(30, mode);
        }
    }

    private void summonPortfolio(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Shift opens the record screen instead of summoning, at no cost.
        if (player.isShiftKeyDown()) {
            openRoyalPortfolioHud(player, instance);
            return;
        }
        // Checks that the selected record names a registered entity type before spending, so an
        // empty or stale slot costs nothing.
        if (!hasUsableSelectedRoyalRecord(instance)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_royal_record").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // The target may be null. createRoyalRecordCopy then gives the creation a "protect" order
        // instead of "attack".
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 32.0D, false);
        int duration = instance.isMastered(player) ? 2400 : 1500;
        LivingEntity created = this.createRoyalRecordCopy(instance, player, player.serverLevel(), target, duration);
        // The entity is added to the world, and mastery and cooldown granted, only when a living
        // copy was built. createRoyalRecordCopy returns null for a type that does not create a
        // living entity.
        if (created != null) {
            player.serverLevel().addFreshEntity(created);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.portfolio", created.getDisplayName()).withStyle(ChatFormatting.GOLD));
            TroverhaulUniqueSkillSupport.mastery(instance, player, 18);
            instance.setCoolDown(instance.isMastered(player) ? 70 : 120, mode);
        }
    }

    private void commandMirrors(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Command mode only opens the creation list. It spends nothing and sets no cooldown, which
        // matches its zero cost.
        openRoyalCreationHud(player);
    }

    private void royalLaws(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Shift cycles the law set without cost or cooldown, and does not change whether the
        // domain is active.
        if (player.isShiftKeyDown()) {
            cycleRoyalLawSet(instance, player, mode);
            return;
        }
        // Toggles the stored flag, spending the mode cost only when turning the domain on. Turning
        // it off grants 4 mastery instead of 24. Both directions set a cooldown of 5.
        boolean active = !instance.getOrCreateTag().getBoolean(TAG_ROYAL_DOMAIN_ACTIVE);
        if (active && TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        setRoyalDomain(instance, player, active);
        TroverhaulUniqueSkillSupport.mastery(instance, player, active ? 24 : 4);
        instance.setCoolDown(5, mode);
    }

    private static void cycleRoyalLawSet(ManasSkillInstance instance, Player player, int mode) {
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        // Advances by one and wraps, so set 3 (Royal Army) goes back to 0 (Dominion Crown).
        int next = Math.floorMod(tag.getInt(TAG_SELECTED_LAW_SET) + 1, ROYAL_LAW_SETS.length);
        tag.putInt(TAG_SELECTED_LAW_SET, next);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.law_selected", ROYAL_LAW_SETS[next].display()).withStyle(ChatFormatting.GOLD));
    }

    private static RoyalLawSet selectedRoyalLawSet(ManasSkillInstance instance) {
        // A missing tag reads 0 and any stored value is wrapped, so this always returns one of the
        // four sets.
        int index = Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED_LAW_SET), ROYAL_LAW_SETS.length);
        return ROYAL_LAW_SETS[index];
    }

    private static void setRoyalDomain(ManasSkillInstance instance, ServerPlayer player, boolean active) {
        instance.getOrCreateTag().putBoolean(TAG_ROYAL_DOMAIN_ACTIVE, active);
        instance.markDirty();
        // Enabling applies the laws at once with duration 60 instead of waiting for the next
        // tickRoyalDomain call. The message colour is dark aqua inside the mirror world and gold
        // outside.
        if (active) {
            refreshRoyalDomain(instance, player, 60);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.domain.enabled", selectedRoyalLawSet(instance).display())
                    .withStyle(MirrorWorld.isMirrorWorld(player.level()) ? ChatFormatting.DARK_AQUA : ChatFormatting.GOLD));
        } else {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.domain.disabled").withStyle(ChatFormatting.GRAY));
        }
    }

    private static void refreshRoyalDomain(ManasSkillInstance instance, ServerPlayer player, int duration) {
        // The real flag passed to forceLaw is true outside the mirror world and false inside it.
        boolean real = !MirrorWorld.isMirrorWorld(player.level());
        RoyalLawSet set = selectedRoyalLawSet(instance);
        int limit = instance.isMastered(player) ? 6 : 4;
        // Applies the laws in array order up to the cap. An unmastered Dominion Crown forces
        // sovereignty, dominion, tyranny and reflection, and skips recovery and execution.
        for (int i = 0; i < set.laws().length && i < limit; i++) {
            AmaltheaSkill.forceLaw(player, set.laws()[i], duration, real);
        }
    }

    /**
     * Returns quietly when the player has no storage or no Rex instance, or when the domain flag
     * is off.
     */
    public static void tickRoyalDomain(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            if (!instance.getOrCreateTag().getBoolean(TAG_ROYAL_DOMAIN_ACTIVE)) return;
            // Turns the domain off, with the disabled message, when the instance is not a
            // RexSkill, cannot be interacted with, or is not in a slot.
            if (!(instance.getSkill() instanceof RexSkill rex) || !instance.canInteractSkill(player) || !rex.isInSlot(player, instance)) {
                setRoyalDomain(instance, player, false);
                return;
            }
            double cost = instance.isMastered(player) ? ROYAL_DOMAIN_COST_PER_SECOND * 0.5D : ROYAL_DOMAIN_COST_PER_SECOND;
            // Upkeep is 2500, or 1250 when mastered. When spend returns true the domain is
            // switched off instead of renewed.
            if (TroverhaulUniqueSkillSupport.spend(player, cost)) {
                setRoyalDomain(instance, player, false);
                return;
            }
            // Each paid call renews the selected laws with duration 60 and grants 2 mastery.
            refreshRoyalDomain(instance, player, 60);
            TroverhaulUniqueSkillSupport.mastery(instance, player, 2);
        });
    }

    private void openRoyalCreationHud(ServerPlayer player) {
        java.util.List<OpenParanoiaCreationsPacket.CreationEntry> entries = new java.util.ArrayList<>();
        // Inside the mirror world this scans every entity in the player's level. Outside it, only
        // entities within 160 blocks are scanned.
        Iterable<Entity> candidates = MirrorWorld.isMirrorWorld(player.level())
                ? player.serverLevel().getAllEntities()
                : player.level().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(160.0D), entity -> true);
        for (Entity entity : candidates) {
            if (entity instanceof LivingEntity living && TroverhaulUniqueSkillEvents.isOwnedMirrorCreation(living, player.getUUID())) {
                String order = living.getPersistentData().getString("Troverhaul.Unique.MirrorOrder");
                // A creation with a blank order string is listed as "royal".
                if (order.isBlank()) order = "royal";
                // Health is sent as a rounded whole percentage, so 7 of 20 health is sent as 35.
                int healthPct = Math.round(living.getHealth() / living.getMaxHealth() * 100.0F);
                entries.add(new OpenParanoiaCreationsPacket.CreationEntry(living.getId(), living.getDisplayName().getString(), order, healthPct));
            }
        }
        if (entries.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_creations").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Reuses the Paranoia creation packet, with each entry carrying the entity's network id,
        // name, order and health percentage.
        ModNetwork.sendTo(new OpenParanoiaCreationsPacket(entries), player);
    }

    public static void selectRoyalRecord(ServerPlayer player, int slot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            // Selection only needs the skill to be usable and slotted. It ignores the portfolio
            // cooldown and spends nothing.
            if (!canManageRoyalPortfolio(player, instance, false)) return;
            // The slot is wrapped into the current cap of 5, or 8 when mastered, so slot 6 on an
            // unmastered instance stores 1.
            instance.getOrCreateTag().putInt(TAG_SELECTED_RECORD, Math.floorMod(slot, maxRoyalRecords(instance, player)));
            instance.markDirty();
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.record_selected", slot + 1).withStyle(ChatFormatting.GOLD));
        });
    }

    /**
     * Selects the mirror blueprint slot picked on the blueprint screen. MirrorBlueprints wraps the
     * slot into its five slots, so the message shows the wrapped slot plus one and its name.
     */
    public static void selectRoyalBlueprint(ServerPlayer player, int slot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            if (!canManageRoyalPortfolio(player, instance, false)) return;
            MirrorBlueprints.select(instance, slot);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.blueprint_selected",
                    MirrorBlueprints.selected(instance) + 1, MirrorBlueprints.selectedName(instance, player)).withStyle(ChatFormatting.GOLD));
        });
    }

    public static void clearRoyalRecord(ServerPlayer player, int slot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            if (!canManageRoyalPortfolio(player, instance, false)) return;
            // Clearing writes an empty compound into the wrapped slot rather than removing the
            // entry, so later slots keep their indices.
            setRoyalRecord(instance, Math.floorMod(slot, maxRoyalRecords(instance, player)), new net.minecraft.nbt.CompoundTag());
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.record_cleared", slot + 1).withStyle(ChatFormatting.GRAY));
        });
    }

    public static void recordRoyalForm(ServerPlayer player, int slot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            // Unlike selection, recording requires the portfolio mode to be off cooldown.
            if (!canManageRoyalPortfolio(player, instance, true)) return;
            // Stores the wrapped selection first, so the instance method below writes the new
            // record into this slot.
            instance.getOrCreateTag().putInt(TAG_SELECTED_RECORD, Math.floorMod(slot, maxRoyalRecords(instance, player)));
            if (instance.getSkill() instanceof RexSkill rex) rex.recordRoyalForm(instance, player, MODE_PORTFOLIO);
        });
    }

    public static void summonRoyalRecord(ServerPlayer player, int slot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.REX.get()).ifPresent(instance -> {
            if (!canManageRoyalPortfolio(player, instance, true)) return;
            // Stores the selection first, so summonPortfolio reads this slot. Summoning goes
            // through summonPortfolio's checks, cost and cooldown, while the shift branch depends
            // on the player's current sneak state.
            instance.getOrCreateTag().putInt(TAG_SELECTED_RECORD, Math.floorMod(slot, maxRoyalRecords(instance, player)));
            if (instance.getSkill() instanceof RexSkill rex) rex.summonPortfolio(instance, player, MODE_PORTFOLIO);
        });
    }

    private static boolean canManageRoyalPortfolio(ServerPlayer player, ManasSkillInstance instance, boolean requireReady) {
        // All three checks must pass. When requireReady is set, only the cooldown of
        // MODE_PORTFOLIO is consulted, whatever mode the skill is currently in.
        return instance.getSkill() instanceof RexSkill rex
                && instance.canInteractSkill(player)
                && rex.isInSlot(player, instance)
                && (!requireReady || !instance.onCoolDown(MODE_PORTFOLIO));
    }

    private void openRoyalPortfolioHud(ServerPlayer player, ManasSkillInstance instance) {
        // Sends one entry per slot up to the current cap, as built by royalRecordSlots.
        ModNetwork.sendTo(new OpenRexPortfolioScreenPacket(royalRecordSlots(instance, player)), player);
    }

    private void recordRoyalForm(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Looks for a target within 32 blocks. Players and existing mirror creations are rejected
        // before any cost is spent.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 32.0D, false);
        if (target == null || target instanceof Player || TroverhaulUniqueSkillEvents.isMirrorCreation(target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_record_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        net.minecraft.nbt.CompoundTag record = new net.minecraft.nbt.CompoundTag();
        record.putString(TAG_ENTITY_TYPE, id.toString());
        record.putString(TAG_ENTITY_NAME, target.getDisplayName().getString());
        // EP is taken from baseEp, and the entity data passes through sanitizeEntityData, so
        // position, UUID and similar fields are not stored.
        record.putDouble(TAG_ENTITY_EP, TroverhaulUniqueSkillSupport.baseEp(target));
        record.put(TAG_ENTITY_DATA, sanitizeEntityData(target, id));
        // Writes into the selected slot, padding the list if needed. The cooldown of 30 below is
        // set on the mode passed in, which the static caller supplies as MODE_PORTFOLIO.
        setSelectedRoyalRecord(instance, record);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.recorded", target.getDisplayName()).withStyle(ChatFormatting.GOLD));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 14);
        instance.setCoolDown(30, mode);
    }

    private static java.util.List<OpenRexPortfolioScreenPacket.RexSlot> royalRecordSlots(ManasSkillInstance instance, ServerPlayer player) {
        // Always returns exactly max entries. Empty slots carry empty strings and EP 0, and
        // exactly one slot is flagged as selected.
        int max = maxRoyalRecords(instance, player);
        int selected = selectedRoyalRecordIndex(instance, max);
        java.util.List<OpenRexPortfolioScreenPacket.RexSlot> slots = new java.util.ArrayList<>();
        for (int i = 0; i < max; i++) {
            net.minecraft.nbt.CompoundTag record = royalRecordAt(instance, i);
            slots.add(new OpenRexPortfolioScreenPacket.RexSlot(
                    i,
                    record.getString(TAG_ENTITY_NAME),
                    record.getString(TAG_ENTITY_TYPE),
                    Math.round(record.getDouble(TAG_ENTITY_EP)),
                    i == selected
            ));
        }
        return slots;
    }

    private static int maxRoyalRecords(ManasSkillInstance instance, Player player) {
        // Mastery raises the record cap from 5 to 8.
        return instance.isMastered(player) ? 8 : 5;
    }

    private static int selectedRoyalRecordIndex(ManasSkillInstance instance, int max) {
        // Math.max(1, max) keeps the floorMod divisor from being zero, and the wrap turns any
        // stored value into a valid index.
        return Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED_RECORD), Math.max(1, max));
    }

    private static net.minecraft.nbt.CompoundTag selectedRoyalRecord(ManasSkillInstance instance) {
        // Wraps with the mastered cap of 8 regardless of mastery. The setters elsewhere already
        // wrap the stored value with the current cap.
        return royalRecordAt(instance, selectedRoyalRecordIndex(instance, 8));
    }

    private static boolean hasUsableSelectedRoyalRecord(ManasSkillInstance instance) {
        net.minecraft.nbt.CompoundTag tag = selectedRoyalRecord(instance);
        // A usable record needs an entity type string that parses as a resource location and is
        // registered. Anything else makes summonPortfolio report that there is no record.
        if (!tag.contains(TAG_ENTITY_TYPE, net.minecraft.nbt.Tag.TAG_STRING)) return false;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_ENTITY_TYPE));
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    private static net.minecraft.nbt.CompoundTag royalRecordAt(ManasSkillInstance instance, int slot) {
        net.minecraft.nbt.ListTag records = instance.getOrCreateTag().getList(TAG_ROYAL_RECORDS, net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Returns copies, so callers can edit the result without touching the stored list. A
        // non-zero slot beyond the list returns a new empty compound.
        if (slot >= 0 && slot < records.size()) return records.getCompound(slot).copy();
        // Slot 0 falls back to the single-record tag
        net.minecraft.nbt.CompoundTag old = instance.getOrCreateTag().getCompound(TAG_ROYAL_RECORD);
        return slot == 0 ? old.copy() : new net.minecraft.nbt.CompoundTag();
    }

    private static void setSelectedRoyalRecord(ManasSkillInstance instance, net.minecraft.nbt.CompoundTag record) {
        setRoyalRecord(instance, selectedRoyalRecordIndex(instance, 8), record);
    }

    private static void setRoyalRecord(ManasSkillInstance instance, int slot, net.minecraft.nbt.CompoundTag record) {
        net.minecraft.nbt.CompoundTag root = instance.getOrCreateTag();
        net.minecraft.nbt.ListTag old = root.getList(TAG_ROYAL_RECORDS, net.minecraft.nbt.Tag.TAG_COMPOUND);
        net.minecraft.nbt.ListTag records = new net.minecraft.nbt.ListTag();
        // Rebuilds the list with length max(slot + 1, old size), copying the old entries. For
        // example, writing slot 4 into a two-entry list copies entries 0 and 1, adds empty
        // compounds at 2 and 3, and places the record at 4. The record itself is copied, so the
        // caller's compound is not stored.
        for (int i = 0; i <= slot || i < old.size(); i++) {
            records.add(i == slot ? record.copy() : (i < old.size() ? old.getCompound(i).copy() : new net.minecraft.nbt.CompoundTag()));
        }
        root.put(TAG_ROYAL_RECORDS, records);
        instance.markDirty();
    }

    private LivingEntity createRoyalRecordCopy(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, LivingEntity target, int duration) {
        net.minecraft.nbt.CompoundTag tag = selectedRoyalRecord(instance);
        // Repeats the type check so the method reports a missing record on its own, even though
        // summonPortfolio checks first.
        if (!tag.contains(TAG_ENTITY_TYPE, net.minecraft.nbt.Tag.TAG_STRING)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_royal_record").withStyle(ChatFormatting.GRAY));
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_ENTITY_TYPE));
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_royal_record").withStyle(ChatFormatting.GRAY));
            return null;
        }
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(level);
        // A registered type that does not create a living entity returns null without a message.
        // The caller then skips adding it, even though the cost was already spent.
        if (!(entity instanceof LivingEntity living)) return null;
        if (tag.contains(TAG_ENTITY_DATA, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            // Saved data is loaded before moveTo, so the placement below always decides the
            // position.
            living.load(tag.getCompound(TAG_ENTITY_DATA).copy());
        }
        // Placed three blocks ahead along the horizontal look direction at the player's own
        // height, facing the way the player faces.
        living.moveTo(player.getX() + player.getLookAngle().x * 3.0D, player.getY(), player.getZ() + player.getLookAngle().z * 3.0D, player.getYRot(), player.getXRot());
        living.fallDistance = 0.0F;
        living.setDeltaMovement(0.0D, 0.0D, 0.0D);
        TroverhaulUniqueSkillSupport.markTemporaryCreation(player, living, duration, target);
        // The order is "attack" when a target was found, otherwise "protect". setTarget below
        // receives the same possibly null target.
        living.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", target == null ? "protect" : "attack");
        living.setCustomName(Component.translatable("troverhaul.skill.rex.portfolio_creation"));
        living.setCustomNameVisible(true);
        // Strengthen lasts the whole creation duration, at amplifier 3 when mastered and 2
        // otherwise.
        living.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), duration, instance.isMastered(player) ? 3 : 2, false, true, true));
        if (living instanceof Mob mob) mob.setTarget(target);
        return living;
    }

    private LivingEntity createRoyalCopy(ServerPlayer owner, LivingEntity source, ServerLevel level, int duration, LivingEntity target) {
        // Builds a copy of a live entity rather than a stored record. It does not position the
        // copy, so decree moves it onto the enemy afterward.
        Entity entity = source.getType().create(level);
        if (!(entity instanceof LivingEntity living)) return null;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
        living.load(sanitizeEntityData(source, id));
        living.fallDistance = 0.0F;
        living.setDeltaMovement(0.0D, 0.0D, 0.0D);
        // Health is clamped between 1 and the copy's maximum. A source at 30 health whose copy has
        // a maximum of 20 gets 20, and a source at 0.5 gets 1.
        living.setHealth(Math.max(1.0F, Math.min(source.getHealth(), living.getMaxHealth())));
        // Base and current EP are copied separately, so a wounded or drained source gives a copy
        // with the same current EP.
        TensuraEPCapability.setLivingEP(living, TroverhaulUniqueSkillSupport.baseEp(source));
        TensuraEPCapability.setCurrentLivingEP(living, TroverhaulUniqueSkillSupport.ep(source));
        TroverhaulUniqueSkillSupport.markTemporaryCreation(owner, living, duration, target);
        return living;
    }

    private static net.minecraft.nbt.CompoundTag sanitizeEntityData(LivingEntity target, ResourceLocation typeId) {
        net.minecraft.nbt.CompoundTag raw = new net.minecraft.nbt.CompoundTag();
        // saveWithoutId leaves out the type id, which is added back at the end when typeId is
        // known.
        target.saveWithoutId(raw);
        raw.remove("Pos");
        raw.remove("Motion");
        raw.remove("Rotation");
        // Removing UUID means the freshly created entity keeps its own UUID when load reads this
        // tag, rather than taking the source's UUID. Removing Passengers keeps riders from being
        // recreated with the copy.
        raw.remove("UUID");
        raw.remove("Dimension");
        raw.remove("PortalCooldown");
        raw.remove("FallDistance");
        raw.remove("OnGround");
        raw.remove("HurtTime");
        raw.remove("Air");
        raw.remove("Fire");
        raw.remove("Passengers");
        // After the vanilla fields are removed, the support helper strips its own creation markers
        // from the tag.
        TroverhaulUniqueSkillSupport.sanitizeTemporaryCreationData(raw);
        if (typeId != null) raw.putString("id", typeId.toString());
        return raw;
    }

    private void decree(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        // Shift switches decree to royalReflection, which also works outside the mirror world.
        if (player.isShiftKeyDown()) {
            royalReflection(instance, player, mode);
            return;
        }
        // The non-shift decree only works inside the mirror world. Elsewhere it sends a notice
        // before spending anything.
        if (!MirrorWorld.isMirrorWorld(player.level())) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.requires_mirror_world").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // Buffs last 1800 when mastered, otherwise 1100. The same duration is used for the three
        // forced laws, the trap extension and each copy.
        int duration = instance.isMastered(player) ? 1800 : 1100;
        player.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), duration, 4, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.HAKI_COAT.get(), duration, 3, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), duration, 1, false, true, true));
        player.addEffect(new MobEffectInstance(TensuraMobEffects.MAGICULE_REGENERATION.get(), duration, 2, false, true, true));
        AmaltheaSkill.forceLaw(player, "sovereignty", duration, false);
        AmaltheaSkill.forceLaw(player, "dominion", duration, false);
        AmaltheaSkill.forceLaw(player, "tyranny", duration, false);
        // Takes living non-allies within a 48-block box, sorts them by squared distance so the
        // nearest come first, and keeps up to 7 when mastered, otherwise 4.
        java.util.List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(48.0D),
                        target -> target != player && target.isAlive() && !TroverhaulUniqueSkillSupport.isAllyOrSubordinate(player, target)).stream()
                .sorted(java.util.Comparator.comparingDouble(player::distanceToSqr))
                .limit(instance.isMastered(player) ? 7L : 4L)
                .toList();
        for (LivingEntity enemy : enemies) {
            // Players are left out of the trap extension but still get a copy sent against them.
            if (!(enemy instanceof Player)) {
                MirrorWorld.extendTrap(enemy, duration);
            }
            // Each enemy faces a copy of itself, built from its own data, placed at its position,
            // ordered to attack and targeting it. When no living copy can be built, that enemy is
            // skipped without stopping the rest.
            LivingEntity mirror = createRoyalCopy(player, enemy, level, duration, enemy);
            if (mirror == null) continue;
            mirror.moveTo(enemy.getX(), enemy.getY(), enemy.getZ(), enemy.getYRot(), enemy.getXRot());
            mirror.getPersistentData().putString("Troverhaul.Unique.MirrorOrder", "attack");
            mirror.setCustomName(Component.translatable("troverhaul.skill.rex.creation", enemy.getDisplayName()));
            mirror.setCustomNameVisible(true);
            mirror.addEffect(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), duration, 2, false, true, true));
            if (mirror instanceof Mob mob) mob.setTarget(enemy);
            level.addFreshEntity(mirror);
        }
        // The particles, message, mastery of 34 and cooldown of 160 or 260 follow even when no
        // enemy was in range, because the cost has already been spent.
        level.sendParticles(ParticleTypes.DRAGON_BREATH, player.getX(), player.getY() + 1.0D, player.getZ(), 80, 2.5D, 1.5D, 2.5D, 0.05D);
        player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.decree").withStyle(ChatFormatting.GOLD));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 34);
        instance.setCoolDown(instance.isMastered(player) ? 160 : 260, mode);
    }

    private void royalReflection(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Looks for a target within 48 blocks and rejects the caster.
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 48.0D, false);
        if (target == null || target == player) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.no_reflection_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, this.getMagiculeCost(player, instance, mode))) return;
        // All four effects last 900 when mastered, otherwise 600. Mirror illusion stays at
        // amplifier 2, while fear, burden and fragility each rise by one when mastered.
        int duration = instance.isMastered(player) ? 900 : 600;
        target.addEffect(new MobEffectInstance(ModEffects.MIRROR_ILLUSION, duration, 2, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR.get(), duration, instance.isMastered(player) ? 4 : 3, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.BURDEN.get(), duration, instance.isMastered(player) ? 3 : 2, false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), duration, instance.isMastered(player) ? 3 : 2, false, true, true));
        player.sendSystemMessage(Component.translatable("troverhaul.skill.rex.reflected", target.getDisplayName()).withStyle(ChatFormatting.GOLD));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 18);
        instance.setCoolDown(instance.isMastered(player) ? 90 : 150, mode);
    }

    /**
     * The laws array holds law ids in the order refreshRoyalDomain applies them, and display is
     * the plain text placed into the chat messages about law sets.
     */
    private record RoyalLawSet(String id, String display, String... laws) {
    }

}
