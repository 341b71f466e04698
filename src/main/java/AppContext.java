/*
 * Runs the game's canvas: a thread calls tick once per 40 ms frame, and tick updates the game, the
 * help page or a menu before the canvas is repainted. The screen value is what both tick and paint
 * dispatch on, and choosing a menu item is how it changes. Menus are linked TextNode lists built
 * from the labels resource. The input callbacks hand key bits to the frame under the AppContext
 * class lock. The static helpers load sprite sheets, optionally with a replacement PNG palette,
 * and draw labels and the act card for the game.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AppContext
extends GameCanvas
implements Runnable
{
	// The program's core: the canvas and its game thread, the key state, the
	// menus, and the loading and drawing helpers the other classes share

	private static final int FRAME_MILLIS = 40;

	// Screens
	private static final int MAIN_MENU  = 0;
	private static final int HELP       = 1;
	private static final int GAME       = 2;
	private static final int PAUSE_MENU = 3;

	// Menu item types (TextNode.type); help is type 3, six lines
	private static final int ITEM_NEW_GAME  = 0;
	private static final int ITEM_SOUND     = 1;
	private static final int ITEM_HELP      = 3;
	private static final int ITEM_EXIT      = 4;
	private static final int ITEM_CONTINUE  = 5;
	private static final int ITEM_MAIN_MENU = 6;

	public static MIDlet midlet;
	public static AppContext stateHandler;
	public static boolean running;
	public static boolean appPaused;
	public static boolean hidden;
	public static boolean soundOn = true;
	public static int loopTrack = -1;
	public static boolean reversed;
	public static int frameTick;
	public static String[] labels;
	public static Sprite scoreLabel;

	/**
	 * keysHeld follows press and release, so a key stays held across frames; a press that is
	 * already released by the next tick still shows in keysPressed for exactly that one frame.
	 */
	private static int keysHeld;
	private static int keysLatched;
	private static int keysPressed;
	private static final Random random = new Random();

	/**
	 * One of MAIN_MENU, HELP, GAME or PAUSE_MENU.
	 */
	private static int screen;
	private static TextNode menu;
	private static TextNode selected;
	/**
	 * Set when the pause menu opens; ITEM_CONTINUE passes the time since then to SonicGame.resume.
	 */
	private static long pauseStart;

	public AppContext(MIDlet owner)
	{
		midlet = owner;
		stateHandler = this;

		try
		{
			// Labels: a short count, then that many UTF strings

			DataInputStream stream = ResourceLoader.openStream(65536);
			labels = new String[stream.readShort()];

			for(int i = 0; i < labels.length; ++i)
				labels[i] = stream.readUTF();

			scoreLabel = new Sprite(65537, "score");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		handleCommand(0, 0);
		openMenu(false);

		// running is set before the thread starts, so the loop's first check passes.
		running = true;
		Display.getDisplay(owner).setCurrent(this);
		new Thread(this).start();
	}

	public void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();

			tick();

			// stopAll clears running during tick; breaking here means no frame is painted after
			// that.
			if(!running)
				break;

			repaint();
			serviceRepaints();

			// Sleeps for the rest of the 40 ms frame: if tick and painting took 15 ms it sleeps
			// 25; if they took 50 ms the result is -10 and it sleeps 1 ms instead.
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);

			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch(InterruptedException _ex)
			{
			}
		}
	}

	public static void tick()
	{
		// Keys pressed since the last frame count as pressed for this one

		synchronized(AppContext.class)
		{
			// The copy and the clear share the lock with keyPressed, so a press cannot land
			// between them and be lost.
			int latched = keysLatched;
			keysLatched &= ~latched;
			keysPressed = latched;
		}

		// A pending appPaused opens the pause menu only while the game is showing; on any other
		// screen only handleCommand(1, 0) runs.
		if(appPaused)
		{
			appPaused = false;

			if(screen == GAME)
				stateHandler.switchScreen(true);
			else
				handleCommand(1, 0);
		}

		// While hidden no screen is updated and frameTick does not advance.
		if(hidden)
			return;

		switch(screen)
		{
			case GAME:
				SonicGame.update();

				// SonicGame.update can change screen, so handleCommand(2, 0) runs only while the
				// game is still showing.
				if(screen == GAME)
					handleCommand(2, 0);
				break;
			case HELP:
				// Any key pressed this frame leaves help; the menu and its selection are kept, so
				// help is still selected on return.
				if(keysPressed != 0)
					screen = MAIN_MENU;
				break;
			default:
				// MAIN_MENU and PAUSE_MENU share this update.
				updateMenu();
				break;
		}

		++frameTick;
	}

	public void paint(Graphics graphics)
	{
		if(screen == GAME)
		{
			SonicGame.paint(graphics);
			return;
		}

		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(Palette.menuColors[0]);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		if(screen == HELP)
		{
			// On this screen the selected node is the help item, whose lines openMenu filled; they
			// are drawn 16 pixels apart from y = 10.
			for(int i = 0; i < selected.getLineCount(); ++i)
				drawLabel(graphics, selected.lines[i], 4, 10 + i * 16, Graphics.TOP | Graphics.LEFT);

			return;
		}

		// Label 7 titles the pause menu and label 8 the main menu.
		drawLabel(graphics, labels[screen == PAUSE_MENU ? 7 : 8], 64, 24, Graphics.HCENTER | Graphics.TOP);

		// Items start at y = 64, 18 pixels apart; the selection bar is 112 pixels wide from x = 8
		// and starts 2 pixels above the text, so the second item at y = 82 is backed from row 80
		// to row 95.
		int y = 64;
		for(TextNode item = menu; item != null; item = item.next)
		{
			if(item == selected)
			{
				graphics.setColor(Palette.menuColors[1]);
				graphics.fillRect(8, y - 2, 112, 16);
			}

			// The sound item shows label 1 or 2 by soundOn instead of its own label, so its text
			// follows each toggle.
			drawLabel(graphics, item.type == ITEM_SOUND ? labels[soundOn ? 1 : 2] : item.label, 64, y, Graphics.HCENTER | Graphics.TOP);
			y += 18;
		}
	}

	public void keyPressed(int keyCode)
	{
		int bits = mapKey(keyCode);

		synchronized(AppContext.class)
		{
			keysHeld |= bits;
			keysLatched |= bits;
		}
	}

	public void keyReleased(int keyCode)
	{
		synchronized(AppContext.class)
		{
			keysHeld &= ~mapKey(keyCode);
		}
	}

	public static boolean isKeyHeld(int bits)
	{
		return (keysHeld & bits) != 0;
	}

	public static boolean isKeyPressed(int bits)
	{
		return (keysPressed & bits) != 0;
	}

	/**
	 * Synchronized on the class like the key callbacks; removes a key from held and from this
	 * frame's pressed bits, so later checks in the same frame skip it.
	 */
	public static synchronized void consumeKey(int bits)
	{
		keysHeld &= ~bits;
		keysPressed &= ~bits;
	}

	/**
	 * Held keys are dropped too, so a key still down after a screen change must be pressed again.
	 */
	public static synchronized void refreshInput()
	{
		keysHeld = 0;
		keysLatched = 0;
		keysPressed = 0;
	}

	private static void openMenu(boolean pause)
	{
		int[] items;

		// Values come in pairs, label index then item type: three items for the pause menu, four
		// for the main menu.
		if(pause)
			items = new int[]{ 5, ITEM_CONTINUE, 1, ITEM_SOUND, 6, ITEM_MAIN_MENU };
		else
			items = new int[]{ 0, ITEM_NEW_GAME, 1, ITEM_SOUND, 3, ITEM_HELP, 4, ITEM_EXIT };

		// Items are chained through next; items holds label and type pairs

		TextNode last = null;
		for(int i = 0; i < items.length; i += 2)
		{
			TextNode item = new TextNode(labels[items[i]], null, items[i + 1]);

			// Only the help item carries text lines, the six labels from index 9.
			if(item.type == ITEM_HELP)
			{
				item.lines = new String[6];
				System.arraycopy(labels, 9, item.lines, 0, 6);
			}

			if(last == null)
				menu = item;
			else
				last.next = item;

			last = item;
		}

		// refreshInput keeps the key that opened this menu from also acting on it.
		selected = menu;
		screen = pause ? PAUSE_MENU : MAIN_MENU;
		refreshInput();

		// Only the main menu calls handleCommand(3, 0).
		if(!pause)
			handleCommand(3, 0);
	}

	private static void updateMenu()
	{
		// Key bit 1 moves up, 2 moves down and 16 or 64 chooses; at most one of these acts per
		// frame, in that order.
		if(isKeyPressed(1))
		{
			// Up: the item before the selected one, or the last from the first

			TextNode item = menu;
			// Walks to the node whose next is the selection; from the first item nothing matches,
			// so the walk stops on the last item and the cursor wraps.
			while(item.next != null && item.next != selected)
				item = item.next;

			selected = item;
		}
		else if(isKeyPressed(2))
		{
			selected = selected.next != null ? selected.next : menu;
		}
		else if(isKeyPressed(16 | 64))
		{
			switch(selected.type)
			{
				case ITEM_NEW_GAME:
					try
					{
						SonicGame.loadLevel(0, 0);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				case ITEM_SOUND:
					soundOn = !soundOn;

					// Turning sound off calls handleCommand(1, 0) on either menu; turning it on
					// calls handleCommand(3, 0) only on the main menu.
					if(!soundOn)
						handleCommand(1, 0);
					else if(screen == MAIN_MENU)
						handleCommand(3, 0);
					break;
				case ITEM_HELP:
					screen = HELP;
					break;
				case ITEM_EXIT:
					((MainMidlet)midlet).destroyApp(true);
					midlet.notifyDestroyed();
					break;
				case ITEM_CONTINUE:
					// The pause menu is dropped and keys cleared before resuming with the
					// milliseconds spent paused.
					menu = null;
					selected = null;
					screen = GAME;
					refreshInput();
					SonicGame.resume(System.currentTimeMillis() - pauseStart);
					break;
				case ITEM_MAIN_MENU:
					stateHandler.switchScreen(false);
					break;
			}
		}
	}

	public void switchScreen(boolean pause)
	{
		// true: the pause menu over the game; false: leave the game for the
		// main menu

		handleCommand(1, 0);

		// Pausing keeps the level loaded and records the time; leaving releases objects and
		// unloads resources before the main menu is built.
		if(pause)
		{
			pauseStart = System.currentTimeMillis();
		}
		else
		{
			SonicGame.releaseObjects();
			SonicGame.unloadResources(0);
		}

		openMenu(pause);
	}

	public static void prepareLoad()
	{
		// A level starts loading: the menus go and the act card is shown

		menu = null;
		selected = null;
		screen = GAME;
		// serviceRepaints blocks until the paint has run, so the GAME screen is drawn once before
		// the caller goes on loading.
		System.gc();

		stateHandler.repaint();
		stateHandler.serviceRepaints();
	}

	public static void drawCard(Graphics graphics, int zone, int actNumber, boolean flag)
	{
		// Covers the fixed 128 by 160 area; the zone's name is label 20 plus zone, with label 32,
		// a space and the act number below it.
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(Palette.cardColors[0]);
		graphics.fillRect(0, 0, 128, 160);
		drawLabel(graphics, labels[20 + zone], 64, 60, Graphics.HCENTER | Graphics.TOP);
		drawLabel(graphics, labels[32] + " " + actNumber, 64, 80, Graphics.HCENTER | Graphics.TOP);
	}

	public static void drawLabel(Graphics graphics, String text, int x, int y, int anchor)
	{
		TextRenderer.drawString(0, graphics, text, x, y, anchor);
	}

	public static void fillArea(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Returns 0 to bound minus 1; java.util.Random throws IllegalArgumentException unless bound is
	 * positive.
	 */
	public static int randomBelow(int bound)
	{
		return random.nextInt(bound);
	}

	public static Sprite[] loadSpriteRow(int imageId, int framesId, int offsetsId, int paletteId)
		throws Exception
	{
		// Only the first row is returned.
		return loadSpriteGrid(imageId, framesId, offsetsId, paletteId)[0];
	}

	public static Sprite[][] loadSpriteGrid(int imageId, int framesId, int offsetsId, int paletteId)
		throws Exception
	{
		// Frames entry: byte row count; per row a byte frame count; per frame
		// short x, short y, unsigned byte width, unsigned byte height and a byte
		// transform (0 the crop itself, else Sprite's transform index 1-5).
		// Offsets entry: per frame, rows in order, bytes offsetX, offsetY and
		// flipAxis, set on the crop before it is transformed

		byte[] imageData = ResourceLoader.loadResource(imageId);

		// A palette id of -1 keeps the image's own palette.
		if(paletteId != -1)
			imageData = mergePalette(imageData, ResourceLoader.loadResource(paletteId));

		Sprite sheet = new Sprite(imageData, "sheet " + imageId);
		byte[] offsets = ResourceLoader.loadResource(offsetsId);
		DataInputStream frames = ResourceLoader.openStream(framesId);

		Sprite[][] grid = new Sprite[frames.readByte()][];
		// offset runs across all rows, three bytes per frame: rows of 3 and 1 frames read 12
		// offset bytes and 31 frame bytes (1 row count, then per row 1 count and 7 bytes per
		// frame).
		int offset = 0;

		for(int row = 0; row < grid.length; ++row)
		{
			grid[row] = new Sprite[frames.readByte()];

			for(int i = 0; i < grid[row].length; ++i)
			{
				// Java evaluates arguments left to right, so the four reads take x, y, width and
				// height in stream order.
				Sprite frame = new Sprite(sheet, frames.readShort(), frames.readShort(), frames.readUnsignedByte(), frames.readUnsignedByte(), true);
				frame.offsetX  = offsets[offset++];
				frame.offsetY  = offsets[offset++];
				frame.flipAxis = offsets[offset++];

				int transform = frames.readByte();
				// A nonzero transform wraps the crop, whose offsets were already set, in a
				// transformed Sprite.
				grid[row][i] = transform == 0 ? frame : new Sprite(frame, transform);
			}
		}

		return grid;
	}

	public static byte[] mergePalette(byte[] png, byte[] palette)
	{
		// Chunks follow the 8-byte signature as length, type, data and CRC:
		// the PLTE chunk's colours are overwritten and its CRC made good

		byte[] merged = new byte[png.length];
		// Works on a copy, so the caller's array is not changed.
		System.arraycopy(png, 0, merged, 0, png.length);

		// pos is at a chunk's length field and each chunk takes length plus 12 bytes: 48 bytes of
		// palette put the CRC at pos + 56 and the next chunk at pos + 60. With no PLTE chunk the
		// copy is returned unchanged.
		for(int pos = 8; pos + 8 <= merged.length; )
		{
			int length = readInt(merged, pos);

			if(merged[pos + 4] == 'P' && merged[pos + 5] == 'L' && merged[pos + 6] == 'T' && merged[pos + 7] == 'E')
			{
				// At most length bytes are copied, so a longer palette is cut and a shorter one
				// leaves the remaining old colours.
				System.arraycopy(palette, 0, merged, pos + 8, Math.min(length, palette.length));

				// The CRC covers type and data, length + 4 bytes from pos + 4, and is stored
				// big-endian right after the data.
				int crc = crc32(merged, pos + 4, length + 4);
				for(int i = 0; i < 4; ++i)
					merged[pos + 8 + length + i] = (byte)(crc >> (24 - i * 8));

				break;
			}

			pos += length + 12;
		}

		return merged;
	}

	private static int readInt(byte[] data, int pos)
	{
		// Big-endian: bytes 0, 0, 1, 0 give 256.
		return ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
	}

	private static int crc32(byte[] data, int offset, int length)
	{
		// Reflected CRC-32 with polynomial 0xedb88320, starting from all ones and inverted at the
		// end, as PNG uses.
		int crc = -1;

		for(int i = offset; i < offset + length; ++i)
		{
			crc ^= data[i] & 255;

			for(int bit = 0; bit < 8; ++bit)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
		}

		return ~crc;
	}

	public static void stopAll(int mode)
	{
		// Clearing running ends the loop after the current tick, without another paint.
		handleCommand(1, 0);
		running = false;
	}

}
