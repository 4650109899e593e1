/*
 * Captures a living entity's state into snapshots that can be written to and read back from a
 * CompoundTag, and puts a server player's own earlier state back onto them.
 * ImitationFormSnapshot.fromEntity reads a target's stats, attribute base values, skills, ability
 * slots, items, score tags and team, and for server players also its skin and cape images. save
 * and load convert a snapshot to and from NBT, and FormSlot wraps one snapshot with a name, a game
 * time and a precision. AppraisalSnapshot is a smaller stat view built from a form snapshot or
 * from its own tag. BaselineSnapshot.capture records a player's current values and restore writes
 * them back, using SkillNbtReflection for the raw skill NBT and the shared static helpers for
 * skill and race ids.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import com.github.syrabex.troverhaul.compat.tensura.capability.ep.TensuraEPCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.race.TensuraPlayerCapability;
import com.github.syrabex.troverhaul.compat.tensura.capability.skill.TensuraSkillCapability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * A namespace for the nested snapshot types and static helpers. The private constructor means it
 * is never instantiated.
 */
public final class ImitationSnapshots {

    private ImitationSnapshots() {
    }

    /**
     * One stored form: the snapshot plus the game time it was recorded at and a precision factor.
     * Nothing in this file reads precision except to save and load it.
     */
    public record FormSlot(String name, ImitationFormSnapshot snapshot, long recordedGameTime, double precision) {
        /**
         * A slot built without a precision gets 1.0, the same value load uses when the tag has
         * none.
         */
        public FormSlot(String name, ImitationFormSnapshot snapshot, long recordedGameTime) {
            this(name, snapshot, recordedGameTime, 1.0D);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // A null name is saved as an empty string, so after a round trip the name is "" rather
            // than null.
            tag.putString("Name", name == null ? "" : name);
            // The snapshot must be non-null, because its save method is called directly on it.
            tag.put("Snapshot", snapshot.save());
            tag.putLong("RecordedGameTime", recordedGameTime);
            tag.putDouble("Precision", precision);
            return tag;
        }

        public static FormSlot load(CompoundTag tag) {
            // Precision is read only when it is stored as a double. Older tags without it load
            // with 1.0.
            return new FormSlot(tag.getString("Name"), ImitationFormSnapshot.load(tag.getCompound("Snapshot")),
                    tag.getLong("RecordedGameTime"),
                    tag.contains("Precision", Tag.TAG_DOUBLE) ? tag.getDouble("Precision") : 1.0D);
        }
    }

    /**
     * A full copy of one entity's state for the imitator. It is filled by fromEntity or load and
     * written out by save. Optional parts are left null when absent, and the getters return the
     * live fields and collections, not copies.
     */
    public static class ImitationFormSnapshot {
        /**
         * Set from instanceof Player and instanceof Mob at capture. They are independent, so both
         * are false for a living entity that is neither.
         */
        private boolean playerForm;
        private UUID targetUuid;
        private ResourceLocation entityType;
        private String displayName;
        /**
         * The target's game profile in the layout written by profileToTag (Name, UUID, Props). It
         * is present only for server-player targets.
         */
        private CompoundTag gameProfileTag;

        /**
         * At capture, ap is derived as max(0, ep - mp), so these three values are not independent.
         */
        private double ep;
        private double mp;
        private double ap;
        private double spiritualHealth;
        private double currentEp;
        private float health;
        private float maxHealth;
        private int armorValue;
        /**
         * The entity type id as a string, or an empty string when the type has no registry key.
         * save drops a blank value, so after a reload it is null.
         */
        private String mobTypeId;
        private CompoundTag entityData;

        /**
         * Attribute base values keyed by registry id. The LinkedHashMap keeps registry stream
         * order, and that order carries through to the saved list.
         */
        private final Map<ResourceLocation, Double> attributes = new LinkedHashMap<>();
        private List<ResourceLocation> skills = new ArrayList<>();
        /**
         * An optional integer mode per skill id. save writes a mode only for ids that also appear
         * in skills.
         */
        private Map<ResourceLocation, Integer> skillModes = new LinkedHashMap<>();
        /**
         * One entry per ability slot in slot order. An empty slot is a null entry, so each index
         * still matches its slot position.
         */
        private List<ResourceLocation> slottedSkills = new ArrayList<>();
        /**
         * Raw skill storage NBT from SkillNbtReflection. It is captured only for server-player
         * targets.
         */
        private CompoundTag skillStorageNbt;
        private CompoundTag tensuraSkillCapabilityNbt;

        private double movementSpeed;
        private double sprintSpeed;
        private double jumpHeight;
        private double magicule;
        private double aura;
        private boolean chaos;
        private boolean majin;
        /**
         * The player inventory list as written by Inventory.save. The armor list holds the armor
         * stacks followed by one compound that wraps the offhand stack.
         */
        private ListTag inventory;
        private ListTag armor;
        /**
         * Holds the ScoreTags list and, for players, an optional ShowDeathMessages flag. It is
         * never null after load, because getCompound returns an empty tag for a missing key.
         */
        private CompoundTag tags = new CompoundTag();
        private String teamName;
        private CompoundTag teamData;
        private boolean mobForm;
        /**
         * Raw image bytes downloaded from the profile's texture URLs. Each one is null when the
         * download failed or no URL was given.
         */
        private byte[] skinImage;
        private byte[] capeImage;
        /**
         * The skin model name from the texture metadata, or "default" when a skin was downloaded
         * but no model was given.
         */
        private String skinModel;
        private double cameraHeight;
        private ResourceLocation raceId;
        private float characterSize;

        public boolean isPlayerForm() {
            return playerForm;
        }

        public boolean isMobForm() {
            return mobForm;
        }

        public String displayName() {
            return displayName;
        }

        public ResourceLocation entityType() {
            return entityType;
        }

        public UUID targetUuid() {
            return targetUuid;
        }

        public CompoundTag profileTag() {
            return gameProfileTag;
        }

        /**
         * Returns the snapshot's own map, so callers that change it change the snapshot.
         */
        public Map<ResourceLocation, Double> attributes() {
            return attributes;
        }

        public double getMp() {
            return mp;
        }

        public double getAp() {
            return ap;
        }

        public float getHealth() {
            return health;
        }

        public float getMaxHealth() {
            return maxHealth;
        }

        public double getSpiritualHealth() {
            return spiritualHealth;
        }

        public double getCurrentEp() {
            return currentEp;
        }

        public ListTag inventory() {
            return inventory;
        }

        public ListTag armor() {
            return armor;
        }

        public CompoundTag tags() {
            return tags;
        }

        public String teamName() {
            return teamName;
        }

        public CompoundTag teamData() {
            return teamData;
        }

        public String mobTypeId() {
            return mobTypeId;
        }

        public double getEp() {
            return ep;
        }

        public int getArmorValue() {
            return armorValue;
        }

        public double getMagicule() {
            return magicule;
        }

        public double getAura() {
            return aura;
        }

        public boolean isChaos() {
            return chaos;
        }

        public boolean isMajin() {
            return majin;
        }

