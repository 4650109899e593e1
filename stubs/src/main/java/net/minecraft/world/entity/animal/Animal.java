// Stand-in for Minecraft's Animal: a breedable creature.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Animal extends PathfinderMob {
    /** Negative while a baby (ticks until grown), positive while resting after breeding, 0 when ready. */
    private int age;
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isInLove() {
        return this.inLove > 0;
    }

    /** Ready to breed for 600 ticks, remembering the player who caused it. */
    public void setInLove(@Nullable Player player) {
        // Unlike the game, the player is not recorded.
        this.inLove = 600;
    }
}
