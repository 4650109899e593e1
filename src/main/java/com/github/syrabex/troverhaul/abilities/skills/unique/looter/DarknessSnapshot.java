/*
 * Records a mob as an NBT-backed value holding its type, name, health, armor, energy values, base
 * attributes, non-ultimate skills, equipment and entity NBT. fromEntity reads a live entity, and
 * save and load convert the record to and from a CompoundTag. checkpointForResummon builds a new
 * record from an existing one, refreshed with a source entity's base values. Both capture paths
 * pass the entity NBT through normalizeEntityData, which resets health to full, forces persistence
 * and drops transient combat and effect keys.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.looter;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Snapshot of a subordinate's original entity, stored as NBT and optionally
 * refreshed from a live entity.
 */
public final class DarknessSnapshot {

    private DarknessSnapshot() {}

    /**
     * Mutable record whose fields are set by load, fromEntity and checkpointForResummon. The
     * getters hand out the live collections and tag, so a caller that edits them changes this
     * record.
     */
    public static class Data {
        private ResourceLocation entityType;
        private String displayName;
        private float health;
        private float maxHealth;
        private int armorValue;
        private double ep;
        /**
         * Every capture sets this equal to ep; only load can give it a different value.
         */
        private double currentEp;
        private double spiritualHealth;
        private double magicule;
        /**
         * String form of the entity type's built-in registry id; in fromEntity it names the same
         * type as entityType.
         */
        private String mobTypeId;
        /**
         * Maps attribute id to base value in insertion order, so save writes attributes in capture
         * order.
         */
        private final Map<ResourceLocation, Double> attributes = new LinkedHashMap<>();
        private final List<ResourceLocation> skills = new ArrayList<>();
        /**
         * Optional mode per skill id. save writes a Mode only for skills listed here, and
         * fromEntity never fills it.
         */
        private final Map<ResourceLocation, Integer> skillModes = new LinkedHashMap<>();
        /**
         * NBT used to recreate the mob. It is null when the captured entity is not a Mob, or when
         * the record was loaded from a tag without an EntityData compound.
         */
        private CompoundTag entityData;

        /**
         * Indexed by EquipmentSlot ordinal and sized for every slot; the constructor fills it with
         * EMPTY so no entry starts null.
         */
        private final ItemStack[] equipment = new ItemStack[EquipmentSlot.values().length];

        public Data() {
            Arrays.fill(equipment, ItemStack.EMPTY);
        }

        /* ---------- Getters ---------- */

        public ResourceLocation getEntityType() { return entityType; }
        public String getDisplayName() { return displayName; }
        public float getHealth() { return health; }
        public float getMaxHealth() { return maxHealth; }
        public int getArmorValue() { return armorValue; }
        public double getEp() { return ep; }
        public double getCurrentEp() { return currentEp; }
        public double getSpiritualHealth() { return spiritualHealth; }
        public double getMagicule() { return magicule; }
        public String getMobTypeId() { return mobTypeId; }
        public Map<ResourceLocation, Double> getAttributes() { return attributes; }
        public List<ResourceLocation> getSkills() { return skills; }
        public Map<ResourceLocation, Integer> getSkillModes() { return skillModes; }
        public CompoundTag getEntityData() { return entityData; }

