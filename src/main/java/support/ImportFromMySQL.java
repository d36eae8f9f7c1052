package support;

import debug.Debuginfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Base64;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads MySQL or MariaDB tables into XML through the MariaDB JDBC driver. The work is plain JDBC,
 * so ImportFromPostgreSQL only changes the URL.
 * 
 * The XML holds one element per chosen table:
 * <pre>
 * &lt;database name="shop"&gt;
 *   &lt;table name="item"&gt;
 *     &lt;structure&gt;
 *       &lt;column name="id" type="INTEGER" size="10" scale="0" nullable="false" key="true"/&gt;
 *     &lt;/structure&gt;
 *     &lt;data&gt;
 *       &lt;row&gt;&lt;field name="id"&gt;1&lt;/field&gt;&lt;/row&gt;
 *     &lt;/data&gt;
 *   &lt;/table&gt;
 * &lt;/database&gt;
 * </pre>
 * The type is the java.sql.JDBCType name. A NULL value has no field. Booleans are written as
 * true or false, binary values in Base64, dates, times and timestamps in JDBC escape format.
 */
public class ImportFromMySQL extends DatabaseConnection implements ImportInterface {
	
	private String server;
	private String port;
	private String user;
	private String password;
	private String database;
	private Vector<String> tablesData = new Vector<String>();
	private Vector<String> tablesStructure = new Vector<String>();
	private boolean informationDatabaseExport = false;
	private boolean continueOnErrorGeneral = false;
	private boolean continueOnTableNotFound = false;
	private boolean continueOnDatabaseNotFound = false;
	
	public void initConnection(String server, String port, String database, String user, String password) throws Exception {
		this.server = server;
		this.port = port;
		this.user = user;
		this.password = password;
		connection = DriverManager.getConnection(getUrl(server, port, database), user, password);
		new Debuginfo(1, "Connected to " + getUrl(server, port, database));
	}
	
	public Vector<String> listDatabase() throws Exception {
		Vector<String> databases = new Vector<String>();
		ResultSet rs = connection.getMetaData().getCatalogs();
		while (rs.next())
			databases.add(rs.getString(1));
		rs.close();
		return databases;
	}
	
	/**
	 * The new connection is opened before the old one is closed, so a failure keeps the old one.
	 */
	public void selectDatabase(String name) throws Exception {
		Connection selected = DriverManager.getConnection(getUrl(server, port, name), user, password);
		forceCloseConnection();
		connection = selected;
		database = name;
	}
	
