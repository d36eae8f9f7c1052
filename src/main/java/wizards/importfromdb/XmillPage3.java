/*
 * Fourth import page. It offers the tables chosen on XmillPage2 twice, once for exporting
 * structure and once for exporting data, each as a multi-select list. onEnterPage reloads both
 * lists from the wizard's getTablesList. validate passes when either list has a selection;
 * saveData then sends both selections to the wizard as separate vectors and Next is enabled.
 * getNextPage saves again and prepares XmillPage4.
 */
package wizards.importfromdb;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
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

public class XmillPage3 extends WizardPage {
	/**
	 * Per-instance arrays, empty until onEnterPage fills them from the wizard.
	 */
	private String[] STRUCTURE = new String[0];
	private String[] DATA = new String[0];
	private boolean canContinue = false;
	private List structureList;
	private List dataList;
	@SuppressWarnings("unused")
	private ISelection selection;
	private boolean isDisplaySet = false;
	
	public XmillPage3() {
		super("wizardPage");
		setTitle("XMill Database Importer");
		setDescription("Export structure and export data from database");
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		
		// structure export
		Label label = new Label(container, SWT.NULL);
		label.setText("&Export structure from...");
		
		structureList = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData gdlist = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
		structureList.setLayoutData(gdlist);
		structureList.setItems(STRUCTURE);
		structureList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		/* end structure export */
		
		label = new Label(container, SWT.NULL);
		// The default one-column grid stacks label, list, the unlabelled spacer label just above,
		// label and list vertically; setting the layout after adding children still takes effect
		// when the container is laid out.
		container.setLayout(layout);
		
		// data export
		label = new Label(container, SWT.NULL);
		label.setText("&Export data from...");
		
		dataList = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
		dataList.setLayoutData(gd);
		dataList.setItems(DATA);
		dataList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});
		/* end data export */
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
		// get user-selected tables from wizard
		Vector tables = wizard.getTablesList();
		// Both arrays come from the same vector, so both lists show the same names and replacing
		// the items discards any selection made on an earlier visit.
		DATA = (String[]) tables.toArray(new String[0]);
		dataList.setItems(DATA);
		STRUCTURE = (String[]) tables.toArray(new String[0]);
		structureList.setItems(STRUCTURE);
		getWizard().getContainer().updateButtons();
		validate();
	}
	public boolean canFlipToNextPage() {
		return canContinue;
	}
	private void validate() {
		// Either list alone is enough: one structure selection and none for data passes, and
		// saveData then sends [that table] for structure and an empty vector for data.
		if(dataList.getSelectionCount() == 0 && structureList.getSelectionCount() == 0) {
			updateStatus("Select at least a table from one or both lists");
			return;
		}
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
	}
	/**
	 * A non-null message clears canContinue and refreshes the buttons. Null leaves it as validate
	 * set it.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if(message != null) {
			canContinue = false;
			getWizard().getContainer().updateButtons();
		}
	}
	/**
	 * Saves the data of the page to the wizard.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard(); 
		
		// Selected names are gathered in selection-index order; a table chosen in both lists
		// appears in both vectors.
		Vector structureTables = new Vector();
		int struct_sel = structureList.getSelectionIndices().length;
		for(int i = 0; i < struct_sel; i++) {
			structureTables.add(structureList.getItem(structureList.getSelectionIndices()[i]));
		}
		wizard.setTablesToExportStructure(structureTables);
		
		Vector dataTables = new Vector();
		int data_sel = dataList.getSelectionIndices().length;
		for(int i = 0; i < data_sel; i++) {
			dataTables.add(dataList.getItem(dataList.getSelectionIndices()[i]));
		}
		wizard.setTablesToExportData(dataTables);
	}
	public IWizardPage getNextPage() {
		saveData();
		XmillPage4 page = ((XmillWizard)getWizard()).page4;
		page.onEnterPage();
		return page;
	}
}
