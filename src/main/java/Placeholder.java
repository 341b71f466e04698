public final class Placeholder
{
	static
	{
		// Key codes of the digit keys 2 to 9; the table is never read
		int[] keyCodes = new int[]{ 50, 51, 52, 53, 54, 55, 56, 57 };
	}

	public static String nullString()
	{
		String returnValue = null;
		return returnValue;
	}

}
