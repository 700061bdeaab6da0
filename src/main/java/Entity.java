public abstract class Entity
{
	/** Where RaceScreen keeps this entity, -1 while it has no slot. */
	public int slotIndex = -1;

	/**
	 * dt is the step's length in seconds, 20-bit fixed point, as Racer uses it.
	 */
	public abstract void update(long dt);
}
