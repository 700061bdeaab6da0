import org.junit.Test;
public class ProbeTest extends Headless
{
	@Test
	public void probe()
	{
		RaceScreen race = load("");
		for (int i = 0; i < 1300; i++) {
			race.render(g, Controls.ACCELERATE | (i > 450 && i < 480 ? Controls.RIGHT : 0));
			if (i % 50 == 0 || (race.player.trackPos >> 20) / 20 > 300 && i % 5 == 0 && i < 900) {
				StringBuilder b = new StringBuilder("f" + i + " t" + race.raceTime);
				for (Racer r : race.racers) b.append(" | " + (r.trackPos >> 20)/20 + "m lat" + (r.lateral>>20) + " v" + (r.speed>>20) + " lap" + r.lap + " r" + r.rank);
				System.out.println(b);
			}
		}
	}
}
