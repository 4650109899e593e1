/*
 * Lets a player keep an ordered plan of up to 16 other skills, each with a mode and a held flag,
 * and fire the whole plan with one key press for an extra magicule surcharge. The plan, five named
 * presets and a queue of pending held-skill releases all live in the Planner instance's own tag.
 * Pressing the key sends an OpenPlannerScreenPacket to the client, and edits come back as a
 * PlannerActionPacket into handlePlannerAction, which sanitizes them before storing. Running the
 * plan passes each entry through the skill toggle or activate events, and server ticks release
 * held entries once their deadline passes. Attribute modifiers are applied each tick while the
 * skill is toggled or slotted.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenPlannerScreenPacket;
import com.github.syrabex.troverhaul.network.PlannerActionPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * All per-player state sits in the instance tag under the TAG_ keys below, so any change to those
 * names or layouts affects data already saved.
 */
public class PlannerSkill extends Skill {
    /**
     * The mode numbers also serve as cooldown slots, so the memorized-plans cooldown is shared by
     * opening the preset screen and by every preset action.
     */
    private static final int MODE_PLANNED_STRATEGY = 0;
    private static final int MODE_MEMORIZED_PLANS = 1;
    /**
     * Every planned press and its later release use this same key number, so the release matches
     * the press it follows.
     */
    private static final int KEY_NUMBER = 0;
    private static final String TAG_PLAN = "Planner.Plan";
    private static final String TAG_PRESETS = "Planner.Presets";
    private static final String TAG_PRESET_NAME = "Name";
    private static final String TAG_PRESET_ENTRIES = "Entries";
    private static final String TAG_SKILL = "Skill";
    private static final String TAG_MODE = "Mode";
    private static final String TAG_HELD = "Held";
    /**
     * A list of compounds, each holding a skill id, a mode and the game time at which the held
     * skill must be released.
     */
    private static final String TAG_RELEASES = "Planner.Releases";
    private static final String TAG_RELEASE_AT = "ReleaseAt";

    /**
     * Used for two different attributes, mastery gain and learning gain, so one id can name a
     * modifier on each without clashing.
     */
    private static final ResourceLocation COGNITIVE_LEARNING = ResourceLocation.fromNamespaceAndPath("troverhaul", "planner_cognitive_learning");
    /**
     * Also passed to ThoughtAccelerationSkill.onToggle, so the chant-speed modifier and that call
     * share one id.
     */
    private static final ResourceLocation PLANNED_CHANT = ResourceLocation.fromNamespaceAndPath("troverhaul", "planner_planned_chant");
    private static final ResourceLocation CAREFUL_PLANNER = ResourceLocation.fromNamespaceAndPath("troverhaul", "planner_careful_planner");