	/**
	 * Lists the tables of the selected database, in the current schema for PostgreSQL.
	 */
	public Vector<String> listTables() throws Exception {
		Vector<String> tables = new Vector<String>();
		ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] {"TABLE"});
		while (rs.next())
			tables.add(rs.getString("TABLE_NAME"));
		rs.close();
		return tables;
	}
	
	public void setTablesToExportData(Vector<String> tables) {
		tablesData = tables;
	}
	
	public void setTablesToExportStructure(Vector<String> tables) {
		tablesStructure = tables;
	}
	
	public void setInformationDatabaseExport() {
		informationDatabaseExport = true;
	}
	
	public void setContinueOnErrorGeneral() {
		continueOnErrorGeneral = true;
	}
	
	public void setContinueOnTableNotFound() {
		continueOnTableNotFound = true;
	}
	
	public void setContinueOnDatabaseNotFound() {
		continueOnDatabaseNotFound = true;
	}
	
	/**
	 * Writes the chosen tables of the selected database, the tables for structure first, then the
	 * other tables for data. A missing database or table, or a failing table, is logged and throws
	 * unless the matching continue option is set; then it is left out. A connection closed by
	 * forceCloseConnection is opened again on the selected database.
	 */
	public String exportData() throws Exception {
		if (connection == null)
			selectDatabase(database);
		Element db = new Element("database");
		db.setAttribute("name", database);
		log("Exporting database " + database);
		if (!listDatabase().contains(database)) {
			log("Database " + database + " not found");
			if (!continueOnDatabaseNotFound)
				throw new SQLException("Database " + database + " not found");
		}
		else {
			DatabaseMetaData md = connection.getMetaData();
			if (informationDatabaseExport) {
				Element info = new Element("information");
				info.setAttribute("product", md.getDatabaseProductName());
				info.setAttribute("version", md.getDatabaseProductVersion());
				db.addContent(info);
			}
			Vector<String> existing = listTables();
			Vector<String> chosen = new Vector<String>(tablesStructure);
			for (String name : tablesData)
				if (!chosen.contains(name))
					chosen.add(name);
			for (String name : chosen) {
				if (!existing.contains(name)) {
					log("Table " + name + " not found");
					if (!continueOnTableNotFound)
						throw new SQLException("Table " + name + " not found");
					continue;
				}
				try {
					Element table = new Element("table");
					table.setAttribute("name", name);
					if (tablesStructure.contains(name))
						table.addContent(exportStructure(md, name));
					if (tablesData.contains(name))
						table.addContent(exportRows(md, name));
					db.addContent(table);
					log("Table " + name + " exported");
				} catch (Exception e) {
					log("Error on table " + name + ": " + e.getMessage());
					if (!continueOnErrorGeneral)
						throw e;
				}
			}
		}
		Format format = Format.getRawFormat();
		format.setLineSeparator("\n");
		format.setIndent("  ");
		return new XMLOutputter(format).outputString(new Document(db));
	}
	
	private Element exportStructure(DatabaseMetaData md, String name) throws SQLException {
		Vector<String> keys = new Vector<String>();
		ResultSet rs = md.getPrimaryKeys(connection.getCatalog(), connection.getSchema(), name);
		while (rs.next())
			keys.add(rs.getString("COLUMN_NAME"));
		rs.close();
		
		Element structure = new Element("structure");
		Statement st = connection.createStatement();
		try {
			ResultSetMetaData cols = st.executeQuery("SELECT * FROM " + quote(md, name) + " WHERE 1 = 0").getMetaData();
			for (int i = 1; i <= cols.getColumnCount(); i++) {
				Element column = new Element("column");
				column.setAttribute("name", cols.getColumnName(i));
				column.setAttribute("type", JDBCType.valueOf(cols.getColumnType(i)).getName());
				column.setAttribute("size", String.valueOf(cols.getPrecision(i)));
				column.setAttribute("scale", String.valueOf(cols.getScale(i)));
				column.setAttribute("nullable", String.valueOf(cols.isNullable(i) != ResultSetMetaData.columnNoNulls));
				column.setAttribute("key", String.valueOf(keys.contains(cols.getColumnName(i))));
				structure.addContent(column);
			}
		} finally {
			st.close();
		}
		return structure;
	}
	
	private Element exportRows(DatabaseMetaData md, String name) throws SQLException {
		Element data = new Element("data");
		Statement st = connection.createStatement();
		try {
			ResultSet rows = st.executeQuery("SELECT * FROM " + quote(md, name));
			ResultSetMetaData cols = rows.getMetaData();
			while (rows.next()) {
				Element row = new Element("row");
				for (int i = 1; i <= cols.getColumnCount(); i++) {
					String value = valueOf(rows, i, cols.getColumnType(i));
					if (value != null)
						row.addContent(new Element("field").setAttribute("name", cols.getColumnName(i)).setText(value));
				}
				data.addContent(row);
			}
		} finally {
			st.close();
		}
		return data;
	}
	
	/**
	 * @return the value of column i as written in the XML, null for NULL
	 */
	private String valueOf(ResultSet rows, int i, int type) throws SQLException {
		if (rows.getString(i) == null)
			return null;
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return String.valueOf(rows.getBoolean(i));
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return Base64.getEncoder().encodeToString(rows.getBytes(i));
		case Types.DECIMAL:
		case Types.NUMERIC:
			return rows.getBigDecimal(i).toPlainString();
		case Types.DATE:
			return rows.getDate(i).toString();
		case Types.TIME:
			return rows.getTime(i).toString();
		case Types.TIMESTAMP:
			return rows.getTimestamp(i).toString();
		default:
			return rows.getString(i);
		}
	}
}
