public interface KeyMapper
{
	// Ground profiles of the collision tile kinds (tileLookup's values): for
	// each kind the surface's y offset in pixels inside a 16x16 tile at
	// x = 0..15. Kinds 0-9 are solid and match SonicGame's tileAngles

	public static final byte[][] slopeTables = new byte[][]
	{
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 0 flat
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 1 flat
		{ 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0 }, // 2 rises to the right (338)
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 3 flat
		{ 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 }, // 4 descends to the right (22)
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 5 flat
		{ 7, 7, 7, 7, 6, 6, 6, 6, 5, 5, 5, 5, 4, 4, 4, 4 }, // 6 gentle rise, first tile (350)
		{ 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0 }, // 7 gentle rise, second tile (350)
		{ 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 }, // 8 gentle descent, first tile (10)
		{ 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7 }  // 9 gentle descent, second tile (10)
	};

}
