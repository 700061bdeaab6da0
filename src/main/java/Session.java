/** One race: what the start hands to RaceScreen, and the results that RaceScreen writes back. */
public final class Session
{
	public byte[] trackData;
	public ConfigFile config;
	/** The player first, then one name per opponent. */
	public String[] playerNames;
	/** Laps, time limit in ms, then per opponent: standings id, grid column, grid row. */
	public int[] layout;
	/** Rows of racer id (0 the player) and time in ms or, in a timed race, distance in metres. */
	public int[][] standings;
	public int[] lapTimes;
	public int finalTime;
	/** 0 a race, 1 a challenge, 2 a plain result. */
	public int mode;

	/** Formats ms as m:ss.cc. */
	public String formatTime(int ms)
	{
		// Minutes are not wrapped: 3723450 ms shows as 62:03.45.
		int seconds = ms / 1000 % 60, hundredths = ms / 10 % 100;
		return ms / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
	}
}
