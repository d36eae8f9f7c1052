package security.DESede;

import security.SymmetricKey;

/**
 * A Triple DES key of 24 bytes. Its encoded form has the root element RoXanneDESedeKey.
 */
public class MyDESedeKey extends SymmetricKey {

	public MyDESedeKey() {
		this(null);
	}

	public MyDESedeKey(byte[] keyBytes) {
		super("RoXanneDESedeKey", "DESede", 24, keyBytes);
	}

}
