/*
 * Drives the main menu through the emulator's game canvas: each test starts from a reset menu,
 * presses device keys frame by frame, then reads GameMenu's private fields by reflection to check
 * cursor, dialogs and sound. Tests share static state, so the after-hook restores the loop flags
 * that exit tests clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu and its dialogs, driven by device keys through the game canvas. */
public class MenuTest {

	@Before
	public void start() throws Exception {
		// Resets progress and reopens the main menu with its slide-in played.
		Emulator.boot();
	}

	@After
	public void keepRunning() {
		// Exit tests clear running and set moreGameOpen; later tests need both back.
		GameData.running = true;
		GameData.moreGameOpen = false;
	}

	@Test
	public void startShowsTheSplashThenBootsToTheMainMenuWithItsSlideIn() throws Exception {
		// Emulator.boot started the MIDlet: the splash asked for sound and was answered yes, then
		// handed the display to the game canvas, whose loop booted the main menu and has ended
		assertTrue((Boolean) Emulator.get(SplashCanvas.class, "soundEnabled"));
		assertTrue(Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameData);
		assertTrue(GameMenu.introSprite != null);
		// The loop thread ended after boot, so only frame calls drive the game from here.
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(Emulator.runsGame(t));
		GameData.setPhase((byte) 2);
		assertEquals(1, Emulator.menu("currentState"));
		assertTrue(GameMenu.transitioning);
		// Six frames play the slide-in, after which transitioning is clear.
		for (int i = 0; i < 6; i++)
			Emulator.frame();
		assertFalse(GameMenu.transitioning);
		assertEquals(2, GameData.phase);
	}

	@Test
	public void nineItemsScrollInAFourRowWindow() throws Exception {
		for (int i = 0; i < 5; i++)
			Emulator.press(Emulator.DOWN);
		// Five downs: item 5, shown in the last of four rows, visibleCursor 3, with the window
		// scrolled by 2.
		assertEquals(5, Emulator.menu("selectedIndex"));
		assertEquals(2, Emulator.menu("subIndex"));
		assertEquals(3, Emulator.menu("visibleCursor"));
		for (int i = 0; i < 6; i++)
			Emulator.press(Emulator.DOWN);
		// Further downs stop at the last item, 8, instead of wrapping.
		assertEquals(8, Emulator.menu("selectedIndex"));
		for (int i = 0; i < 8; i++)
			Emulator.press(Emulator.UP);
		assertEquals(0, Emulator.menu("subIndex"));
	}

	@Test
	public void settingsSwitchTheMenuMusic() throws Exception {
		SoundPlayer.enabled = true;
		SoundPlayer.resume();
		Player music = ((Player[]) Emulator.get(SoundPlayer.class, "players"))[0];
		assertEquals(0, Emulator.get(SoundPlayer.class, "currentSound"));
		assertEquals(Player.STARTED, music.getState());
		// Item 3 opens the music dialog; FIRE turns sound off and drops the player to PREFETCHED,
		// left soft turns it back on.
		Emulator.choose(3);
		assertEquals(true, Emulator.menu("musicOpen"));
		Emulator.press(Emulator.FIRE);
		assertFalse(SoundPlayer.enabled);
		assertEquals(Player.PREFETCHED, music.getState());
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(SoundPlayer.enabled);
		assertEquals(Player.STARTED, music.getState());
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Emulator.menu("musicOpen"));
	}

	@Test
	public void helpOpensAndGoesBack() throws Exception {
		Emulator.choose(6);
		assertEquals(true, Emulator.menu("helpOpen"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Emulator.menu("helpOpen"));
	}

	@Test
	public void aboutTurnsBetweenItsTwoPages() throws Exception {
		Emulator.choose(7);
		assertEquals(true, Emulator.menu("toggleOpen"));
		Emulator.press(Emulator.DOWN);
		assertEquals(1, Emulator.menu("toggleIndex"));
		Emulator.press(Emulator.UP);
		assertEquals(0, Emulator.menu("toggleIndex"));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(false, Emulator.menu("toggleOpen"));
	}

	@Test
	public void theMonsterPageMovesOverItsTwoRowsOfThree() throws Exception {
		GameMenu.clearStates();
		GameMenu.setState(7);
		for (int i = 0; i < 7; i++) {
			// The extra frame lets this page see the key released before the next press.
			Emulator.press(Emulator.RIGHT);
			// this page leaves the key held until a frame sees it released
			Emulator.frame();
		}
		assertEquals(5, Emulator.menu("subIndex"));
		Emulator.press(Emulator.UP);
		assertEquals(2, Emulator.menu("subIndex"));
		Emulator.press(Emulator.DOWN);
		assertEquals(5, Emulator.menu("subIndex"));
	}

	@Test
	public void exitAsksThenRightSoftEndsTheLoop() throws Exception {
		// Item 8 asks first; FIRE goes on to the more-games prompt, and only right soft ends the
		// loop.
		Emulator.choose(8);
		assertEquals(true, Emulator.menu("aboutOpen"));
		Emulator.press(Emulator.FIRE);
		assertTrue(GameData.moreGameOpen);
		assertTrue(GameData.running);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertFalse(GameData.running);
	}

	@Test
	public void moreGamesOpensThePageAndQuits() throws Exception {
		Emulator.requested = null;
		Emulator.choose(2);
		// Polls for up to about a second until running clears after the request.
		for (int i = 0; i < 50 && GameData.running; i++)
			Thread.sleep(20);
		assertFalse(GameData.running);
		assertEquals("http://moregames.example/gamecms/go/jpgd", Emulator.requested);
	}
}
