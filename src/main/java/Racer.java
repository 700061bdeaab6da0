/**
 * A car on the track: the player's (driver type 0), driven by the keys, or an opponent's (1), which drives the
 * lap on its own. Speeds are metres per second and track places twentieths of a metre, 20-bit fixed point.
 */
public final class Racer extends Entity
{
	/**
	 * ONE is 1.0, so 3 m/s is 3 << 20.
	 */
	private static final long ONE = 1L << 20;
	private static final int GEARS = 5;
	/** Slowing down with neither throttle nor brake, in metres per second squared. */
	private static final long DRAG = 3 * ONE;
	/** The fastest a car moves sideways when steering, in metres per second. */
	private static final long SIDE_SPEED = 6 * ONE;
	/** How far ahead a road sign comes into view, in track units. */
	private static final long SIGN_REACH = 60 * 20 * ONE;

	/** The camera: where the player is and which way it faces. */
	public static Vec3 viewPoint = new Vec3();
	public static Vertex viewTarget = new Vertex();
	/** False until the intro ends: nobody moves. */
	public static boolean controlsEnabled;

	public Vec3 location = new Vec3(), direction = new Vec3();
	public long trackPos, lastTrackPos, lateral, speed, topSpeed, speedScale = ONE, height, signProgress;
	public long frontLength = 40 * ONE, rearLength = 40 * ONE, width = 36 * ONE;
	public int rank, lap, steer, gear, signIndex = -1, driverType, lapTime, bestLap;
	/** How hard the car steers at each step of abs(steer), 20-bit. */
	public int[] steerTable = {0, (int) ONE / 4, (int) ONE / 2, (int) ONE * 3 / 4, (int) ONE};
	public boolean lapArmed, finished, automatic;
	public Racer ahead, behind;

	private Track track;
	private Controls controls;
	private long acceleration, braking, lane;
	/** 1 accelerating, -1 braking, 0 rolling. */
	private int throttle;
	private int lastKeys;

	public Racer(Track track, Session session, String name, Controls controls, ConfigFile config, int driverType)
	{
		this.track = track;
		this.controls = controls;
		this.driverType = driverType;
		// The settings are whole numbers, shifted into 20-bit fixed point.
		topSpeed = (long) config.getValue("topspeed") << 20;
		acceleration = (long) config.getValue("accel") << 20;
		braking = (long) config.getValue("brake") << 20;
		// Opponents always change gear on their own.
		automatic = driverType != 0 || config.getValue("automatic") == 1;
		if (driverType != 0)
			speedScale = ((long) config.getValue("aipace") << 20) / 100;
	}

	/** An opponent keeps to its grid column's side of the road, a quarter of the width out. */
	public final void setGridColumn(int column)
	{
		// track.width is in metres, so * 20 gives track units. Column 0 aims a quarter width to
		// one side, at a negative lateral, and column 1 the same to the other.
		lane = (2 * column - 1) * (track.width / 4L * 20L);
	}

	/** Opponents further up the grid drive a little slower, 3% a row, so that the field spreads out. */
	public final void setGridRow(int row)
	{
		// Row 2 takes 6% off, so a speedScale of 1.0 becomes 0.94.
		speedScale -= row * 3 * ONE / 100;
	}

	public final void setPosition(long x, long y, long z)
	{
		location.x = x;
		location.y = y;
		location.z = z;
	}

	/** Stands the car still at its track position and lateral offset, ready to race. */
	public final void reset()
	{
		speed = 0;
		steer = 0;
		throttle = 0;
		gear = 1;
		lapTime = 0;
		bestLap = 0;
		finished = false;
		signIndex = -1;
		signProgress = 0;
		// The last and current positions start equal, so the first move starts from here.
		lastTrackPos = trackPos;
		place();
	}

	/** Reads the keys: throttle, brake, steering and, with manual gears, the gear. */
	public final void applyControls()
	{
		// Keys are ignored before the intro ends and after the finish, so the car rolls to a stop.
		int keys = controlsEnabled && !finished ? controls.keys : 0;
		// Accelerate wins when both are held.
		throttle = (keys & Controls.ACCELERATE) != 0 ? 1 : (keys & Controls.BRAKE) != 0 ? -1 : 0;
		if ((keys & Controls.LEFT) != 0)
			steer = Math.max(steer - 1, 1 - steerTable.length);
		else if ((keys & Controls.RIGHT) != 0)
			steer = Math.min(steer + 1, steerTable.length - 1);
		else
			steer = 0;
		// Gear keys act only on the press, so holding one changes a single gear.
		int pressed = keys & ~lastKeys;
		lastKeys = keys;
		if (!automatic && (pressed & Controls.GEAR_UP) != 0 && gear < GEARS)
			gear++;
		if (!automatic && (pressed & Controls.GEAR_DOWN) != 0 && gear > 1)
			gear--;
	}

