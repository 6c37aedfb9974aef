import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** A stage loaded from the real resources and played by feeding keys through the canvas. */
public class PlayTest {

	private GameData canvas;

	/** New game in the mode, its first stage loaded, then the intro played until the count starts. */
	private void play(int mode) throws Exception {
		canvas = Emulator.boot();
		SoundPlayer.enabled = true;
		Emulator.choose(0);
		// With a save present, the new-game choice needs one more FIRE.
		if (GameData.phase == 2 && GameData.hasSave(1))
			Emulator.press(Emulator.FIRE);
		Emulator.choose(mode);
		assertEquals(3, GameData.phase);
		// Loading runs on its own thread: up to 5 s.
		for (int i = 0; i < 250 && !GameData.loaded; i++)
			Thread.sleep(20);
		// One frame moves phase 3 to 4 once loaded.
		Emulator.frame();
		assertEquals(4, GameData.phase);
		long full = GameData.timer[0];
		for (int i = 0; i < 200 && !GameData.timerDone; i++)
			Emulator.frame();
		assertTrue(GameData.timerDone);
		// the frame that ends the intro counts its first tick
		assertEquals("the count waits for the intro", full - 1, GameData.timer[0]);
		// Start with no falling blocks and no hit count.
		ObjectManager.clearUnits();
		PlayerActor.totalHits = 0;
	}

	/** The next block to drop, given a slot and a start column (1..2 or 0..3 by layout). */
	private PlayerActor drop(int slot, int column) throws Exception {
		Object last = units().isEmpty() ? null : units().lastElement();
		// Waits up to 200 frames for a new block at the end of units.
		for (int i = 0; i < 200 && (units().isEmpty() || units().lastElement() == last); i++)
			Emulator.frame();
		PlayerActor unit = (PlayerActor) units().lastElement();
		// what the up key does for a falling block
		if (unit.column != column)
			unit.turnAround();
		assertEquals(column, unit.column);
		unit.setSlot(slot);
		return unit;
	}

	private static Vector units() throws Exception {
		return (Vector) Emulator.get(ObjectManager.class, "units");
	}

	private static void land(PlayerActor unit) {
		// Flag 8 clears when the block lands; up to 400 frames.
		for (int i = 0; i < 400 && unit.testFlag(8); i++)
			Emulator.frame();
		assertFalse(unit.testFlag(8));
	}

	@Test
	public void aRoutedBlockScoresAndAWrongOneCostsALife() throws Exception {
		play(0);
		PlayerActor hit = drop(1, 1);
		land(hit);
		assertEquals(1, GameData.collected);
		assertEquals(10, GameData.score);
		assertEquals(1, GameMenu.levelStats[1]);
		assertFalse("first hit earns achievement 0", GameData.canAward(0));

		int lives = GameData.lives;
		ObjectManager.clearUnits();
		PlayerActor miss = drop(3, 2);
		land(miss);
		assertEquals(lives - 1, GameData.lives);
		assertEquals(1, GameData.blocksLost);
	}

