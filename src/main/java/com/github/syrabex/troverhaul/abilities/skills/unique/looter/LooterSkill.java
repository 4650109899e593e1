/*
 * Implements the Looter unique skill: its three modes, their magicule costs, and a server-side key
 * handler that routes each press by mode and Shift state. onPressed clamps the stored slot
 * selection, then hands off to slot cycling, summoning, backup swapping or the manager screen.
 * Summoning and swapping leave the world work to LooterSummonHelper and LooterSwapHelper, and
 * award mastery and cooldown only when those helpers report success. Per-player state lives in
 * LooterCapability and is written back with syncPersistent after changes. A listener registered in
 * the constructor ends any swap and discards summons when this skill is removed.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique.looter;

import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenLooterScreenPacket;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 捕食者（Looter）唯一技能。
 *
 * <h3>三个模式</h3>
 * <ul>
 *   <li><b>Summon（默认）</b>：召唤选中库位中的幽怪；Shift 切换库位</li>
 *   <li><b>Swap</b>：与备份交换；Shift 绑定备份</li>
 *   <li><b>Manager</b>：打开管理界面；Shift 切换库位</li>
 * </ul>
 */
public class LooterSkill extends Skill {

    /** 模式数量 */
    private static final int NUM_MODES = 3;
    /** Summon 模式 */
    private static final int MODE_SUMMON = 0;
    /** Swap 模式 */
    public static final int MODE_SWAP = 1;
    /** Manager 模式 */
    private static final int MODE_CYCLE_SLOT = 2;

    /** Summon 模式法力消耗系数：按选中幽怪 EP 计算的比例。 */
    private static final double SUMMON_EP_COST_RATIO = 0.02D;

    /** Summon 模式中按 EP 计算部分的消耗上限。 */
    private static final double SUMMON_EP_COST_CAP = 25_000D;

    /**
     * 构造：注册 REMOVE_SKILL 监听，用于卸下技能时结束交换并回收召唤物。
     */
    public LooterSkill() {
        super(SkillType.UNIQUE);
        // The REMOVE_SKILL event fires for the removal of any skill, so onSkillRemoved checks
        // skill identity before acting.
        SkillEvents.REMOVE_SKILL.register(this::onSkillRemoved);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul",
                "textures/skill/unique/looter.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 60_000D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    // ================= 模式系统 =================

    @Override
    public int getModes(ManasSkillInstance instance) {
        return NUM_MODES;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // Any mode outside 0 to 2 falls back to the Summon label, whereas getModeId hands unknown
        // modes to the parent class.
        return switch (curMode) {
            case MODE_SUMMON -> Component.translatable("troverhaul.skill.looter.mode.summon");
            case MODE_SWAP -> Component.translatable("troverhaul.skill.looter.mode.swap");
            case MODE_CYCLE_SLOT -> Component.translatable("troverhaul.skill.looter.mode.manager");
            default -> Component.translatable("troverhaul.skill.looter.mode.summon");
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON -> "summon";
            case MODE_SWAP -> "swap";
            case MODE_CYCLE_SLOT -> "cycle_slot";
            default -> super.getModeId(instance, mode);
        };
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance,
                        int mode, boolean reverse) {
        // Cycling is delegated to TroverhaulSkillMath with the fixed count of three modes, passing
        // the reverse flag through unchanged.
        return TroverhaulSkillMath.cycleMode(mode, NUM_MODES, reverse);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.looter");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.looter.description");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    // ================= 消耗 =================

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Summon's base depends on the EP of the snapshot in the currently stored slot, Swap has a
        // flat base of 1,000 and Manager costs nothing; each base then goes through masteredCost
        // with this instance and entity.
        double base = switch (mode) {
            case MODE_SUMMON -> selectedSummonCost(entity);
            case MODE_SWAP -> 1_000D;
            default -> 0D;
        };
        return TroverhaulSkillMath.masteredCost(instance, entity, base);
    }

