import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, then hands the display to the game canvas and its loop.
 */
public final class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	private GameData canvas;

	protected void startApp() {
		// 只在第一次启动时创建
		if (canvas != null)
			return;
		// Set before the canvas and thread exist, so instance is filled whenever the game code
		// runs.
		instance = this;
		canvas = new GameData();
		// Set before the thread starts, so run waits for the splash instead of booting over it.
		GameData.splashRunning = true;
		new SplashCanvas(this, canvas, 240, 320, true);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		GameData.pausePlay();
	}

	protected void destroyApp(boolean unconditional) {
		GameData.running = false;
		// Marks the MIDlet destroyed so finish does not call notifyDestroyed on it again.
		GameData.destroyed = true;
	}
}
