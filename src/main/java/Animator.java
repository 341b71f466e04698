/**
 * Keeps looping frame animations in parallel static arrays indexed by a slot number that
 * allocate() hands out. When no slot is active, allocate() first creates every array with 15
 * entries, and reset() sets them to null, so the other methods need an allocate() call first. A
 * caller sets a slot up with setFrames or setFramesWithDelay and then calls advance once per tick.
 * advance counts delayCounters down, steps frameIndex and wraps it to zero, and updates
 * currentFrame, which goes through frameTables when that slot has a table.
 */
public final class Animator
{
	// Frame animation state kept in a fixed set of 15 slots

	private final static int INITIAL_ANIMATORS = 15;

	/**
	 * Frames per slot; advance and seekFrame wrap frameIndex at this count.
	 */
	public static int[] frameCounts;
	public static byte[][] frameTables;
	public static Sprite[][] frameSets;
	public static int[] frameIndex;
	/**
	 * Frame to show: equal to frameIndex, unless the slot's frameTables entry maps it.
	 */
	public static int[] currentFrame;
	public static int[] frameDelays;
	public static int[] delayCounters;
	public static boolean[] inUse;
	/**
	 * Slots taken; once release brings it back to zero, the next allocate recreates all arrays and
	 * drops every slot's state.
	 */
	private static int activeCount;

	public static int allocate()
	{
		if(activeCount == 0)
		{
			// First allocation effectively initialized the class

			System.gc();
			frameCounts   = new int[INITIAL_ANIMATORS];
			frameTables   = new byte[INITIAL_ANIMATORS][];
			frameSets     = new Sprite[INITIAL_ANIMATORS][];
			frameIndex    = new int[INITIAL_ANIMATORS];
			currentFrame  = new int[INITIAL_ANIMATORS];
			frameDelays   = new int[INITIAL_ANIMATORS];
			delayCounters = new int[INITIAL_ANIMATORS];
			inUse         = new boolean[INITIAL_ANIMATORS];
		}

		// Linear search for an available slot

		for(int slot = 0 ; slot < INITIAL_ANIMATORS ; ++slot)
		{
			if(!inUse[slot])
			{
				inUse[slot] = true;
				++activeCount;
				return slot;
			}
		}

		// All 15 slots are taken; callers must check for -1 before using the result as an index.
		System.out.println("increase Animator.INITIAL_ANIMATORS!");
		return -1;
	}

	public static void reset()
	{
		activeCount   = 0;
		frameCounts   = null;
		frameTables   = null;
		frameSets     = null;
		frameIndex    = null;
		currentFrame  = null;
		frameDelays   = null;
		delayCounters = null;
		inUse         = null;
		System.gc();
	}

	public static void release(int index)
	{
		inUse[index] = false;
		--activeCount;
	}

	public static void setFramesDelayed(int index, Sprite[] frames, int delay)
	{
		// If already set to this set of frames then don't bother setting again

		if(frames == frameSets[index])
			return;

		setFramesWithDelay(index, frames, delay);
	}

	/**
	 * Puts a slot back on frame 0 with no lookup table and a one-tick delay; frameSets is left for
	 * the caller.
	 */
	public static void initSlot(int index, int frameCount)
	{
		frameCounts[index]   = frameCount;
		frameTables[index]   = null;
		currentFrame[index ] = 0;
		frameIndex[index]    = 0;
		delayCounters[index] = 1;
		frameDelays[index]   = 1;
	}

	public static void setFramesWithDelay(int index, Sprite[] frames, int delay)
	{
		initSlot(index, frames.length);
		frameDelays[index]   = delay;
		// With delay 3 the counter starts at 3, so frame 0 stays for three advance calls (3→2,
		// 2→1, 1→0, then step).
		delayCounters[index] = delay;

		frameSets[index] = frames;
	}

	public static void setFrames(int index, Sprite[] frames)
	{
		initSlot(index, frames.length);
		// A zero counter makes the first advance step at once (0→-1); after that the delay of 1
		// steps every tick.
		delayCounters[index] = 0;
		frameSets[index] = frames;
	}

	public static void advance(int index)
	{
		--delayCounters[index];
		// The test is <= rather than ==, so a counter that starts at 0 still steps.
		if(delayCounters[index] <= 0)
		{
			// Advance one frame

			++frameIndex[index];

			// Cycle to the beginning when end is reached

			if(frameIndex[index] == frameCounts[index])
				frameIndex[index] = 0;

			// Reset counter to requested duration

			delayCounters[index] = frameDelays[index];

			int frame = frameIndex[index];

			if(frameTables[index] == null)
				currentFrame[index] = frame;
			else
				currentFrame[index] = frameTables[index][frame];
		}
	}

	public static void seekFrame(int index, int frameAt)
	{
		// With 4 frames, seeking to 9 shows frame 1; the delay counter is left unchanged.
		int wrappedFrame = frameAt % frameCounts[index];
		frameIndex[index] = wrappedFrame;

		if(frameTables[index] == null)
			currentFrame[index] = wrappedFrame;
		else
			currentFrame[index] = frameTables[index][wrappedFrame];
	}

}