    // ================= 按键路由 =================

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players act on presses, isInSlot must hold, and a player without a
        // capability is ignored.
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isInSlot(player)) return;

        LooterCapability cap = LooterCapability.get(player);
        if (cap == null) return;

        boolean shift = player.isShiftKeyDown();
        boolean mastered = instance.isMastered(player);
        int max = cap.getMaxSlots(mastered);
        int selected = cap.getSelectedSlot();
        // The stored index can be at or above the current limit, for example a stored index of 5
        // with a limit of 3; it is reset to slot 0 and persisted so every branch below sees an
        // in-range selection.
        if (selected >= max) {
            selected = 0;
            cap.setSelectedSlot(selected);
        }

        switch (mode) {
            case MODE_SUMMON -> {
                if (shift) {
                    cycleSlot(player, cap, mastered);
                } else {
                    handleSummon(player, instance, cap, selected, mastered);
                }
            }
            case MODE_SWAP -> {
                if (shift) {
                    // Shift 时只重新绑定备份，不进行交换。
                    LooterSwapHelper.bindBackup(player, cap);
                } else {
                    handleSwap(player, instance, cap);
                }
            }
            case MODE_CYCLE_SLOT -> {
                if (shift) {
                    cycleSlot(player, cap, mastered);
                } else {
                    openManager(player, instance, cap, mastered);
                }
            }
            default -> { /* no-op */ }
        }
    }

    private EventResult onSkillRemoved(ManasSkillInstance removed, LivingEntity entity,
                                       Changeable<MutableComponent> message) {
        if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
        // Only the removal of this skill is handled, and the result is always pass, so removal is
        // never blocked here.
        if (removed == null || removed.getSkill() != this) return EventResult.pass();

        LooterSwapHelper.endSwap(player, removed);
        // 技能被移除时同时回收场上所有召唤的幽怪实体，避免留下孤儿召唤物。
        LooterSummonHelper.discardAllSummons(player);
        return EventResult.pass();
    }

    private void cycleSlot(ServerPlayer player, LooterCapability cap, boolean mastered) {
        // The new selection is persisted before the message is built. A slot reads as empty when
        // it has no snapshot or its snapshot's display name is empty. Messages use 1-based
        // numbers, so index 0 prints as slot 1.
        cap.cycleSelectedSlot(mastered);
        LooterCapability.syncPersistent(player);
        int selected = cap.getSelectedSlot();
        String label = cap.getSlot(selected)
                .map(DarknessSnapshot.Data::getDisplayName)
                .orElse("");
        Component msg = label.isEmpty()
                ? Component.translatable("troverhaul.skill.looter.slot_empty", selected + 1)
                        .withStyle(ChatFormatting.GRAY)
                : Component.translatable("troverhaul.skill.looter.slot_format",
                        selected + 1, label).withStyle(ChatFormatting.DARK_AQUA);
        player.sendSystemMessage(msg);
    }

    private void handleSummon(ServerPlayer player, ManasSkillInstance instance,
                              LooterCapability cap, int selected, boolean mastered) {
        Optional<DarknessSnapshot.Data> opt = cap.getSlot(selected);
        // An absent Optional and a present null are both treated as an empty slot.
        if (opt.isEmpty() || opt.get() == null) {
            player.sendSystemMessage(Component.translatable(
                            "troverhaul.skill.looter.no_darkness", selected + 1)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        DarknessSnapshot.Data data = opt.get();

        // Rejects the press while a live summon is bound to this slot; hasLiveSummon may also
        // repair or clear the stored UUID as a side effect.
        if (LooterSummonHelper.hasLiveSummon(player, selected)) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.already_summoned")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The empty-slot and live-summon checks come first, so those presses end before cost is
        // considered. Cost is built from this snapshot's EP with the formula in summonBaseCost.
        double cost = summonCost(player, instance, data);
        if (TroverhaulSkillHelper.outOfMagicule(player, cost)) {
            return;
        }

        // Mastery of 8, the Summon cooldown with base 15 and the success message happen only when
        // summonDarkness returns true. It returns false when a summon already exists or spawning
        // fails. summonDarkness stores the new UUID without syncing, so syncPersistent here
        // persists it.
        if (player.level() instanceof ServerLevel level
                && LooterSummonHelper.summonDarkness(level, player, data, selected)) {
            TroverhaulSkillMath.addMastery(instance, player, 8);
            instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, player, 15), MODE_SUMMON);
            LooterCapability.syncPersistent(player);
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.summoned",
                            data.getDisplayName())
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private void handleSwap(ServerPlayer player, ManasSkillInstance instance, LooterCapability cap) {
        // While the capability's swap toggle is off, a press only shows this message.
        if (!cap.isSwapEnabled()) {
            player.sendSystemMessage(Component.translatable("troverhaul.skill.looter.swap.disabled")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // 尚无备份时先绑定备份，之后再按才真正交换。
        if (!cap.hasBackup()) {
            LooterSwapHelper.bindBackup(player, cap);
            return;
        }

        // Uses the same cost path as getMagiculeCost for Swap, a base of 1,000 through
        // masteredCost.
        if (TroverhaulSkillHelper.outOfMagicule(player, getMagiculeCost(player, instance, MODE_SWAP))) {
            return;
        }
        // Mastery of 5 and the Swap cooldown with base 5 apply only when swapWithBackup reports
        // success.
        if (LooterSwapHelper.swapWithBackup(player, instance, cap, false)) {
            TroverhaulSkillMath.addMastery(instance, player, 5);
            instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, player, 5), MODE_SWAP);
        }
    }

    // ================= 管理界面 =================

    /** 打开管理界面 */
    public static void openManager(ServerPlayer player, ManasSkillInstance instance,
                                   LooterCapability cap, boolean mastered) {
        // One LooterSlot is sent per index below the current limit. Empty slots carry an empty
        // name, an empty entity type string and EP 0. EP is rounded to a whole number, so 1234.5
        // becomes 1235. Each entry also carries its lock state and whether it is the stored
        // selection.
        int max = cap.getMaxSlots(mastered);
        List<OpenLooterScreenPacket.LooterSlot> slots = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            Optional<DarknessSnapshot.Data> opt = cap.getSlot(i);
            DarknessSnapshot.Data d = opt.orElse(null);
            slots.add(new OpenLooterScreenPacket.LooterSlot(
                    i,
                    d == null ? "" : d.getDisplayName(),
                    d == null || d.getEntityType() == null ? "" : d.getEntityType().toString(),
                    d == null ? 0L : Math.round(d.getEp()),
                    cap.isSlotLocked(i),
                    i == cap.getSelectedSlot()
            ));
        }

        // A missing pending capture is sent as an empty name, alongside the capability's toggles
        // and whether a backup exists.
        DarknessSnapshot.Data pending = cap.getPendingCapture();
        ModNetwork.sendTo(new OpenLooterScreenPacket(
                slots,
                cap.isSwapEnabled(),
                cap.isAutoCollect(),
                cap.isManualApproval(),
                cap.isNamedOnlyFilter(),
                cap.hasBackup(),
                pending == null ? "" : pending.getDisplayName()
        ), player);
    }

    /**
     * Feeds getMagiculeCost. When the entity is not a player, has no capability or its selected
     * slot is empty, it returns 1,500, which is the base summonBaseCost gives for a snapshot with
     * zero EP.
     */
    private static double selectedSummonCost(LivingEntity entity) {
        if (entity instanceof Player player) {
            LooterCapability cap = LooterCapability.get(player);
            if (cap != null) {
                Optional<DarknessSnapshot.Data> selected = cap.getSlot(cap.getSelectedSlot());
                if (selected.isPresent() && selected.get() != null) {
                    return summonBaseCost(selected.get());
                }
            }
        }
        return 1_500D;
    }

    private static double summonCost(LivingEntity entity, ManasSkillInstance instance,
                                     DarknessSnapshot.Data data) {
        return TroverhaulSkillMath.masteredCost(instance, entity, summonBaseCost(data));
    }

    /**
     * Base cost is 1,500 plus 2% of the snapshot's EP, with the EP part capped at 25,000, and
     * negative EP counts as 0. Example: EP 100,000 gives 1,500 + 2,000 = 3,500. Any EP of
     * 1,250,000 or more reaches the cap, for a base of 26,500.
     */
    private static double summonBaseCost(DarknessSnapshot.Data data) {
        double ep = data == null ? 0D : Math.max(0D, data.getEp());
        return 1_500D + Math.min(SUMMON_EP_COST_CAP, ep * SUMMON_EP_COST_RATIO);
    }
}
