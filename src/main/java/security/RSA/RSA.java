/*
 * Encrypts text and decrypts Base64 text with RSA under PKCS#1 v1.5 padding, and generates and
 * exports a 2048-bit key pair. Encryption cuts the UTF-8 bytes into 100-byte chunks and encrypts
 * each one as its own block. Decryption reads the result back one modulus-sized block at a time.
 * Keys come in as MyRSAPublicKey or MyRSAPrivateKey objects whose getKey yields a JCA key spec.
 * generateKeyPair stores Bouncy Castle parameters, which the two key getters turn into encoded
 * strings.
 */
package security.RSA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import security.Base64;
import security.DecryptionException;
import security.EncryptionException;
import security.EncryptionMethod;
import security.KeyGenerationException;

/**
 * RSA Encryption/Decryption methods, key generation and key storage. 
 */
public class RSA implements EncryptionMethod {
	/**
	 * Set only by generateKeyPair and null until then, so getPrivateKey and getPublicKey throw
	 * NullPointerException if called before it.
	 */
	private RSAPrivateCrtKeyParameters RSAprivKey;
	private RSAKeyParameters RSApubKey;
		
	
	public String encryptData(String data, Object key) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, EncryptionException, InvalidCipherTextException{
		// Adding the provider on every call does no harm after the first, since
		// Security.addProvider leaves an installed provider in place; KeyFactory and Cipher are
		// still requested without a provider name.
		Security.addProvider(new BouncyCastleProvider());
		KeyFactory kf = KeyFactory.getInstance("RSA");		
		PublicKey publicKey = null;
		try {
			// The key must be a MyRSAPublicKey whose spec is an RSAPublicKeySpec; any other object
			// fails the cast with ClassCastException, which is not turned into an
			// EncryptionException.
			publicKey = kf.generatePublic((RSAPublicKeySpec)((MyRSAPublicKey) key).getKey());
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException();
		}
	    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
	    // PKCS#1 v1.5 padding takes 11 bytes, so a 100-byte chunk needs a modulus of at least 111
	    // bytes. Example: 250 bytes of UTF-8 become chunks of 100, 100 and 50, which with a
	    // 2048-bit key give three 256-byte blocks, 768 bytes before Base64.
	    byte[] block = new byte[100];
		int readbytes;
		byte[] pdata = data.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream outputWriter = new ByteArrayOutputStream();
		ByteArrayInputStream inputReader = new ByteArrayInputStream(pdata);
		try{
			while ((readbytes = inputReader.read(block)) != -1) {
				outputWriter.write(rsa.doFinal(copyBytes(block, readbytes)));
			}
			byte[] result = outputWriter.toByteArray();
			outputWriter.flush();
			if (outputWriter != null) {
				outputWriter.close();
			}
			if (inputReader != null) {
				inputReader.close();
			}	
			return Base64.encodeBytes(result);
		}
		catch(Exception e){
			// Any failure in the chunk loop, such as a key too small for a chunk, surfaces as an
			// EncryptionException with no cause attached.
			throw new EncryptionException();
		}		
	}

	/**
	 * Returns arr itself, not a copy, when length equals its size, so the result must be used
	 * before the buffer is read into again. Otherwise it returns a new array of the first length
	 * bytes: a final read of 50 into a 100-byte buffer gives a 50-byte array.
	 */
	public static byte[] copyBytes(byte[] arr, int length) {
		byte[] newArr = null;
		if (arr.length != length) {
			newArr = new byte[length];

			for (int i = 0; i < length; i++) {
				newArr[i] = arr[i];
			}			
			return newArr;
		} else{
			newArr = arr;
		}							
		return newArr;
	}
	
	public byte[] decryptData(String data, Object key) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, DecryptionException, InvalidCipherTextException{
		Security.addProvider(new BouncyCastleProvider());
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = null;
		try {
			privateKey = kf.generatePrivate((RSAPrivateCrtKeySpec)((MyRSAPrivateKey)key).getKey());
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException();
		}
	    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    rsa.init(Cipher.DECRYPT_MODE, privateKey);
	    // one block of cipher text per modulus length, so keys of any size decrypt
	    byte[] block = new byte[(((RSAKey)privateKey).getModulus().bitLength() + 7) / 8];
		ByteArrayOutputStream outputWriter = new ByteArrayOutputStream();		
		int readbytes;
		byte[] pdata = Base64.decode(data);
		ByteArrayInputStream inputReader = new ByteArrayInputStream(pdata);
		try{
			while ((readbytes = inputReader.read(block)) != -1) {
				// Decrypted chunks are concatenated in order, giving back the UTF-8 bytes that
				// encryptData split, still undecoded.
				outputWriter.write(rsa.doFinal(copyBytes(block, readbytes)));
			}
			byte[] result = outputWriter.toByteArray();
			outputWriter.flush();
			if (outputWriter != null) {
				outputWriter.close();
			}
			if (inputReader != null) {
				inputReader.close();
			}
			return result;
		}
		catch(Exception e){
			throw new DecryptionException();
		}
	}
	
	public int getAlgorithmType() {
		return 0;
	}
	
	public String getAlgorithmName(){
		return "RSA/ECB/PKCS1Padding";
	}
	
	public void generateKeyPair(Hashtable parameter) throws KeyGenerationException {
		SecureRandom sr = new SecureRandom();
        // The public exponent is a random 64-bit probable prime (certainty 100), not a fixed
        // value; the generator then builds a 2048-bit modulus whose primes are tested with
        // certainty 80.
        BigInteger pubExp = new BigInteger(64, 100, new SecureRandom());
        RSAKeyGenerationParameters RSAKeyGenPara = new RSAKeyGenerationParameters(pubExp, sr, 2048, 80);
        RSAKeyPairGenerator RSAKeyPairGen = new RSAKeyPairGenerator();
        RSAKeyPairGen.init(RSAKeyGenPara);
        AsymmetricCipherKeyPair keyPair = RSAKeyPairGen.generateKeyPair();
        RSAprivKey = (RSAPrivateCrtKeyParameters)keyPair.getPrivate();
        RSApubKey = (RSAKeyParameters)keyPair.getPublic();
	}

	public void generateKey(Hashtable parameters) throws KeyGenerationException {
	}

	public String getPrivateKey() {
		// Passes all eight CRT values, matching the RSAPrivateCrtKeySpec that decryptData expects
		// from a MyRSAPrivateKey.
		return new MyRSAPrivateKey(RSAprivKey.getModulus(), RSAprivKey.getPublicExponent(), RSAprivKey.getExponent(), RSAprivKey.getP(), RSAprivKey.getQ(), RSAprivKey.getDP(), RSAprivKey.getDQ(), RSAprivKey.getQInv()).encode();
	}

	public String getPublicKey() {
		return new MyRSAPublicKey(RSApubKey.getModulus(), RSApubKey.getExponent()).encode();
	}

	public String getKey() {
		return null;
	}
}
