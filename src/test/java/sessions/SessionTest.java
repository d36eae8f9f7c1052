/*
 * Drives each action type through QueryHandler.execute on a SessionManager over a small in-memory
 * tree, then parses the XML answer. setUp logs in once as a persistent admin session, and send
 * reuses that id, so keys added and namespaces bound stay for later actions in the same test.
 * encryptThenReadAndDecrypt switches sid to a second session to see the tree without the key. The
 * helpers reduce the answer to its first action or that action's first result. Assertions cover
 * result attributes, error exit codes, and that failed requests release the tree's lock.
 */
package sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;
import application.ConfigurationRegistry;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

import security.Base64;
import server.QueryHandler;

/**
 * Every request type through QueryHandler.execute, in a session of a SessionManager over a small
 * tree, as the client sends it and reads the answer.
 */
public class SessionTest {
	static final String XU = "xmlns:xupdate=\"http://www.xmldb.org/xupdate\"";
	SessionManager sm;
	Document doc;
	String sid;

	@Before
	public void setUp() throws Exception {
		// Each test works on its own copy of the configuration file in a new temporary directory.
		File dir = Files.createTempDirectory("sess").toFile();
		File conf = new File(dir, "roxanne.conf");
		Files.copy(new File("roxanne.conf").toPath(), conf.toPath());
		// Two employees, an element x whose attributes are written b before a, and a namespaced
		// n:item; hashDigestsCanonicalForm relies on that attribute order being reversed in
		// canonical form.
		doc = new SAXBuilder().build(new StringReader("<db xmlns:n=\"urn:n\"><company name=\"Example\">"
				+ "<employee id=\"1\"><name>Alice</name></employee><employee id=\"2\"><name>Bob</name></employee>"
				+ "</company><x b=\"2\" a=\"1\">t</x><n:item/></db>"));
		sm = new SessionManager(new ConfigurationRegistry(conf.getPath()), ClientFixture.rootEnvironment(doc));
		// The tests read results through doc and the answers, not through this file.
		sm.setXMLFile(new File(dir, "root.xml"));
		sid = login();
	}

	String login() throws Exception {
		// Sending no session id opens a new session; the answer's sessionId attribute names it.
		return send(null, "").getAttributeValue("sessionId");
	}

	Element send(String session, String body) throws Exception {
		// Every query carries admin credentials and persistent true, so the session outlives each
		// answer.
		String query = "<roxannequery login=\"admin\" password=\"admin\" persistent=\"true\""
				+ (session == null ? "" : " sessionId=\"" + session + "\"") + ">" + body + "</roxannequery>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new QueryHandler(sm, new ByteArrayInputStream(query.getBytes("UTF-8")), "127.0.0.1", new PrintStream(out)).execute();
		// The answer is parsed so tests can walk it as elements.
		return new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
	}

	/** The first action of the answer to one action of this session */
	Element action(String action) throws Exception {
		// Expects the answer to hold a requests element with one action per request sent.
		return send(sid, "<requests>" + action + "</requests>").getChild("requests").getChild("action");
	}

	Element result(String action) throws Exception {
		return action(action).getChild("result");
	}

	Element at(String path) throws Exception {
		// depth -1 returns the match's full subtree, whereas depth 1, used in the first test, cuts
		// below the first level.
		return action("<action type=\"xpath\" depth=\"-1\">" + path + "</action>");
	}

	String generateKey() throws Exception {
		// Only the key element of the genkey result is kept; the same text serves as both halves
		// of the AES key.
		return result("<action type=\"genkey\" method=\"AES_128\" password=\"secret\"/>").getChildText("key");
	}

	void addKey(String key) throws Exception {
		// Adds the key under id k for AES_128 to this session's keychain.
		send(sid, "<keychain><addkey id=\"k\" method=\"AES_128\"><encryption>" + key + "</encryption>"
				+ "<decryption>" + key + "</decryption></addkey></keychain>");
	}

	@Test
	public void xpathAnswersContextSelectorAndCutCopies() throws Exception {
		Element action = action("<action type=\"xpath\" depth=\"1\">/db/company/employee</action>");
		// The path is split at its last step: context keeps the trailing slash and selector is the
		// final step.
		assertEquals("/db/company/", action.getAttributeValue("context"));
		assertEquals("employee", action.getAttributeValue("selector"));
		assertEquals("1", action.getAttributeValue("depth"));
		List results = action.getChildren("result");
		assertEquals(2, results.size());
		Element second = (Element)results.get(1);
		assertEquals("Element", second.getAttributeValue("type"));
		// Each result's selector indexes the match among its siblings, here employee[2].
		assertEquals("employee[2]", second.getAttributeValue("selector"));
		assertEquals("false", second.getAttributeValue("isSelfEncrypted"));
		assertEquals("false", second.getAttributeValue("isInEncrypted"));
		assertEquals("false", second.getAttributeValue("hasText"));
		Element copy = second.getChild("employee");
		assertEquals("2", copy.getAttributeValue("id"));
		// With depth 1, employee keeps its name child but name loses its text, so name has no
		// content.
		assertEquals(0, copy.getChild("name").getContentSize());
	}

