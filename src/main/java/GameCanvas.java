/*
 * A full-screen canvas whose mapKey turns key codes into single bit flags. Its static methods send
 * numbered commands to MusicPlayer and platform requests to the MIDlet held by AppContext.
 * hideNotify and showNotify record visibility in AppContext, and hideNotify also marks the app
 * paused. TextRenderer reads the font tables here as four-int metric groups and two-int style and
 * map pairs.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
extends FullCanvas
implements KeyMapper
{
	// Full-screen canvas that maps key codes to game key bits and routes
	// sound and platform commands

	public static final int[] timeouts = new int[]{ 9000, 7000 };
	public static final int[] modes = new int[]{ 0, 1 };
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Per font: 0 makes loadFont build a bitmap font, -1 makes drawString draw nothing and
	 * stringWidth use the default font, and any other value uses the system font.
	 */
	public static int[] fontEnabled = new int[]{ 1, 1 };
	public static final Font[] fonts = new Font[]{ Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };
	/**
	 * Four ints per font, read by TextRenderer as ascent, leading, padding and descent, in that
	 * order.
	 */
	public static final int[] fontMetrics = new int[]{ 9, 3, 2, 0, 12, 3, 2, 0 };
	/**
	 * Pairs per style: an index into fonts, then a color, where -1 keeps the current color.
	 */
	public static final int[] fontStyles = new int[]{ 1, 0xffffff, 1, -1 };
	public static final int[] fontResourceIds = new int[0];
	/**
	 * Pairs per font: a pair index into fontResourceIds, then a palette resource id, or -1 for
	 * none.
	 */
	public static final int[] fontMap = new int[]{ 0, -1 };

	public static int dispatch(int request)
	{
		return handleCommand(request, 0);
	}

	public static int handleRequest(int request, String type)
		throws Exception
	{
		switch(request)
		{
			case 0:
				// Music is stopped before the request goes to the platform.
				handleCommand(1, 0);
				AppContext.midlet.platformRequest(type);
				break;
		}

		return 0;
	}

	/**
	 * Command 0 loads players, 1 stops music, 2 returns 1 when ensureLooping reports nothing to do
	 * or a restart that worked, 3 plays track arg; anything else returns 0.
	 */
	public static int handleCommand(int command, int arg)
	{
		switch(command)
		{
			case 0:
				MusicPlayer.loadPlayers();
				break;
			case 1:
				MusicPlayer.stop();
				break;
			case 2:
				if(MusicPlayer.ensureLooping())
					return 1;
				break;
			case 3:
				MusicPlayer.play(arg);
				break;
		}
		return 0;
	}

	public static void setBacklight(boolean enabled)
	{
		// Light 0 is the display backlight; level 100 turns it fully on and 0 turns it off.
		DeviceControl.setLights(0, enabled ? 100 : 0);
	}

	public GameCanvas()
	{
	}

	public void hideNotify()
	{
		AppContext.appPaused = true;
		AppContext.hidden = true;
	}

	public void showNotify()
	{

		AppContext.hidden = false;
	}

	public final int mapKey(int keyCode)
	{
		if(keyCode == Canvas.KEY_NUM5)
			return 16;

		else if(keyCode == -6) // left soft key
		{
			// reversed swaps the two soft-key bits.
			if(AppContext.reversed)
				return 128;
			else
				return 64;
		}
		else if(keyCode == -7) // right soft key
		{
			if(AppContext.reversed)
				return 64;
			else
				return 128;
		}
		else if(keyCode == Canvas.KEY_NUM2)
			return 1;

		else if(keyCode == Canvas.KEY_NUM8)
			return 2;

		else if(keyCode == Canvas.KEY_NUM4)
			return 4;

		else if(keyCode == Canvas.KEY_NUM6)
			return 8;

		else if(keyCode == Canvas.KEY_NUM1)
			return 256;

		else if(keyCode == Canvas.KEY_NUM3)
			return 512;

		else if(keyCode == Canvas.KEY_NUM7)
			return 1024;

		else if(keyCode == Canvas.KEY_NUM9)
			return 2048;

		// Keys not matched above fall back to the game action, so arrows and fire give the same
		// bits as 2, 8, 4, 6 and 5; 0x2000 marks an unmapped key.
		switch(getGameAction(keyCode))
		{
			case Canvas.DOWN:
				return 2;
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 0x2000;
		}
	}

	public void paint(Graphics graphics)
	{
	}

}
