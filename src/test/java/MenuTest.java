/*
 * Drives the menus through Emu's harness, pressing keys through the canvas callbacks, stepping
 * frames with tick and reading private state by reflection. Screen 0 is the main menu, 1 help and
 * 2 the game; item types 0, 1 and 4 are New Game, Sound and Exit. Only the exit test runs the real
 * game thread.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends Emu
{
	static Player player() throws Exception
	{
		return (Player)get(M, "currentPlayer");
	}

	static int selected() throws Exception
	{
		return ((TextNode)get(A, "selected")).type;
	}

	@Test
	public void startPaintsTheMainMenu() throws Exception
	{
		assertEquals(0, screen());
		assertSame(AppContext.stateHandler, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
		int[] rgb = frame();
		assertEquals(Palette.menuColors[0] & 0xffffff, rgb[0] & 0xffffff);
		assertTrue(count(rgb, Palette.menuColors[0]) > 128 * 160 / 2);
		// the first item, NEW GAME, is highlighted
		assertEquals(Palette.menuColors[1] & 0xffffff, rgb[63 * 128 + 9] & 0xffffff);
		assertTrue(count(rgb, 0xffffff) > 50);
	}

	@Test
	public void menuMovesChoosesAndShowsHelp() throws Exception
	{
		press(DOWN);
		assertEquals(1, selected());
		// The second item is drawn at y = 82, so its bar covers row 81.
		assertEquals(Palette.menuColors[1] & 0xffffff, frame()[81 * 128 + 9] & 0xffffff);
		// From Sound, up reaches New Game and then wraps to the last item, Exit.
		press(UP);
		press(UP);
		assertEquals(4, selected());
		press(DOWN);
		assertEquals(0, selected());
		// Down twice from New Game reaches Help, and fire chooses it.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(1, screen());
		int[] rgb = frame();
		for(int line = 0; line < 6; ++line)
		{
			int white = 0;
			for(int y = 10 + line * 16; y < 22 + line * 16; ++y)
				for(int x = 0; x < 128; ++x)
					if((rgb[y * 128 + x] & 0xffffff) == 0xffffff)
						++white;
			// A line drawn at 10 + 16 * line should leave white pixels in its band only when its
			// label has visible text.
			assertEquals("help line " + line, AppContext.labels[9 + line].trim().length() > 0, white > 0);
		}
		// Frames without a key stay on help; any key, even right, goes back.
		tick(3);
		assertEquals(1, screen());
		press(RIGHT);
		assertEquals(0, screen());
	}

	@Test
	public void soundOffStaysOffAndOnPlaysAgain() throws Exception
	{
		Player menuMusic = player();
		assertEquals(0, (int)(Integer)get(M, "currentTrack"));
		assertEquals(Player.STARTED, menuMusic.getState());
		// The menu track is first played to its end, so the toggle is checked against a player
		// that already closed.
		nearEnd(menuMusic);
		for(int k = 0; k < 100 && menuMusic.getState() != Player.CLOSED; ++k)
			Thread.sleep(50);
		assertEquals(Player.CLOSED, menuMusic.getState());
		press(DOWN);
		press(SELECT);
		assertFalse(AppContext.soundOn);
		assertNull(player());
		assertTrue(menuMusic.getState() != Player.STARTED);
		assertFalse("the MIDI sequencer still plays", sequencerRunning(menuMusic));
		press(UP);
		newGame();
		assertEquals(2, screen());
		tick(20);
		assertNull(player());
		// Back to the main menu, where turning sound on should start track 0 again.
		AppContext.stateHandler.switchScreen(false);
		press(DOWN);
		press(SELECT);
		assertTrue(AppContext.soundOn);
		assertEquals(Player.STARTED, player().getState());
		assertEquals(0, (int)(Integer)get(M, "currentTrack"));
	}

	static boolean sequencerRunning(Player p) throws Exception
	{
		javax.sound.midi.Sequencer s = (javax.sound.midi.Sequencer)get(p.getClass(), p, "sequencer");
		return s != null && s.isOpen() && s.isRunning();
	}

	@Test
	public void openingTrackChainsToItsLoop() throws Exception
	{
		newGame();
		Player opening = player();
		assertEquals(1, (int)(Integer)get(M, "currentTrack"));
		assertEquals(Player.STARTED, opening.getState());
		nearEnd(opening);
		for(int k = 0; k < 100 && (Integer)get(M, "currentTrack") != 2; ++k)
			Thread.sleep(50);
		assertEquals(2, (int)(Integer)get(M, "currentTrack"));
		assertEquals(Player.STARTED, player().getState());
		tick(5);
		assertEquals(2, (int)(Integer)get(M, "currentTrack"));

		// a chained track whose player failed to load plays nothing
		Player[] players = (Player[])get(M, "players");
		// With track 1's player removed, the new game should have no current player; the player is
		// put back so later tests reuse it.
		players[1] = null;
		AppContext.stateHandler.switchScreen(false);
		newGame();
		assertEquals(2, screen());
		assertNull(player());
		players[1] = opening;
	}

	@Test
	public void exitEndsTheLoopAndStopsTheMusic() throws Exception
	{
		AppContext.running = true;
		// boot stopped the game thread, so one is started here to check that Exit ends it.
		Thread loop = new Thread(AppContext.stateHandler);
		loop.start();
		Player music = player();
		for(int k = 0; k < 3; ++k)
		{
			AppContext.stateHandler.keyPressed(DOWN);
			AppContext.stateHandler.keyReleased(DOWN);
			// Each 200 ms wait spans several 40 ms frames, so each press is handled in its own
			// frame.
			Thread.sleep(200);
		}
		assertEquals(4, selected());
		AppContext.stateHandler.keyPressed(SELECT);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertFalse(AppContext.running);
		assertNull(player());
		assertTrue(music.getState() != Player.STARTED);
	}
}
