public class TrackBase
{
	/** The opponents' target speed on each face of the track, in metres per second. */
	public int[] speedCurve;

	/** Where timed races give bonus time, in whole track units; null when the track has none. */
	public static int[] bonusMarks;

	/** Road signs in pairs: the roadsign animation sequence, then the track position of the sign. */
	public static long[] signFrames;
}
