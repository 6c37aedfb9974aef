import javax.microedition.lcdui.Graphics;

/**
 * Draw list kept as a doubly linked list inside fixed arrays; slots are handed out in insertion
 * order and only reclaimed by reset or resetIndices.
 */
public final class RenderQueue
{
	public static final byte TYPE_ACTOR = 0;
	public static final byte TYPE_SPRITE = 1;
	public static final byte TYPE_OBJECT = 2;
	public static final byte TYPE_EFFECT = 3;
	public static final byte TYPE_STAGE = 4;
	public static final byte TYPE_LAYER = 5;
	public static final byte TYPE_TARGET = 6;	
	
	public static final int MAX_OBJECTS = 256;
	
	// stores the structure of the queue
	// fields 0 and 5 are for list traversal
	// fields 1-4 store data entries:
	// 1: object ID
	// 2/3: x/y position
	// 4: sort key
	private static short[][] entries = new short[MAX_OBJECTS][6];
	
	// stores the type of each queue entry
	private static byte[] entryTypes = new byte[MAX_OBJECTS];
	
	// indices for the head and next available entry
	private static int head;
	/**
	 * Next free slot and count of entries; slots are never freed singly, so the queue must be
	 * reset before each frame is rebuilt.
	 */
	private static int size;
	
	private static Actor current = null;
	

	
	private RenderQueue()
	{
		
	}

	
	// clear all entries and reset queue indices
	public static void reset()
	{
		// Marks every field and type as -1 so stale slots cannot be taken for live links.
		for (int i = 0; i < entries.length; i++)
		{
			entryTypes[i] = -1;
			
			for (int j = 0; j < entries[i].length; j++)
			{
				entries[i][j] = -1;
			}
		}
		
		resetIndices();
	}
	
	
	// set head and size to -1/0
	public static void resetIndices()
	{
		// Only the indices are reset; old slot contents stay but are unreachable because head is
		// -1 and new entries overwrite every field.
		head = -1;
		size = 0;
	}
	
	
	// insert new entry into linked list
	public static boolean insertEntry(short objectID, byte type, short x, short y, short sort)
	{
		// if no more room available, abort
		if (size < 0 || size >= MAX_OBJECTS)
		{
			// A full queue silently drops the entry; callers ignoring the result simply lose that
			// draw for the frame.
			return false;
		}
		
		// if list empty, this is the first entry
		if (head < 0)
		{
			// new entry has no previous node
			entries[size][0] = -1;
			
			// now populate the rest
			entries[size][1] = objectID;
			entries[size][2] = x;
			entries[size][3] = y;
			entries[size][4] = sort;
			entries[size][5] = -1;
			entryTypes[size] = type;
			
			head = size;
			size++;
		}
		else
		{
			// Walks from head along field 5 until the new entry sorts before the current one or
			// the tail is reached.
			int entryPos = head;
			
			// find the correct place to put this entry
			while (true)
			{
				// order by sort key (keys of -1 go last), then by y position
				int refY = entries[entryPos][3];
				int ref = entries[entryPos][4];
				
				boolean cond1;
				
				// A key of -1 sorts after every other key; with equal keys the smaller y goes
				// first, and equal y keeps insertion order.
				if (sort != -1 || ref == -1)
				{
					if (sort != -1 && ref == -1)
					{
						cond1 = true;
					}
					else if (sort < ref)
					{
						cond1 = true;
					}
					else cond1 = sort == ref && y < refY;
				}
				else cond1 = false;
				
				// if entry I am inserting should be
				// 	drawn before this entry
				if (cond1)
				{
					// make node fields 0 and 5 point to correct entries
					short nextNode = entries[entryPos][0];
					
					// New node takes over the current node's previous link and points forward to
					// the current node.
					entries[size][0] = nextNode;
					entries[size][5] = (short)(entryPos);
					
					// now populate rest
					entries[size][1] = objectID;
					entries[size][2] = x;
					entries[size][3] = y;
					entries[size][4] = sort;
					entryTypes[size] = type;
					
					entries[entryPos][0] = (short)(size);
					
					// No previous node means the new entry is now first, so head moves to it.
					if (entries[size][0] < 0)
					{
						head = size;
					}
					else
					{
						entries[nextNode][5] = (short)(size);
					}
					
					size++;
					return true;
				}
				// if I have reached the last entry of the list
				// 	set next/prev pointers accordingly
				else if (entries[entryPos][5] == -1)
				{
					// Appended at the tail: previous link is the old tail, next link stays -1.
					entries[size][0] = (short)(entryPos);
					entries[size][1] = objectID;
					entries[size][2] = x;
					entries[size][3] = y;
					entries[size][4] = sort;
					entries[size][5] = -1;
					entryTypes[size] = type;
					
					entries[entryPos][5] = (short)(size);
					size++;
					return true;
				}
				else
				{
					// go to next entry
					entryPos = entries[entryPos][5];
				}
			}
		}

		return true;
	}
	
	
	// iterate through list and draw it
	public static void drawEntries(Graphics g)
	{	
		if (head < 0)
		{
			return;
		}
		
		boolean stop = false;
		
		int entry = head;
		
		while (!stop)
		{
			int x, y;
			short objID = entries[entry][1];
			
			switch (entryTypes[entry])
			{
			// draw an actor at its position relative to the camera
			case TYPE_ACTOR:
			
				// Actor entries draw from the actor's live position, not the x/y stored in the
				// queue.
				current = GameData.getActor(objID);
				
				if (current == null)
				{
					break;
				}
				
				if (current.testFlag(16))
				{
					if (!current.testFlag(256))
					{
						int actorX = current.stats[8] - Camera.getX();
						int actorY = current.stats[9] - Camera.getY();
						
						current.paintSprite(g, actorX, actorY);
					}
				}
				
			break;
			
			case TYPE_SPRITE:
				x = entries[entry][2] - Camera.getX();
				y = entries[entry][3] - Camera.getY();
				GameData.currentMap.drawObject(g, x, y, objID);
				
				break;
			case TYPE_OBJECT:
				
				ObjectManager.drawUnit(g, objID);
				
				break;
			case TYPE_EFFECT:
				
				EffectSprite.drawPooled(g, objID);
				
				break;
			case TYPE_STAGE:
			
				StageState.drawCurrent(g);
				
				break;
			case TYPE_LAYER:
			
				SpriteEffect.drawLayer(g, objID);
				
				break;
			case TYPE_TARGET:
				ActorManager.drawActor(g, objID);
				
				break;
			}
			
			// Field 5 of the tail is -1, which ends the walk.
			entry = entries[entry][5];
			
			if (entry < 0)
			{
				stop = true;
			}
		}
	}
}
