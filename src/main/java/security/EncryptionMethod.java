/*
 * Contract for a cipher implementation. encryptData turns a string into a string, while
 * decryptData returns raw bytes. Key material is created by generateKey or generateKeyPair and
 * then read out as strings through the key getters. The declared exceptions span JCE, Bouncy
 * Castle and this package's own failures.
 */
package security;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;

public interface EncryptionMethod { 
	
	public String encryptData(String data, Object key) throws IllegalBlockSizeException, 
	    BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, 
	    java.security.InvalidKeyException, EncryptionException, InvalidCipherTextException,
	    InvalidAlgorithmParameterException;
	
	public byte[] decryptData(String data,Object key) throws NoSuchAlgorithmException, NoSuchProviderException,
	    NoSuchPaddingException, java.security.InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
	    DecryptionException, InvalidCipherTextException, InvalidAlgorithmParameterException;
	
	public int getAlgorithmType();
	
	public String getAlgorithmName();	
	
	/**
	 * Fills the values later returned by getPublicKey and getPrivateKey; params carries settings
	 * the implementation reads.
	 */
	public void generateKeyPair(Hashtable params) throws KeyGenerationException;
	
	public void generateKey(Hashtable params) throws KeyGenerationException;
	
	public String getPrivateKey();
	
	public String getPublicKey();
	
	public String getKey();
	
}
