// debug switch and log output; switched off in the release build
final class Debug
{
	static boolean enabled = false;
	// the game view draws numbered cells in place of tiles
	static boolean tileDebug = false;

	static void log(String s)
	{
		if (enabled)
			System.out.println(s);
	}

	static void print(String s)
	{
		log(s);
	}
}
