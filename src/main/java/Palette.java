/**
 * Constant tables shared by classes that implement this interface. For each music id, chainTargets
 * gives the track MusicPlayer starts when that one ends, or -1 for none. The other arrays hold
 * color values and resource ids for other code.
 */
public interface Palette
{
	public static final int[] chainTargets     = new int[]{ -1, 2, -1, 4, -1 };
	public static final int[] cardColors       = new int[]{ -16777216, -16777216, -16777216 };
	public static final int[] paletteB         = new int[]{ -1118482, -16777216, -1118482 };
	public static final int[] menuColors       = new int[]{ -16752971, -610782, -12763708 };
	public static final int[] hudColors        = new int[]{ -14918964, -14519301 };
	public static final int[] zonePaletteIds   = initZonePaletteIds();
	public static final int[] movingPaletteIds = new int[]{ 0xffffffff, 0xffffffff };
	public static final int[] actMapIds        = new int[]{ 131094, 131100 };
	public static final int[] actObjectIds     = new int[]{ 131097, 131103 };
	static int[] initZonePaletteIds()
	{
		return new int[]{ -1, -1 };
	}

}
