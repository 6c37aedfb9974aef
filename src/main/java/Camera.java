/**
 * 视图位置：本关画面与屏幕同大，只有 GameData.setEffect 的震屏会移动它。
 */
public final class Camera {
	/**
	 * Shake offset, set each drawn frame by GameData.drawEffect.
	 */
	static int x;
	static int y;

	public static int getX() {
		return x;
	}

	public static int getY() {
		return y;
	}
}
