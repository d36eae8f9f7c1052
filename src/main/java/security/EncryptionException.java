/*
 * Checked exception declared by EncryptionMethod.encryptData; adds no fields or message.
 */
package security;

public class EncryptionException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
}
