// Stand-in for Tensura's AbsorbDissolveSkill: the slime's intrinsic skill; dissolving a slime core feeds it.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AbsorbDissolveSkill extends Skill {
    public AbsorbDissolveSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Applies what a dissolved slime core gives. The host's slime cores are items this stand-in
     * does not have, so no stack here carries that bonus.
     */
    public static void applySlimeCore(Player player, ItemStack stack) {
    }
}