        /**
         * Convert a captured source into a fresh resummon baseline, using the source's
         * base (unmodified) attribute and energy values.
         */
        public Data checkpointForResummon(LivingEntity source) {
            // Starts from a copy of this record made by a save/load round trip. Skills, skill
            // modes, mob type and entity type carry over, while the values below are replaced from
            // the source.
            Data checkpoint = Data.load(save(source.registryAccess()), source.registryAccess());

            // A custom name replaces the stored display name; without one the earlier name is
            // kept.
            if (source.getCustomName() != null) {
                checkpoint.displayName = source.getCustomName().getString();
            }

            // Uses the source's base MAX_HEALTH, not the modified value. If that is zero, negative
            // or not finite, the current max health is used instead, floored at 1. Health is then
            // set to match, so the resummon starts full.
            checkpoint.maxHealth = (float) positiveOrFallback(
                    baseAttributeValue(source, Attributes.MAX_HEALTH),
                    Math.max(1.0D, source.getMaxHealth())
            );
            checkpoint.health = checkpoint.maxHealth;
            checkpoint.armorValue = source.getArmorValue();

            // EP falls back to the previously stored EP: a base max EP of 0 with a stored EP of
            // 800 gives 800. currentEp is reset to match.
            checkpoint.ep = positiveOrFallback(EnergyHelper.getBaseMaxEP(source), checkpoint.ep);
            checkpoint.currentEp = checkpoint.ep;
            // The fallback is half the new EP, at least 1; for example, EP 800 gives 400.
            checkpoint.magicule = positiveOrFallback(
                    EnergyHelper.getBaseMaxMagicule(source),
                    Math.max(1.0D, checkpoint.ep / 2.0D)
            );
            // Falls back to the larger of the stored spiritual health and the magicule just
            // computed.
            checkpoint.spiritualHealth = positiveOrFallback(
                    baseAttributeValue(source, TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                    Math.max(checkpoint.spiritualHealth, checkpoint.magicule)
            );

            // Overwrites or adds the base value of each listed attribute the source has. Entries
            // for other attributes in this record are left as they were.
            refreshAttribute(checkpoint, source, Attributes.MAX_HEALTH);
            refreshAttribute(checkpoint, source, Attributes.ARMOR);
            refreshAttribute(checkpoint, source, Attributes.ARMOR_TOUGHNESS);
            refreshAttribute(checkpoint, source, Attributes.ATTACK_DAMAGE);
            refreshAttribute(checkpoint, source, Attributes.ATTACK_SPEED);
            refreshAttribute(checkpoint, source, Attributes.MOVEMENT_SPEED);
            refreshAttribute(checkpoint, source, Attributes.KNOCKBACK_RESISTANCE);
            refreshAttribute(checkpoint, source, TensuraAttributes.MAX_MAGICULE);
            refreshAttribute(checkpoint, source, TensuraAttributes.MAX_AURA);
            refreshAttribute(checkpoint, source, TensuraAttributes.MAX_SPIRITUAL_HEALTH);

            // Equipment is replaced with copies of the source's current items in every slot.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = source.getItemBySlot(slot);
                checkpoint.equipment[slot.ordinal()] = stack == null ? ItemStack.EMPTY : stack.copy();
            }

            // Runs after maxHealth is updated, so the NBT Health matches the new maximum; a null
            // entityData stays null.
            checkpoint.entityData = normalizeEntityData(checkpoint.entityData, checkpoint);
            return checkpoint;
        }

        /**
         * Returns EMPTY rather than null for an unset or out-of-range slot; save relies on this to
         * skip empty slots.
         */
        public ItemStack getEquipment(EquipmentSlot slot) {
            int i = slot.ordinal();
            if (i < 0 || i >= equipment.length || equipment[i] == null) return ItemStack.EMPTY;
            return equipment[i];
        }

        /* ---------- Persistence ---------- */

        public CompoundTag save(HolderLookup.Provider registries) {
            // Each scalar is written under a fixed key. entityType, mobTypeId and entityData are
            // written only when non-null, while a null displayName is written as an empty string.
            CompoundTag tag = new CompoundTag();

            if (entityType != null) tag.putString("EntityType", entityType.toString());
            tag.putString("DisplayName", displayName == null ? "" : displayName);
            tag.putFloat("Health", health);
            tag.putFloat("MaxHealth", maxHealth);
            tag.putInt("ArmorValue", armorValue);
            tag.putDouble("EP", ep);
            tag.putDouble("CurrentEP", currentEp);
            tag.putDouble("SHP", spiritualHealth);
            tag.putDouble("Magicule", magicule);
            if (mobTypeId != null) tag.putString("MobType", mobTypeId);

            if (entityData != null) tag.put("EntityData", entityData);

            // Attributes become a list of {Id, Base} compounds in map order.
            ListTag attrList = new ListTag();
            for (Map.Entry<ResourceLocation, Double> e : attributes.entrySet()) {
                CompoundTag a = new CompoundTag();
                a.putString("Id", e.getKey().toString());
                a.putDouble("Base", e.getValue());
                attrList.add(a);
            }
            tag.put("Attributes", attrList);

            // Each skill becomes a compound with Skill and, if a mode was recorded, Mode; load
            // leaves a skill without a mode when Mode is absent.
            ListTag skillsTag = new ListTag();
            for (ResourceLocation s : skills) {
                CompoundTag st = new CompoundTag();
                st.putString("Skill", s.toString());
                if (skillModes.containsKey(s)) st.putInt("Mode", skillModes.get(s));
                skillsTag.add(st);
            }
            tag.put("Skills", skillsTag);

            // Only non-empty slots are written, keyed by enum name, so load can put each item back
            // with valueOf.
            ListTag equipList = new ListTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getEquipment(slot);
                if (stack.isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putString("Slot", slot.name());
                e.put("Item", stack.save(registries));
                equipList.add(e);
            }
            tag.put("Equipment", equipList);

            return tag;
        }

