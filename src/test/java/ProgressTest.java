/*
 * Checks that progress survives a save and reload, and that the menu screens built on it behave as
 * the game expects. Each test boots the emulator, commits GameData progress and opens the menu. It
 * then changes GameData statics, presses keys and reads named menu fields back through
 * Emulator.menu. Save data lives in the DB_YIXING record store. resetProgress followed by
 * loadRecord is how a test proves that a value came from the store and not from memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The save, records, achievements, Continue, stage select and challenge mode. */
public class ProgressTest {

	@Before
	public void start() throws Exception {
		Emulator.boot();
		saveAndOpenTheMenu();
	}

	/** The main menu reads the save when it opens. */
	private static void saveAndOpenTheMenu() {
		GameData.commitProgress();
		Emulator.openMenu();
	}

	/**
	 * Returns row which of the menu's slotData table. In these tests row 0 holds stage numbers and
	 * row 1 holds scores or achievement ids, with -1 in an empty slot.
	 */
	private static int[] row(int which) throws Exception {
		return ((int[][]) Emulator.menu("slotData"))[which];
	}

	@Test
	public void theSaveIsWrittenAndReadBack() {
		GameData.unlocked[1][3] = 1;
		GameData.bestScores[1][3] = 420;
		GameData.challengeBest = 77;
		GameData.allCleared = true;
		GameData.award(6);
		GameData.award(2);
		// Saving twice and then reading 500 back shows that the later save replaces the earlier
		// one.
		GameData.saveRecord("DB_YIXING", 1);
		GameData.bestScores[1][3] = 500;
		GameData.saveRecord("DB_YIXING", 1);
		// Memory is cleared first, so every value checked below must come from the store.
		GameData.resetProgress();
		assertEquals(0, GameData.bestScores[1][3]);
		GameData.loadRecord("DB_YIXING", 1);
		assertEquals(1, GameData.unlocked[1][3]);
		assertEquals(500, GameData.bestScores[1][3]);
		assertEquals(77, GameData.challengeBest);
		assertTrue(GameData.allCleared);
		// Awards come back in the order they were given, 6 before 2, and -1 ends the list.
		assertEquals(6, GameData.recordIds[0]);
		assertEquals(2, GameData.recordIds[1]);
		assertEquals(-1, GameData.recordIds[2]);
	}

