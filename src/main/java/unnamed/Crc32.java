package unnamed;

/**
 * Computes CRC32 checksums, with pre- and post-conditioning.
 */
public final class Crc32 {
	/**
	 * 256-int array to compute crcs.
	 */
	private static int[] crc_table;

	/**
	 * Computes a CRC table.
	 */
	private static void make_crc_table() {
		// Generate the 256 value CRC table.
		crc_table = new int[256];

		int c;
		for (int n = 0; n < 256; n++) {
			c = n;

			for (int k = 0; k < 8; k++)
				c = ((c & 1) == 1)? 0xedb88320 ^ (c >>> 1) : c >>> 1;

			crc_table[n] = c;
		}
	}

	/**
	 * Computes the unconditioned CRC over a range of bytes.
	 */
	private static int update_crc(byte[] buf, int ofs, int len) {
		int c = 0xffffffff,
		    n;

		// The table is built on first use.
		if (crc_table == null) make_crc_table();

		for (n = ofs; n < len + ofs; n++) {
			c = crc_table[(c ^ buf[n]) & 0xff] ^ (c >>> 8);
		}

		return c;
	}

	/**
	 * Runs and returns a crc32 value.
	 */
	public static int crc32(byte[] buf, int ofs, int len) {
		// Together with the 0xffffffff start value this gives the standard result: "123456789"
		// yields 0xCBF43926.
		return ~update_crc(buf, ofs, len);
	}
}
