/*
 * Performs AES with 16-byte keys in CBC mode and PKCS5 padding by passing each call to the
 * inherited SymmetricMethod routines. Raw key bytes become text through MyAES128Key, so the key
 * length here and that key class must stay in step.
 */
package security.AES128;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;

import security.SymmetricMethod;

/**
 * AES 128 encryption/decryption in CBC mode and key generation from a password.
 */
public class AES128 extends SymmetricMethod {

	public AES128() {
		// The 16 equals the key length that MyAES128Key passes, 128 bits.
		super("AES/CBC/PKCS5Padding", 16);
	}

	public String encryptData(String data, Object key) throws IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidCipherTextException, InvalidAlgorithmParameterException {
		return encrypt(data, key);
	}

	public byte[] decryptData(String data, Object key) throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidCipherTextException, InvalidAlgorithmParameterException {
		return decrypt(data, key);
	}

	/**
	 * Wraps the bytes in MyAES128Key and returns its encoded text.
	 */
	protected String encodeKey(byte[] keyBytes) {
		return new MyAES128Key(keyBytes).encode();
	}

}
