/*
 * Shared static helpers for outlined text, images, box overlap, length-prefixed arrays and
 * weighted random choice, all drawing on one Random.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small helpers: outlined text, images, boxes, array streams and random picks.
 */
public final class TextDrawer {

	private static final Random random = new Random();

	// 描边文字：先在四周画描边色，再在中间画文字色
	public static void drawLabel(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		// Outline goes first at four one-pixel offsets so the centre text ends on top.
		TextDraw.drawText(g, s, x - 1, y, anchor, outlineColor);
		TextDraw.drawText(g, s, x + 1, y, anchor, outlineColor);
		TextDraw.drawText(g, s, x, y - 1, anchor, outlineColor);
		TextDraw.drawText(g, s, x, y + 1, anchor, outlineColor);
		TextDraw.drawText(g, s, x, y, anchor, color);
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage("/" + path);
		} catch (Exception e) {
			// A missing or unreadable image gives null instead of an exception.
			return null;
		}
	}

	// box: left, top, right, bottom
	public static void translate(short[] box, int x, int y) {
		box[0] += x;
		box[1] += y;
		box[2] += x;
		box[3] += y;
	}

	public static boolean overlaps(short[] a, short[] b) {
		// Edges are inclusive: boxes where a's right equals b's left still overlap.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeShort(values[i]);
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		// Format: a short count, then the values, as writeShorts writes them.
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values;
	}

	public static void writeInts(int[] values, DataOutputStream out) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readInt();
		return values;
	}

	// 0 .. n-1
	public static int randomInt(int n) {
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	public static boolean chance(int percent) {
		return randomInt(100) < percent;
	}

	// 按权重随机选一个下标
	public static int pickIndex(short[] weights) {
		int total = 0;
		for (int i = 0; i < weights.length; i++)
			total += weights[i];
		// Example: weights {1, 3} total 4; r 0 returns 0, r 1 to 3 return 1. A total of 0 makes
		// randomInt throw.
		int r = randomInt(total);
		for (int i = 0; i < weights.length; i++) {
			r -= weights[i];
			if (r < 0)
				return i;
		}
		return weights.length - 1;
	}
}
