/*
 * Growable ring buffer of bytes used for serialization. Data occupies size bytes starting at start
 * and may wrap past the end of buffer back to index 0. push methods write little-endian
 * primitives, plus 4-byte length-prefixed strings and Octets, growing storage by powers of two up
 * to capacity. pop methods read back in the same order, advancing start. arrange moves the data to
 * index 0 when a caller needs one contiguous run (copy_from, push(Octets), hash).
 */
package common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Octets:可序列化的byte数组,缓冲区是自扩展的,循环使用.
 *      如果程序能必现数据长度,请使用reserve()分配合适的空间后循环使用对象.
 */
public final class Octets {

	/**
	 * Upper limit for buffer.length; reserve and roundup throw rather than exceed it.
	 */
	private final int capacity; // 最大容量

	private byte[] buffer = null; // 缓冲区
	/**
	 * Index of the first data byte; pops wrap it back below buffer.length.
	 */
	private int start = 0; // 开始位置
	private int size = 0; // 数据长度

	/**
	 * Scratch space for push(long) and pop_long, reused on every call on this instance.
	 */
	private byte[] tmp = new byte[8]; // push(long)的最大长度可以接收8个字节

	public Octets() {
		this(Integer.MAX_VALUE);
	}

	/**
	 * Shares the same backing array, so writes through either object can overwrite bytes the other
	 * reads; use copy() for an independent array.
	 */
	public Octets(Octets oc) {
		buffer = oc.buffer;
		capacity = oc.capacity;
		start = oc.start;
		size = oc.size;
	}

	/**
	 * Capacity is raised to at least 16, and storage starts at 16 bytes and grows on demand.
	 */
	public Octets(int cap) {
		if (cap < 1 << 4) {
			cap = 1 << 4;
		}
		capacity = cap;
		buffer = new byte[1 << 4];
	}

	/**
	 * The initial array length is clamped into [16, cap]; e.g. cap 100 and size 4 give a 16-byte
	 * array.
	 */
	public Octets(int cap, int size) {
		if (cap < 1 << 4) {
			cap = 1 << 4;
		}
		if (size < 1 << 4) {
			size = 1 << 4;
		}
		if (size > cap) {
			size = cap;
		}
		capacity = cap;
		buffer = new byte[size];
	}

	/**
	 * Wraps b directly with start 0 and size b.length, so the array is full and the next push has
	 * to reallocate.
	 */
	public Octets(byte[] b, int capacity) {
		if (capacity < b.length)
			throw new RuntimeException("wrong arg");
		this.capacity = capacity;
		buffer = b;
		size = b.length;
	}

	// 数据长度
	public int size() {
		return size;
	}

	// 容量
	public int capacity() {
		return capacity;
	}

	// 是否为空
	public boolean is_empty() {
		return size == 0;
	}

	// 是否已满
	public final boolean is_full() {
		return size == capacity;
	}

	// 清空数据
	public void clear() {
		start = 0;
		size = 0;
	}

	// 扩容
	public Octets roundup() {
		// Doubles the array, e.g. 16 to 32, clipped to capacity, and linearizes the data to index
		// 0; it throws once the array already has capacity bytes.
		if (buffer.length >= capacity) {
			throw new RuntimeException("buffer overflow");
		} else {
			int newSize = buffer.length;
			newSize <<= 1;
			if (newSize > capacity) {
				newSize = capacity;
			}
			byte[] tmp = new byte[newSize];
			copy_to(tmp, 0);
			start = 0;
			buffer = tmp;
		}
		return this;
	}

	// 把数据拷贝到b中
	public void copy_to(byte[] b, int index) {
		// rightSize is the number of bytes from start to the array end. Wrapped data is copied in
		// two pieces: with length 16, start 12 and size 6, bytes 12..15 go first, then bytes 0..1.
		int rightSize = buffer.length - start;
		if (rightSize < size) {
			System.arraycopy(buffer, start, b, index, rightSize);
			System.arraycopy(buffer, 0, b, index + rightSize, size - rightSize);
		} else {
			System.arraycopy(buffer, start, b, index, size);
		}
	}

