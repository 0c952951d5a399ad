package common;

import org.apache.commons.codec.digest.MurmurHash2;

/**
 * 64-bit MurmurHash used by Octets.hash(), handed on to commons-codec.
 */
public final class MurmurHash {

	public static long hash64(byte[] data, int length) {
		return MurmurHash2.hash64(data, length);
	}

}
