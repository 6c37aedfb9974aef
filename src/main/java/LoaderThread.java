/**
 * Calls GameData.loadStep until loadPercent reaches 100; an exception ends the loop.
 */
final class LoaderThread extends Thread {
	public final void run() {
		try {
			while (GameData.loadPercent < 100) {
				GameData.loadStep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
