/** The keys held in this frame, as a mask of the bits below. */
public final class Controls
{
	/**
	 * Bits combine, so several keys can be held at once.
	 */
	public static final int ACCELERATE = 1, BRAKE = 2, LEFT = 4, RIGHT = 8, GEAR_UP = 16, GEAR_DOWN = 32;
	/** Ends the race once the player has finished. */
	public static final int END = 0x10000;

	public int keys;
}
