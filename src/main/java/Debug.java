/**
 * 调试输出开关
 */
public final class Debug {
	/**
	 * Static, so one switch covers the whole program; starts off.
	 */
	public static boolean enabled = false;
}
