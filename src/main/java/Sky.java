public final class Sky
{
	/** The back of the starting grid, a track position. */
	public static long startOffset;
}
