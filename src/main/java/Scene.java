import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the game's 3D renderer, which is not part of this project. It fills the view with sky
 * and ground colours and draws the road and each racer as seen from above, round the camera that follows the
 * player (Racer.viewPoint, Racer.viewTarget), so that the race can be followed on screen.
 */
public final class Scene
{
	/** Pixels a metre. */
	private static final int SCALE = 3;
	/** The road is drawn in pieces this long, in track units, 20-bit. */
	private static final long PIECE = 100L << 20;

	public static Scene view;
	public static boolean skyEnabled, night;

	private Track track;
	private Racer[] racers;
	private int centreX, centreY, screenX, screenY;

	public Scene()
	{
		view = this;
	}

	public final void init()
	{
		skyEnabled = true;
		night = false;
	}

	public final void setup(Track track, Racer[] racers, ConfigFile config, RaceScreen screen)
	{
		this.track = track;
		this.racers = racers;
	}

	public final void release()
	{
		track = null;
		racers = null;
	}

	/**
	 * setup must come first, because track and racers are read here without checks.
	 */
	public final void render(Graphics g)
	{
		int w = g.getClipWidth(), h = g.getClipHeight();
		// With the sky off the ground fills the view. Otherwise the sky takes the top quarter.
		int horizon = skyEnabled ? h / 4 : 0;
		g.setColor(night ? 0x101838 : 0x80c0f0);
		g.fillRect(0, 0, w, horizon);
		g.setColor(night ? 0x0c2810 : 0x30a040);
		g.fillRect(0, horizon, w, h - horizon);
		centreX = w / 2;
		// The camera sits two thirds down the view, so more of the road ahead shows.
		centreY = h * 2 / 3;
		// Half the road width in track units: metres * 20 / 2.
		long half = track.width * 10;
		g.setColor(night ? 0x404048 : 0x808080);
		project(track.pointAt(0, -half, 0));
		int leftX = screenX, leftY = screenY;
		project(track.pointAt(0, half, 0));
		int rightX = screenX, rightY = screenY;
		// Each piece fills the quad between its start and end edges with two triangles.
		for (long pos = PIECE; pos <= track.length; pos += PIECE)
		{
			project(track.pointAt(pos, -half, 0));
			g.fillTriangle(leftX, leftY, rightX, rightY, screenX, screenY);
			leftX = screenX;
			leftY = screenY;
			project(track.pointAt(pos, half, 0));
			g.fillTriangle(leftX, leftY, rightX, rightY, screenX, screenY);
			rightX = screenX;
			rightY = screenY;
		}
		for (int i = 0; i < racers.length; i++)
		{
			Racer racer = racers[i];
			project(racer.location);
			// Track units / 20 give metres, and * SCALE gives pixels, before dropping the 20
			// fraction bits.
			int across = (int) (racer.width * SCALE / 20 >> 20);
			int along = (int) ((racer.frontLength + racer.rearLength) * SCALE / 20 >> 20);
			g.setColor(racer.driverType == 0 ? 0xe02020 : 0xf0e020);
			g.fillRect(screenX - across / 2, screenY - along / 2, across, along);
		}
	}

	/** Sets screenX and screenY to where a world point shows, the camera's heading pointing up. */
	private void project(Vec3 point)
	{
		long dx = point.x - Racer.viewPoint.x, dz = point.z - Racer.viewPoint.z;
		// The offset's parts along the heading and across it, the heading being a 20-bit unit
		// vector.
		long forward = (dx * Racer.viewTarget.x + dz * Racer.viewTarget.z) >> 20;
		long right = (dx * Racer.viewTarget.z - dz * Racer.viewTarget.x) >> 20;
		screenX = centreX + (int) (right * SCALE / 20 >> 20);
		// Screen y grows downward, so ahead is drawn upward.
		screenY = centreY - (int) (forward * SCALE / 20 >> 20);
	}
}
