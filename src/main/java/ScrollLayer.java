import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontally tiled strips that repeat across the 240-pixel width, kept sorted by order.
 */
public final class ScrollLayer
{
	private static Vector layers = new Vector();
	
	private int followId;
	private int speed;
	private int tileWidth;
	private int offset;
	private int baseY;
	private int spriteSetId;
	private int frameId;
	private int order;
	private int scrollMode;
	private int key;
	private int scrollX;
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
		
		layer.speed = stream[18];
		layer.tileWidth = stream[19];
		layer.offset = 0;
		layer.baseY = stream[9];
		layer.spriteSetId = stream[6];
		layer.frameId = stream[7];
		layer.scrollMode = stream[16];
		layer.key = stream[17];
		layer.order = stream[15];
		layer.followId = stream[21];
		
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
			if (current.spriteSetId < 0)
			{
				continue;
			}
			
			SpriteSet set = GameData.spriteSets[current.spriteSetId];
			
			// number of tiles needed to cover the screen width
			current.count = 240 / current.tileWidth;
			
			if (240 % current.tileWidth > 0)
			{
				current.count++;
			}
			
			current.count++;
			
			for (int i = 0; i < current.count; i++)
			{
				set.drawFrame(g, current.frameId, current.tileOffsets[0], 0 + current.tileWidth * i + current.scrollX, current.baseY - Camera.getY(), false);
			}

			// advance frame offsets
			set.advanceStep((short)current.frameId, current.tileOffsets);
			
			// perform scrolling
			int amt = 0;
						
			switch (current.scrollMode)
			{
			// constant scrolling
			case 1:
				
				current.scrollBy(current.speed);
			
			break;
			
			// scrolling follows horizontal movement of an actor or the camera
			case 2:
			
				Actor base = null;
				
				boolean cameraRef = false;
				
				if (current.followId == 0)
				{
					cameraRef = true;
				}
				else
				{
					base = GameData.actorTable[current.followId];
				}

				if (base == null && !cameraRef)
				{
					continue;
				}
				
				// The first call only records the reference position; movement counts from the
				// next frame.
				if (current.lastPos < 0)
				{
					current.lastPos = cameraRef ? Camera.getX() : base.stats[8];
					continue;
				}
				
				// determine change in position and test sign
				int curPos = cameraRef ? Camera.getX() : base.stats[8];
				int delta = curPos - current.lastPos;
				
				current.lastPos = curPos;
				current.accum += delta;
				
				// A negative speed multiplies movement; a positive one divides it, holding back
				// movement until a full step builds up.
				if (current.speed < 0)
				{
					amt = current.accum * -current.speed;
					
					// if scrolling reversed
					amt = current.reversed ? -amt : amt;
					
					current.scrollBy(amt);
					
					current.accum = 0;
				}
				else
				{
					// wait until the movement covers a full step
					if (Math.abs(current.accum) < current.speed)
					{
						continue;	
					}
					
					amt = current.accum / current.speed;
					
					// if scrolling reversed
					amt = current.reversed ? amt * (-1) : amt;
					
					current.scrollBy(amt);
					
					// retain leftover movement
					current.accum %= current.speed;
				}
				
			break;
			}

		}
	}
	
	
	private void scrollBy(int amt)
	{
		scrollX += amt;
		
		if (amt >= 0)
		{
			// reset to beginning of loop
			if (scrollX <= 0)
			{
				return;
			}
			
			// Keeps scrollX within one tile to the left of zero, e.g. scrollX 70 with width 64 becomes
			// 6 then -58.
			scrollX %= tileWidth;
			scrollX -= tileWidth;
		}
		else
		{
			// when the end of the tiled strip ceases to cover
			// 	the screen, wrap the scroll position
			
			// coordinate of end of the tiled strip
			int end = scrollX + count * tileWidth;
			
			// uncovered space modulo tile size
			int pad;
			
			if (end >= 240)
			{
				return;
			}
			
			pad = 240 - end;
			pad %= tileWidth;
			
			// Moves the strip so its end again reaches the right edge, keeping the same offset
			// within a tile.
			scrollX = 240 - pad + tileWidth - (count * tileWidth);
		}

	}
	
	
}
