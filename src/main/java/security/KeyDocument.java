package security;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The encoded form of the RXKey classes: Base64 of an XML document whose root element names the
 * kind of key and holds its values.
 */
public class KeyDocument {

	public static String encode(Element root) {
		String xml = new XMLOutputter().outputString(new Document(root));
		return Base64.encodeBytes(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the root element of an encoded key.
	 * 
	 * @exception InvalidKeyException
	 *                if the text is not an encoded key with root element rootName
	 */
	public static Element decode(String text, String rootName) throws InvalidKeyException {
		Element root = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			root = builder.build(new ByteArrayInputStream(Base64.decode(text))).getRootElement();
		} catch (Exception e) {
			throw new InvalidKeyException();
		}
		if (!root.getName().equals(rootName))
			throw new InvalidKeyException();
		return root;
	}

	/**
	 * Returns the number held by the child element name of an encoded key.
	 * 
	 * @exception InvalidKeyException
	 *                if the child is missing or holds no decimal number
	 */
	public static BigInteger getNumber(Element root, String name) throws InvalidKeyException {
		String value = root.getChildText(name);
		if (value == null)
			throw new InvalidKeyException();
		try {
			return new BigInteger(value.trim());
		} catch (NumberFormatException e) {
			throw new InvalidKeyException();
		}
	}

	public static Element number(String name, BigInteger value) {
		Element e = new Element(name);
		e.setText(value.toString());
		return e;
	}

}
