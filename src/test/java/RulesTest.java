/*
 * Tests rules that run without drawing: CursorGrid movement, how KeyState turns canvas key codes
 * into bit masks, the order RenderQueue links its entries in, how TypedDataFile reads a typed
 * stream, and how SpriteActor steps a path. Key input comes from one of two places. The key helper
 * sets KeyState's raw mask directly. Otherwise keyPressed and keyReleased go to the canvas from
 * Emulator.boot, followed by GameData.updateKeys. The masks used here are 1 up, 2 down, 4 left, 8
 * right, 8192 for the right soft key and 16384 for fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules that need no screen: cursor grid, keys, render queue, data files, path scripts. */
public class RulesTest {

	/**
	 * Resetting first makes the mask count as a new press on this update and not as a held key, so
	 * each handleInput call sees one fresh press.
	 */
	private static void key(int mask) {
		KeyState.reset();
		KeyState.rawKeys = mask;
		KeyState.update();
	}

	@Test
	public void cursorGridReadingOrderStopsAtTheEnds() {
		CursorGrid grid = new CursorGrid();
		// Four rows of three columns; fillSequential numbers the cells 0 to 11 in reading order.
		grid.resize(4, 3);
		grid.fillSequential();
		key(4);
		assertEquals(-3, grid.handleInput(0, 0));
		assertEquals("left in the first row stays in it, at its end", 2, grid.currentValue());
		key(8);
		grid.handleInput(0, 0);
		assertEquals("right from the last column goes to the next row", 3, grid.currentValue());
		// LEFT from 3, the start of row 1, goes back to 2, the end of row 0, following reading
		// order.
		key(4);
		grid.handleInput(0, 0);
		assertEquals(2, grid.currentValue());
		// DOWN from 2 moves one row, to 5.
		key(2);
		grid.handleInput(0, 0);
		assertEquals(5, grid.currentValue());
		// The downs from 5 reach 8 and then 11; the last two stay on 11 in the bottom row.
		for (int i = 0; i < 4; i++) {
			key(2);
			grid.handleInput(0, 0);
		}
		assertEquals(11, grid.currentValue());
	}

	@Test
	public void cursorGridRowsAndColumnsWrapOnlyWithTheFlag() {
		CursorGrid rows = new CursorGrid();
		rows.resize(3, 1);
		rows.fillSequential();
		// The second argument is the wrap flag. With 0, UP on row 0 stays there. With 1, UP wraps
		// to the last row and DOWN from there wraps back to 0.
		key(1);
		rows.handleInput(2, 0);
		assertEquals(0, rows.getCursorRow());
		key(1);
		rows.handleInput(2, 1);
		assertEquals(2, rows.getCursorRow());
		key(2);
		rows.handleInput(2, 1);
		assertEquals(0, rows.getCursorRow());

		CursorGrid cols = new CursorGrid();
		cols.resize(1, 3);
		cols.fillSequential();
		// Columns work the same way: LEFT wraps from 0 to 2 with the flag, and RIGHT from 2 stays
		// put without it.
		key(4);
		cols.handleInput(1, 1);
		assertEquals(2, cols.currentValue());
		key(8);
		cols.handleInput(1, 0);
		assertEquals(2, cols.currentValue());
	}

	@Test
	public void cursorGridAcceptBackAndAppend() {
		CursorGrid grid = new CursorGrid();
		grid.resize(2, 2);
		// Mask 16384 makes handleInput return -1 and mask 8192 makes it return -2.
		key(16384);
		assertEquals(-1, grid.handleInput(2, 0));
		key(8192);
		assertEquals(-2, grid.handleInput(2, 0));
		// append fills the four cells in reading order with 10 to 13, and refuses once every cell
		// is set.
		for (int i = 0; i < 4; i++)
			assertTrue(grid.append(10 + i));
		assertFalse(grid.append(99));
		assertFalse("a full grid stays full", grid.append(98));
		assertEquals(13, grid.valueAt(1, 1));
		assertEquals(4, grid.countFilled());
		// setValue takes the row, then the column: (0, 1) changes only the second cell of row 0.
		grid.setValue(0, 1, 7);
		assertEquals(10, grid.valueAt(0, 0));
		assertEquals(7, grid.valueAt(0, 1));
	}

	@Test
	public void keysFromTheCanvasArePressedOnceHeldAndDoubled() throws Exception {
		GameData canvas = Emulator.boot();
		KeyState.reset();
		canvas.keyPressed(Emulator.LEFT);
		// The first update after keyPressed reports a press. Later updates report only a held key
		// until keyReleased.
		GameData.updateKeys();
		assertTrue(KeyState.isPressed(4));
		GameData.updateKeys();
		assertFalse(KeyState.isPressed(4));
		assertTrue(KeyState.isHeld(4));
		canvas.keyReleased(Emulator.LEFT);
		GameData.updateKeys();
		assertFalse(KeyState.isHeld(4));

		// pressed and released between two frames still counts once, and again soon is a double
		canvas.keyPressed('2');
		canvas.keyReleased('2');
		GameData.updateKeys();
		assertTrue(KeyState.isPressed(1));
		// '2' and UP share mask 1, so UP pressed soon after '2' sets doublePressed to that mask.
		GameData.updateKeys();
		canvas.keyPressed(Emulator.UP);
		GameData.updateKeys();
		assertEquals(1, Emulator.get(KeyState.class, "doublePressed"));
		canvas.keyReleased(Emulator.UP);

		// Each pair is a canvas key code and the mask it must produce; '5' gives the same mask as
		// FIRE.
		int[][] codes = { { Emulator.LEFT_SOFT, 4096 }, { Emulator.RIGHT_SOFT, 8192 }, { Emulator.FIRE, 16384 },
				{ '5', 16384 }, { '*', 1024 }, { '#', 2048 }, { -8, 32768 }, { '6', 8 } };
		for (int i = 0; i < codes.length; i++) {
			KeyState.reset();
			canvas.keyPressed(codes[i][0]);
			GameData.updateKeys();
			assertTrue(KeyState.isPressed(codes[i][1]));
			canvas.keyReleased(codes[i][0]);
		}
		// Leaves no keys set for the tests that run after this one.
		KeyState.reset();
	}

