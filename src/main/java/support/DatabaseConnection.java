package support;

import debug.Debuginfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.eclipse.swt.widgets.Text;

/**
 * The JDBC connection and the wizard's log shared by the importers and the exporters. The URL is
 * MariaDB's; the PostgreSQL classes change it.
 */
public abstract class DatabaseConnection {
	
	protected Connection connection;
	private Text logText;
	
	/**
	 * @return the JDBC URL of a database on the server, the server's default for ""
	 */
	protected String getUrl(String server, String port, String database) {
		return "jdbc:mariadb://" + server + ":" + port + "/" + database;
	}
	
	public void setLogText(Text log) {
		logText = log;
	}
	
	/**
	 * Quotes an identifier with the server's quote character, doubling that character inside.
	 */
	static String quote(DatabaseMetaData md, String name) throws SQLException {
		String q = md.getIdentifierQuoteString();
		return q + name.replace(q, q + q) + q;
	}
	
	/**
	 * Appends a line to the log Text on the thread of its display; without a Text only the debug
	 * output gets it.
	 */
	protected void log(final String message) {
		new Debuginfo(1, message);
		if (logText == null)
			return;
		logText.getDisplay().syncExec(new Runnable() {
			public void run() {
				logText.append(message + "\n");
			}
		});
	}
	
	public void forceCloseConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			new Debuginfo(2, "Cannot close connection: " + e.getMessage());
		}
		connection = null;
	}
}
