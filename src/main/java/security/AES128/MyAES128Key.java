package security.AES128;

import security.SymmetricKey;

/**
 * A 128 bit AES key. Its encoded form has the root element RoXanneAES128Key.
 */
public class MyAES128Key extends SymmetricKey {

	public MyAES128Key() {
		this(null);
	}

	public MyAES128Key(byte[] keyBytes) {
		super("RoXanneAES128Key", "AES", 16, keyBytes);
	}

}
