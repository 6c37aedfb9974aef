/**
 * Tracks keypad state as static bit masks shared across the program. update, called once per
 * frame, turns the current key bits into held keys, newly pressed keys and a double-press mask. It
 * takes those bits from rawKeys or, while replayIndex is non-zero, from a six-entry replay buffer.
 * reset clears everything, which callers use to consume a press, and keyToMask translates key
 * codes into the bits these tests use.
 */
public final class KeyState
{
	private static int held;
	private static int pressed;
	private static int lastPressed;
	private static int doublePressed;
	private static int framesSincePress;
	public static int rawKeys;
	private static int[] replayBuffer;
	private static int replayHead;
	private static int replayIndex;
	
	public static void reset()
	{
		held = 0;
		pressed = 0;
		doublePressed = 0;
		lastPressed = 0;
		framesSincePress = 0;
		rawKeys = 0;
		
		for (int i = 0; i < 6; ++i)
		{
			KeyState.replayBuffer[i] = 0;
		}
		KeyState.replayIndex = 0;
		KeyState.replayHead = 0;
	}
	
	public static void update()
	{
		int keys;
		
		if (replayIndex == 0)
		{
			keys = rawKeys;
		}
		else
		{
			// Replayed entries are read until the index cycles back to 0, after which live input
			// is used again.
			keys = replayBuffer[replayIndex];
			replayIndex = (replayIndex + 1) % 6;
		}
		
		// A key counts as pressed only in the update where its bit first appears.
		pressed = keys & ~held;
		held = keys;
		++framesSincePress;
		
		if (pressed != 0)
		{
			// the same key pressed again within 6 frames counts as a double press
			if (lastPressed != 0 && (framesSincePress < 6) && lastPressed == pressed)
			{
				// Example: key 4 is pressed, released, then pressed again two updates later.
				// framesSincePress is 2, so doublePressed becomes 4, and lastPressed clears so
				// that a third press starts a new pair.
				doublePressed = pressed;
				lastPressed = 0;
			}
			else
			{
				framesSincePress = 0;
				doublePressed = 0;
				lastPressed = pressed;
			}
		}
		else
		{
			if (doublePressed != 0)
			{
				doublePressed = 0;
			}
		}
	}
	
	public static boolean isHeld(int keyMask)
	{
		if ((held & keyMask) != 0)
		{
			return true;
		}
		return false;
	}
	
	public static boolean anyPressed()
	{
		if (pressed != 0)
		{
			return true;
		}
		return false;
	}
	
	public static boolean isPressed(int keyMask)
	{
		// A mask of 0 asks whether no key was newly pressed.
		if ((keyMask == 0) && (pressed == 0))
		{
			return true;
		}
		
		if ((pressed & keyMask) != 0)
		{
			return true;
		}
		return false;
	}
	
	public static int keyToMask(int keyCode)
	{
		// Each of the first five masks has two key codes; unlisted codes give 0.
		switch (keyCode)
		{
		case 1:
		case 50:
			return 1;
		case 2:
		case 56:
			return 2;
		case 3:
		case 52:
			return 4;
		case 4:
		case 54:
			return 8;
		case 5:
		case 53:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 51:
			return 64;
		case 35:
			return 2048;
		case 42:
			return 1024;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 55:
			return 256;
		case 57:
			return 512;
		case -1:
			return 32768;
		default:
			return 0;
		}
	}
	
	static
	{
		held = 0;
		pressed = 0;
		lastPressed = 0;
		doublePressed = 0;
		framesSincePress = 0;
		rawKeys = 0;
		replayBuffer = new int[6];
		replayHead = 0;
		replayIndex = 0;
	}
}
