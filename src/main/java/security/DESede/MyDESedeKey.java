package security.DESede;

import javax.crypto.spec.SecretKeySpec;

import org.jdom.Element;

import security.Base64;
import security.InvalidKeyException;
import security.KeyDocument;
import security.RXKey;

/**
 * A Triple DES key of 24 bytes. Its encoded form holds the key bytes, in Base64, as the text of
 * the root element RoXanneDESedeKey.
 */
public class MyDESedeKey implements RXKey {

	private byte[] keyBytes;
	private SecretKeySpec key;

	public MyDESedeKey() {
	}

	public MyDESedeKey(byte[] keyBytes) {
		this.keyBytes = keyBytes;
		update();
	}

	/**
	 * Builds the key object answered by getKey from the key bytes.
	 */
	public void update() {
		key = new SecretKeySpec(keyBytes, "DESede");
	}

	/**
	 * @return the javax.crypto.SecretKey
	 */
	public Object getKey() {
		return key;
	}

	public String encode() {
		Element root = new Element("RoXanneDESedeKey");
		root.setText(Base64.encodeBytes(keyBytes));
		return KeyDocument.encode(root);
	}

	public void decode(String hexString) throws InvalidKeyException {
		Element root = KeyDocument.decode(hexString, "RoXanneDESedeKey");
		try {
			keyBytes = Base64.decode(root.getText());
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException();
		}
		if (keyBytes.length != 24)
			throw new InvalidKeyException();
		update();
	}

}
