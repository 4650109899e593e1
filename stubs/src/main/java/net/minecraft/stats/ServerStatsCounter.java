// Stand-in for Minecraft's ServerStatsCounter: the server-side statistics of one player.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
