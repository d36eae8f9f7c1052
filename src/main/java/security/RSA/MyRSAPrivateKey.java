package security.RSA;

import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.jdom.Element;

import security.InvalidKeyException;
import security.KeyDocument;
import security.RXKey;

/**
 * An RSA private key with its CRT values. Its encoded form holds the decimal values in the
 * elements Modulus, PublicExponent, PrivateExponent, P, Q, DP, DQ and QInv of the root element
 * RoXanneRSAPrivateKey.
 */
public class MyRSAPrivateKey implements RXKey {

	private static final String[] NAMES = { "Modulus", "PublicExponent", "PrivateExponent", "P", "Q", "DP", "DQ", "QInv" };

	/** The values, in the order of NAMES */
	private BigInteger[] values;
	private RSAPrivateCrtKeySpec key;

	public MyRSAPrivateKey() {
	}

	public MyRSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
			BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		values = new BigInteger[] { modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv };
		update();
	}

	/**
	 * Builds the key object answered by getKey from the values.
	 */
	public void update() {
		key = new RSAPrivateCrtKeySpec(values[0], values[1], values[2], values[3], values[4], values[5],
				values[6], values[7]);
	}

	/**
	 * @return the java.security.spec.RSAPrivateCrtKeySpec
	 */
	public Object getKey() {
		return key;
	}

	public String encode() {
		Element root = new Element("RoXanneRSAPrivateKey");
		for (int i = 0; i < NAMES.length; i++)
			root.addContent(KeyDocument.number(NAMES[i], values[i]));
		return KeyDocument.encode(root);
	}

	public void decode(String encodedKey) throws InvalidKeyException {
		Element root = KeyDocument.decode(encodedKey, "RoXanneRSAPrivateKey");
		BigInteger[] read = new BigInteger[NAMES.length];
		for (int i = 0; i < NAMES.length; i++)
			read[i] = KeyDocument.getNumber(root, NAMES[i]);
		values = read;
		update();
	}

}
