/*
 * Checks track geometry: where racers start on the grid, whether points, track positions and
 * lateral offsets convert back and forth around the loop, and how a track with no bonus marks or
 * signs behaves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrackTest extends Headless
{
	@Test
	public void gridPlacesRacersBehindTheLineFiveMetresApartOnAlternateSides()
	{
		RaceScreen race = load("");
		// The grid begins 20 metres before the line, and each racer stands 5 metres further on,
		// even indices on the -3 metre side, odd on the +3 side, with ranks counting down from
		// racerCount.
		long back = race.track.startPosition - metres(20);
		assertEquals(back, Sky.startOffset);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(back + metres(5 * i), race.racers[i].trackPos);
			assertEquals(i % 2 == 0 ? -metres(3) : metres(3), race.racers[i].lateral);
			assertEquals(race.racerCount - i, race.racers[i].rank);
		}
	}

	@Test
	public void pointsPositionsAndOffsetsAgreeRoundTheLoop()
	{
		Track track = load("").track;
		for (long pos = metres(10); pos < track.length; pos += metres(37))
		{
			Vec3 point = track.pointAt(pos, -metres(2), 0);
			// Round trips every 37 metres must agree within 1 << 12; pointAt takes -2 metres yet
			// lateralOffset reports +2, and adding one track length must give the same point
			// exactly.
			assertEquals(pos, track.positionAt(point.x, point.z, 0), 1 << 12);
			assertEquals(metres(2), track.lateralOffset(point.x, point.z, track.faceAt(pos, 0)), 1 << 12);
			Vec3 wrapped = track.pointAt(pos + track.length, -metres(2), 0);
			assertEquals(point.x, wrapped.x);
			assertEquals(point.z, wrapped.z);
		}
	}

	@Test
	public void trackWithoutBonusMarksOrSignsGivesNone()
	{
		RaceScreen race = racing("track=plain\nlaps=0\ntimelimit=60000");
		race.player.speed = 30L << 20;
		frames(race, 20, Controls.ACCELERATE);
		// A plain track has no bonus marks, so the time limit stays at 60000 and no sign is
		// chosen.
		assertNull(TrackBase.bonusMarks);
		assertEquals(60000, race.timeLimit);
		assertEquals(-1, race.player.signIndex);
	}
}
