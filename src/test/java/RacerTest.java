/*
 * Drives races built by Headless frame by frame with key masks and checks how the player and
 * opponents move: speed limits, braking, gears, opponent lanes, finishing, road signs, the camera
 * and collisions. racing() skips the intro and sets the static Racer.controlsEnabled, while load()
 * leaves the race as loaded, which the opponent and collision tests rely on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RacerTest extends Headless
{
	@Test
	public void keysDriveSteerAndBrakeWithinTheRoad()
	{
		RaceScreen race = racing("opponents=1");
		Racer player = race.player;
		long start = player.trackPos;
		player.speed = player.topSpeed;
		// Starting at top speed, 90 frames of accelerate and left must keep speed capped at
		// topSpeed, cover more than 70 metres and hold the car at the road's edge, half the width
		// less 6 metres.
		frames(race, 90, Controls.ACCELERATE | Controls.LEFT);
		assertEquals(player.topSpeed, player.speed);
		assertTrue(player.trackPos > start + metres(70));
		assertEquals(player.width / 2 - metres(6), player.lateral);
		// 5L << 20 is 5 in 20-bit fixed point, and 20 braking frames must end at exactly zero
		// rather than below it.
		player.speed = 5L << 20;
		frames(race, 20, Controls.BRAKE);
		assertEquals(0, player.speed);
	}

	@Test
	public void automaticGearsFollowSpeedManualGearsFollowKeysAndLimitSpeed()
	{
		RaceScreen race = racing("");
		race.player.speed = 30L << 20;
		// Gears are automatic by default, so GEAR_UP is ignored and a speed of 30 gives gear 3.
		frames(race, 2, Controls.GEAR_UP);
		assertEquals(3, race.player.gear);
		race = racing("automatic=0");
		Racer player = race.player;
		player.speed = 30L << 20;
		// With manual gears the car stays in gear 1, which caps speed at a fifth of top speed.
		frames(race, 2, Controls.ACCELERATE);
		assertEquals(1, player.gear);
		assertEquals(player.topSpeed / 5, player.speed);
		// Holding GEAR_UP for two frames shifts once, to gear 2; only after a frame with the key
		// released does the next press reach gear 3.
		frames(race, 2, Controls.GEAR_UP);
		frames(race, 1, 0);
		frames(race, 1, Controls.GEAR_UP);
		assertEquals(3, player.gear);
	}

	@Test
	public void opponentsWaitForTheIntroThenDriveTheSpeedCurveInTheirLane()
	{
		// Before the intro ends an opponent stays on its grid spot even after 10 frames.
		RaceScreen race = load("opponents=1");
		Racer opponent = race.racers[1];
		long grid = opponent.trackPos;
		frames(race, 10, 0);
		assertEquals(grid, opponent.trackPos);
		Racer.controlsEnabled = true;
		opponent.speed = opponent.topSpeed;
		opponent.lateral = 0;
		frames(race, 50, 0);
		// After 50 frames the opponent settles at 60 scaled by its 20-bit speedScale, so a scale
		// of 1 << 20 would give exactly 60 << 20, and in the 3-metre lane.
		assertEquals((60L << 20) * opponent.speedScale >> 20, opponent.speed);
		assertEquals(metres(3), opponent.lateral);
		assertTrue(opponent.trackPos > grid);
	}

	@Test
	public void finishedRacerTakesNoKeysAndRollsToAStop()
	{
		RaceScreen race = racing("");
		finish(race);
		Racer player = race.player;
		long speed = player.speed, lateral = player.lateral;
		// Once finished, accelerate and left are ignored: speed falls and lateral stays put.
		frames(race, 5, Controls.ACCELERATE | Controls.LEFT);
		assertTrue(player.speed < speed);
		assertEquals(lateral, player.lateral);
		// Half a unit of speed must coast down to zero within 20 frames.
		player.speed = 1L << 19;
		frames(race, 20, Controls.ACCELERATE);
		assertEquals(0, player.speed);
	}

	@Test
	public void nextRoadSignWithinReachGrowsAsItNears()
	{
		RaceScreen race = racing("");
		Racer player = race.player;
		// At 100 metres no sign is within reach; at 210 metres the first sign is halfway, 1 << 19,
		// and covers the screen centre in white; at 260 metres the second one is next.
		player.trackPos = metres(100);
		frames(race, 2, 0);
		assertEquals(-1, player.signIndex);
		player.trackPos = metres(210);
		frames(race, 2, 0);
		assertEquals(0, player.signIndex);
		assertEquals(1 << 19, player.signProgress);
		assertEquals(0xffffff, pixel(WIDTH / 2, HEIGHT / 2));
		player.trackPos = metres(260);
		frames(race, 2, 0);
		assertEquals(1, player.signIndex);
	}

	@Test
	public void cameraFollowsThePlayer()
	{
		RaceScreen race = racing("");
		frames(race, 20, Controls.ACCELERATE | Controls.LEFT);
		// The camera sits at the player's location and looks along its direction.
		assertEquals(race.player.location.x, Racer.viewPoint.x);
		assertEquals(race.player.location.z, Racer.viewPoint.z);
		assertEquals(race.player.direction.x, Racer.viewTarget.x);
		assertEquals(race.player.direction.z, Racer.viewTarget.z);
	}

	@Test
	public void collidingRacersArePushedApartAndDriveOnFromThere()
	{
		RaceScreen race = load("");
		Racer player = race.player, opponent = race.racers[1];
		// The opponent starts a metre ahead and one unit to the side, overlapping the player, so
		// one frame must push it to 4 metres ahead.
		player.lateral = 0;
		opponent.trackPos = player.trackPos + metres(1);
		opponent.lateral = 1L << 20;
		frames(race, 1, 0);
		long pushed = opponent.trackPos;
		assertEquals(metres(4), pushed - player.trackPos);
		frames(race, 1, 0);
		assertTrue(opponent.trackPos > pushed);
		// The opponent's location is rebuilt from its track position and negated lateral offset.
		Vec3 place = race.track.pointAt(opponent.trackPos, -opponent.lateral, 0);
		assertEquals(place.x, opponent.location.x);
		assertEquals(place.z, opponent.location.z);
	}
}
