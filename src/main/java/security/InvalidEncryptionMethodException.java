/*
 * Thrown by Keyring when a method name is null or not one it recognises.
 */
package security;

public class InvalidEncryptionMethodException extends Exception {
	
	private static final long serialVersionUID = 5786603102385457507L;
	
}
