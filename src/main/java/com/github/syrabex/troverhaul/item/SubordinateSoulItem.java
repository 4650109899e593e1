/*
 * Turns a captured living entity into an item whose custom data holds its type id, display name,
 * owner UUID, a stripped copy of its save NBT and its Tensura spiritual health, magicule, aura and
 * max EP, and turns that data back into an entity. On capture, position and runtime keys are
 * dropped, then every item-storage key and every compound shaped like an item stack is removed
 * recursively, and each removed path is logged. createEntity runs the same recursive stripping
 * again before loading, whatever the stored tag holds. The remaining static readers and the
 * tooltip only read keys from the tag.
 */
package com.github.syrabex.troverhaul.item;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.registry.ModItems;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class SubordinateSoulItem extends Item {
    /**
     * Keys inside the item's custom-data compound; createSoulData writes all of them, while the
     * readers below check for presence and fall back when a key is missing.
     */
    public static final String TAG_ENTITY_DATA = "EntityData";
    public static final String TAG_ENTITY_NAME = "EntityName";
    public static final String TAG_ENTITY_TYPE = "EntityType";
    public static final String TAG_OWNER = "Owner";
    public static final String TAG_AURA = "Aura";
    public static final String TAG_MAGICULE = "Magicule";
    public static final String TAG_SPIRITUAL_HEALTH = "SpiritualHealth";
    public static final String TAG_EP = "EP";

    public SubordinateSoulItem(Properties properties) {
        super(properties);
    }

    /**
     * The stack's CUSTOM_DATA component receives the tag built by createSoulData, so create and
     * createSoulData always store the same layout.
     */
    public static ItemStack create(LivingEntity subordinate, Player owner) {
        ItemStack stack = new ItemStack(ModItems.SUBORDINATE_SOUL.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(createSoulData(subordinate, owner)));
        return stack;
    }

    public static CompoundTag createSoulData(LivingEntity subordinate, Player owner) {
        var typeId = BuiltInRegistries.ENTITY_TYPE.getKey(subordinate.getType());
        var tag = new CompoundTag();
        tag.putUUID(TAG_OWNER, owner.getUUID());
        tag.putString(TAG_ENTITY_TYPE, typeId.toString());
        tag.putString(TAG_ENTITY_NAME, subordinate.getDisplayName().getString());
        // The save NBT is stripped before it goes into the item, so the stored compound never
        // carries the entity's inventory or equipment.
        var data = sanitizeEntityData(subordinate, typeId);
        tag.put(TAG_ENTITY_DATA, data.tag());
        // Logging happens only when at least one entry was stripped; the summary lists at most the
        // first 12 paths.
        if (!data.removed().isEmpty()) {
            Troverhaul.LOGGER.info("Asmodeus soul capture sanitized {} inventory/container NBT entries from {} ({}) for owner {}: {}",
                    data.removed().size(), subordinate.getUUID(), typeId, owner.getUUID(), removedSummary(data.removed()));
        }
        // Energy values are stored beside the NBT so entityEp can read them without rebuilding the
        // entity; EP is the maximum EP, not the current amount.
        var existence = TensuraStorages.getExistenceFrom(subordinate);
        tag.putDouble(TAG_SPIRITUAL_HEALTH, existence.getSpiritualHealth());
        tag.putDouble(TAG_MAGICULE, existence.getMagicule());
        tag.putDouble(TAG_AURA, existence.getAura());
        tag.putDouble(TAG_EP, EnergyHelper.getMaxEP(subordinate));
        return tag;
    }

    /**
     * A stack with no custom data yields an empty tag, so every reader sees absent keys and takes
     * its fallback.
     */
    public static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static Entity createEntity(ItemStack stack, ServerLevel level) {
        return createEntity(data(stack), level);
    }

    /**
     * Returns null when the type string does not parse or the entity type cannot create an
     * instance, so callers must check before spawning.
     */
    public static Entity createEntity(CompoundTag soul, ServerLevel level) {
        var typeId = ResourceLocation.tryParse(soul.getString(TAG_ENTITY_TYPE));
        if (typeId == null) return null;
        var entity = BuiltInRegistries.ENTITY_TYPE.get(typeId).create(level);
        if (entity == null) return null;
        if (soul.contains(TAG_ENTITY_DATA, Tag.TAG_COMPOUND)) {
            // The nested compound is copied before stripping, so the caller's soul tag is not
            // changed by the removals below.
            var entityData = soul.getCompound(TAG_ENTITY_DATA).copy();
            var removed = new ArrayList<String>();
            // Stripping runs again on restore, so item data is removed from a stored tag even if
            // it was written without the capture-time sanitizer.
            removeUnsafeItemStorage(entityData, removed, "");
            // The id is forced to the stored type, so the loaded NBT always names the same type
            // the entity was created from.
            entityData.putString("id", typeId.toString());
            if (!removed.isEmpty()) {
                Troverhaul.LOGGER.info("Asmodeus rebirth sanitized {} legacy inventory/container NBT entries before restoring {}: {}",
                        removed.size(), typeId, removedSummary(removed));
            }
            // The tag has no Pos, Motion or Rotation, so the caller must place the entity after
            // this returns.
            entity.load(entityData);
        }
        return entity;
    }

    public static String entityName(ItemStack stack) {
        return entityName(data(stack));
    }

    public static String entityName(CompoundTag tag) {
        return tag.contains(TAG_ENTITY_NAME, Tag.TAG_STRING) ? tag.getString(TAG_ENTITY_NAME) : "";
    }

    public static String entityType(CompoundTag tag) {
        return tag.contains(TAG_ENTITY_TYPE, Tag.TAG_STRING) ? tag.getString(TAG_ENTITY_TYPE) : "";
    }

    /**
     * Prefers the stored EP; otherwise it takes the larger of spiritual health and magicule plus
     * aura, with each missing value read as 0. Example: no EP, spiritual 500, magicule 300, aura
     * 400 gives max(500, 700) = 700.
     */
    public static double entityEp(CompoundTag tag) {
        if (tag.contains(TAG_EP, Tag.TAG_DOUBLE)) return tag.getDouble(TAG_EP);
        var spiritual = tag.contains(TAG_SPIRITUAL_HEALTH, Tag.TAG_DOUBLE) ? tag.getDouble(TAG_SPIRITUAL_HEALTH) : 0.0;
        var magicule = tag.contains(TAG_MAGICULE, Tag.TAG_DOUBLE) ? tag.getDouble(TAG_MAGICULE) : 0.0;
        var aura = tag.contains(TAG_AURA, Tag.TAG_DOUBLE) ? tag.getDouble(TAG_AURA) : 0.0;
        return Math.max(spiritual, magicule + aura);
    }

    /**
     * False when the tag has no owner UUID, so an empty or foreign stack never matches.
     */
    public static boolean isOwner(CompoundTag tag, UUID owner) {
        return tag.hasUUID(TAG_OWNER) && tag.getUUID(TAG_OWNER).equals(owner);
    }

    public static boolean isOwner(ItemStack stack, UUID owner) {
        return isOwner(data(stack), owner);
    }

    /**
     * Counts non-empty slots, not item quantities. Example: a helmet, a main-hand item and three
     * filled container slots return 5. Equipment slots are emptied one by one; a Container entity
     * is counted first and then emptied in one clearContent call.
     */
    public static int clearRestoredInventory(LivingEntity entity) {
        int removed = 0;
        for (var slot : EquipmentSlot.values()) {
            var stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                removed++;
                entity.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        if (entity instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (!container.getItem(i).isEmpty()) removed++;
            }
            container.clearContent();
        }
        return removed;
    }

    /**
     * Saves the entity without its id, then removes identity, location, motion, transient status,
     * passenger, leash and brain keys, so none of them carry over to the restored entity.
     */
    private static SanitizedEntityData sanitizeEntityData(LivingEntity entity, ResourceLocation typeId) {
        var tag = entity.saveWithoutId(new CompoundTag());
        tag.remove("UUID");
        tag.remove("UUIDMost");
        tag.remove("UUIDLeast");
        tag.remove("Pos");
        tag.remove("Motion");
        tag.remove("Rotation");
        tag.remove("Dimension");
        tag.remove("PortalCooldown");
        tag.remove("FallDistance");
        tag.remove("OnGround");
        tag.remove("HurtTime");
        tag.remove("DeathTime");
        tag.remove("Health");
        tag.remove("Air");
        tag.remove("Fire");
        tag.remove("Passengers");
        tag.remove("Leash");
        tag.remove("Brain");
        var removed = new ArrayList<String>();
        removeUnsafeItemStorage(tag, removed, "");
        // saveWithoutId leaves the id out, so it is added here from the registry key.
        tag.putString("id", typeId.toString());
        return new SanitizedEntityData(tag, removed);
    }

    /**
     * Iterates over a copy of the key set because keys are removed during the loop. A key with a
     * storage name is dropped whole without descending into it. A nested compound is cleaned first
     * and then dropped if it still looks like a stack. Paths are dotted, such as "Offers.Recipes".
     */
    private static void removeUnsafeItemStorage(CompoundTag tag, List<String> removed, String path) {
        for (var key : List.copyOf(tag.getAllKeys())) {
            var childPath = path.isBlank() ? key : path + "." + key;
            if (isUnsafeItemStorageKey(key)) {
                tag.remove(key);
                removed.add(childPath);
                continue;
            }
            var child = tag.get(key);
            if (child instanceof CompoundTag compound) {
                removeUnsafeItemStorage(compound, removed, childPath);
                if (looksLikeItemStack(compound)) {
                    tag.remove(key);
                    removed.add(childPath);
                }
            } else if (child instanceof ListTag list) {
                removeUnsafeItemStorage(list, removed, childPath);
            }
        }
    }

    /**
     * Only compound elements are inspected. After a removal, i-- makes the next element, which has
     * shifted into the same index, get checked, so recorded indices refer to the shrinking list:
     * two stacks at the front are both logged as "[0]".
     */
    private static void removeUnsafeItemStorage(ListTag list, List<String> removed, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof CompoundTag compound)) continue;
            var childPath = path + "[" + i + "]";
            removeUnsafeItemStorage(compound, removed, childPath);
            if (looksLikeItemStack(compound)) {
                removed.add(childPath);
                list.remove(i--);
            }
        }
    }

    /**
     * Keys match exactly and case-sensitively; a matching key is removed whatever its value holds.
     */
    private static boolean isUnsafeItemStorageKey(String key) {
        return switch (key) {
            case "Inventory", "ArmorItems", "HandItems", "Items", "Item", "ItemStack", "Equipment",
                    "SaddleItem", "DecorItem", "body_armor_item", "saddle", "BundleContents",
                    "container", "BlockEntityTag" -> true;
            default -> false;
        };
    }

    /**
     * Any compound with an id key and a count or Count key counts as an item stack, whether or not
     * it sits under a known storage key.
     */
    private static boolean looksLikeItemStack(CompoundTag tag) {
        return (tag.contains("id", Tag.TAG_STRING) || tag.contains("id"))
                && (tag.contains("count") || tag.contains("Count"));
    }

    /**
     * Caps the log text at 12 paths; more paths are cut off with ", ...".
     */
    private static String removedSummary(List<String> removed) {
        if (removed.size() <= 12) return String.join(", ", removed);
        return String.join(", ", removed.subList(0, 12)) + ", ...";
    }

    /**
     * Pairs the stripped tag with the paths removed from it, so createSoulData can both store the
     * tag and log the paths.
     */
    private record SanitizedEntityData(CompoundTag tag, List<String> removed) {
    }

    /**
     * Adds only the lines whose keys are present as strings, so a stack with no data shows no
     * extra tooltip.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var tag = data(stack);
        if (tag.contains(TAG_ENTITY_NAME, Tag.TAG_STRING)) {
            tooltip.add(Component.translatable("tooltip.troverhaul.subordinate_soul.entity", tag.getString(TAG_ENTITY_NAME)).withStyle(ChatFormatting.GRAY));
        }
        if (tag.contains(TAG_ENTITY_TYPE, Tag.TAG_STRING)) {
            tooltip.add(Component.translatable("tooltip.troverhaul.subordinate_soul.type", tag.getString(TAG_ENTITY_TYPE)).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
