/*
 * Checked exception declared by EncryptionMethod's generateKey and generateKeyPair; adds no
 * fields.
 */
package security;

public class KeyGenerationException extends Exception {

	private static final long serialVersionUID = -8460926451152397129L;
	
}
