/*
 * Loads every sound from one packed resource into realized, prefetched media players and plays
 * them by index, keeping the current and previous index. init must run before play, stopCurrent or
 * resume, since those index the array it fills. play stops the previous sound before starting the
 * new one. enable and disable gate only starting; stopping works either way.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private static Player[] players;
	private static int playerCount;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static int[] soundOffsets;	
	
	/**
	 * Each sound's type word, read from the resource, indexes this array to choose its MIME type.
	 */
	private static String[] mimeTypes =
	{
		"audio/amr",
		"audio/midi",
		"audio/x-wav",
		"audio/mmf",
	};
	
	private static int currentSound = -1;
	private static int previousSound = -1;
	
	public static boolean enabled;
	
	static
	{
		String[] fileNames =
		{
			"0.mid",
			"1.mid",
			"2.mid", 
			"3.mid",
			"4.mid",
			"5.mid",
			"6.mid",
			"7.wav",
		};
	}
	
	
	public static void init()
	{
		players = loadPlayers();
	}
	
	
	public static void play(int player, boolean loop)
	{
		// already playing, nothing to do; a one-shot that has ended plays again
		if (currentSound == player && players[player] != null && players[player].getState() == Player.STARTED)
		{
			return;
		}
		
		// remember and stop the previous sound
		previousSound = currentSound;
		
		// stopPlayer ignores -1, so the first call, with no earlier sound, stops nothing.
		stopPlayer(previousSound);
		
		currentSound = player;
		
		// loop forever or play once
		if (loop)
		{
			startPlayer(player, -1);
		}
		else
		{
			startPlayer(player, 1);
		}
	}
	
	
	private static void startPlayer(int player, int count)
	{
		if (player == -1)
		{
			return;
		}
		
		Player current = players[player];
		
		try
		{
			if (enabled)
			{
				if (current == null)
				{
					return;
				}
				
				// Only a player in the PREFETCHED state is started; a player already started is
				// left as it is.
				if (current.getState() == Player.PREFETCHED)
				{
					// 1 plays once, -1 loops forever
					current.setLoopCount(count);
					
					current.start();
				}
			}
		}	
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}
	
	
	private static void stopPlayer(int player)
	{
		if (player == -1)
		{
			return;
		}
		
		Player current = players[player];
		
		try
		{			
			if (current == null)
			{
				return;
			}
			
			if (current.getState() == Player.STARTED)
			{
				current.stop();
			}
		}	
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}
	
	

	
	public static void stopCurrent()
	{
		stopPlayer(currentSound);
	}
	
	
	public static void resume()
	{
		if (enabled)
		{
			// Resuming always loops, however the sound was first played.
			startPlayer(currentSound, -1);
		}
		else
		{
			stopPlayer(currentSound);
		}
	}
	
	
	private static final Player[] loadPlayers()
	{
		Player[] players = null;
		
		InputStream in = "mig".getClass().getResourceAsStream("/sound.bin");
		
		try
		{
			DataInputStream dis = new DataInputStream(in);
			
			// Layout: a count, then count + 1 ints, then for each sound a type int and its bytes;
			// e.g. count 2 reads 3 ints, and sound 0 takes soundOffsets[1] bytes.
			playerCount = dis.readInt();
			
			soundData = new byte[playerCount][];
			soundTypes = new int[playerCount];
			soundOffsets = new int[playerCount + 1];
			
			for (int i = 0; i < playerCount + 1; i++)
			{
				soundOffsets[i] = dis.readInt();
			}
			
			for (int i = 0; i < playerCount; i++)
			{
				// Entry i + 1 serves as the byte length of sound i, so entry 0 is never used as a
				// length.
				soundData[i] = new byte[soundOffsets[i + 1]];
				soundTypes[i] = dis.readInt();
				dis.readFully(soundData[i]);
			}
			
			players = new Player[playerCount];
			
			for (int i = 0; i < playerCount; i++)
			{
				players[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i], 0, soundOffsets[i + 1]), mimeTypes[soundTypes[i]]);
				
				// Realizing then prefetching leaves each player PREFETCHED, the state startPlayer
				// checks for.
				players[i].realize();
				players[i].prefetch();
			}
			

			dis.close();
		}
		catch (Exception e)
		{
			// On failure, players created before the error stay in the array and the rest stay
			// null.
			e.printStackTrace();
		}
		
		return players;
	}
	
	
	public static void enable()
	{
		enabled = true;
	}
	
	
	public static void disable()
	{
		enabled = false;
	}	
	
	
}
