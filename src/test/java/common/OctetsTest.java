/*
 * Tests Octets as a little-endian byte ring. Every pushed type pops back in order while the data
 * wraps around the end and then grows. It also covers rollback of pushes and pops, counted reads
 * and writes, ByteBuffer views that stop at the wrap, equality and hash by content, and a fixed
 * capacity that refuses to grow.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class OctetsTest {
	static class Point implements Marshal {
		int x, y;

		/**
		 * marshal writes x and then y, and unmarshal must read them back in that same order.
		 */
		public Octets marshal(Octets os) {
			return os.push(x).push(y);
		}

		public Octets unmarshal(Octets os) {
			x = os.pop_int();
			y = os.pop_int();
			return os;
		}
	}

	/** A 16-byte ring whose data starts at 12, so the next pushes wrap, then grow. */
	static Octets wrapped() {
		Octets oc = new Octets();
		oc.push(new byte[12], 0, 12);
		oc.pop_count(12);
		return oc;
	}

	@Test
	void popsEveryPushedTypeAcrossWrapAndGrowth() {
		Octets oc = wrapped();
		Point point = new Point();
		point.x = -3;
		point.y = 70000;
		Octets nested = new Octets().push(7);
		oc.push((byte) -2).push(true).push((short) -12345).push(0x12345678).push(-5L << 40).push(1.5f).push(-2.25)
				.push("héllo").push("").push(nested).push(point);
		// The sum is 58 bytes, well past 16, so the ring must grow. Each string counts a 4-byte
		// length plus its UTF-8 bytes ("héllo" is 6 because é takes two), the nested Octets counts
		// a length plus its one int, and Point counts two ints.
		assertEquals(1 + 1 + 2 + 4 + 8 + 4 + 8 + (4 + 6) + 4 + (4 + 4) + 8, oc.size());

		assertEquals(-2, oc.pop_byte());
		assertTrue(oc.pop_boolean());
		assertEquals(-12345, oc.pop_short());
		assertEquals(0x12345678, oc.pop_int());
		assertEquals(-5L << 40, oc.pop_long());
		assertEquals(1.5f, oc.pop_float());
		assertEquals(-2.25, oc.pop_double());
		assertEquals("héllo", oc.pop_string());
		assertEquals("", oc.pop_string());
		assertEquals(nested, oc.pop_octets());
		Point read = new Point();
		oc.pop(read);
		assertEquals(-3, read.x);
		assertEquals(70000, read.y);
		assertTrue(oc.is_empty());
		// Popping from an empty Octets throws.
		assertThrows(RuntimeException.class, oc::pop_byte);
	}

	@Test
	void writesLittleEndian() {
		// 0x01020304 is written lowest byte first as 4,3,2,1, followed by the short's 6,5;
		// getBytes may be longer than the content, so the array is cut to size().
		Octets oc = new Octets().push(0x01020304).push((short) 0x0506);
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 6, 5 }, java.util.Arrays.copyOf(oc.getBytes(), oc.size()));
	}

	@Test
	void rollsBackAndCounts() {
		Octets oc = new Octets().push(1).push(2);
		// push_rollback(4) drops the last pushed int (the 2), and pop_rollback(4) makes the popped
		// 1 readable again; rolling back more than is there, or popping past the content, throws.
		oc.push_rollback(4);
		assertEquals(4, oc.size());
		assertEquals(1, oc.pop_int());
		oc.pop_rollback(4);
		assertEquals(1, oc.pop_int());
		assertThrows(RuntimeException.class, () -> oc.push_rollback(1));
		assertThrows(RuntimeException.class, () -> oc.pop_count(1));
	}

	@Test
	void readsAndWritesByteBuffersAroundTheWrap() {
		Octets oc = wrapped();
		// With the data starting at 12 in 16 bytes, the first write view covers only the 4 bytes
		// up to the end, and after push_count(4) the next view wraps around to the 12 bytes at the
		// front.
		ByteBuffer write = oc.get_write_bytebuffer();
		assertEquals(4, write.remaining());
		write.put(new byte[] { 1, 2, 3, 4 });
		oc.push_count(4);
		write = oc.get_write_bytebuffer();
		assertEquals(12, write.remaining());
		write.put(new byte[] { 5, 6 });
		oc.push_count(2);

		// Reads split the same way: first the 4 bytes at the end, then the 2 at the front, and
		// null once nothing is left.
		ByteBuffer read = oc.get_read_bytebuffer();
		assertEquals(4, read.remaining());
		oc.pop_count(4);
		read = oc.get_read_bytebuffer();
		assertEquals(2, read.remaining());
		assertEquals(5, read.get());
		oc.pop_count(2);
		assertEquals(null, oc.get_read_bytebuffer());
	}

	@Test
	void equalContentIsEqualAndHashesAlike() {
		// a wraps and b does not, so equality and both hashes must depend on the content alone;
		// hash() is also expected to be non-negative.
		Octets a = wrapped().push(1L).push("same");
		Octets b = new Octets().push(1L).push("same");
		assertEquals(a, b);
		assertEquals(a.hash(), b.hash());
		assertEquals(a.hashCode(), b.hashCode());
		assertTrue(a.hash() >= 0);
		Octets c = new Octets().push(1L).push("sane");
		assertNotEquals(a, c);
		assertNotEquals(a.hash(), c.hash());
	}

	@Test
	void refusesToGrowPastItsCapacity() {
		Octets oc = new Octets(16);
		oc.push(new byte[16], 0, 16);
		assertTrue(oc.is_full());
		assertThrows(RuntimeException.class, () -> oc.push((byte) 1));
		// push_rollback returns the same Octets, so calls can be chained.
		assertSame(oc, oc.push_rollback(16));
	}
}
