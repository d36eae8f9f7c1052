/*
 * Holds the state that the six import pages share: connection settings, the chosen database and
 * tables, the export options, the exported XML and the import destination. Pages write into it
 * through setters, and it forwards the work to an ImportInterface that initDbConnection chooses by
 * provider. The importer must exist before setLogTextbox, exportData, getFullTablesList or
 * forceClose is called; getDatabaseList creates it on first use. Finish is enabled only after
 * markFinished, which page5 calls when the import succeeds.
 */
package wizards.importfromdb;

import application.Context;
import application.UserInterface;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Text;

import support.ImportFromMySQL;
import support.ImportFromPostgreSQL;
import support.ImportInterface;

public class XmillWizard extends Wizard {

	public XmillPage0 page0;
	public XmillPage1 page1;
	public XmillPage2 page2;
	public XmillPage3 page3;
	public XmillPage4 page4;
	public XmillPage5 page5;
	/**
	 * Set only by markFinished, and returned by canFinish.
	 */
	private boolean finished;
	
    private String provider;
    private String server; 
    private String port;
	private String user;
	private String password;
	private String db;
	/**
	 * Created by initDbConnection; it stays null if the provider matches neither supported name.
	 */
	ImportInterface importer;
	private Vector dblist;
	private Vector tblist;
	private Vector tbtoexport;
	private Vector tbtoexportdata;
	private Vector tbtoexportstructure;
	private String xmldata;
	private String importloc;
	private String contextlocation;
	private Vector tables;
	private UserInterface ui;
	
	private boolean exportDbInfo = false;
	private boolean tryContinueOnErrorGeneral;
	private boolean tryContinueOnDatabaseNotFound;
	private boolean tryContinueOnTableNotFound;

	public XmillWizard(UserInterface ui) {	
		this.ui = ui;
		this.contextlocation = ui.getContext().getContextPath();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * The order of the addPage calls fixes the page order. Only page5 receives the application
	 * context, which it uses for the session and the display.
	 */
	public void addPages() {
		page0 = new XmillPage0();
		page1 = new XmillPage1();
		page2 = new XmillPage2();
		page3 = new XmillPage3();
		page4 = new XmillPage4();
		page5 = new XmillPage5(ui.getContext());
		
		addPage(page0);
		addPage(page1);
		addPage(page2);
		addPage(page3);
		addPage(page4);
		addPage(page5);
	}
	
	/**
	 * Does no work and always accepts, because page5 has already run the import by the time Finish
	 * is enabled.
	 */
	public boolean performFinish() {	
		return true;
	}

	public boolean canFinish() {
		return finished;
	}
	
	public void markFinished() {
		finished = true;
	}
	
	public void setProvider(String provider){
		this.provider = provider;
	}
	
	public String getProvider(){
		return provider;
	}
	
	public void setServer(String server){
		this.server = server;
	}
	
	public String getServer() {
		return this.server;
	}
	
		
	public void setServerPort(String port){
		this.port = port;
	}
	
	public String getServerPort(){
		return port;
	}
	
	public void setUsername(String user){
		this.user = user;
	}
	
	public String getUsername(){
		return user;
	}
	
	public void setPassword(String pwd){
		this.password = pwd;
	}

	public String getPassword(){
		return password;
	}
	
	public void initDbConnection() throws Exception{
		// The provider must be non-null, and the comparison is exact, so "mysql" matches neither
		// branch. Each provider connects with its own fixed database argument.
		if(this.provider.equals("MySQL")){
			importer = new ImportFromMySQL();	
			importer.initConnection(this.server, this.port, "", this.user, this.password);			
		}
		else if(this.provider.equals("PostgreSQL")){
			importer = new ImportFromPostgreSQL();
			importer.initConnection(this.server, this.port, "template1", this.user, this.password);
		}
		
	}
	
	public Vector getDatabaseList() throws Exception{
		// The importer is built only on the first call and reused afterwards, keeping the provider
		// and credentials it was built with.
		if(importer==null){
			initDbConnection();
		}
		dblist =  importer.listDatabase();
		return dblist;
	}
			
	public void setDatabase(String database){
		db = database; 
	}
	
	public Vector getTablesList(){
		return tables;
	}
			
	public void setTablesToExportData(Vector tables){
		tbtoexportdata = tables; 
	}

	public void setTablesToExportStructure(Vector tables){
		tbtoexportstructure = tables;
	}
	
	public void setLogTextbox(Text log) {
		importer.setLogText(log);
	}	
	
	/**
	 * An option is passed to the importer only when it is true; a false option makes no call. The
	 * table lists and options must be set before importer.exportData runs, and its result becomes
	 * the XML that pages 4 and 5 read.
	 */
	public void exportData() throws Exception {
		if (exportDbInfo)
			importer.setInformationDatabaseExport();
		
		if (tryContinueOnErrorGeneral)
			importer.setContinueOnErrorGeneral();
		if ( tryContinueOnTableNotFound )
			importer.setContinueOnTableNotFound();
		if (tryContinueOnDatabaseNotFound)
			importer.setContinueOnDatabaseNotFound();
		importer.setTablesToExportData( tbtoexportdata );
		importer.setTablesToExportStructure( tbtoexportstructure );
		xmldata = importer.exportData();
	}
	
	public String getXMLData() {
		return xmldata;
	}
	
	public void setImportLocation(String text) {
		importloc = text;
	}
		
	public String getImportLocation() {
		return importloc;
	}
	
	public String getContextLocation() {
		return contextlocation;
	}
	
	public void setTables(Vector tables) {
		this.tables = tables;
		
	}
	
	/**
	 * setDatabase must be called first, because the stored name is selected before the tables are
	 * listed.
	 */
	public Vector getFullTablesList() throws Exception{
		importer.selectDatabase(db);
		tblist = importer.listTables();
		return tblist;
	}
	public Context getContext() {
		return ui.getContext();
	}
	
	public void setExportDbInfo(boolean selection) {
		this.exportDbInfo = selection;
	}
	
	public void setTryOnTableNotfound(boolean selection) {
		tryContinueOnTableNotFound = selection;
		
	}
	public void setTryOnDatabaseNotfound(boolean selection) {
		tryContinueOnDatabaseNotFound = selection;
		
	}
	
	public void setTryOnErrorGeneral(boolean selection) {
		tryContinueOnErrorGeneral = selection;
		
	}

	/**
	 * Closes the importer's connection; page4 calls this after each export attempt.
	 */
	public void forceClose() {
		importer.forceCloseConnection();
	}
	
}
