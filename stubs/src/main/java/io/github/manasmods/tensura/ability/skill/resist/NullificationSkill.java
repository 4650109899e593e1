// Stand-in for Tensura's NullificationSkill: a resistance skill that nullifies its damage kind.
package io.github.manasmods.tensura.ability.skill.resist;

public class NullificationSkill extends ResistSkill {
}
