import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's J2SE device without a window, and races loaded from the shipped settings, for the tests. */
public class Headless
{
	public static final int WIDTH = 176, HEIGHT = 220;
	public Image screen;
	public Graphics g;

	static
	{
		EmulatorContext context = new EmulatorContext()
		{
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();
			private InputMethod input = new J2SEInputMethod();

			/** Paints the running MIDlet's screen, off screen, whenever it asks for a repaint. */
			public DisplayComponent getDisplayComponent()
			{
				return (DisplayComponent) Proxy.newProxyInstance(Headless.class.getClassLoader(),
						new Class[] {DisplayComponent.class}, (proxy, method, args) -> {
							Game game = Game.instance;
							DisplayAccess display = game == null ? null : MIDletBridge.getMIDletAccess(game).getDisplayAccess();
							if (display != null && method.getName().equals("repaintRequest"))
								display.paint(Image.createImage(WIDTH, HEIGHT).getGraphics());
							return null;
						});
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return display;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public InputStream getResourceAsStream(String name)
			{
				return Headless.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context, "org/microemu/device/default/device.xml");
		DeviceFactory.setDevice(device);
		new Common(context);
	}

	public Headless()
	{
		screen = Image.createImage(WIDTH, HEIGHT);
		g = screen.getGraphics();
	}

	/** The shipped settings, with "key=value" lines put over them. */
	public static ConfigFile settings(String changes)
	{
		return new ConfigFile((new String(Resources.loadData("/race.cfg")) + "\n" + changes).getBytes());
	}

	public static RaceScreen load(String changes)
	{
		return Game.loadRace(settings(changes), WIDTH, HEIGHT);
	}

	/** A race loaded from the settings with the intro over, the controls on. */
	public static RaceScreen racing(String changes)
	{
		RaceScreen race = load(changes);
		race.introDone = true;
		race.countdown = 0;
		Racer.controlsEnabled = true;
		return race;
	}

	/** n frames with the given keys. */
	public void frames(RaceScreen race, int n, int keys)
	{
		for (int i = 0; i < n; i++)
			race.render(g, keys);
	}

	/** Puts the player a metre before the line on its last lap, at speed, and drives it over. */
	public void finish(RaceScreen race)
	{
		race.player.lap = race.targetLaps;
		race.player.lapArmed = true;
		race.player.trackPos = race.track.startPosition - metres(1);
		race.player.speed = 30L << 20;
		frames(race, 5, Controls.ACCELERATE);
	}

	public static long metres(long m)
	{
		return m * 20 << 20;
	}

	public int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
