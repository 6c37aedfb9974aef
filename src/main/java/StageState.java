import javax.microedition.lcdui.Graphics;

/**
 * Holds stage layout loaded from map data plus the single current stage drawn through the render
 * queue.
 */
public final class StageState
{
	// positions loaded from map data
	public static short[] config = new short[4];
	
	private static short spriteIdA;
	private static short spriteIdB;
	private static short backgroundIdA;
	private static short backgroundIdB;
	
	private static SpriteActor[] sprites = new SpriteActor[2];
	public static MenuActor[] backgrounds = new MenuActor[2];
	
	private static StageState current;
	
	private short currentIndex;
	private short layerIndex;
	private int eventId;
	
	public static short scaleX;
	public static short scaleY;
	
	private static short[] offsets = new short[2];
	
	private static boolean flagA = false;
	private static boolean flagB = false;
	
	
	public StageState()
	{
		
	}
	
	
	public static void bindSprites()
	{
		// The ids must name actors of these exact types or the casts throw.
		sprites[0] = (SpriteActor)GameData.getActor((short)spriteIdA);
		sprites[1] = (SpriteActor)GameData.getActor((short)spriteIdB);
		backgrounds[0] = (MenuActor)GameData.getActor((short)backgroundIdA);
		backgrounds[1] = (MenuActor)GameData.getActor((short)backgroundIdB);
		
		// Mode 0 and other modes assign the four config positions to different sprites and
		// backgrounds, mirroring the layout.
		if (GameData.stageMode == 0)
		{
			sprites[0].setPosition(config[0], scaleX);
			sprites[1].setPosition(config[3], scaleX);
			backgrounds[0].setPosition(config[1], scaleX);
			backgrounds[1].setPosition(config[2], scaleX);
		}
		else
		{
			sprites[0].setPosition(config[2], scaleX);
			sprites[1].setPosition(config[1], scaleX);
			backgrounds[1].setPosition(config[0], scaleX);
			backgrounds[0].setPosition(config[3], scaleX);
		}
	}
	
	
	// update sprite states from key input
	public static void updateSprites()
	{
		boolean state1 = false;
		boolean state2 = false;
		
    	if (KeyState.isPressed(2) || KeyState.isHeld(2))
    	{
    		state1 = true;   
    		ObjectManager.modeA = ObjectManager.modeC;
    	}
    	
    	// key 4 takes precedence over key 8
    	if (KeyState.isPressed(4) || KeyState.isHeld(4))
		{
    		state2 = true;	
    		
    		// Only one side can be active at a time; a side stays latched until neither key 4 nor
    		// 8 is down.
    		if (!flagA && !flagB)
    		{
    			flagA = true;
    			
    			sprites[0].setState((short)1);
    			backgrounds[0].setState((short)1);
    			backgrounds[1].setState((short)3);
    		}
		}
    	else if (KeyState.isPressed(8) || KeyState.isHeld(8))
		{
    		state2 = true;
    		
    		if (!flagB && !flagA)
    		{
    			flagB = true;
    			
    			sprites[1].setState((short)1);
    			sprites[1].setState(1);
    			backgrounds[0].setState((short)3);
    			backgrounds[1].setState((short)2);
    		}
		}
		
		// Key 2 selects modeC while down; otherwise modeB is restored each call.
		if (!state1)
		{
			ObjectManager.modeA = ObjectManager.modeB;
		}
		
		
		if (!state2)
		{
			// Release of both keys resets sprites and plays the release state on the side that was
			// latched.
			sprites[0].setState((short)0);
			sprites[1].setState((short)0);
			
			// release the active side if needed
			if (flagA)
			{
				flagA = false;
			
				backgrounds[0].setState((short)0);
				backgrounds[1].setState((short)4);
			}
			else if (flagB)
			{
				flagB = false;
				
				backgrounds[0].setState((short)4);
				backgrounds[1].setState((short)0);
			}

		}
	}
	
	
	public static void loadFrom(short[] stream)
	{
		for (int i = 0; i < 4; i++)
		{
			// Stream words 15 to 18 fill config; 19 and 20 are the scales, 21 to 25 the actor and
			// stage ids.
			config[i] = stream[15 + i];
		}
		
		spriteIdA = stream[21];
		spriteIdB = stream[22];
		backgroundIdA = stream[23];
		backgroundIdB = stream[24];
		ActorManager.stageId = stream[25];
		
		scaleX = stream[19];
		scaleY = stream[20];
		
		StageState state = new StageState();
		state.currentIndex = stream[7];
		state.layerIndex = stream[6];
		state.eventId = stream[4];
		
		current = state;
	}

	
	
	public static void queueCurrent()
	{
		// Fixed position and sort key 0 put the stage ahead of entries with larger keys.
		RenderQueue.insertEntry((short)current.eventId, RenderQueue.TYPE_STAGE, (short)120, (short)160, (short)0);
	}
	

	public static void drawCurrent(Graphics g)
	{
		// A negative index means the stage has nothing to draw.
		if (current.currentIndex < 0)
		{
			return;
		}
		
		SpriteSet sheet = GameData.spriteSets[current.layerIndex];

		// Drawn at the centre of a 240 by 320 screen, e.g. 120, 160.
		sheet.drawFrame(g, (short)current.currentIndex, offsets[0], 240 / 2, 320 / 2, false);
		sheet.advanceStep((short)current.currentIndex, offsets);
	}	

	
}