    public PlannerSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/planner.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.planner");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.planner.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 50000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, getModes(instance), reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than 1, including out-of-range values, maps to the planned-strategy id.
        return mode == MODE_MEMORIZED_PLANS ? "memorized_plans" : "planned_strategy";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.planner.mode." + getModeId(instance, curMode));
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling is allowed whenever mastery is not negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking runs only on the server, so the release queue and the attribute modifiers are
        // handled there alone.
        return !entity.level().isClientSide;
    }

    /**
     * Due holds are released first, then the modifiers are reapplied every tick so they follow the
     * current toggle and slot state. While toggled, mastery rises by 1 each time tickCount is a
     * multiple of 100, for example at ticks 100 and 200.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        releaseDueHolds(instance, entity);
        applyPlannerPassives(instance, entity, instance.isToggled());
        applyCarefulPlanner(instance, entity, isInSlot(entity, instance));
        if (instance.isToggled() && entity.tickCount % 100 == 0) {
            TroverhaulSkillMath.addMastery(instance, entity, 1);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyPlannerPassives(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyPlannerPassives(instance, entity, false);
    }

    /**
     * Passing false makes applyAttribute remove each modifier, and the pending holds are released
     * so no planned skill stays held after Planner is gone.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        applyPlannerPassives(instance, entity, false);
        applyCarefulPlanner(instance, entity, false);
        releaseAllHolds(instance, entity);
    }

    /**
     * In memorized-plans mode the key opens the preset screen unless that mode is on cooldown. In
     * strategy mode, shift opens the plan editor and a plain press runs the stored plan.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide) {
            return;
        }
        if (mode == MODE_MEMORIZED_PLANS) {
            if (instance.onCoolDown(MODE_MEMORIZED_PLANS)) {
                player.displayClientMessage(Component.translatable("troverhaul.skill.planner.preset_cooldown").withStyle(ChatFormatting.RED), true);
                return;
            }
            openPlannerScreen(player, instance, OpenPlannerScreenPacket.ScreenMode.PRESETS);
            return;
        }
        if (player.isShiftKeyDown()) {
            openPlannerScreen(player, instance, OpenPlannerScreenPacket.ScreenMode.STRATEGY);
            return;
        }
        executeCurrentPlan(instance, player, mode);
    }

    /**
     * Server entry point for edits from the Planner screen. It checks again that the player owns
     * Planner, can interact with it and has it in a slot, because the packet's values come from
     * the client.
     */
    public static void handlePlannerAction(ServerPlayer player, PlannerActionPacket msg) {
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) return;
        storage.getSkill(SkillRegistry.PLANNER.get()).ifPresent(instance -> {
            if (!(instance.getSkill() instanceof PlannerSkill skill)) return;
            if (!instance.canInteractSkill(player) || !skill.isInSlot(player, instance)) return;
            switch (msg.action()) {
                case SET_PLAN -> {
                    // Entries from the packet are sanitized before storage: anything past 16 is
                    // dropped, ineligible skills are removed and modes are clamped.
                    List<PlanEntry> entries = skill.sanitizeEntries(player, instance, toPlanEntries(msg.entries()));
                    writePlan(instance, entries);
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.plan_saved", entries.size()).withStyle(ChatFormatting.AQUA));
                    instance.markDirty();
                }
                case SAVE_PRESET -> {
                    if (instance.onCoolDown(MODE_MEMORIZED_PLANS)) {
                        player.displayClientMessage(Component.translatable("troverhaul.skill.planner.preset_cooldown").withStyle(ChatFormatting.RED), true);
                        return;
                    }
                    // Out-of-range indexes are clamped into 0..4, so -3 becomes 0 and 9 becomes 4.
                    // The message shows the index as 1-based.
                    int index = clampPreset(msg.presetIndex());
                    // Saving stores the plan already held on the instance, not entries from the
                    // packet, so only the name comes from the message.
                    List<PlanEntry> current = readPlan(instance);
                    writePreset(instance, index, msg.name(), current);
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.preset_saved", index + 1).withStyle(ChatFormatting.AQUA));
                    // A cooldown of 5 is put on the memorized-plans slot after a save, load or
                    // clear, which also blocks reopening the preset screen for that time.
                    instance.setCoolDown(5, MODE_MEMORIZED_PLANS);
                    instance.markDirty();
                }
                case LOAD_PRESET -> {
                    if (instance.onCoolDown(MODE_MEMORIZED_PLANS)) {
                        player.displayClientMessage(Component.translatable("troverhaul.skill.planner.preset_cooldown").withStyle(ChatFormatting.RED), true);
                        return;
                    }
                    int index = clampPreset(msg.presetIndex());
                    // A loaded preset is sanitized again because the skills the player owns may
                    // have changed since it was saved.
                    List<PlanEntry> entries = skill.sanitizeEntries(player, instance, readPresetPlan(instance, index));
                    writePlan(instance, entries);
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.preset_loaded", index + 1).withStyle(ChatFormatting.AQUA));
                    instance.setCoolDown(5, MODE_MEMORIZED_PLANS);
                    instance.markDirty();
                }
                case CLEAR_PRESET -> {
                    if (instance.onCoolDown(MODE_MEMORIZED_PLANS)) {
                        player.displayClientMessage(Component.translatable("troverhaul.skill.planner.preset_cooldown").withStyle(ChatFormatting.RED), true);
                        return;
                    }
                    int index = clampPreset(msg.presetIndex());
                    clearPreset(instance, index);
                    player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.preset_cleared", index + 1).withStyle(ChatFormatting.GRAY));
                    instance.setCoolDown(5, MODE_MEMORIZED_PLANS);
                    instance.markDirty();
                }
            }
        });
    }

    /**
     * Runs the stored plan. Cooldown and mastery are applied only when at least one entry fires.
     * Each entry that fails adds a numbered reason, and the reasons are reported after the
     * summary.
     */
    private void executeCurrentPlan(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (instance.onCoolDown(mode)) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        // The plan is sanitized again at run time, so entries for skills since lost or changed are
        // dropped or clamped before anything fires.
        List<PlanEntry> entries = sanitizeEntries(player, instance, readPlan(instance));
        if (entries.isEmpty()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.plan_empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The surcharge is (multiplier − 1) × normal cost, so an unmastered Planner adds 100% of
        // each skill's cost and a mastered one adds 50%.
        double multiplier = instance.isMastered(player) ? 1.5D : 2.0D;
        int dispatched = 0;
        List<Component> failures = new ArrayList<>();
        // Failure numbers count entries of the sanitized plan from 1, so they can differ from
        // positions in the stored list when entries were dropped.
        int entryIndex = 0;
        for (PlanEntry entry : entries) {
            entryIndex++;
            ManasSkillInstance target = storage.getSkill(entry.skillId()).orElse(null);
            if (target == null) {
                failures.add(planFailure(entryIndex, "skill not owned"));
                continue;
            }
            if (target == instance) {
                failures.add(planFailure(entryIndex, "cannot activate Planner from its own plan"));
                continue;
            }
            // Math.max(1, …) lets a skill that reports zero modes still accept mode 0.
            if (entry.mode() < 0 || entry.mode() >= Math.max(1, target.getModes())) {
                failures.add(planFailure(entryIndex, "saved mode no longer exists"));
                continue;
            }
            PlanDispatch dispatch = dispatchPlannedEntry(instance, storage, player, target, entry, multiplier);
            if (dispatch.dispatched()) {
                dispatched++;
            } else {
                failures.add(planFailure(entryIndex, dispatch.reason()));
            }
        }
        // When nothing fired, no mastery or cooldown is applied, so the player can fix the plan
        // and press again at once.
        if (dispatched <= 0) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.plan_failed").withStyle(ChatFormatting.GRAY));
            reportPlanFailures(player, failures);
            return;
        }
        TroverhaulSkillMath.addMastery(instance, player, 2);
        // The cooldown goes on the slot of the mode that was pressed: 10 once mastered, 20 before.
        instance.setCoolDown(instance.isMastered(player) ? 10 : 20, mode);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.plan_dispatched", dispatched).withStyle(ChatFormatting.GOLD));
        reportPlanFailures(player, failures);
    }

    /**
     * Toggle-only skills are flipped through the toggle event; every other skill goes through a
     * simulated press on the activate event. Each path checks the surcharge before changing
     * anything.
     */
    private PlanDispatch dispatchPlannedEntry(ManasSkillInstance planner, SkillStorage storage, ServerPlayer player, ManasSkillInstance target, PlanEntry entry, double multiplier) {
        if (isToggleOnly(target, player)) {
            // Changeable lets event listeners swap the target instance, so the rest of this path
            // works on changeable.get() rather than on target.
            Changeable<ManasSkillInstance> changeable = Changeable.of(target);
            if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changeable, player).isFalse()) {
                return PlanDispatch.failed("toggle was rejected");
            }
            ManasSkillInstance toggled = changeable.get();
            if (toggled == null || !toggled.canBeToggled(player) || !toggled.canInteractSkill(player)) {
                return PlanDispatch.failed("skill cannot currently be toggled");
            }
            // The surcharge is priced on the instance returned by the event, using the saved mode.
            double surcharge = extraPlannerCost(player, toggled, entry.mode(), multiplier);
            if (TroverhaulSkillHelper.outOfMagicule(player, surcharge)) {
                return PlanDispatch.failed("insufficient MP for Planner surcharge");
            }
            // The toggle is flipped first, and then the hook matching the new state runs, just as
            // it would for a normal toggle.
            toggled.setToggled(!toggled.isToggled());
            if (toggled.isToggled()) {
                toggled.onToggleOn(player);
            } else {
                toggled.onToggleOff(player);
            }
            storage.checkAndMarkDirty(toggled);
            return PlanDispatch.success();
        }

        Changeable<ManasSkillInstance> changeable = Changeable.of(target);
        // The activate event receives the same fixed key number and the saved mode that the later
        // press and release use.
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(changeable, player, KEY_NUMBER, entry.mode()).isFalse()) {
            return PlanDispatch.failed("activation was rejected");
        }
        ManasSkillInstance activated = changeable.get();
        if (activated == null || entry.mode() < 0 || entry.mode() >= activated.getModes()) {
            return PlanDispatch.failed("activation returned an invalid skill or mode");
        }
        if (!activated.canInteractSkill(player)) {
            return PlanDispatch.failed("skill is not currently usable");
        }
        // A mode on cooldown is refused unless the skill reports it may ignore its cooldown for
        // this player.
        if (activated.onCoolDown(entry.mode()) && !activated.canIgnoreCoolDown(player, entry.mode())) {
            return PlanDispatch.failed("mode is on cooldown");
        }
        double surcharge = extraPlannerCost(player, activated, entry.mode(), multiplier);
        if (TroverhaulSkillHelper.outOfMagicule(player, surcharge)) {
            return PlanDispatch.failed("insufficient MP for Planner surcharge");
        }
        // These steps replay a key press: onPressed, the held attribute modifiers, and
        // registration as a ticking skill. Then the skill is either queued for a later release or
        // released at once.
        activated.onPressed(player, KEY_NUMBER, entry.mode());
        activated.addHeldAttributeModifiers(player, entry.mode());
        TickingSkill.addTickingSkill(player, activated.getSkill(), entry.mode(), KEY_NUMBER);
        storage.checkAndMarkDirty(activated);
        if (entry.held()) {
            // The queued entry uses the activated instance's id, since the event may have replaced
            // the skill that was planned.
            scheduleRelease(planner, player, activated, new PlanEntry(activated.getSkillId(), entry.mode(), true));
        } else {
            // Entries that are not held are released straight away, so the skill sees its press
            // and release in the same call.
            storage.handleSkillRelease(activated, KEY_NUMBER, entry.mode(), false);
        }
        return PlanDispatch.success();
    }

    private static Component planFailure(int entryIndex, String reason) {
        return Component.translatable("troverhaul.skill.planner.entry_failed", entryIndex, reason)
                .withStyle(ChatFormatting.GRAY);
    }

    private static void reportPlanFailures(ServerPlayer player, List<Component> failures) {
        if (failures.isEmpty()) {
            return;
        }
        int limit = Math.min(failures.size(), 4);
        for (int i = 0; i < limit; i++) {
            player.sendSystemMessage(failures.get(i));
        }
        if (failures.size() > limit) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.planner.more_failures", failures.size() - limit)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Result of one dispatch. A success carries an empty reason, and a failure carries the text
     * shown to the player.
     */
    private record PlanDispatch(boolean dispatched, String reason) {
        static PlanDispatch success() {
            return new PlanDispatch(true, "");
        }

        static PlanDispatch failed(String reason) {
            return new PlanDispatch(false, reason);
        }
    }

    /**
     * Worked example: a normal cost of 200 with multiplier 2.0 adds 200, and with 1.5 adds 100.
     * Negative costs count as 0, and skills that are not TensuraSkill cost nothing extra.
     */
    private static double extraPlannerCost(LivingEntity entity, ManasSkillInstance target, int mode, double multiplier) {
        if (target.getSkill() instanceof TensuraSkill skill) {
            double normal = Math.max(0.0D, skill.getMagiculeCost(entity, target, mode));
            return normal * Math.max(0.0D, multiplier - 1.0D);
        }
        return 0.0D;
    }

    /**
     * Sends one packet with every selectable skill mode, the current plan and all five presets,
     * and the client screen opens on the given mode.
     */
    private void openPlannerScreen(ServerPlayer player, ManasSkillInstance instance, OpenPlannerScreenPacket.ScreenMode mode) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        List<OpenPlannerScreenPacket.PlannerOption> options = plannerOptions(player, instance, storage);
        List<OpenPlannerScreenPacket.PlanEntry> plan = displayEntries(player, instance, storage, readPlan(instance));
        List<OpenPlannerScreenPacket.Preset> presets = displayPresets(player, instance, storage);
        ModNetwork.sendTo(new OpenPlannerScreenPacket(mode, options, plan, presets), player);
    }

    /**
     * Adds one option per mode of each eligible learned skill. Options are sorted by skill name,
     * ignoring case, and then by mode number.
     */
    private List<OpenPlannerScreenPacket.PlannerOption> plannerOptions(ServerPlayer player, ManasSkillInstance planner, SkillStorage storage) {
        List<OpenPlannerScreenPacket.PlannerOption> options = new ArrayList<>();
        for (ManasSkillInstance candidate : storage.getLearnedSkills()) {
            if (!eligibleForPlan(player, planner, candidate)) {
                continue;
            }
            int modes = Math.max(1, candidate.getModes());
            for (int mode = 0; mode < modes; mode++) {
                options.add(new OpenPlannerScreenPacket.PlannerOption(
                        candidate.getSkillId().toString(),
                        mode,
                        candidate.getSkill().getName().getString(),
                        modeName(candidate, mode),
                        isLikelyHeldMode(candidate, mode)
                ));
            }
        }
        options.sort(Comparator.comparing(OpenPlannerScreenPacket.PlannerOption::skillName, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(OpenPlannerScreenPacket.PlannerOption::mode));
        return options;
    }

    /**
     * Produces only entries that survive sanitizing and are still owned, with readable skill and
     * mode names for the screen.
     */
    private List<OpenPlannerScreenPacket.PlanEntry> displayEntries(ServerPlayer player, ManasSkillInstance planner,
                                                                   SkillStorage storage, List<PlanEntry> entries) {
        List<OpenPlannerScreenPacket.PlanEntry> display = new ArrayList<>();
        for (PlanEntry entry : sanitizeEntries(player, planner, entries)) {
            ManasSkillInstance target = storage.getSkill(entry.skillId()).orElse(null);
            if (target == null) {
                continue;
            }
            display.add(new OpenPlannerScreenPacket.PlanEntry(entry.skillId().toString(), entry.mode(),
                    target.getSkill().getName().getString(), modeName(target, entry.mode()), entry.held()));
        }
        return display;
    }

    /**
     * Always yields exactly five presets, indexes 0..4. A preset is flagged empty when none of its
     * entries remain valid.
     */
    private List<OpenPlannerScreenPacket.Preset> displayPresets(ServerPlayer player, ManasSkillInstance planner, SkillStorage storage) {
        List<OpenPlannerScreenPacket.Preset> presets = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String name = presetName(planner, i);
            List<OpenPlannerScreenPacket.PlanEntry> entries = displayEntries(player, planner, storage, readPresetPlan(planner, i));
            presets.add(new OpenPlannerScreenPacket.Preset(i, name, entries.isEmpty(), entries));
        }
        return presets;
    }

    /**
     * Keeps at most 16 entries, skips null ids and ineligible skills, and clamps each mode into
     * range rather than dropping the entry. A saved mode of 5 on a three-mode skill becomes 2, and
     * -1 becomes 0. Returns an empty list when the entity has no skill storage.
     */
    private List<PlanEntry> sanitizeEntries(LivingEntity entity, ManasSkillInstance planner, List<PlanEntry> entries) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null) {
            return List.of();
        }
        List<PlanEntry> sanitized = new ArrayList<>();
        for (PlanEntry entry : entries) {
            if (sanitized.size() >= 16) {
                break;
            }
            if (entry.skillId() == null) {
                continue;
            }
            ManasSkillInstance target = storage.getSkill(entry.skillId()).orElse(null);
            if (!eligibleForPlan(entity, planner, target)) {
                continue;
            }
            int modes = Math.max(1, target.getModes());
            int selectedMode = Math.max(0, Math.min(entry.mode(), modes - 1));
            sanitized.add(new PlanEntry(entry.skillId(), selectedMode, entry.held()));
        }
        return sanitized;
    }

    /**
     * Planner itself, temporary skills and skills with negative mastery are never eligible.
     * Battlewill and Magic are always accepted, COMMON and EXTRA skills are accepted, and UNIQUE
     * skills are accepted only once Planner is mastered. For other skill classes, tags decide
     * under the same rules.
     */
    private boolean eligibleForPlan(LivingEntity entity, ManasSkillInstance planner, ManasSkillInstance candidate) {
        if (candidate == null || candidate == planner || candidate.getSkill() == null) {
            return false;
        }
        if (candidate.getSkill() == SkillRegistry.PLANNER.get()) {
            return false;
        }
        if (candidate.isTemporarySkill() || candidate.getMastery() < 0.0D) {
            return false;
        }
        if (candidate.getSkill() instanceof Battlewill || candidate.getSkill() instanceof Magic) {
            return true;
        }
        if (candidate.getSkill() instanceof Skill skillDef) {
            Skill.SkillType type = skillDef.getType();
            return type == Skill.SkillType.COMMON
                    || type == Skill.SkillType.EXTRA
                    || (type == Skill.SkillType.UNIQUE && planner.isMastered(entity));
        }
        return candidate.is(TensuraSkillTags.COMMON_SKILLS)
                || candidate.is(TensuraSkillTags.EXTRA_SKILLS)
                || candidate.is(TensuraSkillTags.MAGIC)
                || candidate.is(TensuraSkillTags.BATTLEWILL)
                || (planner.isMastered(entity) && candidate.is(TensuraSkillTags.UNIQUE_SKILLS));
    }

    /**
     * Tensura skills supply their own mode names. Others fall back to a translated label with a
     * 1-based number, so mode 0 shows as 1.
     */
    private static String modeName(ManasSkillInstance instance, int mode) {
        if (instance.getSkill() instanceof TensuraSkill skill) {
            return skill.getModeName(instance, mode).getString();
        }
        return Component.translatable("troverhaul.skill.planner.mode_number", mode + 1).getString();
    }

    /**
     * Only single-mode skills are hinted as held. getMethod finds the public onHeld, including
     * inherited ones, and any declaring class other than ManasSkill counts as an override,
     * including a shared parent class.
     */
    private static boolean isLikelyHeldMode(ManasSkillInstance instance, int mode) {
        if (mode < 0 || mode >= instance.getModes() || instance.getModes() != 1) {
            return false;
        }
        try {
            return instance.getSkill().getClass().getMethod("onHeld", ManasSkillInstance.class, LivingEntity.class, int.class, int.class)
                    .getDeclaringClass() != ManasSkill.class;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    // A skill counts as toggle-only when it can be toggled but overrides none of the press/hold/release hooks.
    private static boolean isToggleOnly(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.canBeToggled(entity)) {
            return false;
        }
        Class<?> skillClass = instance.getSkill().getClass();
        // onRelease is looked up with an extra int parameter, so that signature must match
        // ManasSkill's exactly or the check reports no override.
        return !overrides(skillClass, "onPressed", ManasSkillInstance.class, LivingEntity.class, int.class, int.class)
                && !overrides(skillClass, "onHeld", ManasSkillInstance.class, LivingEntity.class, int.class, int.class)
                && !overrides(skillClass, "onRelease", ManasSkillInstance.class, LivingEntity.class, int.class, int.class, int.class);
    }

    /**
     * getMethod sees only public methods, so a method that cannot be found counts as not
     * overridden.
     */
    private static boolean overrides(Class<?> skillClass, String name, Class<?>... parameters) {
        try {
            return skillClass.getMethod(name, parameters).getDeclaringClass() != ManasSkill.class;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * With active false, every amount is 0, which removes the modifiers. Because the method runs
     * each tick, addOrUpdate keeps one modifier per id instead of stacking them.
     */
    private void applyPlannerPassives(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        ThoughtAccelerationSkill.onToggle(instance, entity, PLANNED_CHANT, active);
        applyAttribute(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, COGNITIVE_LEARNING, active ? 5.0D : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, COGNITIVE_LEARNING, active ? 5.0D : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        applyAttribute(entity, TensuraAttributes.CHANT_SPEED, PLANNED_CHANT, active ? 1000.0D : 0.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * The dodge bonus is 10 once mastered and 5 before. Since it is recomputed every tick,
     * mastering Planner raises it on the next tick.
     */
    private static void applyCarefulPlanner(ManasSkillInstance instance, LivingEntity entity, boolean active) {
        double amount = instance.isMastered(entity) ? 10.0D : 5.0D;
        applyAttribute(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, CAREFUL_PLANNER, active ? amount : 0.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * An amount of exactly 0 means remove, so a real bonus of zero cannot be stored. Modifiers are
     * transient, so the entity does not save them and ticking has to reapply them.
     */
    private static void applyAttribute(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        if (amount == 0.0D) {
            instance.removeModifier(id);
        } else {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    // Held entries are released later by releaseDueHolds, after at most 40 ticks.
    private void scheduleRelease(ManasSkillInstance planner, ServerPlayer player, ManasSkillInstance target, PlanEntry entry) {
        CompoundTag tag = planner.getOrCreateTag();
        ListTag releases = tag.getList(TAG_RELEASES, Tag.TAG_COMPOUND);
        CompoundTag release = new CompoundTag();
        release.putString(TAG_SKILL, entry.skillId().toString());
        release.putInt(TAG_MODE, entry.mode());
        int maxHeld = target.getMaxHeldTime(player);
        // Worked example: a max held time of 25 holds for 25 ticks, 100 is capped at 40, and 0 or
        // less falls back to 40.
        int holdTicks = maxHeld > 0 ? Math.min(40, maxHeld) : 40;
        release.putLong(TAG_RELEASE_AT, player.level().getGameTime() + holdTicks);
        releases.add(release);
        // The list is put back into the tag because getList returns a fresh list when the key is
        // missing, and adding to that alone would not be stored.
        tag.put(TAG_RELEASES, releases);
        planner.markDirty();
    }

    /**
     * Rebuilds the queue on each call. Entries whose release time has come are released and
     * dropped, and the rest are carried into the new list. The tag key is removed once nothing
     * remains.
     */
    private void releaseDueHolds(ManasSkillInstance planner, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag tag = planner.getOrCreateTag();
        if (!tag.contains(TAG_RELEASES, Tag.TAG_LIST)) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        long now = player.level().getGameTime();
        ListTag releases = tag.getList(TAG_RELEASES, Tag.TAG_COMPOUND);
        ListTag remaining = new ListTag();
        for (int i = 0; i < releases.size(); i++) {
            CompoundTag release = releases.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(release.getString(TAG_SKILL));
            int mode = release.getInt(TAG_MODE);
            // A release time equal to now counts as due, so a hold scheduled for 40 ticks is
            // released on the 40th tick.
            if (id == null || release.getLong(TAG_RELEASE_AT) > now) {
                remaining.add(release);
                continue;
            }
            storage.getSkill(id).ifPresent(target -> storage.handleSkillRelease(target, KEY_NUMBER, mode, false));
        }
        if (remaining.isEmpty()) {
            tag.remove(TAG_RELEASES);
        } else {
            tag.put(TAG_RELEASES, remaining);
        }
        // The instance is marked dirty on every call that finds a queue, even when nothing was
        // released.
        planner.markDirty();
    }

    /**
     * Releases every queued hold whatever its deadline and then clears the queue. Entries with
     * unparsable ids are skipped.
     */
    private void releaseAllHolds(ManasSkillInstance planner, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage == null) {
            return;
        }
        ListTag releases = planner.getOrCreateTag().getList(TAG_RELEASES, Tag.TAG_COMPOUND);
        for (int i = 0; i < releases.size(); i++) {
            CompoundTag release = releases.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(release.getString(TAG_SKILL));
            if (id == null) {
                continue;
            }
            int mode = release.getInt(TAG_MODE);
            storage.getSkill(id).ifPresent(target -> storage.handleSkillRelease(target, KEY_NUMBER, mode, false));
        }
        planner.getOrCreateTag().remove(TAG_RELEASES);
        planner.markDirty();
    }

    /**
     * A missing plan key reads as an empty list, because getList returns an empty list when the
     * key is absent.
     */
    private static List<PlanEntry> readPlan(ManasSkillInstance instance) {
        return readEntries(instance.getOrCreateTag().getList(TAG_PLAN, Tag.TAG_COMPOUND));
    }

    private static void writePlan(ManasSkillInstance instance, List<PlanEntry> entries) {
        instance.getOrCreateTag().put(TAG_PLAN, writeEntries(entries));
    }

    /**
     * Presets are stored in one compound keyed by the index as a string, "0" to "4". A missing
     * preset reads as empty.
     */
    private static List<PlanEntry> readPresetPlan(ManasSkillInstance instance, int index) {
        CompoundTag presets = instance.getOrCreateTag().getCompound(TAG_PRESETS);
        CompoundTag preset = presets.getCompound(String.valueOf(clampPreset(index)));
        return readEntries(preset.getList(TAG_PRESET_ENTRIES, Tag.TAG_COMPOUND));
    }

    private static String presetName(ManasSkillInstance instance, int index) {
        CompoundTag presets = instance.getOrCreateTag().getCompound(TAG_PRESETS);
        CompoundTag preset = presets.getCompound(String.valueOf(clampPreset(index)));
        String name = preset.getString(TAG_PRESET_NAME);
        // A blank stored name is shown as the translated default with a 1-based number.
        return name.isBlank() ? Component.translatable("troverhaul.skill.planner.preset_default", index + 1).getString() : name;
    }

    /**
     * Replaces the preset at that index completely with a new name and entry list. Entries here
     * are written as given, without sanitizing.
     */
    private static void writePreset(ManasSkillInstance instance, int index, String name, List<PlanEntry> entries) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag presets = tag.getCompound(TAG_PRESETS);
        CompoundTag preset = new CompoundTag();
        preset.putString(TAG_PRESET_NAME, sanitizeName(name, index));
        preset.put(TAG_PRESET_ENTRIES, writeEntries(entries));
        presets.put(String.valueOf(clampPreset(index)), preset);
        tag.put(TAG_PRESETS, presets);
    }

    /**
     * Removes only that index's key, so the other presets keep their data.
     */
    private static void clearPreset(ManasSkillInstance instance, int index) {
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag presets = tag.getCompound(TAG_PRESETS);
        presets.remove(String.valueOf(clampPreset(index)));
        tag.put(TAG_PRESETS, presets);
    }

    /**
     * Reads at most 16 entries. Unparsable ids are skipped, a negative mode becomes 0, and a
     * missing held flag reads as false.
     */
    private static List<PlanEntry> readEntries(ListTag list) {
        List<PlanEntry> entries = new ArrayList<>();
        for (int i = 0; i < list.size() && entries.size() < 16; i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString(TAG_SKILL));
            if (id != null) {
                entries.add(new PlanEntry(id, Math.max(0, entry.getInt(TAG_MODE)), entry.getBoolean(TAG_HELD)));
            }
        }
        return entries;
    }

    /**
     * Writing stops at 16 entries or at the first null id. Later entries are not written even if
     * they are valid.
     */
    private static ListTag writeEntries(List<PlanEntry> entries) {
        ListTag list = new ListTag();
        for (PlanEntry entry : entries) {
            if (list.size() >= 16 || entry.skillId() == null) {
                break;
            }
            CompoundTag tag = new CompoundTag();
            tag.putString(TAG_SKILL, entry.skillId().toString());
            tag.putInt(TAG_MODE, Math.max(0, entry.mode()));
            tag.putBoolean(TAG_HELD, entry.held());
            list.add(tag);
        }
        return list;
    }

    /**
     * Drops ids that do not parse, but keeps modes as sent. Clamping happens later in
     * sanitizeEntries.
     */
    private static List<PlanEntry> toPlanEntries(List<PlannerActionPacket.PlanEntry> entries) {
        List<PlanEntry> converted = new ArrayList<>();
        for (PlannerActionPacket.PlanEntry entry : entries) {
            ResourceLocation id = ResourceLocation.tryParse(entry.skillId());
            if (id != null) {
                converted.add(new PlanEntry(id, entry.mode(), entry.held()));
            }
        }
        return converted;
    }

    /**
     * Clamps into 0..4, so -1 becomes 0 and 7 becomes 4.
     */
    private static int clampPreset(int index) {
        return Math.max(0, Math.min(4, index));
    }

    /**
     * A null or blank name gets the translated default. Line breaks become spaces, and anything
     * over 40 characters is cut, so a 50-character name keeps its first 40.
     */
    private static String sanitizeName(String name, int index) {
        String value = name == null ? "" : name.trim();
        if (value.isBlank()) {
            value = Component.translatable("troverhaul.skill.planner.preset_default", index + 1).getString();
        }
        value = value.replace('\n', ' ').replace('\r', ' ');
        return value.length() <= 40 ? value : value.substring(0, 40);
    }

    /**
     * One plan step: the skill to use, the mode to press, and whether to keep it held until the
     * queued release.
     */
    private record PlanEntry(ResourceLocation skillId, int mode, boolean held) {
    }
}
