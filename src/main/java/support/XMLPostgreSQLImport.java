package support;

/**
 * Writes a database element in the shape of ImportFromMySQL into PostgreSQL through the
 * PostgreSQL JDBC driver, creating the tables in the current schema, normally public.
 */
public class XMLPostgreSQLImport extends XMLMySQLImporter {
	
	protected String getUrl(String server, String port, String database) {
		return "jdbc:postgresql://" + server + ":" + port + "/" + database;
	}
	
	/**
	 * template0 is copied, which, unlike template1, no other connection can hold open.
	 */
	protected String getCreateOptions() {
		return " TEMPLATE template0";
	}
	
	protected String getType(String type, int size, int scale) {
		switch (type) {
		case "BIT":
		case "BOOLEAN":
			return "BOOLEAN";
		case "TINYINT":
		case "SMALLINT":
			return "SMALLINT";
		case "INTEGER":
			return "INTEGER";
		case "BIGINT":
			return "BIGINT";
		case "DECIMAL":
		case "NUMERIC":
			if (size < 1 || size > 1000)
				return "NUMERIC";
			return "NUMERIC(" + size + "," + scale + ")";
		case "REAL":
			return "REAL";
		case "FLOAT":
		case "DOUBLE":
			return "DOUBLE PRECISION";
		case "DATE":
			return "DATE";
		case "TIME":
			return "TIME";
		case "TIMESTAMP":
			return "TIMESTAMP";
		case "BINARY":
		case "VARBINARY":
		case "LONGVARBINARY":
		case "BLOB":
			return "BYTEA";
		case "CHAR":
			if (size >= 1 && size <= 10485760)
				return "CHAR(" + size + ")";
			break;
		case "VARCHAR":
			if (size >= 1 && size < 65535)
				return "VARCHAR(" + size + ")";
			break;
		}
		return "TEXT";
	}
}
