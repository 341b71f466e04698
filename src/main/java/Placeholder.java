/**
 * Only supplies a static method that returns null as a String.
 */
public final class Placeholder
{
	public static String nullString()
	{
		return null;
	}

}
