/*
 * Checks the race rules: lap counting, the rank chain, final standings for lap and timed races,
 * the shrinking time bonuses and the entity slot table. Each test loads the shipped settings,
 * places racers directly and runs single frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest extends Headless
{
	@Test
	public void forwardCrossingCountsButNotTheFirstNorAfterReversing()
	{
		RaceScreen race = load("");
		race.countdown = 0;
		long start = race.track.startPosition;
		// Metres relative to the start line. The first crossing from -1 to 1 leaves lap 1; after
		// driving on to 9 and 15 the next crossing gives lap 2; backing to -1 and crossing again
		// adds nothing until 9 and 15 are passed once more, giving lap 3.
		long[] path = {-1, 1, 9, 15, -1, 1, -1, 1, 9, 15, -1, 1};
		int[] laps = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3};
		for (int i = 0; i < path.length; i++)
		{
			race.player.trackPos = start + metres(path[i]);
			frames(race, 1, 0);
			assertEquals(laps[i], race.player.lap);
		}
	}

	@Test
	public void overtakingSwapsRanksAndKeepsTheChainWhole()
	{
		RaceScreen race = load("");
		// Each row gives the intended rank of racers 0 to 3, and a racer of rank r is put 50 - 10r
		// metres past the line.
		int[][] ranks = {{3, 2, 4, 1}, {1, 4, 3, 2}, {4, 1, 2, 3}};
		for (int k = 0; k < ranks.length; k++)
		{
			for (int i = 0; i < 4; i++)
			{
				race.racers[i].trackPos = race.track.startPosition + metres(50 - 10 * ranks[k][i]);
				race.racers[i].lapArmed = true;
			}
			// Three frames per layout check that re-sorting keeps the links consistent on every
			// frame.
			for (int frame = 0; frame < 3; frame++)
			{
				frames(race, 1, 0);
				Racer racer = race.racers[0];
				while (racer.ahead != null)
					racer = racer.ahead;
				// The chain runs from the last place to the first.
				for (int rank = 4; rank > 0; rank--, racer = racer.behind)
				{
					assertEquals(rank, racer.rank);
					// Each link must point back both ways.
					assertTrue(racer.behind == null || racer.behind.ahead == racer);
				}
				assertNull(racer);
			}
			for (int i = 0; i < 4; i++)
				assertEquals(ranks[k][i], race.racers[i].rank);
		}
	}

	@Test
	public void lapRaceSortsByTimeWithEstimatesForTheUnfinished()
	{
		RaceScreen race = load("");
		race.countdown = 0;
		finish(race);
		int[][] standings = race.session.standings;
		assertEquals(0, standings[0][0]);
		for (int i = 1; i < 4; i++)
		{
			Racer opponent = race.racers[standings[i][0]];
			// An unfinished opponent is timed as the player's time plus three track lengths, in
			// metres, converted to milliseconds at half its scaled top speed.
			long rest = 3 * race.track.length / 20 * 1000 / (opponent.topSpeed / 2 * opponent.speedScale >> 20);
			assertEquals(standings[0][1] + rest, standings[i][1]);
			assertTrue(standings[i - 1][1] <= standings[i][1]);
		}
	}

	@Test
	public void timedRaceSortsByDistance()
	{
		RaceScreen race = load("laps=0\ntimelimit=1000");
		race.countdown = 0;
		long[] metres = {30, 10, 40, 20};
		for (int i = 0; i < 4; i++)
		{
			race.racers[i].trackPos = race.track.startPosition + metres(metres[i]);
			race.racers[i].lapArmed = true;
		}
		race.raceTime = 2000;
		frames(race, 1, 0);
		// Pairs of racer index and metres, sorted by distance, farthest first.
		int[][] expected = {{2, 40}, {0, 30}, {3, 20}, {1, 10}};
		for (int i = 0; i < 4; i++)
			assertArrayEquals(expected[i], race.session.standings[i]);
	}

	@Test
	public void eachBonusIsWorthEightyPercentOfTheOneBeforeRoundedDown()
	{
		RaceScreen race = racing("laps=0\ntimelimit=10001");
		// Starting from 10001, the bonuses are 10001, 8000 (80 percent of 10001 is 8000.8) and
		// 6400, giving 20002, 28002 and 34402.
		int[] limits = {20002, 28002, 34402};
		for (int i = 0; i < 3; i++)
		{
			// Bonus marks are whole units shifted into 20-bit fixed point, and the player starts a
			// quarter metre before each one.
			race.player.trackPos = ((long) TrackBase.bonusMarks[i] << 20) - metres(1) / 4;
			race.player.speed = 30L << 20;
			frames(race, 3, Controls.ACCELERATE);
			assertEquals(limits[i], race.timeLimit);
		}
	}

	/**
	 * Bare entity with an empty update, only for filling slots.
	 */
	private static Entity entity()
	{
		return new Entity()
		{
			public void update(long dt)
			{
			}
		};
	}

	@Test
	public void freedSlotIsReusedFirstAndAFullTableDoubles()
	{
		RaceScreen race = load("");
		race.unregisterSlot(race.racers[1]);
		Entity reused = entity();
		race.registerSlot(reused);
		assertEquals(1, reused.slotIndex);
		// Indices 4 to 15 fill the 16-slot table exactly, and one more entity must double it to 32
		// and land at index 16.
		for (int i = 4; i < 16; i++)
			race.registerSlot(entity());
		assertEquals(16, race.slots.length);
		Entity beyond = entity();
		race.registerSlot(beyond);
		assertEquals(32, race.slots.length);
		assertEquals(16, beyond.slotIndex);
	}
}