	@Test
	public void theTimerEndsTheStageAndTheGoalUnlocksTheNext() throws Exception {
		play(0);
		GameData.collected = GameData.stageGoal;
		// Goal met and 2 frames left: three frames run the count out and end the stage.
		GameData.timer[0] = 2;
		for (int i = 0; i < 3; i++)
			Emulator.frame();
		assertEquals(6, GameData.phase);
		assertFalse(PlayField.running);
		assertEquals(1, GameData.unlocked[0][1]);
		assertEquals("the new-record sound", 5, Emulator.get(SoundPlayer.class, "currentSound"));
		// once it no longer plays (a MIDP player that ends is prefetched again), it plays again
		Player record = ((Player[]) Emulator.get(SoundPlayer.class, "players"))[5];
		record.stop();
		SoundPlayer.play(5, false);
		assertEquals(Player.STARTED, record.getState());
		assertTrue(GameData.bestScores[0][0] > 0);
		// the statistics screen saves, then the stage menu's first item enters the next stage
		Emulator.press(Emulator.FIRE);
		assertTrue(GameData.hasSave(1));
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameData.phase);
		assertEquals(1, GameData.stageIndex);
	}

	@Test
	public void livesRunningOutEndWithoutUnlocking() throws Exception {
		play(1);
		// Zero lives end the stage on the next frame, with sound 6 and no unlock.
		GameData.lives = 0;
		Emulator.frame();
		assertEquals(6, GameData.phase);
		assertEquals(0, GameData.unlocked[1][1]);
		assertEquals(6, Emulator.get(SoundPlayer.class, "currentSound"));
	}

	@Test
	public void gatesInLayoutZeroPushLeftAndCrushTheOtherColumn() throws Exception {
		play(0);
		PlayerActor pushed = drop(0, 1);
		PlayerActor crushed = drop(3, 2);
		// Left is held through both landings and released after.
		canvas.keyPressed(Emulator.LEFT);
		land(pushed);
		land(crushed);
		canvas.keyReleased(Emulator.LEFT);
		assertEquals(0, pushed.column);
		assertEquals(1, GameData.collected);
		assertEquals(13, crushed.stats[7]);
		assertEquals(1, GameData.blocksLost);
	}

	@Test
	public void gatesInLayoutOnePushRightFromTheOuterColumn() throws Exception {
		play(1);
		assertEquals(1, GameData.stageMode);
		PlayerActor pushed = drop(1, 0);
		canvas.keyPressed(Emulator.RIGHT);
		land(pushed);
		canvas.keyReleased(Emulator.RIGHT);
		assertEquals(1, pushed.column);
		assertEquals(1, GameData.collected);
	}

	@Test
	public void specialKinds() throws Exception {
		play(0);
		// 0: pauses the targets, neither scores nor costs a life
		PlayerActor pause = drop(1, 1);
		pause.setKind(0);
		int lives = GameData.lives;
		land(pause);
		assertEquals(4, ActorManager.actors[0].stats[3]);
		assertEquals(0, GameData.collected);
		assertEquals(lives, GameData.lives);

		// 1: adds its bonus frames to the countdown
		ObjectManager.clearUnits();
		PlayerActor time = drop(1, 1);
		time.setKind(1);
		long before = GameData.timer[0];
		int frames = 0;
		while (time.testFlag(8)) {
			Emulator.frame();
			frames++;
		}
		// 100 bonus frames, 5 s at 50 ms each, added on top of the frames that passed.
		assertEquals(before - frames + 100, GameData.timer[0]);

		// 2: turns the falling blocks into its slot
		ObjectManager.clearUnits();
		PlayerActor paint = drop(2, 2);
		paint.setKind(2);
		PlayerActor other = drop(0, 1);
		land(paint);
		assertEquals(2, other.stats[7] / 2);

		// 3: changes the fall speed for a while
		ObjectManager.clearUnits();
		PlayerActor speed = drop(1, 1);
		speed.setKind(3);
		land(speed);
		assertEquals(-1, PlayerActor.speedBoost[2]);
		assertTrue(PlayerActor.speedBoost[0] > 0);
	}

	@Test
	public void hitsWithoutAMissEarnOneTierAtATime() throws Exception {
		play(0);
		// From 19 hits each landing earns one tier: 11 first, then 10, while 12 stays open.
		PlayerActor.totalHits = 19;
		land(drop(1, 1));
		assertFalse(GameData.canAward(11));
		assertTrue(GameData.canAward(10));
		ObjectManager.clearUnits();
		land(drop(1, 1));
		assertFalse(GameData.canAward(10));
		assertTrue(GameData.canAward(12));
	}

	@Test
	public void leftSoftPausesAndMusicOffStaysSilent() throws Exception {
		play(0);
		Player music = ((Player[]) Emulator.get(SoundPlayer.class, "players"))[1];
		assertEquals(Player.STARTED, music.getState());
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(5, GameData.phase);
		assertEquals(Player.PREFETCHED, music.getState());
		long left = GameData.timer[0];
		Emulator.frame();
		assertEquals("the count stops in the pause menu", left, GameData.timer[0]);
		// Pause item 1 switches sound off; UP then FIRE resumes with item 0.
		Emulator.choose(1);
		assertFalse(SoundPlayer.enabled);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, GameData.phase);
		assertFalse(GameData.paused);
		assertEquals(Player.PREFETCHED, music.getState());
		left = GameData.timer[0];
		Emulator.frame();
		assertEquals(left - 1, GameData.timer[0]);
		// another screen taking the display pauses too
		canvas.hideNotify();
		assertEquals(5, GameData.phase);
	}
}
