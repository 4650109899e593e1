/*
 * Records the mirror-architecture blocks around a player in the mirror world into one of five
 * blueprint slots, and places them again later, either in front of the player or near the player's
 * stored return point. Each blueprint is saved in the skill instance's tag and also copied into
 * the player's persistent data. Reads check the instance first and fall back to the player copy.
 * The selected slot is kept in the instance tag and wrapped into 0..4 on every read and write.
 * `record` stores offsets along the player's right, up and forward axes, and `placeBlueprint` maps
 * them back using the facing at placement time, so the structure turns with the player.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.mirror;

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
import net.minecraft.world.level.block.state.BlockState;

public final class MirrorBlueprints {
    private static final String TAG_BLUEPRINTS = "MirrorBlueprints";
    private static final String TAG_PLAYER_BLUEPRINTS = "Troverhaul.MirrorBlueprints";
    private static final String TAG_SELECTED = "SelectedMirrorBlueprint";
    private static final String TAG_LOCAL_AXES = "LocalAxes";
    private static final int MAX_BLUEPRINTS = 5;
    /**
     * Caps a recording at 900 entries; blocks past the cap, in scan order, are dropped.
     */
    private static final int MAX_RECORD_BLOCKS = 30 * 30;

    private MirrorBlueprints() {}

    public record Result(int blocks, String name) {}

    public record Slot(int index, String name, int blocks, boolean selected) {}

    public static int selected(ManasSkillInstance instance) {
        // A missing tag reads as 0, which is slot 1; floorMod folds any stored value into 0..4,
        // for example -1 becomes 4 and 7 becomes 2.
        return Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED), MAX_BLUEPRINTS);
    }

    public static int cycle(ManasSkillInstance instance, int delta) {
        // The result wraps in both directions: from slot 0 with delta -1 it gives 4, and from slot
        // 4 with delta +1 it gives 0.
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
     * Builds one display entry per slot. An empty slot shows "Empty Blueprint n", and a stored
     * blueprint with a blank name shows "Blueprint n".
     */
    public static List<Slot> slots(ManasSkillInstance instance, ServerPlayer player) {
        List<Slot> result = new ArrayList<>();
        int selected = selected(instance);
        for (int i = 0; i < MAX_BLUEPRINTS; i++) {
            CompoundTag blueprint = blueprint(instance, player, i);
            String name = blueprint == null ? "Empty Blueprint " + (i + 1) : blueprint.getString("Name");
            // Only compound entries count as blocks.
            int blocks = blueprint == null ? 0 : blueprint.getList("Blocks", Tag.TAG_COMPOUND).size();
            result.add(new Slot(i, name.isBlank() ? "Blueprint " + (i + 1) : name, blocks, i == selected));
        }
        return result;
    }

    /**
     * Looks only at the instance tag, so a slot that exists only in the player copy is reported as
     * empty here.
     */
    public static String selectedName(ManasSkillInstance instance) {
        CompoundTag blueprint = blueprint(instance, selected(instance));
        return blueprintName(blueprint, selected(instance));
    }

    public static String selectedName(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        return blueprintName(blueprint, selected(instance));
    }

    public static boolean hasSelectedBlueprint(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        // A slot whose Blocks list is empty counts as having no blueprint here, although
        // `recreate` and `project` would still run it and place nothing.
        return blueprint != null && !blueprint.getList("Blocks", Tag.TAG_COMPOUND).isEmpty();
    }

    /**
     * Scans a cube of side 2*radius+1 centred on the player's block, so radius 2 checks 125
     * positions, and stops at the first match. It always returns false outside the mirror world.
     */
    public static boolean hasRecordableBlocks(ServerPlayer player, int radius) {
        if (!MirrorWorld.isMirrorWorld(player.level())) return false;
        BlockPos origin = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius))) {
            if (player.serverLevel().getBlockState(pos).is(ModBlocks.MIRROR_ARCHITECTURE.get())) return true;
        }
        return false;
    }

    public static Result record(ManasSkillInstance instance, ServerPlayer player, int radius) {
        // Outside the mirror world nothing is scanned and the selected slot keeps its old
        // contents.
        if (!MirrorWorld.isMirrorWorld(player.level())) return new Result(0, selectedName(instance));
        BlockPos origin = player.blockPosition();
        Direction forward = player.getDirection();
        Direction right = forward.getClockWise();
        ListTag blocks = new ListTag();
        int count = 0;

        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius))) {
            if (!player.serverLevel().getBlockState(pos).is(ModBlocks.MIRROR_ARCHITECTURE.get())) continue;
            CompoundTag block = new CompoundTag();
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            // Store offsets relative to the player's facing so the blueprint can be rotated on placement
            block.putInt("X", dx * right.getStepX() + dz * right.getStepZ());
            block.putInt("Y", pos.getY() - origin.getY());
            block.putInt("Z", dx * forward.getStepX() + dz * forward.getStepZ());
            blocks.add(block);
            if (++count >= MAX_RECORD_BLOCKS) break;
        }

        // Recording always replaces the slot with a fresh name "Mirror Blueprint n", where n is
        // the slot plus one. LocalAxes marks the offsets as facing-relative for `placeBlueprint`.
        CompoundTag blueprint = new CompoundTag();
        blueprint.putString("Name", "Mirror Blueprint " + (selected(instance) + 1));
        blueprint.putBoolean(TAG_LOCAL_AXES, true);
        blueprint.putLong("RecordedAt", player.level().getGameTime());
        blueprint.put("Blocks", blocks);
        // Both stores are written. The player copy goes through `copy()` in `savePlayerBlueprint`,
        // so the two trees are separate objects.
        saveBlueprint(instance, selected(instance), blueprint);
        savePlayerBlueprint(player, selected(instance), blueprint);
        return new Result(count, blueprint.getString("Name"));
    }

    public static Result recreate(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        if (blueprint == null) return new Result(0, selectedName(instance));
        Direction forward = player.getDirection();
        Direction right = forward.getClockWise();
        // The origin is four blocks ahead of the player's feet. The blocks are placed as permanent
        // with no expiry tick.
        BlockPos origin = player.blockPosition().relative(forward, 4);
        int placed = placeBlueprint(player.serverLevel(), origin, right, forward, blueprint, false, 0L);
        return new Result(placed, blueprint.getString("Name"));
    }

    public static Result project(ManasSkillInstance instance, ServerPlayer player, boolean permanent, int lifetimeTicks) {
        CompoundTag blueprint = blueprint(instance, player, selected(instance));
        if (blueprint == null) return new Result(0, selectedName(instance));
        // Falls back to the player's current server level when no return level is stored. The
        // centre comes from the stored return position in that level.
        ServerLevel destination = MirrorWorld.getStoredReturnLevel(player);
        if (destination == null && player.level() instanceof ServerLevel serverLevel) destination = serverLevel;
        BlockPos center = BlockPos.containing(MirrorWorld.getStoredReturnPosition(player, destination));
        Direction forward = player.getDirection();
        Direction right = forward.getClockWise();
        // A permanent projection gets expiresAt 0 and no scheduled removal. Otherwise, for
        // example, game time 1000 plus 200 lifetime ticks expires at tick 1200.
        long expiresAt = permanent ? 0L : destination.getGameTime() + lifetimeTicks;
        int placed = placeBlueprint(destination, center.relative(forward, 4), right, forward, blueprint, !permanent, expiresAt);
        return new Result(placed, blueprint.getString("Name"));
    }

    private static int placeBlueprint(ServerLevel level, BlockPos origin, Direction right, Direction forward, CompoundTag blueprint, boolean temporary, long expiresAt) {
        ListTag blocks = blueprint.getList("Blocks", Tag.TAG_COMPOUND);
        int placed = 0;
        // Blueprints without the LocalAxes flag read as 0/false and have their X/Z applied as raw
        // world offsets, with no rotation.
        boolean localAxes = blueprint.getBoolean(TAG_LOCAL_AXES);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            // Example: facing north puts right to the east. A stored X=2, Z=3 lands 2 blocks east
            // and 3 blocks north of origin, matching what `record` wrote for dx=2, dz=-3.
            BlockPos pos = localAxes
                    ? origin.relative(right, block.getInt("X")).above(block.getInt("Y")).relative(forward, block.getInt("Z"))
                    : origin.offset(block.getInt("X"), block.getInt("Y"), block.getInt("Z"));
            BlockState current = level.getBlockState(pos);
            // Only fill air or existing mirror architecture; temporary placements never overwrite permanent blocks
            if (current.isAir() || (current.is(ModBlocks.MIRROR_ARCHITECTURE.get()) && (!temporary || current.getValue(TemporaryMirrorArchitectureBlock.TEMPORARY)))) {
                BlockState placedState = ModBlocks.MIRROR_ARCHITECTURE.get().defaultBlockState().setValue(TemporaryMirrorArchitectureBlock.TEMPORARY, temporary);
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, placedState, 3);
                if (temporary) {
                    // The delay is at least 1 tick even if expiresAt has already passed. It is
                    // clamped to Integer.MAX_VALUE because `scheduleTick` takes an int.
                    long delay = Math.max(1L, expiresAt - level.getGameTime());
                    level.scheduleTick(pos, placedState.getBlock(), (int) Math.min(Integer.MAX_VALUE, delay));
                }
                placed++;
            }
        }
        return placed;
    }

    /**
     * Linear search on the "Slot" field; the first matching entry wins, and null means the slot
     * was never saved in the instance.
     */
    private static CompoundTag blueprint(ManasSkillInstance instance, int slot) {
        ListTag list = instance.getOrCreateTag().getList(TAG_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) return entry.getCompound("Blueprint");
        }
        return null;
    }

    private static String blueprintName(CompoundTag blueprint, int slot) {
        if (blueprint == null) return "Empty Blueprint " + (slot + 1);
        String name = blueprint.getString("Name");
        return name.isBlank() ? "Blueprint " + (slot + 1) : name;
    }

    private static CompoundTag blueprint(ManasSkillInstance instance, ServerPlayer player, int slot) {
        CompoundTag fromInstance = blueprint(instance, slot);
        if (fromInstance != null) return fromInstance;
        return playerBlueprint(player, slot);
    }

    private static CompoundTag playerBlueprint(ServerPlayer player, int slot) {
        ListTag list = player.getPersistentData().getList(TAG_PLAYER_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) return entry.getCompound("Blueprint");
        }
        return null;
    }

    private static void saveBlueprint(ManasSkillInstance instance, int slot, CompoundTag blueprint) {
        CompoundTag tag = instance.getOrCreateTag();
        // `getList` yields a detached empty list when the key is missing, so the list is always
        // put back into the tag after changing it.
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

    private static void savePlayerBlueprint(ServerPlayer player, int slot, CompoundTag blueprint) {
        CompoundTag tag = player.getPersistentData();
        ListTag list = tag.getList(TAG_PLAYER_BLUEPRINTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.getInt("Slot") == slot) {
                // The player copy is a separate tree, so later edits to the instance's blueprint
                // tag do not change it. This path does not call `markDirty`.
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
}
