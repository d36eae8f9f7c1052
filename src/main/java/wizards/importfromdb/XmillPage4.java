/*
 * Runs the database export when the wizard reaches this step, shows the importer's log, and
 * collects the destination path for the import. onEnterPage hands the log box to XmillWizard,
 * calls its exportData, and closes the connection afterwards whether or not the export worked. A
 * successful export enables the data-save button and runs validate. validate and updateStatus
 * share canContinue, which canFlipToNextPage reports, so Next is on only after a good export with
 * a non-blank destination. getNextPage stores the destination in the wizard and starts the import
 * on page5.
 */
package wizards.importfromdb;

import application.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XmillPage4 extends WizardPage {
	
	private Context context;
	
	private Text logText;
	private Button saveLogButton;
	private Button saveDataButton;
	
	private String location;
	private String modification;
	private String command;
	private Text locText;
	private boolean canContinue = false;
	private boolean finished = false;
	
	/**
	 * Result of the last export attempt: onEnterPage sets it true before exportData and false if
	 * that throws, and validate refuses to proceed while it is false.
	 */
	boolean canImport = false;
	
	protected XmillPage4() {
		super("ExecuteXmillPage");
		setTitle("Extracting data");
		setDescription("Extracting data from database. See log for information");
	}

	public void createControl(Composite composite) {
		Composite container = new Composite(composite, SWT.NULL);
		GridLayout layout = new GridLayout();
		
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;
		// Fill-horizontal layout data, applied further down to the destination field.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		
		Label logLabel = new Label(container, SWT.NULL);
		logLabel.setText("Operation log: ");
		logText = new Text(container, SWT.MULTI | SWT.BORDER);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		logText.setLayoutData(gd2);
		
		Composite bar = new Composite(container, SWT.NULL);
		GridLayout barlayout = new GridLayout();
		bar.setLayout(barlayout);
		barlayout.numColumns = 2;
		barlayout.verticalSpacing = 5;
		saveLogButton = new Button(bar, SWT.RIGHT);
		saveLogButton.setText("Save log...");
		saveLogButton.setEnabled(true);
		saveLogButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				
				// Declared outside the try so the catch block can close a stream that was opened
				// before the write failed.
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save log to file");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.rsk","*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();
					// Dialog was cancelled
					if (selected == null) return;
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// Written in UTF-8, the charset the server and client speak.
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nLog saved to file: " + selected);
				} catch (Exception exc) {
					logText.append("\nCannot save log to file!");
					try {
						if (out != null) out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		saveDataButton = new Button(bar, SWT.RIGHT);
		saveDataButton.setText("Save data...");
		// Stays off until onEnterPage finishes an export without error, because before that the
		// wizard holds no XML to save.
		saveDataButton.setEnabled(false);
		saveDataButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save data to file");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.xml","*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();
					// Dialog was cancelled
					if (selected == null) return;
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					XmillWizard wizard = (XmillWizard)getWizard();
					// Written in UTF-8, the encoding its XML declaration names, with no length
					// prefix.
					out.write(wizard.getXMLData().getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nData saved to file: " + selected);
				} catch (Exception exc) {
					logText.append("\nCannot save data to file!");
					try {
						if (out != null) out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
				
		Label locLabel = new Label(container, SWT.NULL);
		locLabel.setText("Destination: ");
		locText = new Text(container, SWT.BORDER | SWT.SINGLE);
		locText.setLayoutData(gd);
		XmillWizard wizard = (XmillWizard)getWizard();
		// The default destination is the wizard's context path. The modify listener is added after
		// setText, so this initial value does not run validate.
		locText.setText(wizard.getContextLocation());
		locText.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
		
		// The page starts incomplete and this class never sets it complete; Next is governed by
		// canContinue through canFlipToNextPage instead.
		setPageComplete(false);
		setControl(container);
	}
	
	/**
	 * Called from outside the page when it is entered. The wizard's importer must already exist,
	 * because setLogTextbox and forceClose call it directly. setLogTextbox must run before
	 * exportData so that the importer writes its progress into this page's log.
	 */
	void onEnterPage() {
		canContinue = false;
		XmillWizard wizard = (XmillWizard)getWizard();
		wizard.setLogTextbox(logText);
		canImport = true;
		try {
			wizard.exportData();
		} catch (Exception e) {
			logText.append("An error has occurred while extracting data");
			canImport = false;
			canContinue = false;
			// On failure canContinue stays false, and the buttons are refreshed at once so that
			// Next goes off.
			getWizard().getContainer().updateButtons();
		} finally {
			// Runs on both success and failure, so the database connection is closed as soon as
			// the export attempt ends.
			wizard.forceClose();
		}
		// validate then either stores the location and enables Next, or, with a blank destination,
		// shows a message and turns canContinue back off.
		if (canImport) {
			logText.append( "Done." );
			saveDataButton.setEnabled(true);
			canContinue = true;
			validate();
		}
	}
	
	public boolean canFlipToNextPage() {
		return canContinue;
	}
	
	/**
	 * Runs on each edit of the destination and after a successful export. A blank destination is
	 * checked before the export result, so a blank field after a failed export shows only the
	 * location message.
	 */
	private void validate() {
		if (locText.getText().trim().length() == 0) {
			updateStatus("Import location must be specified.");
			return;
		} if (!canImport) {
			updateStatus("Error on data extraction.");
			return;
		}
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
	}

	/**
	 * A message forces canContinue false and refreshes the buttons, so Next goes off.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if (message != null) {
			canContinue = false;
			getWizard().getContainer().updateButtons();
		}
	}
	
	public void saveData() {
		XmillWizard wizard = (XmillWizard)getWizard();
		wizard.setImportLocation( locText.getText() );
	}
	
	/**
	 * Each call stores the destination and starts a new import on page5 before returning it, so
	 * the import runs every time this method is invoked.
	 */
	public IWizardPage getNextPage() {
		saveData();
		XmillPage5 page = ((XmillWizard)getWizard()).page5;
		page.onEnterPage();
		return page;
	}
	
}
