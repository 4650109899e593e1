// Stand-in for Minecraft's ClientLevel: the client's view of a dimension; single-player, so it sees the server level's entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Level viewed;

    /** A client-side view of the integrated server's level. */
    public ClientLevel(Level viewed) {
        super(viewed.dimension(), viewed.registryAccess(), true);
        this.viewed = viewed;
    }

    @Override
    public Scoreboard getScoreboard() {
        // Shares the server level's scoreboard; Minecraft's client level keeps its own.
        return this.viewed.getScoreboard();
    }

    @Override
    public GameRules getGameRules() {
        return this.viewed.getGameRules();
    }

    @Override
    public Entity getEntity(int id) {
        return this.viewed.getEntity(id);
    }

    @Override
    public List<Entity> getAllEntities() {
        return this.viewed.getAllEntities();
    }
}
