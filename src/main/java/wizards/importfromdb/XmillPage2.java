/*
 * Third import page. It shows all tables the wizard reports for the chosen database in a
 * multi-select list and stores the selected names in the wizard. onEnterPage fetches the list
 * through getFullTablesList; on an exception it shows an error and leaves the list as it was. Each
 * selection change runs validate, which needs at least one table, saves the selection and sets
 * canContinue for canFlipToNextPage. getNextPage saves once more and calls onEnterPage on
 * XmillPage3, which lists just these tables.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class XmillPage2 extends WizardPage {
	/**
	 * Static, so the most recently loaded table names are shared by every instance and fill the
	 * list when the control is built.
	 */
	private static String[] TABLES = new String[0];
	private boolean isDisplaySet = false;
	private List tbList;
	private boolean canContinue = false;
	
	public XmillPage2() {
		super("wizardPage");
		setTitle("XMill Database Importer");
		setDescription("Choose tables");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Choose Tables");
		tbList = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData gdlist = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
		tbList.setLayoutData(gdlist);
		tbList.setItems(TABLES);
		tbList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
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
		Vector tables = new Vector();
		try {
			tables = wizard.getFullTablesList();
		} catch (Exception e) {
			updateStatus("Cannot get tables from database");
			return;
		}
		TABLES = (String[]) tables.toArray(new String[0]);
		tbList.setItems(TABLES);
		getWizard().getContainer().updateButtons();
		validate();
	}
	public boolean canFlipToNextPage() {
		return canContinue;
	}
	private void validate() {
		// Because updateStatus here only sets the message, this branch clears canContinue and
		// refreshes the buttons itself.
		if(tbList.getSelectionCount() == 0) {
			updateStatus("Select at least one table from list");
			canContinue = false;
			getWizard().getContainer().updateButtons();
			return;
		}
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
		
	}
	private void updateStatus(String message) {
		setErrorMessage(message);
	}
	/**
	 * Saves the data of the page to the wizard.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard(); 
		
		// Collects names in the order getSelectionIndices gives; for items [orders, users, items]
		// with indices 0 and 2 selected the vector is [orders, items], and each added name is also
		// printed to standard output.
		Vector tables = new Vector();
		int data_sel = tbList.getSelectionIndices().length;
		for(int i = 0; i < data_sel; i++) {
			System.out.println("Adding " + tbList.getItem(tbList.getSelectionIndices()[i]));
			tables.add(tbList.getItem(tbList.getSelectionIndices()[i]));
		}
		wizard.setTables(tables);
	}
	public IWizardPage getNextPage() {
		saveData();
		XmillPage3 page = ((XmillWizard)getWizard()).page3;
		page.onEnterPage();
		return page;
	}
}
