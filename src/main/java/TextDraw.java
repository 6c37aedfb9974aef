/*
 * Thin wrapper over BitmapFont: drawText fixes a white background and effect 0, and charWidth uses
 * the same half-width rule as drawString for codes below 127.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDraw {

	/**
	 * 绘制文字，调用BitmapFont的功能
	 * 
	 * @param g
	 *            在哪个Graphics上绘图
	 */
	public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
		BitmapFont.drawString(g, str, x, y, anchor, color, 0xffffffff, (byte) 0);
	}

	/**
	 * 获得字符宽度
	 * 
	 * @return 字符宽度
	 */
	public static final byte charWidth(char ch) {
		byte width = BitmapFont.glyphHeight;
		if (ch < 127)
			width >>= 1;
		return width;
	}
}
