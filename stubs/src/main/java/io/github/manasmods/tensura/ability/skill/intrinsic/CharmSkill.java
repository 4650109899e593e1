// Stand-in for Tensura's CharmSkill: the intrinsic Charm skill and the host's rule on who may be mind-controlled.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CharmSkill extends Skill {
    public CharmSkill() {
        super(SkillType.INTRINSIC);
    }

    public static boolean canMindControl(LivingEntity target, Level level) {
        return canMindControl(target, level, false, false);
    }

    /**
     * Whether the target may be mind-controlled: it must be alive, and a player only while the
     * no-player-mind-control gamerule is off (unless the caller ignores that rule) and only when
     * not in creative or spectator mode.
     */
    public static boolean canMindControl(LivingEntity target, Level level, boolean charm, boolean ignorePlayerRule) {
        if (target == null || !target.isAlive()) return false;
        if (target instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) return false;
            if (!ignorePlayerRule && TensuraGameRules.noPlayerMindControl(level)) return false;
        }
        return true;
    }

    /** True when the user cannot mind-control the target; the user is told when asked to. */
    public static boolean isMindControlFailed(Player user, LivingEntity target, Level level, boolean sendMessage) {
        if (canMindControl(target, level, true, false)) return false;
        if (sendMessage) {
            user.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
        }
        return true;
    }
}
