package security.RSA;

import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

import org.jdom.Element;

import security.InvalidKeyException;
import security.KeyDocument;
import security.RXKey;

/**
 * An RSA public key. Its encoded form holds the decimal values in the elements Modulus and
 * Exponent of the root element RoXanneRSAPublicKey.
 */
public class MyRSAPublicKey implements RXKey {

	private BigInteger modulus;
	private BigInteger exponent;
	private RSAPublicKeySpec key;

	public MyRSAPublicKey() {
	}

	public MyRSAPublicKey(BigInteger modulus, BigInteger exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
		update();
	}

	/**
	 * Builds the key object answered by getKey from the values.
	 */
	public void update() {
		key = new RSAPublicKeySpec(modulus, exponent);
	}

	/**
	 * @return the java.security.spec.RSAPublicKeySpec
	 */
	public Object getKey() {
		return key;
	}

	public String encode() {
		Element root = new Element("RoXanneRSAPublicKey");
		root.addContent(KeyDocument.number("Modulus", modulus));
		root.addContent(KeyDocument.number("Exponent", exponent));
		return KeyDocument.encode(root);
	}

	public void decode(String encodedKey) throws InvalidKeyException {
		Element root = KeyDocument.decode(encodedKey, "RoXanneRSAPublicKey");
		modulus = KeyDocument.getNumber(root, "Modulus");
		exponent = KeyDocument.getNumber(root, "Exponent");
		update();
	}

}