	@Test
	public void xpathAnswersAttributesAndText() throws Exception {
		Element attribute = result("<action type=\"xpath\">/db/company/employee[2]/@id</action>");
		assertEquals("Attribute", attribute.getAttributeValue("type"));
		assertEquals("@id", attribute.getAttributeValue("selector"));
		assertEquals("id", attribute.getAttributeValue("name"));
		assertEquals("2", attribute.getAttributeValue("value"));
		Element text = result("<action type=\"xpath\">/db/company/employee[1]/name/text()</action>");
		assertEquals("Text", text.getAttributeValue("type"));
		// A text node's selector is text()[1].
		assertEquals("text()[1]", text.getAttributeValue("selector"));
		assertEquals("Alice", text.getText());
	}

	@Test
	public void xpathRootAndPredicateSplit() throws Exception {
		// The slash inside the quoted predicate must not be read as a step separator, so context
		// stops at /db/; no company has that name, hence 404.
		Element action = at("/db/company[@name='a/b']");
		assertEquals("/db/", action.getAttributeValue("context"));
		assertEquals("404", action.getChild("result").getAttributeValue("exitCode"));
		Element root = at("/").getChild("result");
		// The root path answers the db element itself as db[1], and depth -1 brings both employees
		// along.
		assertEquals("db[1]", root.getAttributeValue("selector"));
		assertEquals(2, root.getChild("db").getChild("company").getChildren().size());
	}

	@Test
	public void xpathErrorsAnswerCodes() throws Exception {
		Element bad = result("<action type=\"xpath\">/db[</action>");
		// A malformed path answers 400 with a detail element and no type.
		assertEquals("400", bad.getAttributeValue("exitCode"));
		assertNull(bad.getAttributeValue("type"));
		assertNotNull(bad.getChildText("detail"));
		Element none = result("<action type=\"xpath\">/db/nothing</action>");
		assertEquals("404", none.getAttributeValue("exitCode"));
		assertEquals("No node at the location", none.getChildText("description"));
	}

	@Test
	public void xupdateAppendAsImportWizardSendsIt() throws Exception {
		// The newline after append is kept as the import wizard sends it. The new database element
		// must appear under db and leave the tree unsynced.
		Element result = result("<action type=\"xupdate\" version=\"1.0\" " + XU + "><xupdate:append select=\"/db\">\n"
				+ "<database name=\"shop\"><table name=\"t\"/></database></xupdate:append></action>");
		assertEquals("200", result.getAttributeValue("exitCode"));
		assertEquals("shop", doc.getRootElement().getChild("database").getAttributeValue("name"));
		assertFalse(sm.getRootEnvironment().getSyncedStatus());
	}

	@Test
	public void xupdateModificationsCarriesOutEachCommand() throws Exception {
		// The commands run in order: boss before the first employee, the company name's value and
		// a y after x, Carol into employee 2, a set to 3, b removed, employee 1 removed, company
		// renamed to firm.
		Element result = result("<action type=\"xupdate\"><xupdate:modifications version=\"1.0\" " + XU + ">"
				+ "<xupdate:insert-before select=\"/db/company/employee[1]\"><xupdate:element name=\"boss\">"
				+ "<xupdate:attribute name=\"id\">0</xupdate:attribute><xupdate:text>Eve</xupdate:text></xupdate:element>"
				+ "</xupdate:insert-before>"
				+ "<xupdate:insert-after select=\"/db/x\"><xupdate:value-of select=\"/db/company/@name\"/><y/></xupdate:insert-after>"
				+ "<xupdate:update select=\"/db/company/employee[@id='2']/name\">Carol</xupdate:update>"
				+ "<xupdate:update select=\"/db/x/@a\">3</xupdate:update>"
				+ "<xupdate:remove select=\"/db/x/@b\"/>"
				+ "<xupdate:remove select=\"/db/company/employee[@id='1']\"/>"
				+ "<xupdate:rename select=\"/db/company\">firm</xupdate:rename>"
				+ "</xupdate:modifications></action>");
		assertEquals("200", result.getAttributeValue("exitCode"));
		Element db = doc.getRootElement();
		// firm then holds boss and employee 2 only.
		List staff = db.getChild("firm").getChildren();
		assertEquals(2, staff.size());
		assertEquals("Eve", ((Element)staff.get(0)).getText());
		assertEquals("0", ((Element)staff.get(0)).getAttributeValue("id"));
		assertEquals("Carol", ((Element)staff.get(1)).getChildText("name"));
		assertEquals("3", db.getChild("x").getAttributeValue("a"));
		assertNull(db.getChild("x").getAttribute("b"));
		assertEquals("Example", db.getChild("firm").getAttributeValue("name"));
		// value-of adds text rather than an element, so db's children are firm, x, y and n:item,
		// and index 2 is y.
		assertEquals("y", ((Element)db.getChildren().get(2)).getName());
	}

