import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontally tiled strips that repeat across the 240-pixel width, kept sorted by order.
 */
public final class ScrollLayer
{
	private static Vector layers = new Vector();
	
	private int layerKind;
	private int stepA;
	private int stepB;
	private int offset;
	private int baseY;
	private int tileId;
	private int tileSpan;
	private int order;
	private int kind;
	private int key;
	private int phase;
	private int count;
	
	private short[] tileOffsets = new short[2];
	
	private boolean reversed;
	
	private int lastPos = -1;
	private int accum;
	
	
	private ScrollLayer()
	{
		
	}
	
	
	public static void addLayer(short[] stream)
	{
		ScrollLayer layer = new ScrollLayer();
		
		layer.stepA = stream[18];
		layer.stepB = stream[19];
		layer.offset = 0;
		layer.baseY = stream[9];
		layer.tileId = stream[6];
		layer.tileSpan = stream[7];
		layer.kind = stream[16];
		layer.key = stream[17];
		layer.order = stream[15];
		layer.layerKind = stream[21];
		
		// determine scroll direction
		layer.reversed = (stream[2] & 0x01) != 0;
		
		// insert into layer array
		boolean added = false;
		
		int index = 0;
		
		Enumeration e = layers.elements();
		
		while (e.hasMoreElements())
		{
			ScrollLayer current = (ScrollLayer)e.nextElement();
			
			// Inserted before the first layer with a larger order, so equal orders keep arrival
			// order.
			if (layer.order < current.order)
			{
				layers.insertElementAt(layer, index);
				added = true;
				
				break;
			}
			
			index++;
		}
		
		if (!added)
		{
			layers.addElement(layer);
		}
	}
	
	
	public static void clearLayers()
	{
		layers.removeAllElements();
	}
	
	
	public static void drawLayers(Graphics g, int key)
	{
		Enumeration e = layers.elements();
		
		while (e.hasMoreElements())
		{
			ScrollLayer current = (ScrollLayer)e.nextElement();
			
			// only draw layers with the requested key
			if (current.key != key)
			{
				continue;
			}
			
			// no sprites for this layer
			if (current.tileId < 0)
			{
				continue;
			}
			
			SpriteSet set = GameData.spriteSets[current.tileId];
			
			// number of tiles needed to cover the screen width
			current.count = 240 / current.stepB;
			
			if (240 % current.stepB > 0)
			{
				current.count++;
			}
			
			current.count++;
			
			for (int i = 0; i < current.count; i++)
			{
				set.drawFrame(g, current.tileSpan, current.tileOffsets[0], 0 + current.stepB * i + current.phase, current.baseY - Camera.getY(), false);
			}

			// advance frame offsets
			set.advanceStep((short)current.tileSpan, current.tileOffsets);
			
			// perform scrolling
			int amt = 0;
						
			switch (current.kind)
			{
			// constant scrolling
			case 1:
				
				current.scrollBy(current.stepA);
			
			break;
			
			// scrolling follows horizontal movement of an actor or the camera
			case 2:
			
				Actor base = null;
				
				boolean cameraRef = false;
				
				if (current.layerKind == 0)
				{
					cameraRef = true;
				}
				else
				{
					base = (Actor)GameData.actorTable[current.layerKind];
				}

				if (base == null && !cameraRef)
				{
					continue;
				}
				
				// The first call only records the reference position; movement counts from the
				// next frame.
				if (current.lastPos < 0)
				{
					current.lastPos = cameraRef ? Camera.getX() : (int)base.stats[8];
					continue;
				}
				
				// determine change in position and test sign
				int curPos = cameraRef ? Camera.getX() : (int)base.stats[8];
				int delta = curPos - current.lastPos;
				
				current.lastPos = curPos;
				current.accum += delta;
				
				// A negative stepA multiplies movement; a positive one divides it, holding back
				// movement until a full step builds up.
				if (current.stepA < 0)
				{
					amt = current.accum * -current.stepA;
					
					// if scrolling reversed
					amt = current.reversed ? -amt : amt;
					
					current.scrollBy(amt);
					
					current.accum = 0;
				}
				else
				{
					// wait until the movement covers a full step
					if (Math.abs(current.accum) < current.stepA)
					{
						continue;	
					}
					
					amt = current.accum / current.stepA;
					
					// if scrolling reversed
					amt = current.reversed ? amt * (-1) : amt;
					
					current.scrollBy(amt);
					
					// retain leftover movement
					current.accum %= current.stepA;
				}
				
			break;
			}

		}
	}
	
	
	private void scrollBy(int amt)
	{
		phase += amt;
		
		if (amt >= 0)
		{
			// reset to beginning of loop
			if (phase <= 0)
			{
				return;
			}
			
			// Keeps phase within one tile to the left of zero, e.g. phase 70 with step 64 becomes
			// 6 then -58.
			phase %= stepB;
			phase -= stepB;
		}
		else
		{
			// when the end of the tiled strip ceases to cover
			// 	the screen, wrap the scroll position
			
			// coordinate of end of the tiled strip
			int y = phase + count * stepB;
			
			// uncovered space modulo tile size
			int pad;
			
			if (y >= 240)
			{
				return;
			}
			
			pad = 240 - y;
			pad %= stepB;
			
			// Moves the strip so its end again reaches the right edge, keeping the same offset
			// within a tile.
			phase = 240 - pad + stepB - (count * stepB);
		}

	}
	
	
}
