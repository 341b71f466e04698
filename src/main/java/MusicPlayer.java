/*
 * Plays MIDI tracks through MMAPI players, one per entry in trackIds, which loadPlayers must
 * create before play is used. play maps a music id through trackMap to a player index and records
 * the id in AppContext.loopTrack when that track loops. It then stops the current player and
 * starts the new one. When Palette.chainTargets names a following track, play prefetches that
 * player and adds a listener, which starts the follower at end of media through
 * GameCanvas.handleCommand. ensureLooping replays the remembered looping track when sound is on
 * and nothing has started.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer
implements Palette, PlayerListener
{
	private static Player currentPlayer;
	private static int currentTrack;
	private static Player[] players;
	private static int[] trackIds;
	private static boolean[] loopFlags;
	private static int[] trackMap;
	private static MusicPlayer instance;
	private static boolean listening;

	private MusicPlayer()
	{
	}

	public static void loadPlayers()
	{
		// A resource that fails to load leaves its entry null; play then catches the exception and
		// plays nothing.
		players = new Player[trackIds.length];

		for(int i = 0 ; i < players.length ; ++i)
		{
			try
			{
				byte[] source = ResourceLoader.loadResource(trackIds[i]);

				players[i] = Manager.createPlayer(new ByteArrayInputStream(source), "audio/midi");
			}
			catch(Exception e)
			{
			}
		}

		listening = true;
	}

	public static void play(int musicId)
	{
		if(musicId >= trackMap.length)
			return;

		int trackIndex = trackMap[musicId];
		if(trackIndex == -1)
			return;

		// Recorded before the sound check, so ensureLooping can start the track later once sound
		// is on.
		AppContext.loopTrack = loopFlags[trackIndex] ? musicId : -1;
		if(!AppContext.soundOn)
			return;

		stop();

		try
		{
			// The host closes a player that reaches its end: make it anew

			if(players[trackIndex].getState() == Player.CLOSED)
				players[trackIndex] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(trackIds[trackIndex])), "audio/midi");

			currentPlayer = players[trackIndex];

			// A loop count of -1 repeats without end; 1 plays once.
			currentPlayer.setLoopCount(loopFlags[trackIndex] ? -1 : 1);
			currentPlayer.start();

			if(chainTargets[musicId] != -1)
				players[chainTargets[musicId]].prefetch();
		}
		catch(Exception _ex)
		{
		}

		// Stored even if starting failed, so stop looks up the chain entry of this id.
		currentTrack = musicId;

		if(currentPlayer != null && chainTargets[currentTrack] != -1)
			addListener();
	}

	public static void stop()
	{
		if(currentPlayer == null)
			return;

		// The listener is only added for tracks that chain, so it is only removed for them.
		if(chainTargets[currentTrack] != -1)
			removeListener();

		// A player the host closed at its end stays closed, for play() to make anew

		if(currentPlayer.getState() != Player.CLOSED)
		{
			try
			{
				currentPlayer.stop();
			}
			catch(Exception _ex)
			{
			}

			currentPlayer.deallocate();
		}

		currentPlayer = null;
	}

	public static boolean ensureLooping()
	{
		int trackIndex = AppContext.loopTrack;
		// True means nothing should play or music is already running; false means a restart did
		// not reach the started state.
		if(!AppContext.soundOn || trackIndex == -1 || isStarted())
			return true;

		MusicPlayer.play(trackIndex);

		return isStarted();
	}

	private static boolean isStarted()
	{
		if(currentPlayer != null && currentPlayer.getState() == Player.STARTED)
			return true;
		else
			return false;
	}

	private static void removeListener()
	{
		currentPlayer.removePlayerListener(instance);
		listening = false;
	}

	private static void addListener()
	{
		currentPlayer.addPlayerListener(instance);
		listening = true;
	}

	public final void playerUpdate(Player player, String playerState, Object eventInfo)
	{
		if(!listening)
			return;

		// When a track ends, start the track chained after it
		if(playerState == PlayerListener.END_OF_MEDIA && chainTargets[currentTrack] != -1)
			GameCanvas.handleCommand(3, chainTargets[currentTrack]);
	}

	static
	{
		// Five tracks with identity mapping; tracks 2 and 4 loop, and chainTargets sends 1 to 2
		// and 3 to 4, so play(1) plays track 1 once and then loops track 2.
		trackIds   = new int[]{ 0, 1, 2, 3, 4 };

		loopFlags  = new boolean[]{ false, false, true, false, true };

		trackMap   = new int[]{ 0, 1, 2, 3, 4 };

		instance   = new MusicPlayer();
	}

}
