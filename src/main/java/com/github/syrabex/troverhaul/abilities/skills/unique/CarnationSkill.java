/*
 * Provides a unique skill that joins predation abilities (a held mist, stomach storage, item
 * dissolving and clearing harmful effects) with a family system of linked allies, all picked
 * through nine modes. Family membership lives in FamilyData on the owner's Carnation instance, or
 * on Sentient Being when Carnation is absent. Each linked member carries a Family skill whose tag
 * stores the owner's UUID, and a server-wide FamilyRevocationData records broken links. Binding,
 * removal, reset cleanup and throttled repair and migration passes keep these three records in
 * step. Skill transfer is split in two: a mode press sends the candidate list to a client screen,
 * and the chosen ability comes back through transferAbilityToFamily, which checks everything
 * again, takes permanent maximum magicules from both players, grants the ability and counts the
 * grant against per-type limits.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyData;
import com.github.syrabex.troverhaul.abilities.skillhelpers.family.FamilyRevocationData;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.UltimateEvolutionProgress;
import com.github.syrabex.troverhaul.abilities.skills.extra.FamilySkill;
import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.registry.effects.TensuraMobEffects;
import com.github.syrabex.troverhaul.config.CarnationConfig;
import com.github.syrabex.troverhaul.config.CarnationTransferConfig;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenFamilyScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyTeleportScreenPacket;
import com.github.syrabex.troverhaul.network.OpenFamilyTransferScreenPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.mojang.datafixers.util.Pair;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.AbsorbDissolveSkill;
import io.github.manasmods.tensura.ability.skill.resist.NullificationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.disolving.ItemDissolving;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.MenuHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CarnationSkill extends Skill implements ISpatialStorage {
    /**
     * Mode indices double as keys for cooldowns and costs. They run 0 to 8 with no gaps, matching
     * the count of 9 that getModes returns and the switch arms in getModeId, getModeName,
     * getMagiculeCost and onPressed.
     */
    private static final int MODE_PREDATION = 0;
    private static final int MODE_STOMACH = 1;
    private static final int MODE_MIMICRY = 2;
    private static final int MODE_ISOLATION = 3;
    private static final int MODE_FAMILY_SHARE = 4;
    private static final int MODE_BIND_FAMILY = 5;
    private static final int MODE_RECALL_FAMILY = 6;
    private static final int MODE_TRANSFER_SKILL = 7;
    private static final int MODE_MANAGE_FAMILY = 8;

    /**
     * Keys for NBT data. The migration-done flag and the grant-count compound sit in the Carnation
     * instance tag. The two throttle timestamps and the grant generation sit in the player's
     * persistent data, so they do not depend on which skill instance is present.
     */
    private static final String TAG_FAMILY = "Family";
    private static final String TAG_TRANSFER_INDEX = "TransferIndex";
    private static final String TAG_SUBORDINATE_MIGRATION_DONE = "SubordinateFamilyMigrationDone";
    private static final String TAG_SUBORDINATE_MIGRATION_LAST = "Troverhaul.Carnation.LastSubordinateMigration";
    private static final String TAG_FAMILY_OWNERSHIP_REPAIR_LAST = "Troverhaul.Carnation.LastFamilyOwnershipRepair";
    private static final String TAG_TRANSFER_GRANT_COUNTS = "Troverhaul.Carnation.TransferGrantCounts";
    private static final String TAG_TRANSFER_GRANT_GENERATION = "Generation";
    private static final String TAG_TRANSFER_GRANT_PLAYER_GENERATION = "Troverhaul.Carnation.TransferGrantGeneration";
    /**
     * Minimum remaining summon time, in seconds, that sustainSummonedSpirit keeps on a summoned
     * family spirit each time it runs.
     */
    private static final int FAMILY_SPIRIT_SUSTAIN_SECONDS = 5;

    /**
     * The three skill-event listeners are registered on each construction and point at this
     * instance's methods. Unlock and mastery events can grant Carnation automatically; removal
     * events clean up family records.
     */
    public CarnationSkill() {
        super(SkillType.UNIQUE);
        SkillEvents.UNLOCK_SKILL.register(this::onSkillUnlocked);
        SkillEvents.SKILL_MASTERY.register(this::onSkillMastery);
        SkillEvents.REMOVE_SKILL.register(this::onSkillRemoved);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/carnation.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 9;
    }

    /**
     * Mode cycling goes through the shared helper using the mode count of 9, so any new mode must
     * raise getModes as well as add switch arms.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_PREDATION -> "predator.predation";
            case MODE_STOMACH -> "predator.stomach";
            case MODE_MIMICRY -> "predator.mimicry";
            case MODE_ISOLATION -> "predator.isolation";
            case MODE_FAMILY_SHARE -> "carnation.family_share";
            case MODE_BIND_FAMILY -> "carnation.bind_family";
            case MODE_RECALL_FAMILY -> "carnation.teleport_family";
            case MODE_TRANSFER_SKILL -> "carnation.transfer_skill";
            case MODE_MANAGE_FAMILY -> "carnation.manage_family";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_PREDATION -> Component.translatable("tensura.skill.mode.predator.predation");
            case MODE_STOMACH -> Component.translatable("tensura.skill.mode.predator.stomach");
            case MODE_MIMICRY -> Component.translatable("tensura.skill.mode.predator.mimicry");
            case MODE_ISOLATION -> Component.translatable("tensura.skill.mode.predator.isolation");
            case MODE_FAMILY_SHARE -> Component.translatable("troverhaul.skill.carnation.mode.family_share");
            case MODE_BIND_FAMILY -> Component.translatable("troverhaul.skill.carnation.mode.bind_family");
            case MODE_RECALL_FAMILY -> Component.translatable("troverhaul.skill.carnation.mode.teleport_family");
            case MODE_TRANSFER_SKILL -> Component.translatable("troverhaul.skill.carnation.mode.transfer_skill");
            case MODE_MANAGE_FAMILY -> Component.translatable("troverhaul.skill.carnation.mode.manage_family");
            default -> super.getModeName(instance, curMode);
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.carnation");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.carnation.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 300_000D;
    }

    /**
     * An acquirement mastery of -1 is also what tryLearnFromRequirements sets on the instance it
     * builds, so an automatic grant starts at that value.
     */
    public int getAcquirementMastery(LivingEntity entity) {
        return -1;
    }

    /**
     * Acquisition is checked against the EP the player is about to have (newEP), not the current
     * EP, so the EP threshold in hasCarnationRequirements applies to the post-gain value.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && hasCarnationRequirements(entity, storage, newEP);
    }

    /**
     * When Carnation itself unlocks, the family roster is copied from Sentient Being into it.
     * Unlocking either prerequisite then gives the player a chance to meet every requirement and
     * earn Carnation at once. The event always passes, so other listeners still run.
     */
    private EventResult onSkillUnlocked(ManasSkillInstance unlocked, LivingEntity living, Changeable<MutableComponent> message) {
        if (unlocked != null && unlocked.getSkill() == SkillRegistry.CARNATION.get()) {
            copySentientFamilyToCarnation(living, unlocked);
        }
        if (isCarnationPrerequisite(unlocked)) {
            tryLearnFromRequirements(living);
        }
        return EventResult.pass();
    }

    /**
     * Mastery gains on Sentient Being or Gluttony can complete the requirement set, so each one
     * triggers another attempt to learn Carnation.
     */
    private EventResult onSkillMastery(ManasSkillInstance mastered, LivingEntity living, Changeable<Double> mastery) {
        if (isCarnationPrerequisite(mastered)) {
            tryLearnFromRequirements(living);
        }
        return EventResult.pass();
    }

    /**
     * Only server players are handled. Losing the Family skill clears the member side without
     * revoking a skill that is already gone. Losing Carnation clears the owner side and revokes
     * the Family link of each online member tied to this owner.
     */
    private EventResult onSkillRemoved(ManasSkillInstance removed, LivingEntity entity, Changeable<MutableComponent> message) {
        if (!(entity instanceof ServerPlayer player) || removed == null || removed.getSkill() == null) return EventResult.pass();
        if (removed.getSkill() == SkillRegistry.FAMILY.get()) {
            cleanupFamilyMemberRecord(player, removed, false);
        } else if (removed.getSkill() == SkillRegistry.CARNATION.get()) {
            cleanupCarnationOwnerRecord(player, removed, true);
        }
        return EventResult.pass();
    }

    /**
     * Only Sentient Being and Gluttony count as prerequisites. A null instance counts as neither.
     */
    private static boolean isCarnationPrerequisite(ManasSkillInstance instance) {
        if (instance == null) return false;
        var skill = instance.getSkill();
        return skill == SkillRegistry.SENTIENT_BEING.get() || skill == UniqueSkills.GLUTTONY.get();
    }

    /**
     * Returns false for non-players, players who already own Carnation, or players who fail the
     * requirements. The family roster is copied into the new instance before learning, and the
     * prerequisites are only consumed after learning succeeds. Consumption forgets Sentient Being,
     * so reversing this order would lose the roster.
     */
    public static boolean tryLearnFromRequirements(LivingEntity living) {
        if (!(living instanceof Player player)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null || storage.getSkill(SkillRegistry.CARNATION.get()).isPresent()) return false;
        if (!hasCarnationRequirements(player, storage)) return false;
        Optional<ManasSkillInstance> sentientBeing = storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
        CarnationSkill carnation = SkillRegistry.CARNATION.get();
        TensuraSkillInstance instance = carnation.createDefaultInstance();
        instance.setMastery(carnation.getAcquirementMastery(player));
        sentientBeing.ifPresent(source -> FamilyData.copyTo(source, instance));
        boolean learned = SkillHelper.learnSkill(player, instance);
        if (learned) {
            consumeRequirementsOnEvolution(player, storage);
        }
        return learned;
    }

    /**
     * Copies from Sentient Being when the player still has it. After the prerequisites are
     * consumed there is no source, and the Carnation roster stays as it is.
     */
    private static void copySentientFamilyToCarnation(LivingEntity living, ManasSkillInstance carnation) {
        if (!(living instanceof Player player) || carnation == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.SENTIENT_BEING.get()).ifPresent(source -> FamilyData.copyTo(source, carnation));
    }

    /**
     * Consumption is driven by config. When the config is missing or the flag is off, both
     * prerequisite skills stay. The empty components mean no forget message is shown.
     */
    private static void consumeRequirementsOnEvolution(Player player, SkillStorage storage) {
        CarnationConfig config = ConfigRegistry.getConfig(CarnationConfig.class);
        if (config == null || !config.consumeRequirementsOnEvolution) return;
        storage.forgetSkill(UniqueSkills.GLUTTONY.get(), Component.empty());
        storage.forgetSkill(SkillRegistry.SENTIENT_BEING.get(), Component.empty());
    }

    public static boolean hasCarnationRequirements(Player entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage != null && hasCarnationRequirements(entity, storage);
    }

    /**
     * Uses the player's current EP, unlike checkAcquiringRequirement, which passes the EP after
     * acquisition.
     */
    public static boolean hasCarnationRequirements(Player entity, SkillStorage storage) {
        return hasCarnationRequirements(entity, storage, TensuraEPCapability.getEP(entity));
    }

    /**
     * Every condition must hold: EP of at least 7,000,000, Sentient Being and Gluttony both
     * mastered, at least 3 family members on the Sentient Being instance, and the elemental-spirit
     * predation record on Gluttony. A missing skill gives false or zero for its part, so for
     * example a player with 8,000,000 EP and no Gluttony fails.
     */
    public static boolean hasCarnationRequirements(Player entity, SkillStorage storage, double newEP) {
        Optional<ManasSkillInstance> sentientBeing = storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
        Optional<ManasSkillInstance> gluttony = storage.getSkill(UniqueSkills.GLUTTONY.get());
        boolean sentientBeingMastered = sentientBeing.map(instance -> instance.isMastered(entity)).orElse(false);
        boolean gluttonyMastered = gluttony.map(instance -> instance.isMastered(entity)).orElse(false);
        int familyMembers = sentientBeing.map(instance -> FamilyData.members(instance).size()).orElse(0);
        boolean elementalSpiritsPredated = gluttony.map(UltimateEvolutionProgress::hasCarnationElementalSpiritRequirement).orElse(false);
        return newEP >= 7_000_000D && sentientBeingMastered && gluttonyMastered && familyMembers >= 3 && elementalSpiritsPredated;
    }

    /**
     * 6000 is both the mastery cap and the mastery that transferSkill and transferAbilityToFamily
     * require before any ability can be transferred.
     */
    public int getMaxMastery() {
        return 6000;
    }

    /**
     * Sneaking in predation mode skips the cooldown, since that press only cycles the block mode
     * in cycleBlockMode.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_PREDATION && entity.isShiftKeyDown();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_PREDATION -> 1500D;
            case MODE_STOMACH -> 0D;
            case MODE_MIMICRY -> 0D;
            case MODE_ISOLATION -> 2500D;
            case MODE_FAMILY_SHARE -> 3000D;
            case MODE_BIND_FAMILY -> 1500D;
            case MODE_RECALL_FAMILY -> 5000D;
            case MODE_TRANSFER_SKILL -> 25000D;
            case MODE_MANAGE_FAMILY -> 0D;
            default -> 0D;
        };
    }

    /**
     * Scrolling changes the predation range only once mastery is not negative, so an instance
     * still at the -1 acquirement mastery cannot adjust it.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == MODE_PREDATION && instance.getMastery() >= 0;
    }

    /**
     * A stored range below 3, including the unset default of 0, is read as 30 before the delta is
     * added. The result is clamped to 3 through 30. For example, a stored 10 with delta -1 becomes
     * 9 and is saved. A stored 30 with delta +1 clamps back to 30, so nothing is written and no
     * message appears.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode != MODE_PREDATION) return;
        CompoundTag tag = instance.getOrCreateTag();
        double current = tag.getDouble("range");
        if (current < 3) {
            current = 30;
        }
        double newRange = Math.max(3, Math.min(30, current + delta));
        if (current != newRange) {
            tag.putDouble("range", newRange);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.range", newRange).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)), true);
            }
            instance.markDirty();
        }
    }

    /**
     * Holding works only in predation mode and only when not sneaking, because a sneaking press is
     * taken by cycleBlockMode. The same below-3 rule from onScroll repairs the range before the
     * mist spawns, so a fresh instance predates at 30 blocks.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_PREDATION || entity.isShiftKeyDown()) return false;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getDouble("range") < 3) {
            tag.putDouble("range", 30);
        }

        // Mastery is added every masteryHoldTick ticks of holding. The heldTicks > 0 test skips
        // tick 0, which any modulus would otherwise match.
        if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) {
            instance.addMasteryPoint(entity);
        }

        // The aura and magicule costs for this mode are handed to the mist spawner as a pair,
        // together with the stored range and block mode.
        Pair<Double, Double> cost = Pair.of(this.getAuraCost(entity, instance, mode), this.getMagiculeCost(entity, instance, mode));
        PredatorMistProjectile.spawnPredationMist(MiscEntityTypes.GLUTTONY_MIST.get(), entity, instance, mode, 8F, cost, (float) tag.getDouble("range"), tag.getInt("blockMode"), true);
        // The predation sound plays on every third held tick, with pitch randomised between 0.8
        // and 1.2.
        if (heldTicks % 3 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.PREDATION.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F + entity.getRandom().nextFloat() * 0.4F);
        }

        return true;
    }

    /**
     * Non-players are ignored. Family management also needs a ServerPlayer, because it sends a
     * network packet.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof Player player)) return;
        switch (mode) {
            case MODE_PREDATION -> predation(instance, player, mode);
            case MODE_STOMACH -> openSpatialStorage(player, instance);
            case MODE_MIMICRY -> MenuHelper.sendComingSoonMessage(player);
            case MODE_ISOLATION -> isolation(instance, player, mode);
            case MODE_FAMILY_SHARE -> familyShare(instance, player, mode);
            case MODE_BIND_FAMILY -> bindFamily(instance, player, mode);
            case MODE_RECALL_FAMILY -> openTeleportFamily(instance, player, mode);
            case MODE_TRANSFER_SKILL -> transferSkill(instance, player, mode);
            case MODE_MANAGE_FAMILY -> {
                if (player instanceof ServerPlayer serverPlayer) {
                    openFamilyManagement(serverPlayer, instance);
                }
            }
        }
    }

    /**
     * Resets the instance's Mist counter to 0 on each press. Sneaking also advances the block
     * mode, and the instance is marked dirty in both cases.
     */
    private void predation(ManasSkillInstance instance, Player player, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("Mist", 0);
        if (player.isShiftKeyDown()) {
            cycleBlockMode(tag, player);
        }

        instance.markDirty();
    }

    /**
     * Block mode steps 0 to 1, 1 to 2, 2 to 3 and 3 to 4. Any other stored value, including 4,
     * falls to the default arm and returns to 1. The message names the mode being entered: 1 none,
     * 2 blocks, 3 fluids, 4 all.
     */
    private void cycleBlockMode(CompoundTag tag, Player player) {
        int newMode;
        Component message;
        switch (tag.getInt("blockMode")) {
            case 3:
                newMode = 4;
                message = Component.translatable("tensura.skill.predator.block_mode.all", this.getName());
                break;
            case 2:
                newMode = 3;
                message = Component.translatable("tensura.skill.predator.block_mode.fluid", this.getName());
                break;
            case 1:
                newMode = 2;
                message = Component.translatable("tensura.skill.predator.block_mode.blocks", this.getName());
                break;
            case 0:
            default:
                newMode = 1;
                message = Component.translatable("tensura.skill.predator.block_mode.none", this.getName());
        }

        tag.putInt("blockMode", newMode);
        player.displayClientMessage(message.copy().setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)), true);
    }

    /**
     * A held item takes the dissolving path, and an empty hand takes the effect-clearing path. In
     * both paths the checks run before the 2500 magicule spend, so a player with nothing to
     * dissolve or clear is not charged. A true result from spend ends the action before any
     * effect.
     */
    private void isolation(ManasSkillInstance instance, Player player, int mode) {
        ItemStack itemStack = player.getMainHandItem();
        if (!itemStack.isEmpty()) {
            if (!hasDissolvingEntry(player, itemStack)) {
                player.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.item").withStyle(ChatFormatting.RED));
                return;
            }
            if (TroverhaulUniqueSkillSupport.spend(player, 2500D)) return;
            dissolveItem(instance, player, itemStack);
            // Item dissolving sets its cooldown as soon as the spend succeeds: 30 when mastered,
            // 60 otherwise.
            instance.setCoolDown(instance.isMastered(player) ? 30 : 60, mode);
            return;
        }

        // The effect target is the entity looked at within 5 blocks. With no such target the
        // caster clears their own effects.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 5, false);
        LivingEntity affected = target != null ? target : player;
        if (!hasHarmfulEffects(affected)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_isolation_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, 2500D)) return;
        boolean success = removeHarmfulEffects(affected);
        // Particles, sound, mastery and cooldown (25 mastered, 50 otherwise) apply only when
        // removeHarmfulEffects reports a change.
        if (success) {
            emitIsolationParticles(affected);
            player.swing(InteractionHand.MAIN_HAND, true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_HEAL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            TroverhaulUniqueSkillSupport.mastery(instance, player, 8);
            instance.setCoolDown(instance.isMastered(player) ? 25 : 50, mode);
        }
    }

    /**
     * The severance amount is reset to zero before the effect check, whatever its value. Any
     * severance that was present already counts as success.
     */
    private boolean removeHarmfulEffects(LivingEntity affected) {
        IEffect effect = TensuraStorages.getEffectFrom(affected);
        boolean success = effect.getSeveranceAmount() > 0F;
        effect.setSeveranceAmount(0F);
        effect.markDirty();
        Predicate<Holder<MobEffect>> predicate = holder -> holder.value().getCategory() == MobEffectCategory.HARMFUL;
        return success || TensuraMobEffect.removePredicateEffect(affected, predicate, 2500D);
    }

    /**
     * Mirrors the two sources that removeHarmfulEffects acts on: a positive severance amount, or
     * any active effect in the HARMFUL category.
     */
    private boolean hasHarmfulEffects(LivingEntity affected) {
        if (TensuraStorages.getEffectFrom(affected).getSeveranceAmount() > 0F) return true;
        return affected.getActiveEffects().stream().anyMatch(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
    }

    /**
     * Matches the held item's registry key against the item field of each entry in the
     * ITEM_DISSOLVING data registry. No matching entry means the item cannot be dissolved.
     */
    private boolean hasDissolvingEntry(Player player, ItemStack itemStack) {
        Registry<ItemDissolving> registry = player.level().registryAccess().registryOrThrow(TensuraCustomData.ITEM_DISSOLVING);
        return registry.stream().anyMatch(dissolving -> dissolving.item().equals(BuiltInRegistries.ITEM.getKey(itemStack.getItem())));
    }

    /**
     * Uses the first registry entry for the item. It grants its magicule, heals its health value
     * only when that is positive, applies the slime-core handling and then removes one item. If no
     * entry is found, the failure message is sent instead, though isolation has already checked
     * for an entry.
     */
    private void dissolveItem(ManasSkillInstance instance, Player player, ItemStack itemStack) {
        Registry<ItemDissolving> registry = player.level().registryAccess().registryOrThrow(TensuraCustomData.ITEM_DISSOLVING);
        registry.stream().filter(dissolving -> dissolving.item().equals(BuiltInRegistries.ITEM.getKey(itemStack.getItem()))).findFirst().ifPresentOrElse(data -> {
            EnergyHelper.gainMagicule(player, data.magicule(), EnergyHelper.GainType.NORMAL);
            if (data.health() > 0D) {
                player.heal((float) data.health());
            }

            AbsorbDissolveSkill.applySlimeCore(player, itemStack);
            itemStack.shrink(1);
            player.swing(InteractionHand.MAIN_HAND, true);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.awardStat(Stats.ITEM_USED.get(itemStack.getItem()));
                CriteriaTriggers.CONSUME_ITEM.trigger(serverPlayer, itemStack);
            }

            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.EATER.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            TroverhaulUniqueSkillSupport.mastery(instance, player, 4);
        }, () -> player.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.item").withStyle(ChatFormatting.RED)));
    }

    /**
     * The aura size grows with the entity's SCALE attribute, 4 blocks per unit of scale. The two
     * waves sit at two thirds and one third of the bounding-box height, each sized from the box
     * width.
     */
    private void emitIsolationParticles(LivingEntity affected) {
        double size = affected.getAttributeValue(Attributes.SCALE) * 4D;
        TensuraParticleHelper.addServerAuraParticles(affected, TensuraParticleUtils.getBlackAura(0.5F, (float)size, -0.3F), 5, 0.01D);
        TensuraParticleHelper.spawnServerParticles(affected.level(), TensuraParticleUtils.getPurpleWave(0.9F, affected.getBbWidth() * 2.5F, -0.5F, true), affected.getX(), affected.getY() + affected.getBbHeight() * 0.66D, affected.getZ());
        TensuraParticleHelper.spawnServerParticles(affected.level(), TensuraParticleUtils.getBlackWave(1.0F, affected.getBbWidth() * 3.0F, -0.5F, true), affected.getX(), affected.getY() + affected.getBbHeight() * 0.33D, affected.getZ());
    }

    /**
     * Affects family members within a box 64 blocks out from the owner's bounding box, not a
     * sphere. With no member in range the action ends before the 3000 magicule spend.
     */
    private void familyShare(ManasSkillInstance instance, Player player, int mode) {
        List<LivingEntity> members = this.familyMembers(instance, player, 64.0D);
        if (members.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(player, 3000D)) return;
        // Mastered values are double or more: 500 instead of 250 magicules for player allies, 8
        // instead of 4 health, 250 instead of 100 spiritual health, and effect amplifier 1 instead
        // of 0. Both effects last 400 ticks.
        double shared = instance.isMastered(player) ? 500D : 250D;
        int affected = 0;
        for (LivingEntity ally : members) {
            ally.heal(instance.isMastered(player) ? 8F : 4F);
            healSpiritualHealth(ally, instance.isMastered(player) ? 250D : 100D);
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 400, instance.isMastered(player) ? 1 : 0, false, true, true));
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 400, instance.isMastered(player) ? 1 : 0, false, true, true));
            // Only player allies receive magicules, through the player capability, which is synced
            // right away so the client sees the new value.
            if (ally instanceof Player allyPlayer) {
                TensuraPlayerCapability.setMagicule(allyPlayer, TensuraPlayerCapability.getMagicule(allyPlayer) + shared);
                TensuraPlayerCapability.sync(allyPlayer);
            }
            affected++;
        }
        if (affected > 0) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.shared", affected).withStyle(ChatFormatting.LIGHT_PURPLE));
            TroverhaulUniqueSkillSupport.mastery(instance, player, 15);
            // Cooldown is 50 when mastered, 100 otherwise.
            instance.setCoolDown(instance.isMastered(player) ? 50 : 100, mode);
        }
    }

    /**
     * The target must be within 12 blocks and already a subordinate of the caster. These checks
     * run before the 1500 magicule spend, so invalid targets cost nothing.
     */
    private void bindFamily(ManasSkillInstance instance, Player player, int mode) {
        LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 12.0D, true);
        if (target == null || target == player || !SubordinateHelper.isSubordinate(player, target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        // A target already linked to another owner's family cannot be bound.
        if (targetStorage != null && targetStorage.getSkill(SkillRegistry.FAMILY.get())
                .map(skill -> skill.getOrCreateTag())
                .filter(tag -> tag.hasUUID("Troverhaul.Family.Owner") && !tag.getUUID("Troverhaul.Family.Owner").equals(player.getUUID()))
                .isPresent()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Binding can still fail after payment, when grantFamilySkill writes no link and the
        // target has no existing link to this owner. In that case the magicules stay spent and no
        // cooldown is set.
        if (TroverhaulUniqueSkillSupport.spend(player, 1500D)) return;
        if (!bindFamilyMember(instance, player, target)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }
        player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.bound", target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        TroverhaulUniqueSkillSupport.mastery(instance, player, 6);
        // The fixed 20 cooldown does not depend on mastery, unlike the other family modes.
        instance.setCoolDown(20, mode);
    }

    /**
     * With any other family player online, the teleport screen opens and this method charges
     * nothing. The spend, mastery and cooldown below apply only to the mob-only path.
     */
    private void openTeleportFamily(ManasSkillInstance instance, Player player, int mode) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        List<OpenFamilyTeleportScreenPacket.FamilyPlayer> players = onlineFamilyPlayers(serverPlayer, instance);
        if (!players.isEmpty()) {
            ModNetwork.sendTo(new OpenFamilyTeleportScreenPacket(players), serverPlayer);
            return;
        }

        // Mobs are counted before paying, so a call with no loaded mob family costs nothing. A
        // second check after teleporting covers the case where nothing moved.
        if (countTeleportableMobFamily(serverPlayer, instance) <= 0) {
            serverPlayer.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_mob_family").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (TroverhaulUniqueSkillSupport.spend(serverPlayer, this.getMagiculeCost(serverPlayer, instance, mode))) return;
        int count = teleportMobFamilyToOwner(serverPlayer, instance);
        if (count <= 0) {
            serverPlayer.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_mob_family").withStyle(ChatFormatting.GRAY));
            return;
        }

        serverPlayer.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.teleported_mobs", count).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Mastery grows with the number of mobs moved, at least 1. Cooldown is 45 when mastered,
        // 90 otherwise.
        TroverhaulUniqueSkillSupport.mastery(instance, serverPlayer, Math.max(1, count));
        instance.setCoolDown(instance.isMastered(serverPlayer) ? 45 : 90, mode);
    }

    /**
     * Requires full mastery (getMaxMastery, 6000). Here the packet only opens the selection screen
     * with the candidate abilities and the online family players. No cost, grant or cooldown
     * happens in this step.
     */
    private void transferSkill(ManasSkillInstance instance, Player player, int mode) {
        if (instance.getMastery() < this.getMaxMastery()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_mastery_required", this.getMaxMastery()).withStyle(ChatFormatting.RED));
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        List<TransferCandidate> candidates = transferCandidates(serverPlayer);
        if (candidates.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_transfer_skill").withStyle(ChatFormatting.GRAY));
            return;
        }
        List<OpenFamilyTransferScreenPacket.AbilityOption> abilities = candidates.stream().map(TransferCandidate::option).toList();
        ModNetwork.sendTo(new OpenFamilyTransferScreenPacket(abilities, onlineFamilyPlayers(serverPlayer, instance)), serverPlayer);
    }

    /**
     * Finishes a transfer chosen on the client. Carnation must be in a slot (getCarnation) and the
     * target must be an online player listed as family. The ability id must parse and must match
     * one of the owner's current candidates, so an id the owner does not hold is refused.
     */
    public static void transferAbilityToFamily(ServerPlayer owner, String abilityId, java.util.UUID targetId) {
        Optional<ManasSkillInstance> opt = getCarnation(owner);
        if (opt.isEmpty()) return;
        ManasSkillInstance instance = opt.get();

        // This request arrives outside onPressed, so slot access and cooldown are checked here
        // again.
        if (!instance.canInteractSkill(owner) || instance.onCoolDown(MODE_TRANSFER_SKILL)) return;
        if (instance.getMastery() < ((CarnationSkill) instance.getSkill()).getMaxMastery()) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_mastery_required", ((CarnationSkill) instance.getSkill()).getMaxMastery()).withStyle(ChatFormatting.RED));
            return;
        }

        ServerPlayer target = null;
        MinecraftServer server = owner.getServer();
        if (server != null && targetId != null && isFamily(instance, targetId)) {
            target = server.getPlayerList().getPlayer(targetId);
        }
        if (target == null) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_family_target").withStyle(ChatFormatting.GRAY));
            return;
        }

        // A null id becomes an empty string so that tryParse runs without a null argument.
        ResourceLocation selectedId = ResourceLocation.tryParse(abilityId == null ? "" : abilityId);
        if (selectedId == null) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_transfer_skill").withStyle(ChatFormatting.GRAY));
            return;
        }
        Optional<TransferCandidate> selected = ((CarnationSkill) instance.getSkill()).transferCandidates(owner).stream()
                .filter(entry -> selectedId.equals(entry.id()))
                .findFirst();
        if (selected.isEmpty()) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.no_transfer_skill").withStyle(ChatFormatting.GRAY));
            return;
        }

        TransferCandidate candidate = selected.get();
        ManasSkillInstance selectedInstance = candidate.instance();
        if (!canTransferToTarget(owner, target, instance, candidate)) return;
        // Base cost is split 75% to the owner and 25% to the target. For example, an acquiring
        // cost of 100,000 with the MP cost game rule at 100 gives a base of 100,000, so the owner
        // pays 75,000 and the target 25,000.
        double baseCost = transferBaseCost(selectedInstance, owner);
        double ownerCost = baseCost * 0.75D;
        double targetCost = baseCost * 0.25D;
        // Both balances are checked before either is charged, so a target that cannot pay leaves
        // the owner untouched. The owner's own failure message comes from
        // hasPermanentMagiculeCost.
        if (!hasPermanentMagiculeCost(owner, ownerCost, selectedInstance.getSkill())) return;
        if (!hasPermanentMagiculeCost(target, targetCost, selectedInstance.getSkill())) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_target_cost", target.getDisplayName()).withStyle(ChatFormatting.GRAY));
            return;
        }

        // Each spend returns a snapshot taken before the change, which the failure branch uses to
        // undo that spend.
        PermanentMagiculeState ownerState = spendPermanentMagiculeCost(owner, ownerCost);
        PermanentMagiculeState targetState = spendPermanentMagiculeCost(target, targetCost);
        // The grant is counted only when learning succeeds. A successful transfer sets a 1200
        // cooldown on the transfer mode.
        if (SkillHelper.learnSkill(target, selectedInstance.getSkill())) {
            recordTransferGrant(instance, target, selectedInstance);
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transferred", selectedInstance.getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GOLD));
            target.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transferred_received", selectedInstance.getChatDisplayName(true), owner.getDisplayName()).withStyle(ChatFormatting.GOLD));
            TroverhaulUniqueSkillSupport.mastery(instance, owner, 30);
            instance.setCoolDown(1200, MODE_TRANSFER_SKILL);
        } else {
            // Learning failed, so both permanent magicule payments are refunded.
            ownerState.restore(owner);
            targetState.restore(target);
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_failed", selectedInstance.getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Refuses targets that already hold the ability, or that have reached this owner's grant limit
     * for the skill type. Magic and battlewill abilities are not of type Skill, so they skip the
     * limit check. Returns false without a message when the target has no skill storage.
     */
    private static boolean canTransferToTarget(ServerPlayer owner, ServerPlayer target, ManasSkillInstance carnationInstance, TransferCandidate candidate) {
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) return false;
        if (targetStorage.getSkill(candidate.id()).isPresent()) {
            owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_failed", candidate.instance().getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (candidate.instance().getSkill() instanceof Skill skill) {
            int limit = transferLimit(skill.getType());
            if (limit > 0 && countTransferGrants(carnationInstance, target, skill.getType()) >= limit) {
                owner.sendSystemMessage(Component.translatable("troverhaul.skill.carnation.transfer_limit", target.getDisplayName(), transferLeafName(candidate.leaf()), limit).withStyle(ChatFormatting.GRAY));
                return false;
            }
        }
        return true;
    }

    // Grant counts only apply to the target's current generation; a character reset starts a new one.
    private static int countTransferGrants(ManasSkillInstance carnationInstance, ServerPlayer target, Skill.SkillType type) {
        CompoundTag record = transferGrantRecord(carnationInstance, target);
        if (record.getLong(TAG_TRANSFER_GRANT_GENERATION) != transferGrantGeneration(target)) return 0;
        return record.getInt(type.name());
    }

    /**
     * Only skill types with a positive limit are counted. The record is replaced by a fresh one
     * when its generation differs from the target's current generation. For example, after one
     * reset the target's generation is 1, a stored record at 0 is dropped, and the new record
     * starts at 1 with a count of 1.
     */
    private static void recordTransferGrant(ManasSkillInstance carnationInstance, ServerPlayer target, ManasSkillInstance granted) {
        if (!(granted.getSkill() instanceof Skill skill) || transferLimit(skill.getType()) <= 0) return;
        CompoundTag grants = carnationInstance.getOrCreateTag().getCompound(TAG_TRANSFER_GRANT_COUNTS);
        String targetKey = target.getUUID().toString();
        CompoundTag record = grants.getCompound(targetKey);
        long generation = transferGrantGeneration(target);
        if (record.getLong(TAG_TRANSFER_GRANT_GENERATION) != generation) {
            record = new CompoundTag();
            record.putLong(TAG_TRANSFER_GRANT_GENERATION, generation);
        }
        record.putInt(skill.getType().name(), record.getInt(skill.getType().name()) + 1);
        // getCompound returns a detached empty compound when a key is missing. Both records are
        // therefore put back explicitly, or a first grant would never be stored.
        grants.put(targetKey, record);
        carnationInstance.getOrCreateTag().put(TAG_TRANSFER_GRANT_COUNTS, grants);
        carnationInstance.markDirty();
    }

    private static CompoundTag transferGrantRecord(ManasSkillInstance carnationInstance, ServerPlayer target) {
        CompoundTag grants = carnationInstance.getOrCreateTag().getCompound(TAG_TRANSFER_GRANT_COUNTS);
        return grants.getCompound(target.getUUID().toString());
    }

    /**
     * A target that has never been reset reads generation 0, the default for a missing long.
     */
    private static long transferGrantGeneration(ServerPlayer target) {
        return target.getPersistentData().getLong(TAG_TRANSFER_GRANT_PLAYER_GENERATION);
    }

    /**
     * Raises the generation by one in the player's persistent data. Every owner's stored counts
     * for this player then stop matching and read as 0.
     */
    public static void handleCharacterReset(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().putLong(TAG_TRANSFER_GRANT_PLAYER_GENERATION, transferGrantGeneration(player) + 1L);
    }

    /**
     * Grant limits per target and per skill type within one generation: common 12, extra 6,
     * intrinsic 6, resistance 4, unique 3. Any other type returns -1, which both
     * canTransferToTarget and recordTransferGrant read as no limit and no counting.
     */
    private static int transferLimit(Skill.SkillType type) {
        return switch (type) {
            case COMMON -> 12;
            case EXTRA -> 6;
            case INTRINSIC -> 6;
            case RESISTANCE -> 4;
            case UNIQUE -> 3;
            default -> -1;
        };
    }

    /**
     * Gives the category label used in the limit message. The switch has no default, so every leaf
     * category needs an arm here.
     */
    private static Component transferLeafName(OpenFamilyTransferScreenPacket.LeafCategory leaf) {
        return switch (leaf) {
            case SKILL_COMMON -> Component.translatable("troverhaul.screen.family_transfer.category.common");
            case SKILL_EXTRA -> Component.translatable("troverhaul.screen.family_transfer.category.extra");
            case SKILL_INTRINSIC -> Component.translatable("troverhaul.screen.family_transfer.category.intrinsic");
            case SKILL_RESISTANCE -> Component.translatable("troverhaul.screen.family_transfer.category.resistance");
            case SKILL_UNIQUE -> Component.translatable("troverhaul.screen.family_transfer.category.unique");
            case BATTLEWILL -> Component.translatable("troverhaul.screen.family_transfer.root.battlewill");
            case MAGIC_ASPECTUAL -> Component.translatable("troverhaul.screen.family_transfer.category.aspectual");
            case MAGIC_MISC -> Component.translatable("troverhaul.screen.family_transfer.category.miscellaneous");
            case MAGIC_SPIRITUAL -> Component.translatable("troverhaul.screen.family_transfer.category.spiritual");
            case MAGIC_SUMMONING -> Component.translatable("troverhaul.screen.family_transfer.category.summoning");
        };
    }

    /**
     * For Tensura skills, the acquiring magicule cost is scaled by the MP_SKILL_COST game rule
     * read as a percentage. A rule of 50 halves the cost, and negative results become 0. Any other
     * skill uses a fixed 25,000.
     */
    private static double transferBaseCost(ManasSkillInstance instance, ServerPlayer player) {
        ManasSkill skill = instance.getSkill();
        if (skill instanceof TensuraSkill tensuraSkill) {
            double gameRuleMultiplier = player.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST) / 100.0;
            return Math.max(0D, tensuraSkill.getAcquiringMagiculeCost(instance) * gameRuleMultiplier);
        }
        return Math.max(0D, 25000D);
    }

    /**
     * Passes without checking when the amount is zero or less, when the player has infinite
     * materials, or when the player has no MAX_MAGICULE attribute. Otherwise the attribute's
     * current value must be strictly greater than the amount, so a player whose maximum equals the
     * cost is refused.
     */
    private static boolean hasPermanentMagiculeCost(ServerPlayer player, double amount, ManasSkill skill) {
        if (amount <= 0D || player.hasInfiniteMaterials()) return true;
        AttributeInstance attribute = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (attribute == null) return true;
        if (attribute.getValue() <= amount) {
            player.sendSystemMessage(Component.translatable("tensura.skill.acquire_failed.mp", skill.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    /**
     * Lowers the attribute's base value, which changes the maximum for good, and takes the same
     * amount from current magicules. With modifiers present, the new current is also capped at the
     * new maximum. For example, base 1,000,000 with 800,000 current and cost 75,000 leaves base
     * 925,000 and current 725,000. The snapshot keeps 1,000,000 and 800,000.
     */
    private static PermanentMagiculeState spendPermanentMagiculeCost(ServerPlayer player, double amount) {
        if (amount <= 0D || player.hasInfiniteMaterials()) return PermanentMagiculeState.none();
        AttributeInstance attribute = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (attribute == null) return PermanentMagiculeState.none();
        attribute.setBaseValue(attribute.getBaseValue() - amount);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The snapshot base is rebuilt as the lowered base plus the amount, which equals the value
        // before the change. The magicule is read before setMagicule, so it is also the value
        // before the change.
        PermanentMagiculeState state = new PermanentMagiculeState(attribute.getBaseValue() + amount, existence.getMagicule());
        if (attribute.getModifiers().isEmpty()) {
            existence.setMagicule(existence.getMagicule() - amount);
        } else {
            existence.setMagicule(Math.min(existence.getMagicule() - amount, attribute.getValue()));
        }
        existence.markDirty();
        return state;
    }

    /**
     * Snapshot taken before a permanent magicule spend. NaN fields mark that nothing was spent, so
     * restore does nothing for bypassed players.
     */
    private record PermanentMagiculeState(double maxMagiculeBase, double magicule) {
        static PermanentMagiculeState none() {
            return new PermanentMagiculeState(Double.NaN, Double.NaN);
        }

        /**
         * Puts back the old base maximum and the old current magicule, overwriting anything gained
         * or lost in between.
         */
        void restore(ServerPlayer player) {
            if (Double.isNaN(maxMagiculeBase) || player == null) return;
            AttributeInstance attribute = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (attribute == null) return;
            attribute.setBaseValue(maxMagiculeBase);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(magicule);
            existence.markDirty();
        }
    }

    /**
     * Adds the target to the roster only once the target's Family skill points at this owner,
     * either newly written or already there. The revocation store's restore is called for the
     * pair, the counterpart of the revoke done on removal.
     */
    public static boolean bindFamilyMember(ManasSkillInstance instance, Player owner, LivingEntity target) {
        if (instance == null || owner == null || target == null || target == owner) return false;
        if (!SubordinateHelper.isSubordinate(owner, target)) return false;
        boolean changed = grantFamilySkill(owner, target);
        if (!changed && !hasFamilyLinkToOwner(target, owner.getUUID())) return false;
        FamilyData.addMember(instance, target.getUUID(), target.getName().getString());
        if (owner.getServer() != null) {
            FamilyRevocationData.get(owner.getServer()).restore(owner.getUUID(), target.getUUID());
        }
        return true;
    }

    /**
     * Runs inside FamilySkill.runPreservingTensuraOwnership. A Family skill that already names any
     * owner is left unchanged. A target without the skill learns it at mastery -1 first. The skill
     * is then looked up again and linked to this owner. The one-element array lets the lambda
     * report whether a link was written.
     */
    public static boolean grantFamilySkill(Player owner, LivingEntity target) {
        if (owner == null || target == null) return false;
        java.util.UUID ownerId = owner.getUUID();
        boolean[] changed = new boolean[] { false };
        FamilySkill.runPreservingTensuraOwnership(target, () -> {
            SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
            if (targetStorage == null) return;

            Optional<ManasSkillInstance> family = targetStorage.getSkill(SkillRegistry.FAMILY.get());
            if (family.isPresent()) {
                CompoundTag tag = family.get().getOrCreateTag();
                if (tag.hasUUID("Troverhaul.Family.Owner")) {
                    if (tag.getUUID("Troverhaul.Family.Owner").equals(ownerId)) return;
                    return;
                }
            } else if (!SkillHelper.learnSkill(target, SkillRegistry.FAMILY.get(), -1)) {
                return;
            }

            // Looked up again because the instance that learnSkill stored is the one that must
            // receive the link.
            Optional<ManasSkillInstance> refreshed = targetStorage.getSkill(SkillRegistry.FAMILY.get());
            if (refreshed.isEmpty()) return;
            CompoundTag tag = refreshed.get().getOrCreateTag();
            if (!tag.hasUUID("Troverhaul.Family.Owner") || !tag.getUUID("Troverhaul.Family.Owner").equals(ownerId)) {
                FamilySkill.linkToOwner(refreshed.get(), ownerId);
                targetStorage.markDirty();
                changed[0] = true;
            }
        });
        return changed[0];
    }

    /**
     * Returns only living members, other than the owner, inside the owner's bounding box grown by
     * range on every side. Members in unloaded areas or in other dimensions are not found.
     */
    private List<LivingEntity> familyMembers(ManasSkillInstance instance, Player owner, double range) {
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity nearby : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range), entity -> entity != owner && entity.isAlive())) {
            if (isFamily(instance, nearby.getUUID())) {
                result.add(nearby);
            }
        }
        return result;
    }

    private void addFamilyMember(ManasSkillInstance instance, java.util.UUID uuid, String name) {
        FamilyData.addMember(instance, uuid, name);
    }
    public static boolean isFamily(ManasSkillInstance instance, java.util.UUID uuid) { return FamilyData.isMember(instance, uuid); }

    /**
     * Requires Carnation to be both stored and in a slot. Stored-only lookups use
     * getStoredCarnation or getStoredFamilyInstance.
     */
    public static Optional<ManasSkillInstance> getCarnation(Player player) {
        Optional<ManasSkillInstance> opt = getStoredCarnation(player);
        return opt.filter(instance -> instance.getSkill() instanceof CarnationSkill skill && skill.isInSlot(player));
    }

    public static Optional<ManasSkillInstance> getOwnedFamilyInstance(Player player) {
        return getStoredFamilyInstance(player);
    }

    /**
     * Carnation takes precedence. A player who still has only Sentient Being is treated as a
     * family owner through that instance, which holds the same FamilyData roster.
     */
    public static Optional<ManasSkillInstance> getStoredFamilyInstance(Player player) {
        Optional<ManasSkillInstance> carnation = getStoredCarnation(player);
        if (carnation.isPresent()) return carnation;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return Optional.empty();
        return storage.getSkill(SkillRegistry.SENTIENT_BEING.get());
    }

    public static boolean hasUsableFamilyOwner(Player player) {
        return getOwnedFamilyInstance(player).isPresent();
    }

    private static Optional<ManasSkillInstance> getStoredCarnation(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return Optional.empty();
        return storage.getSkill(SkillRegistry.CARNATION.get());
    }

    public static boolean hasStoredCarnation(Player player) {
        return getStoredCarnation(player).isPresent();
    }

    /**
     * Lists every online player on the roster except the owner, by UUID and profile name. Offline
     * members and mobs are never included.
     */
    public static List<OpenFamilyTeleportScreenPacket.FamilyPlayer> onlineFamilyPlayers(ServerPlayer owner, ManasSkillInstance instance) {
        MinecraftServer server = owner.getServer();
        if (server == null) return List.of();
        List<OpenFamilyTeleportScreenPacket.FamilyPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == owner || !isFamily(instance, player.getUUID())) continue;
            result.add(new OpenFamilyTeleportScreenPacket.FamilyPlayer(player.getUUID(), player.getGameProfile().getName()));
        }
        return result;
    }

    public static void openFamilyManagement(ServerPlayer player, ManasSkillInstance instance) {
        openFamilyManagement(player, instance, OpenFamilyScreenPacket.ScreenMode.MANAGE);
    }

    public static void openFamilyManagement(ServerPlayer player, ManasSkillInstance instance, OpenFamilyScreenPacket.ScreenMode mode) {
        ModNetwork.sendTo(OpenFamilyScreenPacket.ownerView(instance, player, mode), player);
    }

    public static void openFamilyManagementFor(ServerPlayer player) {
        openFamilyManagementFor(player, OpenFamilyScreenPacket.ScreenMode.VIEW);
    }

    /**
     * Owners, by Carnation or Sentient Being, open their own roster in the requested mode. A
     * member opens the owner's roster through memberView, and only if the owner, resolved from the
     * member's Family skill, is found and owns a family instance. A MANAGE request from a member
     * is lowered to VIEW.
     */
    public static boolean openFamilyManagementFor(ServerPlayer player, OpenFamilyScreenPacket.ScreenMode mode) {
        Optional<ManasSkillInstance> ownerFamily = getOwnedFamilyInstance(player);
        if (ownerFamily.isPresent()) {
            openFamilyManagement(player, ownerFamily.get(), mode);
            return true;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        Optional<ManasSkillInstance> family = storage.getSkill(SkillRegistry.FAMILY.get());
        if (family.isEmpty()) return false;
        ServerPlayer owner = FamilySkill.resolveOwner(player, family.get());
        if (owner == null) return false;
        Optional<ManasSkillInstance> ownerInstance = getOwnedFamilyInstance(owner);
        OpenFamilyScreenPacket.ScreenMode memberMode = mode == OpenFamilyScreenPacket.ScreenMode.MANAGE
                ? OpenFamilyScreenPacket.ScreenMode.VIEW
                : mode;
        if (ownerInstance.isEmpty()) return false;
        ModNetwork.sendTo(OpenFamilyScreenPacket.memberView(ownerInstance.get(), owner, player, memberMode), player);
        return true;
    }

    /**
     * Order matters: the roster entry is removed first, and a missing entry ends the call without
     * writing a revocation. Only an online target's Family link is revoked here, and only when it
     * still names this owner. For an offline target only the revocation record is written.
     */
    public static boolean removeFamilyMember(ServerPlayer owner, java.util.UUID targetId) {
        boolean removed = removeStoredFamilyMember(owner, targetId);
        if (!removed) return false;

        if (owner.getServer() != null) {
            FamilyRevocationData.get(owner.getServer()).revoke(owner.getUUID(), targetId);
        }
        ServerPlayer target = owner.getServer() == null ? null : owner.getServer().getPlayerList().getPlayer(targetId);
        if (target != null) {
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            if (storage != null) {
                storage.getSkill(SkillRegistry.FAMILY.get())
                        .filter(family -> family.getOrCreateTag().hasUUID("Troverhaul.Family.Owner")
                                && family.getOrCreateTag().getUUID("Troverhaul.Family.Owner").equals(owner.getUUID()))
                        .ifPresent(family -> FamilySkill.revokeLink(target, family));
            }
        }
        return true;
    }

    public static boolean removeStoredFamilyMember(ServerPlayer owner, java.util.UUID targetId) {
        Optional<ManasSkillInstance> opt = getStoredFamilyInstance(owner);
        if (opt.isEmpty() || !FamilyData.isMember(opt.get(), targetId)) return false;
        FamilyData.removeMember(opt.get(), targetId);
        opt.get().markDirty();
        return true;
    }

    /**
     * Drops roster entries that the revocation store marks as revoked for this owner and returns
     * how many were dropped. The member list is copied first because removeMember changes the
     * roster during the loop.
     */
    public static int pruneRevokedFamilyMembers(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) return 0;
        Optional<ManasSkillInstance> opt = getStoredFamilyInstance(owner);
        if (opt.isEmpty()) return 0;
        FamilyRevocationData revocations = FamilyRevocationData.get(owner.getServer());
        int removed = 0;
        for (FamilyData.Settings settings : List.copyOf(FamilyData.members(opt.get()))) {
            if (!revocations.isRevoked(owner.getUUID(), settings.id())) continue;
            FamilyData.removeMember(opt.get(), settings.id());
            removed++;
        }
        return removed;
    }

    /**
     * Clears both sides for a reset player: its own membership in someone else's family, and any
     * family it owns as Carnation. Members of a Sentient Being-only roster are not touched by the
     * second step.
     */
    public static void handlePlayerReset(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage != null) {
            storage.getSkill(SkillRegistry.FAMILY.get()).ifPresent(family -> cleanupFamilyMemberRecord(player, family, true));
        }
        getStoredCarnation(player).ifPresent(carnation -> cleanupCarnationOwnerRecord(player, carnation, true));
    }

    /**
     * A Family skill without an owner UUID only needs its link revoked, when asked. Otherwise the
     * break is recorded in the revocation store even when the owner is offline, so the owner's
     * roster can be pruned later. The roster entry is removed right away only from an online
     * owner's stored Carnation.
     */
    private static void cleanupFamilyMemberRecord(ServerPlayer player, ManasSkillInstance family, boolean revokeSkill) {
        if (player == null || family == null || player.getServer() == null) return;
        CompoundTag tag = family.getOrCreateTag();
        if (!tag.hasUUID("Troverhaul.Family.Owner")) {
            if (revokeSkill) FamilySkill.revokeLink(player, family);
            return;
        }

        java.util.UUID ownerId = tag.getUUID("Troverhaul.Family.Owner");
        MinecraftServer server = player.getServer();
        FamilyRevocationData.get(server).revoke(ownerId, player.getUUID());

        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            getStoredCarnation(owner).ifPresent(instance -> {
                if (FamilyData.isMember(instance, player.getUUID())) {
                    FamilyData.removeMember(instance, player.getUUID());
                }
            });
        }

        if (revokeSkill) FamilySkill.revokeLink(player, family);
    }

    /**
     * The member list is copied because each entry is removed inside the loop. Every member gets a
     * revocation record whether online or not. Only online members whose Family skill names this
     * owner lose their link, and only when revokeOnlineFamilySkills is true.
     */
    private static void cleanupCarnationOwnerRecord(ServerPlayer player, ManasSkillInstance carnation, boolean revokeOnlineFamilySkills) {
        if (player == null || carnation == null || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        List<FamilyData.Settings> members = List.copyOf(FamilyData.members(carnation));
        for (FamilyData.Settings settings : members) {
            FamilyRevocationData.get(server).revoke(player.getUUID(), settings.id());

            ServerPlayer member = server.getPlayerList().getPlayer(settings.id());
            if (revokeOnlineFamilySkills && member != null) {
                SkillStorage storage = SkillAPI.getSkillsFrom(member);
                if (storage != null) {
                    storage.getSkill(SkillRegistry.FAMILY.get())
                            .filter(family -> family.getOrCreateTag().hasUUID("Troverhaul.Family.Owner")
                                    && family.getOrCreateTag().getUUID("Troverhaul.Family.Owner").equals(player.getUUID()))
                            .ifPresent(family -> FamilySkill.revokeLink(member, family));
                }
            }
            FamilyData.removeMember(carnation, settings.id());
        }
    }

    /**
     * The repair pass runs on its own 600-tick throttle before any migration. Once the done flag
     * is set, later calls return only the repair count.
     */
    public static int migrateLoadedSubordinatesToFamily(ServerPlayer owner, ManasSkillInstance instance) {
        int repaired = repairLoadedFamilySubordinates(owner, instance);
        if (instance.getOrCreateTag().getBoolean(TAG_SUBORDINATE_MIGRATION_DONE)) return repaired;

        // The full migration scan runs at most once every 200 game ticks per owner. The timestamp
        // is written before the scan, so even a scan that finds nothing waits the full interval.
        long now = owner.level().getGameTime();
        long last = owner.getPersistentData().getLong(TAG_SUBORDINATE_MIGRATION_LAST);
        if (now - last < 200L) return repaired;
        owner.getPersistentData().putLong(TAG_SUBORDINATE_MIGRATION_LAST, now);

        MinecraftServer server = owner.getServer();
        if (server == null) return 0;
        int migrated = 0;
        // Scans every loaded entity in every level. A subordinate is added only once its Family
        // skill points at this owner, and entries already on the roster are skipped, so duplicates
        // are not created.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living) || living == owner || !living.isAlive()) continue;
                if (!SubordinateHelper.isSubordinate(owner, living)) continue;
                boolean linked = grantFamilySkill(owner, living) || hasFamilyLinkToOwner(living, owner.getUUID());
                if (!linked || FamilyData.isMember(instance, living.getUUID())) continue;
                FamilyData.addMember(instance, living.getUUID(), living.getName().getString());
                migrated++;
            }
        }
        // The done flag is set only when something was migrated or the roster is already
        // non-empty. An owner with no members and no subordinates is scanned again after each
        // interval.
        if (migrated > 0 || !FamilyData.members(instance).isEmpty()) {
            instance.getOrCreateTag().putBoolean(TAG_SUBORDINATE_MIGRATION_DONE, true);
            instance.markDirty();
        }
        return repaired + migrated;
    }

    /**
     * Runs at most once every 600 game ticks per owner, throttled through persistent data. For
     * each roster entry, a revoked entry is removed. A loaded, living member whose link is missing
     * gets it rewritten. A linked member that is no longer a subordinate gets its ownership
     * restored. Each fix adds one to the returned count.
     */
    public static int repairLoadedFamilySubordinates(ServerPlayer owner, ManasSkillInstance instance) {
        long now = owner.level().getGameTime();
        long last = owner.getPersistentData().getLong(TAG_FAMILY_OWNERSHIP_REPAIR_LAST);
        if (now - last < 600L) return 0;
        owner.getPersistentData().putLong(TAG_FAMILY_OWNERSHIP_REPAIR_LAST, now);

        MinecraftServer server = owner.getServer();
        if (server == null) return 0;
        int repaired = 0;
        FamilyRevocationData revocations = FamilyRevocationData.get(server);
        for (FamilyData.Settings settings : FamilyData.members(instance)) {
            if (revocations.isRevoked(owner.getUUID(), settings.id())) {
                FamilyData.removeMember(instance, settings.id());
                repaired++;
                continue;
            }

            // Entries whose entity is not loaded in any level are skipped without change, so
            // offline or unloaded members are repaired on a later pass.
            LivingEntity member = loadedEntity(server, settings.id());
            if (member == null || member == owner || !member.isAlive()) continue;

            boolean linked = hasFamilyLinkToOwner(member, owner.getUUID());
            if (!linked) {
                grantFamilySkill(owner, member);
                linked = hasFamilyLinkToOwner(member, owner.getUUID());
                if (linked) repaired++;
            }
            if (!linked) continue;

            boolean subordinate = SubordinateHelper.isSubordinate(owner, member);
            if (!subordinate && restoreFamilySubordinateOwnership(owner, member)) repaired++;
        }
        return repaired;
    }

    /**
     * Runs only on the server side and only for players that own a family instance, by Carnation
     * or by Sentient Being. With no such instance it returns 0.
     */
    public static int sustainFamilySpirits(ServerPlayer owner) {
        if (owner == null || owner.level().isClientSide()) return 0;
        Optional<ManasSkillInstance> instance = getOwnedFamilyInstance(owner);
        return instance.map(family -> sustainFamilySpirits(owner, family)).orElse(0);
    }

    /**
     * Looks only at roster entries whose settings enable spiritSustain, that are loaded and alive,
     * and that are tied to the owner as a subordinate or through a Family link. One member can add
     * up to 2 to the count, one for each helper that acted on it.
     */
    public static int sustainFamilySpirits(ServerPlayer owner, ManasSkillInstance instance) {
        MinecraftServer server = owner.getServer();
        if (server == null || instance == null || !owner.isAlive()) return 0;
        int sustained = 0;
        for (FamilyData.Settings settings : FamilyData.members(instance)) {
            if (!settings.spiritSustain()) continue;
            LivingEntity member = loadedEntity(server, settings.id());
            if (member == null || member == owner || !member.isAlive()) continue;
            if (!FamilyData.isMember(instance, member.getUUID())) continue;
            if (!SubordinateHelper.isSubordinate(owner, member) && !hasFamilyLinkToOwner(member, owner.getUUID())) continue;
            IExistence existence = TensuraStorages.getExistenceFrom(member);
            if (!isSpiritLike(member, existence)) continue;
            if (sustainSummonedSpirit(owner, member, existence)) sustained++;
            if (feedSpiritualForm(owner, member, existence)) sustained++;
        }
        return sustained;
    }

    /**
     * Any one of four signs is enough: the elemental-spirit interface, the SPIRITUAL entity tag,
     * spiritual form, or a positive summon timer.
     */
    private static boolean isSpiritLike(LivingEntity member, IExistence existence) {
        return member instanceof IElementalSpirit
                || member.getType().is(TensuraEntityTags.SPIRITUAL)
                || existence.isSpiritualForm()
                || existence.getSummonedSecond() > 0;
    }

    /**
     * Applies only to summoned members that still have a summoner and remain subordinates of the
     * owner. Remaining time below 5 seconds is raised to 5. For example, 2 becomes 5 and 7 stays
     * 7, so a tied summon does not expire on this path.
     */
    private static boolean sustainSummonedSpirit(ServerPlayer owner, LivingEntity member, IExistence existence) {
        if (existence.getSummoner() == null || existence.getSummonedSecond() <= 0) return false;
        if (!SubordinateHelper.isSubordinate(owner, member)) return false;
        if (existence.getSummonedSecond() >= FAMILY_SPIRIT_SUSTAIN_SECONDS) return false;
        existence.setSummonedSecond(FAMILY_SPIRIT_SUSTAIN_SECONDS);
        existence.markDirty();
        return true;
    }

    // Tops up a spiritual-form member outside the spiritual world from the owner's magicules, at a loss.
    private static boolean feedSpiritualForm(ServerPlayer owner, LivingEntity member, IExistence existence) {
        // Does nothing in the spiritual world, for members not in spiritual form, for members with
        // no positive maximum, or when the member is already full.
        if (!existence.isSpiritualForm() || SkillUtils.inSpiritualWorld(member.level().dimension())) return false;
        double maxMagicule = EnergyHelper.getMaxMagicule(member);
        double current = existence.getMagicule();
        if (maxMagicule <= 0D || current >= maxMagicule) return false;

        // The reserve target is the larger of three times the per-tick spiritual loss and 5% of
        // the maximum. Sleep mode raises it to the full maximum. For example, with a maximum of
        // 10,000, a current of 200 and a configured loss of 20, the reserve is max(60, 500) = 500,
        // so the member gains 300.
        double drain = Math.max(1D, EnergyHelper.CONFIG.spiritualMagiculeLost);
        double targetReserve = Math.max(drain * 3D, maxMagicule * 0.05D);
        if (existence.getSleepModeTime() > 0) targetReserve = maxMagicule;
        double recipientGain = Math.min(maxMagicule - current, Math.max(0D, targetReserve - current));
        if (recipientGain <= 0D) return false;

        // Efficiency is fixed at 0.85 within the 0.01 to 1 clamp. The owner pays gain / 0.85, so
        // the 300 gain above costs about 352.9. Nothing changes unless the owner can pay in full.
        double efficiency = Math.max(0.01D, Math.min(1D, 0.85D));
        double ownerCost = recipientGain / efficiency;
        if (!drainOwnerMagicules(owner, ownerCost)) return false;

        existence.setMagicule(Math.min(maxMagicule, current + recipientGain));
        existence.markDirty();
        return true;
    }

    /**
     * The owner must keep 10% of their maximum magicule after paying. For example, with a maximum
     * of 100,000 and 10,300 current, a cost of 352.9 would leave about 9,947, below the 10,000
     * reserve, so it is refused. Infinite materials or a zero cost always pass.
     */
    private static boolean drainOwnerMagicules(ServerPlayer owner, double amount) {
        if (amount <= 0D || owner.hasInfiniteMaterials()) return true;
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        double reserve = EnergyHelper.getMaxMagicule(owner) * 0.10D;
        if (ownerExistence.getMagicule() - amount < reserve) return false;
        ownerExistence.setMagicule(ownerExistence.getMagicule() - amount);
        ownerExistence.markDirty();
        return true;
    }

    /**
     * True only when the member has the Family skill and its owner UUID equals ownerId. No skill
     * storage, no skill or no owner tag gives false.
     */
    private static boolean hasFamilyLinkToOwner(LivingEntity member, java.util.UUID ownerId) {
        SkillStorage storage = SkillAPI.getSkillsFrom(member);
        if (storage == null) return false;
        return storage.getSkill(SkillRegistry.FAMILY.get())
                .map(ManasSkillInstance::getOrCreateTag)
                .filter(tag -> tag.hasUUID("Troverhaul.Family.Owner"))
                .map(tag -> tag.getUUID("Troverhaul.Family.Owner").equals(ownerId))
                .orElse(false);
    }

    /**
     * Server side only, and only for members not already subordinate. The owner is restored only
     * when no permanent owner, temporary owner or summoner points at another player. It then
     * becomes the permanent owner with the temporary owner and summoner cleared. The ISubordinate
     * owner is reset only if it is unset or already this owner.
     */
    public static boolean restoreFamilySubordinateOwnership(ServerPlayer owner, LivingEntity member) {
        if (owner == null || member == null || member == owner || member.level().isClientSide()) return false;
        if (SubordinateHelper.isSubordinate(owner, member)) return false;

        java.util.UUID ownerId = owner.getUUID();
        IExistence existence = TensuraStorages.getExistenceFrom(member);
        java.util.UUID permanentOwner = existence.getPermanentOwner();
        if (permanentOwner != null && !permanentOwner.equals(ownerId)) return false;
        java.util.UUID temporaryOwner = existence.getTemporaryOwner();
        if (temporaryOwner != null && !temporaryOwner.equals(ownerId)) return false;
        java.util.UUID summoner = existence.getSummoner();
        if (summoner != null && !summoner.equals(ownerId)) return false;

        existence.setPermanentOwner(ownerId);
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);
        existence.markDirty();
        if (member instanceof ISubordinate subordinate) {
            java.util.UUID subordinateOwner = subordinate.getOwnerUUID();
            if (subordinateOwner == null || subordinateOwner.equals(ownerId)) {
                subordinate.resetOwner(ownerId);
            }
        }
        return true;
    }

    /**
     * Returns the first living entity with this UUID found across all levels, or null when it is
     * not loaded anywhere or is not a LivingEntity.
     */
    private static LivingEntity loadedEntity(MinecraftServer server, java.util.UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Collects all targets before moving any, so the cross-dimension teleports do not change the
     * level entity lists while they are being iterated. Players are excluded because players on
     * the roster go through the teleport screen instead.
     */
    public static int teleportMobFamilyToOwner(ServerPlayer owner, ManasSkillInstance instance) {
        MinecraftServer server = owner.getServer();
        if (server == null) return 0;
        int teleported = 0;
        List<LivingEntity> targets = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living) || entity instanceof Player || !living.isAlive() || !isFamily(instance, living.getUUID())) continue;
                targets.add(living);
            }
        }
        for (LivingEntity living : targets) {
            SpawnPointHelper.teleportToAcrossDimensions(living, owner.level().dimension(), owner.getX(), owner.getY(), owner.getZ(), living.getYRot(), living.getXRot());
            // Teleported mobs drop their attack target and current path, so they do not head back
            // toward where they were.
            if (living instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            teleported++;
        }
        return teleported;
    }

    /**
     * Uses the same filter as teleportMobFamilyToOwner, so a positive count means the teleport has
     * at least one loaded mob to move.
     */
    public static int countTeleportableMobFamily(ServerPlayer owner, ManasSkillInstance instance) {
        MinecraftServer server = owner.getServer();
        if (server == null) return 0;
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living) || entity instanceof Player || !living.isAlive() || !isFamily(instance, living.getUUID())) continue;
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the result of the shared spend helper unchanged, for callers outside this class.
     */
    public static boolean spendFamilyTeleportCost(Player player, double cost) {
        return TroverhaulUniqueSkillSupport.spend(player, cost);
    }

    public static void addFamilyTeleportMastery(ManasSkillInstance instance, Player player, int amount) {
        TroverhaulUniqueSkillSupport.mastery(instance, player, amount);
    }

    /**
     * Candidates are sorted by root category order, then by leaf category enum order, then by
     * display name without regard to case, so the screen lists stay grouped and stable.
     */
    private List<TransferCandidate> transferCandidates(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return List.of();
        return storage.getLearnedSkills().stream()
                .map(skillInstance -> toTransferCandidate(skillInstance, player))
                .flatMap(Optional::stream)
                .sorted((a, b) -> {
                    int root = a.root().compareTo(b.root());
                    if (root != 0) return root;
                    int leaf = a.leaf().compareTo(b.leaf());
                    if (leaf != 0) return leaf;
                    return a.option().name().compareToIgnoreCase(b.option().name());
                })
                .toList();
    }

    /**
     * Drops abilities that are not transferable, have no category, or have no id. The cost comes
     * from the same transferBaseCost that transferAbilityToFamily charges, so the costs shown
     * match those paid.
     */
    private Optional<TransferCandidate> toTransferCandidate(ManasSkillInstance instance, ServerPlayer owner) {
        if (!isTransferableAbility(instance)) return Optional.empty();
        TransferCategory category = transferCategory(instance);
        if (category == null) return Optional.empty();
        ResourceLocation id = instance.getSkillId();
        if (id == null) return Optional.empty();
        double baseCost = transferBaseCost(instance, owner);
        return Optional.of(new TransferCandidate(id, instance, category.root(), category.leaf(), baseCost));
    }

    /**
     * Excludes temporary skills, Carnation, Family, every ultimate skill, anything matching
     * nullification, and config-blacklisted ids.
     */
    private static boolean isTransferableAbility(ManasSkillInstance skillInstance) {
        if (skillInstance == null || skillInstance.getSkill() == null) return false;
        if (isTemporaryTransferInstance(skillInstance)) return false;
        if (skillInstance.getSkill() == SkillRegistry.CARNATION.get()) return false;
        if (skillInstance.getSkill() == SkillRegistry.FAMILY.get()) return false;
        if (skillInstance.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE) return false;
        if (isNullification(skillInstance)) return false;
        return !isTransferBlacklisted(skillInstance);
    }

    /**
     * A remove time other than -1 marks an instance set to expire, which counts as temporary even
     * if it is not flagged as a temporary skill.
     */
    private static boolean isTemporaryTransferInstance(ManasSkillInstance skillInstance) {
        return skillInstance != null && (skillInstance.isTemporarySkill() || skillInstance.getRemoveTime() != -1);
    }

    /**
     * Common through unique skills map to leaves under the SKILL root, and other skill types give
     * null. Magic types map to MAGIC leaves through a switch with no default, so each magic type
     * needs an arm. Battlewill has one leaf, and anything else gives null.
     */
    private static TransferCategory transferCategory(ManasSkillInstance instance) {
        var skill = instance.getSkill();
        if (skill instanceof Skill tensuraSkill) {
            return switch (tensuraSkill.getType()) {
                case COMMON -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.SKILL, OpenFamilyTransferScreenPacket.LeafCategory.SKILL_COMMON);
                case EXTRA -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.SKILL, OpenFamilyTransferScreenPacket.LeafCategory.SKILL_EXTRA);
                case INTRINSIC -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.SKILL, OpenFamilyTransferScreenPacket.LeafCategory.SKILL_INTRINSIC);
                case RESISTANCE -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.SKILL, OpenFamilyTransferScreenPacket.LeafCategory.SKILL_RESISTANCE);
                case UNIQUE -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.SKILL, OpenFamilyTransferScreenPacket.LeafCategory.SKILL_UNIQUE);
                default -> null;
            };
        }
        if (skill instanceof Magic magic) {
            return switch (magic.getType()) {
                case ASPECTUAL -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.MAGIC, OpenFamilyTransferScreenPacket.LeafCategory.MAGIC_ASPECTUAL);
                case MISC -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.MAGIC, OpenFamilyTransferScreenPacket.LeafCategory.MAGIC_MISC);
                case SPIRITUAL -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.MAGIC, OpenFamilyTransferScreenPacket.LeafCategory.MAGIC_SPIRITUAL);
                case SUMMONING -> new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.MAGIC, OpenFamilyTransferScreenPacket.LeafCategory.MAGIC_SUMMONING);
            };
        }
        if (skill instanceof Battlewill) {
            return new TransferCategory(OpenFamilyTransferScreenPacket.RootCategory.BATTLEWILL, OpenFamilyTransferScreenPacket.LeafCategory.BATTLEWILL);
        }
        return null;
    }

    /**
     * Matches the NullificationSkill type, or the text nullification anywhere in the lower-cased
     * id or simple class name. A skill whose id merely contains that word is therefore excluded as
     * well.
     */
    private static boolean isNullification(ManasSkillInstance instance) {
        var skill = instance.getSkill();
        ResourceLocation id = instance.getSkillId();
        String idText = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        String className = skill == null ? "" : skill.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return skill instanceof NullificationSkill
                || idText.contains("nullification")
                || className.contains("nullification");
    }

    /**
     * An instance without an id counts as blacklisted. With no config or no list, nothing is
     * blacklisted. Entries are trimmed, null entries are skipped, and the full id must match
     * exactly, namespace included.
     */
    private static boolean isTransferBlacklisted(ManasSkillInstance skillInstance) {
        ResourceLocation skillId = skillInstance.getSkillId();
        if (skillId == null) return true;
        CarnationTransferConfig config = ConfigRegistry.getConfig(CarnationTransferConfig.class);
        if (config == null || config.skillBlacklist == null) return false;
        String id = skillId.toString();
        return config.skillBlacklist.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .anyMatch(id::equals);
    }

    private record TransferCategory(
            OpenFamilyTransferScreenPacket.RootCategory root,
            OpenFamilyTransferScreenPacket.LeafCategory leaf
    ) {}

    private record TransferCandidate(
            ResourceLocation id,
            ManasSkillInstance instance,
            OpenFamilyTransferScreenPacket.RootCategory root,
            OpenFamilyTransferScreenPacket.LeafCategory leaf,
            double baseCost
    ) {
        /**
         * Shown costs use the same 75% and 25% split that transferAbilityToFamily charges, taken
         * from baseCost, which was worked out when the candidate list was built.
         */
        OpenFamilyTransferScreenPacket.AbilityOption option() {
            return new OpenFamilyTransferScreenPacket.AbilityOption(
                    id.toString(),
                    instance.getChatDisplayName(true).getString(),
                    root,
                    leaf,
                    baseCost * 0.75D,
                    baseCost * 0.25D
            );
        }
    }

    /**
     * Same result as getCarnation(player).isPresent(): Carnation must be stored and in a slot.
     */
    public static boolean hasUsableCarnation(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return false;
        Optional<ManasSkillInstance> instance = storage.getSkill(SkillRegistry.CARNATION.get());
        return instance.isPresent() && instance.get().getSkill() instanceof CarnationSkill skill && skill.isInSlot(player);
    }

    /**
     * The owner's Carnation must be in a slot. The reward is 2% of the defeated entity's EP, with
     * a floor of 50. For example, 10,000 EP gives 200 and 1,000 EP gives 50. Family members within
     * a 96-block box receive it as spiritual health, and players also gain it as both living and
     * current EP.
     */
    public static void sharePredationRewards(Player owner, LivingEntity defeated) {
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage == null) return;
        Optional<ManasSkillInstance> opt = storage.getSkill(SkillRegistry.CARNATION.get());
        if (opt.isEmpty() || !(opt.get().getSkill() instanceof CarnationSkill carnation)) return;
        ManasSkillInstance instance = opt.get();
        if (!carnation.isInSlot(owner)) return;

        double reward = Math.max(50D, TroverhaulUniqueSkillSupport.ep(defeated) * 0.02D);
        for (LivingEntity family : carnation.familyMembers(instance, owner, 96.0D)) {
            // Ally boost lasts 400 ticks, at amplifier 1 when the owner's Carnation is mastered.
            // Regeneration is a fixed 160 ticks at amplifier 0.
            family.addEffect(new MobEffectInstance(TensuraMobEffects.ALLY_BOOST.get(), 400, instance.isMastered(owner) ? 1 : 0, false, true, true));
            family.addEffect(new MobEffectInstance(TensuraMobEffects.INSTANT_REGENERATION.get(), 160, 0, false, true, true));
            carnation.healSpiritualHealth(family, reward);
            if (family instanceof Player familyPlayer) {
                TensuraEPCapability.setLivingEP(familyPlayer, TensuraEPCapability.getEP(familyPlayer) + reward);
                TensuraEPCapability.setCurrentLivingEP(familyPlayer, TensuraEPCapability.getCurrentEP(familyPlayer) + reward);
            }
        }
    }

    /**
     * Skips entities whose maximum spiritual health is zero or less. Otherwise adds the amount,
     * capped at that maximum.
     */
    private void healSpiritualHealth(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxSpiritualHealth = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxSpiritualHealth <= 0D) return;
        existence.setSpiritualHealth(Math.min(maxSpiritualHealth, existence.getSpiritualHealth() + amount));
        existence.markDirty();
    }

    /**
     * Stomach contents are read from the SpatialStorage list in this Carnation instance's own tag,
     * so they stay with the instance rather than the player.
     */
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        SpatialStorageContainer container = new SpatialStorageContainer(81, 666);
        // The container is rebuilt from the stored tag on every call.
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", Tag.TAG_COMPOUND), provider);
        return container;
    }
}
