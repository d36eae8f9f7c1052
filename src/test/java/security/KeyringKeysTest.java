/*
 * Tests what Keyring accepts. Base64 key text wrapped across lines with surrounding whitespace
 * must decode to the same key. Keys for the wrong algorithm, the wrong half of an RSA pair, or
 * damaged encodings must throw InvalidKeyException and leave nothing stored under the id.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;

import security.AES128.AES128;
import security.RSA.RSA;

/**
 * Encoded keys as key files hold them, added to a Keyring as the addkey request adds them.
 */
public class KeyringKeysTest {

	private static String base64(String xml) {
		return Base64.encodeBytes(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String aesKey() throws Exception {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("password", "secret");
		AES128 aes = new AES128();
		aes.generateKey(params);
		return aes.getKey();
	}

	@Test
	public void keyTextBrokenIntoLinesDecodesToSameKey() throws Exception {
		String key = aesKey();
		// Inserts CRLF after every 16 characters and adds leading and trailing whitespace, as key
		// text pasted from a file may carry.
		String lines = "\n  " + key.replaceAll("(.{16})", "$1\r\n") + "\n";
		Keyring kr = new Keyring();
		kr.addDecryptionKey("k1", "AES_128", lines);
		assertEquals(key, ((RXKey) kr.getDecryptionKey("k1", "AES_128")).encode());
	}

	@Test
	public void wrongKindOrDamagedKeyIsRefused() throws Exception {
		RSA rsa = new RSA();
		rsa.generateKeyPair(new Hashtable<String, String>());
		// Each row pairs a method with key text it must refuse: an AES key offered as DESede, a
		// public key offered for RSA decryption, text that is not base64, and several damaged key
		// documents.
		String[][] refused = {
			{ "DESede", aesKey() },
			{ "RSA_V1_5", rsa.getPublicKey() },
			{ "AES_128", "not a key!" },
			{ "AES_128", base64("<RoXanneAES128Key>AAECAwQFBgcICQoLDA0ODw") },
			{ "AES_128", base64("<RoXanneAES128Key>AAECAwQFBgc=</RoXanneAES128Key>") },
			{ "AES_128", base64("<RoXanneAES128Key>not base64!</RoXanneAES128Key>") },
			{ "RSA_V1_5", base64("<RoXanneRSAPrivateKey><Modulus>77</Modulus></RoXanneRSAPrivateKey>") },
		};
		Keyring kr = new Keyring();
		for (String[] k : refused) {
			try {
				kr.addDecryptionKey("k1", k[0], k[1]);
				fail("accepted " + k[0] + " key " + k[1]);
			} catch (InvalidKeyException e) {
			}
		}
		try {
			// Encryption needs the public half, so a private key is refused.
			kr.addEncryptionKey("k1", "RSA_V1_5", rsa.getPrivateKey());
			fail("accepted a private key for encryption");
		} catch (InvalidKeyException e) {
		}
		// No refused key may remain under k1 for any method.
		assertFalse(kr.hasKey("k1", "AES_128") || kr.hasKey("k1", "DESede") || kr.hasKey("k1", "RSA_V1_5"));
	}

}