        public CompoundTag entityData() {
            return entityData;
        }

        /**
         * Returns the live list, which may hold null entries for empty slots.
         */
        public List<ResourceLocation> slottedSkills() {
            return slottedSkills;
        }

        public CompoundTag skillStorageNbt() {
            return skillStorageNbt;
        }

        public CompoundTag tensuraSkillCapabilityNbt() {
            return tensuraSkillCapabilityNbt;
        }

        public Map<ResourceLocation, Integer> skillModes() {
            return skillModes;
        }

        public List<ResourceLocation> skills() {
            return skills;
        }

        public byte[] skinImage() {
            return skinImage;
        }

        public byte[] capeImage() {
            return capeImage;
        }

        public String skinModel() {
            return skinModel;
        }

        public double getMovementSpeed() {
            return movementSpeed;
        }

        public double getSprintSpeed() {
            return sprintSpeed;
        }

        public double getJumpHeight() {
            return jumpHeight;
        }

        public double getCameraHeight() {
            return cameraHeight;
        }

        public ResourceLocation raceId() {
            return raceId;
        }

        /**
         * Writes every numeric and boolean field unconditionally, zeros included. Nullable parts
         * are written only when present, so load can tell which ones were absent.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("PlayerForm", playerForm);
            tag.putBoolean("MobForm", mobForm);
            // Omitting a null UUID or type makes load skip the key and leave the field null.
            if (targetUuid != null) {
                tag.putUUID("TargetUUID", targetUuid);
            }
            if (entityType != null) {
                tag.putString("EntityType", entityType.toString());
            }
            // A null display name becomes an empty string, so a reload never returns null for it.
            tag.putString("DisplayName", displayName == null ? "" : displayName);
            if (gameProfileTag != null) {
                tag.put("Profile", gameProfileTag);
            }
            tag.putDouble("EP", ep);
            tag.putDouble("MP", mp);
            tag.putDouble("AP", ap);
            tag.putDouble("SHP", spiritualHealth);
            tag.putDouble("CurrentEP", currentEp);
            tag.putFloat("Health", health);
            tag.putFloat("MaxHealth", maxHealth);
            tag.putInt("ArmorValue", armorValue);
            tag.putDouble("MoveSpeed", movementSpeed);
            tag.putDouble("SprintSpeed", sprintSpeed);
            tag.putDouble("JumpHeight", jumpHeight);
            tag.putDouble("Magicule", magicule);
            tag.putDouble("Aura", aura);
            tag.putBoolean("Chaos", chaos);
            tag.putBoolean("Majin", majin);
            tag.putDouble("CameraHeight", cameraHeight);
            if (raceId != null) {
                tag.putString("RaceId", raceId.toString());
            }
            tag.putFloat("CharacterSize", characterSize);

            // A blank mob type is not written. The empty string that fromEntity stores for an
            // unkeyed type therefore reloads as null.
            if (mobTypeId != null && !mobTypeId.isBlank()) {
                tag.putString("MobType", mobTypeId);
            }

            // Empty byte arrays are treated the same as missing ones and are left out.
            if (skinImage != null && skinImage.length > 0) {
                tag.putByteArray("SkinImage", skinImage);
            }
            if (capeImage != null && capeImage.length > 0) {
                tag.putByteArray("CapeImage", capeImage);
            }
            if (skinModel != null && !skinModel.isBlank()) {
                tag.putString("SkinModel", skinModel);
            }
            if (entityData != null) {
                tag.put("EntityData", entityData);
            }

            // Attributes are saved as a list of {Id, Base} compounds instead of a compound keyed
            // by id.
            ListTag attrList = new ListTag();
            for (Map.Entry<ResourceLocation, Double> entry : attributes.entrySet()) {
                CompoundTag attrTag = new CompoundTag();
                attrTag.putString("Id", entry.getKey().toString());
                attrTag.putDouble("Base", entry.getValue());
                attrList.add(attrTag);
            }
            tag.put("Attributes", attrList);

            // Null skill ids are skipped. A Mode key is added only when skillModes has an entry
            // for that id.
            ListTag skillsTag = new ListTag();
            for (ResourceLocation s : skills) {
                if (s == null) {
                    continue;
                }
                CompoundTag sTag = new CompoundTag();
                sTag.putString("Skill", s.toString());
                if (skillModes.containsKey(s)) {
                    sTag.putInt("Mode", skillModes.get(s));
                }
                skillsTag.add(sTag);
            }
            tag.put("Skills", skillsTag);

            // A null slot is written as an empty compound rather than skipped, so the saved list
            // keeps one entry per slot position.
            ListTag slotTag = new ListTag();
            for (ResourceLocation s : slottedSkills) {
                CompoundTag entry = new CompoundTag();
                if (s != null) {
                    entry.putString("Skill", s.toString());
                }
                slotTag.add(entry);
            }
            tag.put("Slots", slotTag);

            if (skillStorageNbt != null) {
                tag.put("SkillStorageNbt", skillStorageNbt);
            }
            if (tensuraSkillCapabilityNbt != null) {
                tag.put("TensuraSkillCapNbt", tensuraSkillCapabilityNbt);
            }

            if (inventory != null) {
                tag.put("Inventory", inventory);
            }
            if (armor != null) {
                tag.put("Armor", armor);
            }
            // Tags is always written, even when it is empty.
            tag.put("Tags", tags);
            if (teamName != null) {
                tag.putString("TeamName", teamName);
            }
            if (teamData != null) {
                tag.put("TeamData", teamData);
            }
            return tag;
        }

        /**
         * Rebuilds a snapshot from a tag written by save. Booleans, numbers and strings that are
         * missing read as false, zero or "". The fallbacks below cover values that older tags may
         * lack.
         */
        public static ImitationFormSnapshot load(CompoundTag tag) {
            ImitationFormSnapshot snap = new ImitationFormSnapshot();
            snap.playerForm = tag.getBoolean("PlayerForm");
            snap.mobForm = tag.getBoolean("MobForm");
            if (tag.hasUUID("TargetUUID")) {
                snap.targetUuid = tag.getUUID("TargetUUID");
            }
            if (tag.contains("EntityType", Tag.TAG_STRING)) {
                // tryParse returns null for a malformed id instead of throwing, so a bad
                // EntityType leaves entityType null.
                snap.entityType = ResourceLocation.tryParse(tag.getString("EntityType"));
            }
            snap.displayName = tag.getString("DisplayName");
            if (tag.contains("Profile", Tag.TAG_COMPOUND)) {
                snap.gameProfileTag = tag.getCompound("Profile");
            }
            snap.ep = tag.getDouble("EP");
            snap.mp = tag.getDouble("MP");
            snap.ap = tag.getDouble("AP");
            snap.spiritualHealth = tag.getDouble("SHP");
            // Without CurrentEP, current EP falls back to the stored total. For example, EP 500
            // with no CurrentEP key loads as currentEp 500.
            snap.currentEp = tag.contains("CurrentEP", Tag.TAG_DOUBLE) ? tag.getDouble("CurrentEP") : snap.ep;
            snap.health = tag.getFloat("Health");
            snap.maxHealth = tag.getFloat("MaxHealth");
            // The type check means a value stored under a different numeric tag type reads as 0.
            snap.armorValue = tag.contains("ArmorValue", Tag.TAG_INT) ? tag.getInt("ArmorValue") : 0;
            snap.movementSpeed = tag.getDouble("MoveSpeed");
            snap.sprintSpeed = tag.getDouble("SprintSpeed");
            snap.jumpHeight = tag.getDouble("JumpHeight");
            // Magicule falls back to the loaded MP value when absent. Aura falls back to 0.
            snap.magicule = tag.contains("Magicule", Tag.TAG_DOUBLE) ? tag.getDouble("Magicule") : snap.mp;
            snap.aura = tag.contains("Aura", Tag.TAG_DOUBLE) ? tag.getDouble("Aura") : 0;
            snap.chaos = tag.getBoolean("Chaos");
            snap.majin = tag.getBoolean("Majin");
            snap.cameraHeight = tag.getDouble("CameraHeight");
            if (tag.contains("RaceId", Tag.TAG_STRING)) {
                snap.raceId = ResourceLocation.tryParse(tag.getString("RaceId"));
            }
            snap.characterSize = tag.getFloat("CharacterSize");

            if (tag.contains("SkinImage", Tag.TAG_BYTE_ARRAY)) {
                snap.skinImage = tag.getByteArray("SkinImage");
            }
            if (tag.contains("CapeImage", Tag.TAG_BYTE_ARRAY)) {
                snap.capeImage = tag.getByteArray("CapeImage");
            }
            if (tag.contains("SkinModel", Tag.TAG_STRING)) {
                snap.skinModel = tag.getString("SkinModel");
            }
            if (tag.contains("EntityData", Tag.TAG_COMPOUND)) {
                snap.entityData = tag.getCompound("EntityData");
            }

            if (tag.contains("MobType", Tag.TAG_STRING)) {
                snap.mobTypeId = tag.getString("MobType");
            }

            // getList returns an empty list for a missing key or the wrong element type, so the
            // loop simply does nothing. Entries whose Id does not parse are dropped.
            ListTag attrList = tag.getList("Attributes", Tag.TAG_COMPOUND);
            for (int i = 0; i < attrList.size(); i++) {
                CompoundTag attrTag = attrList.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(attrTag.getString("Id"));
                if (id != null) {
                    snap.attributes.put(id, attrTag.getDouble("Base"));
                }
            }

            // A mode is restored only for ids that parse. Since skills is a list, duplicate ids in
            // the tag stay duplicated.
            ListTag skillsTag = tag.getList("Skills", Tag.TAG_COMPOUND);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag s = skillsTag.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(s.getString("Skill"));
                if (id != null) {
                    snap.skills.add(id);
                    if (s.contains("Mode", Tag.TAG_INT)) {
                        snap.skillModes.put(id, s.getInt("Mode"));
                    }
                }
            }

