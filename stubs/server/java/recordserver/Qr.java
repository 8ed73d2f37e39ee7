package recordserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Part of RecordServer (the stand-in for the medical record system's server, written for this
 * project): draws a doctor's QR code, version 3, error correction level L, byte mode, mask 0,
 * which holds up to 53 bytes. Written after the QR code standard (ISO/IEC 18004).
 */
final class Qr {

	private static final int VERSION = 3;
	private static final int SIZE = 17 + 4 * VERSION;
	private static final int DATA_CODEWORDS = 55;
	private static final int EC_CODEWORDS = 15;

	private final boolean[][] dark = new boolean[SIZE][SIZE];
	private final boolean[][] fixed = new boolean[SIZE][SIZE];

	private Qr() {
	}

	/** A PNG of the QR code of text (UTF-8, at most 53 bytes), 8 px a module. */
	static byte[] png(String text) throws IOException {
		Qr q = new Qr();
		q.draw(text.getBytes(Http.UTF8));
		int scale = 8, quiet = 4, px = (SIZE + 2 * quiet) * scale;
		BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < px; y++) {
			for (int x = 0; x < px; x++) {
				int r = y / scale - quiet, c = x / scale - quiet;
				boolean on = r >= 0 && c >= 0 && r < SIZE && c < SIZE && q.dark[r][c];
				img.setRGB(x, y, on ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void set(int row, int col, boolean on) {
		dark[row][col] = on;
		fixed[row][col] = true;
	}

	private void draw(byte[] text) {
		if (text.length > DATA_CODEWORDS - 2) {
			throw new IllegalArgumentException("too long for a version 3 QR code");
		}
		for (int[] at : new int[][] { { 0, 0 }, { SIZE - 7, 0 }, { 0, SIZE - 7 } }) { // finders
			for (int dy = -1; dy <= 7; dy++) {
				for (int dx = -1; dx <= 7; dx++) {
					int r = at[0] + dy, c = at[1] + dx;
					if (r >= 0 && c >= 0 && r < SIZE && c < SIZE) {
						int d = Math.max(Math.abs(dy - 3), Math.abs(dx - 3));
						set(r, c, d != 2 && d != 4);
					}
				}
			}
		}
		for (int i = 8; i < SIZE - 8; i++) { // timing
			set(6, i, i % 2 == 0);
			set(i, 6, i % 2 == 0);
		}
		for (int dy = -2; dy <= 2; dy++) { // the one alignment pattern of version 3
			for (int dx = -2; dx <= 2; dx++) {
				set(22 + dy, 22 + dx, Math.max(Math.abs(dy), Math.abs(dx)) != 1);
			}
		}
		int data = 1 << 3; // level L, mask 0
		int rem = data;
		for (int i = 0; i < 10; i++) {
			rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
		}
		int format = (data << 10 | rem) ^ 0x5412;
		for (int i = 0; i <= 5; i++) {
			set(i, 8, bit(format, i));
		}
		set(7, 8, bit(format, 6));
		set(8, 8, bit(format, 7));
		set(8, 7, bit(format, 8));
		for (int i = 9; i < 15; i++) {
			set(8, 14 - i, bit(format, i));
		}
		for (int i = 0; i < 8; i++) {
			set(8, SIZE - 1 - i, bit(format, i));
		}
		for (int i = 8; i < 15; i++) {
			set(SIZE - 15 + i, 8, bit(format, i));
		}
		set(SIZE - 8, 8, true); // the dark module

		StringBuilder bits = new StringBuilder("0100").append(binary(text.length)); // byte mode, count
		for (byte b : text) {
			bits.append(binary(b & 0xFF));
		}
		bits.append("0000"); // terminator; the bits now fill whole bytes
		byte[] words = new byte[DATA_CODEWORDS + EC_CODEWORDS];
		int n = 0;
		for (; n * 8 < bits.length(); n++) {
			words[n] = (byte) Integer.parseInt(bits.substring(n * 8, n * 8 + 8), 2);
		}
		for (int pad = 0xEC; n < DATA_CODEWORDS; n++, pad ^= 0xEC ^ 0x11) {
			words[n] = (byte) pad;
		}
		byte[] ec = remainder(words);
		System.arraycopy(ec, 0, words, DATA_CODEWORDS, EC_CODEWORDS);

		int i = 0;
		for (int right = SIZE - 1; right >= 1; right -= 2) {
			if (right == 6) {
				right = 5;
			}
			for (int vert = 0; vert < SIZE; vert++) {
				for (int j = 0; j < 2; j++) {
					int c = right - j;
					int r = ((right + 1) & 2) == 0 ? SIZE - 1 - vert : vert;
					if (!fixed[r][c]) {
						boolean on = i < words.length * 8 && bit(words[i >>> 3], 7 - (i & 7));
						dark[r][c] = on ^ ((r + c) % 2 == 0);
						i++;
					}
				}
			}
		}
	}

	private static String binary(int octet) {
		return Integer.toBinaryString(0x100 | octet).substring(1);
	}

	private static boolean bit(int x, int i) {
		return ((x >>> i) & 1) != 0;
	}

	/** Reed-Solomon error correction codewords of the data codewords of words. */
	private static byte[] remainder(byte[] words) {
		byte[] div = new byte[EC_CODEWORDS];
		div[EC_CODEWORDS - 1] = 1;
		int root = 1;
		for (int i = 0; i < EC_CODEWORDS; i++) {
			for (int j = 0; j < EC_CODEWORDS; j++) {
				div[j] = (byte) mul(div[j] & 0xFF, root);
				if (j + 1 < EC_CODEWORDS) {
					div[j] ^= div[j + 1];
				}
			}
			root = mul(root, 2);
		}
		byte[] res = new byte[EC_CODEWORDS];
		for (int k = 0; k < DATA_CODEWORDS; k++) {
			int factor = (words[k] ^ res[0]) & 0xFF;
			System.arraycopy(res, 1, res, 0, EC_CODEWORDS - 1);
			res[EC_CODEWORDS - 1] = 0;
			for (int j = 0; j < EC_CODEWORDS; j++) {
				res[j] ^= mul(div[j] & 0xFF, factor);
			}
		}
		return res;
	}

	private static int mul(int x, int y) {
		int z = 0;
		for (int i = 7; i >= 0; i--) {
			z = (z << 1) ^ ((z >>> 7) * 0x11D);
			z ^= ((y >>> i) & 1) * x;
		}
		return z;
	}
}