	@Test
	public void xupdateErrors() throws Exception {
		// Removing a missing node answers 404; a command the server cannot perform, such as
		// variable, answers 400.
		Element none = result("<action type=\"xupdate\" " + XU + "><xupdate:remove select=\"/db/none\"/></action>");
		assertEquals("404", none.getAttributeValue("exitCode"));
		Element unknown = result("<action type=\"xupdate\" " + XU + "><xupdate:variable select=\"/db\"/></action>");
		assertEquals("400", unknown.getAttributeValue("exitCode"));
		assertEquals("Cannot perform XUpdate", unknown.getChildText("description"));
	}

	@Test
	public void encryptThenReadAndDecrypt() throws Exception {
		addKey(generateKey());
		Element encrypted = result("<action type=\"encrypt\" method=\"AES_128\" keyId=\"k\">/db/company/employee[1]</action>");
		assertEquals("200", encrypted.getAttributeValue("exitCode"));
		assertFalse(sm.getRootEnvironment().getSyncedStatus());
		// The first child of company in doc is now the plain view, and its environment's base node
		// is the encrypted element.
		Element seen = (Element)doc.getRootElement().getChild("company").getContent(0);
		assertTrue(seen.getEnvironment().getBaseNode().isEncryptedNode());

		// The owning session still reads the plain employee, marked self-encrypted with key k and
		// AES_128.
		Element plain = at("/db/company/employee[1]").getChild("result");
		assertEquals("true", plain.getAttributeValue("isSelfEncrypted"));
		assertEquals("k", plain.getAttributeValue("keyId"));
		assertEquals("AES_128", plain.getAttributeValue("method"));
		assertEquals("Alice", plain.getChild("employee").getChildText("name"));

		String other = sid;
		// A fresh session holds no key. The node is reached by wildcard because without the key it
		// is not named employee. It still reports the same key id and method, and decrypt is
		// refused with 400.
		sid = login();
		Element hidden = at("/db/company/*[1]").getChild("result");
		assertEquals("true", hidden.getAttributeValue("isSelfEncrypted"));
		assertEquals("k", hidden.getAttributeValue("keyId"));
		assertEquals("AES_128", hidden.getAttributeValue("method"));
		Element noKey = result("<action type=\"decrypt\">/db/company/*[1]</action>");
		assertEquals("400", noKey.getAttributeValue("exitCode"));

		sid = other;
		// Marks the tree synced first, so the final assertion shows decryption itself marks it
		// unsynced.
		sm.getRootEnvironment().setSynced();
		assertEquals("200", result("<action type=\"decrypt\">/db/company/employee[1]</action>").getAttributeValue("exitCode"));
		// Decryption puts the plain employee back into doc in place of the encrypted node.
		Element back = (Element)doc.getRootElement().getChild("company").getContent(0);
		assertEquals("employee", back.getName());
		assertEquals("Alice", back.getChildText("name"));
		assertFalse(sm.getRootEnvironment().getSyncedStatus());
	}

	@Test
	public void encryptAndDecryptErrors() throws Exception {
		// An unknown key id answers 400, encrypting the root answers 403, and so does decrypting
		// x, which is not encrypted; a missing node answers 404.
		Element unknownKey = result("<action type=\"encrypt\" method=\"AES_128\" keyId=\"none\">/db/x</action>");
		assertEquals("400", unknownKey.getAttributeValue("exitCode"));
		assertEquals("Unknown key or method", unknownKey.getChildText("description"));
		addKey(generateKey());
		Element root = result("<action type=\"encrypt\" method=\"AES_128\" keyId=\"k\">/db</action>");
		assertEquals("403", root.getAttributeValue("exitCode"));
		Element notEncrypted = result("<action type=\"decrypt\">/db/x</action>");
		assertEquals("403", notEncrypted.getAttributeValue("exitCode"));
		assertEquals("404", result("<action type=\"decrypt\">/db/none</action>").getAttributeValue("exitCode"));
	}

