/*
 * Defines the Imitator unique skill: three modes (record, transform, replica) chosen by index,
 * magicule costs per mode, and a toggle that flips the player's mirror-sync flag. Holding the
 * skill in record mode for 40 ticks records the entity in view, while pressing in transform or
 * replica mode hands off to ImitatorRuntime. Player state lives in ImitationLibraryCapability,
 * which is read before each action and synced after the toggle changes it. Costs and mastery come
 * from protected helpers that subclasses can override.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.imitator;

import com.github.syrabex.troverhaul.client.gui.ImitatorSlotMenu;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <h3>Unique skill: Imitator</h3>
 *
 * <p><strong>Modes (3):</strong>
 * <ul>
 *   <li><strong>Record</strong> — Hold the skill to record the entity being looked at.</li>
 *   <li><strong>Transform</strong> — Take on a recorded form, or press again to revert.</li>
 *   <li><strong>Replica</strong> — Opens the replica selection.</li>
 * </ul>
 * </p>
 *
 * <p>Toggling the skill switches mirror sync on or off.</p>
 *
 * <p><strong>Acquiring cost:</strong> 150000 magicules; <strong>max mastery:</strong> 1800.</p>
 */
public class ImitatorSkill extends Skill {

    /** Mode indices. */
    private static final int MODE_RECORD = 0;
    /**
     * Each index is also a switch label in getModeId, getModeName, getMagiculeCost and onPressed,
     * so renumbering a mode changes all four.
     */
    private static final int MODE_TRANSFORM = 1;
    private static final int MODE_REPLICA = 2;
    /**
     * Passed to TroverhaulSkillMath.cycleMode through getModes, so it must equal the number of
     * mode indices above.
     */
    private static final int NUM_MODES = 3;

    /** Ticks the record mode must be held before the target is recorded. */
    private static final int RECORD_HOLD_TICKS = 40;

    public static final int MAX_MASTERY = 1800;
    /**
     * Costs are in magicules; LEARN_COST is the default acquiring cost returned through
     * learnCost().
     */
    public static final double LEARN_COST = 150_000.0;
    public static final double RECORD_COST = 500.0;
    /**
     * transformCost picks between these two by mastery, for example 5000 before mastery and 3000
     * once mastered.
     */
    public static final double TRANSFORM_COST = 5_000.0;
    public static final double TRANSFORM_COST_MASTERED = 3_000.0;
    public static final double MIRROR_SYNC_COST = 200_000.0;
    public static final double MIRROR_SYNC_COST_MASTERED = 100_000.0;
    public static final int RECORD_COOLDOWN = 20;       // ticks

    public ImitatorSkill() {
        // Registers the skill in the UNIQUE category.
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/imitator.png");
    }

    // ---- Mode plumbing ----

