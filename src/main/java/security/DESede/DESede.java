/*
 * Performs Triple DES with 24-byte keys in CBC mode and PKCS5 padding by passing each call to the
 * inherited SymmetricMethod routines. Raw key bytes become text through MyDESedeKey.
 */
package security.DESede;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import security.SymmetricMethod;

/**
 * Triple DES encryption/decryption in CBC mode and key generation from a password.
 */
public class DESede extends SymmetricMethod {

	public DESede() {
		// The 24 equals the key length that MyDESedeKey passes, three 8-byte DES keys.
		super("DESede/CBC/PKCS5Padding", 24);
	}

	public String encryptData(String data, Object key) throws IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		return encrypt(data, key);
	}

	public byte[] decryptData(String data, Object key) throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		return decrypt(data, key);
	}

	/**
	 * Wraps the bytes in MyDESedeKey and returns its encoded text, whose root element is
	 * RoXanneDESedeKey.
	 */
	protected String encodeKey(byte[] keyBytes) {
		return new MyDESedeKey(keyBytes).encode();
	}

}