	/**
	 * Follows the linked list from head, taking each entry's id from column 1 and the next index
	 * from column 5, until an index is negative.
	 */
	private static String order() throws Exception {
		short[][] entries = (short[][]) Emulator.get(RenderQueue.class, "entries");
		StringBuffer ids = new StringBuffer();
		for (int e = (Integer) Emulator.get(RenderQueue.class, "head"); e >= 0; e = entries[e][5])
			ids.append(entries[e][1]);
		return ids.toString();
	}

	@Test
	public void renderQueueSortsByKeyThenYWithUnsortedLast() throws Exception {
		RenderQueue.reset();
		// The fourth argument is the y and the last is the sort key. Key 1 (id 3) comes first. The
		// key-2 entries follow by y: 4 and 5 at 20, in insertion order, then 1 at 50. Id 2, with
		// key -1, comes last, giving 34512.
		RenderQueue.insertEntry((short) 1, RenderQueue.TYPE_OBJECT, (short) 0, (short) 50, (short) 2);
		RenderQueue.insertEntry((short) 2, RenderQueue.TYPE_OBJECT, (short) 0, (short) 10, (short) -1);
		RenderQueue.insertEntry((short) 3, RenderQueue.TYPE_OBJECT, (short) 0, (short) 90, (short) 1);
		RenderQueue.insertEntry((short) 4, RenderQueue.TYPE_OBJECT, (short) 0, (short) 20, (short) 2);
		RenderQueue.insertEntry((short) 5, RenderQueue.TYPE_OBJECT, (short) 0, (short) 20, (short) 2);
		assertEquals("34512", order());
		// After resetIndices, exactly MAX_OBJECTS inserts succeed and the next one is refused.
		RenderQueue.resetIndices();
		for (int i = 0; i < RenderQueue.MAX_OBJECTS; i++)
			assertTrue(RenderQueue.insertEntry((short) 0, RenderQueue.TYPE_OBJECT, (short) 0, (short) 0, (short) 0));
		assertFalse(RenderQueue.insertEntry((short) 0, RenderQueue.TYPE_OBJECT, (short) 0, (short) 0, (short) 0));
		RenderQueue.reset();
	}

	/**
	 * Writes an entry header in the layout TypedDataFile reads: a name, a type name, one outer
	 * block, that block's one row, a zero, then the row's value count. The caller writes the
	 * values after it.
	 */
	private static void entry(DataOutputStream out, String type, int count) throws IOException {
		out.writeUTF(type + "s");
		out.writeUTF(type);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(count);
	}

	@Test
	public void typedDataFileReadsEveryType() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is a file name, then the entry count, 6, as one byte.
		out.writeUTF("pack");
		out.writeByte(6);
		entry(out, "String", 2);
		out.writeUTF("甲");
		out.writeUTF("b");
		entry(out, "boolean", 1);
		out.writeBoolean(true);
		entry(out, "byte", 1);
		out.writeByte(-3);
		// The type name written in capitals still reads as a short array.
		entry(out, "SHORT", 1);
		out.writeShort(-300);
		entry(out, "int", 1);
		out.writeInt(70000);
		entry(out, "long", 1);
		out.writeLong(1L << 40);
		TypedDataFile file = TypedDataFile.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("b", ((String[][][]) file.findEntry("Strings").getData())[0][0][1]);
		assertTrue(((boolean[][][]) file.findEntry("booleans").getData())[0][0][0]);
		assertEquals(-3, ((byte[][][]) file.findEntry("bytes").getData())[0][0][0]);
		assertEquals(-300, ((short[][][]) file.findEntry("SHORTs").getData())[0][0][0]);
		assertEquals(70000, ((int[][][]) file.findEntry("ints").getData())[0][0][0]);
		assertEquals(1L << 40, ((long[][][]) file.findEntry("longs").getData())[0][0][0]);
		assertNull(file.findEntry("none"));

		// The same stream is reused. A file whose only entry has type float makes read return null
		// for the whole file.
		bytes.reset();
		out.writeUTF("pack");
		out.writeByte(1);
		entry(out, "float", 0);
		assertNull(TypedDataFile.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}

	@Test
	public void aPathSetsStatesWaitsAndEnds() {
		SpriteActor actor = new SpriteActor();
		short[] stats = new short[16];
		// stats[5] starts at 0 and becomes -1 once the path has run out; stats[6] is -1.
		stats[5] = 0;
		stats[6] = -1;
		actor.setStats(stats);
		actor.paths = new byte[][] { { 1, 2, 3, 1 } };
		// While GameData.paused is set, tick runs no part of the path.
		GameData.paused = true;
		actor.tick();
		assertEquals("nothing runs while blocked", 0, actor.stats[3]);
		GameData.paused = false;
		// After the first unpaused tick the assertions expect stats[3] at 1, still 1 two ticks
		// later, 3 on the fourth tick, and the path over two ticks after that.
		actor.tick();
		assertEquals(1, actor.stats[3]);
		actor.tick();
		actor.tick();
		assertEquals(1, actor.stats[3]);
		actor.tick();
		assertEquals(3, actor.stats[3]);
		actor.tick();
		actor.tick();
		assertEquals(-1, actor.stats[5]);
		assertFalse(GameData.pathStarted);
	}
}
