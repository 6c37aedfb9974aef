/*
 * Loads level names, per-level short properties and achievement text from the "level" data file
 * into static tables. On any failure the stack trace is printed, and tables not yet assigned keep
 * their previous values, which are null before the first load.
 */
import java.io.DataInputStream;

public final class LevelData
{
	public static String[][][] levelNames;
	public static String[][][] achievements;
	public static short[][][] levelProperties;
	
	public static void load()
	{
		try
		{
			DataInputStream dis = GameData.openStream("level");
			TypedDataFile dat = TypedDataFile.read(dis);
			// Each entry is cast to the array type it must hold. A different type throws
			// ClassCastException, which the catch below prints.
			levelNames = (String[][][]) dat.findEntry("level_name").getData();
			levelProperties = (short[][][]) dat.findEntry("level_property").getData();
			achievements = (String[][][]) dat.findEntry("achievement").getData();
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private LevelData()
	{}
}
