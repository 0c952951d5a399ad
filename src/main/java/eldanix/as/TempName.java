/*
 * Gives names _v1_, _v2_ and so on from one shared static counter that reset sets back to 1.
 */
package eldanix.as;

final class TempName
{
	private static int next = 1;

	public static String get()
	{
		return "_v" + (next++) + "_";
	}

	public static void reset()
	{
		next = 1;
	}
}
