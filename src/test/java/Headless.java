import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's J2SE device without a window, and races loaded from the shipped settings, for the tests. */
public class Headless
{
	public static final int WIDTH = 176, HEIGHT = 220;
	public Image screen = Image.createImage(WIDTH, HEIGHT);
	public Graphics g = screen.getGraphics();

	static
	{
		Hashtable parts = new Hashtable();
		// Every call on the context or display component is answered from parts by method name, so
		// a method with no entry there returns null.
		EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(Headless.class.getClassLoader(),
				new Class[] {EmulatorContext.class, DisplayComponent.class}, (proxy, method, args) -> {
					Game game = Game.instance;
					DisplayAccess display = game == null ? null : MIDletBridge.getMIDletAccess(game).getDisplayAccess();
					// What the running MIDlet asks to repaint is painted off screen.
					if (method.getName().equals("repaintRequest") && display != null)
						display.paint(Image.createImage(WIDTH, HEIGHT).getGraphics());
					return parts.get(method.getName());
				});
		// The proxy is its own display component.
		parts.put("getDisplayComponent", context);
		// The table is filled before the device is built, so any part the device asks the context
		// for is already present.
		parts.put("getDeviceDisplay", new J2SEDeviceDisplay(context));
		parts.put("getDeviceFontManager", new J2SEFontManager());
		parts.put("getDeviceInputMethod", new J2SEInputMethod());
		J2SEDevice device = new J2SEDevice();
		device.init(context, "org/microemu/device/default/device.xml");
		DeviceFactory.setDevice(device);
		new Common(context);
	}

	/** The race of the shipped settings, with "key=value" lines put over them. */
	public static RaceScreen load(String changes)
	{
		// The newline keeps the first change off the file's last line; changes come after the
		// shipped lines and are put over them.
		byte[] settings = (new String(Resources.loadData("/race.cfg")) + "\n" + changes).getBytes();
		return Game.loadRace(new ConfigFile(settings), WIDTH, HEIGHT);
	}

	/** The same, with the intro over and the controls on. */
	public static RaceScreen racing(String changes)
	{
		RaceScreen race = load(changes);
		// Racer.controlsEnabled is static, so it stays on for races built after this one.
		race.introDone = true;
		race.countdown = 0;
		Racer.controlsEnabled = true;
		return race;
	}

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
		// Speeds are 20-bit fixed point, so this is 30.
		race.player.speed = 30L << 20;
		frames(race, 5, Controls.ACCELERATE);
	}

	public static long metres(long m)
	{
		// Twenty track units a metre in 20-bit fixed point; * binds before <<, so metres(1) is 20
		// << 20 = 20971520.
		return m * 20 << 20;
	}

	public int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, leaving 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
