/*
 * Recreates, on a MySQL or MariaDB server, a database from the XML database element that
 * ImportFromMySQL produces. exportData parses the source given to setSource and creates the
 * database named by selectDatabase when the server's catalogs lack it. It then reconnects to that
 * database and, for each table element, runs createTable on its structure and insertRows on its
 * data. The server, port, user and password kept by initConnection are needed for that reconnect,
 * so initConnection must run before exportData. getType and getCreateOptions are the methods a
 * subclass overrides to change column types and the CREATE DATABASE suffix.
 */
package support;

import debug.Debuginfo;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Writes a database element in the shape of ImportFromMySQL into MySQL or MariaDB through the
 * MariaDB JDBC driver. XMLPostgreSQLImport changes only the URL, the column types and the
 * template of a new database.
 */
public class XMLMySQLImporter extends DatabaseConnection implements ExportInterface {
	
	/**
	 * Kept from initConnection so that exportData can open a second connection on the selected
	 * database.
	 */
	private String server;
	private String port;
	private String user;
	private String password;
	private String database;
	private String source;
	private boolean continueOnErrorGeneral = false;
	
	/**
	 * @param type a java.sql.JDBCType name
	 * @return the column type of this server for it
	 */
	protected String getType(String type, int size, int scale) {
		// The cases are JDBCType names as ImportFromMySQL writes them; any name not listed falls
		// through to the text types at the end.
		switch (type) {
		case "BIT":
		case "BOOLEAN":
			return "BOOLEAN";
		case "TINYINT":
			return "TINYINT";
		case "SMALLINT":
			return "SMALLINT";
		case "INTEGER":
			return "INT";
		case "BIGINT":
			return "BIGINT";
		case "DECIMAL":
		case "NUMERIC":
			// A precision outside 1..65 gives the widest DECIMAL, so size 0 or 100 gives
			// DECIMAL(65,30); otherwise the scale is capped at 30, so size 40 with scale 35 gives
			// DECIMAL(40,30).
			if (size < 1 || size > 65)
				return "DECIMAL(65,30)";
			return "DECIMAL(" + size + "," + Math.min(scale, 30) + ")";
		case "REAL":
			return "FLOAT";
		case "FLOAT":
		case "DOUBLE":
			return "DOUBLE";
		case "DATE":
			return "DATE";
		case "TIME":
			return "TIME";
		case "TIMESTAMP":
			return "DATETIME(6)";
		case "BINARY":
		case "VARBINARY":
		case "LONGVARBINARY":
		case "BLOB":
			return "LONGBLOB";
		case "CHAR":
			// CHAR and VARCHAR lengths outside these ranges break out of the switch and become
			// text columns below.
			if (size >= 1 && size <= 255)
				return "CHAR(" + size + ")";
			break;
		case "VARCHAR":
			if (size >= 1 && size <= 16383)
				return "VARCHAR(" + size + ")";
			break;
		}
		// For example, VARCHAR with size 20000 gives TEXT, while a size of 0 or above 65535 gives
		// LONGTEXT.
		return (size >= 1 && size <= 65535) ? "TEXT" : "LONGTEXT";
	}
	
	/**
	 * @return what follows the name in CREATE DATABASE, nothing for MySQL
	 */
	protected String getCreateOptions() {
		return "";
	}
	
	public void initConnection(String server, String port, String database, String user, String password) throws Exception {
		this.server = server;
		this.port = port;
		this.user = user;
		this.password = password;
		connection = DriverManager.getConnection(getUrl(server, port, database), user, password);
		new Debuginfo(1, "Connected to " + getUrl(server, port, database));
	}
	
	public void selectDatabase(String name) {
		database = name;
	}
	
	public void setSource(String xml) {
		source = xml;
	}
	
	public void setContinueOnErrorGeneral() {
		continueOnErrorGeneral = true;
	}
	
	/**
	 * Creates the selected database unless it exists, connects to it, then creates the tables that
	 * have a structure and writes the rows of those that have data. A failing table is logged and
	 * throws unless continue on error is set.
	 */
	public void exportData() throws Exception {
		// Only the table children of the root are read; the root's name attribute is not used,
		// because the target name comes from selectDatabase.
		Element db = new SAXBuilder().build(new StringReader(source)).getRootElement();
		Vector<String> databases = new Vector<String>();
		ResultSet rs = connection.getMetaData().getCatalogs();
		while (rs.next())
			databases.add(rs.getString(1));
		rs.close();
		// Matching is by exact string comparison against the catalog names the server reports.
		if (!databases.contains(database)) {
			log("Creating database " + database);
			Statement st = connection.createStatement();
			try {
				// quote doubles any identifier quote character inside the name; getCreateOptions
				// adds a suffix such as the PostgreSQL subclass's TEMPLATE template0.
				st.executeUpdate("CREATE DATABASE " + quote(connection.getMetaData(), database) + getCreateOptions());
			} finally {
				st.close();
			}
		}
		// The new connection is opened before the old one is closed, and it replaces the
		// server-level connection used for the catalog check and CREATE DATABASE.
		Connection selected = DriverManager.getConnection(getUrl(server, port, database), user, password);
		forceCloseConnection();
		connection = selected;
		DatabaseMetaData md = connection.getMetaData();
		
		Iterator tables = db.getChildren("table").iterator();
		while (tables.hasNext()) {
			Element table = (Element) tables.next();
			String name = table.getAttributeValue("name");
			try {
				// A table with only data skips CREATE TABLE and needs the table to exist already;
				// a table with only structure gets no rows.
				if (table.getChild("structure") != null) {
					createTable(md, name, table.getChild("structure"));
					log("Table " + name + " created");
				}
				if (table.getChild("data") != null) {
					int rows = insertRows(md, name, table.getChild("data"));
					log(rows + " rows written into table " + name);
				}
			} catch (Exception e) {
				log("Error on table " + name + ": " + e.getMessage());
				if (!continueOnErrorGeneral)
					throw e;
			}
		}
		log("Database " + database + " exported");
	}
	
