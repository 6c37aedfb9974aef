import javax.microedition.midlet.MIDlet;

/**
 * Opens the games page on its own thread, since platformRequest can block.
 */
final class UrlOpenerThread extends Thread {

	private final boolean exit;

	UrlOpenerThread(boolean exit) {
		this.exit = exit;
	}

	public final void run() {
		try {
			MIDlet mIDlet = null;
			String URL = "http://moregames.example/gamecms/go/jpgd";

			((MIDlet) CMIDlet.instance).platformRequest(URL);
			System.out.println(">>..URL:" + URL);

			if (!this.exit) {
				GameData.finish();
				KeyState.reset();
			}
		} catch (Exception e) {
		}
		// In exit mode the game is finished even when the request throws.
		if (this.exit) {
			GameData.finish();
			KeyState.reset();
		}
	}
}
