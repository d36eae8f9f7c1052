package security;

/**
 * Base64 text of the queries, ciphers and keys. Line breaks and other white space in the text,
 * which XML and key files may hold, are skipped on decoding.
 */
public class Base64 {

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @exception IllegalArgumentException
	 *                if the text is not Base64
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}

}