	@Test
	public void recordsShowFiveStagesAPageForEachMode() throws Exception {
		for (int s = 0; s < 12; s++)
			GameData.bestScores[0][s] = 100 + s;
		GameData.challengeBest = 9;
		GameData.commitProgress();
		Emulator.choose(4);
		assertEquals(true, Emulator.menu("recordsOpen"));
		assertArrayEquals(new int[] { 100, 101, 102, 103, 104 }, row(1));
		// Five presses take the cursor past the five rows of page 0, so the next page, stages 5 to
		// 9, is shown.
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.DOWN);
		assertArrayEquals(new int[] { 5, 6, 7, 8, 9 }, row(0));
		assertArrayEquals(new int[] { 105, 106, 107, 108, 109 }, row(1));
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.DOWN);
		// Twelve stages make three pages; the last one holds stages 10 and 11 and three empty
		// slots.
		assertArrayEquals(new int[] { 10, 11, -1, -1, -1 }, row(0));
		// RIGHT moves to the next mode's tab. Nothing was scored in mode 1, so its first score is
		// 0.
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Emulator.menu("cursor"));
		assertEquals(0, row(1)[0]);
		// The third tab is the last one: the second RIGHT leaves the cursor at 2.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(2, Emulator.menu("cursor"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Emulator.menu("recordsOpen"));
	}

	@Test
	public void achievementsListTheEarnedOnesFiveAPage() throws Exception {
		Emulator.choose(5);
		assertEquals(0, Emulator.menu("totalItems"));
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1 }, row(1));
		Emulator.press(Emulator.RIGHT_SOFT);

		// The ids are out of numeric order, so the list shows award order: 3, 0, 7, 1, 5 on page 0
		// and 9 alone on page 1.
		int[] earned = { 3, 0, 7, 1, 5, 9 };
		for (int i = 0; i < earned.length; i++)
			if (GameData.canAward(earned[i]))
				GameData.award(earned[i]);
		assertFalse("each is earned once", GameData.canAward(3));
		// FIRE on the same menu item opens the list again, now with six entries.
		Emulator.press(Emulator.FIRE);
		assertEquals(6, Emulator.menu("totalItems"));
		assertArrayEquals(new int[] { 3, 0, 7, 1, 5 }, row(1));
		// the page follows the cursor from the next frame on
		Emulator.press(Emulator.RIGHT);
		Emulator.frame();
		assertEquals(1, Emulator.menu("pageNo"));
		assertArrayEquals(new int[] { 9, -1, -1, -1, -1 }, row(1));
		// With two pages, RIGHT from the last page wraps back to page 0.
		Emulator.press(Emulator.RIGHT);
		Emulator.frame();
		assertEquals(0, Emulator.menu("pageNo"));
	}

	@Test
	public void continueNeedsASaveAndLocksStagesNotYetOpened() throws Exception {
		// Without a record store there is no save, so Continue shows a notice and does not go on.
		RecordStore.deleteRecordStore("DB_YIXING");
		Emulator.openMenu();
		Emulator.choose(1);
		assertEquals(1, Emulator.menu("currentState"));
		assertEquals(true, Emulator.menu("noSaveNotice"));
		Emulator.press(Emulator.RIGHT_SOFT);

		// Only stages 0 and 1 of mode 0 are open.
		GameData.unlocked[0][0] = 1;
		GameData.unlocked[0][1] = 1;
		saveAndOpenTheMenu();
		Emulator.choose(1);
		assertEquals(2, Emulator.menu("currentState"));
		// State 2 lists the modes. FIRE on the first mode goes to stage select, state 12.
		Emulator.press(Emulator.FIRE);
		assertEquals(12, Emulator.menu("currentState"));
		// Two steps right from stage index 0 land on index 2, which was never unlocked.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals("stage 3 is locked", true, Emulator.menu("lockedStageNotice"));
		// FIRE dismisses the notice, LEFT goes back to index 1, and FIRE starts that stage.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameData.phase);
		assertEquals(1, GameData.stageIndex);
	}

	@Test
	public void aModeNeverPlayedStartsAtStageOne() throws Exception {
		GameData.unlocked[0][0] = 1;
		saveAndOpenTheMenu();
		// Continue, then the second mode. No stage of mode 1 was unlocked, and play starts at once
		// on stage 0.
		Emulator.choose(1);
		Emulator.choose(1);
		assertEquals(3, GameData.phase);
		assertEquals(1, GameData.mode);
		assertEquals(0, GameData.stageIndex);
	}

	@Test
	public void newGameAsksBeforeItDeletesTheSave() throws Exception {
		GameData.bestScores[0][0] = 300;
		saveAndOpenTheMenu();
		Emulator.choose(0);
		assertEquals(true, Emulator.menu("confirmDelete"));
		// RIGHT_SOFT cancels and leaves the stored score untouched.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Emulator.menu("confirmDelete"));
		assertEquals(300, GameData.bestScores[0][0]);
		// The first FIRE asks again and the second accepts; that clears the save and goes straight
		// to the mode list.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, Emulator.menu("currentState"));
		GameData.loadRecord("DB_YIXING", 1);
		assertEquals(0, GameData.bestScores[0][0]);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameData.phase);
		assertEquals(0, GameData.stageIndex);
	}

	@Test
	public void challengeOpensOnceEveryStageIsClearedAndKeepsItsBest() throws Exception {
		// A confirmed new game comes first. With allCleared false, the challenge item then only
		// shows a message.
		Emulator.choose(0);
		Emulator.press(Emulator.FIRE);
		Emulator.choose(2);
		assertEquals(2, Emulator.menu("currentState"));
		assertEquals(true, Emulator.menu("messageVisible"));
		Emulator.press(Emulator.FIRE);

		// With every stage marked cleared, FIRE on the same item starts the challenge at stage
		// index 11.
		GameData.allCleared = true;
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameData.phase);
		assertEquals(2, GameData.mode);
		assertEquals(11, GameData.stageIndex);
		// Waits up to 250 × 20 ms, five seconds, for loading to finish before any frame runs.
		for (int i = 0; i < 250 && !GameData.loaded; i++)
			Thread.sleep(20);
		Emulator.frame();
		// Forces time to end with a score of 50. One frame later the result phase, 6, is reached
		// and the best score is kept.
		GameData.timerDone = true;
		GameData.score = 50;
		GameData.timer[0] = 1;
		Emulator.frame();
		assertEquals(6, GameData.phase);
		assertTrue(GameData.challengeBest >= 50);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, GameData.phase);
		// Reloading after a reset shows that the challenge best was written to the store.
		GameData.resetProgress();
		GameData.loadRecord("DB_YIXING", 1);
		assertTrue(GameData.challengeBest >= 50);
	}
}
