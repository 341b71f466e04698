import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Shared harness: MicroEmulator's device set up in this JVM as its Headless
 *  launcher does, MainMidlet started from the test class loader, its game
 *  thread stopped so that tests step frames with AppContext.tick(). */
public abstract class Emu
{
	/**
	 * SELECT and PAUSE are raw device codes that AppContext.mapKey has to map.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
		RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SELECT = -6, PAUSE = -7;
	static final Class G = SonicGame.class, A = AppContext.class, M = MusicPlayer.class;

	static Common common;
	static MainMidlet midlet;

	static void device() throws Exception
	{
		// The device is built once per JVM and shared by every test class.
		if(common != null)
			return;

		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};

		common = new Common(context);
		// Record stores are kept in memory.
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
			new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		set(Common.class, common, "exitOnMIDletDestroy", false);
	}

	/** Starts MainMidlet as Common.startMidlet does, from this class loader. */
	static void start() throws Exception
	{
		device();
		// Reached by reflection so that MainMidlet loads from the test class loader, which makes
		// the statics the tests read the ones the MIDlet uses.
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		MIDletContext context = (MIDletContext)startMidlet.invoke(common, MainMidlet.class, null);
		midlet = (MainMidlet)context.getMIDlet();
		// getResourceAsStream above looks up resources through this MIDlet's class.
		MIDletBridge.setCurrentMIDlet(midlet);
		stopThread();
	}

	static void stopThread() throws Exception
	{
		AppContext.running = false;
		// The game thread is not kept, so it is found by its stack and joined for up to 2 s.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t != Thread.currentThread() && Arrays.toString(t.getStackTrace()).contains("AppContext.run"))
				t.join(2000);
	}

	/** Each test starts on a fresh main menu; a MIDlet that was destroyed is
	 *  started again. */
	@Before
	public void boot() throws Exception
	{
		AppContext.soundOn = true;
		AppContext.hidden = false;
		AppContext.appPaused = false;
		SonicGame.paused = false;
		SonicGame.autoControl = false;
		// A MIDlet destroyed by Exit is started again; otherwise switchScreen(false) unloads any
		// level and opens the main menu.
		if(midlet == null || MIDletBridge.getMIDletContext(midlet) == null)
			start();
		else
			AppContext.stateHandler.switchScreen(false);
	}

	@After
	public void back()
	{
		// Stops a held key from reaching the next test.
		AppContext.refreshInput();
	}

	// Reflection on private statics

	static Object get(Class c, String name) throws Exception
	{
		return get(c, null, name);
	}

	static Object get(Class c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int i(String name) throws Exception
	{
		// Booleans come back as 1 or 0.
		Object v = get(G, name);
		return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
	}

	static long l(String name) throws Exception
	{
		return ((Number)get(G, name)).longValue();
	}

	static boolean b(String name) throws Exception
	{
		return (Boolean)get(G, name);
	}

	static void set(Class c, Object o, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static void put(String name, Object value) throws Exception
	{
		set(G, null, name, value);
	}

	static Object call(Class c, String name, Object... args) throws Exception
	{
		for(Method m : c.getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Moves a MIDI player's sequencer to 50 ms before its end. */
	static void nearEnd(Player p) throws Exception
	{
		Sequencer s = (Sequencer)get(p.getClass(), p, "sequencer");
		s.setMicrosecondPosition(Math.max(0, s.getMicrosecondLength() - 50000));
	}

	// Frames and keys

	static void tick(int n)
	{
		for(int k = 0; k < n; ++k)
			AppContext.tick();
	}

	static void press(int key)
	{
		// Both happen before the tick; the latch still reports the press for that one frame.
		AppContext.stateHandler.keyPressed(key);
		AppContext.stateHandler.keyReleased(key);
		AppContext.tick();
	}

	static void hold(int key)
	{
		// Only the first tick after this reports a press; later ticks see the key as held.
		AppContext.stateHandler.keyPressed(key);
	}

	static void release(int key)
	{
		AppContext.stateHandler.keyReleased(key);
	}

	static int screen() throws Exception
	{
		return (Integer)get(A, "screen");
	}

	/** Paints a frame into a 128x160 image and returns its pixels. */
	static int[] frame()
	{
		Image image = Image.createImage(128, 160);
		AppContext.stateHandler.paint(image.getGraphics());
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		return rgb;
	}

	static int count(int[] rgb, int colour)
	{
		int n = 0;
		for(int p : rgb)
			if((p & 0xffffff) == (colour & 0xffffff))
				++n;
		return n;
	}

	/** A sheet colour as Sprite's 4444 pixels draw it. */
	static int quant(int c)
	{
		// Keeps the top 4 bits of each channel and spreads them back with ×17, so 0x123456 becomes
		// 0x113355.
		return ((c >> 4) & 0x0f0f0f) * 17;
	}

	// Game

	/** From the main menu: New Game, past the act card into play. */
	static void newGame() throws Exception
	{
		press(SELECT);
		tick(1);
	}

	static int px(String name) throws Exception
	{
		// Positions have 7 fraction bits, so 2048 is pixel 16.
		return i(name) >> 7;
	}

	/** Pixel x, y of each object of a type: {x, y, entry offset}. */
	static ArrayList<int[]> objects(int type) throws Exception
	{
		byte[] d = (byte[])get(G, "objectData");
		ArrayList<int[]> found = new ArrayList<int[]>();
		// Entries are 9 bytes long. x is byte 7 × 128 plus unsigned byte 2, so bytes 1 and 200
		// give 328.
		for(int e = 0; e < d.length; e += 9)
			if(d[e] == type)
				found.add(new int[]{ d[e + 7] * 128 + (d[e + 2] & 255), d[e + 8] * 128 + (d[e + 3] & 255), e });
		return found;
	}

	/** Puts Sonic on the ground at pixel x, searching down from y. */
	static void stand(int x, int y) throws Exception
	{
		// Tries 12 heights 16 px apart, down to 176 px below y.
		for(int k = 0; k < 12; ++k, y += 16)
		{
			teleport(x, y);
			if((Boolean)call(G, "snapToGround"))
			{
				call(G, "setState", 0);
				call(G, "updateCamera");
				return;
			}
		}
		throw new AssertionError("no ground below " + x + "," + y);
	}

	/** Puts Sonic's feet d pixels above y, falling in a jump. */
	static void dropOn(int x, int y, int d) throws Exception
	{
		teleport(x, y - d);
		call(G, "setState", 8);
		put("velY", 1024);
	}

	/** Puts Sonic at pixel x, y (his feet), standing. */
	static void teleport(int x, int y) throws Exception
	{
		// prev is set equal to the position so no movement is seen between frames. riddenObject -1
		// means nothing is ridden.
		put("sonicX", x << 7);
		put("sonicY", y << 7);
		put("prevX", x << 7);
		put("prevY", y << 7);
		put("speed", 0);
		put("velX", 0);
		put("velY", 0);
		put("riddenObject", -1);
		call(G, "updateCamera");
	}
}
