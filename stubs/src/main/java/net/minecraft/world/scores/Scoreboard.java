// Stand-in for Minecraft's Scoreboard: the teams by name and which team each scoreboard name belongs to.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** The team of that name, or null. */
    public PlayerTeam getPlayerTeam(String name) {
        return teamsByName.get(name);
    }

    /** The team that scoreboard name is in, or null. */
    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    /** Moves the name into the team (out of any other team first). */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != null) {
            removePlayerFromTeam(playerName);
        }
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    /** Takes the name out of its team; false when it was in none. */
    public boolean removePlayerFromTeam(String playerName) {
        PlayerTeam team = teamsByPlayer.remove(playerName);
        if (team == null) {
            return false;
        }
        team.getPlayers().remove(playerName);
        return true;
    }
}
