/*
 * Exercises the extended JDOM tree. A parsed document is queried with Jaxen XPath and written back
 * unchanged. Edits are counted through a TestEnvironment linked to every node. An EncryptedData
 * child is replaced in reads, XPath and cloning by a plain element that a second environment
 * supplies through visitNode. The last test also turns child visiting off to see the stored
 * encrypted form, then detaches the plain root to show that its encrypted counterpart leaves with
 * it.
 */
package org.jdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import environments.Environment;

/**
 * The tree as the server reads, queries and writes it, and its links to the environments.
 */
public class ElementTest {

	/**
	 * Counts setModified calls, and answers visitNode with a given plain root as a session's
	 * environment manager does for a key it holds.
	 */
	private static class TestEnvironment extends Environment {
		int modified;
		Element plain;

		TestEnvironment() {
			super(null);
		}

		/**
		 * Synchronized so the count stays exact if the tree is changed from more than one thread.
		 */
		public synchronized void setModified() {
			modified++;
		}

		public Element visitNode(Element node) {
			// While plain is unset every node comes back as given, so only an environment that has
			// been handed a plain element substitutes anything.
			return plain != null ? plain : node;
		}
	}

	private static Document parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	@Test
	public void parsedTreeIsQueriedAndWrittenBack() throws Exception {
		// The declaration and both CRLF line ends are included because the last assertion compares
		// the whole output of XMLOutputter's default format, byte for byte.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<db xmlns:p=\"urn:p\"><!--c-->"
				+ "<p:item id=\"1\">one</p:item><p:item id=\"2\">two<b /></p:item></db>\r\n";
		Document doc = parse(xml);
		// Jaxen resolves prefixes only from the XPath object, so p must be bound here even though
		// the document declares it.
		JDOMXPath path = new JDOMXPath("/db/p:item[@id='2']");
		path.addNamespace("p", "urn:p");
		Element item = (Element) path.selectSingleNode(doc);
		assertEquals("two", item.getText());
		assertEquals("p:item", item.getQualifiedName());
		// string() of the root joins all descendant text: one plus two, while the comment and the
		// empty b add nothing.
		assertEquals("onetwo", new JDOMXPath("string(/db)").stringValueOf(doc));
		assertEquals(xml, new XMLOutputter().outputString(doc));
	}

	@Test
	public void changesMarkTheEnvironmentAndLinkAddedContent() throws Exception {
		Document doc = parse("<r a=\"1\"><c>t</c></r>");
		Element r = doc.getRootElement();
		TestEnvironment env = new TestEnvironment();
		// The whole tree is linked before any change, so every node below reports to env.
		env.recursiveSetEnvironmentLink(r, env);
		// Reads and output must not mark the environment, hence zero below.
		r.getChild("c").getText();
		r.getAttributeValue("a");
		new XMLOutputter().outputString(doc);
		assertEquals(0, env.modified);

		// d starts unlinked; adding it to r gives it r's environment, which it keeps after
		// removal.
		Element d = new Element("d");
		r.getChild("c").setText("u");
		r.setAttribute("a", "2");
		r.setName("root");
		r.addContent(d);
		r.getContent().remove(d);
		// setText, setAttribute, setName, addContent and removal through the live content list
		// each count once, five in all.
		assertEquals(5, env.modified);
		assertSame(env, d.getEnvironment());
		assertEquals("<root a=\"2\"><c>u</c></root>", new XMLOutputter().outputString(r));
	}

	@Test
	public void encryptedChildIsReadThroughTheEnvironment() throws Exception {
		String stored = "<db><a /><EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\"><CipherData /></EncryptedData></db>";
		Document doc = parse(stored);
		Element db = doc.getRootElement();
		// Index 1 is the EncryptedData element, after a.
		Element base = (Element) db.getContent(1);
		// linked as Init links the root environment, which has no base node
		TestEnvironment root = new TestEnvironment();
		root.setRootNode(db);
		root.recursiveSetEnvironmentLink(db, root);
		// what EnvironmentManager.setEnvironment builds when the session holds the key
		Element plain = parse("<secret x=\"1\"><b>text</b></secret>").detachRootElement();
		// Only the parent link is set, so db's content list still holds the encrypted element and
		// not plain.
		plain.setParentLink(db);
		TestEnvironment sub = new TestEnvironment();
		sub.setRootNode(plain);
		sub.setBaseNode(base);
		sub.recursiveSetEnvironmentLink(plain, sub);
		// From here root answers every visitNode call with plain, and the reads below of db's
		// second child land on it.
		root.plain = plain;

		assertEquals("1", new JDOMXPath("/db/secret/@x").stringValueOf(doc));
		assertEquals(1, new JDOMXPath("/db/secret/b/ancestor::db").selectNodes(doc).size());
		assertSame(plain, db.getChild("secret"));
		assertEquals(1, db.indexOf(plain));
		// The clone carries no environment, yet it copies the plain content rather than the
		// encrypted one.
		Element copy = (Element) db.clone();
		assertNull(copy.getEnvironment());
		assertEquals("text", copy.getChild("secret").getValue());

		// With visiting off, the stored form shows: the encrypted base at index 1 and the original
		// text on output.
		db.setVisitChildOff();
		assertSame(base, db.getChildren().get(1));
		assertEquals(stored, new XMLOutputter().outputString(db));
		db.setVisitChildOn();

		Element c = new Element("c");
		// c takes sub, the nearest environment above it, and only sub is marked.
		plain.getChild("b").addContent(c);
		assertSame(sub, c.getEnvironment());
		assertEquals(1, sub.modified);
		assertEquals(0, root.modified);

		// removing the plain root removes the encrypted node it stands for
		plain.detach();
		// Only a remains, and the removal is counted on root, not on sub.
		assertEquals(1, db.getContentSize());
		assertEquals(1, root.modified);
		assertTrue(base.getParent() == null);
	}
}
