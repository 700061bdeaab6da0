import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest extends Headless
{
	private static RaceScreen start(Game game)
	{
		game.startApp();
		return RaceScreen.instance;
	}

	@Test
	public void startLoadsTheRaceAndRunsIt() throws Exception
	{
		Game game = new Game();
		RaceScreen race = start(game);
		for (int i = 0; i < 100 && race.raceTime == 0; i++)
			Thread.sleep(100);
		assertTrue(race.introDone);
		assertTrue(race.raceTime > 0);
		game.commandAction(null, null);
	}

	@Test
	public void pauseHoldsTheRaceUntilResumed() throws Exception
	{
		Game game = new Game();
		RaceScreen race = start(game);
		game.pauseApp();
		assertTrue(race.paused);
		Thread.sleep(1000);
		assertEquals(0, race.introFrame);
		game.startApp();
		assertFalse(race.paused);
		for (int i = 0; i < 50 && race.introFrame == 0; i++)
			Thread.sleep(100);
		assertTrue(race.introFrame > 0);
		game.commandAction(null, null);
	}

	@Test
	public void exitDisposesTheRace()
	{
		Game game = new Game();
		RaceScreen race = start(game);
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
		assertEquals(2, race.racerCount);
		assertEquals("ADA", race.session.playerNames[1]);
		assertFalse(race.player.automatic);
		assertFalse(Scene.skyEnabled);
		assertTrue(Scene.night);
		race = load("opponents=7");
		assertEquals(3, race.targetLaps);
		assertEquals(8, race.racerCount);
		for (int i = 0; i < 8; i++)
			assertEquals(i, race.session.standings[i][0]);
		assertTrue(race.player.automatic);
		assertTrue(Scene.skyEnabled);
		assertFalse(Scene.night);
	}

	@Test
	public void endKeyOrStandingStillAfterTheFinishShowsResults()
	{
		RaceScreen race = racing("");
		finish(race);
		assertTrue(race.player.finished);
		assertEquals(0, race.phase);
		race.render(g, Controls.END);
		assertEquals(3, race.phase);
		race = racing("");
		finish(race);
		race.player.speed = 0;
		frames(race, 35, 0);
		assertEquals(0, race.phase);
		frames(race, 1, 0);
		assertEquals(3, race.phase);
	}
}
