/*
 * Runs one race screen: enterStage builds its resources in numbered stages, and render then drives
 * every frame. In the race phase each frame measures and smooths the frame time, updates lap
 * counts and finishing through updateRacers, re-ranks the racers, updates every registered slot
 * entity, moves the player, and draws the scene and HUD. The racers array, its ahead/behind links,
 * the rank fields and session.standings are shared by the ranking, lap, collision and result code.
 * Stages must run in order: 2x creates slots and scene, 3x loads the track, 4x spawns racers into
 * slots, and 5x sets frameRate before the first render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen
{
	public Track track;
	public Session session;		
	public Racer player = null;
	public Racer[] racers = null;
	
	public Controls controls = new Controls();
		
	public Scene scene;
	
	public int raceTime;
	
	public boolean finished;
	
	public boolean done;
	
	private BitmapFont titleFont, hudFont;
	
	public BitmapFont hudText, labelText;
		
	/**
	 * Slot registry bookkeeping: slotCount counts live entries, firstSlot..lastSlot bound the
	 * range that updateSlots scans, and nextFreeSlot is where registerSlot starts searching.
	 * lastSlot starts at -1, so an empty registry makes the update loop run zero times.
	 */
	private int slotCount = 0;
	public Entity[]  slots;
	
	private int firstSlot = 0;
	private int lastSlot  = firstSlot - 1;
	private int nextFreeSlot = 0;
	
	public static RaceScreen instance;
	
	public Animation startScreen;
	
	public byte phase;
	
	private ResultsPanel resultsPanel;
	
	private String[] playerNames = null;
	
	/**
	 * Per-racer lap events produced in updateRacers; only a counted lap crossing yields EVENT_LAP.
	 */
	private static final int EVENT_NONE = 0;
	private static final int EVENT_LAP = 1;

	public Image arrowImage = null; 
	
	public int arrowHeight;
	
	public int[] speedTable = null;
	
	/**
	 * Track positions of bonus marks in whole units; drawBonus shifts them up by 20 bits to
	 * compare with trackPos, and bonusIndex names the next mark, cycling back to the first.
	 */
	private int[] bonusTimes = null;
	
	private int bonusIndex = 0;
	
	/**
	 * One (column, row) pair per AI racer, filled by loadLayout and applied in spawnRacers.
	 */
	private int[] gridPositions;

	public int playerSlot;
	
	private Image leftIcon, rightIcon;
	
	public boolean paused;
	
	private long lastFrameTime = 0;
	
	/**
	 * Adjusted by computeFrameTime: it only rises while below 6 and only falls while above 1, so
	 * it stays within 1..6.
	 */
	private int frameSkip = 3;
		
	/**
	 * Counts frames in which the finished player stands still; more than 35 ends the race without
	 * a key press.
	 */
	public int overtimeFrames = 0;
		
	/**
	 * A targetLaps of 0 selects a timed race, in which timeLimit (milliseconds, compared with
	 * raceTime) decides the finish instead of laps.
	 */
	public int racerCount, targetLaps, timeLimit, timeLeft;
		
	public long startPosition = 0;
	
	private long fractionalTime;
	
	private long sampleCount, frameTimeSum, averageFrameTime;
		
	private Animation roadSign;
	
	private Image automaticIcon;
	private Image manualIcon;
	
	public int introFrame = 0;
	public boolean introDone = false; 
	/**
	 * Pixel height offset of each of the 15 RPM bars, measured up from the bottom edge in drawHud.
	 */
	public int[] rpmBars = new int[]{3,5,7,9,10,11,11,11,11,11,11,11,11,11,11};	
	
	/**
	 * Racers are only updated while this is at or below 0; drawHud sets it to 0 once the intro
	 * animation ends.
	 */
	public long countdown = 64 * 65536;
	public int bonusCount;
	/**
	 * -1 means no bonus label; a bonus sets it to 100 and each drawBonus call takes 10, so the
	 * label shows for 11 frames (100 down to 0).
	 */
	private int bonusFadeTimer = -1;
	private int bonusValue;
	public static int screenWidth = 320;
	public static int screenHeight = 240;
		
	public RaceScreen(BitmapFont ht,BitmapFont lt)
	{
		// arrowImage is always null here because its initializer runs first, so the image is
		// always loaded.
		instance = this;
		hudText = ht;
		labelText = lt;
		if(arrowImage == null)
			arrowImage = Resources.loadImage("/igm_arrow.png");
		arrowHeight = arrowImage.getHeight();
		startScreen = new Animation("start");
	}
			
	public final void enterStage(Session info, int stage, int sw, int sh)
	{
		// Dispatches on the tens digit, so stage 34 runs case 3; each call also sleeps 100 ms and
		// asks for garbage collection.
		switch (stage / 10)
		{
		case 2:
			slots = new Entity[16];
			scene = new Scene();
			Scene.view.init();
			break;
		case 3:			
			this.session = info;
			byte[] trackData = session.trackData;
			// Clears the session's reference so only the local one is left once the track has been
			// loaded.
			session.trackData = null; // Free
			track = new Track();
			track.load(trackData,scene,session.config,false);
			startPosition = track.startPosition;
			this.speedTable = track.speedCurve;
			bonusTimes = TrackBase.bonusMarks;			
			break;
		case 4:
			this.playerNames = info.playerNames;
			// The player is always placed at index 0; loadLayout reads this.session, which case 3
			// must already have set.
			loadLayout(info.layout, 0);
			spawnRacers(startPosition);
			Racer.viewPoint.set(player.location);
			Racer.viewTarget.set(player.direction.x,player.direction.z);
			break;
		case 5:			
			// computeFrameTime divides by this value, so this stage has to run before the first
			// race frame.
			frameRate = new ConfigFile(Resources.loadData("/driver.cfg")).getValue("basic.fps");
			break;
		case 1:
			roadSign = new Animation("roadsign");
			titleFont = new BitmapFont("font2","font2", -1);
			hudFont = new BitmapFont("font1","font1", -1);
			leftIcon = Resources.loadImage("001");
			rightIcon = Resources.loadImage("002");
			automaticIcon = Resources.loadImage("at");
			manualIcon = Resources.loadImage("mt");
			break;
		case 8: // ---------------------------------------- Set day/night
			Scene.night = info.config.getValue("ondn") == 1;
			Scene.skyEnabled = info.config.getValue("onsky") == 1;
			break;
		case 9:	// ---------------------------------------- Init
			Scene.view.setup(track, racers, info.config,this);
			overtimeFrames = 0;
			break;
		case 7:
			resultsPanel = new ResultsPanel(track.panelData,this, 
					sw/5,sh/6,
					sw-sw/5-5,(sh*5/6) - 25*sh/screenWidth,
					sw/5,sh/6, 
					0,true,
					sw,screenHeight);
			break;		
		}
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{			
		}
		System.gc();
	}
		
		
	private void loadLayout(int[] layout, int playerIndex)
	{

		// Layout holds laps, time limit, then three ints per AI (id, grid column, grid row). A
		// length of 11 gives (11-2)/3 = 3 AI racers, and the increment below adds the player for a
		// count of 4.
		racerCount = (layout.length - 1 - 1) / 3;
		gridPositions = new int[2*racerCount];
		for (int i = 0; i < racerCount; i++)
		{
			gridPositions[2 * i + 0] = layout[1 + 1 + 3 * i + 1];
			gridPositions[2 * i + 1] = layout[1 + 1 + 3 * i + 2];
		}
		racerCount++;
		playerSlot = playerIndex;
		if (playerSlot >= racerCount)
			playerSlot = racerCount - 1;
		// Row i holds the racer's id in [0] (0 for the player) and the race result in [1]: time in
		// ms for lap races, distance for timed ones.
		session.standings = new int[racerCount][2];
		
		int aiIndex = 0;
		for (int i = 0; i < racerCount; i++)
		{
			session.standings[i] = new int[2];
			session.standings[i][1] = 0;
			if (i == playerSlot)
				session.standings[i][0] = 0;
			else
			{
				session.standings[i][0] = layout[1 + 1 + 3 * aiIndex + 0];
				aiIndex++;
			}
		}

		targetLaps = layout[0];
		timeLimit = layout[1];
		timeLeft = timeLimit;
	}
		
	private void releaseRacers()
	{
		if (racers != null)
		{
			for (int i = 0; i < racers.length; i++)
			{
				unregisterSlot(racers[i]);
				racers[i] = null;
			}
		}
		player = null;
		racers = null;
	}

	private void spawnRacers(long startPos)
	{
		// Places the grid 100<<20 units per racer behind the start and wraps the result into the
		// track length.
		long gridStart = (startPos - 100L * (1 << 20) * racerCount + track.length) % track.length;
		Sky.startOffset = gridStart;
		racers = new Racer[racerCount];
		int aiIndex = 0;
		for (int i = 0; i < racers.length; i++)
		{
			if (i == playerSlot)
			{
				player = new Racer(track, session, playerNames[0],controls,session.config,0);
				racers[i] = player;
			}
			else
			{
				racers[i] = new Racer(track,session,playerNames[aiIndex+1],controls,session.config,1);
				racers[i].setGridColumn(gridPositions[2 * aiIndex + 0]);
				racers[i].setGridRow(gridPositions[2 * aiIndex + 1]);
				aiIndex++;
			}

			Vec3 tmp;
			// Even slots go on one side of the centre line and odd slots on the other, giving two
			// grid columns.
			if (i % 2 == 0)
				tmp = track.pointAt(gridStart + 100L * (1 << 20) * i, track.width / 4L * 20L, 0);
			else
				tmp = track.pointAt(gridStart + 100L * (1 << 20) * i, -(track.width / 4L) * 20L, 0);
						
			racers[i].location.set(tmp);
			
			long val = track.positionAt(racers[i].location.x, racers[i].location.z, 0);
			racers[i].trackPos = val;
			racers[i].lastTrackPos = val;
			
			int iFaceIndex = track.faceAt(val, 0);
			racers[i].lateral = track.lateralOffset(racers[i].location.x,racers[i].location.z,iFaceIndex);
						
			Vec3 tmp2 = track.faceCenter(iFaceIndex);
			racers[i].setPosition(racers[i].location.x + tmp2.x,
					racers[i].location.y,
					racers[i].location.z + tmp2.z);
			
			racers[i].reset();
			
			// Racer 0 gets rank racerCount and the last racer gets rank 1, matching the grid
			// order, before sortRacers reorders by distance.
			racers[i].rank = racerCount - i;
			
			racers[i].lap = 1;
			
			// Armed only if the racer already sits within nearRange past the line; otherwise the
			// first forward crossing just arms it and counts no lap.
			racers[i].lapArmed = this.isInRange(racers[i].trackPos,startPosition);
			
			// Link up
			if (i > 0)
			{
				racers[i].ahead = racers[i - 1];
				racers[i - 1].behind = racers[i];
			}

			// Activate
			registerSlot(racers[i]);
		}
		// Stays off until the intro sequence in drawHud completes.
		Racer.controlsEnabled = false;
	}
	
	// True when tDiff lies less than the track's near range ahead of tStart
	public final boolean isInRange(long tDiff, long tStart)
	{
		// Difference is wrapped into the track length: with length 1000, nearRange 50, tDiff 10
		// and tStart 980 gives (10-980+1000)%1000 = 30, which is true.
		long diff = ((tDiff-tStart) + track.length) % track.length;
		if (diff < track.nearRange)
			return true;
		return false;
	}
	
	public final void dispose()
	{
		roadSign = null;
		Scene.view.release();
		startScreen = null;
		resultsPanel = null;
		track= null;
		this.session = null;
		
		titleFont = null;
		hudFont = null;
		track = null;
		leftIcon = null;		
		// Must come before slots is cleared, because unregisterSlot writes into the slots array.
		releaseRacers();
				
		if (slots != null)
		{
			for (int i = 0; i < slots.length; i++)
				slots[i] = null;
		}
		slots = null;
		scene = null;		
		RaceScreen.instance = null;
		session = null;
		System.gc();
	}
		
	private long frameRate = 0;
		
	private long computeFrameTime()
	{	
		long currentTime, frameTime;
		currentTime = System.currentTimeMillis();
		if (lastFrameTime == 0)
			lastFrameTime = currentTime;
		frameTime = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		// With frameRate 25 the limit is 40-6 = 34 ms and the half is 17. A 10 ms frame raises
		// frameSkip, sleeps 7 ms and reports 17; a 50 ms frame exceeds 42, lowers frameSkip and
		// reports 34. The result therefore stays within halfLimit..frameLimit.
		long frameLimit = ((1000L/frameRate)-6), 
		halfLimit = frameLimit / 2;
		if (frameTime < frameLimit)
		{
			if (frameTime < frameLimit * 3L / 4L && frameSkip < 6)
				frameSkip++;
			if (frameTime < halfLimit)
			{
				try
				{
					Thread.sleep(halfLimit - frameTime);
				}
				catch (Exception err)
				{
				}
				frameTime = halfLimit;
			}
		}
		if (frameTime > frameLimit)
		{
			if (frameTime > frameLimit * 5L / 4L && frameSkip > 1)
				frameSkip--;
			frameTime = frameLimit;
		}
		return frameTime;
	}
	
	public final void render(Graphics g, int keyPressed)
	{
		if(paused) return;
		long frametime;
		
		// Phase 0 runs the race and phase 3 shows the results panel; any other phase draws
		// nothing.
		switch (phase)
		{
		case 0: // Race Action!
			
			frametime = computeFrameTime();

			frametime = smoothFrameTime(frametime);

			if (phase == 0)
			{
				if(countdown <= 0) updateRacers(frametime,true);
				if (player.finished)
				{
					if (player.speed == 0)
						overtimeFrames++;
					if ((keyPressed & Controls.END) != 0 || overtimeFrames > 35){
						Game.finishRace();
						done = true;
					}
				}				
			}			
			// Clock advances at the same speed as real time
			advanceClock(keyPressed,(frametime << 20) / 1000);
			this.renderFrame(g);
			break;
		case 3:
			resultsPanel.paint(g);
			return;
		}			
	}
	
	private void updateRacers(long frametime, boolean stats)
	{
		if(stats)
		{
			if(!player.finished)
			{
				// raceTime counts milliseconds until the player finishes, after which it is copied
				// into the session each frame.
				raceTime += frametime;
			}
			else
			{
				session.finalTime = raceTime;
			}
		}
		for (int i = 0; i < racerCount; i++)
		{
			if (racers[i].finished) continue;	
			
			racers[i].lapTime+= frametime;
			
			// True when the racer moved forward by less than nearRange since the last frame, which
			// separates a real crossing from a reverse or jump.
			boolean prevPositionInRange = this.isInRange(racers[i].trackPos,
					racers[i].lastTrackPos);
		
			boolean currPositionInRange = this.isInRange(racers[i].trackPos,this.startPosition);
			boolean lastPositionInRange = isInRange(racers[i].lastTrackPos,startPosition);
			
			// Leaving the zone past the line without a small forward step, for example by
			// reversing back over it, disarms the lap so re-crossing only re-arms it.
			if(lastPositionInRange && !currPositionInRange && !prevPositionInRange)
			{
				racers[i].lapArmed = false;				
			}
				
			int event = EVENT_NONE;
			// A lap counts only on a forward step into the zone just past the start line while
			// armed.
			if (!lastPositionInRange && currPositionInRange && prevPositionInRange)
			{
				// Generate an event, but not the first time around!
				if(racers[i].lapArmed)
				event = EVENT_LAP;
				racers[i].lapArmed = true;
				
			}
			if (event == EVENT_LAP)
			{
				if(i == playerSlot){
					session.lapTimes[racers[i].lap-1] = raceTime;
				}
				racers[i].lap++;
				if (racers[i].bestLap == 0)
					racers[i].bestLap = racers[i].lapTime;
				else
					{
					racers[i].bestLap = (racers[i].bestLap < racers[i].lapTime ? racers[i].bestLap : racers[i].lapTime);
					}
				racers[i].lapTime = 0;
			}
			if (targetLaps > 0)
			{
				// With targetLaps 3 a racer finishes when lap reaches 4, after three counted
				// crossings; the result is indexed by racer slot, not by place.
				if (racers[i].lap >= targetLaps+1)
				{
					// Set position
					sortRacers();
					racers[i].finished = true;
					if (stats)
						session.standings[i][1] = raceTime;
				}
			}
			else
			{
				// Enough time to pass the line.
				if (raceTime > timeLimit)
				{
					// Set position
					sortRacers();
					racers[i].finished = true;
					if (stats)
					{
						long d = racerDistance(i);
						if (d < 0) d = 0;
												
						session.standings[i][1] = (int) (d >> 20);
					}
				}
			}
		}
		// The finished flag makes the estimation and sorting of results happen only once.
		if(player.finished && !finished)
		{
			finishRemainingRacers();
			sortStandings();
			finished = true;
		}
	}

	private long racerDistance(int index)
	{
		int l;
		// Completed laps are lap-1 once armed and lap-2 before the racer has crossed the line.
		// With lap 2, armed, and a quarter lap past the start, the result is (L + L/4)/20.
		if (racers[index].lapArmed)
			l = racers[index].lap-1;
		else
			l = racers[index].lap-2;
		return (l*track.length + ((racers[index].trackPos - startPosition) + track.length) % track.length) / 20;
	}
	
	private void finishRemainingRacers()
	{
		for (int i = 0; i < racerCount; i++)
		{
			// finish remaining racers
			if (i != playerSlot && !racers[i].finished)
			{
				long factor;
				if (targetLaps > 0)
				{										
					long dist = racerDistance(i);
					if (dist < 0) dist = 0;
										
					long max= targetLaps*track.length/20;
					
					// Estimates each unfinished AI racer at half its top speed. For a lap race the
					// remaining distance is turned into extra milliseconds, e.g. 500 units at a
					// factor of 250 adds 2000 ms; for a timed race the distance still coverable in
					// the remaining time is added.
					factor = (racers[i].topSpeed/2 * racers[i].speedScale) >> 20;
										
					long sub= max-dist; // Add the last bit
					
					sub = sub * 1000 / factor;
					
					session.standings[i][1] = raceTime + (int)sub;
				}
				else
				{
					factor = racerDistance(i);
					if (factor < 0) factor = 0;
					factor+= ((racers[i].topSpeed/2 * racers[i].speedScale) >> 20) *
							(timeLimit-raceTime)/1000;					

					session.standings[i][1] = (int) (factor>>20);
				}
				// set position
				racers[i].finished = true;
			}
		}
	}

	private int sortStandings()
	{
		int r = playerSlot;
		int tmpi;
		// Exchange sort of the result rows: ascending time for lap races and descending distance
		// for timed races. r follows the row that started at playerSlot, and its final index is
		// returned.
		for (int i = 0; i < racerCount; i++)
		{
			for (int j = i+1; j < racerCount; j++)
			{
				boolean swap = false;
				if (targetLaps > 0)
					swap = session.standings[i][1] > session.standings[j][1];
				else
					swap = session.standings[i][1] < session.standings[j][1];
				if (swap)
				{
					// Swap
					tmpi = session.standings[i][0];
					int tmptime = session.standings[i][1];
					session.standings[i][0] = session.standings[j][0];
					session.standings[i][1] = session.standings[j][1];
					session.standings[j][0] = tmpi;
					session.standings[j][1] = tmptime;
					// Keep track of 'r', the player's position
					if (i == r)
						r = j;
					else
						if (j == r)
							r = i;
				}
			}
		}
		return r;
	}
	
	/**
	 * Exchanges two racers in the doubly linked ahead/behind chain without touching the array. The
	 * three cases cover j directly ahead of i, j directly behind i, and two non-adjacent racers,
	 * because adjacent pairs would otherwise link to themselves.
	 */
	private void swapRacers(int i, int j)			
	{
		Racer iAhead = racers[i].ahead;
		Racer iBehind = racers[i].behind;
		
		Racer jAhead = racers[j].ahead;
		Racer jBehind = racers[j].behind;
		
		if(iAhead == racers[j]){
			racers[i].ahead = jAhead;
			if(jAhead != null)jAhead.behind = racers[i];
			
			racers[i].behind = racers[j];
			
			racers[j].ahead = racers[i];
			
			racers[j].behind = iBehind;
			if(iBehind!=null)iBehind.ahead = racers[j];
		}else if(iBehind == racers[j]){
			racers[i].ahead = racers[j];
			racers[i].behind = jBehind;
			if(jBehind!=null)jBehind.ahead = racers[i];
			
			racers[j].ahead = iAhead;
			if(iAhead != null)iAhead.behind = racers[j];
			
			racers[j].behind = racers[i];
		}else{		
			racers[i].ahead = jAhead;
			if(jAhead != null)jAhead.behind = racers[i];
			
			racers[i].behind = jBehind;
			if(jBehind != null)jBehind.ahead = racers[i];
			
			racers[j].ahead = iAhead;
			if(iAhead != null)iAhead.behind = racers[j];
			
			racers[j].behind = iBehind;
			if(iBehind!=null)iBehind.ahead = racers[j];
		}	
	}
	
	private void advanceClock(int keyPressed,long dt)
	{		
		fractionalTime += dt;		
		// Keeps the accumulated fraction below one second in the 20-bit scale.
		if (fractionalTime > 1 << 20)
			fractionalTime -= 1 << 20;
		
		// Ranks are refreshed before the keys are stored and the simulation steps.
		sortRacers();
		
		controls.keys = keyPressed;
		updateSimulation(dt);
	}

	private void updateSimulation(long dt)
	{	
		updateSlots(dt);
		stepPlayer(dt);
	}
	
	
	private void sortRacers()
	{
		for (int i = 0; i < racerCount; i++)
		{
			for (int j = i+1; j < racerCount; j++)
			{
		
				boolean swap = false;
							
				// Finished racers keep the rank they had when they finished.
				if(racers[i].finished || racers[j].finished)
					continue;
				
				long i_dist = racerDistance(i);
				long j_dist = racerDistance(j);
				
				// The greater distance must hold the smaller rank number: with i at rank 1 behind
				// j at rank 2, the ranks swap so that j becomes rank 1.
				if(i_dist < j_dist)
					swap = racers[i].rank < racers[j].rank;
				else if(i_dist > j_dist)
					swap = racers[i].rank > racers[j].rank;
				
				if (swap)
				{
					int tmp = racers[i].rank;
					racers[i].rank  = racers[j].rank;						
					racers[j].rank  = tmp;
					
					swapRacers(i,j);
				}
			}
		}	
	}
	
	/**
	 * Handles player racing & collisions
	 * @param dt frame time
	 */
	
	private void stepPlayer(long dt)
	{
		// Collisions are separated before the player's input and movement are applied; the other
		// racers move through their slot update.
		resolveCollisions(dt);		
		player.applyControls();		
		player.drive(dt);
	}
		
	private void resolveCollisions(long dt)
	{
		boolean crash = false;
		
		for (int i = 0; i < racers.length; i++)
		{
			for (int j = i+1; j < racers.length; j++)
			{
				Racer ai = racers[i];			
				Racer aj = racers[j];
				if (ai == null || aj == null)
					continue;
				// Each racer is treated as a box: half its front-plus-rear length along the track
				// and half its width across it.
				long aj_halfSize = (aj.frontLength+aj.rearLength)/2;
				long aj_w = aj.width/2;
				long aj_ht= aj.width/2;
				long ai_halfSize = (ai.frontLength+ai.rearLength)/2;
				long ai_w = ai.width/2;
				long ai_ht= ai.width/2;
				long steerShift;
				steerShift = 0;
				
				if(ai == player){
					// For the player, the steering angle widens the lateral box: the centre shifts
					// by half the steer offset and the half-span grows by the whole offset.
					steerShift = (ai.steerTable[Math.abs(ai.steer)]*ai_ht) >> 20;
					if(ai.steer < 0)steerShift = -steerShift;
				}
				long ai_centre = ai.lateral+steerShift/2;
				long ai_halfSpan = ai_w+Math.abs(steerShift);

					steerShift = 0;
					
					if(aj == player){
						steerShift = (aj.steerTable[Math.abs(aj.steer)]*aj_ht) >> 20;
						if(aj.steer < 0)steerShift = -steerShift;
					}
					long aj_centre =  aj.lateral + steerShift/2;
				
					long aj_halfSpan = aj_w + Math.abs(steerShift);
					
					// Uses the shorter way around the lap so that cars on either side of the start
					// line still collide.
					long dSegment = Math.abs(ai.trackPos-aj.trackPos);
				
					if(dSegment > track.length / 2)
					{
						dSegment = track.length - dSegment;
					}
					long dHorizontal = Math.abs(ai_centre-aj_centre);
				
					long segmentOverlap = dSegment-(ai_halfSize+aj_halfSize);
					long horizontalOverlap = dHorizontal-(ai_halfSpan+aj_halfSpan);
				
					// Both overlaps are negative only when the boxes intersect; vibration fires if
					// either racer has driver type 0, which the player is created with.
					if(segmentOverlap<0 && horizontalOverlap <0){
						
						if(ai.driverType == 0 || aj.driverType == 0){
							crash = true;
						}
												
						// Pushes the cars apart along the axis where they are separated more:
						// along the track, each moves by half the overlap and the front car gains
						// 36*dt of speed while the rear car loses the same. Otherwise each moves
						// sideways by the full overlap.
						if(dSegment > dHorizontal){
							if(this.isInRange(ai.trackPos, aj.trackPos)){
								ai.trackPos = (ai.trackPos-segmentOverlap/2+track.length)%track.length;
								aj.trackPos = (aj.trackPos+segmentOverlap/2+track.length)%track.length;
								ai.speed += (37748736L*dt>>20);
								aj.speed -= (37748736L*dt>>20);
							}else{
								ai.trackPos = (ai.trackPos+segmentOverlap/2+track.length)%track.length;
								aj.trackPos = (aj.trackPos-segmentOverlap/2+track.length)%track.length;
								ai.speed -= (37748736L*dt>>20);
								aj.speed += (37748736L*dt>>20);
							}
						}else{
							if(ai.lateral < aj.lateral){
								ai.lateral += horizontalOverlap;
								aj.lateral -= horizontalOverlap;
							}else{
								ai.lateral -= horizontalOverlap;
								aj.lateral += horizontalOverlap;			
							}
						}
						// Rebuilds both world positions from the corrected track position and
						// lateral offset.
						Vec3 posI = track.pointAt(ai.trackPos,-ai.lateral,ai.height);
						ai.location.set(posI);
						Vec3 posJ = track.pointAt(aj.trackPos,-aj.lateral,aj.height);
						aj.location.set(posJ);
					}
				}
			}
		if(crash) Feedback.vibrate(100);
	}
	
	
	private long smoothFrameTime(long frametime)
	{
		// Rejects frame times of 0 or 1000 ms and above, and otherwise returns the running mean of
		// every accepted sample since the race began.
		if (frametime <= 0 || frametime >= 1000)
			return averageFrameTime;
		frameTimeSum += frametime;
		sampleCount++;
		averageFrameTime = frameTimeSum / (sampleCount);
		return averageFrameTime;
	}
		
	private void renderFrame(Graphics g)
	{
		scene.render(g);
		drawHud(g);
	}
	
	private void drawHud(Graphics g)
	{		
		int w = g.getClipWidth();
		int h = g.getClipHeight();
			
		if(startScreen!=null && !introDone)
		{			
			startScreen.draw(g, (g.getClipWidth()/2),
					(g.getClipHeight()/2));
			// Run the sequence
			if(startScreen.finished)
			{
				// Steps the start animation through sequences 1 to 4, then starts the race by
				// enabling controls and clearing the countdown.
				if(introFrame < 4)
				{
					startScreen.setSequence(++introFrame);
				}
				else // Start the race
				{
					introFrame = 0;
					introDone = true;
					countdown = 0; // Run
					Racer.controlsEnabled = true;
				}							
			}										
		}
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();

		if (targetLaps == 0)
		{
			// Timed race: shows whole seconds left, never below 0, and checks the bonus marks.
			int timeLeft = (timeLimit - raceTime) / 1000;
			hudFont.draw(g,(sw * 3 >> 3)+12,13,"" + (timeLeft > 0 ? timeLeft : 0));
			drawBonus(g, player.trackPos, player.lastTrackPos, w);
		}

		if (phase == 0)
		{
			int pos = player.rank;
			hudFont.draw(g, 1,10,""+pos);
				  hudFont.draw(g, 8,13,"/");
				 titleFont.draw(g,11,13,""+session.playerNames.length);
				  hudText.draw(g, 1,0,Texts.positionLabel);
				 int dm = hudText.width(Texts.lapLabel);
				 if (targetLaps == 0)
				 {
					  hudText.draw(g, sw-dm-2,0,Texts.lapLabel);
					  hudFont.draw(g, sw-(hudFont.width(""+player.lap))-1,10,""+player.lap);
				 }
				 else
				 {
					 int ploop = player.lap;
					 // Clamps the shown lap so the counter never exceeds the target after
					 // finishing.
					 if(ploop>targetLaps)
					 {
						 ploop = targetLaps;
					 }
					   hudText.draw(g,sw-dm-2,0,Texts.lapLabel);
					      int l1 = hudFont.width ("/" + ploop);
						   hudFont.draw(g,(sw-(titleFont.width(""+targetLaps))-1)-l1-1,10,""+ploop);
						   hudFont.draw(g,(sw-(titleFont.width(""+targetLaps))-1)-hudFont.width("/")-1,13,"/");
						  titleFont.draw(g,(sw-(titleFont.width(""+targetLaps)))-1,13,""+targetLaps);
				 }
		}

		if (phase == 0)
		{
			g.setColor(0);
			g.fillRect(0,sh - 11,sw,11);
			g.drawImage(leftIcon,4,sh,Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(rightIcon,0,sh-11,Graphics.BOTTOM | Graphics.LEFT);
			// Number of lit bars: |speed| over a thirteenth of top speed, so half of top speed
			// gives 6, and bars 6 to 14 are drawn grey.
			int drawRpms = (int)(Math.abs(player.speed)/((player.topSpeed/13)));
			
			g.setColor(0x6d6d6d);
			for(int ct = drawRpms; ct < rpmBars.length; ct++)
			{
				g.fillRect(70-ct*5, sh-rpmBars[ct], 4, 2);
			}
			// Multiplies speed by 36/10 and drops the 20-bit scale to get the kmh figure shown.
			long speed = Math.abs(player.speed*36/10);
			int kmh = (int)(speed>>20);
			 hudText.drawAligned(g, 2,sh-5,kmh+"",1026);
			 hudText.drawAligned(g, 1,sh-10,player.gear+"",4098);			
			 if(!player.automatic)
			 {
				 g.drawImage(manualIcon,9, sh-10, Graphics.BOTTOM | Graphics.LEFT);
			 }
			 else
			 {
				 g.drawImage(automaticIcon,9, sh-10, Graphics.BOTTOM | Graphics.LEFT);
			 }
		}
		
		if(phase == 0)
		{			
			hudText.draw(g, w-50,sh-10-2,session.formatTime(raceTime));
		}		
		
		drawFinishResults(g);
		
		drawRoadSign(g);
		
		// Bottom right direction arrow
		g.drawImage(arrowImage, w - 16, h - arrowHeight - 2 - 11, Graphics.TOP | Graphics.LEFT);
	}		
	
	public final void drawBonus(Graphics g, long pos, long lastPos, int w)
	{		
		if(bonusTimes == null) return; // There are no bonuses!
		if(targetLaps != 0) return; // Bonuses only in timed races
		if(player.finished) return; // Not after the player has finished
		
		// The base bonus is the field timeLeft, which loadLayout sets to the initial time limit;
		// it is not the local value shown in drawHud.
		int weight = instance.timeLeft;
		
		boolean start = this.isInRange(pos, bonusTimes[bonusIndex]*(1L<<20));
		boolean end = this.isInRange(lastPos, bonusTimes[bonusIndex]*(1L<<20));
		boolean startToEnd = this.isInRange(pos, lastPos);
		
		// Fires when the player steps forward past the current bonus mark. With a 60000 ms base,
		// the bonuses add 60000, then 48000, then 38400 to timeLimit.
		if(start && !end && startToEnd)
		{
			// Each further bonus is worth 80% of the previous one
			for(int c = 0; c < bonusCount; c++){
				weight *= 8;
				weight /= 10;
			}
			bonusCount++;
			bonusIndex++;
			bonusIndex %= bonusTimes.length;
							
			timeLimit += weight;
			
			bonusFadeTimer = 100;
			bonusValue = weight;
		}					
		
		if(bonusFadeTimer >= 0)
		{
			// The label keeps a fixed x and its y goes from 20 at timer 100 to -10 at 0, so it
			// slides upward off screen.
			int x = (w>>1) + 20,
		 	y = -10;
			x = x-((x-x)*(bonusFadeTimer)/100);
			y = y-(-30*(bonusFadeTimer)/100);
			String tm = "+"+(bonusValue/1000);
			labelText.drawLabel(g, x, y, tm, 0x401);
		}
		
		bonusFadeTimer-=10;
	}

	private void drawFinishResults(Graphics g)
	{
		if(player.finished)
		{
			int aiIndex = 0;
			// Finds the result row with id 0, which is the player; its index is the finishing
			// place used to pick the place text.
			for(aiIndex = 0; aiIndex < session.standings.length; aiIndex ++)
			{
				if(session.standings[aiIndex][0] == 0)
					break;
			}
			String[] positions = null;
			if(session.mode == 0)
			{
				positions = Texts.placeTexts;
			}
			else
			if(session.mode == 1)
			{
				positions = Texts.challengePlaceTexts;
			}

			if(session.mode != 2)
			{
				labelText.drawLabel(g, RaceScreen.screenWidth >> 1, (RaceScreen.screenHeight>>1), positions[aiIndex], 0x401);	
			}
			else
			{
				labelText.drawLabel(g, RaceScreen.screenWidth >> 1, (RaceScreen.screenHeight>>1), Texts.resultText, 0x401);
			}
		}
	}
	
	private void drawRoadSign(Graphics g)
	{
		if(!Racer.controlsEnabled || player.finished) return;
		if(player.signIndex == -1) return;
		
		int h = g.getClipHeight()/2 + 5;
		// Sign sequences sit at even indices of signFrames; the frame is signProgress as a
		// percentage divided by 10, giving 0 to 10.
		roadSign.setSequence((int)TrackBase.signFrames[player.signIndex<<1]);	
		int i = (int)(((player.signProgress*100L)>>20))/10;		
		roadSign.draw(g, g.getClipWidth()/2, h-2, i);		
	}
	
	public final void registerSlot(Entity object)
	{
		// Already registered entities are ignored, so registering twice is harmless.
		if (object.slotIndex >= 0)
			return;

		// When full, the array doubles, keeping existing indices so slotIndex values stay valid.
		if (slotCount == slots.length)
		{
			Entity[] larger = 
				new Entity[slots.length * 2];
			System.arraycopy(slots, 0, larger, 0, slots.length);
			slots = larger;
		}
		for (int i = nextFreeSlot; i < slots.length; i++)
		{
			if (slots[i] == null)
			{
				object.slotIndex = i;
				slots[i] = object;
				slotCount++;
				nextFreeSlot = i + 1;
				if (i > lastSlot)
					lastSlot = i;
				else if (i < firstSlot)
					firstSlot = i;
				return;
			}
		}
	}

	public final void unregisterSlot(Entity object)
	{
		if (object.slotIndex < 0)
			return;
		slots[object.slotIndex] = null;
		// The bounds only shrink by one when the removed entry sits at an edge; inner holes stay
		// null and are skipped by updateSlots.
		if (object.slotIndex == lastSlot)
			lastSlot--;
		else if (object.slotIndex == firstSlot)
			firstSlot++;
		// Moves the search start back so registerSlot reuses the freed hole first.
		if (object.slotIndex < nextFreeSlot)
			nextFreeSlot = object.slotIndex;
		slotCount--;
		object.slotIndex = -1;
	}
	
	private void updateSlots(long dt)
	{
		Entity o;
		// Only the range between firstSlot and lastSlot is scanned, and null entries are skipped.
		for (int i = firstSlot; i <= lastSlot; i++)
		{
			if ((o = slots[i]) == null)
				continue;
			o.update(dt);
		}
	}
}
