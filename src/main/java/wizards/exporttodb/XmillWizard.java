/*
 * Holds the state shared by the three export pages and runs the import. page0 and page1 store
 * their settings through the setters. page2 calls initDbConnection, setLogTextbox and exportData
 * in that order, then forceClose, and markFinished switches canFinish on. The provider string
 * selects which ExportInterface implementation does the work.
 */
package wizards.exporttodb;

import application.Context;
import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Text;

import support.ExportInterface;
import support.XMLMySQLImporter;
import support.XMLPostgreSQLImport;

public class XmillWizard extends Wizard {
	
	public XmillPage0 page0;
	public XmillPage1 page1;
	public XmillPage2 page2;
	/**
	 * Starts false and is only ever set to true, by markFinished.
	 */
	private boolean finished;

	
	private String provider;
	private String server;
	private String port;
	private String user;
	private String password;
	private String db;
	
	/**
	 * Null until initDbConnection picks an implementation. setLogTextbox, exportData and
	 * forceClose all call it.
	 */
	ExportInterface exporter;
	
	private UserInterface ui;
	
	/**
	 * First holds page0's location, then the XML that page1 extracted.
	 */
	private String source;
	private boolean tryContinueOnErrorGeneral;
	
	public XmillWizard(UserInterface ui){
		super();
		this.ui=ui;
		setNeedsProgressMonitor(true);
	}
	
	public void addPages(){
		page0 = new XmillPage0(ui.getContext());
		page1=new XmillPage1();
		page2=new XmillPage2();
		addPage(page0);
		addPage(page1);
		addPage(page2);
	}
	
	/**
	 * Finishing only closes the wizard, because page2 has already done the import.
	 */
	public boolean performFinish(){
		return true;
	}
	
	/**
	 * Replaces the page-complete check. This is true only after page2 calls markFinished.
	 */
	public boolean canFinish() {
		return finished;
	}
	
	public void markFinished() {
		finished = true;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getServer() {
		return server;
	}
	
	public void setServerPort(String port) {
		this.port = port;
	}
	
	public String getServerPort() {
		return port;
	}
	
	public void setUsername(String user) {
		this.user = user;
	}
	
	public String getUsername() {
		return user;
	}
	
	public void setPassword(String pwd) {
		this.password = pwd;
	}
	
	public String getPassword() {
		return password;
	}

	public void initDbConnection() throws Exception {
		// A provider other than these two leaves the exporter unchanged. The initial database is
		// empty for MySQL and template1 for PostgreSQL; exportData then selects the real target
		// database.
		if (provider.equals("MySQL")) {
			exporter = new XMLMySQLImporter();
			exporter.initConnection(server, port, "", user, password);
		}
		else if (provider.equals("PostgreSQL")) {
			exporter = new XMLPostgreSQLImport();
			exporter.initConnection(server, port, "template1", user, password);
		}
	}

	public void setDatabase(String database) {
		this.db = database;
	}

	public void setLogTextbox(Text log) {
		exporter.setLogText(log);
	}
	
	public void exportData() throws Exception {
		// The flag is only ever switched on; with the box unchecked the call is skipped.
		if(tryContinueOnErrorGeneral)
			exporter.setContinueOnErrorGeneral();
		// The target database is selected before the source is set and the export runs.
		exporter.selectDatabase(db);
		exporter.setSource(source);
		exporter.exportData();
	}
	
	public String getContextLocation() {
		return ui.getContext().getContextPath();
	}

	public Context getContext() {
		return ui.getContext();
	}

	public void setSource(String text) {
		this.source=text;		
	}

	public String getSource() {
		return source;
	}

	public void setTryOnErrorGeneral(boolean selection) {
		tryContinueOnErrorGeneral=selection;
		// Prints the selection to standard output each time a page saves its data.
		System.out.println("Valore selezione: "+selection);
		
	}

	public void forceClose() {
		exporter.forceCloseConnection();
		
	}
	
	
}
