import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Spawns, updates and draws the active units and keeps their render queue entries.
 */
public final class ObjectManager
{
	private static Vector units;
	
	private static int spawnSlot;
	private static int spawnLimit;
	
	public static int fallSpeed;
	public static int normalSpeed;
	public static int fastSpeed;
	
	private static short kindChance;
	private static short[] slotWeights = new short[4];
	private static short[] kindWeights = new short[4];
	
	// most recently spawned unit
	private static PlayerActor lastUnit;
	
	
	static
	{
		units = new Vector();
		spawnSlot = 0;
		spawnLimit = 0;
		lastUnit = null;
	}
		
	
	public static void spawnUnit()
	{	
		
		// A new unit spawns only after the previous one's y reaches spawnLimit, or when none
		// exists yet.
		if (lastUnit == null || lastUnit.stats[9] >= spawnLimit)
		{
			int slotA = TextDrawer.pickIndex(slotWeights);
			int slotB = -1;
			
			// optionally pick a second slot
			if (TextDrawer.chance(kindChance))
			{
				slotB = TextDrawer.pickIndex(kindWeights);
			}
			
			PlayerActor unit = new PlayerActor();
			
			// make unit based on selected template
			short[] params = new short[GameData.actorTable[spawnSlot].stats.length];
			// Copies the template stats so changes to the unit leave the table entry untouched.
			System.arraycopy(GameData.actorTable[spawnSlot].stats, 0, params, 0, params.length);
			
			unit.setStats(params);
			unit.setSlot(slotA);
			unit.setKind(slotB);
			
			unit.addFlags(4);
			unit.addFlags(8);
			unit.addFlags(16);
			
			// set the value for the previous unit's kind if not yet set
			if (lastUnit != null)
			{
				int kind = lastUnit.kind;
				
				if (kind >= 0)
				{
					// Per-kind values start at 17, e.g. kind 2 uses value 19; they are set once
					// and only when not yet positive.
					int valueId = 17 + kind;
				
					if (GameData.getValue(valueId) <= 0)
					{
						GameData.setValue(valueId, 1);
					}
				}
			}
			
			// make new unit the last one spawned
			lastUnit = unit;
			
			// now register it in the queue, by the index it takes in the list below, as drawUnit reads it
			RenderQueue.insertEntry((short)units.size(), RenderQueue.TYPE_OBJECT, unit.stats[8], unit.stats[9], unit.stats[4]);
			
			// add to list of active objects
			units.addElement(unit);
		}

		if (PlayerActor.speedBoost[0] > 0)
		{
			PlayerActor.speedBoost[0]--;
			
			if (PlayerActor.speedBoost[0] <= 0)
			{
				PlayerActor.speedBoost[2] = 0;
			}
		}

		// now perform updates
		Enumeration list = units.elements();
		
		while (list.hasMoreElements())
		{
			PlayerActor current = (PlayerActor)list.nextElement();
			
			if (current.testFlag(8))
			{
				current.tick();
			}
			else
			{
				// Removing while enumerating a Vector can skip the following element, which is
				// then checked on the next call.
				units.removeElement(current);
			}
		}
	}
	
	
	// attach an effect to each idle unit
	public static void notifyUnits(int effectID)
	{
		Enumeration e = units.elements();
		
		while (e.hasMoreElements())
		{
			PlayerActor current = (PlayerActor)e.nextElement();
			
			if (current.testFlag(8) && current.stats[3] == 0)
			{
				current.effect = EffectSprite.allocate(GameData.effectKind, (short)1, current.stats[8], current.stats[9], current.stats[4], 0, false);
				current.setSlot(effectID);
			}
		}
	}
	
	
	public static void updateUnits()
	{	
		if (KeyState.isPressed(1))
		{
			Enumeration list = units.elements();
			
			while (list.hasMoreElements())
			{
				PlayerActor unit = (PlayerActor)list.nextElement();
				
				if (unit.testFlag(8) && unit.stats[3] == 0)
				{
					unit.turnAround();
				}
			}
		}
	}
	

	public static void clearUnits()
	{
		lastUnit = null;
		units.removeAllElements();
	}	
	
	
	public static void refreshQueue()
	{
		Enumeration v = units.elements();
		
		int i = 0;
		
		while (v.hasMoreElements())
		{
			PlayerActor unit = (PlayerActor)v.nextElement();
			
			if (unit != null)
			{
				if (unit.testFlag(8))
				{
					// The queued id is the Vector index, so drawUnit relies on the list not
					// changing between queueing and drawing.
					RenderQueue.insertEntry((short)i, RenderQueue.TYPE_OBJECT, unit.stats[8], unit.stats[9], unit.stats[4]);
				}
			}
			
			i++;
		}
	}	
	
	
	public static void loadParams(short[] stream)
	{
		// y the previous unit must reach before the next one spawns
		spawnLimit = stream[25];
		
		for (int i = 0; i < slotWeights.length; i++)
		{
			slotWeights[i] = stream[15 + i];
		}
		
		kindChance = stream[19];
		
		// The bound is slotWeights's length; both arrays have 4 entries, filled from stream words 20
		// to 23.
		for (int i = 0; i < slotWeights.length; i++)
		{
			kindWeights[i] = stream[20 + i];
		}
		
		// slot for template unit
		spawnSlot = stream[24];
		
		normalSpeed = stream[26];
		fastSpeed = stream[27];
	}
	
	
	public static void drawUnit(Graphics g, int unit)
	{
		// Throws if the index is beyond the current size of the list.
		PlayerActor actor = (PlayerActor)units.elementAt(unit);
		
		if (actor != null && actor.testFlag(16))
		{
			actor.paint(g);
		}
	}
}