	// 从data截取一部分数据放入本缓冲区
	public void copy_from(Octets data, int count) {
		if (count < 0 || count > data.size()) {
			throw new RuntimeException("wrong arg");
		}
		if (count == 0) {
			return;
		}
		// push below reads data.buffer linearly from data.start, so the data is first made
		// contiguous; data itself is not consumed.
		data.arrange(false);
		push(data.buffer, data.start, count);
	}

	// 预留指定数量的空间
	public void reserve(int n) {
		if (n <= buffer.length) {
			return;
		}
		if (n > capacity) {
			throw new RuntimeException("buffer overflow");
		}

		// The new length is the smallest power of two from 16 up that is at least n, clipped to
		// capacity; e.g. n 40 gives 64. The copy also moves the data to index 0.
		int size = 1 << 4;
		while (size < n) {
			size <<= 1;
		}
		if (size > capacity) {
			size = capacity;
		}
		byte[] tmp = new byte[size];
		copy_to(tmp, 0);
		buffer = tmp;
		start = 0;
	}

	/**
	 * Returns the internal array itself; the data may begin at a nonzero offset and wrap.
	 */
	public byte[] getBytes() {
		return buffer;
	}

	// 返回数据末尾之后可写入的空闲区域
	public ByteBuffer get_write_bytebuffer() {
		// Guarantees at least one free byte. After writing into the returned region, the caller
		// commits those bytes with push_count.
		reserve(size + 1);

		// If the write position lies inside the array, the region runs only to the array end, and
		// the free bytes before start wait for a later call. Otherwise the position has wrapped:
		// with length 16, start 10 and size 8, pos becomes 2 and the region is the 8 bytes 2..9.
		int pos = start + size;
		if (pos < buffer.length) {
			return ByteBuffer.wrap(buffer, pos, buffer.length - pos);
		} else {
			pos -= buffer.length;
			return ByteBuffer.wrap(buffer, pos, buffer.length - size);
		}
	}

	// 返回从开始位置起连续的可读数据,无数据时返回null
	public ByteBuffer get_read_bytebuffer() {
		if (size == 0) {
			return null;
		}

		int pos = start + size;
		// Wrapped data yields only the piece up to the array end; the caller consumes it with
		// pop_count and calls again for the rest.
		int take = pos <= buffer.length ? size : buffer.length - start;
		return ByteBuffer.wrap(buffer, start, take);
	}

	// 把后面的数据丢掉
	public Octets push_rollback(int n) {
		if (n < 0 || n > size) {
			throw new RuntimeException("wrong argument");
		}
		size -= n;
		return this;
	}

	// 缓冲区中已写入n个字节后,增加数据长度
	public Octets push_count(int n) {
		if (n < 0) {
			throw new RuntimeException("wrong argument");
		}
		// Commits n bytes that were written straight into the array, e.g. through
		// get_write_bytebuffer.
		size += n;
		reserve(size);

		return this;
	}

	public Octets pop_count(int n) {
		if (n < 0) {
			throw new RuntimeException("wrong argument");
		}
		if (n > size) {
			throw new RuntimeException("buffer empty");
		}
		// A single subtraction is enough to wrap, because n is at most size, which never exceeds
		// buffer.length.
		start += n;
		if (start >= buffer.length) {
			start -= buffer.length;
		}
		size -= n;

		return this;
	}

	public Octets pop_rollback(int n) {
		if (n < 0)
			throw new RuntimeException("wrong argument");
		if (n == 0)
			return this;
		// Undoes a pop of n bytes by moving start back n places, wrapping below 0 to the array
		// end.
		size += n;
		reserve(size);
		start -= n;
		if (start < 0)
			start += buffer.length;
		return this;
	}

	public Octets push(boolean x) {
		return push((byte) (x ? 1 : 0));
	}

	public Octets push(byte x) {
		reserve(size + 1);
		return push_byte(x);
	}

	public Octets push(short x) {
		reserve(size + 2);
		// Low byte first: the short 0x0102 is stored as 02 01.
		return push_byte((byte) x).push_byte((byte) (x >> 8));
	}

	public Octets push(int x) {
		reserve(size + 4);
		return push_byte((byte) x).push_byte((byte) (x >> 8))
				.push_byte((byte) (x >> 16)).push_byte((byte) (x >> 24));
	}

