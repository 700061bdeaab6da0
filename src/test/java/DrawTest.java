/*
 * Renders races through Headless and checks the intro, HUD, finish label, results rows and sky by
 * sampled pixel colours.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DrawTest extends Headless
{
	@Test
	public void introPlaysItsFiveSequencesThenStartsTheRace()
	{
		RaceScreen race = load("");
		int sequence = 0;
		// Capped at 300 frames so a stuck intro fails rather than hangs; controls stay off until
		// it ends.
		for (int i = 0; i < 300 && !race.introDone; i++)
		{
			assertFalse(Racer.controlsEnabled);
			race.render(g, Controls.ACCELERATE);
			sequence = Math.max(sequence, race.introFrame);
		}
		assertEquals(4, sequence);
		assertEquals(0, race.countdown);
		assertTrue(Racer.controlsEnabled);
	}

	@Test
	public void hudShowsGearIconArrowAndSecondsLeft()
	{
		// A timed, manual-gear race, contrasted below with the default settings, which show
		// another gear colour and no seconds figure.
		frames(racing("laps=0\ntimelimit=60000\nautomatic=0"), 2, 0);
		assertEquals(0x0078ff, pixel(10, HEIGHT - 12));
		assertEquals(0xff8000, pixel(WIDTH - 10, HEIGHT - 20));
		assertEquals(0xffe000, pixel(WIDTH * 3 / 8 + 13, 15));
		frames(racing(""), 2, 0);
		assertEquals(0x00c800, pixel(10, HEIGHT - 12));
		assertNotEquals(0xffe000, pixel(WIDTH * 3 / 8 + 13, 15));
	}

	@Test
	public void finishLabelShowsTheModesTextCentred()
	{
		for (int mode = 0; mode < 3; mode++)
		{
			RaceScreen race = racing("mode=" + mode);
			finish(race);
			int place = 0;
			while (race.session.standings[place][0] != 0)
				place++;
			String[] texts = {Texts.placeTexts[place], Texts.challengePlaceTexts[place], Texts.resultText};
			// Scans the row HEIGHT / 2 + 5 for the label colour to find the text's first and last
			// pixel.
			int width = race.labelText.width(texts[mode]), left = WIDTH, right = 0;
			for (int x = 0; x < WIDTH; x++)
			{
				if (pixel(x, HEIGHT / 2 + 5) == 0xffe000)
				{
					left = Math.min(left, x);
					right = x;
				}
			}
			// Centring gives left = WIDTH / 2 - width / 2: with WIDTH 240 and width 60, left is 90
			// and right is 150.
			assertEquals(WIDTH / 2 - width / 2, left);
			assertEquals(left + width, right);
		}
	}

	@Test
	public void resultsListEveryRacerInStandingsOrder()
	{
		RaceScreen race = racing("");
		finish(race);
		race.render(g, Controls.END);
		race.render(g, 0);
		int[][] standings = race.session.standings;
		// ResultsPanel's formula with textY HEIGHT / 6, bottom HEIGHT * 5 / 6 - 25 * HEIGHT /
		// WIDTH and five slots, four racers plus one.
		int rowHeight = (HEIGHT * 5 / 6 - 25 * HEIGHT / WIDTH - HEIGHT / 6) / 5;
		for (int i = 0; i < 4; i++)
		{
			int y = HEIGHT / 6 + i * rowHeight + rowHeight / 2 + 1;
			assertEquals(standings[i][0] == 0 ? 0x806000 : 0x202040, pixel(WIDTH - WIDTH / 5 - 7, y));
			assertEquals(0xffffff, pixel(WIDTH / 5 + 5, y));
		}
	}

	@Test
	public void skyAndNightComeFromTheSettings()
	{
		int[] colours = {0x80c0f0, 0x101838, 0x30a040};
		String[] settings = {"onsky=1\nondn=0", "onsky=1\nondn=1", "onsky=0\nondn=0"};
		for (int i = 0; i < 3; i++)
		{
			frames(racing(settings[i]), 1, 0);
			assertEquals(colours[i], pixel(WIDTH - 20, 40));
		}
	}
}
