public interface Palette
{
	public static final int[] chainTargets  = new int[]{ -1, 2, -1, 4, -1 };
	public static final int[] paletteA      = new int[]{ -16777216, -16777216, -16777216 };
	public static final int[] paletteB      = new int[]{ -1118482, -16777216, -1118482 };
	public static final int[] paletteC      = new int[]{ -16752971, -610782, -12763708 };
	public static final int[] paletteD      = new int[]{ -14918964, -14519301 };
	public static final int[] defaultColors = initDefaultColors();
	public static final int[] noColors      = new int[]{ 0xffffffff, 0xffffffff };
	public static final int[] spriteIds     = new int[]{ 131094, 131100 };
	public static final int[] spriteIds2    = new int[]{ 131097, 131103 };
	static int[] initDefaultColors()
	{
		return new int[]{ -1, -1 };
	}

}
