package security;

import debug.Debuginfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import security.AES128.AES128;
import security.DESede.DESede;
import security.RSA.RSA;

/**
 * This class implements the function of decrypting XML documents or elements.
 * <p>Constructors allow to create objects from
 * <ul>
 * <li> an XML document provided as a String or as a pre-built Document object; 
 * the document may also be formed with a single Element object
 * <li> an XML element, provided as an Element object
 * </ul>
 * and a Keyring object handling the decryption keys.
 * <p>
 * <p> Plain text cannot be given as an input.<p>
 * <p> The input holds an EncryptedData element, which is replaced by the decrypted
 * data in the resulting document. </p>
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
 

public class XMLDecrypt {

	/** The encryption algorithm */
	private String algorithm = null;
	/** The value of the encrypted text */
	private String cipherValue = null;
	/** The document to decrypt */
	private Document encryptedData;
	/** The type of the encrypted text */
	private String encryptionType = null;
	/** The value of the KeyName element, if present */
	private String keyName = null;
	/** The in-memory keyring */
	private Keyring kr = null;
	/** The root element of the encrypted document */
	Element encDataElement;

	/**
	 * The XMLDecrypt constructor creates an XMLDecrypt object from an XML document
	 * represented by a String and the decryption keyring.
	 * 
	 * @param xmldata
	 *            the XML document to decrypt
	 * @param kring
	 *            the keyring containing the decryption keys
	 */
	public XMLDecrypt(String xmldata, Keyring kring) throws JDOMException,
			IOException {

		this.encryptedData = createBuilder().build(new StringReader(xmldata));
		this.kr = kring;

		encDataElement = encryptedData.getRootElement();
	}

	/**
	 * The XMLDecrypt constructor creates an XMLDecrypt object from an XML document
	 * represented by a Document object and the decryption keyring.
	 * 
	 * @param docdata
	 *            the XML document to decrypt
	 * @param kring
	 *            the keyring containing the decryption keys
	 */
	public XMLDecrypt(Document docdata, Keyring kring) {

		encryptedData = docdata;
		this.kr = kring;

		encDataElement = encryptedData.getRootElement();
	}

	/**
	 * The XMLDecrypt constructor creates an XMLDecrypt object from an XML document
	 * represented by an Element object and the decryption keyring.
	 * 
	 * @param encdata
	 *            the XML element to decrypt
	 * @param kring
	 *            the keyring containing the decryption keys
	 */
	public XMLDecrypt(Element encdata, Keyring kring) {
		encryptedData = new Document();

		this.kr = kring;
		this.encDataElement = encdata;

		encryptedData.setRootElement(encdata);
	}

	/**
	 * Creates a parser that does not resolve external entities or DTDs.
	 * 
	 * @return the parser
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Decrypts the cipher text, which is Base64 encoded encrypted data, with
	 * given key and algorithm. Algorithms supported are Triple DES cbc mode
	 * ("DESede"), AES 128 ("AES_128"), RSA (public key encryption)
	 * ("RSA_V1_5").
	 * 
	 * @param encString
	 *            base64 encoded encrypted text
	 * @param decKey
	 *            key used for decryption
	 * @param algo
	 *            encryption algorithm
	 * @return the decrypted data
	 * @exception DecryptionException
	 *                when the algorithm is not supported or when an error
	 *                occurs on decryption
	 */
	private byte[] decrypt(String encString, Object decKey, String algo)
			throws DecryptionException {
		byte[] dec = null;

		if (algo != null && algo.equals("AES_128")) {

			AES128 aes = new AES128();

			try {
				dec = aes.decryptData(encString, decKey);
			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new DecryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new DecryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new DecryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new DecryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				e.printStackTrace();
				throw new DecryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new DecryptionException();
			} catch (InvalidCipherTextException e) {
				new Debuginfo(4, "Invalid Cipher");
				throw new DecryptionException();
			} catch (InvalidAlgorithmParameterException e) {
				new Debuginfo(4, "Invalid Algorithm parameters");
				throw new DecryptionException();
			}
		} else if (algo != null && algo.equals("DESede")) {
			DESede desede = new DESede();
			try {
				dec = desede.decryptData(encString, decKey);

			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new DecryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new DecryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new DecryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new DecryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				throw new DecryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new DecryptionException();
			} catch (InvalidAlgorithmParameterException e) {
				new Debuginfo(4, "Invalid algorithm " + algo);
				throw new DecryptionException();
			}
		} else if (algo != null && algo.equals("RSA_V1_5")) {

			RSA rsa = new RSA();

			try {
				dec = rsa.decryptData(encString, decKey);
			} catch (java.security.InvalidKeyException e) {
				new Debuginfo(4, "Invalid key");
				throw new DecryptionException();
			} catch (NoSuchAlgorithmException e) {
				new Debuginfo(4, "No such algorithm " + algo);
				throw new DecryptionException();
			} catch (NoSuchProviderException e) {
				new Debuginfo(4, "No such provider");
				throw new DecryptionException();
			} catch (NoSuchPaddingException e) {
				new Debuginfo(4, "No such padding " + algo);
				throw new DecryptionException();
			} catch (IllegalBlockSizeException e) {
				new Debuginfo(4, "Illegal block size");
				throw new DecryptionException();
			} catch (BadPaddingException e) {
				new Debuginfo(4, "Bad padding " + algo);
				throw new DecryptionException();
			} catch (InvalidCipherTextException e) {
				new Debuginfo(4, "Invalid cipher " + algo);
				throw new DecryptionException();
			} catch (DecryptionException e) {
				new Debuginfo(4, "Encryption exception " + algo);
				throw new DecryptionException();
			}
		} else {
			throw new DecryptionException();
		}
		return dec;
	}

	/**
	 * Returns the encryption algorithm name.
	 * 
	 * @return the name of encryption algorithm
	 */
	public String getAlgorithmName() {
		return algorithm;
	}

	/**
	 * Returns the decrypted XML data
	 * 
	 * @exception DecryptionException
	 *                if the decryption failed or no data could be decrypted
	 * @return The decrypted XML document, null if no decryption key was found
	 */
	public Document getDecryptedData() throws DecryptionException {

		try {
			encryptionType = encDataElement.getAttributeValue("Type");

			Iterator childIterator = encDataElement.getChildren().iterator();

			while (childIterator.hasNext()) {
				Element encDataChildElement = (Element) childIterator.next();
				if (encDataChildElement.getName().equals("EncryptionMethod")) {
					algorithm = namespaceResolve(encDataChildElement
							.getAttributeValue("Algorithm"));
				} else if (encDataChildElement.getName().equals("KeyInfo")) {

					Iterator keyinfochildIterator = encDataChildElement
							.getChildren().iterator();

					while (keyinfochildIterator.hasNext()) {
						Element keyInfoChild = (Element) keyinfochildIterator
								.next();
						if (keyInfoChild.getName().equals("KeyName"))
							keyName = keyInfoChild.getText();
					}

				} else if (encDataChildElement.getName().equals("CipherData")) {
					Iterator cipherDataChildIterator = encDataChildElement
							.getChildren().iterator();

					while (cipherDataChildIterator.hasNext()) {
						Element cipherDataChild = (Element) cipherDataChildIterator
								.next();

						if (cipherDataChild.getName().equals("CipherValue")) {
							cipherValue = cipherDataChild.getText();
						}
					}

				}

			}

			Object decryptionKey = getDecryptionKey(keyName, algorithm);
			if (decryptionKey == null)
				return null;
			byte[] decryptedData = null;

			try {
				decryptedData = decrypt(cipherValue, decryptionKey, algorithm);
			} catch (DecryptionException e) {
				throw new DecryptionException();
			}

			if (encryptionType != null
					&& encryptionType
							.equals("http://www.isi.edu/in-notes/iana/assignments/media-types/text/xml")) {
				return createBuilder().build(new ByteArrayInputStream(
						decryptedData));
			} else if (encryptionType != null
					&& encryptionType
							.equals("http://www.w3.org/2001/04/xmlenc#Element")) {

				int contentIndex = encryptedData.indexOf(encDataElement);

				try {

					Document decDoc = createBuilder()
							.build(new ByteArrayInputStream(decryptedData));

					Element rootEl = decDoc.getRootElement();

					rootEl.detach();

					encryptedData.setContent(contentIndex, rootEl);
				} catch (Exception e) {
					new Debuginfo(3, "Unable to replace element");
					throw new DecryptionException();
				}

			} else if (encryptionType != null
					&& encryptionType
							.equals("http://www.w3.org/2001/04/xmlenc#Content")) {
				int contentIndex = encryptedData.indexOf(encDataElement);

				try {

					Document decDoc = createBuilder()
							.build(new ByteArrayInputStream(decryptedData));

					Iterator decChildIterator = decDoc.getRootElement()
							.getChildren().iterator();

					encryptedData.removeContent(contentIndex);

					while (decChildIterator.hasNext()) {
						encryptedData
								.addContent(contentIndex,
										(Element) ((Element) decChildIterator.next()).clone());
					}

				} catch (Exception e) {
					new Debuginfo(3, "Unable to replace content");
					throw new DecryptionException();
				}

			} else {// Missing or unknown type
				new Debuginfo(3, "Unknown encryption type");
				throw new DecryptionException();
			}
		} catch (Exception e) {
			new Debuginfo(3, "Error on data decryption");
			throw new DecryptionException();
		}
		return encryptedData;

	}

	/**
	 * Gets the decryption key with the keyring, using key name and encryption
	 * algorithm
	 * 
	 * @param keyname
	 *            the role of the decryption key
	 * @param algo
	 *            the encryption algorithm
	 * @exception KeyNotFoundException
	 *                if the key was not found
	 * @return the decryption key
	 */
	private Object getDecryptionKey(String keyname, String algo)
			throws KeyNotFoundException {
		return kr.getDecryptionKey(keyname, algo);
	}

	/**
	 * Returns the type of the encrypted data
	 * 
	 * @return the type of the encrypted data, null if no value was found
	 */
	public String getEncryptionType() {
		return encryptionType;
	}

	/**
	 * Returns the key name
	 * 
	 * @return the key name if a value was set, null else
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * Resolves the algorithm name associated with the Algorithm URI
	 * 
	 * @param algorithmNS
	 *            the algorithm namespace
	 * @return the associated algorithm name, null if unknown
	 */
	private String namespaceResolve(String algorithmNS) {

		if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"))
			return "DESede";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
			return "AES_128";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc"))
			return "AES_256";
		else if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
			return "RSA_V1_5";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
			return "RSA_OAEP";
		else if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#dh"))
			return "DH";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
			return "KW_TRIPLE_DES";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
			return "KW_AES_128";
		else if (algorithmNS
				.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
			return "KW_AES_256";
		else if (algorithmNS.equals("http://www.w3.org/2000/09/xmldsig#sha1"))
			return "SHA1";
		else if (algorithmNS.equals("http://www.w3.org/2000/09/xmldsig#sha256"))
			return "SHA256";
		else if (algorithmNS.equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))
			return "XPATH";
		else if (algorithmNS.equals("http://www.w3.org/2000/09/xmldsig#base64"))
			return "BASE_64";
		else if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#EncryptedKey"))
			return "ENC_KEY";
		else if (algorithmNS.equals("http://www.w3.org/2000/09/xmldsig#"))
			return "XML_DSIG";
		else if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#Element"))
			return "ELEMENT";
		else if (algorithmNS.equals("http://www.w3.org/2001/04/xmlenc#Content"))
			return "CONTENT";
		else if (algorithmNS
				.equals("http://www.isi.edu/in-notes/iana/assignments/media-types/text/xml"))
			return "DOCUMENT";
		else if (algorithmNS.equals("http://bogus.bogus"))
			return "BOGUS";
		
		return null;
	}

}
