// Stand-in for Tensura's Battlewill: the host's base for battlewill arts (aura-driven TensuraSkills).
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
}