	// 按小端字节序写入8个字节
	public Octets push(long x) {
		// Encoded into tmp and then pushed as one array copy, which handles growth and wrapping.
		tmp[0] = (byte) (x);
		tmp[1] = (byte) (x >> 8);
		tmp[2] = (byte) (x >> 16);
		tmp[3] = (byte) (x >> 24);
		tmp[4] = (byte) (x >> 32);
		tmp[5] = (byte) (x >> 40);
		tmp[6] = (byte) (x >> 48);
		tmp[7] = (byte) (x >> 56);
		return push(tmp, 0, 8);
	}

	public Octets push(float x) {
		return push(Float.floatToRawIntBits(x));
	}

	public Octets push(double x) {
		return push(Double.doubleToRawLongBits(x));
	}

	public Octets push(String x) {
		try {
			// Length prefix: a 4-byte count of UTF-8 bytes, then the bytes themselves; an empty
			// string writes only the prefix.
			byte[] tmp = x.getBytes("UTF-8");
			push(tmp.length);
			if (tmp.length > 0) {
				return push(tmp);
			}

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("wrong charset name");
		}
		return this;
	}

	public Octets push(Octets x) {
		// Makes x contiguous for the array copy; x is read but not consumed.
		x.arrange(false);

		push(x.size);
		if (x.size > 0) {
			return push(x.buffer, x.start, x.size);
		}
		return this;
	}

	public Octets push(Marshal x) {
		return x.marshal(this);
	}

	public boolean pop_boolean() {
		// Only the byte value 1 reads as true.
		return pop_byte() == 1;
	}

	public byte pop_byte() {
		if (size <= 0) {
			throw new RuntimeException("buffer empty");
		}
		byte r = buffer[start];
		--size;
		++start;
		if (start >= buffer.length) {
			start = 0;
		}
		return r;
	}

	public short pop_short() {
		byte b0 = pop_byte();
		byte b1 = pop_byte();
		// b0 is masked to stop sign extension; b1 is left signed because its bits above 8 fall
		// outside the short anyway.
		return (short) ((b0 & 0x000000FF) | (b1 << 8));
	}

	public int pop_int() {
		byte b0 = pop_byte();
		byte b1 = pop_byte();
		byte b2 = pop_byte();
		byte b3 = pop_byte();
		// b3 needs no mask: shifting it by 24 leaves only its own 8 bits in the result.
		return (b0 & 0x000000FF) | ((b1 & 0x000000FF) << 8)
				| ((b2 & 0x000000FF) << 16) | (b3 << 24);
	}

	public long pop_long() {
		pop(tmp, 0, 8);
		// tmp[7] needs no mask: shifting it by 56 leaves only its 8 bits at the top of the long.
		return (tmp[0] & 0x000000FFL) | ((tmp[1] & 0x000000FFL) << 8)
				| ((tmp[2] & 0x000000FFL) << 16)
				| ((tmp[3] & 0x000000FFL) << 24)
				| ((tmp[4] & 0x000000FFL) << 32)
				| ((tmp[5] & 0x000000FFL) << 40)
				| ((tmp[6] & 0x000000FFL) << 48) | (((long) tmp[7]) << 56);
	}

	public float pop_float() {
		return Float.intBitsToFloat(pop_int());
	}

	public double pop_double() {
		return Double.longBitsToDouble(pop_long());
	}

