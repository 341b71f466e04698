/*
 * Checks game rules against the packaged resource files and a running game, using the state,
 * reflection and input helpers inherited from Emu. Each test builds its expected values
 * independently, either by parsing the raw resource bytes or from hand-worked numbers, and
 * compares them with what the game classes produce. The slope test edits a shared tile table, so
 * it restores the entry in a finally block.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest extends Emu
{
	/** Entry index of pak, read straight from the file. */
	static byte[] entry(int pak, int index) throws Exception
	{
		// The pak starts with a short entry count followed by 12-byte index records, whose second
		// and third ints are the entry's absolute offset and size; a null return means the index
		// is past the count.
		DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream("/" + pak + ".pak"));
		int count = in.readShort();
		if(index >= count)
			return null;
		in.skipBytes(index * 12 + 4);
		int offset = in.readInt(), size = in.readInt();
		// After the two ints the stream sits at index*12+14, so this skip lands exactly on offset;
		// for index 0 it skips offset-14.
		in.skipBytes(offset - 2 - (index + 1) * 12);
		byte[] data = new byte[size];
		in.readFully(data);
		return data;
	}

	@Test
	public void resourceLoaderReadsEntriesInAnyOrder() throws Exception
	{
		int[][] order = { { 1, 4 }, { 1, 8 }, { 1, 8 }, { 1, 2 }, { 2, 3 }, { 1, 9 }, { 2, 2 } };
		for(int[] e : order)
			assertArrayEquals(e[0] + "/" + e[1], entry(e[0], e[1]), ResourceLoader.loadResource(e[0] << 16 | e[1]));
		assertNull(ResourceLoader.loadResource(1 << 16 | 9999));
		assertArrayEquals(entry(1, 3), ResourceLoader.loadResource(65539));
		byte[] file = new byte[4096];
		int n = RulesTest.class.getResourceAsStream("/7.res").read(file);
		// An id with no pak bits reads a .res file, and its first four bytes are not part of the
		// returned data.
		assertArrayEquals(Arrays.copyOfRange(file, 4, n), ResourceLoader.loadResource(7));
		assertNull(ResourceLoader.loadResource(-1));
	}

	@Test
	public void animatorDelaysWrapsAndSeeks() throws Exception
	{
		Animator.reset();
		int a = Animator.allocate(), b = Animator.allocate();
		assertEquals(1, b - a);
		Sprite[] three = new Sprite[3];
		Animator.setFramesWithDelay(a, three, 2);
		int[] seen = new int[7];
		for(int k = 0; k < 7; ++k)
		{
			Animator.advance(a);
			seen[k] = Animator.currentFrame[a];
		}
		// With a delay of 2, each frame is held for two advances and the sequence wraps to 0 after
		// frame 2.
		assertArrayEquals(new int[]{ 0, 1, 1, 2, 2, 0, 0 }, seen);
		Animator.setFramesDelayed(a, three, 5);
		assertEquals(2, Animator.frameDelays[a]);
		Animator.setFrames(b, new Sprite[4]);
		Animator.advance(b);
		assertEquals(1, Animator.currentFrame[b]);
		Animator.seekFrame(b, 10);
		// Seeking wraps modulo the frame count: 10 mod 4 = 2.
		assertEquals(2, Animator.currentFrame[b]);
		Animator.frameTables[b] = new byte[]{ 3, 2, 1, 0 };
		Animator.seekFrame(b, 5);
		// With a frame table, 5 mod 4 = 1 selects table entry 1, which is frame 2.
		assertEquals(2, Animator.currentFrame[b]);
		Animator.release(a);
		// A released slot is handed out again by the next allocation.
		assertEquals(a, Animator.allocate());
		Animator.reset();
	}

	@Test
	public void spriteGridCropsMirrorsAndOffsets() throws Exception
	{
		Sprite[][] grid = AppContext.loadSpriteGrid(65544, 65545, 7, -1);
		Sprite sheet = new Sprite(ResourceLoader.loadResource(65544), "sheet");
		short[] sheetPixels = (short[])get(Sprite.class, sheet, "pixels");
		DataInputStream frames = ResourceLoader.openStream(65545);
		byte[] offsets = ResourceLoader.loadResource(7);
		int[] turns = { 0, 8192, 16384, 90, 180, 270 };
		int o = 0, mirrored = 0;
		assertEquals(frames.readByte(), grid.length);
		for(Sprite[] row : grid)
		{
			assertEquals(frames.readByte(), row.length);
			for(Sprite s : row)
			{
				int x = frames.readShort(), y = frames.readShort();
				// Each frame record holds x and y shorts, unsigned width and height, and a
				// transform index into turns; the offsets resource holds three bytes per sprite.
				int w = frames.readUnsignedByte(), h = frames.readUnsignedByte(), t = frames.readByte();
				assertEquals(w, s.width);
				assertEquals(h, s.height);
				assertEquals(offsets[o++], s.offsetX);
				assertEquals(offsets[o++], s.offsetY);
				assertEquals(offsets[o++], s.flipAxis);
				assertEquals(turns[t], s.rotation);
				mirrored += t == 1 ? 1 : 0;
				short[] p = (short[])get(Sprite.class, s, "pixels");
				for(int r = 0; r < h; ++r)
					for(int c = 0; c < w; ++c)
						assertEquals(sheetPixels[(y + r) * sheet.width + x + c], p[r * w + c]);
			}
		}
		assertEquals(offsets.length, o);
		assertTrue(mirrored > 0);
		Sprite turned = new Sprite(grid[0][0], 3);
		turned.offsetX = 3;
		turned.offsetY = -5;
		turned.applyTransform();
		assertEquals("90: offsets swap", -5, turned.offsetX);
		assertEquals(3, turned.offsetY);
		turned = new Sprite(grid[0][0], 5);
		turned.offsetX = 3;
		turned.offsetY = -5;
		turned.applyTransform();
		// At 270 degrees the offsets (3, -5) become (width+5-1, height-3-1).
		assertEquals("270", turned.width + 5 - 1, turned.offsetX);
		assertEquals(turned.height - 3 - 1, turned.offsetY);
	}

	@Test
	public void standsOnEverySlopeProfile() throws Exception
	{
		newGame();
		// Shifting right by 11 turns the position into a tile index, matching the tx*16 pixel
		// positions used below.
		int tx = i("sonicX") >> 11, ty = i("sonicY") >> 11;
		int slot = (Integer)call(G, "tileAt", tx, ty);
		byte[] lookup = (byte[])get(G, "tileLookup");
		int height = ((byte[])get(G, "tileHeights"))[slot];
		byte kept = lookup[slot];
		try
		{
			for(int kind = 0; kind < KeyMapper.slopeTables.length; ++kind)
			{
				lookup[slot] = (byte)kind;
				for(int lx = 0; lx < 16; ++lx)
				{
					// The expected surface is the tile's top plus its stored height plus this
					// slope kind's offset for column lx.
					int surface = ty * 16 + height + KeyMapper.slopeTables[kind][lx];
					teleport(tx * 16 + lx, ty * 16);
					assertTrue((Boolean)call(G, "snapToGround"));
					assertEquals("kind " + kind + " x " + lx, surface, px("sonicY"));
					// The same surface must be reached by walking from the tile's bottom row as by
					// snapping down from its top.
					teleport(tx * 16 + lx, ty * 16 + 15);
					put("sonicState", 5);
					call(G, "moveOnGround");
					assertEquals("kind " + kind + " x " + lx, surface, px("sonicY"));
				}
			}
		}
		finally
		{
			lookup[slot] = kept;
		}
	}

	@Test
	public void tenMinutesIsTimeOver() throws Exception
	{
		newGame();
		put("rings", 12);
		// 600001 ms is one millisecond past ten minutes.
		put("levelStartTime", System.currentTimeMillis() - 600001);
		tick(1);
		assertTrue(b("timeOver"));
		assertEquals(11, i("sonicState"));
		assertEquals(2, i("lives"));
		for(int k = 0; k < 200 && i("gameState") == 2; ++k)
			tick(1);
		assertEquals(4, i("gameState"));
		// 599000 ms formats as 9:59.
		assertEquals("9:59", call(G, "formatTime", 599000));
		press(FIRE);
		tick(1);
		assertEquals(2, i("gameState"));
		assertFalse(b("timeOver"));
		// Restarting resets the level clock, and the lives taken by time over are not taken a
		// second time.
		assertTrue(System.currentTimeMillis() - l("levelStartTime") < 1000);
		tick(1);
		assertEquals(2, i("lives"));
	}

	@Test
	public void extraLifeEveryFiftyThousandPoints() throws Exception
	{
		newGame();
		put("score", 49900);
		put("lastScoreMark", 49900);
		int slot = PlayTest.spawnEnemy();
		PlayTest.stomp(slot);
		// 49900 plus the stomp's 100 points reaches exactly 50000.
		assertEquals(50000, i("score"));
		frame();
		tick(1);
		assertEquals("enemy to 50000, frames painted", 4, i("lives"));

		put("score", 1000);
		put("lastScoreMark", 1000);
		put("score", 51700);
		put("scoreDirty", true);
		tick(1);
		// A jump from 1000 to 51700 crosses the 50000 mark once, giving a single extra life.
		assertEquals("a bonus from 1000 to 51700", 5, i("lives"));
		put("score", 60000);
		put("scoreDirty", true);
		tick(1);
		// 60000 does not reach the next mark at 100000, so the lives stay at 5.
		assertEquals(5, i("lives"));
	}
}
