/*
 * Closed integer interval, parsed from text such as "10-20" or built from two ints, with inclusive
 * membership and overlap tests.
 */
package eldanix;

public class Range {
	private int min, max;
	
	public Range(String range) {
		try {
			// Splits at the first '-', so negative bounds fail: "-5-10" gives an empty left part
			// and is reported as a wrong range format.
			int index = range.indexOf('-');
			min = Integer.parseInt(range.substring(0, index).trim());
			max = Integer.parseInt(range.substring(index + 1).trim());
			// Thrown only to be caught below and rewrapped with the input text.
			if (max < min) {
				throw new RuntimeException();
			}
		} catch (Exception e) {
			throw new RuntimeException("wrong range format: " + range);
		}
	}
	
	/**
	 * Unlike the text constructor, this one does not check that min is at most max.
	 */
	public Range(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	public int getMin() {
		return min;
	}
	
	public int getMax() {
		return max;
	}
	
	/**
	 * 
	 * @param value
	 * @return 数值value是否在区间内
	 */
	public boolean between(int value) {
		return min <= value && max >= value;
	}
	
	/**
	 * 
	 * @param range
	 * @return 判断两个range是否有交集
	 */
	public boolean intersect(Range range) {
		// Both ends are inclusive, so [1, 5] and [5, 9] intersect.
		return min <= range.max && max >= range.min;
	}
	
	@Override
	public String toString() {
		return String.format("[%d, %d]", min, max);
	}
}