    @Override
    public int getModes(ManasSkillInstance instance) {
        return NUM_MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The next index is derived from the current mode, the mode count and the reverse flag, so
        // adding a mode only needs NUM_MODES and the switches updated.
        return TroverhaulSkillMath.cycleMode(currentMode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int index) {
        return switch (index) {
            case MODE_RECORD -> "record";
            case MODE_TRANSFORM -> "transform";
            case MODE_REPLICA -> "replica";
            // Indices outside 0 to 2 fall back to the parent's id rather than failing.
            default -> super.getModeId(instance, index);
        };
    }

    // ---- Magic/progression knobs ----

    @Override
    public int getMaxMastery() {
        return maxMastery();
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return learnCost();
    }

    /** Toggling switches mirror sync on or off. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is always allowed; the toggle only acts on mirror sync, not on whether the
        // skill works.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only players carry the capability; other entities and players without the capability are
        // ignored with no message.
        if (entity instanceof net.minecraft.world.entity.player.Player p) {
            ImitationLibraryCapability cap = ImitationLibraryCapability.get(p);
            if (cap != null) {
                cap.setMirrorSyncToggled(true);
                // The flag is set before syncing so the synced data holds the new value before the
                // player is told.
                ImitationLibraryCapability.syncPersistent(p);
                p.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.mirror_sync.enabled")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Mirror of onToggleOn: same guards, same set-then-sync order, with the flag cleared.
        if (entity instanceof net.minecraft.world.entity.player.Player p) {
            ImitationLibraryCapability cap = ImitationLibraryCapability.get(p);
            if (cap != null) {
                cap.setMirrorSyncToggled(false);
                ImitationLibraryCapability.syncPersistent(p);
                p.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.mirror_sync.disabled")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_RECORD -> recordCost();
            // The replica mode also falls into this default, so it is charged the transform cost,
            // which depends on mastery.
            default -> transformCost(entity, instance);
        };
    }

    @Override
    public int getMasteryOnEPAcquirement(net.minecraft.world.entity.player.Player entity) {
        // A player who gains the skill through EP starts at full mastery, 1800.
        return maxMastery();
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_RECORD -> Component.translatable("troverhaul.skill.imitator.record");
            case MODE_TRANSFORM -> Component.translatable("troverhaul.skill.imitator.transform");
            case MODE_REPLICA -> Component.translatable("troverhaul.skill.imitator.replica");
            // Unknown indices show the record name.
            default -> Component.translatable("troverhaul.skill.imitator.record");
        };
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.imitator");
    }

    @Override
    public net.minecraft.network.chat.MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.imitator.description");
    }

    // ---- Lifecycle / press hooks ----

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int curMode) {
        // Transform and replica act on press, so holding them ends at once.
        if (curMode != MODE_RECORD) return false;
        // Recording happens only on the server, where the entity is a ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) return false;
        // Returns true while heldTicks is 0 to 39; at 40 the record attempt runs once and every
        // later path returns false.
        if (heldTicks < RECORD_HOLD_TICKS) return true;

        LivingEntity target = TroverhaulSkillHelper.getTargetingEntity(player, 10, false);
        // A target that is found but hidden from view fails the same way as having no target.
        if (target == null || !player.hasLineOfSight(target)) {
            player.sendSystemMessage(Component.literal("Record failed: no target in sight.").withStyle(ChatFormatting.RED));
            return false;
        }
        // The record cost of 500 is checked only after a target is confirmed; if it fails, no
        // cooldown is set.
        if (TroverhaulSkillHelper.outOfMagicule(player, getMagiculeCost(player, instance, MODE_RECORD))) return false;
        // The mastery flag is passed to the runtime along with the caster and the target.
        ImitatorRuntime.startRecording(player, target, instance.isMastered(player));
        // The 20-tick cooldown applies to the record mode only, and only after a recording starts.
        instance.setCoolDown(RECORD_COOLDOWN, MODE_RECORD);
        return false;
    }

    /**
     * Whether the skill of {@code inst} is of a type that counts as a mastered recording skill
     * (RESISTANCE, INTRINSIC or COMMON).
     *
     * <p>Convenience overload: extracts the Skill object and defers to {@link #isMasteredRecordingSkill(Skill)}.
     */
    public static boolean isMasteredRecordingSkill(ManasSkillInstance inst) {
        // Instances whose skill is not a Tensura Skill are never counted.
        if (inst.getSkill() instanceof Skill s) return isMasteredRecordingSkill(s);
        return false;
    }

    /**
     * Whether this {@link Skill} is of a type that counts as a mastered recording skill
     * (true for RESISTANCE / INTRINSIC / COMMON categories, false for {@code null}).
     */
    public static boolean isMasteredRecordingSkill(Skill skill) {
        if (skill == null) return false;
        // The decision rests on the skill's category alone, not on its mastery.
        return switch (skill.getType()) {
            case RESISTANCE, INTRINSIC, COMMON -> true;
            default -> false;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int curMode) {
        // Presses on the client side or by non-player entities do nothing.
        if (!(entity instanceof ServerPlayer player)) return;

        switch (curMode) {
            case MODE_TRANSFORM -> handleTransform(instance, player);
            case MODE_REPLICA -> ImitatorRuntime.beginReplicaSelection(player);
            default -> { /* record mode acts on hold, not on press */ }
        }
    }

    private void handleTransform(ManasSkillInstance instance, ServerPlayer player) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        // With no capability the active-form check is skipped and selection opens as normal.
        if (cap != null && cap.getActive() != null) {
            // Pressing Transform again while a form is active reverts it.
            ImitatorRuntime.forceRevert(player, false);
            return;
        }
        // With no active form, the transform form selection is started.
        ImitatorRuntime.beginTransformSelection(player);
    }

    private int selectSlotForRecord(Player player) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) return 0;
        for (int i = 0; i < cap.getSlots().size(); i++) {
            if (cap.getSlot(i).isEmpty()) return i;
        }
        return 0; // overwrite slot 0 by default once all are filled
    }

    private void openSlotMenu(ServerPlayer player, ImitatorSlotMenu.Mode mode) {
        ImitationLibraryCapability cap = ImitationLibraryCapability.get(player);
        if (cap == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < cap.getSlots().size(); i++) {
            Optional<ImitationSnapshots.FormSlot> slot = cap.getSlot(i);
            names.add(slot.map(ImitationSnapshots.FormSlot::name).orElse(""));
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ImitatorSlotMenu(id, inv, names, mode),
                Component.translatable(mode == ImitatorSlotMenu.Mode.RECORD
                        ? "troverhaul.skill.imitator.record"
                        : "troverhaul.skill.imitator.transform")
        ), buf -> ImitatorSlotMenu.write(buf, names, mode));
    }

    // ---- Tuning helpers (overridable by subclasses) ----

    protected int maxMastery() {
        // Subclasses can override these helpers to change mastery, learning, record and transform
        // costs without touching the hooks that call them.
        return MAX_MASTERY;
    }

    protected double learnCost() {
        return LEARN_COST;
    }

    protected double recordCost() {
        return RECORD_COST;
    }

    protected double transformCost(LivingEntity entity, ManasSkillInstance instance) {
        return instance.isMastered(entity) ? TRANSFORM_COST_MASTERED : TRANSFORM_COST;
    }
}
