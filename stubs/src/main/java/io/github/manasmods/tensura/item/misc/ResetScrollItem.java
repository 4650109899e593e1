// Stand-in for Tensura's ResetScrollItem: the scroll that starts a player's character over (skills and existence).
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class ResetScrollItem extends Item {
    public ResetScrollItem(Properties properties) {
        super(properties);
    }

    /** Read on the server, the scroll starts its reader's character over and is used up. */
    @Override
    public void use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) return;
        resetEverything(serverPlayer);
        if (!player.hasInfiniteMaterials()) player.getItemInHand(hand).shrink(1);
    }

    /** Forgets every learned skill and resets the player's existence (name, alignment, awakening). */
    public static void resetEverything(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage != null) {
            for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
                storage.forgetSkill(instance, null);
            }
        }
        TensuraStorages.resetExistence(player, true, true, true);
    }
}