        /**
         * Absent keys read as CompoundTag defaults, such as 0 or an empty string. An empty tag
         * therefore yields zero values, an empty display name, no type and empty collections.
         */
        public static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // tryParse gives null for a malformed id, leaving entityType null.
            if (tag.contains("EntityType", Tag.TAG_STRING)) {
                d.entityType = ResourceLocation.tryParse(tag.getString("EntityType"));
            }
            d.displayName = tag.getString("DisplayName");
            d.health = tag.getFloat("Health");
            d.maxHealth = tag.getFloat("MaxHealth");
            d.armorValue = tag.getInt("ArmorValue");
            d.ep = tag.getDouble("EP");
            d.currentEp = tag.getDouble("CurrentEP");
            d.spiritualHealth = tag.getDouble("SHP");
            d.magicule = tag.getDouble("Magicule");
            if (tag.contains("MobType", Tag.TAG_STRING)) d.mobTypeId = tag.getString("MobType");

            if (tag.contains("EntityData", Tag.TAG_COMPOUND)) {
                d.entityData = tag.getCompound("EntityData");
            }

            // Entries whose Id fails to parse are skipped; a repeated id keeps its last value.
            ListTag attrList = tag.getList("Attributes", Tag.TAG_COMPOUND);
            for (int i = 0; i < attrList.size(); i++) {
                CompoundTag a = attrList.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(a.getString("Id"));
                if (id != null) d.attributes.put(id, a.getDouble("Base"));
            }

            // A repeated skill id is added to the list twice, while the mode map keeps the last
            // mode seen.
            ListTag skillsTag = tag.getList("Skills", Tag.TAG_COMPOUND);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag st = skillsTag.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(st.getString("Skill"));
                if (id != null) {
                    d.skills.add(id);
                    if (st.contains("Mode", Tag.TAG_INT)) d.skillModes.put(id, st.getInt("Mode"));
                }
            }

            // An unknown slot name makes valueOf throw, and that entry is skipped. When two
            // entries name the same slot, the later one wins.
            ListTag equipList = tag.getList("Equipment", Tag.TAG_COMPOUND);
            for (int i = 0; i < equipList.size(); i++) {
                CompoundTag e = equipList.getCompound(i);
                try {
                    EquipmentSlot slot = EquipmentSlot.valueOf(e.getString("Slot"));
                    ItemStack stack = ItemStack.parseOptional(registries, e.getCompound("Item"));
                    d.equipment[slot.ordinal()] = stack == null ? ItemStack.EMPTY : stack;
                } catch (Exception ignored) {}
            }

