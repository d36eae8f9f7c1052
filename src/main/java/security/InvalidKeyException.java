/*
 * Declared by RXKey.decode; distinct from java.security.InvalidKeyException despite the shared
 * name.
 */
package security;

public class InvalidKeyException extends Exception {

	private static final long serialVersionUID = 5578803174882573701L;
	
}
