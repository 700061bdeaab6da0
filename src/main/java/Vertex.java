/** A point on the ground plane, 20-bit fixed point. */
public final class Vertex
{
	public long x, z;

	/**
	 * Racer keeps the camera's ground heading here.
	 */
	public final void set(long x, long z)
	{
		this.x = x;
		this.z = z;
	}
}
