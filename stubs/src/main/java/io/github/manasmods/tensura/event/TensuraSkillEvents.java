// Stand-in for Tensura's TensuraSkillEvents: host skill events other mods listen to (skill plundering).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.world.entity.LivingEntity;

public interface TensuraSkillEvents {
    /** Posted before a skill is plundered from a target; false vetoes, the Changeable may swap the skill. */
    Event<SkillPlunderEvent> SKILL_PLUNDER = EventFactory.createEventResult();

    @FunctionalInterface
    interface SkillPlunderEvent {
        EventResult plunder(LivingEntity target, LivingEntity plunderer, boolean skillSteal, Changeable<ManasSkill> skill);
    }
}
