/*
 * Renders text from a bitmap font resource; load must run first, since drawString reads the glyph
 * height, the sorted code table and the packed one-bit glyph rows it stores in static fields.
 * drawString measures the string, shifts the position by the anchor, and sets foreground pixels of
 * each glyph into a row-major ARGB buffer one text line high. That buffer then goes to drawPixels
 * as an alpha image. Codes below 127 are half the glyph height wide; all others are the full
 * height.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public static byte glyphHeight;
	private static byte rowBytes;
	private static short[] charCodes;
	private static byte[] glyphBitmaps;
	private static String fontPath = "/font.bin";
	private static int[] pixelBuffer;
	private static int foregroundColor;
	private static int backgroundColor;
	private static int textLength;
	private static int textWidth;

	private static final int[] colorTable = { -4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369, -13369464, -14483559, -15597654, -16711749 };

	// 载入点阵字库
	public static void load() {
		DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(fontPath));

		try {
			// 字高及每行字节数
			glyphHeight = input.readByte();
			// Bytes per glyph row, rounded up to whole bytes: a height of 12 gives (11>>3)+1 = 2.
			rowBytes = (byte) (((glyphHeight - 1) >> 3) + 1);

			// 字符编码表
			short charCount = input.readShort();
			// Codes are kept in file order, and findCharIndex binary-searches them as signed
			// shorts, so the file must store them ascending in that order.
			charCodes = new short[charCount];
			for (int i = 0; i < charCount; ++i)
				charCodes[i] = input.readShort();

			// 字模数据
			glyphBitmaps = new byte[charCount * (glyphHeight * (((glyphHeight - 1) >> 3) + 1))];
			input.readFully(glyphBitmaps);

			input.close();
		} catch (Exception exception) {
			System.out.println("字库初始化失败！");
		}
	}

	protected static final void drawString(Graphics g, String buf, int x, int y, int anchor, int foreground, int background, byte effect) {

		textLength = buf.length();
		if (textLength == 0)
			return;

		// 计算文本宽度
		short offset = 0;
		// Width example with glyphHeight 12: "A中" gives 6 for 'A' plus 12 for '中', so textWidth is
		// 18.
		for (int i = buf.length() - 1; i >= 0; --i) {
			if (buf.charAt(i) < 127)
				offset += (glyphHeight >> 1);
			else
				offset += glyphHeight;
		}
		textWidth = offset;

		// HCENTER is checked before RIGHT, and VCENTER before BOTTOM and BASELINE; BASELINE moves
		// up half the glyph height, the same as VCENTER.
		x -= ((anchor & Graphics.HCENTER) != 0) ? (textWidth >> 1) : (((anchor & Graphics.RIGHT) != 0) ? textWidth : 0);
		y -= ((anchor & Graphics.VCENTER) != 0) ? (glyphHeight >> 1) : (((anchor & Graphics.BOTTOM) != 0) ? glyphHeight : (((anchor & Graphics.BASELINE) != 0) ? (glyphHeight >> 1) : 0));

		pixelBuffer = null;
		// The buffer is zero-filled on each call, and zero entries become fully transparent in the
		// alpha image, so only set bits cover what is underneath.
		pixelBuffer = new int[textWidth * glyphHeight];

		foregroundColor = toOpaqueColor(foreground);
		backgroundColor = toOpaqueColor(-1);

		offset = 0;

		for (int i = 0; i < textLength; ++i) {
			// 查找字符
			char ch = buf.charAt(i);
			int charId = findCharIndex((short) ch);

			int coffset = 0;

			byte width = glyphHeight;
			if (ch < 127)
				width >>= 1;

			// Each set bit writes the opaque foreground at this glyph's column offset in the
			// shared buffer; the leftmost column of a byte is bit 7.
			for (int row = glyphHeight - 1; row >= 0; --row)
				for (int col = width - 1; col >= 0; --col) {
					// 字模数据中的字节位置
					int dataOffset = charId * ((glyphHeight) << 1) + row * rowBytes + (col >> 3);

					// 点亮对应像素
					if ((glyphBitmaps[dataOffset] & (1 << (7 - (col & 0x07)))) != 0)
						pixelBuffer[coffset + row * textWidth + col + offset] = foregroundColor;
				}

			// 添加字符宽度
			offset += width;
		}

		// 绘制文本行
		drawPixels(g, pixelBuffer, 0, textWidth, x, y, textWidth, glyphHeight);
	}

	// 在数组中查找字符
	private static final int findCharIndex(short ch) {
		// Binary search over charCodes. If the code is absent, the loop ends and the index last
		// probed is returned; an empty table gives -1.
		int min = 0;
		int max = charCodes.length - 1;

		int half = -1;
		while (min <= max) {
			half = (min + max) >> 1;
			if (charCodes[half] == ch)
				return half;

			if (charCodes[half] > ch)
				max = half - 1;
			else if (charCodes[half] < ch)
				min = half + 1;
		}

		return half;
	}

	// 将像素绘制到图像上
	private static final void drawPixels(Graphics g, int[] rgb, int offset, int stride, int x, int y, int width, int height) {
		// Unset pixels (value 0) stay transparent. The pixels go through an image with alpha, since
		// the host's drawRGB copies them without blending and without the clip.
		g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 转换颜色到具有不透明层的ARGB
	private static final int toOpaqueColor(int color) {
		// Adds a full alpha byte only when the alpha byte is zero, so 0x00FF0000 becomes
		// 0xFFFF0000; a color that already has alpha comes back unchanged.
		if ((color & 0xFF000000) == 0)
			return 0xFF000000 | color;
		else
			return color;
	}

}
