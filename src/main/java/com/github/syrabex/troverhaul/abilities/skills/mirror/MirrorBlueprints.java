/*
 * Records, stores and rebuilds layouts of mirror architecture blocks for a skill, using five
 * numbered slots. record scans a cube around the player in the mirror world and saves each
 * matching block's offset from the player into the selected slot. It writes the result both to the
 * skill instance tag and, as a copy, to the player's persistent data. Reads try the instance tag
 * first and fall back to the player copy. recreate and project turn the saved offsets to the
 * player's facing and place blocks four blocks ahead, either where the player stands or at the
 * stored return position. project can make those blocks temporary, with a scheduled tick at
 * expiry.
 */
package com.github.syrabex.troverhaul.abilities.skills.mirror;

import com.github.syrabex.troverhaul.blocks.TemporaryMirrorArchitectureBlock;
import com.github.syrabex.troverhaul.registry.ModBlocks;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class MirrorBlueprints {
    private static final String TAG_BLUEPRINTS = "MirrorBlueprints";
    private static final String TAG_PLAYER_BLUEPRINTS = "Troverhaul.MirrorBlueprints";
    private static final String TAG_SELECTED = "SelectedMirrorBlueprint";
    /**
     * Number of slots; every slot index passes through floorMod with this value, so -1 becomes 4
     * and 7 becomes 2.
     */
    private static final int MAX_BLUEPRINTS = 5;
    /**
     * Upper bound on entries stored per recording; matching blocks found after the cap are
     * dropped.
     */
    private static final int MAX_RECORD_BLOCKS = 900;

    private MirrorBlueprints() {
    }

    public static int selected(ManasSkillInstance instance) {
        // floorMod keeps the result in 0..4 even if the tag holds a negative or oversized value; a
        // missing key reads as 0.
        return Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED), MAX_BLUEPRINTS);
    }

    public static int cycle(ManasSkillInstance instance, int delta) {
        // Wraps in both directions, e.g. selected 0 with delta -1 gives floorMod(-1, 5) = 4.
        int selected = Math.floorMod(selected(instance) + delta, MAX_BLUEPRINTS);
        instance.getOrCreateTag().putInt(TAG_SELECTED, selected);
        instance.markDirty();
        return selected;
    }

    public static void select(ManasSkillInstance instance, int slot) {
        instance.getOrCreateTag().putInt(TAG_SELECTED, Math.floorMod(slot, MAX_BLUEPRINTS));
        instance.markDirty();
    }

    /**
     * Lists all five slots in order. Empty slots are labelled "Empty Blueprint n" and blank names
     * become "Blueprint n", with n = index + 1; the block count is the size of the stored Blocks
     * list.
     */
    public static List<Slot> slots(ManasSkillInstance instance, ServerPlayer player) {
        List<Slot> result = new ArrayList<>();
        int selected = selected(instance);
        for (int i = 0; i < MAX_BLUEPRINTS; i++) {
            CompoundTag blueprint = blueprint(instance, player, i);
            String name = blueprint == null ? "Empty Blueprint " + (i + 1) : blueprint.getString("Name");
            int blocks = blueprint == null ? 0 : blueprint.getList("Blocks", Tag.TAG_COMPOUND).size();
            result.add(new Slot(i, name.isBlank() ? "Blueprint " + (i + 1) : name, blocks, i == selected));
        }
        return result;
    }

    /**
     * Reads only the skill instance tag, so a slot held only in the player's persistent copy is
     * reported here as empty.
     */
    public static String selectedName(ManasSkillInstance instance) {
        CompoundTag blueprint = blueprint(instance, selected(instance));
        if (blueprint == null) {
            return "Empty Blueprint " + (selected(instance) + 1);
        }
        String name = blueprint.getString("Name");
        return name.isBlank() ? "Blueprint " + (selected(instance) + 1) : name;
    }

    public static boolean hasSelectedBlueprint(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        // A stored blueprint whose Blocks list is empty counts the same as no blueprint.
        return blueprint != null && !blueprint.getList("Blocks", Tag.TAG_COMPOUND).isEmpty();
    }

    /**
     * Scans (2r+1)^3 positions, e.g. radius 4 gives 729, and returns on the first match; always
     * false outside the mirror world.
     */
    public static boolean hasRecordableBlocks(ServerPlayer player, int radius) {
        if (!MirrorWorld.isMirrorWorld(player.level())) {
            return false;
        }

        BlockPos origin = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius))) {
            if (player.serverLevel().getBlockState(pos).is(ModBlocks.MIRROR_ARCHITECTURE.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outside the mirror world nothing is saved and the selected slot keeps its old contents.
     */
    public static Result record(ManasSkillInstance instance, ServerPlayer player, int radius) {
        if (!MirrorWorld.isMirrorWorld(player.level())) {
            return new Result(0, selectedName(instance));
        }

        BlockPos origin = player.blockPosition();
        ListTag blocks = new ListTag();
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius))) {
            if (!player.serverLevel().getBlockState(pos).is(ModBlocks.MIRROR_ARCHITECTURE.get())) {
                continue;
            }
            CompoundTag block = new CompoundTag();
            // Offsets are taken from the player's block position in world axes, unrotated, so the
            // layout can be placed anywhere later.
            block.putInt("X", pos.getX() - origin.getX());
            block.putInt("Y", pos.getY() - origin.getY());
            block.putInt("Z", pos.getZ() - origin.getZ());
            blocks.add(block);
            count++;
            // The check runs after adding, so at most exactly 900 entries are stored.
            if (count >= MAX_RECORD_BLOCKS) {
                break;
            }
        }

        CompoundTag blueprint = new CompoundTag();
        // The name is reset on every recording and depends only on the slot number.
        blueprint.putString("Name", "Mirror Blueprint " + (selected(instance) + 1));
        blueprint.putLong("RecordedAt", player.level().getGameTime());
        blueprint.put("Blocks", blocks);
        // Both stores are written. The player copy goes through copy(), so the two stores do not
        // hold the same tag object.
        saveBlueprint(instance, selected(instance), blueprint);
        savePlayerBlueprint(player, selected(instance), blueprint);
        return new Result(count, blueprint.getString("Name"));
    }

    /**
     * Places into the player's current level without a mirror-world check, and the blocks are
     * never temporary.
     */
    public static Result recreate(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        if (blueprint == null) {
            return new Result(0, selectedName(instance));
        }

        Direction forward = player.getDirection();
        Direction right = forward.getClockWise();
        // Origin is four blocks ahead along the player's horizontal facing.
        BlockPos origin = player.blockPosition().relative(forward, 4);
        int placed = placeBlueprint(player.serverLevel(), origin, right, forward, blueprint, false, 0L);
        return new Result(placed, blueprint.getString("Name"));
    }

    public static Result project(ManasSkillInstance instance, ServerPlayer player, boolean permanent, int lifetimeTicks) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        if (blueprint == null) {
            return new Result(0, selectedName(instance));
        }

        // Prefers the stored return level; if none is stored, it uses the player's current level
        // when that is a ServerLevel.
        ServerLevel destination = MirrorWorld.getStoredReturnLevel(player);
        if (destination == null && player.level() instanceof ServerLevel serverLevel) {
            destination = serverLevel;
        }
        BlockPos center = BlockPos.containing(MirrorWorld.getStoredReturnPosition(player, destination));
        Direction forward = player.getDirection();
        Direction right = forward.getClockWise();
        // For permanent placement expiresAt is 0 and is not used; otherwise, e.g. game time 1000
        // with lifetime 200 gives 1200.
        long expiresAt = permanent ? 0L : destination.getGameTime() + lifetimeTicks;
        int placed = placeBlueprint(destination, center.relative(forward, 4), right, forward, blueprint, !permanent, expiresAt);
        return new Result(placed, blueprint.getString("Name"));
    }

    /**
     * Returns how many blocks were set. Cells already holding mirror architecture are set again,
     * which also overwrites their temporary flag.
     */
    private static int placeBlueprint(ServerLevel level, BlockPos origin, Direction right, Direction forward, CompoundTag blueprint, boolean temporary, long expiresAt) {
        ListTag blocks = blueprint.getList("Blocks", Tag.TAG_COMPOUND);
        int placed = 0;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            // Stored offsets are rotated so X runs to the player's right and Z runs backward
            BlockPos pos = origin.relative(right, block.getInt("X"))
                    .above(block.getInt("Y"))
                    .relative(forward, -block.getInt("Z"));
            BlockState current = level.getBlockState(pos);
            // Only air or existing mirror architecture is replaced; other blocks stay, and their
            // cells are not counted.
            if (!current.isAir() && !current.is(ModBlocks.MIRROR_ARCHITECTURE.get())) {
                continue;
            }
            BlockState placedState = ModBlocks.MIRROR_ARCHITECTURE.get().defaultBlockState().setValue(TemporaryMirrorArchitectureBlock.TEMPORARY, temporary);
            level.setBlock(pos, placedState, Block.UPDATE_ALL);
            if (temporary) {
                // Delay is at least one tick and is clamped before the int cast, e.g. expiresAt
                // 1200 at time 1000 gives 200 ticks.
                long delay = Math.max(1L, expiresAt - level.getGameTime());
                level.scheduleTick(pos, placedState.getBlock(), (int) Math.min(Integer.MAX_VALUE, delay));
            }
            placed++;
        }
        return placed;
    }

    /**
     * Linear search by the entry's Slot value that returns the first match, or null if there is
     * none; an entry without a Slot key reads as slot 0.
     */
    private static CompoundTag blueprint(ManasSkillInstance instance, int slot) {
        ListTag list = instance.getOrCreateTag().getList(TAG_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) {
                return entry.getCompound("Blueprint");
            }
        }
        return null;
    }

    // Falls back to the copy kept in the player's persistent data
    private static CompoundTag blueprint(ManasSkillInstance instance, ServerPlayer player, int slot) {
        CompoundTag fromInstance = blueprint(instance, slot);
        if (fromInstance != null) {
            return fromInstance;
        }
        return playerBlueprint(player, slot);
    }

    /**
     * Same lookup as the instance version, but over the list in the player's persistent data.
     */
    private static CompoundTag playerBlueprint(ServerPlayer player, int slot) {
        ListTag list = player.getPersistentData().getList(TAG_PLAYER_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) {
                return entry.getCompound("Blueprint");
            }
        }
        return null;
    }

    /**
     * Replaces the matching entry or appends a new one. The list is put back into the tag because
     * getList returns a detached empty list when the key is absent, and markDirty flags the
     * instance change.
     */
    private static void saveBlueprint(ManasSkillInstance instance, int slot, CompoundTag blueprint) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) {
                entry.put("Blueprint", blueprint);
                list.set(i, entry);
                tag.put(TAG_BLUEPRINTS, list);
                instance.markDirty();
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putInt("Slot", slot);
        entry.put("Blueprint", blueprint);
        list.add(entry);
        tag.put(TAG_BLUEPRINTS, list);
        instance.markDirty();
    }

    /**
     * Mirrors saveBlueprint for the player's persistent data, storing a copy and without a
     * markDirty call.
     */
    private static void savePlayerBlueprint(ServerPlayer player, int slot, CompoundTag blueprint) {
        CompoundTag tag = player.getPersistentData();
        ListTag list = tag.getList(TAG_PLAYER_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) {
                entry.put("Blueprint", blueprint.copy());
                list.set(i, entry);
                tag.put(TAG_PLAYER_BLUEPRINTS, list);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.putInt("Slot", slot);
        entry.put("Blueprint", blueprint.copy());
        list.add(entry);
        tag.put(TAG_PLAYER_BLUEPRINTS, list);
    }

    /**
     * index is zero-based, blocks is the stored entry count, and selected marks the current slot.
     */
    public record Slot(int index, String name, int blocks, boolean selected) {
    }

    /**
     * blocks is the number recorded or placed, which can be 0, and name is the slot's display
     * name.
     */
    public record Result(int blocks, String name) {
    }
}