	@Test
	public void genkeyAnswersKeyPairOrReason() throws Exception {
		assertNotNull(generateKey());
		// RSA answers a pair in encryption and decryption; an unknown method answers 400 and names
		// the method in the text.
		Element pair = result("<action type=\"genkey\" method=\"RSA_V1_5\"/>");
		assertEquals("200", pair.getAttributeValue("exitCode"));
		assertTrue(pair.getChildText("encryption").length() > 0);
		assertTrue(pair.getChildText("decryption").length() > 0);
		Element unknown = result("<action type=\"genkey\" method=\"ROT13\"/>");
		assertEquals("400", unknown.getAttributeValue("exitCode"));
		assertEquals("Unknown method ROT13", unknown.getText());
	}

	@Test
	public void hashDigestsCanonicalForm() throws Exception {
		Element hash = result("<action type=\"hash\" method=\"SHA-256\">/db/x</action>");
		// The expected digest is taken over x in canonical form, attributes sorted a before b, and
		// compared as base64; an unknown digest name answers 400.
		byte[] expected = MessageDigest.getInstance("SHA-256").digest("<x a=\"1\" b=\"2\">t</x>".getBytes("UTF-8"));
		assertEquals(Base64.encodeBytes(expected), hash.getText());
		assertEquals("400", result("<action type=\"hash\" method=\"NOPE\">/db/x</action>").getAttributeValue("exitCode"));
	}

	@Test
	public void namespaceBindingsServeXPathAndStatus() throws Exception {
		// nsbind echoes prefix and uri on the action. After p is bound to urn:n, a path using p
		// matches n:item, and the selector uses the document's own prefix n.
		Element bind = action("<action type=\"nsbind\" prefix=\"p\" uri=\"urn:n\"/>");
		assertEquals("p", bind.getAttributeValue("prefix"));
		assertEquals("urn:n", bind.getAttributeValue("uri"));
		assertEquals("200", bind.getChild("result").getAttributeValue("exitCode"));
		assertEquals("n:item[1]", result("<action type=\"xpath\">/db/p:item</action>").getAttributeValue("selector"));
		addKey(generateKey());

		// Status lists the login, the session id, the added key and the bound namespace.
		Element status = result("<action type=\"status\"/>");
		assertEquals("admin", status.getAttributeValue("login"));
		assertEquals(sid, status.getAttributeValue("sessionId"));
		assertEquals("k", status.getChild("key").getAttributeValue("id"));
		assertEquals("urn:n", status.getChild("namespace").getAttributeValue("uri"));

		// A prefix with angle brackets answers 400. Unbinding p twice gives 200, then 404, after
		// which p is unknown to XPath and answers 400. nsunbindall answers 200 even with nothing
		// bound.
		assertEquals("400", result("<action type=\"nsbind\" prefix=\"&lt;prefix&gt;\" uri=\"u\"/>").getAttributeValue("exitCode"));
		assertEquals("200", result("<action type=\"nsunbind\" prefix=\"p\"/>").getAttributeValue("exitCode"));
		assertEquals("404", result("<action type=\"nsunbind\" prefix=\"p\"/>").getAttributeValue("exitCode"));
		assertEquals("400", result("<action type=\"xpath\">/db/p:item</action>").getAttributeValue("exitCode"));
		assertEquals("200", result("<action type=\"nsunbindall\"/>").getAttributeValue("exitCode"));
	}

	@Test(timeout = 20000)
	public void failedRequestsLeaveTheTreeFree() throws Exception {
		// An xupdate with no content answers FatalError, and an addkey without a method fails too.
		// After each the single domAccess permit must be free, and removekey must succeed; the
		// timeout catches a lock left held.
		assertNotNull(send(sid, "<requests><action type=\"xupdate\"/></requests>").getChild("FatalError"));
		assertEquals(1, sm.domAccess.availablePermits());
		send(sid, "<keychain><addkey id=\"k\"><encryption>x</encryption></addkey></keychain>");
		assertEquals(1, sm.domAccess.availablePermits());
		addKey(generateKey());
		Element removed = send(sid, "<keychain><removekey id=\"k\" method=\"AES_128\"/></keychain>");
		assertNull(removed.getChild("FatalError"));
		assertEquals(1, sm.domAccess.availablePermits());
	}

	@Test
	public void nodeinfoAnswersAttributesOnly() throws Exception {
		// nodeinfo answers the same attributes as an xpath result but without the node copy, so
		// the result has no content.
		Element info = result("<action type=\"nodeinfo\">/db/x</action>");
		assertEquals("Element", info.getAttributeValue("type"));
		assertEquals("true", info.getAttributeValue("hasText"));
		assertEquals("x[1]", info.getAttributeValue("selector"));
		assertEquals(0, info.getContentSize());
	}
}
