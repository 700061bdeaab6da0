/**
 * A closed loop of straight faces between the points of the track data. A place on it is a track position,
 * the distance from the first point along the centre line, and a lateral offset across it; both in twentieths
 * of a metre, 20-bit fixed point. World x and z are in the same units.
 */
public final class Track extends TrackBase
{
	private static final long ONE = 1L << 20;

	public long startPosition, length, width, nearRange;
	/** The results panel's colours: background, frame, the player's row. */
	public int[] panelData;

	private int faces;
	private long[] pointX, pointZ, faceStart, faceLength, directionX, directionZ;

	/** Reads the track data: "key=value" lines with lengths in metres, as in /track1.txt. */
	public final void load(byte[] data, Scene scene, ConfigFile config, boolean preview)
	{
		ConfigFile file = new ConfigFile(data);
		int[] points = file.getInts("points", 10);
		// Points come as x, z pairs in metres. Each point starts a face, and the last face closes
		// back to the first point.
		faces = points.length / 2;
		pointX = new long[faces];
		pointZ = new long[faces];
		faceStart = new long[faces];
		faceLength = new long[faces];
		directionX = new long[faces];
		directionZ = new long[faces];
		for (int i = 0; i < faces; i++)
		{
			pointX[i] = metres(points[2 * i]);
			pointZ[i] = metres(points[2 * i + 1]);
		}
		length = 0;
		for (int i = 0; i < faces; i++)
		{
			int next = (i + 1) % faces;
			long dx = pointX[next] - pointX[i], dz = pointZ[next] - pointZ[i];
			faceStart[i] = length;
			// Two points in a row must differ, since a zero length is divided by below. A step of
			// 3 m by 4 m is 60 by 80 units, a face 100 long.
			faceLength[i] = (long) Math.sqrt((double) dx * dx + (double) dz * dz);
			// That face gives directions 0.6 * ONE and 0.8 * ONE.
			directionX[i] = dx * ONE / faceLength[i];
			directionZ[i] = dz * ONE / faceLength[i];
			length += faceLength[i];
		}
		// Unlike the other lengths, width stays in metres, 20-bit; its users multiply by 20.
		width = (long) file.getValue("width") << 20;
		startPosition = metres(file.getValue("start"));
		nearRange = metres(file.getValue("near"));
		speedCurve = file.getInts("speeds", 10);
		bonusMarks = file.getInts("bonus", 10);
		if (bonusMarks != null)
		{
			for (int i = 0; i < bonusMarks.length; i++)
				bonusMarks[i] *= 20;
		}
		int[] signs = file.getInts("signs", 10);
		signFrames = signs == null ? null : new long[signs.length];
		for (int i = 0; signs != null && i < signs.length; i += 2)
		{
			// Even entries keep the sequence number as it is; odd entries become track positions.
			signFrames[i] = signs[i];
			signFrames[i + 1] = metres(signs[i + 1]);
		}
		// Panel colours are written in hexadecimal.
		panelData = file.getInts("panel", 16);
	}

	private static long metres(int m)
	{
		// One metre is 20 track units, 20 << 20 here.
		return (long) m * 20 << 20;
	}

	/** The point at a track position, lateral units to the left of the centre line, at the given height. */
	public final Vec3 pointAt(long pos, long lateral, long height)
	{
		// Wraps any position into one lap, negatives included: -1 becomes length - 1.
		pos = (pos % length + length) % length;
		int face = faceAt(pos, 0);
		long along = pos - faceStart[face];
		Vec3 point = new Vec3();
		// The lateral part runs along (-dz, dx), square to the face.
		point.x = pointX[face] + ((directionX[face] * along - directionZ[face] * lateral) >> 20);
		point.z = pointZ[face] + ((directionZ[face] * along + directionX[face] * lateral) >> 20);
		point.y = height;
		return point;
	}

	/** The track position nearest to a point, searching the faces from hint on. */
	public final long positionAt(long x, long z, int hint)
	{
		// Nearest by squared distance over every face. hint only sets the order, and a tie keeps
		// the face met first.
		long best = Long.MAX_VALUE, position = 0;
		for (int i = 0; i < faces; i++)
		{
			int face = (hint + i) % faces;
			long along = ((x - pointX[face]) * directionX[face] + (z - pointZ[face]) * directionZ[face]) >> 20;
			// Clamped to the face, so a point past a corner is measured to that corner.
			along = Math.max(0, Math.min(along, faceLength[face]));
			// Shifting down 10 bits before squaring keeps the sum of squares within a long.
			long ex = (x - pointX[face] - (directionX[face] * along >> 20)) >> 10;
			long ez = (z - pointZ[face] - (directionZ[face] * along >> 20)) >> 10;
			if (ex * ex + ez * ez < best)
			{
				best = ex * ex + ez * ez;
				position = (faceStart[face] + along) % length;
			}
		}
		return position;
	}

	/** The face that holds a track position, searching from hint on. */
	public final int faceAt(long pos, int hint)
	{
		pos = (pos % length + length) % length;
		for (int i = 0; i < faces; i++)
		{
			int face = (hint + i) % faces;
			if (pos >= faceStart[face] && pos < faceStart[face] + faceLength[face])
				return face;
		}
		// Not reached for a wrapped position, since the faces cover 0 to length exactly.
		return 0;
	}

	/** How far a point lies to the right of the face's line: pointAt(p, l, h) gives -l. */
	public final long lateralOffset(long x, long z, int face)
	{
		return ((x - pointX[face]) * directionZ[face] - (z - pointZ[face]) * directionX[face]) >> 20;
	}

	public final Vec3 faceCenter(int face)
	{
		return pointAt(faceStart[face] + faceLength[face] / 2, 0, 0);
	}
}
