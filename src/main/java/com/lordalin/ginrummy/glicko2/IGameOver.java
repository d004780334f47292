/*
 * Result codes: constants 1 to 5 follow RESULTS order, so constant n matches RESULTS[n-1].
 */
package com.lordalin.ginrummy.glicko2;

public interface IGameOver {
	public static final String[] RESULTS = {"W","L","D", "UR", "AD"};
	public static final int WIN=1,LOSE=2,DRAW=3;
	public static final int USER_RESIGNS=4, AGREED_DRAW=5;
}
