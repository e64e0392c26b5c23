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
	 * @param b the bytes
	 * @return the hex string
	 */
	public static String hexifyByteArray(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
