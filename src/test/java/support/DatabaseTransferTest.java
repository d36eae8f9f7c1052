/*
 * Integration tests that move tables between a MariaDB and a PostgreSQL server through XML. An
 * ImportInterface reads tables of one server into an XML string, and an ExportInterface writes
 * that string into a database on the other server. setUp builds the source databases once per
 * class, along with the SWT Display and the Text log that every importer and exporter writes to.
 * importTables and exportDatabase each open one connection, run one transfer and close it in
 * finally. sql and rows reach the servers directly over JDBC, to prepare data and to read results
 * back.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tables taken from MariaDB and PostgreSQL to XML and into the other server, called as the
 * import and export wizards call them. Needs both servers with an account allowed to create
 * databases (system properties or environment XMILL_HOST, XMILL_USER, XMILL_PASSWORD,
 * XMILL_MYSQL_PORT, XMILL_PGSQL_PORT; defaults 127.0.0.1, xmill, xmill, 3306, 5432) and a display.
 */
public class DatabaseTransferTest {
	
	public static final String HOST = conf("xmill.host", "127.0.0.1");
	public static final String USER = conf("xmill.user", "xmill");
	public static final String PASSWORD = conf("xmill.password", "xmill");
	/**
	 * Each setting is a system property if set, else the environment variable named by conf, else
	 * the default.
	 */
	public static final String MY_PORT = conf("xmill.mysql.port", "3306");
	public static final String PG_PORT = conf("xmill.pgsql.port", "5432");
	/**
	 * Both URLs end in a slash and name no database, so callers append one, as PG_URL +
	 * "postgres". MY_URL alone connects with no default database, which is why the MariaDB
	 * statements qualify tables as xmill_mysrc.item.
	 */
	public static final String MY_URL = "jdbc:mariadb://" + HOST + ":" + MY_PORT + "/";
	public static final String PG_URL = "jdbc:postgresql://" + HOST + ":" + PG_PORT + "/";
	
	/**
	 * Shared by every test: log is the widget handed to each importer and exporter through
	 * setLogText, and tests read it back to find messages.
	 */
	private static Display display;
	private static Text log;
	
	/**
	 * Maps a property name to an environment name by turning dots into underscores and
	 * upper-casing, e.g. xmill.mysql.port becomes XMILL_MYSQL_PORT. A set system property wins
	 * over the environment, which wins over def.
	 */
	private static String conf(String name, String def) {
		String env = System.getenv(name.replace('.', '_').toUpperCase());
		return System.getProperty(name, env != null ? env : def);
	}
	
