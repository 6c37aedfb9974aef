import javax.microedition.lcdui.Graphics;

/**
 * Holds stage layout loaded from map data plus the single current stage drawn through the render
 * queue.
 */
public final class StageState
{
	// positions loaded from map data
	public static short[] columnX = new short[4];
	
	private static short leverIdA;
	private static short leverIdB;
	private static short gateIdA;
	private static short gateIdB;
	
	private static SpriteActor[] levers = new SpriteActor[2];
	public static MenuActor[] gates = new MenuActor[2];
	
	private static StageState current;
	
	private short frameId;
	private short spriteSetId;
	private int eventId;
	
	public static short gateY;
	public static short targetY;
	
	private static short[] offsets = new short[2];
	
	private static boolean leftLatched = false;
	private static boolean rightLatched = false;
	
	
	public StageState()
	{
		
	}
	
	
	public static void bindSprites()
	{
		// The ids must name actors of these exact types or the casts throw.
		levers[0] = (SpriteActor)GameData.getActor(leverIdA);
		levers[1] = (SpriteActor)GameData.getActor(leverIdB);
		gates[0] = (MenuActor)GameData.getActor(gateIdA);
		gates[1] = (MenuActor)GameData.getActor(gateIdB);
		
		// Mode 0 and other modes assign the four column positions to different levers and
		// gates, mirroring the layout.
		if (GameData.stageMode == 0)
		{
			levers[0].setPosition(columnX[0], gateY);
			levers[1].setPosition(columnX[3], gateY);
			gates[0].setPosition(columnX[1], gateY);
			gates[1].setPosition(columnX[2], gateY);
		}
		else
		{
			levers[0].setPosition(columnX[2], gateY);
			levers[1].setPosition(columnX[1], gateY);
			gates[1].setPosition(columnX[0], gateY);
			gates[0].setPosition(columnX[3], gateY);
		}
	}
	
	
	// update sprite states from key input
	public static void updateSprites()
	{
		boolean downHeld = false;
		boolean sideHeld = false;
		
    	if (KeyState.isPressed(2) || KeyState.isHeld(2))
    	{
    		downHeld = true;   
    		ObjectManager.fallSpeed = ObjectManager.fastSpeed;
    	}
    	
    	// key 4 takes precedence over key 8
    	if (KeyState.isPressed(4) || KeyState.isHeld(4))
		{
    		sideHeld = true;	
    		
    		// Only one side can be active at a time; a side stays latched until neither key 4 nor
    		// 8 is down.
    		if (!leftLatched && !rightLatched)
    		{
    			leftLatched = true;
    			
    			levers[0].setState((short)1);
    			gates[0].setState((short)1);
    			gates[1].setState((short)3);
    		}
		}
    	else if (KeyState.isPressed(8) || KeyState.isHeld(8))
		{
    		sideHeld = true;
    		
    		if (!rightLatched && !leftLatched)
    		{
    			rightLatched = true;
    			
    			levers[1].setState((short)1);
    			levers[1].setState(1);
    			gates[0].setState((short)3);
    			gates[1].setState((short)2);
    		}
		}
		
		// Key 2 selects fastSpeed while down; otherwise normalSpeed is restored each call.
		if (!downHeld)
		{
			ObjectManager.fallSpeed = ObjectManager.normalSpeed;
		}
		
		
		if (!sideHeld)
		{
			// Release of both keys resets levers and plays the release state on the side that was
			// latched.
			levers[0].setState((short)0);
			levers[1].setState((short)0);
			
			// release the active side if needed
			if (leftLatched)
			{
				leftLatched = false;
			
				gates[0].setState((short)0);
				gates[1].setState((short)4);
			}
			else if (rightLatched)
			{
				rightLatched = false;
				
				gates[0].setState((short)4);
				gates[1].setState((short)0);
			}

		}
	}
	
	
	public static void loadFrom(short[] stream)
	{
		for (int i = 0; i < 4; i++)
		{
			// Stream words 15 to 18 fill columnX; 19 and 20 are the gate and target rows, 21 to 25 the
			// actor and stage ids.
			columnX[i] = stream[15 + i];
		}
		
		leverIdA = stream[21];
		leverIdB = stream[22];
		gateIdA = stream[23];
		gateIdB = stream[24];
		ActorManager.stageId = stream[25];
		
		gateY = stream[19];
		targetY = stream[20];
		
		StageState state = new StageState();
		state.frameId = stream[7];
		state.spriteSetId = stream[6];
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
		if (current.frameId < 0)
		{
			return;
		}
		
		SpriteSet sheet = GameData.spriteSets[current.spriteSetId];

		// Drawn at the centre of a 240 by 320 screen, e.g. 120, 160.
		sheet.drawFrame(g, current.frameId, offsets[0], 240 / 2, 320 / 2, false);
		sheet.advanceStep(current.frameId, offsets);
	}	

	
}
