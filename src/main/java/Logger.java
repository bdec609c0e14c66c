public class Logger
{
	// write one line of log text out
	public static void log(String line)
	{
		System.out.println(line);
	}
}
