import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The start: runs the race that /race.cfg describes on a full-screen canvas. */
public final class Game extends MIDlet implements CommandListener, Runnable
{
	/** Room for the lap times of a timed race, which has no lap count. */
	private static final int TIMED_RACE_LAPS = 100;
	/** The left soft key: the host shows no commands on a full-screen canvas, so this key gives Exit. */
	private static final int LEFT_SOFT_KEY = -6;

	public static Game instance;

	private RaceScreen race;
	private RaceCanvas canvas;
	private Command exit = new Command("Exit", Command.EXIT, 1);

	public Game()
	{
		instance = this;
	}

	/** Builds the session from the settings and loads the race through its stages. */
	public static RaceScreen loadRace(ConfigFile config, int width, int height)
	{
		Session session = new Session();
		session.config = config;
		session.trackData = Resources.loadData("/" + config.getString("track") + ".txt");
		session.mode = config.getValue("mode");
		int opponents = config.getValue("opponents");
		session.playerNames = new String[opponents + 1];
		// Takes the player's name and one per opponent. A names list shorter than opponents + 1
		// throws.
		System.arraycopy(config.getWords("names"), 0, session.playerNames, 0, opponents + 1);
		int laps = config.getValue("laps");
		// Two race values, then three per opponent: 2 opponents give 8 entries.
		session.layout = new int[2 + 3 * opponents];
		session.layout[0] = laps;
		session.layout[1] = config.getValue("timelimit");
		for (int i = 1; i <= opponents; i++)
		{
			// Standings id, then grid column and row: grid place i stands on side i % 2, as RaceScreen puts it.
			session.layout[3 * i - 1] = i;
			// Grid place 1 gets column 1 row 0, place 2 column 0 row 1, place 3 column 1 row 1.
			session.layout[3 * i] = i % 2;
			session.layout[3 * i + 1] = i / 2;
		}
		// laps 0 marks a timed race.
		session.lapTimes = new int[laps > 0 ? laps : TIMED_RACE_LAPS];
		RaceScreen.screenWidth = width;
		RaceScreen.screenHeight = height;
		RaceScreen race = new RaceScreen(new BitmapFont("font2", "font2", -1), new BitmapFont("font1", "font1", -1));
		// Each stage is entered once, in rising order from 10 to 90.
		for (int stage = 10; stage <= 90; stage += 10)
			race.enterStage(session, stage, width, height);
		return race;
	}

	/** The player's race is over: the screen shows the results. */
	public static void finishRace()
	{
		// Phase 3 shows the results.
		RaceScreen.instance.phase = 3;
	}

	protected void startApp()
	{
		// startApp also runs on resume. The race is built only the first time; a resume just
		// unpauses it.
		if (race == null)
		{
			canvas = new RaceCanvas();
			// Full-screen mode is set before the size is read, so the race is laid out for the
			// whole screen.
			canvas.setFullScreenMode(true);
			canvas.addCommand(exit);
			canvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(canvas);
			race = loadRace(new ConfigFile(Resources.loadData("/race.cfg")), canvas.getWidth(), canvas.getHeight());
			// The frame loop starts only once the race exists, because run() ends as soon as race
			// is null.
			new Thread(this).start();
		}
		race.paused = false;
	}

	protected void pauseApp()
	{
		race.paused = true;
	}

	/**
	 * Synchronized with paint, so a frame never renders a race while it is being disposed.
	 */
	protected synchronized void destroyApp(boolean unconditional)
	{
		if (race != null)
			race.dispose();
		// Clearing race ends the frame loop in run().
		race = null;
		instance = null;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/** The frame loop. */
	public void run()
	{
		while (race != null)
		{
			canvas.repaint();
			canvas.serviceRepaints();
			try
			{
				// The short sleep lets other threads run between frames. The frame rate follows
				// how long each repaint takes.
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private final class RaceCanvas extends Canvas
	{
		private int keys;

		protected void paint(Graphics g)
		{
			synchronized (Game.this)
			{
				if (race != null)
					race.render(g, keys);
			}
		}

		protected void keyPressed(int code)
		{
			if (code == LEFT_SOFT_KEY)
				commandAction(exit, this);
			// A key with no game action adds no bit.
			keys |= key(code);
		}

		protected void keyReleased(int code)
		{
			keys &= ~key(code);
		}

		/**
		 * Another screen covering the canvas pauses the race, and showNotify resumes it.
		 */
		protected void hideNotify()
		{
			if (race != null)
				race.paused = true;
		}

		protected void showNotify()
		{
			if (race != null)
				race.paused = false;
		}

		/** The Controls bit of a key. */
		private int key(int code)
		{
			switch (getGameAction(code))
			{
			case UP:
				return Controls.ACCELERATE;
			case DOWN:
				return Controls.BRAKE;
			case LEFT:
				return Controls.LEFT;
			case RIGHT:
				return Controls.RIGHT;
			case GAME_A:
				return Controls.GEAR_DOWN;
			case GAME_B:
				return Controls.GEAR_UP;
			case FIRE:
				return Controls.END;
			}
			return 0;
		}
	}
}
