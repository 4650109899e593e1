// Stand-in for Tensura's ThoughtCommunicationSkill: orders the owner's nearby subordinates to move or to attack.
package io.github.manasmods.tensura.ability.skill.common;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class ThoughtCommunicationSkill extends Skill {
    private static final String TAG_COMMAND = "ThoughtCommunicationCommand";
    private static final String[] COMMANDS = {"follow", "stay", "wander"};
    private static final double RANGE = 64.0D;

    public ThoughtCommunicationSkill() {
        super(SkillType.COMMON);
    }

    /** Moves the order of the owner's nearby subordinates on to the next of follow, stay and wander. */
    public static void movementBehaviour(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        int next = Math.floorMod(tag.getInt(TAG_COMMAND) + 1, COMMANDS.length);
        tag.putInt(TAG_COMMAND, next);
        instance.markDirty();
        for (Mob mob : subordinates(player)) {
            switch (COMMANDS[next]) {
                case "stay" -> SubordinateHelper.setStay(mob);
                case "wander" -> SubordinateHelper.setWander(mob);
                default -> SubordinateHelper.setFollow(mob);
            }
        }
        player.displayClientMessage(Component.translatable("tensura.skill.thought_communication.command." + COMMANDS[next]), true);
    }

    /** Sets the looked-at entity as the target of the owner's nearby subordinates; looking at nothing clears it. */
    public static void targetingBehaviour(ManasSkillInstance instance, Player player) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 30.0D, false);
        if (target != null && SubordinateHelper.isSubordinate(player, target)) {
            target = null;
        }
        for (Mob mob : subordinates(player)) {
            if (mob != target) {
                mob.setTarget(target);
            }
        }
        player.displayClientMessage(target == null
                ? Component.translatable("tensura.skill.thought_communication.target_cleared")
                : Component.translatable("tensura.skill.thought_communication.target", target.getDisplayName()), true);
    }

    private static List<Mob> subordinates(Player player) {
        return player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(RANGE),
                mob -> mob.isAlive() && SubordinateHelper.isSubordinate(player, mob));
    }
}