            // Every slot entry is added whatever tryParse returns, so the list length always
            // equals the saved slot count.
            ListTag slotTag = tag.getList("Slots", Tag.TAG_COMPOUND);
            for (int i = 0; i < slotTag.size(); i++) {
                ResourceLocation id = ResourceLocation.tryParse(slotTag.getCompound(i).getString("Skill"));
                snap.slottedSkills.add(id);
            }

            if (tag.contains("SkillStorageNbt", Tag.TAG_COMPOUND)) {
                snap.skillStorageNbt = tag.getCompound("SkillStorageNbt");
            }
            if (tag.contains("TensuraSkillCapNbt", Tag.TAG_COMPOUND)) {
                snap.tensuraSkillCapabilityNbt = tag.getCompound("TensuraSkillCapNbt");
            }

            if (tag.contains("Inventory", Tag.TAG_LIST)) {
                snap.inventory = tag.getList("Inventory", Tag.TAG_COMPOUND);
            }
            if (tag.contains("Armor", Tag.TAG_LIST)) {
                snap.armor = tag.getList("Armor", Tag.TAG_COMPOUND);
            }
            // getCompound gives an empty tag when Tags is missing, so tags stays non-null.
            snap.tags = tag.getCompound("Tags");
            if (tag.contains("TeamName", Tag.TAG_STRING)) {
                snap.teamName = tag.getString("TeamName");
            }
            if (tag.contains("TeamData", Tag.TAG_COMPOUND)) {
                snap.teamData = tag.getCompound("TeamData");
            }
            return snap;
        }

