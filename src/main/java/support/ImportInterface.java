package support;

import java.util.Vector;

import org.eclipse.swt.widgets.Text;

/**
 * Reads tables of a database server into XML. The wizard connects, lists the databases, selects
 * one, lists its tables, sets the tables and options, and calls exportData, which answers an XML
 * declaration line followed by one database element.
 */
public interface ImportInterface {
	
	/**
	 * Opens the connection. A wrong password or an unknown database throws.
	 */
	public void initConnection(String server, String port, String database, String user, String password) throws Exception;
	
	public Vector<String> listDatabase() throws Exception;
	
	/**
	 * Connects to the named database; an unknown name throws.
	 */
	public void selectDatabase(String name) throws Exception;
	
	public Vector<String> listTables() throws Exception;
	
	public void setTablesToExportData(Vector<String> tables);
	
	public void setTablesToExportStructure(Vector<String> tables);
	
	/**
	 * Adds the server's product name and version to the database element.
	 */
	public void setInformationDatabaseExport();
	
	public void setContinueOnErrorGeneral();
	
	public void setContinueOnTableNotFound();
	
	public void setContinueOnDatabaseNotFound();
	
	/**
	 * The messages of exportData are appended to this Text on its display's thread.
	 */
	public void setLogText(Text log);
	
	public String exportData() throws Exception;
	
	/**
	 * Closes the connection, if any, ignoring errors.
	 */
	public void forceCloseConnection();
}
