// Stand-in for Tensura's TensuraSkillInstance: the host's learned-ability instance (a ManasSkillInstance).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public class TensuraSkillInstance extends ManasSkillInstance {

    public TensuraSkillInstance(ManasSkill skill) {
        super(skill);
    }
}
