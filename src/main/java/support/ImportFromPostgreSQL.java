package support;

/**
 * Reads PostgreSQL tables into XML through the PostgreSQL JDBC driver, in the same shape as
 * ImportFromMySQL. Tables are listed from the current schema, normally public.
 */
public class ImportFromPostgreSQL extends ImportFromMySQL {
	
	protected String getUrl(String server, String port, String database) {
		return "jdbc:postgresql://" + server + ":" + port + "/" + database;
	}
}