	/** The player's step: speed from the controls, then the move, the camera and the next road sign. */
	public final void drive(long dt)
	{
		long limit = topSpeed * speedScale >> 20;
		// With manual gears each gear allows a fifth of the limit: gear 2 of 5 caps the speed at
		// 40%.
		accelerate(dt, automatic ? limit : limit * gear / GEARS);
		move(dt);
		viewPoint.set(location);
		viewTarget.set(direction.x, direction.z);
		signIndex = -1;
		signProgress = 0;
		// Only signs within SIGN_REACH count. With none in reach, signIndex stays -1.
		long nearest = SIGN_REACH;
		for (int i = 0; TrackBase.signFrames != null && i < TrackBase.signFrames.length; i += 2)
		{
			// Distance ahead round the loop. Adding length keeps it non-negative, so a sign just
			// passed is nearly a lap away.
			long distance = (TrackBase.signFrames[i + 1] - trackPos + track.length) % track.length;
			if (distance < nearest)
			{
				nearest = distance;
				signIndex = i / 2;
			}
		}
		if (signIndex >= 0)
			signProgress = ONE - nearest * ONE / SIGN_REACH;
	}

	/** Every racer, every frame: an opponent drives towards the track's speed curve at its place. */
	public final void update(long dt)
	{
		// The player is moved by drive() instead.
		if (driverType == 0)
			return;
		long target = 0;
		if (controlsEnabled && !finished)
			target = ((long) track.speedCurve[track.faceAt(trackPos, 0)] << 20) * speedScale >> 20;
		// Below the target the opponent accelerates, otherwise it brakes. After the finish it
		// rolls on drag alone.
		throttle = finished ? 0 : speed < target ? 1 : -1;
		accelerate(dt, topSpeed * speedScale >> 20);
		// Stops at the target rather than overshooting it within a step. With throttle 0 nothing
		// is clamped.
		if ((speed - target) * throttle > 0)
			speed = target;
		move(dt);
	}

	private void accelerate(long dt, long limit)
	{
		if (throttle > 0)
			speed += acceleration * dt >> 20;
		else
			speed -= (throttle < 0 ? braking : DRAG) * dt >> 20;
		// Speed never drops below 0 or passes the limit.
		speed = Math.max(0, Math.min(speed, limit));
		if (automatic)
			gear = (int) Math.min(GEARS, 1 + speed * GEARS / topSpeed);
	}

	/** Moves the car by its speed along the track and sideways within the road. */
	private void move(long dt)
	{
		lastTrackPos = trackPos;
		// Track units are twentieths of a metre, hence * 20. The modulo wraps at the end of the
		// lap. Speed is never negative, so the position stays non-negative.
		trackPos = (trackPos + (speed * 20 * dt >> 20)) % track.length;
		// Sideways speed is capped at SIDE_SPEED and never passes the forward speed, so a standing
		// car cannot slide.
		long side = Math.min(speed, SIDE_SPEED) * 20 * dt >> 20;
		if (driverType == 0)
			lateral += (steer < 0 ? -side : side) * steerTable[Math.abs(steer)] >> 20;
		else
			lateral += Math.max(-side, Math.min(lane - lateral, side));
		// Half the road is width * 10 track units (metres * 20 / 2). Less the car's half width,
		// that keeps the whole car on it.
		long edge = track.width * 10 - width / 2;
		lateral = Math.max(-edge, Math.min(lateral, edge));
		place();
	}

	/** Puts location and direction where trackPos and lateral say. */
	private void place()
	{
		location.set(track.pointAt(trackPos, -lateral, height));
		// A point 20 * ONE ahead is one metre on. Dividing by 20 leaves the face's 20-bit unit
		// direction, unless that metre crosses a corner.
		Vec3 ahead = track.pointAt(trackPos + 20 * ONE, -lateral, height);
		direction.x = (ahead.x - location.x) / 20;
		direction.z = (ahead.z - location.z) / 20;
	}
}