	public String pop_string() {
		// Strings longer than 1024 bytes are rejected; a negative length fails when the array is
		// allocated.
		int len = pop_int();
		if (len == 0) {
			return "";
		} else if (len > 1024) {
			throw new RuntimeException("wrong string length : " + len);
		}
		byte[] tmp = new byte[len];
		pop(tmp);
		try {
			return new String(tmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("wrong charset name");
		}
	}

	public Octets pop_octets() {
		int len = pop_int();
		if (len == 0) {
			return new Octets();
		} else if (len < 0 || len > size) {
			throw new RuntimeException("wrong octets length : " + len);
		}
		byte[] tmp = new byte[len];
		pop(tmp);
		// The result wraps the new array with no capacity limit.
		return new Octets(tmp, Integer.MAX_VALUE);
	}

	public Octets pop(Marshal x) {
		return x.unmarshal(this);
	}

	// 重排缓冲区(开头位置不是0时,若shrink为true或数据跨越缓冲区末尾,就重新分配空间使数据从0开始)
	public Octets arrange(boolean shrink) {
		// Data already starting at index 0 is left as it is, even when shrink is true.
		if (start == 0) {
			return this;
		}

		int end = start + size;

		if (shrink == false && end <= buffer.length) {
			return this;
		}

		// The new array is exactly the data length, but never under 16, which trims excess space
		// when shrinking.
		int alloc = size >= 1 << 4 ? size : 1 << 4;
		byte[] tmp = new byte[alloc];
		copy_to(tmp, 0);
		buffer = tmp;
		start = 0;
		return this;
	}

	//////////////////////////
	// Private Interface
	//////////////////////////
	private Octets push_byte(byte x) {
		// The write position wraps to the front; callers reserve first, so it never reaches the
		// unread data.
		int pos = start + size;
		if (pos >= buffer.length) {
			pos -= buffer.length;
		}
		buffer[pos] = x;
		++size;
		return this;
	}

	// 压入字节数组(自动扩展空间)
	public Octets push(byte[] x, int index, int count) {
		reserve(size + count);
		int pos = start + size;
		if (pos >= buffer.length) {
			pos -= buffer.length;
		}
		// secondSize is the room from pos to the array end; a write longer than that is split, and
		// push_count then commits the count.
		int secondSize = buffer.length - pos;
		if (secondSize < count) {
			System.arraycopy(x, index, buffer, pos, secondSize);
			System.arraycopy(x, index + secondSize, buffer, 0, count
					- secondSize);
		} else {
			System.arraycopy(x, index, buffer, pos, count);
		}
		return push_count(count);
	}

	// 复制本Octets(使用独立的缓冲区副本)
	public Octets copy(){
		// Starts from the shared-array constructor, then replaces buffer with a full copy of the
		// array, so start and size stay valid.
		Octets o = new Octets(this);
		o.buffer = new byte[this.buffer.length];
		System.arraycopy(this.buffer, 0, o.buffer, 0,  this.buffer.length);
		return o;
	}
	
	// 压入字节数组(自动扩展空间)
	private Octets push(byte[] x) {
		return push(x, 0, x.length);
	}

	// 弹出字节数组
	private Octets pop(byte[] x, int index, int count) {
		if (count > size) {
			throw new RuntimeException("buffer underflow");
		}
		// The mirror of push: wrapped data is copied in two pieces, and pop_count then advances
		// start.
		int secondSize = buffer.length - start;
		if (count > secondSize) {
			System.arraycopy(buffer, start, x, index, secondSize);
			System.arraycopy(buffer, 0, x, index + secondSize, count
					- secondSize);
		} else {
			System.arraycopy(buffer, start, x, index, count);
		}
		return pop_count(count);
	}

	// 弹出字节数组
	private Octets pop(byte[] x) {
		return pop(x, 0, x.length);
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the 64-bit hash.
		return (int) hash();
	}
	
	//返回64位hash值
	public long hash() {
		// Moves the data to index 0 so that hashing the first size bytes covers exactly the data;
		// negative results are negated.
		arrange(true);
		long hash = MurmurHash.hash64(buffer, size);
		return hash < 0 ? -hash : hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Octets other = (Octets) obj;
		if (this.size != other.size) {
			return false;
		}

		// pos1,pos2是本/对象 有效数据的开始位置
		int pos1 = 0, pos2 = 0;
		// Compares byte by byte through each ring layout, so equal contents compare equal despite
		// different start offsets or array lengths; capacity is not compared.
		for (int i = 0; i < this.size; i++) {
			pos1 = start + i;
			pos2 = other.start + i;
			if (pos1 >= this.buffer.length)
				pos1 -= this.buffer.length;
			if (pos2 >= other.buffer.length)
				pos2 -= other.buffer.length;
			if (this.buffer[pos1] != other.buffer[pos2]) {
				return false;
			}
		}
		return true;
	}
}
