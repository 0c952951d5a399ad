package eldanix;

import java.util.Objects;

public final class Utils {
	/**
	 * With no dot the whole name is returned: "a.b.C" gives "C", "C" gives "C".
	 */
	public static String getSimpleName(String name) {
		int index = name.lastIndexOf('.');
		return name.substring(index + 1);
	}

	public static String getPackageName(String name) {
		int index = name.lastIndexOf('.');
		// Returns null when the name has no dot.
		return index < 0 ? null : name.substring(0, index);
	}

	public static boolean isInSamePackage(String name1, String name2) {
		// Names without a package are both in the unnamed package.
		return Objects.equals(getPackageName(name1), getPackageName(name2));
	}

	/**
	 * Turns '\' into '/' and ensures a trailing '/' so a file name can be appended. For example,
	 * "out" gives "out/" and "a\b\" gives "a/b/".
	 */
	public static String normalizeDirName(String dirName) {
		String normalized = dirName.replace('\\', '/');
		if (!normalized.endsWith("/"))
			normalized += '/';
		return normalized;
	}

	/**
	 * Ends the process with status 1, so code after a call here is not reached.
	 */
	public static void logAndExit(String msg) {
		System.out.println(msg);
		System.exit(1);
	}
	
	public static void logAndExit(String format, Object ... args) {
		System.out.println(String.format(format, args));
		System.exit(1);
	}

}
