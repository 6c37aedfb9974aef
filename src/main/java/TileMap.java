/*
 * Loads one stage's map from "map.bin" and draws it. load seeks through offset tables to the
 * stage's three byte layers (tile, object and extra). It then reads the tile definition block and
 * the object definition block that the stage names, and reads only the tile sets those blocks
 * refer to into the static tileSets array. draw paints the tile layer for the visible window and
 * hands object cells from a wider window to RenderQueue. The window size and scroll values are
 * static: the last load sets the size and each draw sets the scroll values.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	/**
	 * Shared by every map. load fills only the entries the loaded map uses and leaves the others
	 * as they were.
	 */
	public static TileSet[] tileSets;
	private short widthInTiles;
	private short heightInTiles;
	private byte tileWidth;
	private byte tileHeight;
	private short pixelWidth;
	private short pixelHeight;
	private byte[] tileLayer;
	private byte[] objectLayer;
	private byte[] extraLayer;
	private byte tileDataIndex;
	private short[] tileSetIds;
	private short[][] tileSetLists;
	/**
	 * Pairs of (tile set index, frame within that set).
	 */
	private byte[] tileFrames;
	/**
	 * Pairs of (index into the tileFrames pairs, transform); a tile layer value selects one pair.
	 */
	private byte[] tileDefs;
	private byte tileSetIdCount;
	private byte objectDataIndex;
	private short[] objectTileSetIds;
	private short[][] objectTileSetLists;
	/**
	 * Pairs of (tile set index, frame) for object parts.
	 */
	private byte[] objectParts;
	/**
	 * One byte array per object type, four bytes per part: index into the objectParts pairs,
	 * transform, x offset and y offset.
	 */
	private byte[][] objects;
	private byte objectTileSetIdCount;
	private static int offsetY;
	private static int offsetX;
	private static int endCol;
	private static int startCol;
	private static int endRow;
	private static int startRow;
	private static byte viewCols;
	private static byte viewRows;
	
	public final void drawObject(Graphics graphic, int x, int y, int objectTypeIndex)
	{
		// Example: a 12-byte entry holds three parts, and part 1 reads bytes 4 to 7.
		int nSubComponents = objects[objectTypeIndex].length >> 2;
		for (int i = 0; i < nSubComponents; ++i)
		{
			int k = i << 2;
			byte tilesetIndex = objects[objectTypeIndex][k++];
			byte transform = objects[objectTypeIndex][k++];
			byte deltaX = objects[objectTypeIndex][k++];
			byte deltaY = objects[objectTypeIndex][k];
			k = tilesetIndex << 1;
			byte ts = objectParts[k++];
			byte frame = objectParts[k];
			tileSets[ts].draw(graphic, frame, x + deltaX, y + deltaY, Graphics.TOP | Graphics.LEFT, transform);
		}
	}
	
	public static TileMap load(int stageIdx)
	{
		TileMap tm = null;
		
		try
		{
			// one bit per tile set that this map needs
			long[] used = new long[GameData.tileSetCount / 64 + 1];
			DataInputStream dis = GameData.openStream("map.bin");
			// Count byte. Each offset table holds one more entry than the count, and the last
			// entry marks the end of the section.
			int l = dis.readByte();
			int[] tileMapOffset = new int[l + 1];
			for (int t = 0; t < tileMapOffset.length; ++t)
			{
				tileMapOffset[t] = dis.readInt();
			}
			l = dis.readByte();
			int[] layerOffset = new int[l + 1];
			for (int i = 0; i < layerOffset.length; ++i)
			{
				layerOffset[i] = dis.readInt();
			}
			// Offsets count from the end of the table. With offsets 0, 100, 220, 400 and stage 1,
			// this skips 100 bytes, reads the stage's 120 bytes, then skips 400 - 220 = 180 to the
			// end of the layer section.
			dis.skip(layerOffset[stageIdx]);
			
			tm = new TileMap();
			tm.widthInTiles = dis.readShort();
			tm.heightInTiles = dis.readShort();
			tm.tileWidth = dis.readByte();
			tm.tileHeight = dis.readByte();
			tm.pixelWidth = (short) (tm.widthInTiles * tm.tileWidth);
			tm.pixelHeight = (short) (tm.heightInTiles * tm.tileHeight);
			tm.tileDataIndex = dis.readByte();
			tm.objectDataIndex = dis.readByte();
			// Each layer has one byte per cell in row-major order, at index x + y * widthInTiles.
			tm.tileLayer = new byte[tm.widthInTiles * tm.heightInTiles];
			dis.read(tm.tileLayer);
			tm.objectLayer = new byte[tm.widthInTiles * tm.heightInTiles];
			dis.read(tm.objectLayer);
			tm.extraLayer = new byte[tm.widthInTiles * tm.heightInTiles];
			dis.read(tm.extraLayer);

			dis.skip(layerOffset[l] - layerOffset[stageIdx + 1]);
			
			// Read unsigned here, so the count can go up to 255 blocks.
			int n = dis.readByte() & 255;
			int[] tileDataOffset = new int[n + 1];
			for (int t = 0; t < tileDataOffset.length; ++t)
			{
				tileDataOffset[t] = dis.readInt();
			}
			dis.skip(tileDataOffset[tm.tileDataIndex]);
			int m = tm.tileSetIdCount = dis.readByte();
			tm.tileSetIds = new short[m];
			tm.tileSetLists = new short[m][];
			for (int t = 0; t < m; ++t)
			{
				tm.tileSetIds[t] = dis.readShort();
				// Marks the tile set in the bitmask: id 70 sets bit 6 of used[1].
				used[tm.tileSetIds[t] / 64] |= 1L << tm.tileSetIds[t] % 64;
			}
			for (int t = 0; t < m; ++t)
			{
				short subLength = dis.readShort();
				tm.tileSetLists[t] = new short[subLength];
				for (int tSubIndex = 0; tSubIndex < subLength; ++tSubIndex)
				{
					tm.tileSetLists[t][tSubIndex] = dis.readShort();
				}
			}
			// The count byte is unsigned, and each entry takes two bytes.
			tm.tileFrames = new byte[(dis.readByte() & 255) << 1];
			dis.read(tm.tileFrames);
			tm.tileDefs = new byte[(dis.readByte() & 255) << 1];
			dis.read(tm.tileDefs);
			dis.skip(tileDataOffset[n] - tileDataOffset[tm.tileDataIndex + 1]);
			n = dis.readByte();
			int[] objectDataOffset = new int[n + 1];
			for (int i = 0; i < objectDataOffset.length; ++i)
			{
				objectDataOffset[i] = dis.readInt();
			}
			dis.skip(objectDataOffset[tm.objectDataIndex]);
			m = tm.objectTileSetIdCount = dis.readByte();
			tm.objectTileSetIds = new short[m];
			tm.objectTileSetLists = new short[m][];
			for (int i = 0; i < m; ++i)
			{
				tm.objectTileSetIds[i] = dis.readShort();
				used[tm.objectTileSetIds[i] / 64] |= 1L << tm.objectTileSetIds[i] % 64;
			}
			for (int i = 0; i < m; ++i)
			{
				short subLength = dis.readShort();
				tm.objectTileSetLists[i] = new short[subLength];
				for (int t = 0; t < subLength; ++t)
				{
					tm.objectTileSetLists[i][t] = dis.readShort();
				}
			}
			tm.objectParts = new byte[(dis.readByte() & 255) << 1];
			dis.read(tm.objectParts);
			byte plen = dis.readByte();
			tm.objects = new byte[plen][];
			for (int i = 0; i < plen; ++i)
			{
				int l2 = dis.readByte();
				tm.objects[i] = new byte[l2 << 2];
				dis.read(tm.objects[i]);
			}
			dis.skip(objectDataOffset[n] - objectDataOffset[tm.objectDataIndex + 1]);
			// The tile set directory follows the object section. Sets are stored in id order, so
			// each unused one is skipped by the difference of two neighbouring offsets.
			int[] tileSetOffset = new int[GameData.tileSetCount + 1];
			for (int t = 0; t < tileSetOffset.length; ++t)
			{
				tileSetOffset[t] = dis.readInt();
			}
			
			for (int tile = 0; tile < GameData.tileSetCount; ++tile)
			{
				if ((used[tile / 64] & 1L << tile % 64) != 0L)
				{
					tileSets[tile] = TileSet.read(dis);
					if (Debug.enabled)
					{
						System.out.print(tile + ",");
					}
				}
				else
				{
					dis.skip(tileSetOffset[tile + 1] - tileSetOffset[tile]);
				}
			}
			dis.close();
			
			// visible tiles on a 240x320 screen, plus one for partial scrolling
			viewCols = (byte) (240 / tm.tileWidth);
			viewRows = (byte) (320 / tm.tileHeight);
			// With 16-pixel tiles, 240/16 gives 15 columns with no remainder, then 16 after the
			// extra one. 24-pixel rows give 13, then 14 for the remainder, then 15.
			if (240 % tm.tileWidth != 0)
			{
				++viewCols;
			}
			if (320 % tm.tileHeight != 0)
			{
				++viewRows;
			}
			++viewCols;
			++viewRows;
		}
		catch (Exception e)
		{
			// Any read failure gives null instead of a partly built map.
			e.printStackTrace();
			return null;
		}
		
		return tm;
	}
	
	/**
	 * Returns the cell index, or -1 when the value exceeds the layer's defined entries; the extra
	 * layer has no upper bound.
	 */
	public final short setCell(byte layer, int cellX, int cellY, byte value)
	{
		// Layer 0 accepts values below the number of tileDefs pairs: with 20 bytes of tileDefs, 9
		// is stored and 10 gives -1. A layer other than 0, 1 or 2 keeps the limit 0, so any value
		// of 0 or more returns -1.
		int maxValue = 0;
		
		if (layer == 0)
		{
			maxValue = tileDefs.length >> 1;
		}
		else
		{
			if (layer == 1)
			{
				maxValue = objects.length;
			}
		}
		
		int idx = cellX + cellY * widthInTiles;
		// value is a signed byte, so negative values always pass this check, and draw treats a
		// negative tile or object cell as empty.
		if (layer != 2 && value > maxValue - 1)
		{
			return -1;
		}
		switch (layer)
		{
		case 0:
			tileLayer[idx] = value;
			break;
		case 1:
			objectLayer[idx] = value;
			break;
		case 2:
			extraLayer[idx] = value;
		}
		
		return (short) idx;
	}
	
	/**
	 * After release the map must not be drawn or edited, because the layer arrays are gone. The
	 * shared tileSets entries are not cleared here.
	 */
	public final void release()
	{
		
		tileLayer = null;
		objectLayer = null;
		extraLayer = null;
		tileSetIds = null;
		tileSetLists = null;
		tileFrames = null;
		tileDefs = null;
		objectTileSetIds = null;
		objectTileSetLists = null;
		objectParts = null;
		objects = null;
	}
	
	public final void draw(Graphics graphic, int x, int y)
	{
		// Example: x = 50 with 16-pixel tiles gives startCol 3 and offsetX -2, so column 3 is
		// drawn two pixels left of the screen edge.
		startRow = y / tileHeight;
		startCol = x / tileWidth;
		endRow = startRow + viewRows;
		endCol = startCol + viewCols;
		offsetY = -(y % tileHeight);
		offsetX = -(x % tileWidth);
		
		for (int row = startRow; row < endRow; ++row)
		{
			
			// Rows and columns outside the map are skipped, so scrolling past an edge leaves those
			// cells undrawn.
			if (row >= 0 && row < heightInTiles)
			{
				
				int rOffset = row * widthInTiles;
				
				for (int col = startCol; col < endCol; ++col)
				{
					if (col >= 0 && col < widthInTiles)
					{
						
						// Cells are read as signed bytes, so only values 0 to 127 are drawn;
						// negative values mark an empty cell.
						if (tileLayer[rOffset + col] >= 0)
						{
							int l = tileLayer[rOffset + col] & 255;
							int dx = (col - startCol) * tileWidth + offsetX;
							int dy = (row - startRow) * tileHeight + offsetY;
							if (l != 255)
							{
								// Two lookups happen here. The cell value picks a tileDefs pair;
								// its first byte picks a tileFrames pair that gives the tile set
								// and frame, and its second byte is passed as the transform.
								int off = tileDefs[l << 1] & 255;
								int frame = tileDefs[(l << 1) + 1] & 255;
								int i3 = off << 1;
								int ts = tileFrames[i3++] & 255;
								int localFrame = tileFrames[i3] & 255;
								tileSets[ts].draw(graphic, localFrame, dx, dy, Graphics.TOP | Graphics.LEFT, frame);
							}
						}
					}
				}
			}
		}
		
		// objects are queued from a wider area so that large ones entering the view are not cut off
		startRow -= 4;
		endRow += 4;
		startCol -= 4;
		endCol += 4;
		
		for (int row = startRow; row < endRow; ++row)
		{
			if (row >= 0 && row < heightInTiles)
			{
				
				int rOffset = row * widthInTiles;
				
				for (int col = startCol; col < endCol; ++col)
				{
					if (col >= 0 && col < widthInTiles)
					{
						
						byte l;
						
						if ((l = objectLayer[rOffset + col]) >= 0)
						{
							
							// Objects are queued here rather than drawn. Their pixel position uses
							// GameData.currentMap's tile size.
							RenderQueue.insertEntry((short) l, RenderQueue.TYPE_SPRITE, (short) (col * GameData.currentMap.tileWidth), (short) (row * GameData.currentMap.tileHeight),
									(short) 1);
						}
					}
				}
			}
		}
	}
	
	public final int getPixelWidth()
	{
		return pixelWidth;
	}
	
	public final int getPixelHeight()
	{
		return pixelHeight;
	}
	
	public final int getTileWidth()
	{
		return tileWidth;
	}
	
	public final int getTileHeight()
	{
		return tileHeight;
	}
	
	static
	{
		offsetY = 0;
		offsetX = 0;
		endCol = 0;
		startCol = 0;
		endRow = 0;
		startRow = 0;
		viewCols = 0;
		viewRows = 0;
	}
}
