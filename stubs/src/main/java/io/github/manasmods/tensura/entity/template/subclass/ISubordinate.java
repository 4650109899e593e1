// Stand-in for Tensura's ISubordinate: a tameable host mob that takes orders from its owner.
package io.github.manasmods.tensura.entity.template.subclass;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface ISubordinate {
    @Nullable
    UUID getOwnerUUID();

    /** Sets the owner back to the given one (null: no owner). */
    void resetOwner(@Nullable UUID owner);

    /** Makes the player its owner. */
    void tame(Player player);

    void setOrderedToSit(boolean orderedToSit);

    void setInSittingPose(boolean sitting);

    void setWandering(boolean wandering);

    /** Steps to the next command (follow, stay, wander) and tells the owner. */
    void cycleCommands(Mob mob, Player owner);

    /** Steps to the next behaviour (passive, neutral, aggressive) and tells the owner. */
    void cycleBehaviour(Mob mob, Player owner);
}