        /**
         * Builds a snapshot from a live entity. The observer supplies the scoreboard and the
         * registry access used to save items and team text. allowSkill is a further filter applied
         * to the target's learned skills, after non-Skill and ULTIMATE skills have been removed.
         */
        public static ImitationFormSnapshot fromEntity(LivingEntity target, ServerPlayer observer, Predicate<ManasSkillInstance> allowSkill) {
            ImitationFormSnapshot snap = new ImitationFormSnapshot();
            snap.playerForm = target instanceof Player;
            snap.mobForm = target instanceof Mob;
            snap.targetUuid = target.getUUID();
            // A null key leaves entityType null and makes mobTypeId the empty string.
            snap.entityType = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            snap.displayName = target.getDisplayName().getString();
            snap.maxHealth = target.getMaxHealth();
            snap.health = target.getHealth();
            snap.armorValue = target.getArmorValue();
            snap.mobTypeId = snap.entityType == null ? "" : snap.entityType.toString();
            // Skin and profile capture need a ServerPlayer, because they use its server and game
            // profile.
            if (snap.playerForm && target instanceof ServerPlayer sp) {
                // Best-effort texture lookup before capturing the skin images.
                populateTextures(sp);
                // This runs after populateTextures because it reads the textures property that
                // populateTextures may have just copied onto the profile.
                snap.captureSkinImages(sp.getGameProfile());
                // The profile tag is taken after the texture fill-in, so it includes any
                // properties copied from the cache or the skin file.
                snap.gameProfileTag = profileToTag(sp.getGameProfile());
            }
            // Attributes
            snap.captureAllAttributes(target);
            AttributeInstance move = target.getAttribute(Attributes.MOVEMENT_SPEED);
            if (move != null) {
                snap.movementSpeed = move.getValue();
                // Sprint speed is derived as 1.3 times the effective movement speed. For example,
                // 0.1 becomes 0.13.
                snap.sprintSpeed = snap.movementSpeed * 1.3D;
            }
            AttributeInstance jump = target.getAttribute(Attributes.JUMP_STRENGTH);
            if (jump != null) {
                snap.jumpHeight = jump.getValue();
            } else {
                // Entities without a jump strength attribute get 0.42 instead of being left at
                // zero.
                snap.jumpHeight = 0.42D;
            }
            snap.cameraHeight = target.getEyeHeight();
            // EP/MP/AP
            snap.ep = TensuraEPCapability.getEP(target);
            snap.currentEp = TensuraEPCapability.getCurrentEP(target);
            snap.spiritualHealth = TensuraEPCapability.getSpiritualHealth(target);
            // Players have separate base and current magicule plus aura. Other entities take EP
            // for both mp and magicule, and their aura stays 0.
            if (target instanceof Player player) {
                snap.mp = TensuraPlayerCapability.getBaseMagicule(player);
                snap.magicule = TensuraPlayerCapability.getMagicule(player);
                snap.aura = TensuraPlayerCapability.getAura(player);
            } else {
                snap.mp = snap.ep;
                snap.magicule = snap.ep;
            }
            // For example, a player with EP 1000 and base magicule 600 gets AP 400. A non-player
            // always gets 0, because its mp equals its ep.
            snap.ap = Math.max(0D, snap.ep - snap.mp);
            snap.chaos = TensuraEPCapability.isChaos(target);
            snap.majin = TensuraEPCapability.isMajin(target);
            snap.raceId = captureRaceId(target);
            // Skills
            SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                    .filter(inst -> {
                        ManasSkill learned = inst.getSkill();
                        return learned instanceof Skill s && s.getType() != Skill.SkillType.ULTIMATE;
                    })
                    .filter(allowSkill)
                    .forEach(inst -> {
                        // Skills with no registry key are left out rather than stored as null.
                        ResourceLocation skillId = skillId(inst.getSkill());
                        if (skillId != null) {
                            snap.skills.add(skillId);
                        }
                    });
            // An entity with no ability storage gets the shared immutable empty list here.
            snap.slottedSkills = captureAbilitySlots(target);
            // Raw skill NBT is captured only for server players. For mobs both fields stay null.
            if (target instanceof ServerPlayer playerTarget) {
                snap.skillStorageNbt = SkillNbtReflection.captureSkillStorageNbt(playerTarget);
                snap.tensuraSkillCapabilityNbt = SkillNbtReflection.captureTensuraSkillCapabilityNbt(playerTarget);
            }
            if (snap.playerForm && target instanceof Player player) {
                Inventory inv = player.getInventory();
                ListTag invList = new ListTag();
                // Inventory.save appends its entries to the given list, which then becomes the
                // snapshot's inventory.
                inv.save(invList);
                snap.inventory = invList;
                // Save armor + offhand
                ListTag armorList = new ListTag();
                for (ItemStack stack : player.getArmorSlots()) {
                    armorList.add(saveOptionalStack(stack, observer.registryAccess()));
                }
                ItemStack offhand = player.getOffhandItem();
                // An empty offhand is stored as an empty compound, so the offhand wrapper is
                // always present.
                Tag offTag = saveOptionalStack(offhand, observer.registryAccess());
                CompoundTag offWrapper = new CompoundTag();
                offWrapper.put("Offhand", offTag);
                // The offhand wrapper is always the last element of the armor list, after one
                // entry per armor slot.
                armorList.add(offWrapper);
                snap.armor = armorList;

                // The flag is stored only when the rule is on. A missing key means the rule was
                // off or the target was not a player.
                if (player.level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
                    snap.tags.putBoolean("ShowDeathMessages", true);
                }
            }
            // Score tags are stored for every target, players and mobs alike.
            ListTag scoreTags = new ListTag();
            for (String t : target.getTags()) {
                scoreTags.add(StringTag.valueOf(t));
            }
            snap.tags.put("ScoreTags", scoreTags);

            // The team is looked up on the observer's level scoreboard, using the target's
            // scoreboard name.
            Scoreboard scoreboard = observer.serverLevel().getScoreboard();
            PlayerTeam team = scoreboard.getPlayersTeam(target.getScoreboardName());
            if (team != null) {
                snap.teamName = team.getName();
                snap.teamData = captureTeamData(team, observer.registryAccess());
            }
            // Entity data for mob forms, without position and transient state
            if (snap.mobForm) {
                snap.entityData = sanitizeEntityData(target, snap.entityType);
            }
            return snap;
        }

        /**
         * Returns an empty compound for an empty stack instead of calling save on it.
         */
        private static Tag saveOptionalStack(ItemStack stack, HolderLookup.Provider registries) {
            return stack.isEmpty() ? new CompoundTag() : stack.save(registries);
        }

        /**
         * Maps each ability slot to its skill id in slot order. A null slot or a slot with no
         * skill becomes a null entry, and a skill with no registry key also becomes null.
         */
        private static List<ResourceLocation> captureAbilitySlots(LivingEntity target) {
            IAbility ability = TensuraStorages.getAbilityFrom(target);
            if (ability == null) {
                return Collections.emptyList();
            }
            List<ResourceLocation> slots = new ArrayList<>();
            for (AbilitySlot slot : ability.getAbilitySlots()) {
                ManasSkill skill = slot == null ? null : slot.getSkill();
                slots.add(skill == null ? null : skillId(skill));
            }
            return slots;
        }

