/*
 * Paints the results panel from the RaceScreen's session: an optional black clear, the filled and
 * framed panel, then one row per standings entry from firstRow on. The rows split the height from
 * textY to bottom into one slot more than the rows drawn, and the player's row (id 0) gets a
 * highlight band. With a lap target the second value is a time through Session.formatTime,
 * otherwise metres.
 */
import javax.microedition.lcdui.Graphics;

/** After the race: one row a racer in standings order, with place, name and time, or metres in a timed race. */
public final class ResultsPanel
{
	private int[] colours;
	private RaceScreen screen;
	private int left, top, right, bottom, textX, textY, firstRow, screenWidth, screenHeight;
	private boolean clearScreen;

	/** colours: background, frame and the player's row, from the track's panel data. */
	public ResultsPanel(int[] colours, RaceScreen screen, int left, int top, int right, int bottom, int textX,
			int textY, int firstRow, boolean clearScreen, int screenWidth, int screenHeight)
	{
		this.colours = colours;
		this.screen = screen;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.textX = textX;
		this.textY = textY;
		this.firstRow = firstRow;
		this.clearScreen = clearScreen;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public final void paint(Graphics g)
	{
		if (clearScreen)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		g.setColor(colours[0]);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(colours[1]);
		g.drawRect(left, top, right - left, bottom - top);
		Session session = screen.session;
		int[][] standings = session.standings;
		// For example, textY 40, bottom 160, four standings and firstRow 0 give 120 / 5 = 24
		// pixels a row.
		int rowHeight = (bottom - textY) / (standings.length - firstRow + 1);
		BitmapFont font = screen.hudText;
		for (int i = firstRow; i < standings.length; i++)
		{
			int y = textY + (i - firstRow) * rowHeight + rowHeight / 2;
			if (standings[i][0] == 0)
			{
				g.setColor(colours[2]);
				g.fillRect(left + 1, y - 1, right - left - 1, rowHeight - 2);
			}
			String result = screen.targetLaps > 0 ? session.formatTime(standings[i][1]) : standings[i][1] + "M";
			font.draw(g, textX + 4, y, (i + 1) + ".");
			font.draw(g, textX + 20, y, session.playerNames[standings[i][0]]);
			// Right-aligned 4 pixels inside the frame.
			font.draw(g, right - 4 - font.width(result), y, result);
		}
	}
}
