/*
 * Maps a faith score to one of five ascending ranks.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

public enum HolyFaithRank {
	DECLARED,
	BELIEVER,
	DEVOUT,
	CONSECRATED,
	APOSTLE;

	/**
	 * Thresholds are tested from the highest down. Null or fewer than four gives DECLARED; for
	 * example [10,50,100,500] maps 75 to DEVOUT.
	 */
	public static HolyFaithRank fromFaith(int faith, int[] thresholds) {
		if (thresholds == null || thresholds.length < 4) {
			return DECLARED;
		}
		if (faith >= thresholds[3]) {
			return APOSTLE;
		}
		if (faith >= thresholds[2]) {
			return CONSECRATED;
		}
		if (faith >= thresholds[1]) {
			return DEVOUT;
		}
		if (faith >= thresholds[0]) {
			return BELIEVER;
		}
		return DECLARED;
	}
}
