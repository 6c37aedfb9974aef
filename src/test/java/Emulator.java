import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's J2SE device with an in-memory record store, set up once as its
 * Headless launcher does, the game started on it as the host starts it, and one frame of the game
 * loop.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static GameData canvas;
	private static Image screen;
	/** The last URL the game asked the device to open. */
	static String requested;

	static synchronized GameData boot() throws Exception {
		// Set up once per JVM; every call still clears progress and reopens the main menu, so each
		// test starts there.
		if (canvas == null) {
			// Must be set before any AWT class loads, or it has no effect.
			System.setProperty("java.awt.headless", "true");
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Emulator.class.getResourceAsStream(name);
				}

				// Keeps the URL; false tells the MIDlet it need not exit for the request.
				public boolean platformRequest(String url) {
					requested = url;
					return false;
				}
			};
			List<String> params = new ArrayList<String>();
			// Records live in memory, so saves start empty and last for this JVM only.
			params.add("--rms");
			params.add("memory");
			new Common(context).initParams(params,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			// the current MIDlet, whose class finds the jar's images
			MIDletContext midlet = new MIDletContext();
			MIDletBridge.registerMIDletContext(midlet);
			MIDletBridge.setThreadMIDletContext(midlet);
			canvas = start(new CMIDlet());
			screen = Image.createImage(240, 320);
		}
		GameData.resetProgress();
		openMenu();
		return canvas;
	}

	/**
	 * Starts the MIDlet as the host does: the splash, its sound question answered yes with the left
	 * soft key, the loop's boot up to the main menu. Then the host ends it, so that no loop runs
	 * beside the tests, which drive the canvas it handed over frame by frame.
	 */
	private static GameData start(CMIDlet midlet) throws Exception {
		midlet.startApp();
		// the display shows what it is given on its event thread
		Display display = Display.getDisplay(midlet);
		// Up to 5 s for the splash to become current.
		for (int i = 0; i < 100 && !(display.getCurrent() instanceof SplashCanvas); i++)
			Thread.sleep(50);
		((SplashCanvas) display.getCurrent()).keyPressed(LEFT_SOFT);
		// Up to 15 s for boot to reach phase 2 with the canvas shown.
		for (int i = 0; i < 300 && (GameData.phase != 2 || !(display.getCurrent() instanceof GameData)); i++)
			Thread.sleep(50);
		if (GameData.phase != 2)
			throw new AssertionError("no main menu after the splash");
		// destroyApp stops the loop; each game thread gets up to 5 s to finish, so none runs
		// beside the tests.
		midlet.destroyApp(true);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (runsGame(t))
				t.join(5000);
		// destroyApp cleared running, which frames need. destroyed stays true, so finish will not
		// notify the host again.
		GameData.running = true;
		return (GameData) display.getCurrent();
	}

	/** Whether the thread runs the game's loop or its splash. */
	static boolean runsGame(Thread t) {
		for (StackTraceElement e : t.getStackTrace())
			if (e.getMethodName().equals("run")
					&& (e.getClassName().equals("GameData") || e.getClassName().equals("SplashCanvas")))
				return true;
		return false;
	}

	/** Opens the main menu and plays its slide-in, which ignores keys until it has played. */
	static void openMenu() {
		GameData.setPhase((byte) 2);
		for (int i = 0; i < 6; i++)
			frame();
	}

	/** One pass of the game loop: keys, the current phase, then the picture. */
	static void frame() {
		GameData.updateKeys();
		GameData.updatePhase();
		Graphics g = screen.getGraphics();
		canvas.paint(g);
	}

	/** Presses and releases a device key, then runs a frame. */
	static void press(int keyCode) {
		// Both before the frame: keyReleased defers the release, so this frame still sees the
		// press.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	/** Moves a menu's cursor down to the item and chooses it. */
	static void choose(int item) {
		// Counts from the first item, where a freshly opened menu puts the cursor.
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(FIRE);
	}

	static Object menu(String field) throws Exception {
		return get(GameMenu.class, field);
	}

	static Object get(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		// The menu fields are private; reflection reads their static values.
		f.setAccessible(true);
		return f.get(null);
	}
}
