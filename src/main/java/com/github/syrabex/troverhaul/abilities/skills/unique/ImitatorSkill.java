/*
 * Implements a five-mode unique skill that forwards recording, transforming and replica creation
 * to the Imitation Core imitator controller, adds a revert action, and uses the skill's toggle
 * state as the Perfect Form (mirror sync) switch. Key presses run only for server players and pass
 * through onPressed, which routes each mode and turns any RuntimeException into a logged error and
 * a red chat message. Core modes follow a fixed order: sync mirror state, set the controller mode,
 * optionally open a form-selection menu, preflight, spend magicules, execute, then grant mastery
 * and set the cooldown. The immutable DEFINITION built once at class load holds all costs and
 * policies, and both preflight and execute receive it.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorActionResult;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorMenuRequest;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorMirrorSyncPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorProgressionPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorReplicaPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillController;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillCopyPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillCost;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillDefinition;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillMode;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillUseResult;
import com.github.syrabex.imitationcoreapi.api.service.ImitationCoreServices;
import com.github.syrabex.imitationcoreapi.api.service.SessionTransitionResult;
import com.github.syrabex.imitationcoreapi.api.tensura.TensuraCopyPolicy;
import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ImitatorSkill extends Skill {
    private static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("troverhaul", "imitator");
    /**
     * Mode indices must stay contiguous from 0 to MODE_COUNT - 1, because nextMode cycles over
     * that range and every switch maps unknown values to record.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_TRANSFORM = 1;
    private static final int MODE_REPLICA = 2;
    private static final int MODE_REVERT = 3;
    private static final int MODE_PERFECT_FORM = 4;
    private static final int MODE_COUNT = 5;
    /**
     * This must be declared after SKILL_ID, because static fields initialize in textual order and
     * definition() reads SKILL_ID for the builder and the denied-skills set.
     */
    private static final ImitatorSkillDefinition DEFINITION = definition();

    public ImitatorSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/imitator.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.imitator");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.imitator.description");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 150_000.0;
    }

    public int getMaxMastery() {
        return 2000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return TroverhaulSkillMath.cycleMode(mode, MODE_COUNT, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_TRANSFORM -> "transform";
            case MODE_REPLICA -> "replica";
            case MODE_REVERT -> "revert";
            case MODE_PERFECT_FORM -> "perfect_form";
            default -> "record";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return switch (curMode) {
            case MODE_TRANSFORM -> Component.translatable("troverhaul.skill.imitator.mode.transform");
            case MODE_REPLICA -> Component.translatable("troverhaul.skill.imitator.mode.replica");
            case MODE_REVERT -> Component.translatable("troverhaul.skill.imitator.mode.revert");
            case MODE_PERFECT_FORM -> Component.translatable("troverhaul.skill.imitator.mode.perfect_form");
            default -> Component.translatable("troverhaul.skill.imitator.mode.record");
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only record, transform and replica have a core mode, so revert and perfect form cost 0.
        // For example, mode 1 gives the TRANSFORM cost of 2500 magicules.
        return coreMode(mode).map(coreMode -> DEFINITION.cost(coreMode).resourceCost()).orElse(0L);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the toggle on or off routes through setPerfectForm, so the mirror sync flag and
        // the toggle state stay in step.
        if (entity instanceof ServerPlayer player) setPerfectForm(instance, player, true, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) setPerfectForm(instance, player, false, true);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        try {
            // On transform, an active transformation takes the press for its copied-form ability,
            // and the normal transform runs only when that call returns false.
            if (mode == MODE_TRANSFORM && activateCopiedFormAbility(instance, player, mode)) return;
            switch (mode) {
                case MODE_TRANSFORM -> useCoreMode(instance, player, mode, ImitatorSkillMode.TRANSFORM);
                case MODE_REPLICA -> useCoreMode(instance, player, mode, ImitatorSkillMode.REPLICA);
                case MODE_REVERT -> revert(instance, player, mode);
                case MODE_PERFECT_FORM -> perfectForm(instance, player, mode);
                default -> useCoreMode(instance, player, mode, ImitatorSkillMode.RECORD);
            }
        } catch (RuntimeException exception) {
            Troverhaul.LOGGER.error("Imitator action failed for {}", player.getGameProfile().getName(), exception);
            send(player, exceptionMessage(exception), ChatFormatting.RED);
        }
    }

    // Returns false only when no transformation is active, so the normal transform runs instead.
    private boolean activateCopiedFormAbility(ManasSkillInstance instance, ServerPlayer player, int mode) {
        ImitatorActionResult result = ImitationCoreServices.imitatorSkills(player).activateFormAbility(player);
        // Any other rejection still uses up the press: it shows a gray message and sets no
        // cooldown. The check depends on the controller's exact message text.
        if (!result.accepted() && result.message().equals("There is no active Imitator transformation")) return false;
        send(player, result.message(), result.accepted() ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        if (result.accepted()) instance.setCoolDown(1, mode);
        return true;
    }

    private void useCoreMode(ManasSkillInstance instance, ServerPlayer player, int skillMode, ImitatorSkillMode coreMode) {
        useCoreMode(instance, player, skillMode, coreMode, true);
    }

    private void useCoreMode(ManasSkillInstance instance, ServerPlayer player, int skillMode, ImitatorSkillMode coreMode, boolean allowSelectionMenu) {
        ImitatorSkillController controller = ImitationCoreServices.imitatorSkills(player);
        // Mirror sync is re-applied from the toggle on every use, so the controller matches the
        // skill even if its own state drifted.
        controller.setMirrorSyncEnabled(player, instance.isToggled());
        controller.setMode(player, coreMode);
        // Sneaking with transform or replica opens the picker instead of acting at once. The
        // chosen form then resumes the action through resumeSelectedMode.
        if (allowSelectionMenu
                && (coreMode == ImitatorSkillMode.TRANSFORM || coreMode == ImitatorSkillMode.REPLICA)
                && player.isShiftKeyDown()) {
            openSelectionMenu(controller, player, skillMode, coreMode);
            send(player, "Select a recorded form.", ChatFormatting.AQUA);
            return;
        }
        // The target search may find nothing. It then becomes an empty Optional, and preflight
        // decides whether the mode needs a target.
        Optional<Entity> target = Optional.ofNullable(TroverhaulUniqueSkillSupport.target(player, 48.0, true)).map(Entity.class::cast);
        // Fractional mastery is rounded and negatives are clamped, so 1199.6 becomes 1200, which
        // meets replica's 1200 requirement.
        long mastery = Math.max(0L, Math.round(instance.getMastery()));
        ImitatorSkillUseResult preflight = controller.preflight(player, target, mastery, DEFINITION);
        if (!preflight.accepted()) {
            // The selection picker is reused only while menus are allowed. A resumed call falls
            // through to the generic menu request, which avoids reopening the same picker in a
            // loop.
            if (allowSelectionMenu && preflight.menuRequest() == ImitatorMenuRequest.SELECT_TRANSFORM_FORM) {
                openSelectionMenu(controller, player, skillMode, coreMode);
            } else {
                controller.openMenu(player, preflight.menuRequest());
            }
            send(player, preflight.message(), ChatFormatting.RED);
            return;
        }
        // Magicules are spent only after a passing preflight, so a rejected attempt costs nothing.
        // The amount comes from the preflight's cost, not from getMagiculeCost.
        if (TroverhaulUniqueSkillSupport.spend(player, preflight.cost().resourceCost())) return;
        ImitatorSkillUseResult result = controller.execute(player, target, mastery, DEFINITION);
        send(player, result.message(), result.accepted() ? ChatFormatting.AQUA : ChatFormatting.RED);
        if (result.accepted()) {
            // A successful use always grants at least 1 mastery, even when the core reports a
            // reward of 0.
            TroverhaulUniqueSkillSupport.mastery(instance, player, Math.max(1, result.masteryReward()));
            instance.setCoolDown(skillCooldown(result.cost()), skillMode);
        }
    }

    private void openSelectionMenu(ImitatorSkillController controller, ServerPlayer player, int skillMode, ImitatorSkillMode coreMode) {
        controller.openMenu(
                player,
                ImitatorMenuRequest.SELECT_TRANSFORM_FORM,
                (selectedPlayer, selectedSlot) -> resumeSelectedMode(selectedPlayer, skillMode, coreMode)
        );
    }

    private void resumeSelectedMode(ServerPlayer player, int skillMode, ImitatorSkillMode coreMode) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage == null ? null : storage.getSkill(this).orElse(null);
        // The menu may close after the skill was unequipped or removed, so equipment is checked
        // again before acting.
        if (instance == null || !isInSlot(player, instance)) {
            throw new IllegalStateException("Imitator must still be equipped when a form is selected");
        }
        if (instance.onCoolDown(skillMode) && !instance.canIgnoreCoolDown(player, skillMode)) {
            throw new IllegalStateException("Imitator is still on cooldown");
        }
        // Passing false disables menus, so a resumed selection always goes straight to preflight
        // and execute.
        useCoreMode(instance, player, skillMode, coreMode, false);
    }

    private void revert(ManasSkillInstance instance, ServerPlayer player, int mode) {
        SessionTransitionResult result = ImitationCoreServices.imitatorSkills(player).revert(player);
        if (result.accepted()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.imitator.reverted").withStyle(ChatFormatting.AQUA));
            // A successful revert sets only a 1-second cooldown. A rejection shows its message in
            // gray and applies no cooldown.
            instance.setCoolDown(1, mode);
        } else {
            send(player, result.message(), ChatFormatting.GRAY);
        }
    }

    private void perfectForm(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // This flips the current toggle and sets a 1-second cooldown only when the controller
        // accepted the change.
        if (setPerfectForm(instance, player, !instance.isToggled(), true)) instance.setCoolDown(1, mode);
    }

    private static boolean setPerfectForm(ManasSkillInstance instance, ServerPlayer player, boolean enabled, boolean message) {
        try {
            ImitationCoreServices.imitatorSkills(player).setMirrorSyncEnabled(player, enabled);
        } catch (RuntimeException exception) {
            Troverhaul.LOGGER.error("Perfect Form toggle failed for {}", player.getGameProfile().getName(), exception);
            if (message) send(player, exceptionMessage(exception), ChatFormatting.RED);
            return false;
        }
        // If the controller call fails, we have already returned, so the toggle never claims a
        // state the controller rejected. The toggle is written only when it differs from the
        // requested state.
        if (instance.isToggled() != enabled) instance.setToggled(enabled);
        if (message) {
            player.sendSystemMessage(Component.translatable(
                            "troverhaul.skill.imitator.perfect_form",
                        Component.translatable(enabled ? "troverhaul.common.on" : "troverhaul.common.off")
                )
                .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    private static Optional<ImitatorSkillMode> coreMode(int mode) {
        return switch (mode) {
            case MODE_RECORD -> Optional.of(ImitatorSkillMode.RECORD);
            case MODE_TRANSFORM -> Optional.of(ImitatorSkillMode.TRANSFORM);
            case MODE_REPLICA -> Optional.of(ImitatorSkillMode.REPLICA);
            default -> Optional.empty();
        };
    }

    private static ImitatorSkillDefinition definition() {
        return ImitatorSkillDefinition.builder(SKILL_ID, "Imitator", "Records forms and imitates selected forms through Imitation Core.")
                .learningCost(longCost(150_000.0))
                .mastery(0L, 2000L)
                .modeCost(ImitatorSkillMode.RECORD, cost(1_500.0, 5, 0))
                .modeCost(ImitatorSkillMode.TRANSFORM, cost(2_500.0, 15, 0))
                .modeCost(ImitatorSkillMode.REPLICA, cost(5_000.0, 30, 1_200))
                .progressionPolicy(ImitatorProgressionPolicy.DEFAULT)
                .perfectFormPolicy(mirrorSyncPolicy())
                .copiedSkillPolicy(skillCopyPolicy())
                .transformDurationMinutes(0)
                .forceAutoJump(false)
                .replicaPolicy(replicaPolicy())
                .build();
    }

    private static ImitatorMirrorSyncPolicy mirrorSyncPolicy() {
        return new ImitatorMirrorSyncPolicy(
                new TensuraCopyPolicy(1.0, 0.85, true)
        );
    }

    private static ImitatorReplicaPolicy replicaPolicy() {
        return new ImitatorReplicaPolicy(
                skillSecondsToGameTicks(180),
                3.0,
                96.0,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                "Replica: "
        );
    }

    private static ImitatorSkillCopyPolicy skillCopyPolicy() {
        return ImitatorSkillCopyPolicy.builder()
                .maximumCopiedSkills(64)
                .minimumSourceMastery(0.0)
                .masteryMultiplier(1.0)
                .temporaryRemoveTime(900)
                .deniedSkills(Set.of(SKILL_ID))
                .allowUnclassifiedSkills(false)
                .allowUniqueSkills(true)
                .allowUltimateSkills(true)
                .build();
    }

    private static ImitatorSkillCost cost(double resourceCost, int cooldownSeconds, int requiredMastery) {
        return new ImitatorSkillCost(
                longCost(resourceCost),
                skillSecondsToGameTicks(cooldownSeconds),
                Math.max(0, requiredMastery)
        );
    }

    /**
     * Converts ticks to seconds for the skill cooldown and falls back to 5 seconds when the cost
     * has no cooldown. For example, 300 ticks gives 15, 0 ticks gives 5, and 21 ticks rounds up to
     * 2.
     */
    private static int skillCooldown(ImitatorSkillCost cost) {
        int seconds = gameTicksToSkillSeconds(cost.cooldownTicks());
        return seconds > 0 ? seconds : 5;
    }

    private static int skillSecondsToGameTicks(int seconds) {
        // Negative seconds clamp to 0 before scaling by 20 ticks per second, so 15 becomes 300.
        return Math.max(0, seconds) * 20;
    }

    private static int gameTicksToSkillSeconds(int ticks) {
        // Rounds up so that any positive tick count gives at least 1 second: 1 tick becomes 1 and
        // 40 ticks become 2.
        return ticks <= 0 ? 0 : Math.max(1, (ticks + 19) / 20);
    }

    private static long longCost(double value) {
        // NaN, infinite, zero and negative inputs all become 0. Other values round to the nearest
        // whole number, so 1500.4 becomes 1500.
        return Double.isFinite(value) && value > 0.0 ? Math.round(value) : 0L;
    }

    private static void send(ServerPlayer player, String message, ChatFormatting style) {
        // Blank messages are dropped, so an empty result message from the controller produces no
        // chat line.
        if (!message.isBlank()) player.sendSystemMessage(Component.literal(message).withStyle(style));
    }

    private static String exceptionMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // When an exception has no usable message, its simple class name is shown instead, such as
        // "IllegalStateException".
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
