package security.AES128;

import javax.crypto.spec.SecretKeySpec;

import org.jdom.Element;

import security.Base64;
import security.InvalidKeyException;
import security.KeyDocument;
import security.RXKey;

/**
 * A 128 bit AES key. Its encoded form holds the key bytes, in Base64, as the text of the root
 * element RoXanneAES128Key.
 */
public class MyAES128Key implements RXKey {

	private byte[] keyBytes;
	private SecretKeySpec key;

	public MyAES128Key() {
	}

	public MyAES128Key(byte[] keyBytes) {
		this.keyBytes = keyBytes;
		update();
	}

	/**
	 * Builds the key object answered by getKey from the key bytes.
	 */
	public void update() {
		key = new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * @return the javax.crypto.SecretKey
	 */
	public Object getKey() {
		return key;
	}

	public String encode() {
		Element root = new Element("RoXanneAES128Key");
		root.setText(Base64.encodeBytes(keyBytes));
		return KeyDocument.encode(root);
	}

	public void decode(String hexString) throws InvalidKeyException {
		Element root = KeyDocument.decode(hexString, "RoXanneAES128Key");
		try {
			keyBytes = Base64.decode(root.getText());
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException();
		}
		if (keyBytes.length != 16)
			throw new InvalidKeyException();
		update();
	}

}
