/*
 * Implements a unique skill that gathers magicules (MP) and aura (AP) into a reservoir kept in the
 * skill instance's NBT tag, and spends that reservoir to learn skills taken from kills. The
 * reservoir fills from three sources: a small drain on each physical hit (onDamageEntity), a share
 * of a slain target's maximum energy (onLivingDeath to handleKill), and the EP value of a held
 * item eaten in consume mode (onPressed to consumeHeldItem). A kill can also copy eligible extra,
 * intrinsic and resistance skills and, once the skill is mastered, a unique skill behind a
 * failure-weighted chance, each paid for through learnConsumedSkill. Mastered users keep the
 * enchantments of eaten items as traits they can switch on or off. A player tick handler records
 * the stacks they hold in a static weak map, the enchantment-level handler reads that map to apply
 * the active traits, and the tooltip handler lists them on held stacks.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.config.ScavengerConfig;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ScavengerSkill extends Skill {
    /**
     * Mode indexes passed to onPressed and the cooldown calls. Consumption mode only shows the
     * reservoir when pressed, but its cooldown slot also throttles the mastery gained from hits.
     */
    private static final int MODE_CONSUMPTION = 0;
    private static final int MODE_CONSUME = 1;

    /**
     * The two reservoir totals are stored separately; consumeReservoir spends MP first and then
     * takes the rest from AP.
     */
    private static final String TAG_INFINITY_MP = "Scavenger.InfinityMp";
    private static final String TAG_INFINITY_AP = "Scavenger.InfinityAp";
    /**
     * Both are compounds keyed by uniqueChanceKey: one holds the failed-roll count and the other
     * the tick that the decay in getUniqueFailures is measured from.
     */
    private static final String TAG_UNIQUE_FAILURES = "Scavenger.UniqueFailures";
    private static final String TAG_UNIQUE_FAILURE_TICKS = "Scavenger.UniqueFailureTicks";
    /**
     * Stored traits map an enchantment id string to the highest level seen. Active traits map the
     * same id to an on/off byte, and only ids that are both stored and on are applied.
     */
    private static final String TAG_STORED_TRAITS = "Scavenger.StoredTraits";
    private static final String TAG_ACTIVE_TRAITS = "Scavenger.ActiveTraits";
    /**
     * Keeps counting up with each toggle and is wrapped with floorMod when read, so it still works
     * after traits are added.
     */
    private static final String TAG_TRAIT_CURSOR = "Scavenger.TraitCursor";
    /**
     * Start tick and EP already accepted in the current one-minute consumption window used by
     * applyToolConsumptionWindow.
     */
    private static final String TAG_ITEM_WINDOW_START = "Scavenger.ItemWindowStart";
    private static final String TAG_ITEM_WINDOW_EP = "Scavenger.ItemWindowEp";

    /**
     * Filled by onPlayerTick and read by onGetEnchantmentLevel. Weak keys let stacks drop out once
     * nothing else holds them, and the synchronized wrapper guards calls that come from more than
     * one thread. A stale owner entry is ignored later because isHeldStack checks it again.
     */
    private static final Map<ItemStack, Player> ACTIVE_TOOL_OWNERS = Collections.synchronizedMap(new WeakHashMap<>());

    public ScavengerSkill() {
        super(SkillType.UNIQUE);
        // Registers this instance so the @SubscribeEvent handlers below receive death, tick,
        // enchantment-level and tooltip events.
        NeoForge.EVENT_BUS.register(this);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/scavenger.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.scavenger");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.scavenger.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    public int getMaxMastery() {
        return 1_500;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        return TroverhaulSkillMath.cycleMode(currentMode, getModes(instance), backwards);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int curMode) {
        return curMode == MODE_CONSUME ? "consume" : "consumption";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return curMode == MODE_CONSUME
                ? Component.translatable("troverhaul.skill.scavenger.mode.consume")
                : Component.translatable("troverhaul.skill.scavenger.mode.consumption");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Neither mode charges magicules. The item mode is limited by its cooldown and by the
        // per-minute EP window instead.
        return 0.0D;
    }

    /**
     * Runs on the server only. In consume mode, a mastered user pressing without shift toggles the
     * next stored trait, while shift, or any press before mastery, eats the held item. Any other
     * mode prints the reservoir.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (!(entity instanceof Player player) || entity.level().isClientSide()) {
            return;
        }
        if (mode == MODE_CONSUME) {
            // Toggling is checked before the cooldown, so traits can be cycled even while item
            // consumption is cooling down.
            if (instance.isMastered(player) && !player.isShiftKeyDown()) {
                toggleNextStoredTrait(instance, player);
                return;
            }
            if (instance.onCoolDown(mode)) {
                return;
            }
            if (consumeHeldItem(instance, player)) {
                // Mastery and cooldown are applied only when an item was actually eaten. Mastered
                // users gain 4 mastery and others gain 8.
                TroverhaulSkillMath.addMastery(instance, player, instance.isMastered(player) ? 4 : 8);
                instance.setCoolDown(5, mode);
            }
            return;
        }
        showInfinityEater(instance, player);
    }

    /**
     * Always returns true, so the hit is never cancelled or changed here. It only skims energy as
     * a side effect of a physical attack made directly by the skill holder.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || source.getEntity() != entity || !TensuraDamageHelper.isPhysicalAttack(source)) {
            return true;
        }
        // Skips when the skill is not in an active slot, and skips self, allied and missing
        // targets.
        if (!isInSlot(entity, instance) || target == null || target == entity || target.isAlliedTo(entity)) {
            return true;
        }
        if (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) {
            return true;
        }
        if (EnergyHelper.hasEnergyDrainImmunity(target, entity)) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Before-values are clamped at zero so that a negative reading cannot make the drained
        // difference look larger than it was.
        double beforeMp = Math.max(0.0D, existence.getMagicule());
        double beforeAp = Math.max(0.0D, existence.getAura());
        drainCurrentEnergy(target, entity, drainAmount(beforeMp), EnergyHelper.DrainType.MAGICULE);
        // Aura is drained only if the magicule drain left the target alive, since
        // drainCurrentEnergy does nothing to a dead target anyway.
        if (target.isAlive()) {
            drainCurrentEnergy(target, entity, drainAmount(beforeAp), EnergyHelper.DrainType.AURA);
        }
        // What is banked is the drop actually measured on the target, not the requested amount.
        // Immunities or partial drains inside EnergyHelper are therefore reflected in the result.
        double drainedMp = Math.max(0.0D, beforeMp - Math.max(0.0D, existence.getMagicule()));
        double drainedAp = Math.max(0.0D, beforeAp - Math.max(0.0D, existence.getAura()));
        if (drainedMp <= 0.0D && drainedAp <= 0.0D) {
            return true;
        }
        addReservoir(instance, drainedMp, drainedAp);
        if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable(
                    "troverhaul.skill.scavenger.drained",
                    Math.round(drainedMp),
                    Math.round(drainedAp)
            ).withStyle(ChatFormatting.DARK_GREEN), true);
        }
        // The consumption-mode cooldown of 1 limits mastery from hits to one point per cooldown,
        // however many hits land in that time.
        if (!instance.onCoolDown(MODE_CONSUMPTION)) {
            TroverhaulSkillMath.addMastery(instance, entity, 1);
            instance.setCoolDown(1, MODE_CONSUMPTION);
        }
        return true;
    }

    /**
     * Server-side hook for every living death. It finds the killer through the damage source and
     * hands off to handleKill only if the killer owns this skill.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }

        Entity sourceEntity = event.getSource().getEntity();
        // Covers kills with no living source entity, such as environmental deaths, and deaths the
        // target caused itself.
        if (!(sourceEntity instanceof LivingEntity killer) || killer == target) {
            return;
        }

        Skills storage = SkillAPI.getSkillsFrom(killer);
        if (storage == null) {
            return;
        }

        storage.getSkill(SkillRegistry.SCAVENGER.get()).ifPresent(instance -> handleKill(instance, killer, target));
    }

    /**
     * Each tick a player with an active, mastered, slotted Scavenger re-registers both hand
     * stacks. This keeps the owner map current when stacks are swapped or replaced.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (activeScavenger(player) == null) {
            return;
        }
        trackActiveTool(player, player.getMainHandItem());
        trackActiveTool(player, player.getOffhandItem());
    }

    /**
     * Raises enchantment levels on stacks the owner is still holding. With a specific target
     * enchantment, only that trait is checked. Otherwise every stored, active trait is tried.
     */
    @SubscribeEvent
    public void onGetEnchantmentLevel(GetEnchantmentLevelEvent event) {
        Player owner = ACTIVE_TOOL_OWNERS.get(event.getStack());
        // The map alone cannot be trusted because a stack may have left the hand since the last
        // tick, so the hand check is repeated by identity.
        if (owner == null || !isHeldStack(owner, event.getStack())) {
            return;
        }

        ManasSkillInstance instance = activeScavenger(owner);
        if (instance == null) {
            return;
        }

        CompoundTag root = instance.getOrCreateTag();
        CompoundTag stored = root.getCompound(TAG_STORED_TRAITS);
        CompoundTag active = root.getCompound(TAG_ACTIVE_TRAITS);
        Holder<Enchantment> target = event.getTargetEnchant();
        if (target != null) {
            target.unwrapKey().ifPresent(key -> applyStoredTrait(event, stored, active, key));
            return;
        }

        // Ids that fail to parse are skipped instead of throwing, so one bad entry does not block
        // the other traits.
        for (String id : stored.getAllKeys()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null || !active.getBoolean(id)) {
                continue;
            }
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, location);
            applyStoredTrait(event, stored, active, key);
        }
    }

    /**
     * Adds a header and one line per active trait, sorted by id, to tooltips of stacks the owner
     * holds. The header appears only when at least one trait resolves in the enchantment registry.
     */
    @SubscribeEvent
    public void onItemTooltip(ItemTooltipEvent event) {
        Player owner = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (owner == null || !isHeldStack(owner, stack)) {
            return;
        }

        ManasSkillInstance instance = activeScavenger(owner);
        if (instance == null) {
            return;
        }

        CompoundTag root = instance.getOrCreateTag();
        CompoundTag stored = root.getCompound(TAG_STORED_TRAITS);
        CompoundTag active = root.getCompound(TAG_ACTIVE_TRAITS);
        List<Component> traits = new ArrayList<>();
        for (String id : stored.getAllKeys().stream().sorted().toList()) {
            if (!active.getBoolean(id)) {
                continue;
            }
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null) {
                continue;
            }
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, location);
            // Traits whose enchantment is no longer in the registry are silently left out of the
            // tooltip.
            owner.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key).ifPresent(holder ->
                    traits.add(Component.literal("  ")
                            .append(Enchantment.getFullname(holder, stored.getInt(id)))
                            .withStyle(ChatFormatting.DARK_GREEN)));
        }
        if (!traits.isEmpty()) {
            event.getToolTip().add(Component.translatable("troverhaul.skill.scavenger.tooltip.stored_traits").withStyle(ChatFormatting.DARK_GREEN));
            event.getToolTip().addAll(traits);
        }
    }

    /**
     * Static lookup for other code. It returns 0 unless the entity has the skill, can use it, has
     * mastered it, has it slotted, and has the trait switched on. A stored negative level is also
     * returned as 0.
     */
    public static int storedTraitLevel(LivingEntity entity, ResourceKey<Enchantment> enchantment) {
        if (entity == null || enchantment == null) {
            return 0;
        }
        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) {
            return 0;
        }
        Optional<ManasSkillInstance> instance = storage.getSkill(SkillRegistry.SCAVENGER.get());
        // The instanceof check also binds the skill so that its isInSlot can be called from this
        // static context.
        if (instance.isEmpty() || !(instance.get().getSkill() instanceof ScavengerSkill skill)) {
            return 0;
        }
        ManasSkillInstance scavenger = instance.get();
        if (!scavenger.canInteractSkill(entity) || !scavenger.isMastered(entity) || !skill.isInSlot(entity, scavenger)) {
            return 0;
        }
        CompoundTag root = scavenger.getOrCreateTag();
        String id = enchantment.location().toString();
        if (!root.getCompound(TAG_ACTIVE_TRAITS).getBoolean(id)) {
            return 0;
        }
        return Math.max(0, root.getCompound(TAG_STORED_TRAITS).getInt(id));
    }

    /**
     * Empty stacks are not recorded, because an empty hand has no item whose enchantments could be
     * raised.
     */
    private static void trackActiveTool(Player owner, ItemStack stack) {
        if (!stack.isEmpty()) {
            ACTIVE_TOOL_OWNERS.put(stack, owner);
        }
    }

    /**
     * Compares with == on purpose: the handlers need the exact stack object in hand, not an equal
     * copy.
     */
    private static boolean isHeldStack(Player owner, ItemStack stack) {
        return owner.getMainHandItem() == stack || owner.getOffhandItem() == stack;
    }

    /**
     * Returns the instance only when it is usable, mastered and slotted, otherwise null. Both
     * trait handlers depend on this, so unmastered users never get trait effects.
     */
    private static ManasSkillInstance activeScavenger(LivingEntity entity) {
        Skills storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) {
            return null;
        }
        ManasSkillInstance instance = storage.getSkill(SkillRegistry.SCAVENGER.get()).orElse(null);
        if (instance == null || !instance.canInteractSkill(entity) || !instance.isMastered(entity) || !(instance.getSkill() instanceof ScavengerSkill skill)) {
            return null;
        }
        return skill.isInSlot(entity, instance) ? instance : null;
    }

    /**
     * Keeps the higher of the stored level and the stack's own level. For example, stored
     * Sharpness 3 on a Sharpness 5 sword leaves 5, while on an unenchanted sword it gives 3.
     */
    private static void applyStoredTrait(GetEnchantmentLevelEvent event, CompoundTag stored, CompoundTag active, ResourceKey<Enchantment> key) {
        String id = key.location().toString();
        int level = Math.max(0, stored.getInt(id));
        if (level <= 0 || !active.getBoolean(id)) {
            return;
        }
        event.getHolder(key).ifPresent(holder -> {
            if (event.isTargetting(holder)) {
                event.getEnchantments().set(holder, Math.max(level, event.getEnchantments().getLevel(holder)));
            }
        });
    }

    /**
     * Order matters here. Kill energy is banked first, so the reservoir it adds can already pay
     * for skills learned from the same kill. Normal properties are bought before the unique one
     * and may use up the reserve it needs.
     */
    private void handleKill(ManasSkillInstance instance, LivingEntity killer, LivingEntity target) {
        if (instance.isTemporarySkill() || !instance.canInteractSkill(killer) || !isInSlot(killer, instance)) {
            return;
        }

        // Entity types tagged to forbid plundering, and players when the game rule disallows skill
        // stealing, give no energy and no skills.
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) {
            return;
        }
        if (target instanceof Player && !TensuraGameRules.canStealSkill(target.level())) {
            return;
        }

        Skills userStorage = SkillAPI.getSkillsFrom(killer);
        Skills targetStorage = SkillAPI.getSkillsFrom(target);
        IAbility targetAbility = TensuraStorages.getAbilityFrom(target);
        if (userStorage == null) {
            return;
        }

        EnergyReward energyReward = consumeKillEnergy(instance, killer, target);

        int learned = consumeNormalProperties(instance, killer, target, userStorage, targetStorage, targetAbility);
        boolean unique = consumeUniqueProperty(instance, killer, target, userStorage, targetStorage, targetAbility);

        // Mastery is 4 per normal skill plus 25 for a unique one. For example, 2 learned skills
        // and a unique give 33. A kill that only gave energy still marks the instance dirty but
        // adds 0 mastery.
        if (learned > 0 || unique || energyReward.any()) {
            TroverhaulSkillMath.addMastery(instance, killer, learned * 4 + (unique ? 25 : 0));
            instance.markDirty();
        }
    }

    /**
     * Banks a share of the target's maximum MP and AP, capped separately for each, and optionally
     * refills the killer's current energy by a fraction of it. A zero ratio or cap turns the
     * reward off.
     */
    private EnergyReward consumeKillEnergy(ManasSkillInstance instance, LivingEntity killer, LivingEntity target) {
        ScavengerConfig config = config();
        double ratio = Math.max(0.0D, config.killEnergyRatio);
        double cap = Math.max(0.0D, config.killEnergyMax);
        if (ratio <= 0.0D || cap <= 0.0D) {
            return EnergyReward.NONE;
        }

        // Example: a target with 200,000 max MP, ratio 0.01 and cap 1,000 gives min(1,000, 2,000)
        // = 1,000 MP.
        double mp = Math.min(cap, Math.max(0.0D, EnergyHelper.getMaxMagicule(target) * ratio));
        double ap = Math.min(cap, Math.max(0.0D, EnergyHelper.getMaxAura(target) * ratio));
        if (mp <= 0.0D && ap <= 0.0D) {
            return EnergyReward.NONE;
        }

        addReservoir(instance, mp, ap);
        // The restore fraction is clamped to 0..1 and paid on top of the reservoir deposit. With
        // restore 0.5, the 1,000 MP above also gives the killer 500 current MP.
        double restore = Mth.clamp(config.killCurrentRestoreRatio, 0.0D, 1.0D);
        if (restore > 0.0D) {
            EnergyHelper.gainMagicule(killer, mp * restore, EnergyHelper.GainType.NORMAL);
            EnergyHelper.gainAura(killer, ap * restore, EnergyHelper.GainType.NORMAL);
        }
        if (killer instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.scavenger.consumed_energy",
                    target.getDisplayName(),
                    Math.round(mp),
                    Math.round(ap),
                    Math.round(mp * restore),
                    Math.round(ap * restore)
            ).withStyle(ChatFormatting.DARK_GREEN));
        }
        return new EnergyReward(mp, ap);
    }

    /**
     * Tries every eligible non-unique candidate from the target and counts how many were really
     * learned. Each one can be vetoed or swapped by the plunder event and must still be affordable
     * from the reservoir.
     */
    private int consumeNormalProperties(ManasSkillInstance instance, LivingEntity killer, LivingEntity target, Skills userStorage, Skills targetStorage, IAbility targetAbility) {
        List<ManasSkillInstance> candidates = propertyCandidates(targetStorage, targetAbility, false);
        int learned = 0;
        for (ManasSkillInstance candidate : candidates) {
            // Skills the killer already owns are skipped, so a repeat kill of the same creature
            // type does not spend any reserve.
            if (!canConsumeProperty(candidate, false) || userStorage.getSkill(candidate.getSkill()).isPresent()) {
                continue;
            }

            // Listeners may replace the skill through the Changeable, so the chosen skill is
            // checked again after the event.
            Changeable<ManasSkill> changeable = Changeable.of(candidate.getSkill());
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, killer, false, changeable).isFalse()) {
                continue;
            }
            ManasSkill selected = changeable.get();
            // The swapped-in skill must pass the type test with uniques disallowed, so a listener
            // cannot turn this path into a unique grab.
            if (selected == null || userStorage.getSkill(selected).isPresent() || !canConsumeSkill(selected, false)) {
                continue;
            }
            if (learnConsumedSkill(instance, killer, selected, candidate, false)) {
                learned++;
            }
        }
        if (learned > 0 && killer instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.scavenger.properties",
                    target.getDisplayName(),
                    learned
            ).withStyle(ChatFormatting.DARK_GREEN));
        }
        return learned;
    }

    /**
     * Only for mastered users. It picks one random unowned unique from the target, requires the
     * reserve to cover its cost, and then rolls a chance that grows with earlier failures against
     * the same key.
     */
    private boolean consumeUniqueProperty(ManasSkillInstance instance, LivingEntity killer, LivingEntity target, Skills userStorage, Skills targetStorage, IAbility targetAbility) {
        if (!instance.isMastered(killer)) {
            return false;
        }

        List<ManasSkillInstance> uniques = propertyCandidates(targetStorage, targetAbility, true).stream()
                .filter(candidate -> canConsumeProperty(candidate, true))
                .filter(candidate -> isUniqueSkill(candidate) && userStorage.getSkill(candidate.getSkill()).isEmpty())
                .toList();
        if (uniques.isEmpty()) {
            return false;
        }

        ManasSkillInstance candidate = uniques.get(killer.getRandom().nextInt(uniques.size()));
        // Affordability is checked before the roll, so an unaffordable unique does not add to the
        // failure count.
        if (!canAffordReservoir(instance, acquisitionCost(candidate.getSkill()))) {
            if (killer instanceof Player player) {
                player.sendSystemMessage(Component.translatable("troverhaul.skill.scavenger.insufficient_reserve")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }
        // Players are tracked by UUID and other entities by their type id. Failures against one
        // zombie therefore raise the chance for every later zombie.
        String key = uniqueChanceKey(target);
        ScavengerConfig config = config();
        long now = killer.level().getGameTime();
        int failures = getUniqueFailures(instance, key, now);
        // Example: base 0.05, increase 0.02 and 3 decayed failures give 0.11, then clamped to
        // 0..max. A negative configured max becomes 0, which makes the roll always fail.
        double chance = Mth.clamp(
                config.uniqueChanceBase + failures * config.uniqueChanceIncrease,
                0.0D,
                Math.max(0.0D, config.uniqueChanceMax)
        );
        // nextDouble is in [0, 1), so a chance of 1 always succeeds and a chance of 0 always
        // fails.
        if (killer.getRandom().nextDouble() >= chance) {
            setUniqueFailures(instance, key, failures + 1, now);
            if (killer instanceof Player player) {
                player.sendSystemMessage(Component.translatable(
                        "troverhaul.skill.scavenger.unique_failed",
                        candidate.getChatDisplayName(true),
                        Math.round(chance * 100.0D)
                ).withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        Changeable<ManasSkill> changeable = Changeable.of(candidate.getSkill());
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, killer, false, changeable).isFalse()) {
            return false;
        }
        ManasSkill selected = changeable.get();
        if (selected == null || !isUniqueSkill(selected) || userStorage.getSkill(selected).isPresent()) {
            return false;
        }
        if (!learnConsumedSkill(instance, killer, selected, candidate, true)) {
            return false;
        }
        // A failure is counted only on the lost roll. A veto or refusal after a winning roll
        // leaves the count as it was.
        if (config.uniqueChanceResetOnSuccess) {
            setUniqueFailures(instance, key, 0, now);
        }
        if (killer instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.scavenger.unique_success",
                    selected.getName(),
                    target.getDisplayName()
            ).withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

    /**
     * Learns a copy of the skill paid from the reservoir at half its default acquiring cost. The
     * copy carries over part of the victim's mastery and a NoMagiculeCost flag.
     */
    private boolean learnConsumedSkill(ManasSkillInstance owner, LivingEntity user, ManasSkill skill, ManasSkillInstance source, boolean unique) {
        double cost = acquisitionCost(skill);
        if (!canAffordReservoir(owner, cost)) {
            return false;
        }
        TensuraSkillInstance copy = new TensuraSkillInstance(skill);
        // Mastery carried over is the lower of the victim's mastery and a share of the copy's
        // maximum. For example, max 100 at the normal 0.25 ratio with a victim mastery of 40 gives
        // 25. Uniques use 0.10 instead.
        double ratio = unique ? 0.10D : 0.25D;
        copy.setMastery(Math.min(copy.getMaxMastery() * ratio, Math.max(0.0D, source.getMastery())));
        copy.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (!SkillHelper.learnSkill(user, copy, owner.getRemoveTime())) {
            return false;
        }
        // The reserve is charged only after learnSkill reports success, so a refused learn costs
        // nothing.
        consumeReservoir(owner, cost);
        return true;
    }

    /**
     * Gathers candidates from the target's learned skills and then from its ability slots,
     * filtering each one and dropping repeated skill ids.
     */
    private static List<ManasSkillInstance> propertyCandidates(Skills targetStorage, IAbility targetAbility, boolean allowUnique) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        Set<ResourceLocation> seen = new HashSet<>();
        if (targetStorage != null) {
            for (ManasSkillInstance instance : targetStorage.getLearnedSkills()) {
                addCandidate(candidates, seen, instance, allowUnique);
            }
        }
        if (targetAbility != null) {
            for (AbilitySlot slot : targetAbility.getAbilitySlots()) {
                ManasSkill skill = slot.getSkill();
                if (skill != null) {
                    // Slot skills are wrapped in a new instance, so their mastery comes from that
                    // fresh instance and not from the target.
                    addCandidate(candidates, seen, new TensuraSkillInstance(skill), allowUnique);
                }
            }
        }
        return candidates;
    }

    private static void addCandidate(List<ManasSkillInstance> candidates, Set<ResourceLocation> seen, ManasSkillInstance instance, boolean allowUnique) {
        if (!canConsumeProperty(instance, allowUnique)) {
            return;
        }
        ResourceLocation id = instance.getSkillId();
        // Entries with a null id are always added, because they cannot be checked for repeats.
        if (id == null || seen.add(id)) {
            candidates.add(instance);
        }
    }

    /**
     * Rejects null, temporary, negative-mastery, no-plunder-tagged and ultimate skills. Uniques
     * pass only when allowed. Tagged extra, intrinsic and resistance skills pass by tag alone.
     */
    private static boolean canConsumeProperty(ManasSkillInstance instance, boolean allowUnique) {
        if (instance == null || instance.getSkill() == null || instance.isTemporarySkill() || instance.getMastery() < 0.0D) {
            return false;
        }
        if (instance.is(TensuraSkillTags.NO_PLUNDERING)) {
            return false;
        }
        if (isUltimateSkill(instance)) {
            return false;
        }
        if (isUniqueSkill(instance)) {
            return allowUnique;
        }
        if (instance.is(TensuraSkillTags.EXTRA_SKILLS)
                || instance.is(TensuraSkillTags.INTRINSIC_SKILLS)
                || instance.is(TensuraSkillTags.RESISTANCE_SKILLS)) {
            return true;
        }
        // Untagged skills fall back to their declared type. Uniques were already handled above, so
        // false is passed here.
        return canConsumeSkill(instance.getSkill(), false);
    }

    /**
     * Tensura skills pass by type. Any other skill passes only if it is a ResistSkill.
     */
    private static boolean canConsumeSkill(ManasSkill skill, boolean allowUnique) {
        if (skill instanceof Skill tensuraSkill) {
            SkillType type = tensuraSkill.getType();
            return type == SkillType.EXTRA
                    || type == SkillType.INTRINSIC
                    || type == SkillType.RESISTANCE
                    || (allowUnique && type == SkillType.UNIQUE);
        }
        return skill instanceof ResistSkill;
    }

    /**
     * A skill counts as unique either by tag or by its declared type.
     */
    private static boolean isUniqueSkill(ManasSkillInstance instance) {
        if (instance.is(TensuraSkillTags.UNIQUE_SKILLS)) {
            return true;
        }
        return isUniqueSkill(instance.getSkill());
    }

    private static boolean isUniqueSkill(ManasSkill skill) {
        return skill instanceof Skill tensuraSkill && tensuraSkill.getType() == SkillType.UNIQUE;
    }

    private static boolean isUltimateSkill(ManasSkillInstance instance) {
        if (instance.is(TensuraSkillTags.ULTIMATE_SKILLS)) {
            return true;
        }
        return instance.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE;
    }

    /**
     * Half the skill's default acquiring cost, with 0 for non-Tensura skills, and 0 costs always
     * count as affordable. For example, a skill declaring 100,000 costs 50,000 from the combined
     * reservoir.
     */
    private static double acquisitionCost(ManasSkill skill) {
        double base = skill instanceof TensuraSkill tensuraSkill
                ? Math.max(0.0D, tensuraSkill.getDefaultAcquiringMagiculeCost())
                : 0.0D;
        return base * 0.5D;
    }

    /**
     * Eats one item, banks a quarter of its accepted EP in each reservoir and raises both max and
     * current MP and AP. When mastered, it first saves the item's enchantments as traits.
     */
    private boolean consumeHeldItem(ManasSkillInstance instance, Player player) {
        // Uses the main hand unless it is empty. A main-hand item is always eaten before the
        // off-hand one.
        InteractionHand hand = player.getMainHandItem().isEmpty() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.scavenger.no_item")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        double rawEpValue = rawItemEpValue(stack);
        // The per-item cap is applied before the per-minute window, so only the capped value
        // counts against the window. Once the window is used up, the result is 0 and nothing is
        // eaten.
        double cappedEpValue = Math.min(rawEpValue, Math.max(0.0D, config().maxToolConsumptionEp));
        double epValue = applyToolConsumptionWindow(instance, player, cappedEpValue);
        if (epValue <= 0.0D) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.scavenger.not_ep_item")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        // Traits are read before the stack shrinks, while its enchantment components are still on
        // the item.
        if (instance.isMastered(player)) {
            storeItemTraits(instance, player, stack);
        }
        // Example: 4,000 accepted EP banks 1,000 MP and 1,000 AP. It also gives 500 max and 500
        // current of each, from the 1,000 stat value split in half.
        addReservoir(instance, epValue * 0.25D, epValue * 0.25D);
        double statValue = epValue * 0.25D;
        EnergyHelper.gainMagicule(player, statValue * 0.5D, EnergyHelper.GainType.MAX);
        EnergyHelper.gainMagicule(player, statValue * 0.5D, EnergyHelper.GainType.NORMAL);
        EnergyHelper.gainAura(player, statValue * 0.5D, EnergyHelper.GainType.MAX);
        EnergyHelper.gainAura(player, statValue * 0.5D, EnergyHelper.GainType.NORMAL);

        Component name = stack.getHoverName();
        // The name is taken before shrinking, because the last item would leave an empty stack
        // with a different hover name.
        stack.shrink(1);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable(
                "troverhaul.skill.scavenger.consumed_item",
                name,
                Math.round(epValue)
        ).withStyle(ChatFormatting.DARK_GREEN));
        // Also shows when the window, not the per-item cap, trimmed the value, since epValue is
        // compared with the raw EP.
        if (epValue < rawEpValue) {
            player.sendSystemMessage(Component.translatable(
                    "troverhaul.skill.scavenger.consumed_item_capped",
                    Math.round(rawEpValue),
                    Math.round(epValue)
            ).withStyle(ChatFormatting.GRAY));
        }
        return true;
    }

    /**
     * Items with Tensura EP components use the larger of their two EP values. Other equipment is
     * valued by rarity, plus 8 per remaining durability point, plus 500 per enchantment level on
     * it or stored in it.
     */
    private static double rawItemEpValue(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0.0D;
        }

        double ep = Math.max(0.0D, stack.getOrDefault(TensuraDataComponents.EP.get(), 0.0D));
        double durabilityEp = Math.max(0.0D, stack.getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0D));
        if (stack.has(TensuraDataComponents.EP.get()) || stack.has(TensuraDataComponents.EP_DURABILITY.get())) {
            return Math.max(ep, durabilityEp);
        }

        if (!isConsumableEquipmentOrTool(stack)) {
            return 0.0D;
        }

        // Example: an uncommon sword with 250 max damage and 50 damage, carrying Sharpness 3,
        // gives 750 + 200 × 8 + 1,500 = 3,850.
        double value = rarityEpValue(stack.getRarity());
        if (stack.isDamageableItem()) {
            int remainingDurability = Math.max(0, stack.getMaxDamage() - stack.getDamageValue());
            value += remainingDurability * 8.0D;
        }
        value += enchantmentEpValue(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        value += enchantmentEpValue(stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
        return value;
    }

    /**
     * Limits accepted EP to the configured amount per 1,200 ticks, which is one minute at 20 ticks
     * per second. A per-minute value of 0 or less turns the limit off.
     */
    private static double applyToolConsumptionWindow(ManasSkillInstance instance, Player player, double epValue) {
        if (epValue <= 0.0D) {
            return 0.0D;
        }

        ScavengerConfig config = config();
        double perMinute = Math.max(0.0D, config.maxToolConsumptionEpPerMinute);
        if (perMinute <= 0.0D) {
            return epValue;
        }

        CompoundTag root = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        long start = root.getLong(TAG_ITEM_WINDOW_START);
        double used = root.getDouble(TAG_ITEM_WINDOW_EP);
        // A start of 0, as in a fresh tag, opens a new window. Example: limit 10,000 with 8,000
        // used and a 5,000 offer accepts 2,000 and fills the window.
        if (start <= 0L || now - start >= 1_200L) {
            start = now;
            used = 0.0D;
        }

        double remaining = Math.max(0.0D, perMinute - used);
        double accepted = Math.min(epValue, remaining);
        root.putLong(TAG_ITEM_WINDOW_START, start);
        root.putDouble(TAG_ITEM_WINDOW_EP, used + accepted);
        instance.markDirty();
        return accepted;
    }

    /**
     * Anything damageable, a tool, something with attribute modifiers, an enchanted book, or an
     * item carrying enchantments counts as equipment with EP value.
     */
    private static boolean isConsumableEquipmentOrTool(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return stack.isDamageableItem()
                || stack.has(DataComponents.TOOL)
                || stack.has(DataComponents.ATTRIBUTE_MODIFIERS)
                || stack.is(Items.ENCHANTED_BOOK)
                || !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()
                || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    private static double rarityEpValue(Rarity rarity) {
        return switch (rarity) {
            case COMMON -> 250.0D;
            case UNCOMMON -> 750.0D;
            case RARE -> 2_000.0D;
            case EPIC -> 4_000.0D;
        };
    }

    /**
     * Counts levels, not distinct enchantments, so Sharpness 3 adds 1,500.
     */
    private static double enchantmentEpValue(ItemEnchantments enchantments) {
        double value = 0.0D;
        for (Holder<Enchantment> enchantment : enchantments.keySet()) {
            value += Math.max(0, enchantments.getLevel(enchantment)) * 500.0D;
        }
        return value;
    }

    /**
     * Enchantments on the item are always saved. Stored enchantments are read only for enchanted
     * books, so other items holding stored enchantments add no traits.
     */
    private static void storeItemTraits(ManasSkillInstance instance, Player player, ItemStack stack) {
        boolean stored = storeEnchantments(instance, stack, DataComponents.ENCHANTMENTS);
        if (stack.is(Items.ENCHANTED_BOOK)) {
            stored |= storeEnchantments(instance, stack, DataComponents.STORED_ENCHANTMENTS);
        }
        if (stored) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.scavenger.traits_stored")
                    .withStyle(ChatFormatting.DARK_GREEN));
        }
    }

    /**
     * Saves each enchantment's level if it is higher than the stored one, and switches new ids on.
     * Re-eating never lowers a level or turns a disabled trait back on. Enchantments without a
     * registry key are skipped.
     */
    private static boolean storeEnchantments(ManasSkillInstance instance, ItemStack stack, DataComponentType<ItemEnchantments> type) {
        ItemEnchantments enchantments = stack.getOrDefault(type, ItemEnchantments.EMPTY);
        if (enchantments.isEmpty()) {
            return false;
        }

        CompoundTag root = instance.getOrCreateTag();
        CompoundTag stored = root.getCompound(TAG_STORED_TRAITS);
        CompoundTag active = root.getCompound(TAG_ACTIVE_TRAITS);
        boolean changed = false;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            Optional<ResourceKey<Enchantment>> key = holder.unwrapKey();
            if (key.isEmpty()) {
                continue;
            }
            String id = key.get().location().toString();
            int level = Math.max(1, enchantments.getLevel(holder));
            if (level > stored.getInt(id)) {
                stored.putInt(id, level);
                changed = true;
            }
            // Only missing ids are set. A trait the user switched off stays off when a copy is
            // eaten again.
            if (!active.contains(id, Tag.TAG_BYTE)) {
                active.putBoolean(id, true);
                changed = true;
            }
        }
        // The compounds are put back into the root because getCompound may return a detached empty
        // tag when the key is absent.
        if (changed) {
            root.put(TAG_STORED_TRAITS, stored);
            root.put(TAG_ACTIVE_TRAITS, active);
            instance.markDirty();
        }
        return changed;
    }

    /**
     * Flips one trait per press, stepping through stored ids in sorted order. New ids shift
     * positions, so the cursor can skip or repeat an entry once.
     */
    private static void toggleNextStoredTrait(ManasSkillInstance instance, Player player) {
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag stored = root.getCompound(TAG_STORED_TRAITS);
        List<String> ids = stored.getAllKeys().stream().sorted().toList();
        if (ids.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.scavenger.traits_none")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Example: ids [a, b, c] with a cursor of 4 toggle b and leave the cursor at 5.
        int index = Math.floorMod(root.getInt(TAG_TRAIT_CURSOR), ids.size());
        String id = ids.get(index);
        CompoundTag active = root.getCompound(TAG_ACTIVE_TRAITS);
        boolean enabled = !active.getBoolean(id);
        active.putBoolean(id, enabled);
        root.put(TAG_ACTIVE_TRAITS, active);
        root.putInt(TAG_TRAIT_CURSOR, index + 1);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable(
                "troverhaul.skill.scavenger.trait_toggle",
                id,
                stored.getInt(id),
                enabled ? Component.translatable("troverhaul.common.on") : Component.translatable("troverhaul.common.off")
        ).withStyle(enabled ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY));
    }

    /**
     * No-op for non-positive amounts or dead targets. GainType NONE is passed, which matches the
     * caller banking the measured loss in the reservoir itself.
     */
    private static void drainCurrentEnergy(LivingEntity target, LivingEntity attacker, double amount, EnergyHelper.DrainType type) {
        if (amount <= 0.0D || !target.isAlive()) {
            return;
        }
        EnergyHelper.drainEnergy(target, attacker, amount, false, type, EnergyHelper.GainType.NONE);
    }

    /**
     * Takes 1% of current energy, kept between 25 and 1,000 but never more than what is left. For
     * example, 500 gives 25, 200,000 gives 1,000, and 10 gives 10.
     */
    private static double drainAmount(double current) {
        if (current <= 0.0D) {
            return 0.0D;
        }
        return Math.min(current, Mth.clamp(current * 0.01D, 25.0D, 1_000.0D));
    }

    /**
     * Totals are clamped at zero, so a negative deposit cannot push a reservoir below 0.
     */
    private static void addReservoir(ManasSkillInstance instance, double magicules, double aura) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(TAG_INFINITY_MP, Math.max(0.0D, tag.getDouble(TAG_INFINITY_MP) + magicules));
        tag.putDouble(TAG_INFINITY_AP, Math.max(0.0D, tag.getDouble(TAG_INFINITY_AP) + aura));
        instance.markDirty();
    }

    /**
     * Affordability uses MP plus AP together, matching how consumeReservoir spends across both.
     */
    private static boolean canAffordReservoir(ManasSkillInstance instance, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getDouble(TAG_INFINITY_MP) + tag.getDouble(TAG_INFINITY_AP) >= amount;
    }

    /**
     * Example: MP 30, AP 50 and a cost of 50 use all 30 MP and then 20 AP, leaving MP 0 and AP 30.
     */
    private static void consumeReservoir(ManasSkillInstance instance, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        double mp = tag.getDouble(TAG_INFINITY_MP);
        double useMp = Math.min(mp, amount);
        mp -= useMp;
        amount -= useMp;
        double ap = Math.max(0.0D, tag.getDouble(TAG_INFINITY_AP) - amount);
        tag.putDouble(TAG_INFINITY_MP, Math.max(0.0D, mp));
        tag.putDouble(TAG_INFINITY_AP, ap);
        instance.markDirty();
    }

    private static void showInfinityEater(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        player.sendSystemMessage(Component.translatable(
                "troverhaul.skill.scavenger.reserve",
                Math.round(tag.getDouble(TAG_INFINITY_MP)),
                Math.round(tag.getDouble(TAG_INFINITY_AP))
        ).withStyle(ChatFormatting.DARK_GREEN));
    }

    /**
     * Reads the failure count for a key and removes one block of decayed failures for each full
     * interval since the stored tick, writing the result back. Counts of 0 or less return 0, and
     * decay is off when either config value is 0.
     */
    private static int getUniqueFailures(ManasSkillInstance instance, String key, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag failures = tag.getCompound(TAG_UNIQUE_FAILURES);
        int value = Math.max(0, failures.getInt(key));
        if (value <= 0) {
            return 0;
        }

        ScavengerConfig config = config();
        int interval = Math.max(0, config.uniqueChanceDecayIntervalTicks);
        int decay = Math.max(0, config.uniqueChanceDecayFailures);
        if (interval <= 0 || decay <= 0) {
            return value;
        }

        CompoundTag timestamps = tag.getCompound(TAG_UNIQUE_FAILURE_TICKS);
        long last = timestamps.getLong(key);
        // A count with no timestamp starts its decay clock now instead of decaying at once.
        if (last <= 0L) {
            timestamps.putLong(key, now);
            tag.put(TAG_UNIQUE_FAILURE_TICKS, timestamps);
            instance.markDirty();
            return value;
        }

        long elapsed = Math.max(0L, now - last);
        long intervals = elapsed / interval;
        if (intervals <= 0L) {
            return value;
        }

        // Example: 5 failures, interval 600, decay 1, last 1,000 and now 2,500 give 2 intervals
        // and leave 3. The product is capped at Integer.MAX_VALUE before subtracting to avoid
        // overflow.
        int decayed = Math.max(0, value - (int) Math.min(Integer.MAX_VALUE, intervals * decay));
        // Moving last forward only by whole intervals keeps the 300 leftover ticks in the example
        // toward the next decay. The new last tick becomes 2,200.
        long updatedLast = now - (elapsed % interval);
        failures.putInt(key, decayed);
        timestamps.putLong(key, updatedLast);
        if (decayed <= 0) {
            failures.remove(key);
            timestamps.remove(key);
        }
        tag.put(TAG_UNIQUE_FAILURES, failures);
        tag.put(TAG_UNIQUE_FAILURE_TICKS, timestamps);
        instance.markDirty();
        return decayed;
    }

    /**
     * A value of 0 or less removes both entries. Any positive value restarts the decay clock at
     * now.
     */
    private static void setUniqueFailures(ManasSkillInstance instance, String key, int value, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag failures = tag.getCompound(TAG_UNIQUE_FAILURES);
        CompoundTag timestamps = tag.getCompound(TAG_UNIQUE_FAILURE_TICKS);
        if (value <= 0) {
            failures.remove(key);
            timestamps.remove(key);
        } else {
            failures.putInt(key, value);
            timestamps.putLong(key, now);
        }
        tag.put(TAG_UNIQUE_FAILURES, failures);
        tag.put(TAG_UNIQUE_FAILURE_TICKS, timestamps);
        instance.markDirty();
    }

    private static String uniqueChanceKey(LivingEntity target) {
        if (target instanceof Player player) {
            return "player:" + player.getUUID();
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return "entity:" + id;
    }

    private static ScavengerConfig config() {
        return ConfigRegistry.getConfig(ScavengerConfig.class);
    }

    /**
     * Kill-energy result. any() tells handleKill whether the kill banked energy even when no skill
     * was learned.
     */
    private record EnergyReward(double magicules, double aura) {
        static final EnergyReward NONE = new EnergyReward(0.0D, 0.0D);

        boolean any() {
            return magicules > 0.0D || aura > 0.0D;
        }
    }
}
