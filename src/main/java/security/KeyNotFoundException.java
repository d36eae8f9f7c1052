/*
 * Declared by Keyring's key getters; adds no fields or message.
 */
package security;

public class KeyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
