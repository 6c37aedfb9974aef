/*
 * Generates the game's resource files under src/main/resources. It runs from the project root,
 * because the output paths and the scan of src/main/java are relative. main loads the CJK faces
 * into cjk and bitmapFace, then runs level, font, ui, game, sounds and splash. Each builds its
 * file with bytes() and writes it with save(). Atlas packs flat boxes and centred text as frames
 * of one image, and sprite, layout and tile records refer to those frame indexes. ui fills the
 * sprites list, layout map and ua atlas before writing ud.bin and ur.bin from them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources (placeholder art, layouts, font, stage data, sounds) into
 * src/main/resources. Not part of the MIDlet; run by hand from the project root:
 *   java tools/ResGen.java
 * It needs a CJK TrueType font for the glyphs (Debian fonts-wqy-zenhei, or give its path as the
 * first argument).
 */
public class ResGen {

	/**
	 * Every file written by save lands under this folder, relative to the working directory;
	 * mkdirs in main creates it along with its subfolders.
	 */
	static final String OUT = "src/main/resources/";
	/**
	 * Face 0 of the font file; text() derives the size of every drawn label from it.
	 */
	static Font cjk;
	/** The face with hand-drawn bitmaps at 12 px (WenQuanYi Zen Hei Sharp), else the first. */
	static Font bitmapFace;

	public static void main(String[] args) throws Exception {
		// With no argument the default path is used. A missing file makes createFonts throw before
		// anything is written.
		String fontFile = args.length > 0 ? args[0] : "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
		// A .ttc file holds several faces, and createFonts returns all of them.
		Font[] faces = Font.createFonts(new File(fontFile));
		cjk = bitmapFace = faces[0];
		// The last face whose name ends in Sharp becomes bitmapFace; if none does, bitmapFace
		// stays face 0.
		for (Font f : faces)
			if (f.getFontName().endsWith("Sharp"))
				bitmapFace = f;
		// FileOutputStream does not create folders, so each folder that save writes into is made
		// here first.
		new File(OUT + "gplus").mkdirs();
		new File(OUT + "res/bfpic").mkdirs();
		level();
		// font reads ACHIEVEMENTS and levelNames just as level does, and also scans the Java
		// sources, so the font covers every string in the level file.
		font();
		ui();
		game();
		sounds();
		splash();
	}

	// ///////////////////////////////////////////////////////////////////
	// helpers
	// ///////////////////////////////////////////////////////////////////

	interface Writer {
		/**
		 * Lets the file builders be lambdas that throw checked exceptions, which Runnable and the
		 * java.util.function types do not allow.
		 */
		void write(DataOutputStream out) throws Exception;
	}

