package security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encryption and decryption in CBC mode, and key generation from a password, shared by AES128 and
 * DESede. The cipher text is the Base64 of the random initialization vector followed by the
 * encrypted data. Each method declares its own encryptData and decryptData, with the exceptions
 * its callers catch.
 */
public abstract class SymmetricMethod implements EncryptionMethod {

	private final String transformation;
	private final int keyLength;
	private byte[] keyBytes;

	protected SymmetricMethod(String transformation, int keyLength) {
		this.transformation = transformation;
		this.keyLength = keyLength;
	}

	/**
	 * @return the encoded form of a key of this method made of keyBytes
	 */
	protected abstract String encodeKey(byte[] keyBytes);

	protected String encrypt(String data, Object key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(transformation);
		byte[] iv = new byte[cipher.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) ((RXKey) key).getKey(), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, result, iv.length, enc.length);
		return Base64.encodeBytes(result);
	}

	protected byte[] decrypt(String data, Object key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(transformation);
		int ivLength = cipher.getBlockSize();
		byte[] enc = Base64.decode(data);
		cipher.init(Cipher.DECRYPT_MODE, (SecretKey) ((RXKey) key).getKey(), new IvParameterSpec(enc, 0, ivLength));
		return cipher.doFinal(enc, ivLength, enc.length - ivLength);
	}

	/**
	 * @return 1, a symmetric method (RSA answers 0)
	 */
	public int getAlgorithmType() {
		return 1;
	}

	public String getAlgorithmName() {
		return transformation;
	}

	public void generateKeyPair(Hashtable params) throws KeyGenerationException {
	}

	/**
	 * Makes the key from the entry "password": the first bytes of its SHA-256 digest, as many as
	 * the key takes, so the same password always gives the same key.
	 */
	public void generateKey(Hashtable params) throws KeyGenerationException {
		String password = (String) params.get("password");
		if (password == null)
			throw new KeyGenerationException();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			keyBytes = Arrays.copyOf(digest, keyLength);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyGenerationException();
		}
	}

	public String getPrivateKey() {
		return null;
	}

	public String getPublicKey() {
		return null;
	}

	public String getKey() {
		return encodeKey(keyBytes);
	}

}
