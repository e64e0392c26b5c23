/* Stand-in for the TLV library's HexString helper: hands on to BouncyCastle's Hex encoder. */
package de.cardcontact.tlv;

import org.bouncycastle.util.encoders.Hex;

/**
 * Conversion between byte arrays and hexadecimal strings.
 */
public class HexString {

	private HexString() {
	}

	/**
	 * Encodes bytes as upper-case hexadecimal without separators.
	 *
	 * @param b the bytes, may be null
	 * @return the hex string, or null for null
	 */
	public static String hexifyByteArray(byte[] b) {
		if (b == null) {
			return null;
		}
		return Hex.toHexString(b).toUpperCase();
	}

	/**
	 * Decodes a hexadecimal string (either case, white space ignored).
	 *
	 * @param s the hex string, may be null
	 * @return the bytes, or null for null
	 * @throws org.bouncycastle.util.encoders.DecoderException if the string is not hexadecimal
	 */
	public static byte[] parseHexString(String s) {
		if (s == null) {
			return null;
		}
		return Hex.decode(s);
	}
}
