import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image (/name.png) and played in sequences, as /name.anim lists them: each frame as x, y,
 * width and height in the image, each sequence as frame numbers, and how many draws each frame is held.
 */
public final class Animation
{
	private Image image;
	private int[] frames, sequence;
	private int[][] sequences;
	private int hold, step;
	public boolean finished;

	public Animation(String name)
	{
		image = Resources.loadImage(name);
		ConfigFile file = new ConfigFile(Resources.loadData("/" + name + ".anim"));
		// Four numbers a frame (x, y, width, height in the image), so frame n starts at index 4 *
		// n.
		frames = file.getInts("frames", 10);
		hold = file.getValue("hold");
		sequences = new int[file.getValue("sequences")][];
		for (int i = 0; i < sequences.length; i++)
			sequences[i] = file.getInts("sequence" + i, 10);
		setSequence(0);
	}

	/** Starts a sequence from its first frame. */
	public final void setSequence(int index)
	{
		sequence = sequences[index];
		step = 0;
		finished = false;
	}

	/** Draws the current frame centred on x, y and moves on; after the last frame the sequence is finished. */
	public final void draw(Graphics g, int x, int y)
	{
		// step counts draws: with hold 3, steps 0 to 2 show the sequence's first frame and steps 3
		// to 5 its second.
		draw(g, x, y, step / hold);
		// step stops on the last draw of the last frame, so a finished animation keeps showing
		// that frame.
		if (step + 1 < sequence.length * hold)
			step++;
		else
			finished = true;
	}

	/** Draws the sequence's given frame centred on x, y. */
	public final void draw(Graphics g, int x, int y, int frame)
	{
		// Sequence entry 3 reads frames[12] to frames[15].
		int f = sequence[frame] * 4;
		g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], Sprite.TRANS_NONE, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
