// Stand-in for ManasCore's SkillEvents: the skill events the storage posts; listeners return EventResult.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    /** Posted before a skill is learned; interruptFalse stops it. The message is what the owner is told. */
    Event<UnlockSkillEvent> UNLOCK_SKILL = EventFactory.createEventResult();
    /** Posted before a skill is forgotten; interruptFalse keeps it. */
    Event<RemoveSkillEvent> REMOVE_SKILL = EventFactory.createEventResult();
    /** Posted when a mastery point makes a skill mastered; the new mastery may be changed, interruptFalse takes the point back. */
    Event<SkillMasteryEvent> SKILL_MASTERY = EventFactory.createEventResult();
    /** Posted before a skill is pressed; the instance may be swapped, interruptFalse stops it. */
    Event<SkillActivationEvent> ACTIVATE_SKILL = EventFactory.createEventResult();
    /** Posted before a skill is toggled; interruptFalse stops it. */
    Event<SkillToggleEvent> TOGGLE_SKILL = EventFactory.createEventResult();
    /** Posted before a learned skill ticks; interruptFalse skips this tick. */
    Event<SkillTickEvent> SKILL_PRE_TICK = EventFactory.createEventResult();

    @FunctionalInterface
    interface UnlockSkillEvent {
        EventResult unlockSkill(ManasSkillInstance skillInstance, LivingEntity owner, Changeable<MutableComponent> unlockMessage);
    }

    @FunctionalInterface
    interface RemoveSkillEvent {
        EventResult removeSkill(ManasSkillInstance skillInstance, LivingEntity owner, Changeable<MutableComponent> forgetMessage);
    }

    @FunctionalInterface
    interface SkillMasteryEvent {
        EventResult addMastery(ManasSkillInstance skillInstance, LivingEntity owner, Changeable<Double> mastery);
    }

    @FunctionalInterface
    interface SkillActivationEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> skillInstance, LivingEntity owner, int keyNumber, int mode);
    }

    @FunctionalInterface
    interface SkillToggleEvent {
        EventResult toggleSkill(Changeable<ManasSkillInstance> skillInstance, LivingEntity owner);
    }

    @FunctionalInterface
    interface SkillTickEvent {
        EventResult tick(ManasSkillInstance skillInstance, LivingEntity owner);
    }
}
