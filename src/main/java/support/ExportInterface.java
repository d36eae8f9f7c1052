package support;

import org.eclipse.swt.widgets.Text;

/**
 * Writes a database element, as the importers produce it, into a database server. The wizard
 * connects, selects the database name, sets the source XML and calls exportData, which creates the
 * database when it is missing, then its tables and their rows.
 */
public interface ExportInterface {
	
	/**
	 * Opens the connection. A wrong password or an unknown database throws.
	 */
	public void initConnection(String server, String port, String database, String user, String password) throws Exception;
	
	public void selectDatabase(String name);
	
	/**
	 * @param xml a database element, without XML declaration
	 */
	public void setSource(String xml);
	
	public void setContinueOnErrorGeneral();
	
	/**
	 * The messages of exportData are appended to this Text on its display's thread.
	 */
	public void setLogText(Text log);
	
	public void exportData() throws Exception;
	
	/**
	 * Closes the connection, if any, ignoring errors.
	 */
	public void forceCloseConnection();
}
