// Stand-in for Minecraft's Team: the team option enums (name-tag/death-message visibility, collision rule).
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public enum Visibility {
        ALWAYS("always"),
        NEVER("never"),
        HIDE_FOR_OTHER_TEAMS("hideForOtherTeams"),
        HIDE_FOR_OWN_TEAM("hideForOwnTeam");

        public final String name;

        Visibility(String name) {
            this.name = name;
        }

        /** The visibility with that name, or null. */
        public static Visibility byName(String name) {
            for (Visibility visibility : values()) {
                if (visibility.name.equals(name)) {
                    return visibility;
                }
            }
            return null;
        }
    }

    public enum CollisionRule {
        ALWAYS("always"),
        NEVER("never"),
        PUSH_OTHER_TEAMS("pushOtherTeams"),
        PUSH_OWN_TEAM("pushOwnTeam");

        public final String name;

        CollisionRule(String name) {
            this.name = name;
        }

        /** The rule with that name, or null. */
        public static CollisionRule byName(String name) {
            for (CollisionRule rule : values()) {
                if (rule.name.equals(name)) {
                    return rule;
                }
            }
            return null;
        }
    }
}
