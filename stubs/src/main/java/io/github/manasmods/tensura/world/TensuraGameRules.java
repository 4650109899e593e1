// Stand-in for Tensura's TensuraGameRules: the host's game rules and the checks it reads through them.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class TensuraGameRules {
    /** Percent applied to magicule costs of skills (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> MP_SKILL_COST =
            GameRules.register("tensuraMPSkillCost", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_STEAL =
            GameRules.register("tensuraSkillSteal", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> EP_STEAL =
            GameRules.register("tensuraEPSteal", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> NO_PLAYER_MIND_CONTROL =
            GameRules.register("tensuraNoPlayerMindControl", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));

    private TensuraGameRules() {
    }

    public static boolean canStealSkill(Level level) {
        return level.getGameRules().getBoolean(SKILL_STEAL);
    }

    public static boolean canEpSteal(Level level) {
        return level.getGameRules().getBoolean(EP_STEAL);
    }

    public static boolean noPlayerMindControl(Level level) {
        return level.getGameRules().getBoolean(NO_PLAYER_MIND_CONTROL);
    }
}
