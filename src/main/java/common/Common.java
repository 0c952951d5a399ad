/*
 * Returns the smallest power of two not below x, e.g. 5 gives 8, and Integer.MAX_VALUE for
 * anything above 2^30.
 */
package common;

/**
 * 
 * @desc 通用的工具类
 */
public final class Common {

	/**
	 * 取不小于x的最小的2的n次方的数字
	 */
	public static int roundUp(int x) {
		if (x > 1 << 30) {
			return Integer.MAX_VALUE;
		}

		int y = 1;
		while (y < x) {
			y <<= 1;
		}

		return y;
	}

}
