/*
 * Holds one set of sprite frames cut from a single image and draws them. read parses a frame table
 * of sizes and positions, unless the set borrows one later through shareFrom, then either a plain
 * image or a PNG with several palettes. For paletted sets, setPalette writes the chosen palette
 * into the PNG's PLTE chunk, decodes it and caches one Image per palette. draw copies a frame's
 * rectangle from the current image through GameData.drawSprite.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet
{
	/**
	 * True when the frame tables came from the stream; sets without them get theirs from
	 * shareFrom.
	 */
	private boolean ownsFrameData;
	private short frameCount;
	/**
	 * Interleaved width and height per frame; framePositions likewise holds x and y within the
	 * image.
	 */
	private short[] frameSizes;
	private short[] framePositions;
	private byte paletteCount;
	private short paletteSize;
	private byte[] paletteData;
	private byte[] pngData;
	private Image[] paletteImages;
	private Image[] frameImages;
	private int currentPalette;
	private Image image;
	
	private void setPalette(int palette)
	{
		if (palette == currentPalette)
		{
			return;
		}
		// An index outside 0 to paletteCount - 1 throws IllegalArgumentException.
		if (palette >= 0 && palette < paletteCount)
		{
			if (palette != currentPalette)
			{
				currentPalette = palette;
				image = null;
				if (paletteImages[currentPalette] != null)
				{
					image = paletteImages[currentPalette];
					return;
				}
				// pngData is patched in place, so it holds whichever palette was decoded last,
				// while already cached images stay as they were.
				patchPalette(pngData, paletteData, currentPalette, paletteSize);
				paletteImages[currentPalette] = Image.createImage(pngData, 0, pngData.length);
				image = paletteImages[currentPalette];
				for (int p = 0; p < paletteCount; ++p)
				{
					if (paletteImages[p] == null)
					{
						return;
					}
				}
				// every palette has its image now, the source data is no longer needed
				paletteData = null;
				pngData = null;
			}
			return;
		}
        else
        {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
	}
	
	// Copies the chosen palette into the PNG's PLTE chunk and rewrites the chunk CRC
	private static void patchPalette(byte[] png, byte[] palettes, int index, int size)
	{
		// chunks start after the 8-byte PNG signature
		int pos = 8;
		// Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, so
		// the next chunk starts length + 12 bytes further on. A 13-byte chunk at 8 moves pos to
		// 33. The data must contain a PLTE chunk, or the scan runs past the end of the array and
		// throws ArrayIndexOutOfBoundsException.
		while (true)
		{
			int length = ((png[pos] & 0xff) << 24) + ((png[pos + 1] & 0xff) << 16) + ((png[pos + 2] & 0xff) << 8)
					+ (png[pos + 3] & 0xff);
			// chunk type "PLTE"
			if (png[pos + 4] == 80 && png[pos + 5] == 76 && png[pos + 6] == 84 && png[pos + 7] == 69)
			{
				// Copies chunk-length bytes starting at index * size in the palette table, so each
				// palette must be at least as long as the chunk. Palette 2 with size 48 starts at
				// byte 96.
				System.arraycopy(palettes, index * size, png, pos + 4 + 4, length);
				int crcLength = length + 4;
				int crcStart = pos + 4;
				int crc = -1;
				int crcEnd = crcLength + crcStart;
				// The CRC-32 lookup table is built on first use and kept in the static crcTable
				// for every tile set.
				if (crcTable == null)
				{
					crcTable = new int[256];
					for (int n = 0; n < 256; ++n)
					{
						int value = n;
						for (int bit = 0; bit < 8; ++bit)
						{
							if ((value & 1) == 1)
							{
								value = 0xedb88320 ^ value >>> 1;
							}
							else
							{
								value >>>= 1;
							}
						}
						crcTable[n] = value;
					}
				}
				// The CRC covers the chunk type and data but not the length, as PNG requires. The
				// result is inverted and written big-endian after the data.
				for (int p = crcStart; p < crcEnd; ++p)
				{
					crc = crcTable[(crc ^ png[p]) & 0xff] ^ crc >>> 8;
				}
				int result = ~crc;
				png[crcEnd] = (byte) ((~0xffffff & result) >> 24);
				png[crcEnd + 1] = (byte) ((0xff0000 & result) >> 16);
				png[crcEnd + 2] = (byte) ((0xff00 & result) >> 8);
				png[crcEnd + 3] = (byte) (0xff & result);
				return;
			}
			pos += length + 8 + 4;
		}
	}
	
	public final void shareFrom(TileSet source, int palette)
	{
		// Only sets without their own frame tables borrow from source. The array references are
		// shared with source, not copied.
		if (!ownsFrameData)
		{
			frameSizes = source.frameSizes;
			framePositions = source.framePositions;
			setPalette(palette);
		}
	}
	
	public final void draw(Graphics graphics, int frameIndex, int x, int y, int anchor, int transform)
	{
		short width = frameSizes[frameIndex << 1];
		short height = frameSizes[(frameIndex << 1) + 1];
		// With no current image, frames come from frameImages, laid out as all frames of palette
		// 0, then palette 1, and so on. Frame 3 of palette 2 with 10 frames is entry 23.
		if (image == null)
		{
			GameData.drawSprite(graphics, frameImages[frameIndex + frameCount * currentPalette], 0, 0, width, height, x, y, Graphics.TOP | Graphics.LEFT, transform);
			return;
		}
		short srcX = framePositions[frameIndex << 1];
		short srcY = framePositions[(frameIndex << 1) + 1];
		GameData.drawSprite(graphics, image, srcX, srcY, width, height, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}
	
	public final int getFrameWidth(int frame)
	{
		return frameSizes[frame << 1];
	}
	
	public final int getFrameHeight(int frame)
	{
		return frameSizes[(frame << 1) + 1];
	}
	
	private static int[] crcTable;
	
	public static TileSet read(DataInputStream dis)
	{
		try
		{
			TileSet is = new TileSet();
			
			// A leading 0 byte means the frame tables follow in the stream.
			is.ownsFrameData = dis.readByte() == 0;
			is.frameCount = dis.readShort();
			
			if (is.ownsFrameData)
			{
				is.frameSizes = new short[is.frameCount << 1];
				for (int i = 0; i < is.frameCount; ++i)
				{
					is.frameSizes[i << 1] = dis.readShort();
					is.frameSizes[(i << 1) + 1] = dis.readShort();
				}
				
				is.framePositions = new short[is.frameCount << 1];
				for (int i = 0; i < is.frameCount; ++i)
				{
					is.framePositions[i << 1] = dis.readShort();
					is.framePositions[(i << 1) + 1] = dis.readShort();
				}
			}
			
			is.paletteCount = dis.readByte();
			is.paletteImages = new Image[is.paletteCount];
			is.paletteSize = dis.readShort();
			
			// A positive palette size selects the paletted form; otherwise the stream holds a
			// single encoded image.
			if (is.paletteSize > 0)
			{
				is.paletteData = new byte[is.paletteCount * is.paletteSize];
				dis.read(is.paletteData);
				is.pngData = new byte[dis.readInt()];
				dis.read(is.pngData);
				is.frameImages = new Image[is.frameCount * is.paletteCount];
				// -1 makes setPalette(0) decode the image instead of returning early on a matching
				// index.
				is.currentPalette = -1;
				is.setPalette(0);
			}
			else
			{
				byte[] imageData = new byte[dis.readInt()];
				dis.read(imageData);
				is.image = Image.createImage(imageData, 0, imageData.length);
			}
			return is;
		}
		catch (Throwable t)
		{
			// Checked exceptions leave read unchanged, without a throws clause.
			throw rethrow(t);
		}
	}
	
	public final void release()
	{
		// Drops every array and image, so draw on this set afterwards fails.
		frameSizes = null;
		framePositions = null;
		paletteData = null;
		pngData = null;
		paletteImages = null;
		frameImages = null;
		paletteData = null;
		pngData = null;
		image = null;
		frameImages = null;
	}
	
	// Passes any exception on unchecked
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Type erasure makes the cast to T unchecked, so any Throwable is thrown as it is without
		// a throws clause. The RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
