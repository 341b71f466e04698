/*
 * Checks play from a fresh New Game, which play runs after Emu's boot, through SonicGame's private
 * fields. Positions carry 7 fraction bits, so px shifts right by 7. The tests expect gameState 2
 * while playing, 3 after a death before the restart, 4 at game over and 5 at the end of an act.
 * objects reads the level's 9-byte entries; the tests use type 0 as ring rows, 2 as monitors, 3 as
 * spikes, 8 as the checkpoint, 9 as the signpost and 10 as enemy spawners.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends Emu
{
	@Before
	public void play() throws Exception
	{
		newGame();
	}

	@Test
	public void newGameShowsTheCardThenActOne() throws Exception
	{
		assertEquals(2, screen());
		// loading is forced for one paint so that the frame shows the act card.
		put("loading", true);
		int[] card = frame();
		put("loading", false);
		assertTrue(count(card, Palette.cardColors[0]) > 128 * 160 / 2);
		assertTrue(count(card, 0xffffff) > 20);
		assertEquals(2, i("gameState"));
		assertEquals(0, i("zone"));
		assertEquals(0, i("act"));
		assertEquals(3, i("lives"));
		assertEquals(0, i("rings"));
		byte[] start = (byte[])get(G, "startPositions");
		assertEquals(start[0] * 16, px("sonicX"));
		// The start table is in 16-pixel tiles: sonicY >> 11 drops 7 fraction bits and 4 tile
		// bits, so a start row of 5 means sonicY 10240, pixel 80.
		assertEquals(start[1], i("sonicY") >> 11);
		// Sonic's sheet is flat 0x0033CC (make_data.py): one whole 24x24 frame
		assertEquals(24 * 24, count(frame(), quant(0x0033CC)));
		int y = i("sonicY");
		// Ten idle frames must not move the player.
		tick(10);
		assertEquals(y, i("sonicY"));
		assertEquals(start[0] * 16, px("sonicX"));
		assertTrue(i("sonicState") < 2);
	}

	@Test
	public void jumpsAndLandsThenRunsRightUpTheSlope() throws Exception
	{
		int ground = i("sonicY"), peak = ground;
		// Up jumps, which puts the player in state 8.
		press(UP);
		assertEquals(8, i("sonicState"));
		for(int k = 0; k < 60 && i("sonicState") == 8; ++k)
		{
			peak = Math.min(peak, i("sonicY"));
			tick(1);
		}
		// The peak must be more than 16 pixels, 16 << 7 units, above the ground; y grows downward.
		assertTrue(ground - peak > 16 << 7);
		assertTrue(i("sonicState") <= 5);
		assertEquals(ground, i("sonicY"));

		int x = i("sonicX"), top = ground;
		// Held right for 40 frames: state 5 throughout, x rising every frame, and a smaller y at
		// some point means the run went uphill.
		hold(RIGHT);
		for(int k = 0; k < 40; ++k)
		{
			tick(1);
			assertEquals(5, i("sonicState"));
			assertTrue(i("sonicX") > x);
			x = i("sonicX");
			top = Math.min(top, i("sonicY"));
		}
		assertTrue("went up a slope", top < ground);
	}

	@Test
	public void ringRowAddsItsRingsAndHundredGivesALife() throws Exception
	{
		int[] row = objects(0).get(0);
		put("autoControl", true);
		// Starts 10 pixels left of the row, 12 below its y; three frames of running take its three
		// rings and mark the entry's type byte -1.
		teleport(row[0] - 10, row[1] + 12);
		hold(RIGHT);
		tick(3);
		release(RIGHT);
		assertEquals(3, i("rings"));
		assertEquals(-1, ((byte[])get(G, "objectData"))[row[2]]);
		row = objects(0).get(0);
		// At 99 rings the next row passes 100, which should raise lives from 3 to 4.
		put("rings", 99);
		teleport(row[0] - 10, row[1] + 12);
		hold(RIGHT);
		tick(1);
		release(RIGHT);
		assertTrue(i("rings") >= 100);
		assertEquals(4, i("lives"));
	}

	@Test
	public void monitorsGiveTheirItems() throws Exception
	{
		for(int kind = 0; kind < 4; ++kind)
		{
			int[] box = null;
			// The monitor's kind is the byte after its type; when none has this kind, the first
			// monitor is rewritten to it.
			for(int[] m : objects(2))
				if(((byte[])get(G, "objectData"))[m[2] + 1] == kind)
					box = m;
			if(box == null)
			{
				box = objects(2).get(0);
				((byte[])get(G, "objectData"))[box[2] + 1] = (byte)kind;
			}
			int rings = i("rings"), lives = i("lives");
			dropOn(box[0] + 8, box[1], 4);
			tick(1);
			// A hit monitor's byte at entry + 4 becomes 3; kind 0 gives 10 rings, 1 invincibility,
			// 2 a queued bounce and 3 a life.
			assertEquals(3, ((byte[])get(G, "objectData"))[box[2] + 4]);
			assertEquals(rings + (kind == 0 ? 10 : 0), i("rings"));
			assertEquals(kind == 1, b("invincible"));
			assertEquals(kind == 2, b("bounceQueued"));
			assertEquals(lives + (kind == 3 ? 1 : 0), i("lives"));
			put("invincible", false);
			put("bounceQueued", false);
		}
	}

	static int[] spikes() throws Exception
	{
		// Only spikes whose second byte has bit 4 clear are used.
		for(int[] s : objects(3))
			if((((byte[])get(G, "objectData"))[s[2] + 1] & 4) == 0)
				return s;
		throw new AssertionError("no still spikes");
	}

	@Test
	public void spikesScatterRingsAndDeathRestartsAtCheckpoint() throws Exception
	{
		int[] s = spikes();
		// With 5 rings, a hit should give state 10, empty the rings into five projectiles and keep
		// the lives.
		put("rings", 5);
		dropOn(s[0] + 2, s[1], 4);
		tick(1);
		assertEquals(10, i("sonicState"));
		assertEquals(0, i("rings"));
		assertEquals(5, i("projectileCount"));
		assertEquals(3, i("lives"));

		int[] post = objects(8).get(0);
		stand(post[0] + 2, post[1]);
		tick(1);
		assertEquals(post[2], i("checkpointIndex"));

		// With hurt cleared and no rings, the next hit should kill: state 11 and one life fewer.
		put("hurt", false);
		put("rings", 0);
		dropOn(s[0] + 2, s[1], 4);
		tick(1);
		assertEquals(11, i("sonicState"));
		assertEquals(2, i("lives"));
		// Waits up to 200 frames for the death to end play; one more frame should restart at the
		// checkpoint's x.
		for(int k = 0; k < 200 && i("gameState") == 2; ++k)
			tick(1);
		assertEquals(3, i("gameState"));
		tick(1);
		assertEquals(2, i("gameState"));
		assertEquals(post[0], px("sonicX"));
		assertEquals(0, i("sonicState"));
	}

	/** Spawns the first enemy (its spawner just off screen) and returns its dynamicObjects base. */
	static int spawnEnemy() throws Exception
	{
		int[] e = objects(10).get(0);
		// Standing 90 pixels left of the spawner and one frame later, its object should occupy the
		// slot at its byte 5 times 11, with the spawner's kind in the slot's first int.
		stand(e[0] - 90, e[1] - 16);
		tick(1);
		int[] dyn = (int[])get(G, "dynamicObjects");
		int slot = ((byte[])get(G, "objectData"))[e[2] + 5] * 11;
		assertEquals(((byte[])get(G, "objectData"))[e[2] + 1], dyn[slot]);
		return slot;
	}

	static void stomp(int slot) throws Exception
	{
		int[] dyn = (int[])get(G, "dynamicObjects");
		// The width of the first frame in the object's frame set centres the drop 2 pixels above
		// it.
		int w = ((Sprite[])Animator.frameSets[dyn[slot + 9]])[0].width;
		dropOn((dyn[slot + 2] >> 7) + w / 2, dyn[slot + 3] >> 7, 2);
		tick(1);
	}

	@Test
	public void jumpingOnAnEnemyDestroysItAndScores() throws Exception
	{
		int slot = spawnEnemy();
		int score = i("score");
		stomp(slot);
		int[] dyn = (int[])get(G, "dynamicObjects");
		// After the stomp the slot's first int is 4, the spawner's byte at entry + 4 is 2, 100
		// points are added, and the player bounces up still in state 8.
		assertEquals(4, dyn[slot]);
		assertEquals(2, ((byte[])get(G, "objectData"))[dyn[slot + 10] + 4]);
		assertEquals(score + 100, i("score"));
		assertEquals(8, i("sonicState"));
		assertTrue(i("velY") < 0);
	}

	static void runToSignpost() throws Exception
	{
		ArrayList<int[]> posts = objects(9);
		assertEquals(1, posts.size());
		stand(posts.get(0)[0] + 2, posts.get(0)[1]);
		// Waits up to 3000 frames for the act to end.
		for(int k = 0; k < 3000 && i("gameState") == 2; ++k)
			tick(1);
		assertEquals(5, i("gameState"));
	}

	@Test
	public void signpostEndsTheActWithBonusesAndTheLastActEndsTheGame() throws Exception
	{
		put("rings", 7);
		int score = i("score");
		runToSignpost();
		// 7 rings would give 700 plus the 50000 time bonus, 50700.
		int bonus = i("rings") * 100 + 50000;
		assertTrue(i("rings") >= 7);
		assertEquals(i("rings") * 100, i("ringBonus"));
		assertEquals(50000, i("timeBonus"));
		tick(5);
		assertEquals(5, i("gameState"));
		// Fire adds the bonuses and starts act 1 at its own start column.
		press(FIRE);
		assertEquals(2, i("gameState"));
		assertEquals(score + bonus, i("score"));
		assertEquals(0, i("zone"));
		assertEquals(1, i("act"));
		byte[] start = (byte[])get(G, "startPositions");
		assertEquals(start[2] * 16, px("sonicX"));

		// Loads another level directly so that its signpost ends the game; fire then returns to
		// the main menu with track 0.
		SonicGame.unloadResources(1);
		SonicGame.loadLevel(1, 2);
		tick(1);
		assertEquals(2, i("gameState"));
		runToSignpost();
		press(FIRE);
		assertEquals(0, screen());
		assertEquals(0, (int)(Integer)get(M, "currentTrack"));
	}

	@Test
	public void pauseStopsTheClockAndContinueResumes() throws Exception
	{
		// Lets the opening track chain to track 2, so the pause and continue can be checked
		// against the looping track.
		nearEnd((Player)get(M, "currentPlayer"));
		for(int k = 0; k < 100 && (Integer)get(M, "currentTrack") != 2; ++k)
			Thread.sleep(50);
		assertEquals(2, (int)(Integer)get(M, "currentTrack"));
		tick(5);
		long started = l("levelStartTime");
		// The pause menu has no player, and held keys must not move the player.
		press(PAUSE);
		assertEquals(3, screen());
		assertNull(get(M, "currentPlayer"));
		int x = i("sonicX");
		hold(RIGHT);
		tick(10);
		release(RIGHT);
		assertEquals(x, i("sonicX"));
		set(A, null, "pauseStart", (Long)get(A, "pauseStart") - 5000);
		// pauseStart was moved 5 s back, so continuing should shift levelStartTime by at least
		// 5000 and less than 6000 ms.
		press(SELECT);
		assertEquals(2, screen());
		assertTrue(l("levelStartTime") - started >= 5000);
		assertTrue(l("levelStartTime") - started < 6000);
		assertEquals(1, (int)(Integer)get(M, "currentTrack"));
		assertEquals(Player.STARTED, ((Player)get(M, "currentPlayer")).getState());

		// Hiding the canvas should open the pause menu on the next frame; showing it leaves that
		// menu, and select continues.
		AppContext.stateHandler.hideNotify();
		tick(1);
		assertEquals(3, screen());
		AppContext.stateHandler.showNotify();
		press(SELECT);
		assertEquals(2, screen());
	}

	@Test
	public void losingTheLastLifeIsGameOver() throws Exception
	{
		// With one life and no rings, the spikes end the game: gameState 4 with white text in rows
		// 80 to 91.
		put("lives", 1);
		int[] s = spikes();
		dropOn(s[0] + 2, s[1], 4);
		tick(1);
		assertEquals(0, i("lives"));
		for(int k = 0; k < 200 && i("gameState") == 2; ++k)
			tick(1);
		assertEquals(4, i("gameState"));
		int[] rgb = frame();
		int white = 0;
		for(int y = 80; y < 92; ++y)
			for(int x = 0; x < 128; ++x)
				if((rgb[y * 128 + x] & 0xffffff) == 0xffffff)
					++white;
		assertTrue(white > 10);
		tick(5);
		assertEquals(4, i("gameState"));
		// Fire leaves game over for the main menu and resets gameState to 0.
		press(FIRE);
		assertEquals(0, screen());
		assertEquals(0, i("gameState"));
	}
}
