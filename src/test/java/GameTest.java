/*
 * Drives Game as the host would, through startApp, pauseApp and commandAction, and checks that the
 * frame loop advances the race, pausing freezes it, exit disposes it, settings choose it and the
 * end key or standing still opens the results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest extends Headless
{
	private static void waitFor(RaceScreen race, boolean introFrame) throws Exception
	{
		// Polls every 100 ms, up to about ten seconds, until introFrame or raceTime leaves zero,
		// since the race runs on the frame loop's thread.
		for (int i = 0; i < 100 && (introFrame ? race.introFrame : race.raceTime) == 0; i++)
			Thread.sleep(100);
	}

	@Test
	public void startLoadsTheRaceAndRunsIt() throws Exception
	{
		Game game = new Game();
		game.startApp();
		waitFor(RaceScreen.instance, false);
		assertTrue(RaceScreen.instance.raceTime > 0);
		// Exit goes through destroyApp, which nulls race and so ends the frame loop.
		game.commandAction(null, null);
	}

	@Test
	public void pauseHoldsTheRaceUntilResumed() throws Exception
	{
		Game game = new Game();
		game.startApp();
		RaceScreen race = RaceScreen.instance;
		game.pauseApp();
		Thread.sleep(1000);
		assertEquals(0, race.introFrame);
		game.startApp();
		waitFor(race, true);
		assertTrue(race.introFrame > 0);
		game.commandAction(null, null);
	}

	@Test
	public void exitDisposesTheRace()
	{
		Game game = new Game();
		game.startApp();
		RaceScreen race = RaceScreen.instance;
		game.commandAction(null, null);
		assertNull(RaceScreen.instance);
		assertNull(race.racers);
	}

	@Test
	public void settingsChooseTheRace()
	{
		RaceScreen race = load("laps=0\ntimelimit=45000\nmode=2\nopponents=1\nautomatic=0\nonsky=0\nondn=1");
		assertEquals(0, race.targetLaps);
		assertEquals(45000, race.timeLimit);
		assertEquals(2, race.session.mode);
		assertArrayEquals(new String[] {"YOU", "ADA"}, race.session.playerNames);
		assertFalse(race.player.automatic || Scene.skyEnabled || !Scene.night);
		race = load("opponents=7");
		for (int i = 0; i < 8; i++)
			assertEquals(i, race.session.standings[i][0]);
		assertTrue(race.player.automatic && Scene.skyEnabled && !Scene.night);
	}

	@Test
	public void endKeyOrStandingStillAfterTheFinishShowsResults()
	{
		RaceScreen race = racing("");
		finish(race);
		assertEquals(0, race.phase);
		race.render(g, Controls.END);
		assertEquals(3, race.phase);
		race = racing("");
		finish(race);
		race.player.speed = 0;
		// After 35 still frames the phase is still 0, and the next frame opens the results.
		frames(race, 35, 0);
		assertEquals(0, race.phase);
		frames(race, 1, 0);
		assertEquals(3, race.phase);
	}
}
