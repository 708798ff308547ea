/*
 * Counts the bytes needed to write a length value, taking only its low 32 bits. For example,
 * 0x1234 formats to "1234", which is four hex digits and so 2 bytes. getTagLengthIncludeTL adds 2
 * to that, giving 4.
 */
package cfca.sadk.menckit.common.util;

public class Asn1Util {
	public static int getTagLength(long dataLength) {
		String hex = String.format("%8x", 0xFFFFFFFFL & dataLength).trim();
	    char[] hexChar = hex.toCharArray();
	    return (int) Math.ceil(hexChar.length / 2.0);
    }
	
	public static int getTagLengthIncludeTL(long dataLength) {
		int tl = getTagLength(dataLength);
		return tl + 2;
    }
}
