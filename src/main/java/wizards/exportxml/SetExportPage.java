/*
 * Collects the export location and depth for the XML export wizard. Each edit runs validate: a
 * blank location shows an error and disables Next, and otherwise both texts are copied into
 * ExportXMLWizard and Next is allowed through canContinue. getNextPage copies the texts once more
 * and calls DoExportPage.onEnterPage, so moving forward is what sends the export request.
 */
package wizards.exportxml;

import application.Context;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetExportPage extends WizardPage {

	Context context;
	
	Text location;
	Combo methodCombo;
	Combo idCombo;
	String[] methods = {
			"AES_128",
			"DESede"
	};
	
	/**
	 * Backs canFlipToNextPage; it is set by createControl, validate and updateStatus.
	 */
	private boolean canContinue;
	private Text depth;
	
	protected SetExportPage(Context context) {
		super("SetExportPage");
		
		setTitle("Export to XML");
		setDescription("Please set path to export and depth");
		
		this.context = context;
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		
		Label locationLabel = new Label(container, SWT.NONE);
		locationLabel.setText("&Location:");
	
		location = new Text(container, SWT.BORDER | SWT.SINGLE);
		// Prefilled from the context path joined with the selector, before the modify listener is
		// attached, so this setText does not run validate.
		location.setText(context.getContextPath() + context.getSelector());
		location.setLayoutData(gd);
		location.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		Label depthLabel = new Label(container, SWT.NONE);
		depthLabel.setText("&Depth:");
	
		depth = new Text(container, SWT.BORDER | SWT.SINGLE);
		depth.setText("0");
		depth.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		depth.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// Sets the first state by hand, because validate has not run yet; text made only of
		// whitespace counts as empty.
		if(location.getText().trim().length() == 0) {
			canContinue = false;
			setPageComplete(false);
		} else {
			canContinue = true;
			setPageComplete(true);
		}

		setControl(container);
	}
	
	void onEnterPage() {
		getWizard().getContainer().updateButtons();
		validate();
	}
	
	/**
	 * Only location is checked, and depth passes with any text, even empty; for example, a
	 * location of two spaces shows the error and disables Next.
	 */
	private void validate() {
		if(location.getText().trim().length() == 0) {
			updateStatus("Location to encrypt must be specified.");
			return;
		}
		
		saveData();
		
		canContinue = true;
		getWizard().getContainer().updateButtons();
		
		updateStatus(null);
	}
	
	/**
	 * A null message clears the error message, while a non-null message also blocks Next.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if(message != null) {
			canContinue = false;
			getWizard().getContainer().updateButtons();
		}
	}

	public boolean canFlipToNextPage() {
		return canContinue;
	}

	public void saveData() {
		ExportXMLWizard wzd = (ExportXMLWizard)getWizard();
		wzd.setLocation(location.getText());
		wzd.setDepth(depth.getText());
	}

	/**
	 * Not a plain getter: each call stores the fields and starts a new export through
	 * DoExportPage.onEnterPage.
	 */
	public IWizardPage getNextPage() {
		saveData();
		DoExportPage p = ((ExportXMLWizard)getWizard()).doexport_page;
		p.onEnterPage();
	    return p;
	}

}
