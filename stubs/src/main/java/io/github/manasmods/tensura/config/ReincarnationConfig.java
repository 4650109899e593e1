// Stand-in for Tensura's ReincarnationConfig: the race pools offered when a player reincarnates.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.ArrayList;
import java.util.List;

public class ReincarnationConfig extends ManasConfig {
    public RacesConfig Races = new RacesConfig();

    @Override
    public String getFileName() {
        return "tensura/reincarnation";
    }

    public static class RacesConfig {
        @Comment("Race ids a player may pick directly when reincarnating.")
        public List<String> startingRaces = new ArrayList<>();

        @Comment("Race ids a random reincarnation picks from.")
        public List<String> randomRaces = new ArrayList<>();
    }
}
