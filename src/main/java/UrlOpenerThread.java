/**
 * Opens a fixed address through CMIDlet.instance.platformRequest, then calls GameData.finish and
 * KeyState.reset; with exit true these run even when the request throws.
 */
final class UrlOpenerThread extends Thread {

	private final boolean exit;

	UrlOpenerThread(boolean exit) {
		this.exit = exit;
	}

	public final void run() {
		try {
			String url = "http://moregames.example/gamecms/go/jpgd";

			CMIDlet.instance.platformRequest(url);
			System.out.println(">>..URL:" + url);

			if (!this.exit) {
				GameData.finish();
				KeyState.reset();
			}
		} catch (Exception e) {
		}
		if (this.exit) {
			GameData.finish();
			KeyState.reset();
		}
	}
}
