package syvolia.util;

/**
 * Integer mixing hashes: every input bit changes about half the output bits, and equal input
 * gives equal hash.
 */
public final class HashFunctions {

	public static int hashInt(int key) {
		key ^= key >>> 16;
		// Both multipliers are odd and every xor-shift is invertible, so distinct ints always give
		// distinct hashes.
		key *= 0x85ebca6b;
		key ^= key >>> 13;
		key *= 0xc2b2ae35;
		key ^= key >>> 16;
		return key;
	}

	/**
	 * Mixes each word into the running hash, so both the values and their order count.
	 */
	public static long hashLong(long[] keys) {
		// Starting from the length makes arrays of different lengths start from different seeds.
		long hash = keys.length;
		for (int i = 0; i < keys.length; i++) {
			// The multiply and add wrap on overflow, as long arithmetic does in Java.
			hash = mix(hash * 31 + keys[i]);
		}
		return hash;
	}

	private static long mix(long key) {
		key ^= key >>> 33;
		key *= 0xff51afd7ed558ccdL;
		key ^= key >>> 33;
		key *= 0xc4ceb9fe1a85ec53L;
		key ^= key >>> 33;
		return key;
	}
}
