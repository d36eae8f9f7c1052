/*
 * Round-trips one element through XMLEncrypt and XMLDecrypt with keys from AES128, DESede and RSA,
 * held in a Keyring under the id k1. Each key is base64 of an XML document whose root name tells
 * its kind. The tests check that name, that password-derived keys repeat, and that another
 * password fails with DecryptionException. Bad algorithm names must make getEncryptedData throw
 * EncryptionException. An EncryptedData marked as Content type must decrypt to the element it
 * wraps.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import security.AES128.AES128;
import security.DESede.DESede;
import security.RSA.RSA;

/**
 * Keys made as the genkey request makes them, added to a Keyring as the addkey request adds them,
 * and nodes encrypted and decrypted with them as the environments do.
 */
public class XMLCryptTest {

	/**
	 * Holds a non-ASCII character and an escaped ampersand, so the round trip checks encoding and
	 * entity handling; assertPlainNode expects the text unescaped.
	 */
	private static final String NODE = "<item a=\"1\">caf\u00e9 &amp; tea</item>";

	private static Hashtable<String, String> password(String password) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("password", password);
		return params;
	}

	/** The root element name of an encoded key, read as the Add key wizard autodetects it. */
	private static String rootName(String key) throws Exception {
		// Decodes the base64 first, then parses the bytes as XML to read the root name.
		return new SAXBuilder().build(new ByteArrayInputStream(Base64.decode(key))).getRootElement().getName();
	}

	private static Keyring keyring(String method, String enckey, String deckey) throws Exception {
		Keyring kr = new Keyring();
		// Symmetric methods get the same text for both halves; RSA gets the public key to encrypt
		// and the private key to decrypt.
		kr.addEncryptionKey("k1", method, enckey);
		kr.addDecryptionKey("k1", method, deckey);
		return kr;
	}

	private static Element encrypt(Keyring kr, String method) throws Exception {
		XMLEncrypt xe = new XMLEncrypt(NODE, kr);
		xe.setAlgorithmName(method);
		xe.setKeyName("k1");
		Element enc = xe.getEncryptedData().detachRootElement();
		assertEquals("EncryptedData", enc.getName());
		return enc;
	}

	private static void assertPlainNode(Element dec) {
		assertEquals("item", dec.getName());
		assertEquals("1", dec.getAttributeValue("a"));
		assertEquals("caf\u00e9 & tea", dec.getText());
	}

	private static void roundTrip(Keyring kr, String method) throws Exception {
		Element enc = encrypt(kr, method);
		// The plaintext word must not appear anywhere in the serialized encrypted element.
		assertFalse(new org.jdom.output.XMLOutputter().outputString(enc).contains("tea"));
		assertPlainNode(new XMLDecrypt(enc, kr).getDecryptedData().getRootElement());
	}

	@Test
	public void aes128KeyFromPasswordEncryptsAndDecryptsNode() throws Exception {
		AES128 aes = new AES128();
		aes.generateKey(password("secret"));
		String key = aes.getKey();
		assertEquals("RoXanneAES128Key", rootName(key));
		roundTrip(keyring("AES_128", key, key), "AES_128");
	}

	@Test
	public void desedeKeyFromPasswordEncryptsAndDecryptsNode() throws Exception {
		DESede des = new DESede();
		des.generateKey(password("secret"));
		String key = des.getKey();
		assertEquals("RoXanneDESedeKey", rootName(key));
		roundTrip(keyring("DESede", key, key), "DESede");
	}

	@Test
	public void rsaKeyPairEncryptsAndDecryptsNode() throws Exception {
		RSA rsa = new RSA();
		rsa.generateKeyPair(new Hashtable<String, String>());
		assertEquals("RoXanneRSAPublicKey", rootName(rsa.getPublicKey()));
		assertEquals("RoXanneRSAPrivateKey", rootName(rsa.getPrivateKey()));
		Element key = new SAXBuilder().build(new ByteArrayInputStream(Base64.decode(rsa.getPublicKey()))).getRootElement();
		// BigInteger(String) parses decimal digits, so the modulus is stored as decimal text and
		// must reach at least 2048 bits.
		assertTrue(new BigInteger(key.getChildText("Modulus")).bitLength() >= 2048);
		roundTrip(keyring("RSA_V1_5", rsa.getPublicKey(), rsa.getPrivateKey()), "RSA_V1_5");
	}

	@Test
	public void samePasswordMakesSameKeyAndOtherPasswordCannotDecrypt() throws Exception {
		AES128 aes = new AES128();
		aes.generateKey(password("secret"));
		Element enc = encrypt(keyring("AES_128", aes.getKey(), aes.getKey()), "AES_128");

		AES128 again = new AES128();
		again.generateKey(password("secret"));
		Keyring same = keyring("AES_128", again.getKey(), again.getKey());
		// A clone is decrypted so that enc is still intact for the attempt with the other
		// password's key.
		assertPlainNode(new XMLDecrypt((Element) enc.clone(), same).getDecryptedData().getRootElement());

		// Calling generateKey again on the same object with another password replaces its key.
		again.generateKey(password("other"));
		try {
			new XMLDecrypt(enc, keyring("AES_128", again.getKey(), again.getKey())).getDecryptedData();
			fail("decrypted with the key of another password");
		} catch (DecryptionException e) {
		}
	}

	@Test
	public void encryptionFailuresThrowInsteadOfPlainDocument() throws Exception {
		AES128 aes = new AES128();
		aes.generateKey(password("secret"));
		Keyring kr = keyring("AES_128", aes.getKey(), aes.getKey());
		// DESede has no key under k1 in this keyring, ROT13 names no supported method and null
		// names none at all; each must throw rather than yield an unencrypted document.
		for (String method : new String[] { "DESede", "ROT13", null }) {
			XMLEncrypt xe = new XMLEncrypt(NODE, kr);
			xe.setAlgorithmName(method);
			xe.setKeyName("k1");
			try {
				xe.getEncryptedData();
				fail("no exception for " + method);
			} catch (EncryptionException e) {
			}
		}
	}

	@Test
	public void contentTypeDecryptsToTheWrappedElement() throws Exception {
		AES128 aes = new AES128();
		aes.generateKey(password("secret"));
		Keyring kr = keyring("AES_128", aes.getKey(), aes.getKey());
		// The node is wrapped in content so that, once Type is set to the Content URI, decryption
		// answers the wrapped item instead of the wrapper.
		XMLEncrypt xe = new XMLEncrypt("<content>" + NODE + "</content>", kr);
		xe.setAlgorithmName("AES_128");
		xe.setKeyName("k1");
		Element enc = xe.getEncryptedData().detachRootElement();
		enc.setAttribute("Type", "http://www.w3.org/2001/04/xmlenc#Content");
		assertPlainNode(new XMLDecrypt(enc, kr).getDecryptedData().getRootElement());
	}

	@Test(expected = KeyGenerationException.class)
	public void keyGenerationWithoutPasswordFails() throws Exception {
		// An empty parameter table has no password, so DESede key generation must throw.
		new DESede().generateKey(new Hashtable<String, String>());
	}

}
