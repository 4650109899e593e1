/*
 * An extra skill that opens a chat channel between a server player and the manipulator master
 * resolved for them. A press passes through gates in order: server player, interaction rights,
 * slot, cooldown, then a resolvable master, then the magicule cost. Only after all of these pass
 * does it grant subordinate activation, choose and open a channel, add mastery and start the
 * cooldown. The cost scales from a base of 500 and the cooldown from 5 through the mastery
 * helpers.
 */
package com.github.syrabex.troverhaul.abilities.skills.extra;

import com.github.syrabex.troverhaul.abilities.skills.unique.ManipulatorSkill;
import com.github.syrabex.troverhaul.network.ManipulatorChatHistoryData;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class TransmitSkill extends Skill {
    private static final int MODE_TRANSMIT = 0;
    /**
     * Zero means acquiring this skill costs no magicules.
     */
    private static final double LEARN_COST = 0.0D;

    public TransmitSkill() {
        super(SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/extra/transmit.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return LEARN_COST;
    }

    public int getMaxMastery() {
        return 600;
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("troverhaul.skill.transmit");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("troverhaul.skill.transmit.description");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "transmit";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        return Component.translatable("troverhaul.skill.transmit.mode.transmit");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost starts at a base of 500 and is adjusted by masteredCost from the instance and
        // entity.
        return TroverhaulSkillMath.masteredCost(instance, entity, 500.0D);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // These checks come first, so a skill that is unavailable, out of slot or cooling down
        // does nothing and charges nothing.
        if (!(entity instanceof ServerPlayer player)
                || !instance.canInteractSkill(player)
                || !isInSlot(player, instance)
                || instance.onCoolDown(MODE_TRANSMIT)) {
            return;
        }
        ServerPlayer master = ManipulatorSkill.resolveManipulatorMaster(player);
        // A missing master is reported before the cost check, so the player is not charged when no
        // chat is possible.
        if (master == null) {
            player.sendSystemMessage(Component.translatable("troverhaul.transmit.no_master"));
            return;
        }
        // A true result means the cost could not be paid; the press ends with no mastery gain and
        // no cooldown.
        if (TroverhaulSkillHelper.outOfMagicule(player, instance, mode)) {
            return;
        }
        ManipulatorChatSession.grantActivation(player, ManipulatorChatSession.ActivationType.SUBORDINATE);
        // Sneaking skips the latest channel and always opens the direct one
        ManipulatorChatHistoryData.Channel channel = player.isShiftKeyDown()
                ? null
                : ManipulatorChatSession.latestAuthorizedChannel(master, player);
        // Falls back to the direct master–player channel when sneaking or when no authorized
        // channel exists yet.
        if (channel == null) {
            channel = ManipulatorChatSession.directChannel(master, player);
        }
        ManipulatorChatSession.openFor(channel, player);
        // Mastery and cooldown are applied only after a channel has been opened.
        TroverhaulSkillMath.addMastery(instance, entity, 10);
        instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, entity, 5), mode);
    }
}
