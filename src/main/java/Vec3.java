/** A point or direction in world space, 20-bit fixed point. */
public final class Vec3
{
	public long x, y, z;

	/**
	 * Copies the three values, so later changes to v do not show here.
	 */
	public final void set(Vec3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}
}
