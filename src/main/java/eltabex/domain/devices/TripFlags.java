package eltabex.domain.devices;

/**
 * The flags of how a device's on/off output follows its activation (FDS DEVC
 * LATCH and INITIAL_STATE), held in an int.
 */
public final class TripFlags
{
	/** The output stays as it is once the device has tripped (LATCH=.TRUE., FDS's default). */
	public static final int LATCH = 1;
	/** The output is on until the device trips, and then off (INITIAL_STATE=.TRUE.). */
	public static final int INITIAL_STATE = 2;

	/**
	 * Flags combine by OR: 3 is latched and initially on, 0 is neither. Not to be instantiated.
	 */
	private TripFlags()
	{ }

	/** Whether the flags say that the output stays as it is once tripped. */
	public static boolean latched(int tripFlags)
	{ return (tripFlags & LATCH) != 0; }

	/** Whether the flags say that the output is on before the device trips. */
	public static boolean initiallyOn(int tripFlags)
	{ return (tripFlags & INITIAL_STATE) != 0; }
}
