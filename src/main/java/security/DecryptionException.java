/*
 * Checked exception declared by EncryptionMethod.decryptData; adds no fields or message.
 */
package security;

public class DecryptionException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
