/*
 * Key holder: decode loads a key from a string, and getKey exposes the underlying key object.
 */
package security;

public interface RXKey {
	
	public void update();
	
	public Object getKey();
	
	public String encode();
	
	public void decode(String encodedKey) throws InvalidKeyException;
	
}