	/**
	 * Runs a builder against an in-memory stream and returns the bytes, big-endian as
	 * DataOutputStream writes them; flush passes on anything still held before the bytes are
	 * taken.
	 */
	static byte[] bytes(Writer w) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		w.write(out);
		out.flush();
		return b.toByteArray();
	}

	/**
	 * Creates or overwrites the file; try-with-resources closes it even when the write fails.
	 */
	static void save(String name, byte[] data) throws Exception {
		try (FileOutputStream f = new FileOutputStream(OUT + name)) {
			f.write(data);
		}
	}

	/**
	 * Encodes the image as PNG in memory, so the binary files can embed it with its length in
	 * front.
	 */
	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * Centres s on (cx, cy): it starts half the string width to the left, and the baseline drops
	 * by half of ascent minus descent. With ascent 14 and descent 4, the baseline sits at cy + 5.
	 */
	static void text(Graphics2D g, String s, int cx, int cy, float size, int color) {
		g.setFont(cjk.deriveFont(size));
		g.setColor(new Color(color));
		FontMetrics m = g.getFontMetrics();
		g.drawString(s, cx - m.stringWidth(s) / 2, cy + (m.getAscent() - m.getDescent()) / 2);
	}

	/** A picture of flat boxes and short texts, drawn one after the other. */
	static BufferedImage picture(int w, int h, int bg, Object... items) {
		// Items come in fours: a String or null, an int[] position, a colour, and a fourth slot
		// that is skipped. A String is drawn centred, with p as centre x, centre y and size. A
		// null draws a box, with p as left, top, width and height.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// bg -1 leaves the image transparent. Any other bg is read with its alpha byte, so callers
		// put 0xff in the top byte to get an opaque fill.
		if (bg != -1) {
			g.setColor(new Color(bg, true));
			g.fillRect(0, 0, w, h);
		}
		for (int i = 0; i < items.length; i += 4) {
			int[] p = (int[]) items[i + 1];
			if (items[i] instanceof String)
				text(g, (String) items[i], p[0], p[1], p[2], (Integer) items[i + 2]);
			else {
				// Item colours use the one-argument Color constructor, which ignores the top byte,
				// so boxes are always opaque.
				g.setColor(new Color((Integer) items[i + 2]));
				g.fillRect(p[0], p[1], p[2], p[3]);
			}
		}
		g.dispose();
		return img;
	}

	/**
	 * Turns rows of text into picture items centred on w / 2, each size + 8 pixels below the last.
	 * Size 16 with top 60 puts the rows at 60, 84, 108 and so on. An empty string still takes up
	 * its row.
	 */
	static Object[] lines(int w, int top, float size, int color, String... rows) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			l.add(rows[i]);
			l.add(new int[] { w / 2, top + i * (int) (size + 8), (int) size });
			l.add(color);
			l.add(null);
		}
		return l.toArray();
	}

	/** Frames packed in rows into one image; each frame is a flat box, optionally with text. */
	static class Atlas {
		BufferedImage img;
		Graphics2D g;
		/**
		 * Where the next frame goes, plus the tallest frame in the current row, which sets how far
		 * down the next row starts.
		 */
		int x, y, rowH;
		/**
		 * One {x, y, w, h} per frame; a frame's index in this list is the id the builders pass
		 * around.
		 */
		List<int[]> frames = new ArrayList<>();

		Atlas(int w, int h) {
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			g = img.createGraphics();
		}

		/**
		 * Places a w×h frame left to right with a 1 px gap. Once the width runs out, it starts a
		 * new row below the tallest frame of the current one. In a 256-wide atlas, 40-wide frames
		 * go at x 0, 41, 82, 123, 164 and 205, and the seventh wraps because 246 + 40 > 256.
		 */
		int add(int w, int h) {
			if (x + w > img.getWidth()) {
				x = 0;
				y += rowH + 1;
				rowH = 0;
			}
			// A frame that does not fit below the last row stops the run with an exception.
			if (y + h > img.getHeight())
				throw new IllegalStateException("atlas full");
			frames.add(new int[] { x, y, w, h });
			x += w + 1;
			rowH = Math.max(rowH, h);
			return frames.size() - 1;
		}

		/**
		 * A fill or border of -1 skips that part. The outline is drawn at w - 1 by h - 1 so it
		 * stays inside the frame.
		 */
		int box(int w, int h, int fill, int border) {
			int f = add(w, h);
			int[] r = frames.get(f);
			if (fill != -1) {
				g.setColor(new Color(fill));
				g.fillRect(r[0], r[1], w, h);
			}
			if (border != -1) {
				g.setColor(new Color(border));
				g.drawRect(r[0], r[1], w - 1, h - 1);
			}
			return f;
		}

		int label(int w, int h, int fill, String s, float size, int color) {
			int f = box(w, h, fill, -1);
			int[] r = frames.get(f);
			// The clip keeps text larger than its box from spilling into neighbouring frames, and
			// is cleared afterwards.
			g.setClip(r[0], r[1], w, h);
			text(g, s, r[0] + w / 2, r[1] + h / 2, size, color);
			g.setClip(null);
			return f;
		}

		/** A small digit font drawn pixel by pixel, readable at 5x7. */
		int glyph(int w, int h, char c, int color) {
			int f = add(w, h);
			int[] r = frames.get(f);
			// ui asks only for the fourteen characters GLYPHS holds.
			String[] rows = GLYPHS.get(c);
			// Each pattern cell becomes an sx×sy block, scaled by whole pixels and never below 1;
			// only four of the five width units are filled. For 13×15, sx and sy are both 2, and
			// the 8×14 digit starts 2 px in and 0 px down.
			int sx = Math.max(1, w / 5), sy = Math.max(1, h / 7);
			int ox = r[0] + (w - 4 * sx) / 2, oy = r[1] + (h - 7 * sy) / 2;
			g.setColor(new Color(color));
			for (int j = 0; j < 7; j++)
				for (int i = 0; i < 4; i++)
					if (rows[j].charAt(i) == '#')
						g.fillRect(ox + i * sx, oy + j * sy, sx, sy);
			return f;
		}
	}

	/**
	 * Maps a character to its seven rows of four cells, where '#' means filled, for Atlas.glyph.
	 */
	static final Map<Character, String[]> GLYPHS = new TreeMap<>();
	static {
		// Each string is the character, a space, then seven space-separated rows.
		String[] d = {
				"0 .##. #..# #..# #..# #..# #..# .##.", "1 ..#. .##. ..#. ..#. ..#. ..#. .###",
				"2 .##. #..# ...# ..#. .#.. #... ####", "3 ###. ...# ...# .##. ...# ...# ###.",
				"4 ..#. .##. #.#. #.#. #### ..#. ..#.", "5 #### #... ###. ...# ...# #..# .##.",
				"6 .##. #... #... ###. #..# #..# .##.", "7 #### ...# ..#. ..#. .#.. .#.. .#..",
				"8 .##. #..# #..# .##. #..# #..# .##.", "9 .##. #..# #..# .### ...# ...# .##.",
				": .... .##. .##. .... .##. .##. ....", "- .... .... .... #### .... .... ....",
				"+ .... ..#. ..#. #### ..#. ..#. ....", "/ ...# ...# ..#. ..#. .#.. .#.. #..." };
		for (String s : d) {
			// Splitting on spaces gives the character in p[0] and the rows in p[1] to p[7].
			String[] p = s.split(" ");
			GLYPHS.put(p[0].charAt(0), new String[] { p[1], p[2], p[3], p[4], p[5], p[6], p[7] });
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// level: TypedDataFile
	// ///////////////////////////////////////////////////////////////////

	static final String[][] ACHIEVEMENTS = {
			{ "初次命中", "第一次把方块送进同色的目标。" },
			{ "暂停高手", "连续三次接住暂停方块。" },
			{ "时间收集者", "连续三次命中加时方块。" },
			{ "变色大师", "连续三次命中变色方块。" },
			{ "变速达人", "连续三次命中变速方块。" },
			{ "三色齐聚", "连续命中三种不同颜色的方块。" },
			{ "红色连击", "连续三次命中红色方块。" },
			{ "黄色连击", "连续三次命中黄色方块。" },
			{ "蓝色连击", "连续三次命中蓝色方块。" },
			{ "绿色连击", "连续三次命中绿色方块。" },
			{ "十连中", "不失误连续命中十个方块。" },
			{ "二十连中", "不失误连续命中二十个方块。" },
			{ "四十连中", "不失误连续命中四十个方块。" },
			{ "五十连中", "不失误连续命中五十个方块。" } };

	/**
	 * Twelve stage names, each in a 1×1 array so the result fits entry()'s three-level shape;
	 * font() reads them too.
	 */
	static String[][][] levelNames() {
		String[][][] names = new String[12][1][1];
		for (int i = 0; i < 12; i++)
			names[i][0][0] = "第" + (i + 1) + "关";
		return names;
	}

	static void level() throws Exception {
		// Three property rows per stage, with fields in the order the comment below gives.
		short[][][] props = new short[12][3][];
		for (int s = 0; s < 12; s++) {
			// goal, time (s), lives, layout mode, intro
			props[s][0] = new short[] { (short) (5 + s * 2), 60, 5, (short) (s % 2), 1 };
			props[s][1] = new short[] { (short) (10 + s * 3), 60, 3, (short) ((s + 1) % 2), 1 };
			props[s][2] = new short[] { 0, 90, 3, (short) (s % 2), 1 };
		}
		// Each achievement is a title row and a description row of one string each.
		String[][][] ach = new String[14][2][1];
		for (int i = 0; i < 14; i++) {
			ach[i][0][0] = ACHIEVEMENTS[i][0];
			ach[i][1][0] = ACHIEVEMENTS[i][1];
		}
		// The file starts with its name and the entry count as one byte, the same header RulesTest
		// builds for TypedDataFile.
		save("level", bytes(out -> {
			out.writeUTF("level");
			out.writeByte(3);
			entry(out, "level_name", "String", levelNames());
			entry(out, "level_property", "short", props);
			entry(out, "achievement", "String", ach);
		}));
	}

	/**
	 * Writes one entry: its name and type name, the outer count, each block's row count, a zero
	 * short, then every row as its length and its values, shorts or UTF strings. level_name, for
	 * example, becomes 12, twelve 1s, 0, then per stage a 1 and the name. Only short[] and
	 * String[] rows are handled.
	 */
	static void entry(DataOutputStream out, String name, String type, Object[] data) throws Exception {
		out.writeUTF(name);
		out.writeUTF(type);
		out.writeShort(data.length);
		for (Object d : data)
			out.writeShort(((Object[]) d).length);
		out.writeShort(0);
		for (Object d : data)
			for (Object row : (Object[]) d) {
				if (row instanceof short[]) {
					short[] r = (short[]) row;
					out.writeShort(r.length);
					for (short v : r)
						out.writeShort(v);
				} else {
					String[] r = (String[]) row;
					out.writeShort(r.length);
					for (String v : r)
						out.writeUTF(v);
				}
			}
	}

	// ///////////////////////////////////////////////////////////////////
	// font.bin: every character of the program's strings and the level data
	// ///////////////////////////////////////////////////////////////////

	static void font() throws Exception {
		// The character codes to include, sorted; printable ASCII 32 to 126 goes in first.
		TreeSet<Short> chars = new TreeSet<>();
		for (char c = 32; c < 127; c++)
			chars.add((short) c);
		StringBuilder all = new StringBuilder();
		// Matches a double-quoted literal and lets backslash escapes through, so a literal holding
		// an escaped quote is read to its real end. Escapes are kept as written and add only
		// ASCII.
		Pattern lit = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
		// Each entry directly inside src/main/java is read as UTF-8 text.
		for (File f : new File("src/main/java").listFiles()) {
			Matcher m = lit.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			while (m.find())
				all.append(m.group(1));
		}
		for (String[] a : ACHIEVEMENTS)
			all.append(a[0]).append(a[1]);
		for (String[][] n : levelNames())
			all.append(n[0][0]);
		// Control characters below 32, such as newlines, are dropped. Casting to short makes code
		// units from 0x8000 up negative, so they sort ahead of ASCII both in the set and in the
		// file.
		for (char c : all.toString().toCharArray())
			if (c >= 32)
				chars.add((short) c);
		final int h = 12;
		// Drawn without anti-aliasing at the face's own bitmap size, so every stroke is kept.
		Font f = bitmapFace.deriveFont((float) h);
		// font.bin holds the height, the character count, the codes in set order, then h rows of
		// one short per character, with bit 15 as the leftmost pixel.
		save("font.bin", bytes(out -> {
			out.writeByte(h);
			out.writeShort(chars.size());
			for (short c : chars)
				out.writeShort(c);
			for (short c : chars) {
				char ch = (char) c;
				// ASCII gets half the height as its width, 6 px; every other character gets a
				// square 12 px cell.
				int w = ch < 127 ? h / 2 : h;
				// A 3h square with the cell at (h, h) leaves an h-pixel margin all round, so ink
				// drawn outside the cell is still found.
				BufferedImage img = new BufferedImage(3 * h, 3 * h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setFont(f);
				g.setColor(Color.WHITE);
				FontMetrics m = g.getFontMetrics();
				// The glyph box: the advance centred in the cell, the baseline 2 px above the ascent
				// (room for the CJK strokes and the descenders); ink that leaves the box moves it.
				int left = h, top = h;
				g.drawString(String.valueOf(ch), left + (w - m.charWidth(ch)) / 2, top + m.getAscent() - 2);
				// The bounding box of lit pixels, judged by a low byte above 100. With no ink, the
				// box stays at 3h and -1.
				int x0 = 3 * h, x1 = -1, y0 = 3 * h, y1 = -1;
				for (int y = 0; y < 3 * h; y++)
					for (int x = 0; x < 3 * h; x++)
						if ((img.getRGB(x, y) & 0xff) > 100) {
							x0 = Math.min(x0, x);
							x1 = Math.max(x1, x);
							y0 = Math.min(y0, y);
							y1 = Math.max(y1, y);
						}
				// Slides the cell over the ink without letting its far edge drop any. With the
				// cell at 12, w 12 and ink from 10 to 20, min gives 10 and x1 - w + 1 gives 9, so
				// the cell runs from 10 to 21. Ink wider than the cell keeps its far edge and
				// loses its start. With no ink the cell stays put, since min(12, 36) is 12 and 12
				// beats -12.
				left = Math.max(Math.min(left, x0), x1 - w + 1);
				top = Math.max(Math.min(top, y0), y1 - h + 1);
				for (int y = 0; y < h; y++) {
					int row = 0;
					for (int x = 0; x < w; x++)
						if ((img.getRGB(left + x, top + y) & 0xff) > 100)
							row |= 0x8000 >> x;
					out.writeShort(row);
				}
			}
		}));
	}

	// ///////////////////////////////////////////////////////////////////
	// ud.bin / ur.bin: GameMenu's sprites, layouts and its one image
	// ///////////////////////////////////////////////////////////////////

	static List<short[]> sprites = new ArrayList<>();
	/**
	 * Layout entries, keyed group << 16 | set << 8 | entry, each holding a flat list of sprite, x,
	 * y triples. The sorted keys let ud.bin find the highest group, set and entry.
	 */
	static TreeMap<Integer, List<Integer>> layout = new TreeMap<>();
	/**
	 * The atlas behind every image sprite in ud.bin; its picture becomes ur.bin.
	 */
	static Atlas ua;

	/**
	 * Adds an image sprite {0, x, y, w, h} for an atlas frame and returns its sprite index for
	 * layouts to use.
	 */
	static int img(int frame) {
		int[] r = ua.frames.get(frame);
		sprites.add(new short[] { 0, (short) r[0], (short) r[1], (short) r[2], (short) r[3] });
		return sprites.size() - 1;
	}

	/**
	 * Adds a sprite {-1, 0, 0, 0, w, h} that has a size but no atlas frame; layouts use these as
	 * plain rectangles.
	 */
	static int rectSprite(int w, int h) {
		sprites.add(new short[] { -1, 0, 0, 0, (short) w, (short) h });
		return sprites.size() - 1;
	}

	/**
	 * Appends triples to one entry; calling it again with the same key adds to the same list. set
	 * and entry must stay below 256 to fit their byte of the key.
	 */
	static void put(int group, int set, int entry, int... triples) {
		// The list exists even when no triples are given, so the entry still counts in ud.bin.
		layout.computeIfAbsent(group << 16 | set << 8 | entry, k -> new ArrayList<>());
		for (int t : triples)
			layout.get(group << 16 | set << 8 | entry).add(t);
	}

	/** A layout rectangle at screen left, top, width, height. */
	static int[] rect(int l, int t, int w, int h) {
		// Layout positions are offsets from the centre (120, 160) of a 240×320 screen. rect(50,
		// 100, 140, 36) gives x = 50 + 70 - 120 = 0 and y = 100 + 18 - 160 = -42.
		return new int[] { rectSprite(w, h), l + w / 2 - 120, t + h / 2 - 160 };
	}

	/** An image sprite placed so that, drawn full screen, it covers left, top. */
	static int[] at(int sprite, int l, int t) {
		// Reads the width and height from indices 3 and 4, where img() stores them. A rectSprite
		// keeps them at 4 and 5, so this suits only image sprites. at(bg, 0, 0) with the 240×320
		// bg gives 0, 0.
		short[] s = sprites.get(sprite);
		return new int[] { sprite, l + s[3] / 2 - 120, t + s[4] / 2 - 160 };
	}

	/**
	 * Joins the arrays in order; used to build layout triple lists piece by piece.
	 */
	static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] p : parts)
			n += p.length;
		int[] r = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}

	/** A scroll track of five 31 px body pieces between its 4 px cap and end, as drawScrollTrack draws it. */
	static final int TRACK_5 = 4 + 5 * 31 + 4;

	static void ui() throws Exception {
		// Big enough for every frame ui draws; if it fills up, add throws.
		ua = new Atlas(512, 1200);
		final int bgc = 0x101838, panel = 0x283c70, edge = 0x90a8e0, item = 0x3050a0, sel = 0xf0a020;
		// bg covers the whole 240×320 screen, so at(bg, 0, 0) puts it at offset 0, 0.
		int bg = img(ua.box(240, 320, bgc, -1));
		int title = img(ua.label(200, 50, bgc, "方块通道", 30f, 0xf0c040));
		int itemN = img(ua.box(140, 36, item, 0xffffff));
		int itemS = img(ua.box(140, 36, sel, 0xffffff));
		int menuPanel = img(ua.box(180, 200, panel, edge));
		int dialog = img(ua.box(220, 130, panel, edge));
		int bigPanel = img(ua.box(220, 290, panel, edge));

		// group 1: menus
		put(1, 0, 0, cat(at(bg, 0, 0), at(title, 20, 20)));
		int[] rows = new int[0];
		for (int k = 0; k < 4; k++)
			rows = cat(rows, rect(50, 100 + k * 45, 140, 36));
		// The menu set holds a panel, four item rectangles 45 px apart and a scroll track TRACK_5
		// high. Entries 1 and 2 are the normal and selected item pictures, with no offset.
		put(1, 1, 0, cat(at(menuPanel, 30, 88), rows, rect(206, 100, 10, TRACK_5)));
		put(1, 1, 1, itemN, 0, 0);
		put(1, 1, 2, itemS, 0, 0);
		put(1, 4, 0, cat(at(dialog, 10, 95)));
		// records: name/score pairs of five rows, three tabs, two headings, scroll track at 16
		int[] rec = new int[0];
		// Each row adds a name rectangle and a score rectangle, 32 px below the row before.
		for (int i = 0; i < 5; i++)
			rec = cat(rec, rect(20, 118 + i * 32, 100, 24), rect(126, 118 + i * 32, 80, 24));
		for (int i = 0; i < 3; i++)
			rec = cat(rec, rect(14 + i * 72, 56, 66, 26));
		// Two headings above the columns, a 2×2 placeholder rectangle, then the scroll track
		// beside the rows.
		rec = cat(rec, rect(20, 92, 100, 18), rect(126, 92, 80, 18), rect(0, 0, 2, 2), rect(214, 118, 10, TRACK_5));
		put(1, 5, 0, cat(at(bigPanel, 10, 20), rec));
		put(1, 5, 1, img(ua.box(66, 26, item, 0xffffff)), 0, 0);
		put(1, 5, 2, img(ua.box(66, 26, sel, 0xffffff)), 0, 0);
		// The offset 97, 14 is half of the bar's 194×28 size.
		put(1, 5, 3, img(ua.box(194, 28, 0x4868c0, -1)), 97, 14);
		// mode select
		int[] modes = new int[0];
		for (int k = 0; k < 3; k++)
			modes = cat(modes, rect(50, 110 + k * 50, 140, 36));
		put(1, 6, 0, cat(at(menuPanel, 30, 90), modes));
		put(1, 6, 1, itemN, 0, 0);
		put(1, 6, 2, itemS, 0, 0);
		// stage select: 4 rows of 3
		int[] grid = new int[0];
		// i % 3 picks the column, 65 px apart, and i / 3 picks the row, 60 px apart. Stage 7 sits
		// in column 1, row 2, at left 95, top 190.
		for (int i = 0; i < 12; i++)
			grid = cat(grid, rect(30 + (i % 3) * 65, 70 + (i / 3) * 60, 50, 40));
		put(1, 7, 0, cat(at(bg, 0, 0), at(bigPanel, 10, 15), grid));
		put(1, 7, 1, img(ua.box(50, 40, 0x505050, 0x909090)), 0, 0);
		put(1, 7, 2, img(ua.box(50, 40, 0x30a050, 0xffffff)), 0, 0);
		// achievements: five rows, text box, page arrows; one layout per page
		put(1, 8, 0, cat(at(bigPanel, 10, 15)));
		put(1, 8, 1, img(ua.box(180, 30, item, 0xffffff)), 0, 0);
		put(1, 8, 2, img(ua.box(180, 30, sel, 0xffffff)), 0, 0);
		put(1, 8, 3, img(ua.label(16, 30, 0xf0c040, "<", 14f, 0)), 0, 0);
		put(1, 8, 4, img(ua.label(16, 30, 0xf0c040, ">", 14f, 0)), 0, 0);
		// Entries 0 to 2 of set 9 share one layout, one per page: a heading, five rows 36 px
		// apart, a text box and two arrow rectangles.
		for (int p = 0; p < 3; p++) {
			int[] ach = rect(30, 30, 180, 20);
			for (int k = 0; k < 5; k++)
				ach = cat(ach, rect(30, 52 + k * 36, 180, 30));
			put(1, 9, p, cat(ach, rect(24, 236, 192, 60), rect(6, 120, 16, 30), rect(218, 120, 16, 30)));
		}
		// sets 2 and 3 of group 1 are not used: one rectangle keeps them readable
		put(1, 2, 0, rect(0, 0, 2, 2));
		put(1, 3, 0, rect(0, 0, 2, 2));

		// group 2: loading screen
		put(2, 0, 0, cat(rect(20, 90, 200, 60), rect(20, 250, 200, 16)));
		put(2, 0, 1, img(ua.box(200, 16, 0x404040, 0xffffff)), 0, 0);
		put(2, 0, 2, img(ua.box(200, 16, 0xf0c040, 0xffffff)), 0, 0);

		// group 3: play HUD and pause menu
		int hudBar = img(ua.box(240, 24, 0x000000, 0x90a8e0));
		// After the bar come three readouts along the top, one in the bottom right corner, and a
		// tall 12×180 strip on the right edge.
		put(3, 0, 0, cat(at(hudBar, 0, 0), rect(4, 4, 60, 16), rect(70, 4, 70, 16), rect(150, 4, 50, 16),
				rect(196, 296, 40, 20), rect(224, 40, 12, 180)));
		put(3, 0, 1, img(ua.box(12, 12, 0xe04040, 0xffffff)), 0, 0);
		put(3, 0, 2, img(ua.box(12, 180, 0x40c060, -1)), 0, 0);
		put(3, 0, 3, img(ua.box(16, 4, 0xffffff, -1)), 0, 0);
		int[] pause = new int[0];
		for (int k = 0; k < 4; k++)
			pause = cat(pause, rect(50, 90 + k * 45, 140, 36));
		// the HUD below reads the same rectangles, so the pause screen keeps its fifth and covers it
		put(3, 1, 0, cat(at(bg, 0, 0), at(menuPanel, 30, 78), pause, rect(224, 40, 12, 180)));
		put(3, 1, 1, itemN, 0, 0);
		put(3, 1, 2, itemS, 0, 0);

		// group 4: stage statistics, stage menu, slot icons
		int[] stats = cat(rect(20, 24, 200, 18), rect(0, 0, 2, 2));
		for (int i = 0; i < 4; i++)
			stats = cat(stats, rect(30 + i * 50, 52, 20, 20), rect(22 + i * 50, 76, 36, 16));
		stats = cat(stats, rect(0, 0, 2, 2), rect(0, 0, 2, 2));
		for (int k = 0; k < 5; k++)
			stats = cat(stats, rect(24, 110 + k * 28, 120, 16), rect(150, 110 + k * 28, 70, 16));
		stats = cat(stats, rect(70, 262, 100, 30));
		put(4, 0, 0, cat(at(bg, 0, 0), at(bigPanel, 10, 15), stats));
		put(4, 0, 1, img(ua.label(100, 30, 0xf0c040, "新纪录", 16f, 0)), 0, 0);
		put(4, 0, 2, img(ua.label(100, 30, 0x606060, "继续努力", 16f, 0xffffff)), 0, 0);
		// A heading and five items 45 px apart; entries 1 and 2 are the item pictures, as in the
		// other menus.
		int[] stageMenu = rect(50, 30, 140, 20);
		for (int k = 0; k < 5; k++)
			stageMenu = cat(stageMenu, rect(50, 70 + k * 45, 140, 36));
		put(4, 1, 0, cat(at(bg, 0, 0), at(bigPanel, 10, 15), stageMenu));
		put(4, 1, 1, itemN, 0, 0);
		put(4, 1, 2, itemS, 0, 0);
		// One slot icon per colour in SLOT_COLORS, entries 0 to 3. The static array is set up
		// before main runs, so its later place in the class does not matter.
		for (int i = 0; i < 4; i++)
			put(4, 2, i, img(ua.box(20, 20, SLOT_COLORS[i], 0xffffff)), 0, 0);

		// group 6: message dialog on a full-screen backdrop, and scroll track (cap, body, end, thumb)
		put(6, 0, 0, cat(at(bg, 0, 0), at(dialog, 10, 95), rect(20, 105, 200, 110)));
		// The track pieces: the 4 px cap, the 31 px body piece and the 4 px end.
		put(6, 2, 0, img(ua.box(10, 4, edge, -1)), 5, -2);
		put(6, 2, 1, img(ua.box(10, 31, 0x182848, edge)), 5, 15);
		put(6, 2, 2, img(ua.box(10, 4, edge, -1)), 5, 2);
		// drawScrollTrack moves the thumb over height-14 and draws it 2 px down: 12 px keep it inside
		put(6, 2, 3, img(ua.box(10, 12, sel, 0xffffff)), 5, 6);
		// A placeholder, so that set 1 of group 6 exists between sets 0 and 2.
		put(6, 1, 0, rect(0, 0, 2, 2));

		// group 7: digit glyph sets 0-5 (step and height as GameMenu.glyphSpacing)
		int[][] spacing = { { 13, 15 }, { 9, 10 }, { 13, 15 }, { 6, 7 }, { 5, 7 }, { 5, 7 } };
		int[] glyphColor = { 0xffffff, 0xffffff, 0xf0c040, 0xffffff, 0xffffff, 0xf0c040 };
		String chars = "0123456789:-+/";
		// Six sets of fourteen glyph pictures, 84 frames. Entry n of a set is the character at
		// position n of chars.
		for (int s = 0; s < spacing.length; s++)
			for (int n = 0; n < chars.length(); n++)
				put(7, s, n, img(ua.glyph(spacing[s][0], spacing[s][1], chars.charAt(n), glyphColor[s])), 0, 0);

		// ud.bin holds each sprite as its length and shorts, then groups, sets and entries. Each
		// level is counted as the highest index used plus one. The highest group is 7, so eight
		// groups are written, and groups 0 and 5 get zero sets.
		save("ud.bin", bytes(out -> {
			out.writeShort(sprites.size());
			for (short[] s : sprites) {
				out.writeShort(s.length);
				for (short v : s)
					out.writeShort(v);
			}
			int groups = (layout.lastKey() >> 16) + 1;
			out.writeShort(groups);
			for (int gr = 0; gr < groups; gr++) {
				int sets = 0;
				for (int key : layout.keySet())
					if (key >> 16 == gr)
						sets = Math.max(sets, (key >> 8 & 0xff) + 1);
				out.writeShort(sets);
				for (int st = 0; st < sets; st++) {
					int entries = 0;
					for (int key : layout.keySet())
						if (key >> 16 == gr && (key >> 8 & 0xff) == st)
							entries = Math.max(entries, (key & 0xff) + 1);
					out.writeShort(entries);
					for (int e = 0; e < entries; e++) {
						// Every entry below a set's count must exist; otherwise get returns null
						// and the write fails, which is why unused sets hold one rectangle.
						List<Integer> t = layout.get(gr << 16 | st << 8 | e);
						out.writeShort(t.size());
						for (int v : t)
							out.writeShort(v);
					}
				}
			}
		}));
		// ur.bin carries the atlas as one PNG, after three short header values and its byte
		// length.
		byte[] image = png(ua.img);
		save("ur.bin", bytes(out -> {
			out.writeShort(1);
			out.writeShort(1);
			out.writeShort(0);
			out.writeInt(image.length);
			out.write(image);
		}));
	}

	// ///////////////////////////////////////////////////////////////////
	// map.bin and data.bin: tile sets, sprite sets, the stage's actors
	// ///////////////////////////////////////////////////////////////////

	static final int[] SLOT_COLORS = { 0xe04040, 0xe0c020, 0x4070e0, 0x40b050 };
	/**
	 * The screen x of the four column centres, 50 px apart.
	 */
	static final int[] COLUMNS = { 45, 95, 145, 195 };
	/**
	 * Screen y lines used by the stage actor and the lamp poses.
	 */
	static final int GATE_Y = 236, LAND_Y = 278;
	/**
	 * Indexes into ss, which is written to data.bin in this order; data.bin also names SS_EFFECT
	 * and SS_INTRO directly.
	 */
	static final int SS_BLOCK = 0, SS_GATE = 1, SS_LEVER = 2, SS_TARGET = 3, SS_STAGE = 4, SS_INTRO = 5,
			SS_EFFECT = 6, SS_LAYER = 7, SS_LAMP = 8;

	/** One sprite set: part slots, poses (pieces and a box) and animations (steps). */
	static class Sprite {
		/**
		 * One tile set id per part slot, plus a list of alternate ids for each slot that stays
		 * empty unless set.
		 */
		List<Integer> ids = new ArrayList<>();
		List<int[]> alts = new ArrayList<>();
		/**
		 * The distinct values first << 16 | second taken from the pieces; a piece stores its index
		 * here, not the pair itself.
		 */
		List<Integer> values = new ArrayList<>();
		/**
		 * The packed pieces of each pose, and one hit box per pose in the same order.
		 */
		List<int[]> poses = new ArrayList<>();
		List<int[]> boxes = new ArrayList<>();
		List<int[]> anims = new ArrayList<>();

		Sprite(int... slots) {
			for (int s : slots) {
				ids.add(s);
				alts.add(new int[0]);
			}
		}

		/** box left, top, right, bottom, then pieces of tile set, frame, dx, dy. */
		int pose(int[] box, int... pieces) {
			// A piece packs into one int: the values index << 18, dx in 9 bits << 9, and dy in 9
			// bits. Offsets keep their low nine bits, so -256 to 255 survive. dx -8 becomes 504,
			// which gives 504 << 9 | 504 = 258552 for index 0.
			int[] p = new int[pieces.length / 4];
			for (int i = 0; i < p.length; i++) {
				int v = pieces[i * 4] << 16 | pieces[i * 4 + 1];
				// Pieces that repeat a pair share one values slot.
				if (!values.contains(v))
					values.add(v);
				p[i] = values.indexOf(v) << 18 | (pieces[i * 4 + 2] & 0x1ff) << 9 | (pieces[i * 4 + 3] & 0x1ff);
			}
			poses.add(p);
			boxes.add(box);
			return poses.size() - 1;
		}

		/** steps of pose, ticks, flags */
		void anim(int... steps) {
			anims.add(steps);
		}

		void write(DataOutputStream out) throws Exception {
			// The sprite set layout: slot ids and a zero per slot, alternates as a count byte and
			// shorts, the values table, pose records, piece offsets, pieces, animations and boxes.
			out.writeShort(ids.size());
			for (int id : ids)
				out.writeShort(id);
			for (int i = 0; i < ids.size(); i++)
				out.writeShort(0);
			for (int[] a : alts) {
				out.writeByte(a.length);
				for (int v : a)
					out.writeShort(v);
			}
			out.writeShort(values.size());
			for (int v : values)
				out.writeInt(v);
			out.writeShort(poses.size());
			for (int i = 0; i < poses.size(); i++) {
				// Each pose gets its own index, then a 0 byte.
				out.writeByte(i);
				out.writeByte(0);
			}
			for (int[] p : poses)
				out.writeByte(p.length);
			// The start offset of each pose's pieces in the flat table, then the total twice.
			// Three poses of 1, 1 and 2 pieces give 0, 1, 2, then 4, 4.
			int n = 0;
			for (int[] p : poses) {
				out.writeShort(n);
				n += p.length;
			}
			out.writeShort(n);
			out.writeShort(n);
			for (int[] p : poses)
				for (int v : p)
					out.writeInt(v);
			out.writeShort(anims.size());
			for (int i = 0; i < anims.size(); i++)
				out.writeByte(0);
			for (int[] a : anims)
				out.writeByte(a.length / 3);
			int steps = 0;
			for (int[] a : anims) {
				// Step offsets are doubled because each step is two shorts. The total follows,
				// first doubled, then plain.
				out.writeShort(steps * 2);
				steps += a.length / 3;
			}
			out.writeShort(steps * 2);
			out.writeShort(steps);
			for (int[] a : anims)
				for (int i = 0; i < a.length; i += 3) {
					// A step packs ticks << 10 | pose. writeShort keeps 16 bits, so pose must stay
					// below 1024 and ticks below 64. 30 ticks of pose 0 gives 30720.
					out.writeShort(a[i + 1] << 10 | a[i]);
					// The flags go into a second short unchanged.
					out.writeShort(a[i + 2]);
				}
			// The box count, a zero, four shorts per box, then a trailing zero.
			out.writeShort(boxes.size());
			out.writeShort(0);
			for (int[] b : boxes)
				for (int v : b)
					out.writeShort(v);
			out.writeShort(0);
		}
	}

	/**
	 * An owned tile set lists every frame's width and height, then every frame's x and y; other
	 * sets give only the frame count. Every set ends with 1, 0 and the PNG with its length.
	 */
	static byte[] tileSet(Atlas a, boolean owned) throws Exception {
		byte[] image = png(a.img);
		return bytes(out -> {
			out.writeByte(owned ? 0 : 1);
			out.writeShort(a.frames.size());
			if (owned) {
				for (int[] f : a.frames) {
					out.writeShort(f[2]);
					out.writeShort(f[3]);
				}
				for (int[] f : a.frames) {
					out.writeShort(f[0]);
					out.writeShort(f[1]);
				}
			}
			out.writeByte(1);
			out.writeShort(0);
			out.writeInt(image.length);
			out.write(image);
		});
	}

	static void game() throws Exception {
		Atlas t = new Atlas(256, 512);
		// Two dark tiles for the checkerboard floor.
		int tileA = t.box(40, 40, 0x141c30, -1), tileB = t.box(40, 40, 0x18223a, -1);
		int[][] block = new int[4][2];
		for (int s = 0; s < 4; s++) {
			// For each slot colour, variant 0 has a black border and variant 1 a white one.
			block[s][0] = t.box(16, 16, SLOT_COLORS[s], 0x000000);
			block[s][1] = t.box(16, 16, SLOT_COLORS[s], 0xffffff);
		}
		int pauseBlock = t.label(16, 16, 0xf0f0f0, "II", 10f, 0x404040);
		int crushed = t.box(18, 6, 0x802020, 0x000000);
		int gateN = t.box(30, 8, 0x909090, 0xffffff), gateL = t.label(30, 8, 0x40c0e0, "<<", 8f, 0);
		int gateR = t.label(30, 8, 0x40c0e0, ">>", 8f, 0), gateC = t.box(30, 8, 0xe02020, 0xffffff);
		int leverUp = t.box(8, 20, 0xa0a0a0, 0xffffff), leverDown = t.box(8, 20, 0xf0c040, 0xffffff);
		int targetHit = t.box(40, 4, 0xffffff, -1), targetPaused = t.box(40, 14, 0x808080, 0xffffff);
		int[] pad = new int[4];
		for (int s = 0; s < 4; s++)
			pad[s] = t.box(40, 14, SLOT_COLORS[s], 0x000000);
		int rail = t.box(2, 200, 0x304060, -1);
		int[] count = { t.label(40, 40, 0x283c70, "3", 30f, 0xffffff), t.label(40, 40, 0x283c70, "2", 30f, 0xffffff),
				t.label(40, 40, 0x283c70, "1", 30f, 0xffffff) };
		int sparkBig = t.box(20, 20, 0xffffa0, 0xffffff), sparkSmall = t.box(10, 10, 0xffffa0, -1);
		int stripe = t.box(40, 8, 0x303848, -1);
		// Lightens the left half of the stripe frame, 20 of its 40 px, after box has filled it
		// dark.
		t.g.setColor(new Color(0x505a70));
		int[] sf = t.frames.get(stripe);
		t.g.fillRect(sf[0], sf[1], 20, 8);
		int lampOn = t.box(8, 8, 0xf0e040, 0xffffff), lampOff = t.box(8, 8, 0x404040, 0x808080);
		int bolt = t.box(12, 12, 0x606878, 0xa0a8b8);

		// the suit mark of the special blocks: kind 1 in its own set, kinds 2 and 3 as alternates
		Atlas[] suit = new Atlas[3];
		int[] suitColors = { 0x20ff60, 0xff40ff, 0x40ffff };
		for (int i = 0; i < 3; i++) {
			// Each mark is an 8×8 atlas holding one frame.
			suit[i] = new Atlas(8, 8);
			suit[i].box(8, 8, suitColors[i], 0x000000);
		}
		// Tile set ids follow this order: 0 is the main atlas, 1 the first mark, and 2 and 3 the
		// other marks, which have no frame table.
		byte[][] tileSets = { tileSet(t, true), tileSet(suit[0], true), tileSet(suit[1], false),
				tileSet(suit[2], false) };

		Sprite[] ss = new Sprite[9];
		// blocks: 0-7 slot*2+variant, 8-11 special of slot, 12 pause block, 13 crushed
		ss[SS_BLOCK] = new Sprite(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		ss[SS_BLOCK].alts.set(10, new int[] { 2, 3 });
		int[] box8 = { -8, -8, 8, 8 };
		for (int s = 0; s < 4; s++)
			for (int v = 0; v < 2; v++)
				ss[SS_BLOCK].anim(ss[SS_BLOCK].pose(box8, 0, block[s][v], -8, -8), 10, 0);
		for (int s = 0; s < 4; s++)
			ss[SS_BLOCK].anim(ss[SS_BLOCK].pose(box8, 0, block[s][0], -8, -8, 1, 0, -4, -4), 10, 0);
		ss[SS_BLOCK].anim(ss[SS_BLOCK].pose(box8, 0, pauseBlock, -8, -8), 10, 0);
		// The crushed bar is 18×6 at -9, 2, in the lower half of the 16×16 box.
		int crush = ss[SS_BLOCK].pose(box8, 0, crushed, -9, 2);
		// Animation 13 shows it for two 6-tick steps, and the first step carries 3 << 12 in its
		// flags.
		ss[SS_BLOCK].anim(crush, 6, 3 << 12, crush, 6, 0);

		// gates: 0 open, 1 push left, 2 push right, 3 closing, 4 opening, 5 closed
		ss[SS_GATE] = new Sprite(0);
		int[] gateBox = { -15, -10, 15, 10 };
		int gn = ss[SS_GATE].pose(gateBox, 0, gateN, -15, -4), gl = ss[SS_GATE].pose(gateBox, 0, gateL, -15, -4);
		int gr = ss[SS_GATE].pose(gateBox, 0, gateR, -15, -4), gc = ss[SS_GATE].pose(gateBox, 0, gateC, -15, -4);
		ss[SS_GATE].anim(gn, 10, 0);
		ss[SS_GATE].anim(gl, 10, 0);
		ss[SS_GATE].anim(gr, 10, 0);
		// Closing and opening are 2-tick steps; all the other gate steps last 10.
		ss[SS_GATE].anim(gc, 2, 0);
		ss[SS_GATE].anim(gn, 2, 0);
		ss[SS_GATE].anim(gc, 10, 0);

		ss[SS_LEVER] = new Sprite(0);
		int[] leverBox = { -4, -10, 4, 10 };
		// The raised lever spans -20 to 0 and the lowered one -2 to 18.
		ss[SS_LEVER].anim(ss[SS_LEVER].pose(leverBox, 0, leverUp, -4, -20), 10, 0);
		ss[SS_LEVER].anim(ss[SS_LEVER].pose(leverBox, 0, leverDown, -4, -2), 10, 0);

		// targets: 0 waiting, 1 hit, 4 paused
		ss[SS_TARGET] = new Sprite(0);
		int[] targetBox = { -20, -7, 20, 7 };
		// A pose with no pieces: it has a box but draws nothing.
		int idle = ss[SS_TARGET].pose(targetBox);
		// Two white bars frame the pad, one 12 px above the centre and one just below it.
		int lit = ss[SS_TARGET].pose(targetBox, 0, targetHit, -20, -12, 0, targetHit, -20, 8);
		int grey = ss[SS_TARGET].pose(targetBox, 0, targetPaused, -20, -7);
		ss[SS_TARGET].anim(idle, 10, 0);
		ss[SS_TARGET].anim(lit, 10, 0);
		// Animations 2 and 3 repeat the idle pose, so the paused pose lands at 4.
		ss[SS_TARGET].anim(idle, 10, 0);
		ss[SS_TARGET].anim(idle, 10, 0);
		ss[SS_TARGET].anim(grey, 10, 0);

		// the stage picture, drawn at the screen centre: rails and the four coloured pads
		ss[SS_STAGE] = new Sprite(0);
		int[] stagePieces = new int[0];
		// For each column, the 2 px rail starts at screen y 30 and the 40×14 pad is centred on
		// LAND_Y. Both screen positions become offsets from (120, 160). For column 0 the rail sits
		// at -76, -130 and the pad at -95, 111.
		for (int c = 0; c < 4; c++)
			stagePieces = cat(stagePieces, new int[] { 0, rail, COLUMNS[c] - 1 - 120, 30 - 160, 0, pad[c],
					COLUMNS[c] - 20 - 120, LAND_Y - 7 - 160 });
		ss[SS_STAGE].anim(ss[SS_STAGE].pose(new int[4], stagePieces), 30, 0);

		ss[SS_INTRO] = new Sprite(0);
		// Three 20-tick steps show 3, 2 and 1 in turn.
		ss[SS_INTRO].anim(ss[SS_INTRO].pose(new int[4], 0, count[0], -20, -20), 20, 0,
				ss[SS_INTRO].pose(new int[4], 0, count[1], -20, -20), 20, 0,
				ss[SS_INTRO].pose(new int[4], 0, count[2], -20, -20), 20, 0);

		ss[SS_EFFECT] = new Sprite(0);
		int big = ss[SS_EFFECT].pose(new int[4], 0, sparkBig, -10, -10);
		int small = ss[SS_EFFECT].pose(new int[4], 0, sparkSmall, -5, -5);
		ss[SS_EFFECT].anim(big, 3, 0, small, 3, 0);
		ss[SS_EFFECT].anim(big, 3, 0, small, 3, 0);

		ss[SS_LAYER] = new Sprite(0);
		ss[SS_LAYER].anim(ss[SS_LAYER].pose(new int[4], 0, stripe, 0, 0), 30, 0);

		ss[SS_LAMP] = new Sprite(0);
		// Two 8×8 lamps near the left and right screen edges, at x 6 and 226, centred on GATE_Y.
		// The two 10-tick steps swap between lit and unlit.
		ss[SS_LAMP].anim(ss[SS_LAMP].pose(new int[4], 0, lampOn, -114, GATE_Y - 164, 0, lampOn, 106, GATE_Y - 164),
				10, 0, ss[SS_LAMP].pose(new int[4], 0, lampOff, -114, GATE_Y - 164, 0, lampOff, 106, GATE_Y - 164), 10, 0);

		// the stage's actors: class (0 EmptyActor, 1 MenuActor, 2 SpriteActor), then stats
		List<short[]> actors = new ArrayList<>();
		// The stage actor lists the column centres, GATE_Y and LAND_Y. Its last five values equal
		// the ids of the two levers, the two gates and the target below.
		actors.add(actor(0, 0, 1, 0, 0, SS_STAGE, 0, 0, 0, COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3], GATE_Y,
				LAND_Y, 6, 7, 4, 5, 3));
		// Set -1: this actor has no sprite set.
		actors.add(actor(0, 1, 2, 0, 0, -1, 0, 0, 0, 1, 1, 1, 1, 20, 1, 2, 1, 1, 2, 110, 3, 9));
		actors.add(actor(0, 2, 7, 0, 2, SS_BLOCK, 0, 0, 0, 10, 60, 100, 1, 100));
		actors.add(actor(0, 3, 8, 0, 1, SS_TARGET, 0, 0, 0, 0, 0, 0, 0));
		actors.add(actor(1, 4, 5, 8 | 16, 3, SS_GATE, 0, 0, 0));
		actors.add(actor(1, 5, 5, 8 | 16, 3, SS_GATE, 0, 0, 0));
		actors.add(actor(2, 6, 6, 8 | 16, 3, SS_LEVER, 0, 0, 0));
		actors.add(actor(2, 7, 6, 8 | 16, 3, SS_LEVER, 0, 0, 0));
		actors.add(actor(0, 8, 3, 0, 0, SS_LAYER, 0, 0, 300, 0, 1, 0, 1, 40, 0, 0));
		actors.add(actor(0, 9, 4, 0, 4, SS_LAMP, 0, 0, 0, 0, 0));

		// data.bin holds the tile set count and the effect and intro set indexes as bytes. Nine
		// zero bytes follow their count, then the sprite sets. A 1 and the actors come next, each
		// actor as its length and values, then twelve zero bytes after their count.
		save("data.bin", bytes(out -> {
			out.writeShort(tileSets.length);
			out.writeByte(SS_EFFECT);
			out.writeByte(SS_INTRO);
			out.writeShort(9);
			out.write(new byte[9]);
			out.writeShort(ss.length);
			for (Sprite s : ss)
				s.write(out);
			out.writeShort(1);
			out.writeShort(actors.size());
			for (short[] a : actors) {
				out.writeShort(a.length);
				for (short v : a)
					out.writeShort(v);
			}
			out.writeShort(12);
			out.write(new byte[12]);
		}));

		// map.bin: 12 stages share one 6x8 layer of 40-pixel tiles
		byte[] layer = bytes(out -> {
			// 6×8 tiles of 40 px cover the 240×320 screen.
			out.writeShort(6);
			out.writeShort(8);
			out.writeByte(40);
			out.writeByte(40);
			out.writeByte(0);
			out.writeByte(0);
			// (i + i / 6) % 2 flips the pattern on each row of six tiles. Tile 0 gives 0 and tile
			// 6, right below it, gives 1, so the columns do not form stripes.
			for (int i = 0; i < 48; i++)
				out.writeByte((i + i / 6) % 2);
			// two bolts in the corners of row 6, clear of the HUD's clock in the bottom row
			for (int i = 0; i < 48; i++)
				out.writeByte(i == 36 || i == 41 ? 0 : -1);
			// A third layer of 48 zero bytes.
			out.write(new byte[48]);
		});
		byte[] solid = bytes(out -> {
			out.writeByte(4);
			for (int i = 0; i < 4; i++)
				out.writeShort(i);
			for (int i = 0; i < 4; i++)
				out.writeShort(0);
			out.writeByte(2);
			// Two entries, each a 0 and a frame of the main atlas: tileA, then tileB.
			out.write(new byte[] { 0, (byte) tileA, 0, (byte) tileB });
			out.writeByte(2);
			out.write(new byte[] { 0, 0, 1, 0 });
		});
		byte[] objects = bytes(out -> {
			out.writeByte(1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(1);
			// One entry naming the bolt frame of tile set 0.
			out.write(new byte[] { 0, (byte) bolt });
			out.writeByte(1);
			out.writeByte(1);
			out.write(new byte[] { 0, 0, 14, 14 });
		});
		// Twelve copies of the same layer follow a table of thirteen offsets whose last one marks
		// the end. Each layer is 152 bytes, so the offsets run 0, 152, and so on up to 1824.
		save("map.bin", bytes(out -> {
			out.writeByte(0);
			out.writeInt(0);
			out.writeByte(12);
			for (int s = 0; s <= 12; s++)
				out.writeInt(s * layer.length);
			for (int s = 0; s < 12; s++)
				out.write(layer);
			out.writeByte(1);
			out.writeInt(0);
			out.writeInt(solid.length);
			out.write(solid);
			out.writeByte(1);
			out.writeInt(0);
			out.writeInt(objects.length);
			out.write(objects);
			// The tile set offsets are cumulative in the same way, with the total after the last
			// one.
			int off = 0;
			for (byte[] ts : tileSets) {
				out.writeInt(off);
				off += ts.length;
			}
			out.writeInt(off);
			for (byte[] ts : tileSets)
				out.write(ts);
		}));
	}

	/** class, id, type, flags, sort key, sprite set, frame, x, y, then the part's values from 15 on. */
	static short[] actor(int cls, int id, int type, int flags, int sort, int set, int frame, int x, int y,
			int... own) {
		// a[0] holds the class, and stats value i sits at a[1 + i]. The head fills stats 0 to 9,
		// with 0 at 3 and -1 at 5; stats 10 to 14 stay 0, and own starts at stats 15, which is
		// a[16].
		short[] a = new short[1 + 15 + own.length];
		a[0] = (short) cls;
		int[] head = { id, type, flags, 0, sort, -1, set, frame, x, y };
		for (int i = 0; i < head.length; i++)
			a[1 + i] = (short) head[i];
		for (int i = 0; i < own.length; i++)
			a[16 + i] = (short) own[i];
		return a;
	}

	// ///////////////////////////////////////////////////////////////////
	// sounds
	// ///////////////////////////////////////////////////////////////////

	static byte[] midi(int program, int ticks, int... notes) throws Exception {
		// Four ticks per quarter note. Each note takes ticks ticks, and a 0 is a rest that only
		// moves time forward.
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track tr = seq.createTrack();
		tr.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
		long at = 0;
		for (int n : notes) {
			if (n > 0) {
				tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 90), at));
				// Each note ends one tick before its time slot ends.
				tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), at + ticks - 1));
			}
			at += ticks;
		}
		// The end-of-track meta event (type 0x2f) closes the track at the final time.
		tr.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), at));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Written as a type 0 file with one track.
		MidiSystem.write(seq, 0, b);
		return b.toByteArray();
	}

	static byte[] wav() throws Exception {
		// 0.1 s of an 880 Hz tone: 800 samples at 8000 Hz, 8-bit unsigned mono.
		int rate = 8000, n = 800;
		return bytes(out -> {
			out.writeBytes("RIFF");
			// WAV fields are little-endian while DataOutputStream writes big-endian, hence
			// reverseBytes. The RIFF size is 36 + n: 4 bytes of WAVE, the 24-byte fmt chunk and
			// the 8-byte data header, plus the samples.
			out.writeInt(Integer.reverseBytes(36 + n));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(rate));
			// The byte rate equals the sample rate because each sample is one byte on one channel;
			// block align is 1 and there are 8 bits per sample.
			out.writeInt(Integer.reverseBytes(rate));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 8));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(n));
			// Samples swing by 60 around the unsigned midpoint 128, staying between 68 and 188.
			for (int i = 0; i < n; i++)
				out.writeByte((int) (128 + 60 * Math.sin(2 * Math.PI * 880 * i / rate)));
		});
	}

	static void sounds() throws Exception {
		byte[][] s = { midi(0, 2, 60, 64, 67, 72, 67, 64, 62, 0, 65, 69, 72, 69, 67, 64, 60, 0),
				midi(80, 1, 72, 0, 72, 76, 79, 0, 76, 72, 74, 0, 74, 77, 79, 77, 76, 74),
				midi(0, 2, 55, 59, 62, 67), midi(0, 2, 67, 62, 59, 55), midi(0, 1, 60, 72),
				midi(56, 2, 60, 64, 67, 72, 0, 72), midi(56, 3, 67, 64, 60, 48), wav() };
		// Type 1 goes with each of the seven MIDI sounds and type 2 with the WAV.
		int[] types = { 1, 1, 1, 1, 1, 1, 1, 2 };
		// sound.bin holds the sound count, a zero and every length, then each sound's type
		// followed by its data.
		save("sound.bin", bytes(out -> {
			out.writeInt(s.length);
			out.writeInt(0);
			for (byte[] d : s)
				out.writeInt(d.length);
			for (int i = 0; i < s.length; i++) {
				out.writeInt(types[i]);
				out.write(s[i]);
			}
		}));
		// A separate MIDI file, stored in gplus next to the splash pictures.
		save("gplus/sound1.mid", midi(0, 2, 72, 76, 79, 84, 79, 76, 72, 0));
	}

	// ///////////////////////////////////////////////////////////////////
	// splash and about pictures
	// ///////////////////////////////////////////////////////////////////

	static void splash() throws Exception {
		String g = "gplus/";
		// A yellow and a grey 10×10 box side by side, on a transparent background (bg -1).
		save(g + "star.png", png(picture(24, 12, -1, null, new int[] { 1, 1, 10, 10 },
				0xf0d020, null, null, new int[] { 13, 1, 10, 10 }, 0x606060, null)));
		// A 200×60 logo with the title centred in 32 px text.
		save(g + "gameLogo.png", png(picture(200, 60, 0xff283c70, "方块通道", new int[] { 100, 30, 32 }, 0xf0c040, null)));
		// The question sits at the top, with the two answers near the left and right corners.
		save(g + "soundAsk.png", png(picture(240, 44, 0xff000000, "是否开启声音？", new int[] { 120, 12, 14 }, 0xffffff,
				null, "是", new int[] { 16, 32, 14 }, 0xf0c040, null, "否", new int[] { 224, 32, 14 }, 0xf0c040, null)));
		int[] logoColors = { 0xe04040, 0xe0c020, 0x4070e0, 0x40b050, 0xe08030, 0x9050d0 };
		// Six 36×36 squares, one per colour, each with a white 24×24 centre.
		for (int i = 0; i < 6; i++)
			save(g + "logo" + i + ".png", png(picture(36, 36, 0xff000000 | logoColors[i], null,
					new int[] { 6, 6, 24, 24 }, 0xffffff, null)));
		save(g + "bg.png", png(picture(240, 320, 0xff101838)));
		save(g + "logo51.png", png(picture(20, 20, 0xfffff0a0)));
		save(g + "logo52.png", png(picture(12, 12, 0xfffff0a0)));
		save(g + "moreGame.png", png(picture(240, 320, 0xff101838,
				lines(240, 110, 18f, 0xffffff, "更多游戏", "左软键：打开游戏页面", "右软键：退出"))));
		// The two about pages: text rows from y 60, 24 px apart at size 16, where the empty
		// strings leave blank rows.
		save("res/bfpic/c.png", png(picture(240, 320, 0xff101838,
				lines(240, 60, 16f, 0xffffff, "关于  1/2", "方块通道", "版本 1.0.0", "", "把方块送进同色的目标", "下键翻页"))));
		save("res/bfpic/d.png", png(picture(240, 320, 0xff101838,
				lines(240, 60, 16f, 0xffffff, "关于  2/2", "四种方块，四个目标", "特殊方块：暂停、加时、", "变色与变速", "", "上键翻页  右软键返回"))));
	}
}