        /**
         * getAttribute returns null when the entity lacks the attribute, so only attributes the
         * entity actually has are recorded. The base value excludes modifiers.
         */
        private void captureAttribute(LivingEntity target, Attribute attr) {
            AttributeInstance inst = target.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
            if (inst != null) {
                ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attr);
                if (id != null) {
                    attributes.put(id, inst.getBaseValue());
                }
            }
        }

        private void captureAllAttributes(LivingEntity target) {
            // Walks the whole attribute registry, so the map's order follows the registry stream.
            BuiltInRegistries.ATTRIBUTE.stream().forEach(attr -> captureAttribute(target, attr));
        }

        /**
         * Saves the entity without its id, removes position, motion, identity and transient state
         * keys, and then adds an id key holding the entity type. Keys that are absent are simply
         * ignored by remove.
         */
        private static CompoundTag sanitizeEntityData(LivingEntity target, ResourceLocation typeId) {
            CompoundTag raw = new CompoundTag();
            target.saveWithoutId(raw);
            raw.remove("Pos");
            raw.remove("Motion");
            raw.remove("Rotation");
            raw.remove("UUID");
            raw.remove("UUIDMost");
            raw.remove("UUIDLeast");
            raw.remove("Dimension");
            raw.remove("PortalCooldown");
            raw.remove("FallDistance");
            raw.remove("OnGround");
            raw.remove("HurtTime");
            raw.remove("HurtByTimestamp");
            raw.remove("Air");
            raw.remove("Fire");
            raw.remove("Passengers");
            raw.remove("Pose");
            raw.remove("ForcedPose");
            raw.remove("SleepingX");
            raw.remove("SleepingY");
            raw.remove("SleepingZ");
            raw.remove("Sleeping");
            raw.remove("InSittingPose");
            raw.remove("Sitting");
            raw.remove("FallFlying");
            raw.remove("FallFlyingTicks");
            if (typeId != null) {
                // saveWithoutId leaves out the type id, so it is added back here when the type has
                // a key.
                raw.putString("id", typeId.toString());
            }
            return raw;
        }

        /**
         * Visibility and collision values are stored by their name strings, and prefix and suffix
         * as JSON text. restoreTeamData in BaselineSnapshot reads back these same keys.
         */
        private static CompoundTag captureTeamData(PlayerTeam team, HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Color", team.getColor().getName());
            tag.putBoolean("FriendlyFire", team.isAllowFriendlyFire());
            tag.putBoolean("SeeFriendlyInvisibles", team.canSeeFriendlyInvisibles());
            tag.putString("NameTagVisibility", team.getNameTagVisibility().name);
            tag.putString("DeathMessageVisibility", team.getDeathMessageVisibility().name);
            tag.putString("CollisionRule", team.getCollisionRule().name);
            tag.putString("Prefix", Component.Serializer.toJson(team.getPlayerPrefix(), registries));
            tag.putString("Suffix", Component.Serializer.toJson(team.getPlayerSuffix(), registries));
            return tag;
        }

        /**
         * Tries to make sure the player's profile carries a textures property before the skins are
         * read. It checks the session service, then the server's profile cache by UUID and then by
         * name, and finally a cached skin file. Every failure is swallowed.
         */
        private static void populateTextures(ServerPlayer sp) {
            MinecraftServer server = sp.getServer();
            // Without a server there is no session service or cache, so the profile is left as it
            // is.
            if (server == null) {
                return;
            }
            try {
                server.getSessionService().fetchProfile(sp.getUUID(), true);
            } catch (Exception ignored) {
            }
            // Stops as soon as the player's own profile already has textures, so the cache and
            // file are consulted only when it does not.
            if (profileHasTextures(sp.getGameProfile())) {
                return;
            }
            // The cache is searched by UUID first and by name only when the UUID misses.
            GameProfile cached = server.getProfileCache().get(sp.getUUID()).orElse(null);
            if (cached == null && sp.getGameProfile().getName() != null) {
                cached = server.getProfileCache().get(sp.getGameProfile().getName()).orElse(null);
            }
            if (cached != null) {
                try {
                    server.getSessionService().fetchProfile(cached.getId(), true);
                } catch (Exception ignored) {
                }
                // The cached profile's properties replace the player's only when they include
                // textures. Otherwise the code moves on to the skin file.
                if (profileHasTextures(cached)) {
                    copyProperties(cached, sp.getGameProfile());
                    return;
                }
            }
            // This is the last fallback: a compressed NBT file resolved from the server directory.
            applyCachedSkinFile(sp, server.getFile("config/troverhaul/imitator_skins.dat"));
        }

        /**
         * Reads each textures property in turn, Base64-decodes it into JSON and downloads the SKIN
         * and CAPE URLs it names. A property that fails to decode or parse is skipped and the next
         * one is tried.
         */
        private void captureSkinImages(GameProfile profile) {
            if (profile == null) {
                return;
            }
            Collection<Property> props = profile.getProperties().get("textures");
            if (props == null || props.isEmpty()) {
                return;
            }
            for (Property p : props) {
                byte[] decoded = decodeBase64(p.value());
                if (decoded == null || decoded.length == 0) {
                    continue;
                }
                try {
                    String json = new String(decoded, StandardCharsets.UTF_8);
                    // A malformed JSON payload throws here and is caught below, so it only ends
                    // this property's attempt.
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    JsonObject textures = root.getAsJsonObject("textures");
                    if (textures == null) {
                        continue;
                    }
                    if (textures.has("SKIN")) {
                        JsonObject skin = textures.getAsJsonObject("SKIN");
                        if (skin.has("url")) {
                            String url = skin.get("url").getAsString();
                            // download returns null on any failure, so skinImage may stay null
                            // even when a URL exists.
                            this.skinImage = download(url);
                        }
                        if (skin.has("metadata") && skin.getAsJsonObject("metadata").has("model")) {
                            this.skinModel = skin.getAsJsonObject("metadata").get("model").getAsString();
                        }
                    }
                    if (textures.has("CAPE")) {
                        JsonObject cape = textures.getAsJsonObject("CAPE");
                        if (cape.has("url")) {
                            String url = cape.get("url").getAsString();
                            this.capeImage = download(url);
                        }
                    }
                } catch (Exception ignored) {
                }
                // Stops at the first property that produced either image. Later properties are
                // never read.
                if (this.skinImage != null || this.capeImage != null) {
                    break;
                }
            }
            // A skin with no model in its metadata gets "default", so skinModel is set whenever
            // skinImage is.
            if (this.skinImage != null && (this.skinModel == null || this.skinModel.isBlank())) {
                this.skinModel = "default";
            }
        }

        /**
         * Clears the target first, so it ends up with exactly the source's property entries and
         * nothing it had before.
         */
        private static void copyProperties(GameProfile from, GameProfile to) {
            if (from == null || to == null) {
                return;
            }
            PropertyMap toProps = to.getProperties();
            toProps.clear();
            from.getProperties().entries().forEach(e -> toProps.put(e.getKey(), e.getValue()));
        }

        private static boolean profileHasTextures(GameProfile profile) {
            if (profile == null) {
                return false;
            }
            Collection<Property> props = profile.getProperties().get("textures");
            return props != null && !props.isEmpty();
        }

        /**
         * Key is the multimap key and Name is the property's own name. Signature is written only
         * when present, which lets applyPropertiesFromTag rebuild an unsigned property with a null
         * signature.
         */
        private static CompoundTag profileToTag(GameProfile profile) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", profile.getName() == null ? "" : profile.getName());
            if (profile.getId() != null) {
                tag.putUUID("UUID", profile.getId());
            }
            ListTag props = new ListTag();
            profile.getProperties().entries().forEach(entry -> {
                String k = entry.getKey();
                Property p = entry.getValue();
                CompoundTag pt = new CompoundTag();
                pt.putString("Key", k);
                pt.putString("Name", p.name());
                pt.putString("Value", p.value());
                if (p.signature() != null) {
                    pt.putString("Signature", p.signature());
                }
                props.add(pt);
            });
            tag.put("Props", props);
            return tag;
        }

        /**
         * Finds the player's entry in a compressed NBT file holding an Entries list and copies its
         * properties onto the player's profile. A missing file does nothing.
         */
        private static void applyCachedSkinFile(ServerPlayer sp, Path path) {
            if (path == null || !Files.exists(path)) {
                return;
            }
            try {
                // readCompressed expects GZIP-compressed NBT. NbtAccounter.unlimitedHeap places no
                // size limit on what is read.
                CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                ListTag entries = root.getList("Entries", Tag.TAG_COMPOUND);
                UUID uuid = sp.getUUID();
                String name = sp.getGameProfile().getName();
                // Each entry is checked for a UUID match and then a case-insensitive name match.
                // The first entry matching either wins, so an earlier name match beats a later
                // UUID match.
                for (int i = 0; i < entries.size(); i++) {
                    CompoundTag entry = entries.getCompound(i);
                    if (uuid != null && entry.hasUUID("UUID") && uuid.equals(entry.getUUID("UUID"))) {
                        applyPropertiesFromTag(entry, sp.getGameProfile());
                        return;
                    }
                    if (name != null && !name.isBlank()) {
                        String entryName = entry.getString("Name");
                        if (!entryName.isEmpty() && entryName.equalsIgnoreCase(name)) {
                            applyPropertiesFromTag(entry, sp.getGameProfile());
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * The profile is cleared only after the Props list is confirmed present, so an entry
         * without Props changes nothing. A Signature that is missing becomes a null signature.
         */
        private static void applyPropertiesFromTag(CompoundTag tag, GameProfile profile) {
            if (tag == null || profile == null || !tag.contains("Props", Tag.TAG_LIST)) {
                return;
            }
            PropertyMap props = profile.getProperties();
            props.clear();
            ListTag list = tag.getList("Props", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag p = list.getCompound(i);
                String key = p.getString("Key");
                String name = p.getString("Name");
                String value = p.getString("Value");
                String sig = p.contains("Signature", Tag.TAG_STRING) ? p.getString("Signature") : null;
                props.put(key, new Property(name, value, sig));
            }
        }

        /**
         * Returns null for null, empty or non-Base64 input, so callers only need a null check.
         */
        private static byte[] decodeBase64(String value) {
            if (value == null || value.isEmpty()) {
                return null;
            }
            try {
                return Base64.getDecoder().decode(value);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        /**
         * Fetches a URL with GET and returns the body bytes, or null for a blank URL, any status
         * other than 200, or any exception.
         */
        private static byte[] download(String url) {
            if (url == null || url.isBlank()) {
                return null;
            }
            InputStream is = null;
            ByteArrayOutputStream out = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // The connect and read timeouts are each 5000 ms, which bounds how long a single
                // stage can block the calling thread.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "troverhaul-imitator");
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                is = conn.getInputStream();
                out = new ByteArrayOutputStream();
                // The body is copied in 4096-byte chunks until read returns -1.
                byte[] buf = new byte[4096];
                int r;
                while ((r = is.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                return out.toByteArray();
            } catch (Exception ignored) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * A stat-only view of a form: name, health, EP, magicule, aura, race, flags and slotted
     * skills. Its tag keys differ from ImitationFormSnapshot's, for example SpiritualHealth
     * instead of SHP, so the two tag formats are not interchangeable.
     */
    public static class AppraisalSnapshot {
        private String displayName;
        private float health;
        private float maxHealth;
        private double spiritualHealth;
        private int armorValue;
        private double ep;
        private double currentEp;
        private double magicule;
        private double aura;
        private ResourceLocation raceId;
        private boolean chaos;
        private boolean majin;
        private List<ResourceLocation> slottedSkills = new ArrayList<>();

        public String displayName() {
            return displayName;
        }

        public float maxHealth() {
            return maxHealth;
        }

        public float health() {
            return health;
        }

        public double spiritualHealth() {
            return spiritualHealth;
        }

        public int armorValue() {
            return armorValue;
        }

        public double ep() {
            return ep;
        }

        public double currentEp() {
            return currentEp;
        }

        public double magicule() {
            return magicule;
        }

        public double aura() {
            return aura;
        }

        public ResourceLocation raceId() {
            return raceId;
        }

        public boolean chaos() {
            return chaos;
        }

        public boolean majin() {
            return majin;
        }

        public List<ResourceLocation> slottedSkills() {
            return slottedSkills;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("DisplayName", displayName == null ? "" : displayName);
            tag.putFloat("Health", health);
            tag.putFloat("MaxHealth", maxHealth);
            tag.putDouble("SpiritualHealth", spiritualHealth);
            tag.putInt("ArmorValue", armorValue);
            tag.putDouble("EP", ep);
            tag.putDouble("CurrentEP", currentEp);
            tag.putDouble("Magicule", magicule);
            tag.putDouble("Aura", aura);
            if (raceId != null) {
                tag.putString("RaceId", raceId.toString());
            }
            tag.putBoolean("Chaos", chaos);
            tag.putBoolean("Majin", majin);
            // As in the form snapshot, null slots are written as empty compounds so that positions
            // survive a reload.
            ListTag slots = new ListTag();
            for (ResourceLocation id : slottedSkills) {
                CompoundTag entry = new CompoundTag();
                if (id != null) {
                    entry.putString("Skill", id.toString());
                }
                slots.add(entry);
            }
            tag.put("Slots", slots);
            return tag;
        }

        /**
         * A null tag gives an empty snapshot, with null name and race, zero numbers and no slots.
         */
        public static AppraisalSnapshot load(CompoundTag tag) {
            AppraisalSnapshot snap = new AppraisalSnapshot();
            if (tag == null) {
                return snap;
            }
            snap.displayName = tag.getString("DisplayName");
            snap.health = tag.contains("Health", Tag.TAG_FLOAT) ? tag.getFloat("Health") : 0.0F;
            snap.maxHealth = tag.getFloat("MaxHealth");
            // A missing or non-positive health is replaced by max health. For example, Health 0
            // with MaxHealth 20 loads as 20, while Health 0 with MaxHealth 0 stays 0.
            if (snap.health <= 0.0F && snap.maxHealth > 0.0F) {
                snap.health = snap.maxHealth;
            }
            snap.spiritualHealth = tag.getDouble("SpiritualHealth");
            snap.armorValue = tag.getInt("ArmorValue");
            snap.ep = tag.getDouble("EP");
            // A missing CurrentEP falls back to EP, as in ImitationFormSnapshot.load.
            snap.currentEp = tag.contains("CurrentEP", Tag.TAG_DOUBLE) ? tag.getDouble("CurrentEP") : snap.ep;
            snap.magicule = tag.getDouble("Magicule");
            snap.aura = tag.getDouble("Aura");
            if (tag.contains("RaceId", Tag.TAG_STRING)) {
                snap.raceId = ResourceLocation.tryParse(tag.getString("RaceId"));
            }
            snap.chaos = tag.getBoolean("Chaos");
            snap.majin = tag.getBoolean("Majin");
            // Every slot entry is kept whatever tryParse returns, so the list keeps its saved
            // length.
            ListTag slots = tag.getList("Slots", Tag.TAG_COMPOUND);
            for (int i = 0; i < slots.size(); i++) {
                ResourceLocation id = ResourceLocation.tryParse(slots.getCompound(i).getString("Skill"));
                snap.slottedSkills.add(id);
            }
            return snap;
        }

        /**
         * Copies the shared stat fields from a form snapshot. A null source gives an empty
         * snapshot.
         */
        public static AppraisalSnapshot from(ImitationFormSnapshot source) {
            AppraisalSnapshot snap = new AppraisalSnapshot();
            if (source == null) {
                return snap;
            }
            snap.displayName = source.displayName();
            // Uses the same health rule as load: zero or negative health becomes max health.
            snap.health = source.getHealth() > 0.0F ? source.getHealth() : source.getMaxHealth();
            snap.maxHealth = source.getMaxHealth();
            snap.spiritualHealth = source.getSpiritualHealth();
            snap.armorValue = source.getArmorValue();
            snap.ep = source.getEp();
            snap.currentEp = source.getCurrentEp();
            snap.magicule = source.getMagicule();
            snap.aura = source.getAura();
            snap.raceId = source.raceId;
            snap.chaos = source.isChaos();
            snap.majin = source.isMajin();
            // The slot list is copied, so later changes to the form snapshot's list do not reach
            // this one.
            snap.slottedSkills = new ArrayList<>(source.slottedSkills());
            return snap;
        }
    }

    /**
     * The player's own state before imitation, kept in public mutable fields. capture fills it and
     * restore writes it back. The inventory field is filled by capture, but restore does not use
     * it.
     */
    public static class BaselineSnapshot {
        public float health;
        public float maxHealth;
        public double ep;
        public double currentEp;
        public double mp;
        public double baseMp;
        public double aura;
        public double spiritualHealth;
        public double ap;
        public Map<ResourceLocation, Double> attributes = new LinkedHashMap<>();
        public ListTag inventory;
        public List<String> tags = new ArrayList<>();
        public String teamName;
        public CompoundTag teamData;
        public ResourceLocation raceId;
        public CompoundTag skillStorageNbt;
        public CompoundTag tensuraSkillCapabilityNbt;

        /**
         * Records a server player's current health, EP, magicule, aura, race, attribute base
         * values, raw skill NBT, inventory, score tags and team.
         */
        public static BaselineSnapshot capture(ServerPlayer player) {
            BaselineSnapshot base = new BaselineSnapshot();
            base.health = player.getHealth();
            base.maxHealth = player.getMaxHealth();
            base.ep = TensuraEPCapability.getEP(player);
            base.currentEp = TensuraEPCapability.getCurrentEP(player);
            base.spiritualHealth = TensuraEPCapability.getSpiritualHealth(player);
            // mp holds the current magicule and baseMp the base value. restore sets both on the
            // player capability.
            base.mp = TensuraPlayerCapability.getMagicule(player);
            base.baseMp = TensuraPlayerCapability.getBaseMagicule(player);
            base.aura = TensuraPlayerCapability.getAura(player);
            base.raceId = captureRaceId(player);
            // Unlike ImitationFormSnapshot, AP here subtracts current magicule. For example, EP
            // 800 with magicule 300 gives 500.
            base.ap = Math.max(0D, base.ep - base.mp);
            base.captureAllAttributes(player);
            base.skillStorageNbt = BaselineSnapshot.captureSkillStorage(player);
            base.tensuraSkillCapabilityNbt = BaselineSnapshot.captureTensuraSkillCapability(player);
            ListTag invList = new ListTag();
            player.getInventory().save(invList);
            base.inventory = invList;
            // The tags are copied into this snapshot's own list at capture time.
            base.tags.addAll(player.getTags());
            Scoreboard scoreboard = player.getScoreboard();
            PlayerTeam team = scoreboard.getPlayersTeam(player.getScoreboardName());
            base.teamName = team == null ? null : team.getName();
            base.teamData = team == null ? null : BaselineSnapshot.captureTeamData(team, player.registryAccess());
            return base;
        }

        /**
         * Writes the captured state back in a fixed order: EP values, the player capability (with
         * its sync), race, attribute base values, health, tags, team, and finally the raw skill
         * NBT.
         */
        public void restore(ServerPlayer player) {
            TensuraEPCapability.setLivingEP(player, ep);
            TensuraEPCapability.setCurrentLivingEP(player, currentEp);
            TensuraEPCapability.setSpiritualHealth(player, spiritualHealth);
            // Magicule and aura are restored only if the player capability is present, and the
            // capability is synced right after they are set.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(baseMp, player, false);
                cap.setMagicule(mp);
                cap.setAura(aura);
                TensuraPlayerCapability.sync(player);
            });
            applyRaceById(player, raceId);
            // Ids that are no longer registered, or that the player has no instance of, are
            // skipped. Only base values are set, and modifiers stay as they are.
            for (Map.Entry<ResourceLocation, Double> e : attributes.entrySet()) {
                Attribute attr = BuiltInRegistries.ATTRIBUTE.get(e.getKey());
                if (attr != null) {
                    AttributeInstance inst = player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
                    if (inst != null) {
                        inst.setBaseValue(e.getValue());
                    }
                }
            }
            // Health is set after the attributes so the clamp uses the restored max health. For
            // example, a saved 30 with a current max of 20 gives 20.
            player.setHealth(Math.min(health, player.getMaxHealth()));
            // The tags are copied into a new set first, so removing them does not change the
            // collection being iterated.
            Set<String> existing = new HashSet<>(player.getTags());
            for (String t : existing) {
                player.removeTag(t);
            }
            for (String t : tags) {
                player.addTag(t);
            }
            Scoreboard scoreboard = player.getScoreboard();
            // The player always leaves their current team first. If the saved team no longer
            // exists, they stay without a team.
            scoreboard.removePlayerFromTeam(player.getScoreboardName());
            if (teamName != null) {
                PlayerTeam team = scoreboard.getPlayerTeam(teamName);
                if (team != null) {
                    // The saved team settings are reapplied to that team before the player rejoins
                    // it, so they affect every member of the team.
                    BaselineSnapshot.restoreTeamData(team, teamData, player.registryAccess());
                    scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
                }
            }
            // The skill NBT is restored last, and each of the two restores does nothing when its
            // saved tag is null.
            BaselineSnapshot.restoreSkillStorage(player, skillStorageNbt);
            BaselineSnapshot.restoreTensuraSkillCapability(player, tensuraSkillCapabilityNbt);
        }

        private static CompoundTag captureTeamData(PlayerTeam team, HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Color", team.getColor().getName());
            tag.putBoolean("FriendlyFire", team.isAllowFriendlyFire());
            tag.putBoolean("SeeFriendlyInvisibles", team.canSeeFriendlyInvisibles());
            tag.putString("NameTagVisibility", team.getNameTagVisibility().name);
            tag.putString("DeathMessageVisibility", team.getDeathMessageVisibility().name);
            tag.putString("CollisionRule", team.getCollisionRule().name);
            tag.putString("Prefix", Component.Serializer.toJson(team.getPlayerPrefix(), registries));
            tag.putString("Suffix", Component.Serializer.toJson(team.getPlayerSuffix(), registries));
            return tag;
        }

        /**
         * Reverses captureTeamData. Unknown color, visibility or collision names leave those
         * settings unchanged, empty prefix or suffix strings are skipped, and missing booleans
         * read as false.
         */
        private static void restoreTeamData(PlayerTeam team, CompoundTag data, HolderLookup.Provider registries) {
            if (team == null || data == null) {
                return;
            }
            ChatFormatting color = ChatFormatting.getByName(data.getString("Color"));
            if (color != null) {
                team.setColor(color);
            }
            team.setAllowFriendlyFire(data.getBoolean("FriendlyFire"));
            team.setSeeFriendlyInvisibles(data.getBoolean("SeeFriendlyInvisibles"));
            Team.Visibility nameVisibility = Team.Visibility.byName(data.getString("NameTagVisibility"));
            if (nameVisibility != null) {
                team.setNameTagVisibility(nameVisibility);
            }
            Team.Visibility deathVisibility = Team.Visibility.byName(data.getString("DeathMessageVisibility"));
            if (deathVisibility != null) {
                team.setDeathMessageVisibility(deathVisibility);
            }
            Team.CollisionRule collisionRule = Team.CollisionRule.byName(data.getString("CollisionRule"));
            if (collisionRule != null) {
                team.setCollisionRule(collisionRule);
            }
            String prefixJson = data.getString("Prefix");
            String suffixJson = data.getString("Suffix");
            if (!prefixJson.isEmpty()) {
                team.setPlayerPrefix(Component.Serializer.fromJson(prefixJson, registries));
            }
            if (!suffixJson.isEmpty()) {
                team.setPlayerSuffix(Component.Serializer.fromJson(suffixJson, registries));
            }
        }

        /**
         * Records the base value of every registered attribute the player has, in the same way as
         * ImitationFormSnapshot.captureAttribute.
         */
        private void captureAllAttributes(LivingEntity target) {
            BuiltInRegistries.ATTRIBUTE.stream().forEach(attr -> {
                AttributeInstance inst = target.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
                if (inst != null) {
                    ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attr);
                    if (id != null) {
                        attributes.put(id, inst.getBaseValue());
                    }
                }
            });
        }

        private static CompoundTag captureSkillStorage(ServerPlayer player) {
            return SkillNbtReflection.captureSkillStorageNbt(player);
        }

        private static void restoreSkillStorage(ServerPlayer player, CompoundTag nbt) {
            SkillNbtReflection.restoreSkillStorageNbt(player, nbt);
        }

        private static CompoundTag captureTensuraSkillCapability(ServerPlayer player) {
            return SkillNbtReflection.captureTensuraSkillCapabilityNbt(player);
        }

        private static void restoreTensuraSkillCapability(ServerPlayer player, CompoundTag nbt) {
            SkillNbtReflection.restoreTensuraSkillCapabilityNbt(player, nbt);
        }
    }

    /**
     * Captures and restores raw skill NBT for a server player. Capture returns null on a null
     * player or any failure, and restore does nothing on a null player or null tag.
     */
    public static final class SkillNbtReflection {
        private SkillNbtReflection() {
        }

        public static CompoundTag captureSkillStorageNbt(ServerPlayer player) {
            if (player == null) {
                return null;
            }
            var storage = SkillAPI.getSkillsFrom(player);
            CompoundTag out = new CompoundTag();
            // The storage writes its own state into a fresh compound, so the result is not the
            // storage's internal tag.
            storage.save(out);
            return out;
        }

        public static void restoreSkillStorageNbt(ServerPlayer player, CompoundTag nbt) {
            if (player == null || nbt == null) {
                return;
            }
            var storage = SkillAPI.getSkillsFrom(player);
            // A copy is loaded so the storage never holds the snapshot's own tag. The storage is
            // then marked dirty after loading.
            storage.load(nbt.copy());
            storage.markDirty();
        }

        public static CompoundTag captureTensuraSkillCapabilityNbt(ServerPlayer player) {
            if (player == null) {
                return null;
            }
            try {
                Object cap = TensuraSkillCapability.getFrom(player).orElse(null);
                if (cap == null) {
                    return null;
                }
                // The capability is reached through a public no-argument serializeNBT method found
                // by reflection. A missing method or a non-CompoundTag result gives null.
                Method method = cap.getClass().getMethod("serializeNBT");
                Object out = method.invoke(cap);
                if (!(out instanceof CompoundTag tag)) {
                    return null;
                }
                // A copy is returned so the snapshot does not share a tag with the live
                // capability.
                return tag.copy();
            } catch (Exception ignored) {
                return null;
            }
        }

        public static void restoreTensuraSkillCapabilityNbt(ServerPlayer player, CompoundTag nbt) {
            if (player == null || nbt == null) {
                return;
            }
            try {
                Object cap = TensuraSkillCapability.getFrom(player).orElse(null);
                if (cap == null) {
                    return;
                }
                // A copy of the tag is passed to deserializeNBT, so the snapshot's tag stays
                // separate from the capability.
                Method deserialize = cap.getClass().getMethod("deserializeNBT", CompoundTag.class);
                deserialize.invoke(cap, nbt.copy());
                try {
                    // An instance sync method is tried first. If it is missing or throws, the
                    // static TensuraSkillCapability.sync is used instead.
                    Method sync = cap.getClass().getMethod("sync");
                    sync.invoke(cap);
                } catch (Exception ignored2) {
                    TensuraSkillCapability.sync(player);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Maps a skill to its registry id, or null when the registry has no key for it.
     */
    private static ResourceLocation skillId(ManasSkill skill) {
        return SkillAPI.getSkillRegistry().getKey(skill).map(key -> key.location()).orElse(null);
    }

    /**
     * Sets the race by id and marks the race storage dirty only when setRace reports success. A
     * null player or id does nothing.
     */
    public static void applyRaceById(ServerPlayer player, ResourceLocation raceId) {
        if (player == null || raceId == null) {
            return;
        }
        Races races = RaceAPI.getRaceFrom(player);
        if (races.setRace(raceId, false)) {
            races.markDirty();
        }
    }

    /**
     * Returns the current race id, or null for a null entity or one with no race.
     */
    private static ResourceLocation captureRaceId(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        return RaceAPI.getRaceFrom(entity).getRace().map(ManasRaceInstance::getRaceId).orElse(null);
    }

    /**
     * Reads slotted skill ids from an unknown storage object by trying the named accessor methods
     * in order through reflection.
     */
    public static final class SlotReflectionHelper {
        /**
         * The names are tried in this order, and the first one that returns a List decides the
         * result.
         */
        private static final String[] SLOT_METHODS = {
                "getEquippedSkills",
                "getSkillSlots"
        };

        private SlotReflectionHelper() {
        }

        public static List<ResourceLocation> captureSlots(Object storage) {
            for (String name : SLOT_METHODS) {
                try {
                    Method m = storage.getClass().getMethod(name);
                    Object res = m.invoke(storage);
                    // A result that is not a List moves on to the next method name.
                    if (!(res instanceof List<?> list)) {
                        continue;
                    }
                    List<ResourceLocation> out = new ArrayList<>();
                    // Skill instances and skills are mapped to ids. Other elements and unkeyed
                    // skills are dropped, so unlike captureAbilitySlots the result has no null
                    // placeholders and indexes need not match slot positions.
                    for (Object o : list) {
                        if (o instanceof ManasSkillInstance inst) {
                            ResourceLocation id = ImitationSnapshots.skillId(inst.getSkill());
                            if (id != null) {
                                out.add(id);
                            }
                        } else if (o instanceof ManasSkill skill) {
                            ResourceLocation id = ImitationSnapshots.skillId(skill);
                            if (id != null) {
                                out.add(id);
                            }
                        }
                    }
                    // The first List found is returned even when it is empty, so later method
                    // names are not tried.
                    return out;
                } catch (Exception ignored) {
                }
            }
            // When no method name works, the shared immutable empty list is returned.
            return Collections.emptyList();
        }
    }

}
