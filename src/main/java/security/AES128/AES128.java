package security.AES128;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.InvalidCipherTextException;

import security.Base64;
import security.EncryptionMethod;
import security.KeyGenerationException;

/**
 * AES 128 encryption/decryption in CBC mode and key generation from a password. The cipher text
 * is the Base64 of the random initialization vector followed by the encrypted data.
 */
public class AES128 implements EncryptionMethod {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private byte[] keyBytes;

	public String encryptData(String data, Object key) throws IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
			InvalidCipherTextException, InvalidAlgorithmParameterException {
		Cipher aes = Cipher.getInstance(TRANSFORMATION);
		byte[] iv = new byte[aes.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		aes.init(Cipher.ENCRYPT_MODE, (SecretKey) ((MyAES128Key) key).getKey(), new IvParameterSpec(iv));
		byte[] enc = aes.doFinal(data.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, result, iv.length, enc.length);
		return Base64.encodeBytes(result);
	}

	public byte[] decryptData(String data, Object key) throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidCipherTextException, InvalidAlgorithmParameterException {
		Cipher aes = Cipher.getInstance(TRANSFORMATION);
		int ivLength = aes.getBlockSize();
		byte[] enc = Base64.decode(data);
		aes.init(Cipher.DECRYPT_MODE, (SecretKey) ((MyAES128Key) key).getKey(), new IvParameterSpec(enc, 0, ivLength));
		return aes.doFinal(enc, ivLength, enc.length - ivLength);
	}

	/**
	 * @return 1, a symmetric method (RSA answers 0)
	 */
	public int getAlgorithmType() {
		return 1;
	}

	public String getAlgorithmName() {
		return TRANSFORMATION;
	}

	public void generateKeyPair(Hashtable params) throws KeyGenerationException {
	}

	/**
	 * Makes the key from the entry "password": the first 16 bytes of its SHA-256 digest, so the
	 * same password always gives the same key.
	 */
	public void generateKey(Hashtable params) throws KeyGenerationException {
		String password = (String) params.get("password");
		if (password == null)
			throw new KeyGenerationException();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			keyBytes = Arrays.copyOf(digest, 16);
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
		return new MyAES128Key(keyBytes).encode();
	}

}
