/*
 * Vibrates for ms milliseconds; skipped while Game.instance is null.
 */
import javax.microedition.lcdui.Display;

public final class Feedback
{
	public static void vibrate(int ms)
	{
		if (Game.instance != null)
			Display.getDisplay(Game.instance).vibrate(ms);
	}
}
