/*
 * Runs a unique skill with two modes: creation, which teaches the player an aspectual magic they
 * lack, and alteration, which marks one owned aspectual magic to deal damage under another
 * aspect's element. A key press on the server sends a packet that opens a screen listing magics
 * and aspects, and the client's choice comes back through handleManufacturerAction, which
 * dispatches to createMagic, alterMagic or clearAlteration. All lasting state lives in the skill
 * instance's NBT tag: the created magic ids, the single altered magic and its aspect, and a flag
 * for the one-time Analyst grant. The static hooks adjustMagicMpCost, adjustMagicCooldownOnSet and
 * setAlteredElement read that tag to discount magic costs, halve cooldowns and swap damage
 * elements. While the skill ticks on the server it keeps attribute modifiers on its owner, and
 * removes them when the skill is forgotten.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.config.ManufacturerConfig;
import com.github.syrabex.troverhaul.network.ManufacturerActionPacket;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenManufacturerScreenPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic.AspectualType;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManufacturerSkill extends Skill {
    /**
     * Mode indices. The creation index is also the cooldown slot that createMagic checks and sets,
     * so creation has its own cooldown separate from other modes.
     */
    private static final int MODE_MAGIC_CREATION = 0;
    private static final int MODE_MAGIC_ALTERATION = 1;

    /**
     * Keys in the Manufacturer instance's tag. CreatedMagics is a list of registry id strings;
     * AlteredSkill and AlteredAspect hold only one alteration at a time; AnalystGranted stops
     * Analyst from being granted twice.
     */
    private static final String TAG_CREATED_MAGICS = "Manufacturer.CreatedMagics";
    private static final String TAG_ALTERED_SKILL = "Manufacturer.AlteredSkill";
    private static final String TAG_ALTERED_ASPECT = "Manufacturer.AlteredAspect";
    private static final String TAG_ANALYST_GRANTED = "Manufacturer.AnalystGranted";

    /**
     * Modifier ids. DEGRADATION is reused on twelve different attributes, which works because each
     * attribute keeps its own modifier set; CHANT is used only on chant speed.
     */
    private static final ResourceLocation DEGRADATION =
            ResourceLocation.fromNamespaceAndPath("troverhaul", "manufacturer_degradation");
    private static final ResourceLocation CHANT =
            ResourceLocation.fromNamespaceAndPath("troverhaul", "manufacturer_chant_annulment");

    public ManufacturerSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/manufacturer.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.manufacturer");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.manufacturer.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Delegates to the shared helper with the two modes, so stepping forward from alteration
        // wraps back to creation.
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than alteration, including an out-of-range one, is treated as creation
        // here and in getModeName.
        return mode == MODE_MAGIC_ALTERATION ? "magic_alteration" : "magic_creation";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.manufacturer.mode." + getModeId(instance, curMode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Pressing the skill opens a screen and charges nothing; the costs are paid by the magics
        // it creates.
        return 0.0D;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks run only on the server, so the attribute modifiers are managed from one side.
        return !entity.level().isClientSide;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Passives stay on only while mastery is non-negative and the skill is not temporary;
        // otherwise applyPassives(false) strips the modifiers on every tick.
        applyPassives(entity, instance.getMastery() >= 0.0D && !instance.isTemporarySkill());
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Once forgotten the skill no longer ticks, so the modifiers must be removed here or they
        // would stay on the entity.
        applyPassives(entity, false);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only a server player can open the screen; the current mode decides whether it opens for
        // creation or for alteration.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) return;
        openManufacturerScreen(player, instance, mode == MODE_MAGIC_ALTERATION
                ? OpenManufacturerScreenPacket.ScreenMode.ALTERATION
                : OpenManufacturerScreenPacket.ScreenMode.CREATION);
    }

    public static void handleManufacturerAction(ServerPlayer player, ManufacturerActionPacket msg) {
        // Handles an action sent from the screen. The action runs only when the player still has
        // Manufacturer, can interact with it and has it in a slot; otherwise the packet is
        // ignored.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.MANUFACTURER.get()).ifPresent(instance -> {
            if (!(instance.getSkill() instanceof ManufacturerSkill skill) || !instance.canInteractSkill(player)
                    || !skill.isInSlot(player, instance)) {
                return;
            }
            switch (msg.action()) {
                case CREATE_MAGIC -> skill.createMagic(player, instance, msg.skillId());
                case ALTER_MAGIC -> skill.alterMagic(player, instance, msg.skillId(), msg.aspect());
                case CLEAR_ALTERATION -> skill.clearAlteration(player, instance);
                default -> {
                }
            }
        });
    }

    // The altered magic costs half; magics not created by this skill cost three quarters.
    public static double adjustMagicMpCost(LivingEntity owner, ManasSkillInstance magicInstance, double mpCost) {
        // Null inputs, non-magic skills and zero or negative costs pass through unchanged.
        if (owner == null || magicInstance == null || !(magicInstance.getSkill() instanceof Magic) || mpCost <= 0.0D) {
            return mpCost;
        }
        Optional<ManasSkillInstance> manufacturer = manufacturerInstance(owner);
        // manufacturerInstance ignores a temporary or negative-mastery Manufacturer, so such an
        // owner gets no discount.
        if (manufacturer.isEmpty()) return mpCost;
        ResourceLocation id = magicInstance.getSkillId();
        ManasSkillInstance instance = manufacturer.get();
        // The altered check comes first, so a magic that was both created and altered costs half.
        // Example: 400 MP gives 200 when altered, 300 when never created by this skill, and 400
        // when created but not altered.
        if (isAlteredMagic(instance, id)) return mpCost * 0.50D;
        Set<String> createdMagics = createdMagicIds(instance);
        if (!createdMagics.contains(id.toString())) return mpCost * 0.75D;
        return mpCost;
    }

    public static Element alteredElement(LivingEntity owner, ManasSkillInstance magicInstance) {
        // Returns null, meaning no change, unless this magic is the altered one and the stored
        // aspect resolves to a type with an identified element.
        if (owner == null || magicInstance == null || !(magicInstance.getSkill() instanceof Magic)) return null;
        Optional<ManasSkillInstance> manufacturer = manufacturerInstance(owner);
        if (manufacturer.isEmpty() || !isAlteredMagic(manufacturer.get(), magicInstance.getSkillId())) return null;
        // The aspect is stored as the type's namespace, which aspectFromId matches on.
        AspectualType type = aspectFromId(manufacturer.get().getOrCreateTag().getString(TAG_ALTERED_ASPECT));
        if (!isAlterableAspect(type)) return null;
        return type.getElement();
    }

    // Halves a new cooldown on the altered magic, unless it only shortens the running one.
    public static int adjustMagicCooldownOnSet(ManasSkillInstance magicInstance, int cooldown, int mode) {
        // The owner is taken from the magic's storage, so a magic without one keeps its cooldown.
        if (cooldown <= 0 || mode < 0 || magicInstance == null || !(magicInstance.getSkill() instanceof Magic)
                || !magicInstance.hasOwningStorage()) {
            return cooldown;
        }
        // When a cooldown is already running and the new value is shorter, it is returned
        // untouched so the reduction is not halved again. Example: running 100 and new 40 returns
        // 40.
        int current = magicInstance.getCoolDown(mode);
        if (current > 0 && cooldown < current) return cooldown;
        LivingEntity owner = magicInstance.getOwningStorage().getOwner();
        Optional<ManasSkillInstance> manufacturer = manufacturerInstance(owner);
        if (manufacturer.isPresent() && isAlteredMagic(manufacturer.get(), magicInstance.getSkillId())) {
            // Rounds up, so a cooldown of 15 on the altered magic becomes 8 and a cooldown of 1
            // stays 1.
            return (int) Math.ceil(cooldown * 0.50D);
        }
        return cooldown;
    }

    private void createMagic(ServerPlayer player, ManasSkillInstance instance, String skillId) {
        // Creation has its own cooldown in the creation mode slot, checked before anything else.
        if (instance.onCoolDown(MODE_MAGIC_CREATION)) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.creation_cooldown")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        // A malformed id parses to null and the request is dropped without a message.
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // An unregistered id gives null from the registry, which also fails this check and gets
        // the invalid-magic message.
        if (!(skill instanceof AspectualMagic)) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.invalid_magic")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        // Checked before learning, so a known magic costs no cooldown and gives no mastery.
        if (storage.getSkill(skill).isPresent()) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.already_known")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        if (!SkillHelper.learnSkill(player, skill)) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.creation_failed")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        // Recording comes before maybeGrantAnalyst so the new magic is counted; the fifth distinct
        // creation therefore triggers the grant. The configured cooldown is clamped at zero.
        addCreatedMagic(instance, id);
        TroverhaulSkillMath.addMastery(instance, player, 20);
        instance.setCoolDown(Math.max(0, config().magicCreationCooldown), MODE_MAGIC_CREATION);
        maybeGrantAnalyst(player, instance);
        instance.markDirty();
        player.sendSystemMessage(
                Component.translatable("troverhaul.skill.manufacturer.created", skill.getName())
                        .withStyle(ChatFormatting.AQUA));
    }

    private void alterMagic(ServerPlayer player, ManasSkillInstance instance, String skillId, String aspectId) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        // The aspect may arrive as a namespace or as an enum name, in any letter case.
        AspectualType aspect = aspectFromId(aspectId);
        if (id == null || !isAlterableAspect(aspect)) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.invalid_alteration")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        // Only magics the player already owns can be altered, and they must be aspectual.
        ManasSkillInstance target = storage.getSkill(id).orElse(null);
        if (target == null || !(target.getSkill() instanceof AspectualMagic)) {
            player.displayClientMessage(
                    Component.translatable("troverhaul.skill.manufacturer.no_owned_magic")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }

        // Writing these keys replaces any earlier alteration, so only one magic is altered at a
        // time.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_ALTERED_SKILL, id.toString());
        tag.putString(TAG_ALTERED_ASPECT, aspect.getNamespace());
        instance.markDirty();
        player.sendSystemMessage(
                Component.translatable("troverhaul.skill.manufacturer.altered", target.getSkill().getName(), aspect.getName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private void clearAlteration(ServerPlayer player, ManasSkillInstance instance) {
        // Removing both keys ends the alteration; the cost, cooldown and element hooks stop
        // matching any magic.
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_ALTERED_SKILL);
        tag.remove(TAG_ALTERED_ASPECT);
        instance.markDirty();
        player.sendSystemMessage(
                Component.translatable("troverhaul.skill.manufacturer.alteration_cleared").withStyle(ChatFormatting.GRAY));
    }

    private void openManufacturerScreen(ServerPlayer player, ManasSkillInstance instance, OpenManufacturerScreenPacket.ScreenMode mode) {
        // The current altered skill and aspect are sent along so the screen can show the active
        // alteration.
        ModNetwork.sendTo(new OpenManufacturerScreenPacket(
                mode,
                magicOptions(player, instance, mode == OpenManufacturerScreenPacket.ScreenMode.ALTERATION),
                aspectOptions(),
                instance.getOrCreateTag().getString(TAG_ALTERED_SKILL),
                instance.getOrCreateTag().getString(TAG_ALTERED_ASPECT)
        ), player);
    }

    private List<OpenManufacturerScreenPacket.MagicOption> magicOptions(ServerPlayer player, ManasSkillInstance manufacturer, boolean ownedOnly) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return List.of();
        Set<String> createdMagics = createdMagicIds(manufacturer);
        List<OpenManufacturerScreenPacket.MagicOption> options = new ArrayList<>();
        // Walks the whole skill registry, keeping only aspectual magics with a registry name.
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (!(skill instanceof AspectualMagic magic)) continue;
            ResourceLocation id = skill.getRegistryName();
            if (id == null) continue;
            boolean owned = storage.getSkill(skill).isPresent();
            if (ownedOnly && !owned) continue;
            // Names are resolved to plain strings on the server, and the flags tell the screen
            // which magics are owned and which this skill created.
            options.add(new OpenManufacturerScreenPacket.MagicOption(
                    id.toString(),
                    skill.getName().getString(),
                    magic.getAspectualType().getName().getString(),
                    owned,
                    createdMagics.contains(id.toString())
            ));
        }
        // Sorted by aspect display name, then by magic name, both ignoring case.
        options.sort(Comparator.comparing(OpenManufacturerScreenPacket.MagicOption::aspect, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(OpenManufacturerScreenPacket.MagicOption::name, String.CASE_INSENSITIVE_ORDER));
        return options;
    }

    private static List<OpenManufacturerScreenPacket.AspectOption> aspectOptions() {
        List<OpenManufacturerScreenPacket.AspectOption> aspects = new ArrayList<>();
        // Aspects whose element is UNIDENTIFIED are left out, matching the check alterMagic
        // applies; the namespace sent is what aspectFromId parses back.
        for (AspectualType type : AspectualType.values()) {
            if (!isAlterableAspect(type)) continue;
            aspects.add(new OpenManufacturerScreenPacket.AspectOption(type.getNamespace(), type.getName().getString()));
        }
        aspects.sort(Comparator.comparing(OpenManufacturerScreenPacket.AspectOption::name, String.CASE_INSENSITIVE_ORDER));
        return aspects;
    }

    // After five created magics, grants Analyst once at half its maximum mastery.
    private static void maybeGrantAnalyst(ServerPlayer player, ManasSkillInstance manufacturer) {
        CompoundTag tag = manufacturer.getOrCreateTag();
        // Stops when Analyst was already granted or fewer than five magics have been created.
        if (tag.getBoolean(TAG_ANALYST_GRANTED) || createdMagicIds(manufacturer).size() < 5) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        ManasSkillInstance learned = storage.getSkill(UniqueSkills.ANALYST.get()).orElse(null);
        // The target is half of Analyst's maximum mastery; for example a maximum of 200 gives 100.
        double target = UniqueSkills.ANALYST.get().getMaxMastery() * 0.50D;
        if (learned == null) {
            // Not known yet: builds an instance already at the target mastery, learns it, then
            // reads the stored instance back for the checks below.
            ManasSkillInstance analyst = UniqueSkills.ANALYST.get().createDefaultInstance();
            analyst.setMastery(target);
            if (!SkillHelper.learnSkill(player, analyst, -1)) {
                player.sendSystemMessage(
                        Component.translatable("troverhaul.skill.manufacturer.analyst_failed")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            learned = storage.getSkill(UniqueSkills.ANALYST.get()).orElse(null);
        } else if (learned.isTemporarySkill() || learned.getMastery() < 0.0D) {
            // Known only as temporary or with negative mastery: removal time -1 is set and mastery
            // raised to at least the target, and both the instance and the storage are marked
            // dirty.
            learned.setRemoveTime(-1);
            learned.setMastery(Math.max(learned.getMastery(), target));
            learned.markDirty();
            storage.markDirty();
        }
        // If Analyst is still missing, temporary or negative, the flag stays unset, so the next
        // creation tries again.
        if (learned == null || learned.isTemporarySkill() || learned.getMastery() < 0.0D) {
            player.sendSystemMessage(
                    Component.translatable("troverhaul.skill.manufacturer.analyst_failed")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        // An Analyst that was already learned normally but sits below the target is raised to it;
        // higher mastery is kept.
        if (learned.getMastery() < target) {
            learned.setMastery(target);
            learned.markDirty();
        }
        // The flag is set only after every check passed, so failed attempts are retried.
        tag.putBoolean(TAG_ANALYST_GRANTED, true);
        manufacturer.markDirty();
        player.sendSystemMessage(
                Component.translatable("troverhaul.skill.manufacturer.analyst_granted")
                        .withStyle(ChatFormatting.GOLD));
    }

    private static Optional<ManasSkillInstance> manufacturerInstance(LivingEntity owner) {
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        if (storage == null) return Optional.empty();
        // A temporary or negative-mastery Manufacturer counts as absent for every static hook.
        return storage.getSkill(SkillRegistry.MANUFACTURER.get())
                .filter(instance -> instance.getMastery() >= 0.0D && !instance.isTemporarySkill());
    }

    private static boolean isAlteredMagic(ManasSkillInstance manufacturer, ResourceLocation skillId) {
        // Compares the full registry id string with the stored one.
        return skillId != null && skillId.toString().equals(manufacturer.getOrCreateTag().getString(TAG_ALTERED_SKILL));
    }

    private static Set<String> createdMagicIds(ManasSkillInstance instance) {
        Set<String> ids = new HashSet<>();
        // A missing list reads as empty, giving an empty set.
        ListTag list = instance.getOrCreateTag().getList(TAG_CREATED_MAGICS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.getString(i));
        }
        return ids;
    }

    private static void addCreatedMagic(ManasSkillInstance instance, ResourceLocation id) {
        if (id == null) return;
        Set<String> ids = createdMagicIds(instance);
        // Adding an id already present changes nothing and skips the write.
        if (!ids.add(id.toString())) return;
        ListTag list = new ListTag();
        // Rewrites the list in sorted order, so the stored order is stable whatever the creation
        // order.
        ids.stream().sorted().map(StringTag::valueOf).forEach(list::add);
        instance.getOrCreateTag().put(TAG_CREATED_MAGICS, list);
        instance.markDirty();
    }

    private static AspectualType aspectFromId(String id) {
        // Blank or null input gives null, which isAlterableAspect rejects.
        if (id == null || id.isBlank()) return null;
        String normalized = id.toLowerCase(Locale.ROOT);
        for (AspectualType type : AspectualType.values()) {
            // Only the input is lowercased before comparing it with the namespace and with the
            // lowercased enum name.
            if (type.getNamespace().equals(normalized) || type.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return type;
            }
        }
        return null;
    }

    private static boolean isAlterableAspect(AspectualType type) {
        // UNIDENTIFIED marks an aspect with no usable element, so it cannot be chosen.
        return type != null && type.getElement() != Element.UNIDENTIFIED;
    }

    private static ManufacturerConfig config() {
        return ConfigRegistry.getConfig(ManufacturerConfig.class);
    }

    // A zero amount removes the modifier, so inactive passives are cleared.
    private static void applyPassives(LivingEntity entity, boolean active) {
        // The degradation modifiers need both an active skill and the config switch; chant speed
        // below depends only on the skill being active.
        double degradation = active && config().degradationEnabled ? 1.0D : 0.0D;
        // The same +1 goes on law degradation, general resistance degradation and each elemental
        // resistance degradation attribute.
        applyAttribute(entity, TensuraAttributes.LAW_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.RESISTANCE_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.EARTH_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.DARKNESS_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.FLAME_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.LIGHT_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.WATER_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.WIND_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.GRAVITY_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.LIGHTNING_RESIST_DEGRADATION, DEGRADATION, degradation, AttributeModifier.Operation.ADD_VALUE);
        // Chant speed gets +1023 while active, regardless of the config.
        applyAttribute(entity, TensuraAttributes.CHANT_SPEED, CHANT, active ? 1023.0D : 0.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void applyAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                       double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Entities without this attribute are skipped.
        if (instance == null) return;
        if (amount == 0.0D) {
            instance.removeModifier(id);
            return;
        }
        // Transient modifiers are not saved, and reusing the id replaces the previous one each
        // tick instead of stacking it.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * Rebuilds a damage from the altered magic under the altered element. Non-Tensura sources and
     * non-altered magics are returned unchanged.
     */
    public static DamageSource setAlteredElement(DamageSource source, LivingEntity owner, ManasSkillInstance magicInstance) {
        Element element = alteredElement(owner, magicInstance);
        if (element == null || !(source instanceof TensuraDamageSource tensuraSource)) return source;
        // When the element has no default damage type, the original source is kept and only its
        // element is overwritten in the block below.
        DamageSource altered = element.getDefaultDamage() == null
                ? source
                : TensuraDamageTypes.getIndirectEntityDamageSource(owner.level(), element.getDefaultDamage(), source.getEntity(), source.getDirectEntity());
        // Every ability field is copied so the new source still counts as the same skill, mode and
        // costs, with only the element changed.
        if (altered instanceof TensuraDamageSource alteredSource) {
            alteredSource.tensura$setAbilityInstance(tensuraSource.tensura$getAbilityInstance());
            alteredSource.tensura$setAbilityMode(tensuraSource.tensura$getAbilityMode());
            alteredSource.tensura$setSkillType(tensuraSource.tensura$getSkillType());
            alteredSource.tensura$setMagicType(tensuraSource.tensura$getMagicType());
            alteredSource.tensura$setElement(element);
            alteredSource.tensura$setBarrierBypassLevel(tensuraSource.tensura$getBarrierBypassLevel());
            alteredSource.tensura$setResistanceBypassLevel(tensuraSource.tensura$getResistanceBypassLevel());
            alteredSource.tensura$setAuraCost(tensuraSource.tensura$getAuraCost());
            alteredSource.tensura$setMagiculeCost(tensuraSource.tensura$getMagiculeCost());
            alteredSource.tensura$setCustomMessage(tensuraSource.tensura$getCustomMessage());
            alteredSource.tensura$setNotActualDeath(tensuraSource.tensura$isNotActualDeath());
            // These flags have setters only for turning them on, so each is copied only when set
            // on the original.
            if (tensuraSource.tensura$isSlotting()) alteredSource.tensura$setSlotting();
            if (tensuraSource.tensura$isSpiritual()) alteredSource.tensura$setSpiritual();
            if (tensuraSource.tensura$isPhysicalConverted()) alteredSource.tensura$setPhysicalConverted();
            if (tensuraSource.tensura$isDodgeBypass()) alteredSource.tensura$setDodgeBypass();
            return altered;
        }
        // Reached when the new source is not a Tensura source; the element is then set on the
        // original and that setter's result is returned.
        return tensuraSource.tensura$setElement(element);
    }
}
