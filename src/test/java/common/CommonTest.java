/*
 * Checks that Common.roundUp gives the smallest power of two not below x, so 0 gives 1 and 5 gives
 * 8, and that anything past 2^30 gives Integer.MAX_VALUE.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CommonTest {
	@ParameterizedTest
	@CsvSource({ "0, 1", "5, 8", "1024, 1024", "1073741824, 1073741824",
			"1073741825, 2147483647" })
	void roundsUpToAPowerOfTwo(int x, int expected) {
		assertEquals(expected, Common.roundUp(x));
	}
}