	private void createTable(DatabaseMetaData md, String name, Element structure) throws SQLException {
		// For ImportFromMySQL's example column, this builds CREATE TABLE "item" ("id" INT NOT
		// NULL, PRIMARY KEY ("id")), using the server's own quote character.
		StringBuffer sql = new StringBuffer("CREATE TABLE " + quote(md, name) + " (");
		StringBuffer keys = new StringBuffer();
		Iterator columns = structure.getChildren("column").iterator();
		while (columns.hasNext()) {
			Element column = (Element) columns.next();
			String quoted = quote(md, column.getAttributeValue("name"));
			// size and scale must be integers; a missing or non-numeric attribute throws
			// NumberFormatException, which exportData handles as a failure of that table.
			sql.append(quoted + " " + getType(column.getAttributeValue("type"),
					Integer.parseInt(column.getAttributeValue("size")),
					Integer.parseInt(column.getAttributeValue("scale"))));
			if ("false".equals(column.getAttributeValue("nullable")))
				sql.append(" NOT NULL");
			// Key columns are collected in column order into a single composite primary key.
			if ("true".equals(column.getAttributeValue("key")))
				keys.append((keys.length() > 0 ? ", " : "") + quoted);
			if (columns.hasNext())
				sql.append(", ");
		}
		if (keys.length() > 0)
			sql.append(", PRIMARY KEY (" + keys + ")");
		sql.append(")");
		Statement st = connection.createStatement();
		try {
			st.executeUpdate(sql.toString());
		} finally {
			st.close();
		}
	}
	
	/**
	 * Inserts every row into all columns of the table; a column without field gets NULL.
	 * 
	 * @return the number of rows
	 */
	private int insertRows(DatabaseMetaData md, String name, Element data) throws SQLException {
		Statement st = connection.createStatement();
		PreparedStatement ps = null;
		int count = 0;
		try {
			// The query returns no rows and serves only to get the table's column names and types
			// from the server, so the INSERT covers every column in the server's order, not the
			// XML's.
			ResultSetMetaData cols = st.executeQuery("SELECT * FROM " + quote(md, name) + " WHERE 1 = 0").getMetaData();
			StringBuffer sql = new StringBuffer("INSERT INTO " + quote(md, name) + " (");
			StringBuffer values = new StringBuffer();
			for (int i = 1; i <= cols.getColumnCount(); i++) {
				sql.append((i > 1 ? ", " : "") + quote(md, cols.getColumnName(i)));
				values.append(i > 1 ? ", ?" : "?");
			}
			sql.append(") VALUES (" + values + ")");
			ps = connection.prepareStatement(sql.toString());
			
			Iterator rows = data.getChildren("row").iterator();
			while (rows.hasNext()) {
				// Fields are matched to columns by exact name: a field naming no column is
				// ignored, and among duplicate fields the last one wins.
				Hashtable<String,String> fields = new Hashtable<String,String>();
				Iterator it = ((Element) rows.next()).getChildren("field").iterator();
				while (it.hasNext()) {
					Element field = (Element) it.next();
					fields.put(field.getAttributeValue("name"), field.getText());
				}
				for (int i = 1; i <= cols.getColumnCount(); i++)
					setValue(ps, i, cols.getColumnType(i), fields.get(cols.getColumnName(i)));
				// Every row is added to one batch, which runs once after the loop; an empty data
				// element executes an empty batch and returns 0.
				ps.addBatch();
				count++;
			}
			ps.executeBatch();
		} finally {
			if (ps != null)
				ps.close();
			st.close();
		}
		return count;
	}
	
	/**
	 * Binds a value written by ImportFromMySQL as the given column type.
	 */
	private void setValue(PreparedStatement ps, int i, int type, String value) throws SQLException {
		if (value == null) {
			// The type passed to setNull is the column's java.sql.Types code from the server
			// metadata.
			ps.setNull(i, type);
			return;
		}
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			ps.setBoolean(i, Boolean.parseBoolean(value));
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			// All integer types are bound as long; a value with a fraction or outside the long
			// range throws NumberFormatException.
			ps.setLong(i, Long.parseLong(value));
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			ps.setBigDecimal(i, new BigDecimal(value));
			break;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			ps.setDouble(i, Double.parseDouble(value));
			break;
		case Types.DATE:
			// These parse the JDBC escape formats ImportFromMySQL writes: yyyy-mm-dd, hh:mm:ss,
			// and a timestamp with optional fractional seconds.
			ps.setDate(i, Date.valueOf(value));
			break;
		case Types.TIME:
			ps.setTime(i, Time.valueOf(value));
			break;
		case Types.TIMESTAMP:
			ps.setTimestamp(i, Timestamp.valueOf(value));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			ps.setBytes(i, Base64.getDecoder().decode(value));
			break;
		default:
			// All other types, including CHAR, VARCHAR and text, receive the text exactly as
			// written.
			ps.setString(i, value);
		}
	}
}
