/*
 * Collects per-player evidence toward ultimate skill evolutions and answers whether each
 * evolution's requirements are met. Counters, per-UUID tick totals and seen-key sets live in a
 * compound under TAG inside the relevant skill instance's own tag, so each skill keeps separate
 * progress and a separate movement anchor. Data arrives by three routes: a snapshot from
 * captureActivation compared by recordActivation with the state after a skill use, tick for
 * periodic scans and movement, and the damage and death event handlers. Writes go through
 * read-modify-write helpers that put the compound back and mark the instance dirty, while the
 * has...Requirements predicates only read these values next to an EP threshold and mastery checks.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.support;

import com.github.syrabex.troverhaul.abilities.skills.ultimate.WorldMapSkill;
import com.github.syrabex.troverhaul.network.OpenWorldMapStructuresPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.template.subclass.IElementalSpirit;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "troverhaul")
public final class UltimateEvolutionProgress {
    /**
     * Root key of the progress compound inside each skill instance's tag; every counter key below
     * lives beneath it.
     */
    private static final String TAG = "Troverhaul.UltimateEvolutionProgress";
    /**
     * Read from the Gluttony instance's own tag, outside TAG; this class only reads it and never
     * writes it.
     */
    private static final String PREDATION_LIST = "predationList";

    private static final ResourceLocation GREED = ResourceLocation.fromNamespaceAndPath("tensura", "greed");
    private static final ResourceLocation LUST = ResourceLocation.fromNamespaceAndPath("tensura", "lust");
    private static final ResourceLocation WIND_DOMINATION = ResourceLocation.fromNamespaceAndPath("tensura", "wind_domination");
    private static final ResourceLocation SHADOW_STRIKER = ResourceLocation.fromNamespaceAndPath("tensura", "shadow_striker");
    private static final ResourceLocation COMMANDER = ResourceLocation.fromNamespaceAndPath("tensura", "commander");
    private static final ResourceLocation REVERSER = ResourceLocation.fromNamespaceAndPath("tensura", "reverser");
    private static final ResourceLocation TRAVELER = ResourceLocation.fromNamespaceAndPath("tensura", "traveler");

    private static final String MAMMON_GREED_FLARE = "Mammon.GreedFlare";
    private static final String MAMMON_DEATH_WISH = "Mammon.DeathWish";

    private static final String ASMODEUS_NAMED_SUBORDINATES = "Asmodeus.NamedSubordinates";
    private static final String ASMODEUS_BONDED_SUBORDINATE_TICKS = "Asmodeus.BondedSubordinateTicks";
    private static final String ASMODEUS_BONDED_SUBORDINATE_DEATHS = "Asmodeus.BondedSubordinateDeaths";

    private static final String HASTUR_SPRINT_DISTANCE = "Hastur.SprintDistance";

    private static final String TSUKUYOMI_INSTAKILL = "Tsukuyomi.InstakillMobKills";

    private static final String AMATERASU_NAMED_SUBORDINATES = "Amaterasu.NamedSubordinates";

    private static final String DEUS_BUFF_CONVERSIONS = "DeusExMachina.BuffConversions";
    private static final String DEUS_ALIGNMENT_REVERSES = "DeusExMachina.AlignmentReverses";
    private static final String DEUS_GEAR_PURIFICATIONS = "DeusExMachina.GearPurifications";

    private static final String WORLD_MAP_TRAVEL_DISTANCE = "WorldMap.TravelDistance";
    private static final String WORLD_MAP_TELEPORT_DISTANCE = "WorldMap.TeleportDistance";
    private static final String WORLD_MAP_VISITED_STRUCTURES = "WorldMap.VisitedStructures";
    private static final String WORLD_MAP_WARP_SHOTS = "WorldMap.WarpShots";

    private static final String CARNATION_ELEMENTAL_PREDATION = "Carnation.ElementalPredation";

    /**
     * Movement anchor: the last stored position and dimension, used to measure distance between
     * successive calls. It is stored per skill instance, so the Wind Domination and Traveler
     * anchors move independently.
     */
    private static final String LAST_HAS_POSITION = "Movement.HasLastPosition";
    private static final String LAST_DIMENSION = "Movement.LastDimension";
    private static final String LAST_X = "Movement.LastX";
    private static final String LAST_Y = "Movement.LastY";
    private static final String LAST_Z = "Movement.LastZ";

    /**
     * Distances in blocks. The death radius is compared squared (16 × 16 = 256), and the sprint
     * and teleport limits filter out per-call jumps too large to count as walking.
     */
    private static final double NAMED_SUBORDINATE_SCAN_RADIUS = 256.0D;
    private static final double BONDED_SUBORDINATE_RADIUS = 8.0D;
    private static final double SUBORDINATE_DEATH_RADIUS = 16.0D;
    private static final double SPRINT_DISTANCE_LIMIT_PER_SECOND = 32.0D;
    private static final double TELEPORT_DISTANCE_THRESHOLD = 64.0D;
    private static final double STRUCTURE_VISIT_RADIUS = 96.0D;

    /**
     * Spirit entity ids per element, checked against the Gluttony predation list. An element
     * missing here maps to an empty set, so only a kill flag recorded by onLivingDeath can satisfy
     * it.
     */
    private static final Map<Element, Set<String>> ELEMENTAL_SPIRIT_TYPES = Map.of(
            Element.EARTH, Set.of("tensura:beast_gnome", "tensura:war_gnome"),
            Element.FLAME, Set.of("tensura:salamander", "tensura:ifrit"),
            Element.SPACE, Set.of("tensura:winged_cat", "tensura:akash"),
            Element.WATER, Set.of("tensura:aqua_frog", "tensura:undine"),
            Element.WIND, Set.of("tensura:feathered_serpent", "tensura:sylphide")
    );

    private UltimateEvolutionProgress() {
    }

    /**
     * True only for Reverser in mode 1 when the main-hand item carries a harmful potion effect or
     * any curse enchantment. For enchanted books the stored enchantments are read instead of the
     * applied ones.
     */
    public static boolean isReversibleHeldItem(ManasSkillInstance instance, LivingEntity owner, int mode) {
        if (instance == null || !REVERSER.equals(instance.getSkillId()) || mode != 1) {
            return false;
        }
        ItemStack stack = owner.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null) {
            // One-element array because the lambda below cannot assign to a plain local variable.
            boolean[] hasHarmfulEffect = {false};
            contents.forEachEffect(effect -> {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    hasHarmfulEffect[0] = true;
                }
            });
            if (hasHarmfulEffect[0]) {
                return true;
            }
        }
        ItemEnchantments enchantments = stack.getOrDefault(
                stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY
        );
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.is(EnchantmentTags.CURSE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * State captured before a skill use. The subject, fingerprint and held-item flag are filled
     * only for Reverser, and onCooldown is false for a null instance or a negative mode.
     */
    public record ActivationSnapshot(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            boolean onCooldown,
            UUID subject,
            int stateFingerprint,
            boolean reversibleHeldItem
    ) {
    }

    /**
     * Takes the snapshot that recordActivation later compares with the state after the skill runs.
     * For Reverser, the affected entity is the one returned by getTargetingEntity with a range
     * argument of 3.0, falling back to the owner, and its UUID plus a state hash are stored.
     */
    public static ActivationSnapshot captureActivation(ManasSkillInstance instance, LivingEntity owner, int mode) {
        UUID subject = null;
        int fingerprint = 0;
        if (instance != null && REVERSER.equals(instance.getSkillId())) {
            LivingEntity targeted = ObjectSelectionHelper.getTargetingEntity(owner, 3.0D, false);
            LivingEntity affected = targeted == null ? owner : targeted;
            subject = affected.getUUID();
            fingerprint = reverserStateFingerprint(owner, affected);
        }
        return new ActivationSnapshot(
                owner.level().dimension(),
                owner.getX(),
                owner.getY(),
                owner.getZ(),
                instance != null && mode >= 0 && instance.onCoolDown(mode),
                subject,
                fingerprint,
                isReversibleHeldItem(instance, owner, mode)
        );
    }

    /**
     * Awards progress only when the skill visibly took effect, judged by comparing with the
     * snapshot. Greed counts a flare when mode 1 was off cooldown before and is on cooldown after.
     * Reverser counts only when the subject's fingerprint changed. Traveler mode 0 counts teleport
     * distance only after a move of at least one block or a dimension change.
     */
    public static void recordActivation(ManasSkillInstance instance, LivingEntity owner, int mode, ActivationSnapshot before) {
        if (!(owner instanceof ServerPlayer player) || instance == null || player.level().isClientSide()) {
            return;
        }
        ResourceLocation id = instance.getSkillId();
        if (GREED.equals(id)) {
            if (mode == 1 && before != null && !before.onCooldown() && instance.onCoolDown(mode)) {
                add(instance, player, MAMMON_GREED_FLARE, 1L);
            }
            return;
        }
        if (REVERSER.equals(id)) {
            // A null snapshot, a null subject or a subject that cannot be found leaves affected
            // null, and then nothing is counted.
            LivingEntity affected = before == null || before.subject() == null ? null : resolveLiving(player, before.subject());
            if (affected == null || reverserStateFingerprint(player, affected) == before.stateFingerprint()) {
                return;
            }
            if (mode == 0) {
                add(instance, player, DEUS_ALIGNMENT_REVERSES, 1L);
            } else if (mode == 1) {
                add(instance, player, DEUS_BUFF_CONVERSIONS, 1L);
                // Uses the flag captured before the use, because a purified item would no longer
                // test as reversible afterwards.
                if (before.reversibleHeldItem()) {
                    add(instance, player, DEUS_GEAR_PURIFICATIONS, 1L);
                }
            }
            return;
        }
        if (TRAVELER.equals(id) && mode == 0 && before != null) {
            // A dimension change makes moved return true, but addTeleportDistance then only resets
            // the anchor and adds no distance.
            if (moved(player, before.dimension(), before.x(), before.y(), before.z(), 1.0D)) {
                addTeleportDistance(instance, player, before.dimension(), before.x(), before.y(), before.z());
            }
        }
    }

    /**
     * Called after a projectile's warp shot succeeded; each one counts once on the shooter's
     * Traveler, and only for a player who holds Traveler.
     */
    public static void recordWarpShot(Entity shooter) {
        if (!(shooter instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        storage.getSkill(UniqueSkills.TRAVELER.get()).ifPresent(instance -> add(instance, player, WORLD_MAP_WARP_SHOTS, 1L));
    }

    /**
     * Runs the per-player progress scans for each of Lust, Wind Domination, Commander and Traveler
     * the player holds. A missing skill simply skips its branch.
     */
    public static void tick(ServerPlayer player) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }

        storage.getSkill(UniqueSkills.LUST.get()).ifPresent(instance -> tickAsmodeusProgress(player, instance));
        storage.getSkill(ExtraSkills.WIND_DOMINATION.get()).ifPresent(instance -> trackSprintDistance(player, instance));
        storage.getSkill(UniqueSkills.COMMANDER.get()).ifPresent(instance -> tickNamedSubordinates(player, instance, AMATERASU_NAMED_SUBORDINATES));
        storage.getSkill(UniqueSkills.TRAVELER.get()).ifPresent(instance -> tickWorldMapProgress(player, instance));
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only Tensura damage with a positive amount is considered. Each qualifying hit counts
        // once, whatever its size.
        if (!(event.getSource() instanceof TensuraDamageSource source) || event.getAmount() <= 0.0F) {
            return;
        }
        ManasSkillInstance sourceInstance = source.tensura$getAbilityInstance();
        Entity attacker = event.getSource().getEntity();
        // Death Wish counts hits from Greed mode 2, and only when the entity behind the damage is
        // a server player.
        if (sourceInstance == null || !GREED.equals(sourceInstance.getSkillId()) || source.tensura$getAbilityMode() != 2) {
            return;
        }
        if (attacker instanceof ServerPlayer player) {
            add(sourceInstance, player, MAMMON_DEATH_WISH, 1L);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }

        if (event.getSource() instanceof TensuraDamageSource source) {
            ManasSkillInstance sourceInstance = source.tensura$getAbilityInstance();
            Entity attacker = event.getSource().getEntity();
            if (sourceInstance != null && attacker instanceof ServerPlayer player) {
                ResourceLocation sourceId = sourceInstance.getSkillId();
                // Player victims are excluded, so only non-player kills from Shadow Striker mode 1
                // raise this count.
                if (SHADOW_STRIKER.equals(sourceId) && source.tensura$getAbilityMode() == 1 && !(target instanceof Player)) {
                    add(sourceInstance, player, TSUKUYOMI_INSTAKILL, 1L);
                }
                // Records the element of each elemental spirit killed by a Gluttony ability, which
                // hasCarnationElementalSpiritRequirement accepts in place of a predation list
                // entry.
                if (UniqueSkills.GLUTTONY.getId().equals(sourceId) && target instanceof IElementalSpirit spirit) {
                    recordElementalPredation(sourceInstance, player, spirit.getElemental());
                }
            }
        }

        LivingEntity owner = SubordinateHelper.getSubordinateOwner(target);
        // The owner must be a server player other than the dead entity itself.
        if (!(owner instanceof ServerPlayer player) || target == player) {
            return;
        }
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        Optional<ManasSkillInstance> lust = storage.getSkill(UniqueSkills.LUST.get());
        lust.ifPresent(instance -> recordBondedSubordinateDeath(player, target, instance));
    }

    /**
     * Each predicate needs the new EP to reach its threshold, the base skill to be mastered and
     * its counters to reach fixed minimums. An absent skill reads as unmastered with zero counts,
     * so it always fails.
     */
    public static boolean hasMammonRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> greed = storage.getSkill(UniqueSkills.GREED.get());
        return newEP >= 7_000_000.0D
                && mastered(player, greed)
                && count(greed, MAMMON_GREED_FLARE) >= 100L
                && count(greed, MAMMON_DEATH_WISH) >= 500L;
    }

    public static boolean hasAsmodeusRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> lust = storage.getSkill(UniqueSkills.LUST.get());
        return newEP >= 5_000_000.0D
                && mastered(player, lust)
                && namedSubordinateCount(player, lust, ASMODEUS_NAMED_SUBORDINATES) >= 20
                && observedCount(lust, ASMODEUS_BONDED_SUBORDINATE_DEATHS) >= 1;
    }

    public static boolean hasHasturRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> windDomination = storage.getSkill(ExtraSkills.WIND_DOMINATION.get());
        return newEP >= 2_000_000.0D
                && mastered(player, windDomination)
                && mastered(player, storage.getSkill(ExtraSkills.WEATHER_DOMINATION.get()))
                && mastered(player, storage.getSkill(ExtraSkills.THOUGHT_ACCELERATION.get()))
                && mastered(player, storage.getSkill(ExtraSkills.UNIVERSAL_PERCEPTION.get()))
                && count(windDomination, HASTUR_SPRINT_DISTANCE) >= 100_000L;
    }

    public static boolean hasTsukuyomiRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> shadowStriker = storage.getSkill(UniqueSkills.SHADOW_STRIKER.get());
        return newEP >= 4_000_000.0D
                && mastered(player, shadowStriker)
                && count(shadowStriker, TSUKUYOMI_INSTAKILL) >= 100L;
    }

    public static boolean hasAmaterasuRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> commander = storage.getSkill(UniqueSkills.COMMANDER.get());
        return newEP >= 4_000_000.0D
                && mastered(player, commander)
                && namedSubordinateCount(player, commander, AMATERASU_NAMED_SUBORDINATES) >= 25;
    }

    public static boolean hasDeusExMachinaRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> reverser = storage.getSkill(UniqueSkills.REVERSER.get());
        return newEP >= 4_000_000.0D
                && mastered(player, reverser)
                && count(reverser, DEUS_ALIGNMENT_REVERSES) >= 50L
                && count(reverser, DEUS_GEAR_PURIFICATIONS) >= 10L
                && count(reverser, DEUS_BUFF_CONVERSIONS) >= 100L;
    }

    public static boolean hasWorldMapRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> traveler = storage.getSkill(UniqueSkills.TRAVELER.get());
        return newEP >= 2_000_000.0D
                && mastered(player, traveler)
                && count(traveler, WORLD_MAP_TRAVEL_DISTANCE) >= 10_000L
                && count(traveler, WORLD_MAP_TELEPORT_DISTANCE) >= 5_000L
                && observedCount(traveler, WORLD_MAP_VISITED_STRUCTURES) >= 10;
    }

    public static boolean hasSusanooRequirements(Player player, Skills storage, double newEP) {
        Optional<ManasSkillInstance> cook = storage.getSkill(UniqueSkills.COOK.get());
        return newEP >= 5_000_000.0D && mastered(player, cook);
    }

    /**
     * For each element from Element.getCommonElemental, passes if either a kill flag was recorded
     * or the predation list holds one of that element's spirit ids. It fails on the first element
     * with neither and is false for a null instance.
     */
    public static boolean hasCarnationElementalSpiritRequirement(ManasSkillInstance gluttony) {
        if (gluttony == null) {
            return false;
        }
        CompoundTag recorded = progress(gluttony).getCompound(CARNATION_ELEMENTAL_PREDATION);
        for (Element element : Element.getCommonElemental()) {
            if (!recorded.getBoolean(element.getNamespace()) && !hasPredatedElementalSpirit(gluttony, element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks named subordinates as seen, then adds 20 bonded ticks per call for each living
     * subordinate within 8 blocks. At 20 per call, the 72,000 needed by
     * recordBondedSubordinateDeath takes 3,600 calls near that subordinate.
     */
    private static void tickAsmodeusProgress(ServerPlayer player, ManasSkillInstance instance) {
        tickNamedSubordinates(player, instance, ASMODEUS_NAMED_SUBORDINATES);
        for (LivingEntity subordinate : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(BONDED_SUBORDINATE_RADIUS),
                living -> living != player && living.isAlive() && SubordinateHelper.isSubordinate(player, living))) {
            addUuidTicks(instance, player, ASMODEUS_BONDED_SUBORDINATE_TICKS, subordinate.getUUID(), 20L);
        }
    }

    /**
     * Adds the UUID of each alive, custom-named subordinate within 256 blocks to a seen-set.
     * Nothing in this class removes entries, so the count grows across sessions even after those
     * subordinates die.
     */
    private static void tickNamedSubordinates(ServerPlayer player, ManasSkillInstance instance, String key) {
        for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(NAMED_SUBORDINATE_SCAN_RADIUS),
                living -> living != player && living.isAlive() && living.hasCustomName() && SubordinateHelper.isSubordinate(player, living))) {
            observeUuid(instance, player, key, living.getUUID());
        }
    }

    /**
     * Counts distance only while sprinting. The anchor is reset on every call, so walking segments
     * and the stretch before a sprint starts are never counted.
     */
    private static void trackSprintDistance(ServerPlayer player, ManasSkillInstance instance) {
        if (!player.isSprinting()) {
            setMovementAnchor(instance, player);
            return;
        }
        double distance = movementDistanceSinceAnchor(instance, player);
        // Per-call moves above 32 blocks are dropped as jumps. Each accepted move is rounded, so a
        // move of 0.4 becomes 0 and add ignores it, while 1.6 adds 2.
        if (distance > 0.0D && distance <= SPRINT_DISTANCE_LIMIT_PER_SECOND) {
            add(instance, player, HASTUR_SPRINT_DISTANCE, Math.round(distance));
        }
        setMovementAnchor(instance, player);
    }

    private static void tickWorldMapProgress(ServerPlayer player, ManasSkillInstance instance) {
        // Jumps of teleport size are not counted as travelled distance
        double distance = movementDistanceSinceAnchor(instance, player);
        // For example, a 3.2-block move adds 3, while a 70-block move adds nothing, and the anchor
        // still jumps to the new spot.
        if (distance > 0.0D && distance < TELEPORT_DISTANCE_THRESHOLD) {
            add(instance, player, WORLD_MAP_TRAVEL_DISTANCE, Math.round(distance));
        }
        setMovementAnchor(instance, player);

        // The structure scan runs only when the player's tickCount is a multiple of 100.
        if (player.tickCount % 100 != 0) {
            return;
        }
        recordVisitedStructure(player, instance);
    }

    /**
     * Marks each loaded structure in the player's current dimension whose distance lies between 0
     * and 96 as visited. The key joins dimension, structure id and position, so two instances of
     * one structure type at different spots count separately.
     */
    private static void recordVisitedStructure(ServerPlayer player, ManasSkillInstance instance) {
        String currentDimension = player.level().dimension().location().toString();
        for (OpenWorldMapStructuresPacket.StructureEntry entry : WorldMapSkill.scanLoadedStructures(player)) {
            if (!currentDimension.equals(entry.dimensionId()) || entry.distance() < 0.0D || entry.distance() > STRUCTURE_VISIT_RADIUS) {
                continue;
            }
            observeKey(instance, player, WORLD_MAP_VISITED_STRUCTURES, entry.dimensionId() + "|" + entry.structureId() + "|" + entry.pos().getX() + "," + entry.pos().getY() + "," + entry.pos().getZ());
        }
    }

    /**
     * A subordinate death counts only if it happens in the owner's level, within 16 blocks, in
     * front of the owner, and after that UUID has built up at least 72,000 bonded ticks. Each UUID
     * counts once.
     */
    private static void recordBondedSubordinateDeath(ServerPlayer player, LivingEntity target, ManasSkillInstance instance) {
        if (player.level() != target.level() || player.distanceToSqr(target) > SUBORDINATE_DEATH_RADIUS * SUBORDINATE_DEATH_RADIUS) {
            return;
        }
        if (!isInFront(player, target)) {
            return;
        }
        if (uuidTicks(instance, ASMODEUS_BONDED_SUBORDINATE_TICKS, target.getUUID()) < 72_000L) {
            return;
        }
        observeUuid(instance, player, ASMODEUS_BONDED_SUBORDINATE_DEATHS, target.getUUID());
    }

    /**
     * A dot product above 0.25 between the normalized view and offset vectors means the target is
     * within about 75.5 degrees of the look direction.
     */
    private static boolean isInFront(ServerPlayer player, LivingEntity target) {
        Vec3 offset = target.position().subtract(player.position());
        // Under 0.1 blocks apart (0.01 squared) the direction is too small to normalize
        // meaningfully, so the target is treated as in front.
        if (offset.lengthSqr() < 0.01D) {
            return true;
        }
        // Target lies within the player's forward view cone
        return player.getViewVector(1.0F).normalize().dot(offset.normalize()) > 0.25D;
    }

    /**
     * True if any spirit id mapped to the element is flagged true in the Gluttony predation list.
     */
    private static boolean hasPredatedElementalSpirit(ManasSkillInstance gluttony, Element element) {
        CompoundTag predationList = gluttony.getOrCreateTag().getCompound(PREDATION_LIST);
        Set<String> ids = ELEMENTAL_SPIRIT_TYPES.getOrDefault(element, Set.of());
        for (String id : ids) {
            if (predationList.getBoolean(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a per-element flag. Repeated kills of the same element change nothing but still mark
     * the instance dirty.
     */
    private static void recordElementalPredation(ManasSkillInstance instance, ServerPlayer player, Element element) {
        CompoundTag skillTag = instance.getOrCreateTag();
        // getCompound returns a fresh, unattached compound when the key is absent, which is why
        // each level is put back into its parent below.
        CompoundTag progress = skillTag.getCompound(TAG);
        CompoundTag elements = progress.getCompound(CARNATION_ELEMENTAL_PREDATION);
        elements.putBoolean(element.getNamespace(), true);
        progress.put(CARNATION_ELEMENTAL_PREDATION, elements);
        skillTag.put(TAG, progress);
        markDirty(instance, player);
    }

    /**
     * Adds the straight-line distance from the snapshot position to the current one. For example,
     * a move from (0,64,0) to (30,64,40) adds 50. A dimension change or a missing snapshot
     * dimension only re-anchors, and the anchor reset keeps the jump out of the travel distance
     * counted on the next tick.
     */
    private static void addTeleportDistance(ManasSkillInstance instance, ServerPlayer player, ResourceKey<Level> beforeDimension, double beforeX, double beforeY, double beforeZ) {
        if (beforeDimension == null || !beforeDimension.equals(player.level().dimension())) {
            setMovementAnchor(instance, player);
            return;
        }
        double distance = Math.sqrt(player.distanceToSqr(beforeX, beforeY, beforeZ));
        if (distance > 0.0D) {
            add(instance, player, WORLD_MAP_TELEPORT_DISTANCE, Math.round(distance));
        }
        setMovementAnchor(instance, player);
    }

    /**
     * Returns 0 when there is no anchor yet or the anchor is in another dimension; otherwise
     * returns the full 3D distance, vertical movement included.
     */
    private static double movementDistanceSinceAnchor(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag movement = progress(instance);
        if (!movement.getBoolean(LAST_HAS_POSITION)) {
            return 0.0D;
        }
        String dimension = player.level().dimension().location().toString();
        if (!dimension.equals(movement.getString(LAST_DIMENSION))) {
            return 0.0D;
        }
        double dx = player.getX() - movement.getDouble(LAST_X);
        double dy = player.getY() - movement.getDouble(LAST_Y);
        double dz = player.getZ() - movement.getDouble(LAST_Z);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Stores the current position as the anchor and sets the flag that makes
     * movementDistanceSinceAnchor trust it. It marks the instance dirty on every call.
     */
    private static void setMovementAnchor(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag skillTag = instance.getOrCreateTag();
        CompoundTag progress = skillTag.getCompound(TAG);
        progress.putBoolean(LAST_HAS_POSITION, true);
        progress.putString(LAST_DIMENSION, player.level().dimension().location().toString());
        progress.putDouble(LAST_X, player.getX());
        progress.putDouble(LAST_Y, player.getY());
        progress.putDouble(LAST_Z, player.getZ());
        skillTag.put(TAG, progress);
        markDirty(instance, player);
    }

    /**
     * A null or different dimension counts as moved. Otherwise the squared distance is compared
     * with the squared threshold, avoiding a square root.
     */
    private static boolean moved(ServerPlayer player, ResourceKey<Level> beforeDimension, double beforeX, double beforeY, double beforeZ, double threshold) {
        if (beforeDimension == null || !beforeDimension.equals(player.level().dimension())) {
            return true;
        }
        return player.distanceToSqr(beforeX, beforeY, beforeZ) >= threshold * threshold;
    }

    private static boolean mastered(Player player, Optional<ManasSkillInstance> instance) {
        return instance.map(skill -> skill.isMastered(player)).orElse(false);
    }

    /**
     * Missing keys read as 0 through getLong, so a counter that was never written counts as zero.
     */
    private static long count(Optional<ManasSkillInstance> instance, String key) {
        return instance.map(skill -> count(skill, key)).orElse(0L);
    }

    private static long count(ManasSkillInstance instance, String key) {
        return progress(instance).getLong(key);
    }

    private static int observedCount(Optional<ManasSkillInstance> instance, String key) {
        return instance.map(skill -> observedCount(skill, key)).orElse(0);
    }

    /**
     * The number of keys in the seen-set compound, so duplicate observations never raise it.
     */
    private static int observedCount(ManasSkillInstance instance, String key) {
        return progress(instance).getCompound(key).getAllKeys().size();
    }

    private static int namedSubordinateCount(Player player, Optional<ManasSkillInstance> instance, String key) {
        return observedCount(instance, key);
    }

    /**
     * Searches every server level for the UUID and returns the first living entity found, or null
     * when none matches.
     */
    private static LivingEntity resolveLiving(ServerPlayer player, UUID uuid) {
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    // Hash of alignment, held item and active effects, compared before and after a Reverser use
    private static int reverserStateFingerprint(LivingEntity owner, LivingEntity affected) {
        // Effect hashes are summed, so the result does not depend on the order in which active
        // effects are listed.
        int effects = 1;
        for (MobEffectInstance effect : affected.getActiveEffects()) {
            effects += Objects.hash(effect.getEffect(), effect.getAmplifier(), effect.getDuration());
        }
        // The owner's held item is part of the hash even when another entity is the subject, so a
        // change to that item alone also counts as a change.
        return Objects.hash(
                TensuraStorages.getExistenceFrom(affected).getAlignment(),
                ItemStack.hashItemAndComponents(owner.getMainHandItem()),
                effects
        );
    }

    /**
     * Non-positive amounts are ignored. Otherwise the stored long is increased, for example from
     * 99 to 100 with an amount of 1, which reaches the Greed flare minimum.
     */
    private static void add(ManasSkillInstance instance, LivingEntity owner, String key, long amount) {
        if (amount <= 0L) {
            return;
        }
        CompoundTag skillTag = instance.getOrCreateTag();
        CompoundTag progress = skillTag.getCompound(TAG);
        progress.putLong(key, progress.getLong(key) + amount);
        skillTag.put(TAG, progress);
        markDirty(instance, owner);
    }

    /**
     * Keeps a separate running long per UUID under the key, for example 71,980 plus 20 gives
     * 72,000 bonded ticks.
     */
    private static void addUuidTicks(ManasSkillInstance instance, LivingEntity owner, String key, UUID uuid, long amount) {
        if (amount <= 0L) {
            return;
        }
        CompoundTag skillTag = instance.getOrCreateTag();
        CompoundTag progress = skillTag.getCompound(TAG);
        CompoundTag values = progress.getCompound(key);
        String id = uuid.toString();
        values.putLong(id, values.getLong(id) + amount);
        progress.put(key, values);
        skillTag.put(TAG, progress);
        markDirty(instance, owner);
    }

    private static long uuidTicks(ManasSkillInstance instance, String key, UUID uuid) {
        return progress(instance).getCompound(key).getLong(uuid.toString());
    }

    private static void observeUuid(ManasSkillInstance instance, LivingEntity owner, String key, UUID uuid) {
        observeKey(instance, owner, key, uuid.toString());
    }

    /**
     * Adds the value to the set under key. An already-present value returns early, so a repeat
     * observation neither changes the count nor marks anything dirty.
     */
    private static void observeKey(ManasSkillInstance instance, LivingEntity owner, String key, String value) {
        CompoundTag skillTag = instance.getOrCreateTag();
        CompoundTag progress = skillTag.getCompound(TAG);
        CompoundTag values = progress.getCompound(key);
        if (values.getBoolean(value)) {
            return;
        }
        values.putBoolean(value, true);
        progress.put(key, values);
        skillTag.put(TAG, progress);
        markDirty(instance, owner);
    }

    /**
     * Marks the instance dirty and also notifies the owner's skill storage when one exists.
     */
    private static void markDirty(ManasSkillInstance instance, LivingEntity owner) {
        instance.markDirty();
        Skills storage = SkillAPI.getSkillsFrom(owner);
        if (storage != null) {
            storage.checkAndMarkDirty(instance);
        }
    }

    /**
     * Read-only access. When TAG is absent the returned compound is not attached, so writing to it
     * alone would not persist.
     */
    private static CompoundTag progress(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getCompound(TAG);
    }
}
