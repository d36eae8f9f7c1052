package security;

import debug.Debuginfo;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

import security.AES128.AES128;
import security.DESede.DESede;
import security.RSA.RSA;

/**
 * This class implements the function of encrypting XML documents.
 * <p>Constructors allow to create objects from
 * <ul>
 * <li> an XML document provided as a String or as a pre-built Document object; 
 * encryption parameters such as algorithm and key names are not set by the constructors 
 * and are to be given before encrypting.
 * </ul>
 * and a Keyring handling the encryption keys.
 * <p>
 * <p> As a result, a well-formed XML document is given, with all encryption information placed
 * into the EncryptedData element. If encryption fails, an exception is thrown. </p>
 * <pre>
 * &lt;EncryptedData xmlns="http://www.w3.org/2001/04/xmlenc#" Type="http://www.w3.org/2001/04/xmlenc#Element"&gt;
 *   &lt;EncryptionMethod Algorithm="http://www.w3.org/2001/04/xmlenc#tripledes-cbc" /&gt;
 *   &lt;ds:KeyInfo xmlns="http://www.w3.org/2000/09/xmldsig#"&gt;
 *     &lt;ds:KeyName&gt;rsascloud&lt;/ds:KeyName&gt;
 *   &lt;/ds:KeyInfo&gt;
 *  &lt;CipherData&gt;
 *    &lt;CipherValue&gt;gfgdBCAOxCNSR+f0GlkxjyYay4C/2uv6jZLJ50Cec6Y23jBSR8tnBV9fINinIA2SpAk5GdMABQM=&lt;/CipherValue&gt;
 *  &lt;/CipherData&gt;
 * &lt;/EncryptedData&gt;
 * </pre>
 * 
 */

public class XMLEncrypt {

	/** The encryption algorithm */
	private String algorithm = null;
	/** The XML document to encrypt */
	private Document docdata;
	/** The key name */
	private String keyName = null;
	/** The text of the data to encrypt */
	private String dectext = null;
	/** The in-memory keyring */
	private Keyring kr = null;

	/**
	 * The XMLEncrypt constructor creates an XMLEncrypt object from an XML document
	 * represented by a String and the encryption keyring.
	 * 
	 * @param xmldata
	 *            the XML document to encrypt
	 * @param kring
	 *            the keyring containing the encryption keys
	 */
	public XMLEncrypt(String xmldata, Keyring kring) throws JDOMException,
			IOException {

		dectext = xmldata;
		this.kr = kring;
	}

	/**
	 * The XMLEncrypt constructor creates an XMLEncrypt object from an XML document
	 * represented by a Document object and the encryption keyring.
	 * 
	 * @param docdata
	 *            the XML document to encrypt
	 * @param kring
	 *            the keyring containing the encryption keys
	 */
	public XMLEncrypt(Document docdata, Keyring kring) {

		XMLOutputter op = new XMLOutputter();
		dectext = op.outputString(docdata);
		this.docdata = docdata;
		this.kr = kring;
	}

	/**
	 * Sets the encryption key name
	 * 
	 * @param keyname
	 *            the key name
	 */
	public void setKeyName(String keyname) {
		this.keyName = keyname;
	}

