/*
 * Keeps a family roster and per-member settings inside a skill instance's NBT tag. The tag holds a
 * string list of member UUIDs under "Family", a compound list of per-member settings matched by
 * "Id" under "FamilySettings", and an instance-wide ask flag. addMember and removeMember update
 * both lists together, and settings and members read entries back, filling in defaults for
 * anything absent. Settings is an immutable record: callers build a changed copy with its
 * with-methods and write it back through saveSettings. Every method that changes the tag calls
 * markDirty on the instance afterwards.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.family;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class FamilyData {
    public static final String TAG_FAMILY = "Family";
    private static final String TAG_SETTINGS = "FamilySettings";
    private static final String TAG_ASK = "FamilyAsk";

    private FamilyData() {
    }

    /**
     * Copies the roster, settings and ask flag from source to target. A key missing from the
     * source leaves the target's own value in place rather than clearing it. The lists are copied,
     * so later edits to one instance do not show up in the other. A null on either side does
     * nothing.
     */
    public static void copyTo(ManasSkillInstance source, ManasSkillInstance target) {
        if (source == null || target == null) return;
        CompoundTag sourceTag = source.getOrCreateTag();
        CompoundTag targetTag = target.getOrCreateTag();
        if (sourceTag.contains(TAG_FAMILY, Tag.TAG_LIST)) {
            targetTag.put(TAG_FAMILY, sourceTag.getList(TAG_FAMILY, Tag.TAG_STRING).copy());
        }
        if (sourceTag.contains(TAG_SETTINGS, Tag.TAG_LIST)) {
            targetTag.put(TAG_SETTINGS, sourceTag.getList(TAG_SETTINGS, Tag.TAG_COMPOUND).copy());
        }
        if (sourceTag.contains(TAG_ASK)) {
            targetTag.putBoolean(TAG_ASK, sourceTag.getBoolean(TAG_ASK));
        }
        target.markDirty();
    }

    /**
     * A missing flag counts as true, so an instance that was never set asks for requests.
     */
    public static boolean asksForRequests(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return !tag.contains(TAG_ASK) || tag.getBoolean(TAG_ASK);
    }

    public static void setAsksForRequests(ManasSkillInstance instance, boolean ask) {
        instance.getOrCreateTag().putBoolean(TAG_ASK, ask);
        instance.markDirty();
    }

    /**
     * Adding an existing member does not duplicate its UUID; it only rewrites its settings entry.
     * settings() returns the stored entry when there is one, so stored permissions survive
     * re-adding. The given name is used only when the stored name is blank.
     */
    public static void addMember(ManasSkillInstance instance, UUID uuid, String name) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag family = tag.getList(TAG_FAMILY, Tag.TAG_STRING);
        String id = uuid.toString();
        for (int i = 0; i < family.size(); i++) {
            if (family.getString(i).equals(id)) {
                saveSettings(instance, settings(instance, uuid, name));
                return;
            }
        }
        family.add(StringTag.valueOf(id));
        // When the key is absent or holds another type, getList returns a detached empty list, so
        // it must be put back for the added UUID to be kept.
        tag.put(TAG_FAMILY, family);
        saveSettings(instance, settings(instance, uuid, name));
        instance.markDirty();
    }

    public static void removeMember(ManasSkillInstance instance, UUID uuid) {
        CompoundTag tag = instance.getOrCreateTag();
        String id = uuid.toString();
        ListTag oldFamily = tag.getList(TAG_FAMILY, Tag.TAG_STRING);
        // Both lists are rebuilt rather than edited in place, so every copy of the UUID is
        // dropped, including duplicates.
        ListTag newFamily = new ListTag();
        for (int i = 0; i < oldFamily.size(); i++) {
            if (!id.equals(oldFamily.getString(i))) {
                newFamily.add(StringTag.valueOf(oldFamily.getString(i)));
            }
        }
        tag.put(TAG_FAMILY, newFamily);

        ListTag oldSettings = tag.getList(TAG_SETTINGS, Tag.TAG_COMPOUND);
        ListTag newSettings = new ListTag();
        for (int i = 0; i < oldSettings.size(); i++) {
            CompoundTag entry = oldSettings.getCompound(i);
            if (!id.equals(entry.getString("Id"))) {
                newSettings.add(entry);
            }
        }
        tag.put(TAG_SETTINGS, newSettings);
        instance.markDirty();
    }

    public static boolean isMember(ManasSkillInstance instance, UUID uuid) {
        ListTag family = instance.getOrCreateTag().getList(TAG_FAMILY, Tag.TAG_STRING);
        String id = uuid.toString();
        for (int i = 0; i < family.size(); i++) {
            if (family.getString(i).equals(id)) return true;
        }
        return false;
    }

    /**
     * Strings that do not parse as a UUID are skipped silently. The empty fallback name means a
     * member with no stored name comes back with "".
     */
    public static List<Settings> members(ManasSkillInstance instance) {
        List<Settings> result = new ArrayList<>();
        ListTag family = instance.getOrCreateTag().getList(TAG_FAMILY, Tag.TAG_STRING);
        for (int i = 0; i < family.size(); i++) {
            try {
                UUID uuid = UUID.fromString(family.getString(i));
                result.add(settings(instance, uuid, ""));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Linear scan where the first matching Id wins. When no entry exists, the defaults are
     * returned but not saved.
     */
    public static Settings settings(ManasSkillInstance instance, UUID uuid, String fallbackName) {
        ListTag list = instance.getOrCreateTag().getList(TAG_SETTINGS, Tag.TAG_COMPOUND);
        String id = uuid.toString();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (id.equals(entry.getString("Id"))) {
                return fromTag(uuid, entry, fallbackName);
            }
        }
        return defaults(uuid, fallbackName);
    }

    /**
     * Replaces the first entry with the same Id in place, or else appends one. When entries are
     * written only through here, each member has at most one entry.
     */
    public static void saveSettings(ManasSkillInstance instance, Settings settings) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_SETTINGS, Tag.TAG_COMPOUND);
        String id = settings.id().toString();
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getCompound(i).getString("Id"))) {
                list.set(i, toTag(settings));
                tag.put(TAG_SETTINGS, list);
                instance.markDirty();
                return;
            }
        }
        list.add(toTag(settings));
        tag.put(TAG_SETTINGS, list);
        instance.markDirty();
    }

    /**
     * Role PROTECTED, and every permission and ask flag true except spiritSustain, which is false.
     * The last-seen position is 0,0,0 with an empty dimension.
     */
    private static Settings defaults(UUID uuid, String name) {
        return new Settings(uuid, name == null ? "" : name, Role.PROTECTED,
                true, true, true, true, true, false, true, true, true, 0, 0, 0, "");
    }

    private static Settings fromTag(UUID uuid, CompoundTag tag, String fallbackName) {
        String name = tag.getString("Name");
        // A blank stored name falls back to the caller's name, or to "" when that is null.
        if (name.isBlank()) name = fallbackName == null ? "" : fallbackName;
        // Absent booleans read as true except SpiritSustain, which reads as false, matching
        // defaults(). An absent Role reads as "" and byName maps it to PROTECTED. Absent
        // coordinates read as 0.
        return new Settings(uuid, name, Role.byName(tag.getString("Role")),
                !tag.contains("Aid") || tag.getBoolean("Aid"),
                !tag.contains("Teleport") || tag.getBoolean("Teleport"),
                !tag.contains("Summon") || tag.getBoolean("Summon"),
                !tag.contains("Mana") || tag.getBoolean("Mana"),
                !tag.contains("Emergency") || tag.getBoolean("Emergency"),
                tag.contains("SpiritSustain") && tag.getBoolean("SpiritSustain"),
                !tag.contains("AskAid") || tag.getBoolean("AskAid"),
                !tag.contains("AskSummon") || tag.getBoolean("AskSummon"),
                !tag.contains("AskMana") || tag.getBoolean("AskMana"),
                tag.getDouble("LastX"), tag.getDouble("LastY"), tag.getDouble("LastZ"), tag.getString("LastDimension"));
    }

    /**
     * Writes every field and turns a null name or dimension into "". Role is stored by name rather
     * than ordinal, so reordering the constants keeps saved roles readable.
     */
    private static CompoundTag toTag(Settings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", settings.id().toString());
        tag.putString("Name", settings.name() == null ? "" : settings.name());
        tag.putString("Role", settings.role().name());
        tag.putBoolean("Aid", settings.aid());
        tag.putBoolean("Teleport", settings.teleport());
        tag.putBoolean("Summon", settings.summon());
        tag.putBoolean("Mana", settings.mana());
        tag.putBoolean("Emergency", settings.emergency());
        tag.putBoolean("SpiritSustain", settings.spiritSustain());
        tag.putBoolean("AskAid", settings.askAid());
        tag.putBoolean("AskSummon", settings.askSummon());
        tag.putBoolean("AskMana", settings.askMana());
        tag.putDouble("LastX", settings.lastX());
        tag.putDouble("LastY", settings.lastY());
        tag.putDouble("LastZ", settings.lastZ());
        tag.putString("LastDimension", settings.lastDimension() == null ? "" : settings.lastDimension());
        return tag;
    }

    public enum Role {
        PROTECTED, COMBAT, SUPPORT, TRAVEL, HEALER, GUARDIAN, BATTERY;

        /**
         * Steps through the declaration order and wraps around: BATTERY has ordinal 6, (6 + 1) % 7
         * = 0, so it returns PROTECTED.
         */
        public Role next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * Matches without regard to case. An unknown, empty or null name falls back to PROTECTED,
         * because equalsIgnoreCase(null) is false.
         */
        public static Role byName(String name) {
            for (Role role : values()) {
                if (role.name().equalsIgnoreCase(name)) return role;
            }
            return PROTECTED;
        }
    }

    /**
     * Only AID, SUMMON and MANA have a matching ask flag in Settings.
     */
    public enum Permission {AID, TELEPORT, SUMMON, MANA, EMERGENCY, SPIRIT_SUSTAIN}

    public record Settings(UUID id, String name, Role role, boolean aid, boolean teleport, boolean summon, boolean mana,
                           boolean emergency, boolean spiritSustain, boolean askAid, boolean askSummon, boolean askMana, double lastX,
                           double lastY, double lastZ, String lastDimension) {
        public Settings withRole(Role role) {
            return new Settings(id, name, role, aid, teleport, summon, mana, emergency, spiritSustain,
                    askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
        }

        /**
         * Returns a copy with just the chosen permission flag replaced; every other field is
         * carried over.
         */
        public Settings withPermission(Permission permission, boolean value) {
            return switch (permission) {
                case AID -> new Settings(id, name, role, value, teleport, summon, mana, emergency, spiritSustain,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case TELEPORT -> new Settings(id, name, role, aid, value, summon, mana, emergency, spiritSustain,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case SUMMON -> new Settings(id, name, role, aid, teleport, value, mana, emergency, spiritSustain,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case MANA -> new Settings(id, name, role, aid, teleport, summon, value, emergency, spiritSustain,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case EMERGENCY -> new Settings(id, name, role, aid, teleport, summon, mana, value, spiritSustain,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case SPIRIT_SUSTAIN -> new Settings(id, name, role, aid, teleport, summon, mana, emergency, value,
                        askAid, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
            };
        }

        /**
         * Only AID, SUMMON and MANA have ask flags; any other permission returns this unchanged.
         */
        public Settings withAsk(Permission permission, boolean value) {
            return switch (permission) {
                case AID -> new Settings(id, name, role, aid, teleport, summon, mana, emergency, spiritSustain,
                        value, askSummon, askMana, lastX, lastY, lastZ, lastDimension);
                case SUMMON -> new Settings(id, name, role, aid, teleport, summon, mana, emergency, spiritSustain,
                        askAid, value, askMana, lastX, lastY, lastZ, lastDimension);
                case MANA -> new Settings(id, name, role, aid, teleport, summon, mana, emergency, spiritSustain,
                        askAid, askSummon, value, lastX, lastY, lastZ, lastDimension);
                default -> this;
            };
        }

        /**
         * A null dimension is stored as "", so toTag and fromTag always see a string.
         */
        public Settings withLastSeen(double x, double y, double z, String dimension) {
            return new Settings(id, name, role, aid, teleport, summon, mana, emergency, spiritSustain,
                    askAid, askSummon, askMana, x, y, z, dimension == null ? "" : dimension);
        }

        /**
         * Permissions without an ask flag report false, which means they are never asked about.
         */
        public boolean asks(Permission permission) {
            return switch (permission) {
                case AID -> askAid;
                case SUMMON -> askSummon;
                case MANA -> askMana;
                default -> false;
            };
        }

        public boolean allowed(Permission permission) {
            return switch (permission) {
                case AID -> aid;
                case TELEPORT -> teleport;
                case SUMMON -> summon;
                case MANA -> mana;
                case EMERGENCY -> emergency;
                case SPIRIT_SUSTAIN -> spiritSustain;
            };
        }
    }
}
