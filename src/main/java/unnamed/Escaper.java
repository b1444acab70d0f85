/*
 * Pads the UTF-8 bytes of the string to whole 64-byte blocks that end with the bit length, then
 * folds each block into four running 32-bit words. Each block takes 64 steps in four rounds of
 * sixteen. The four words are then written out low byte first as hex.
 */
package unnamed;

/**
 * Digest used for feed and item ids, record store names and the stored password: the 32
 * lower-case hex digits of MD5 (RFC 1321) over the string's UTF-8 bytes. CLDC has no
 * MessageDigest, so the digest is computed here.
 */
public class Escaper {

	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	private static final int[] SINES = new int[64];

	static {
		// SINES[i] is the integer part of |sin(i+1)| times 2^32; the cast through long keeps
		// values above Integer.MAX_VALUE as their wrapped int.
		for (int i = 0; i < 64; i++)
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	public static String md5Hex(String s) {
		byte[] data;
		try {
			data = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			data = s.getBytes();
		}
		// Padding needs one 0x80 byte plus an 8-byte length, so blocks = (length + 8) / 64 + 1: 55
		// bytes fit in 1 block, 56 bytes need 2.
		int blocks = (data.length + 8) / 64 + 1;
		byte[] msg = new byte[blocks * 64];
		System.arraycopy(data, 0, msg, 0, data.length);
		msg[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++)
			msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));

		int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
		int[] w = new int[16];
		for (int block = 0; block < blocks; block++) {
			for (int i = 0; i < 16; i++) {
				int p = block * 64 + i * 4;
				w[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
			}
			int a = a0, b = b0, c = c0, d = d0;
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) % 16;
				}
				int t = d;
				d = c;
				c = b;
				int sum = a + f + SINES[i] + w[g];
				// The round (i / 16) picks a row of four shifts and i % 4 picks the column.
				int shift = SHIFTS[(i / 16) * 4 + i % 4];
				b = b + ((sum << shift) | (sum >>> (32 - shift)));
				a = t;
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}
		StringBuffer hex = new StringBuffer(32);
		int[] words = { a0, b0, c0, d0 };
		// Each word is written low byte first, which is the byte order MD5 output uses.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				int v = (words[i] >>> (8 * j)) & 0xff;
				hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
			}
		return hex.toString();
	}
}
