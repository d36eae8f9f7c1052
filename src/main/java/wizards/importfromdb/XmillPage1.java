/*
 * Second import page. It lists the databases reachable with the connection details from XmillPage0
 * and lets the user pick one, along with four checkbox options. onEnterPage asks the wizard to
 * open the connection and return the database names, fills the list, then validates. Any exception
 * from either call empties the list and shows an error instead. A selection runs validate, which
 * saves the chosen name and all checkbox states to the wizard and enables Next; getNextPage saves
 * again and prepares XmillPage2.
 */
package wizards.importfromdb;

import java.util.Vector;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class XmillPage1 extends WizardPage {
	/**
	 * Static, so the last loaded list is shared by every instance and is what fills the list when
	 * the control is built.
	 */
	private static String[] DATABASES = new String[0];
	private List dbList;
	private boolean canContinue = false;
	private Button insDbInfoCheck;
	private Button tryTableNotFound;
	private Button tryErrorGeneral;
	private Button tryDbNotFound;
	
	public XmillPage1() {
		super("wizardPage");
		setTitle("XMill Database Importer");
		setDescription("Choose database");
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Choose Database:");
		// Without SWT.MULTI at most one database is selected, which saveData reads through
		// getSelectionIndex.
		dbList = new List(container, SWT.BORDER | SWT.V_SCROLL);
		GridData gdlist = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
		dbList.setLayoutData(gdlist);
		dbList.setItems(DATABASES);
		dbList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		
		// The checkboxes have no listeners; their states reach the wizard only when saveData runs,
		// on a list selection or in getNextPage, so toggling one after selecting a database is
		// still picked up on moving on.
		insDbInfoCheck = new Button(container, SWT.CHECK);
		insDbInfoCheck.setText("Import database information");
		insDbInfoCheck.setSelection(false);
		
		tryTableNotFound = new Button(container, SWT.CHECK);
		tryTableNotFound.setText("Continue if a table is not found");
		tryTableNotFound.setSelection(false);
		
		tryDbNotFound = new Button(container, SWT.CHECK);
		tryDbNotFound.setText("Continue if database is not found");
		tryDbNotFound.setSelection(false);
		
		tryErrorGeneral = new Button(container, SWT.CHECK);
		tryErrorGeneral.setText("Force continue on error");
		tryErrorGeneral.setSelection(false);
		
		setControl(container);
		validate();
	}
	private void createLine(Composite parent, int ncol) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_SOLID);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = ncol;
		line.setLayoutData(gridData);
	}
	
	void onEnterPage() {
		canContinue = false;
		XmillWizard wizard = (XmillWizard) getWizard();
		Vector dbs = new Vector();
		try {
			wizard.initDbConnection();
			dbs = wizard.getDatabaseList();
		} catch (Exception e) {
			dbList.setItems(new String[0]);
			updateStatus("Cannot get tables from database");
			return;
		}
		// The cast requires every element of the wizard's vector to be a String.
		DATABASES = (String[]) dbs.toArray(new String[0]);
		getWizard().getContainer().updateButtons();
		dbList.setItems(DATABASES);
		validate();
	}
	public boolean canFlipToNextPage() {
		return canContinue;
	}
	private void validate() {
		if(dbList.getSelectionCount() == 0) {
			updateStatus("Select one database from list");
			return;
		}
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
		
	}
	/**
	 * Only sets the error message; canContinue is left as it was, and onEnterPage is what clears
	 * it at its start.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
	}
	/**
	 * Saves the data of the page to the wizard.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard(); 
		wizard.setDatabase(dbList.getItem(dbList.getSelectionIndex()));
		wizard.setExportDbInfo(insDbInfoCheck.getSelection());
		wizard.setTryOnDatabaseNotfound(tryDbNotFound.getSelection());
		wizard.setTryOnErrorGeneral(tryErrorGeneral.getSelection());
		wizard.setTryOnTableNotfound(tryTableNotFound.getSelection());
	}	
	
	public IWizardPage getNextPage() {
		saveData();
		XmillPage2 page = ((XmillWizard)getWizard()).page2;
		page.onEnterPage();
		return page;
	}
}