	/**
	 * Sets the encryption algorithm name
	 * 
	 * @param algorithm
	 *            the algorithm name
	 */
	public void setAlgorithmName(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Returns the encrypted XML data
	 * 
	 * @exception EncryptionException
	 *                if the encryption failed
	 * @exception KeyNotFoundException
	 *                if the encryption key could not be found
	 * @return The encrypted XML document
	 */
	public Document getEncryptedData() throws KeyNotFoundException,
			EncryptionException {

		try {

			String encText;
			Document doc = new Document();

			Namespace dsNamespace = Namespace.getNamespace("ds",
					"http://www.w3.org/2000/09/xmldsig#");

			Element encdata = new Element("EncryptedData");
			encdata.setNamespace(Namespace
					.getNamespace("http://www.w3.org/2001/04/xmlenc#"));

			encdata.addNamespaceDeclaration(dsNamespace);

			encdata.setAttribute("Type",
					"http://www.w3.org/2001/04/xmlenc#Element");

			doc.setRootElement(encdata);

			Element encmethod = new Element("EncryptionMethod");
			encmethod.setNamespace(Namespace.NO_NAMESPACE);

			encmethod.setAttribute("Algorithm", algorithmResolve(algorithm));

			encdata.addContent(encmethod);

			Element keyInfo = new Element("KeyInfo");
			keyInfo.setNamespace(dsNamespace);

			encdata.addContent(keyInfo);

			Element keyName = new Element("KeyName");
			keyName.setNamespace(dsNamespace);
			keyName.setText(this.keyName);

			keyInfo.addContent(keyName);

			Element cipherData = new Element("CipherData");

			encdata.addContent(cipherData);

			Element cipherValue = new Element("CipherValue");

			cipherData.addContent(cipherValue);

			Object key = getEncryptionKey(this.keyName, algorithm);

			encText = encrypt(dectext, key, algorithm);

			cipherValue.setText(encText);

			return doc;

		} catch (KeyNotFoundException e) {
			throw e;
		} catch (Exception e) {
			new Debuginfo(3, "Error while encrypting data");
			throw new EncryptionException();
		}
	}

	/**
	 * Resolves the Algorithm URI associated with the algorithm name
	 * 
	 * @param algorithmName
	 *            the algorithm name
	 * @return the associated algorithm namespace, null if unknown
	 */
	private String algorithmResolve(String algorithmName) {

		if (algorithmName.equals("DESede"))
			return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		else if (algorithmName.equals("AES_128"))
			return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
		else if (algorithmName.equals("AES_256"))
			return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
		else if (algorithmName.equals("RSA_V1_5"))
			return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		else if (algorithmName.equals("RSA_OAEP"))
			return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
		else if (algorithmName.equals("DH"))
			return "http://www.w3.org/2001/04/xmlenc#dh";
		else if (algorithmName.equals("KW_TRIPLE_DES"))
			return "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
		else if (algorithmName.equals("KW_AES_128"))
			return "http://www.w3.org/2001/04/xmlenc#kw-aes128";
		else if (algorithmName.equals("KW_AES_256"))
			return "http://www.w3.org/2001/04/xmlenc#kw-aes256";
		else if (algorithmName.equals("SHA1"))
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		else if (algorithmName.equals("SHA256"))
			return "http://www.w3.org/2000/09/xmldsig#sha256";
		else if (algorithmName.equals("XPATH"))
			return "http://www.w3.org/TR/1999/REC-xpath-19991116";
		else if (algorithmName.equals("BASE_64"))
			return "http://www.w3.org/2000/09/xmldsig#base64";
		else if (algorithmName.equals("ENC_KEY"))
			return "http://www.w3.org/2001/04/xmlenc#EncryptedKey";
		else if (algorithmName.equals("XML_DSIG"))
			return "http://www.w3.org/2000/09/xmldsig#";
		else if (algorithmName.equals("ELEMENT"))
			return "http://www.w3.org/2001/04/xmlenc#Element";
		else if (algorithmName.equals("CONTENT"))
			return "http://www.w3.org/2001/04/xmlenc#Content";
		else if (algorithmName.equals("DOCUMENT"))
			return "http://www.isi.edu/in-notes/iana/assignments/media-types/text/xml";
		else if (algorithmName.equals("BOGUS"))
			return "http://bogus.bogus";
		else
			return null;
	}

	/**
	 * Gets the encryption key with the keyring, using key name and encryption
	 * algorithm
	 * 
	 * @param keyname
	 *            the role of the encryption key
	 * @param algo
	 *            the encryption algorithm
	 * @exception KeyNotFoundException
	 *                if the key was not found
	 * @return the encryption key
	 */
	private Object getEncryptionKey(String keyname, String algo)
			throws KeyNotFoundException {
		return kr.getEncryptionKey(keyname, algo);
	}

	/**
	 * Encrypts the plain text with given key and algorithm. Algorithms
	 * supported are Triple DES cbc mode ("DESede"), AES 128 ("AES_128"), RSA
	 * (public key encryption) ("RSA_V1_5").
	 * 
	 * @param decString
	 *            the plain text
	 * @param encKey
	 *            key used for encryption
	 * @param algo
	 *            encryption algorithm
	 * @return the encrypted data
	 * @exception EncryptionException
	 *                when the algorithm is not supported or when an error
	 *                occurs on encryption
	 */
	private String encrypt(String decString, Object encKey, String algo)
			throws EncryptionException {
		String enc = decString;

		if (algo != null && algo.equals("AES_128")) {

			AES128 aes = new AES128();

			try {
				enc = aes.encryptData(decString, encKey);
			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new EncryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new EncryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new EncryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new EncryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				throw new EncryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new EncryptionException();
			} catch (InvalidCipherTextException e) {
				new Debuginfo(4, "Invalid Cipher");
				throw new EncryptionException();
			} catch (InvalidAlgorithmParameterException e) {
				new Debuginfo(4, "Invalid Algorithm parameters");
				throw new EncryptionException();
			}
		} else if (algo != null && algo.equals("DESede")) {
			DESede desede = new DESede();
			try {
				enc = desede.encryptData(decString, encKey);

			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new EncryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new EncryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new EncryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new EncryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				throw new EncryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new EncryptionException();
			} catch (InvalidAlgorithmParameterException e) {
				new Debuginfo(4, "Invalid algorithm " + algo);
				throw new EncryptionException();
			}
		} else if (algo != null && algo.equals("RSA_V1_5")) {

			RSA rsa = new RSA();

			try {
				enc = rsa.encryptData(decString, encKey);
			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new EncryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new EncryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new EncryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new EncryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				throw new EncryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new EncryptionException();
			} catch (InvalidCipherTextException e) {
				new Debuginfo(4, "Invalid cipher text " + algo);
				throw new EncryptionException();
			} catch (EncryptionException e) {
				new Debuginfo(4, "Encryption exception " + algo);
				throw new EncryptionException();
			}
		} else {
			throw new EncryptionException();
		}
		return enc;
	}
}