	/**
	 * Runs the statements in order on one connection and stops at the first one that throws. The
	 * connection is closed in finally whether or not a statement fails.
	 */
	public static void sql(String url, String... statements) throws SQLException {
		Connection c = DriverManager.getConnection(url, USER, PASSWORD);
		try {
			Statement st = c.createStatement();
			for (String s : statements)
				st.execute(s);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Gives each row as its column values joined by '|'. For example, id 2, label plain and a NULL
	 * price give "2|plain|null", because getString returns null for SQL NULL and string
	 * concatenation prints it as null.
	 */
	public static List<String> rows(String url, String query) throws SQLException {
		Connection c = DriverManager.getConnection(url, USER, PASSWORD);
		try {
			ResultSet rs = c.createStatement().executeQuery(query);
			Vector<String> rows = new Vector<String>();
			while (rs.next()) {
				String row = rs.getString(1);
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					row += "|" + rs.getString(i);
				rows.add(row);
			}
			return rows;
		} finally {
			c.close();
		}
	}
	
	@BeforeClass
	public static void setUp() throws Exception {
		// The Shell is never opened; it only parents the log Text, which needs a live Display.
		display = new Display();
		log = new Text(new Shell(display), SWT.MULTI);
		// Drops databases that earlier runs may have left on MariaDB, so every run starts from the
		// same state. xmill_pgsrc is written here by postgresqlTableReachesMySQL, and xmill_gone
		// is created by the database-gone test. The first label holds <, & and quotes to exercise
		// XML escaping, and the second row has NULLs.
		sql(MY_URL, "DROP DATABASE IF EXISTS xmill_mysrc", "DROP DATABASE IF EXISTS xmill_pgsrc",
				"DROP DATABASE IF EXISTS xmill_gone", "CREATE DATABASE xmill_mysrc",
				"CREATE TABLE xmill_mysrc.item (id INT PRIMARY KEY, label VARCHAR(20) NOT NULL,"
				+ " price DECIMAL(6,2), seen DATE, flag BOOLEAN)",
				"INSERT INTO xmill_mysrc.item VALUES (1, 'a<b & \"c\"', 9.99, '2024-05-06', TRUE),"
				+ " (2, 'plain', NULL, NULL, FALSE)");
		// These statements run from the postgres database because PostgreSQL will not drop a
		// database that the current session is connected to. The tests later write xmill_mysrc and
		// xmill_err here.
		sql(PG_URL + "postgres", "DROP DATABASE IF EXISTS xmill_mysrc", "DROP DATABASE IF EXISTS xmill_pgsrc",
				"DROP DATABASE IF EXISTS xmill_err", "CREATE DATABASE xmill_pgsrc");
		// The table name contains a space and the first column is the reserved word select, so
		// both must stay quoted through the transfer. The note holds a doubled quote, which is
		// stored as one quote.
		sql(PG_URL + "xmill_pgsrc",
				"CREATE TABLE \"Order Line\" (\"select\" INTEGER PRIMARY KEY, note TEXT, stamp TIMESTAMP, data BYTEA)",
				"INSERT INTO \"Order Line\" VALUES (1, 'x''y', '2024-01-02 03:04:05', decode('00ff', 'hex'))");
	}
	
	@AfterClass
	public static void tearDown() {
		// Disposing the Display also disposes the shell and the log Text that belong to it.
		display.dispose();
	}
	
	@Before
	public void clearLog() {
		// Tests search log.getText() for messages, so each test starts from an empty log.
		log.setText("");
	}
	
	/**
	 * Connects as the import wizard does, to no database for MySQL and template1 for PostgreSQL.
	 */
	private String importTables(ImportInterface importer, boolean mysql, String db, Vector<String> structure, Vector<String> data) throws Exception {
		// The connection is closed in finally even when selectDatabase or exportData throws, so a
		// failing test leaves no connection open.
		importer.initConnection(HOST, mysql ? MY_PORT : PG_PORT, mysql ? "" : "template1", USER, PASSWORD);
		try {
			importer.selectDatabase(db);
			importer.setLogText(log);
			// Structure and data are separate table lists, so a table can travel with its
			// structure only.
			importer.setTablesToExportStructure(structure);
			importer.setTablesToExportData(data);
			return importer.exportData();
		} finally {
			importer.forceCloseConnection();
		}
	}
	
	private static Vector<String> tables(String... names) {
		return new Vector<String>(Arrays.asList(names));
	}
	
	private void exportDatabase(ExportInterface exporter, boolean mysql, String db, String xml) throws Exception {
		// Unlike importTables, this sets the log before selectDatabase. selectDatabase names the
		// database to write into, and the tests later read that database back.
		exporter.initConnection(HOST, mysql ? MY_PORT : PG_PORT, mysql ? "" : "template1", USER, PASSWORD);
		try {
			exporter.setLogText(log);
			exporter.selectDatabase(db);
			exporter.setSource(xml);
			exporter.exportData();
		} finally {
			exporter.forceCloseConnection();
		}
	}
	
	/**
	 * The XML without its first line, as the import wizard appends it to the tree.
	 */
	private static String body(String xml) {
		// The result keeps the newline at its start; for example, "<?xml?>\n<database/>" gives
		// "\n<database/>". With no newline, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return xml.substring(xml.indexOf('\n'));
	}
	
	/**
	 * A second exportData after forceCloseConnection, as on Back and Next in the wizard, connects
	 * again and gives the same data.
	 */
	@Test
	public void postgresqlTableReachesMySQL() throws Exception {
		ImportInterface importer = new ImportFromPostgreSQL();
		String xml = importTables(importer, false, "xmill_pgsrc", tables("Order Line"), tables("Order Line"));
		try {
			// importTables has already closed the connection, so this exportData must connect
			// again and still return the same XML.
			assertEquals(xml, importer.exportData());
		} finally {
			importer.forceCloseConnection();
		}
		// The target MariaDB database takes the source's name, xmill_pgsrc, which setUp dropped on
		// MariaDB beforehand.
		exportDatabase(new XMLMySQLImporter(), true, "xmill_pgsrc", body(xml));
		// The expected row shows the quote unescaped, the timestamp with six fractional digits and
		// the two bytes as hex.
		assertEquals(Arrays.asList("1|x'y|2024-01-02 03:04:05.000000|00FF"), rows(MY_URL + "xmill_pgsrc",
				"SELECT `select`, note, stamp, HEX(data) FROM `Order Line`"));
	}
	
	/**
	 * The new PostgreSQL database is created while another connection is open on template1.
	 */
	@Test
	public void mysqlTableReachesPostgreSQLWhileTemplate1IsInUse() throws Exception {
		String xml = importTables(new ImportFromMySQL(), true, "xmill_mysrc", tables("item"), tables("item"));
		// PostgreSQL's CREATE DATABASE copies template1 and refuses while other sessions are
		// connected to it, so this open connection checks that the exporter still creates the
		// target database.
		Connection template1 = DriverManager.getConnection(PG_URL + "template1", USER, PASSWORD);
		try {
			exportDatabase(new XMLPostgreSQLImport(), false, "xmill_mysrc", body(xml));
		} finally {
			template1.close();
		}
		// pgjdbc's getString renders booleans as t and f.
		assertEquals(Arrays.asList("1|a<b & \"c\"|9.99|t", "2|plain|null|f"), rows(PG_URL + "xmill_mysrc",
				"SELECT id, label, price, flag FROM item ORDER BY id"));
	}
	
	@Test
	public void wrongPasswordThrows() throws Exception {
		try {
			new ImportFromMySQL().initConnection(HOST, MY_PORT, "", USER, "wrong");
			fail();
		} catch (SQLException e) {
			// Each check relies on the server's own error text: Access denied from MariaDB and
			// password authentication failed from PostgreSQL.
			assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
		}
		try {
			new XMLPostgreSQLImport().initConnection(HOST, PG_PORT, "template1", USER, "wrong");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
		}
	}
	
	@Test
	public void unknownDatabaseThrowsAndKeepsConnection() throws Exception {
		ImportInterface importer = new ImportFromPostgreSQL();
		importer.initConnection(HOST, PG_PORT, "template1", USER, PASSWORD);
		try {
			importer.selectDatabase("xmill_no_such");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		// After the failed selectDatabase, the same connection must still answer listDatabase,
		// including the database created in setUp.
		assertTrue(importer.listDatabase().contains("xmill_pgsrc"));
		importer.forceCloseConnection();
	}
	
	@Test
	public void missingTableIsLoggedAndSkippedOnlyWhenAllowed() throws Exception {
		try {
			// The data list names a table that does not exist. Without setContinueOnTableNotFound,
			// exportData throws and logs the table's name.
			importTables(new ImportFromMySQL(), true, "xmill_mysrc", tables("item"), tables("nosuch"));
			fail();
		} catch (SQLException e) {
		}
		assertTrue(log.getText(), log.getText().contains("Table nosuch not found"));
		
		ImportInterface importer = new ImportFromMySQL();
		// With the flag set, nosuch is skipped, so the one table left, item, has a structure
		// element and no data element.
		importer.setContinueOnTableNotFound();
		Element db = new SAXBuilder().build(new StringReader(importTables(importer, true, "xmill_mysrc", tables("item"), tables("nosuch")))).getRootElement();
		assertEquals("xmill_mysrc", db.getAttributeValue("name"));
		assertEquals(1, db.getChildren("table").size());
		assertNotNull(db.getChild("table").getChild("structure"));
		assertNull(db.getChild("table").getChild("data"));
	}
	
	@Test
	public void databaseGoneIsLoggedAndLeftEmptyOnlyWhenAllowed() throws Exception {
		// The two importers differ only in setContinueOnDatabaseNotFound. Each pass creates
		// xmill_gone, selects it, and then drops it over a separate connection, so the database
		// vanishes under an importer that is already open.
		ImportInterface[] importers = { new ImportFromMySQL(), new ImportFromMySQL() };
		importers[1].setContinueOnDatabaseNotFound();
		String xml = null;
		for (ImportInterface importer : importers) {
			sql(MY_URL, "CREATE DATABASE xmill_gone", "CREATE TABLE xmill_gone.t (a INT)");
			importer.initConnection(HOST, MY_PORT, "", USER, PASSWORD);
			importer.selectDatabase("xmill_gone");
			sql(MY_URL, "DROP DATABASE xmill_gone");
			importer.setLogText(log);
			importer.setTablesToExportData(tables("t"));
			try {
				// Whichever importer throws must have logged the message. The asserts after the
				// loop read the xml from the last pass that returned.
				xml = importer.exportData();
			} catch (SQLException e) {
				assertTrue(log.getText(), log.getText().contains("Database xmill_gone not found"));
			} finally {
				importer.forceCloseConnection();
			}
		}
		// The document still opens with a database element named after the dropped database, and
		// that element has no children.
		assertTrue(xml, body(xml).trim().startsWith("<database name=\"xmill_gone\""));
		assertTrue(new SAXBuilder().build(new StringReader(xml)).getRootElement().getChildren().isEmpty());
	}
	
	@Test
	public void failingTableStopsExportUnlessContinueOnError() throws Exception {
		// Table bad declares column a twice, so creating it fails on the server; table good comes
		// after it and carries one row.
		String xml = "<database name=\"xmill_err\">"
				+ "<table name=\"bad\"><structure><column name=\"a\" type=\"INTEGER\" size=\"10\" scale=\"0\"/><column name=\"a\" type=\"INTEGER\" size=\"10\" scale=\"0\"/></structure></table>"
				+ "<table name=\"good\"><structure><column name=\"a\" type=\"INTEGER\" size=\"10\" scale=\"0\"/></structure>"
				+ "<data><row><field name=\"a\">7</field></row></data></table></database>";
		try {
			exportDatabase(new XMLPostgreSQLImport(), false, "xmill_err", xml);
			fail();
		} catch (SQLException e) {
		}
		// The log names bad but never good, which shows the export stopped at the first failing
		// table.
		assertTrue(log.getText(), log.getText().contains("Error on table bad"));
		assertFalse(log.getText(), log.getText().contains("good"));
		
		ExportInterface exporter = new XMLPostgreSQLImport();
		// With setContinueOnErrorGeneral, the same document gets past bad and writes good's row.
		exporter.setContinueOnErrorGeneral();
		exportDatabase(exporter, false, "xmill_err", xml);
		assertEquals(Arrays.asList("7"), rows(PG_URL + "xmill_err", "SELECT a FROM good"));
	}
}
