package security;

import javax.crypto.spec.SecretKeySpec;

import org.jdom.Element;

/**
 * A secret key of a fixed length, shared by MyAES128Key and MyDESedeKey. Its encoded form holds
 * the key bytes, in Base64, as the text of the root element that names the kind of key.
 */
public abstract class SymmetricKey implements RXKey {

	private final String rootName;
	private final String algorithm;
	private final int length;
	private byte[] keyBytes;
	private SecretKeySpec key;

	protected SymmetricKey(String rootName, String algorithm, int length, byte[] keyBytes) {
		this.rootName = rootName;
		this.algorithm = algorithm;
		this.length = length;
		this.keyBytes = keyBytes;
		if (keyBytes != null)
			update();
	}

	/**
	 * Builds the key object answered by getKey from the key bytes.
	 */
	public void update() {
		key = new SecretKeySpec(keyBytes, algorithm);
	}

	/**
	 * @return the javax.crypto.SecretKey
	 */
	public Object getKey() {
		return key;
	}

	public String encode() {
		Element root = new Element(rootName);
		root.setText(Base64.encodeBytes(keyBytes));
		return KeyDocument.encode(root);
	}

	public void decode(String encodedKey) throws InvalidKeyException {
		Element root = KeyDocument.decode(encodedKey, rootName);
		try {
			keyBytes = Base64.decode(root.getText());
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException();
		}
		if (keyBytes.length != length)
			throw new InvalidKeyException();
		update();
	}

}