            return d;
        }

        /* ---------- Capture from entity ---------- */

        public static Data fromEntity(LivingEntity target) {
            // Max health, armor and magicule come from the entity's current (modified) values,
            // unlike checkpointForResummon, which uses base values. Attributes still store base
            // values.
            Data d = new Data();

            d.entityType = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            d.displayName = target.getDisplayName().getString();
            d.maxHealth = target.getMaxHealth();
            // Health is recorded as full, not as the entity's current health.
            d.health = d.maxHealth;
            d.armorValue = target.getArmorValue();

            d.ep = TensuraEPCapability.getEP(target);
            d.currentEp = d.ep;
            // The fallback is half the EP, at least 1: a max magicule of 0 with EP 300 gives 150.
            d.magicule = positiveOrFallback(
                    EnergyHelper.getMaxMagicule(target),
                    Math.max(1.0D, d.ep / 2.0D)
            );
            // Uses the modified attribute value, falling back to the larger of the capability's
            // spiritual health and the magicule above.
            d.spiritualHealth = positiveOrFallback(
                    target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH),
                    Math.max(TensuraEPCapability.getSpiritualHealth(target), d.magicule)
            );
            d.mobTypeId = target.getType().builtInRegistryHolder().key().location().toString();

            captureAttribute(d, target, Attributes.MAX_HEALTH);
            captureAttribute(d, target, Attributes.ARMOR);
            captureAttribute(d, target, Attributes.ARMOR_TOUGHNESS);
            captureAttribute(d, target, Attributes.ATTACK_DAMAGE);
            captureAttribute(d, target, Attributes.ATTACK_SPEED);
            captureAttribute(d, target, Attributes.MOVEMENT_SPEED);
            captureAttribute(d, target, Attributes.KNOCKBACK_RESISTANCE);
            captureAttribute(d, target, TensuraAttributes.MAX_MAGICULE);
            captureAttribute(d, target, TensuraAttributes.MAX_AURA);
            captureAttribute(d, target, TensuraAttributes.MAX_SPIRITUAL_HEALTH);

            // Records each learned skill that is a Skill of any type other than ULTIMATE. Skills
            // with no key in the skill registry are dropped, and no modes are recorded.
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            if (storage != null) {
                storage.getLearnedSkills().stream()
                        .filter(inst -> {
                            ManasSkill skill = inst.getSkill();
                            return skill instanceof Skill s && s.getType() != Skill.SkillType.ULTIMATE;
                        })
                        .forEach(inst -> {
                            ResourceLocation id = SkillAPI.getSkillRegistry()
                                    .getKey(inst.getSkill())
                                    .map(ResourceKey::location)
                                    .orElse(null);
                            if (id != null) d.skills.add(id);
                        });
            }

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = target.getItemBySlot(slot);
                d.equipment[slot.ordinal()] = stack == null ? ItemStack.EMPTY : stack.copy();
            }

            // Only mobs get entity NBT. For other living entities entityData stays null, and save
            // omits it.
            if (target instanceof Mob) {
                // Sanitizes first and normalizes second, so the stored Health comes from the
                // captured maxHealth rather than the entity's current health.
                d.entityData = normalizeEntityData(sanitizeEntityData(target, d.entityType), d);
            }

            return d;
        }

        /**
         * The id comes from the holder's key, or from the attribute registry when the holder has
         * no key. Attributes the entity lacks leave the record unchanged.
         */
        private static void refreshAttribute(Data data, LivingEntity source, net.minecraft.core.Holder<Attribute> attribute) {
            AttributeInstance instance = source.getAttribute(attribute);
            if (instance == null) return;

            ResourceLocation id = attribute.unwrapKey()
                    .map(ResourceKey::location)
                    .orElse(BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()));
            if (id != null) data.attributes.put(id, instance.getBaseValue());
        }

        /**
         * Gives 0 for an attribute the entity lacks, which positiveOrFallback then treats as
         * missing.
         */
        private static double baseAttributeValue(LivingEntity source, net.minecraft.core.Holder<Attribute> attribute) {
            AttributeInstance instance = source.getAttribute(attribute);
            return instance == null ? 0.0D : instance.getBaseValue();
        }

        /**
         * Accepts only finite values above zero; anything else uses the fallback, raised to at
         * least 1. Both 0 and NaN pick the fallback, and a fallback of 0.5 becomes 1.
         */
        private static double positiveOrFallback(double value, double fallback) {
            return Double.isFinite(value) && value > 0.0D
                    ? value
                    : Math.max(1.0D, fallback);
        }

        private static CompoundTag normalizeEntityData(CompoundTag original, Data data) {
            if (original == null) return null;

            // Edits a copy, so the input tag is not changed.
            CompoundTag normalized = original.copy();
            // Health is set to the record's max health (at least 1) and PersistenceRequired is
            // forced on. Death, hurt, fall, fire and active-effect keys are removed so the
            // recreated mob starts without them.
            normalized.putFloat("Health", Math.max(1.0F, data.maxHealth));
            normalized.putBoolean("PersistenceRequired", true);
            normalized.remove("DeathTime");
            normalized.remove("HurtTime");
            normalized.remove("HurtByTimestamp");
            normalized.remove("FallDistance");
            normalized.remove("Fire");
            normalized.remove("ActiveEffects");
            // id is set from entityType when it is known.
            if (data.entityType != null) normalized.putString("id", data.entityType.toString());
            return normalized;
        }

        private static void captureAttribute(Data d, LivingEntity target, net.minecraft.core.Holder<Attribute> attr) {
            AttributeInstance inst = target.getAttribute(attr);
            if (inst != null) {
                ResourceLocation id = attr.unwrapKey()
                        .map(ResourceKey::location)
                        .orElse(BuiltInRegistries.ATTRIBUTE.getKey(attr.value()));
                if (id != null) d.attributes.put(id, inst.getBaseValue());
            }
        }

        /**
         * Build a CompoundTag for the original entity from the live entity: pull from
         * saveWithoutId, then strip volatile / positional fields.
         */
        private static CompoundTag sanitizeEntityData(LivingEntity target, ResourceLocation typeId) {
            // saveWithoutId writes the entity's full NBT. Position, motion, rotation, UUID,
            // dimension, portal cooldown, air, ground state, passengers and hurt/fall/fire keys
            // are then removed, so the tag keeps none of the old entity's location, identity or
            // momentary state. The type id is added back under id.
            CompoundTag raw = new CompoundTag();
            target.saveWithoutId(raw);

            raw.remove("Pos");
            raw.remove("Motion");
            raw.remove("Rotation");
            raw.remove("UUID");
            raw.remove("Dimension");
            raw.remove("PortalCooldown");
            raw.remove("FallDistance");
            raw.remove("OnGround");
            raw.remove("HurtTime");
            raw.remove("Air");
            raw.remove("Fire");
            raw.remove("Passengers");

            if (typeId != null) raw.putString("id", typeId.toString());
            return raw;
        }
    }
}
