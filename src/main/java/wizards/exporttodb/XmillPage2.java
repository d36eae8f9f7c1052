/*
 * Shows a log while the extracted data is imported into the chosen server, and lets the user save
 * that log. onEnterPage opens the connection through XmillWizard, points the exporter's log at
 * this page's text box and runs the import. It closes the connection in finally whether or not the
 * import succeeded. Only when nothing threw does it mark the wizard finished and refresh the
 * buttons, which makes Finish available. canFlipToNextPage is always false, so no page follows.
 */
package wizards.exporttodb;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XmillPage2 extends WizardPage {
	/**
	 * This text box is handed to the exporter, which writes its progress here.
	 */
	public Text logText;
	
	private Button saveLogButton;
	
	protected XmillPage2() {
		super("ExecuteXUpdatePage");
		setTitle("Execute importation query");
		setDescription("Importing data. See log for information");
	}
	
	public void createControl(Composite composite) {
		Composite container = new Composite(composite, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;

		Label logLabel = new Label(container, SWT.NULL);
		logLabel.setText("Operation log: ");

		logText = new Text(container, SWT.BORDER | SWT.MULTI
				| SWT.V_SCROLL);

		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);

		logText.setLayoutData(gd2);
		
		
		saveLogButton = new Button(container, SWT.RIGHT);
		saveLogButton.setText("Save log...");
		saveLogButton.setEnabled(true);

		saveLogButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);

					fd.setText("Save log to file");
					fd.setFilterPath(System.getProperty("os.path"));

					String[] filterExt = { "*.txt", "*.*" };
					fd.setFilterExtensions(filterExt);

					String selected = fd.open();

					// Dialog was cancelled
					if (selected == null) return;

					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// Written in UTF-8, the same charset page1 uses for its log.
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();

					logText.append("\nLog saved to file: " + selected);
				} catch (Exception e1) {
					logText.append("\nCannot save log to file!");
					try {
						if (out != null)
							out.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});
		

		// Finish depends on the wizard's canFinish rather than on this flag.
		setPageComplete(false);
		setControl(container);
	}
	
	void onEnterPage() {
		boolean noerrors = true;
		XmillWizard wizard = (XmillWizard) getWizard();
		
		try {
			// The connection must be opened first: it creates the exporter that setLogTextbox and
			// exportData use.
			wizard.initDbConnection();
			wizard.setLogTextbox(logText);
			wizard.exportData();
		}
		catch (Exception e) {
			// Any exception stops the import. Its message is logged, and a null message appears as
			// "null".
			logText.append("An error has occurred! \n" + e.getMessage() + "\n");
			noerrors = false;
		}
		finally {
			// Runs on both the success and failure paths, so the connection is closed before
			// Finish is considered.
			wizard.forceClose();
		}
		
		if (noerrors) {
			wizard.markFinished();
			getWizard().getContainer().updateButtons();
		}
	}

	public boolean canFlipToNextPage() {
		return false;
	}

}
