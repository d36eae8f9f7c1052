/*
 * Collects the server connection settings and the source location, and keeps the wizard's Next
 * button in step with whether the required fields are filled. Every field's listener reruns
 * validate. validate checks provider, port, server and source in that order, shows the first blank
 * one as the page error and turns Next off. When all four pass, it copies every field into
 * XmillWizard through saveData and turns Next on. getNextPage saves again and starts page1's work
 * before returning it.
 */
package wizards.exporttodb;

import application.Context;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XmillPage0 extends WizardPage {

	Combo providerCombo;
	Text server;
	Text port;
	Text username;
	Text password;
	/**
	 * canFlipToNextPage reports only this flag. validate and updateStatus change it and then call
	 * updateButtons so the wizard re-reads it.
	 */
	private boolean canContinue;
	Text source;
	
	private Context context;
	private Button tryErrorGeneral;

	public XmillPage0(Context context) {
		super("xmill");
		setTitle("Xmill ");
		this.context=context;
		setDescription("Set connection parameters");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);		
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		Label providerlabel = new Label(container, SWT.NULL);
		providerlabel.setText("&Provider:");

		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		providerCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		providerCombo.setItems(new String[] { "MySQL", "PostgreSQL" });
		providerCombo.setLayoutData(gd);
		// Both the selection and modify listeners set the port default and then validate. Example:
		// choosing PostgreSQL writes 5432 into port, which also fires port's own modify listener,
		// so validate runs twice.
		providerCombo.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Any other text leaves port as it is, but a read-only combo can only hold the two
				// items set above.
				if (providerCombo.getText().equals("MySQL"))
					port.setText("3306");
				else if (providerCombo.getText().equals("PostgreSQL"))
					port.setText("5432");
				
				validate();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		providerCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (providerCombo.getText().equals("MySQL"))
					port.setText("3306");
				else if (providerCombo.getText().equals("PostgreSQL"))
					port.setText("5432");
				
				validate();
			}
		});
		
		// createLine spans the separator across both grid columns, so each label stays in the same
		// row as its field.
		createLine(container, layout.numColumns);
		
		Label serverLabel = new Label(container, SWT.NULL);
		serverLabel.setText("&Server:");

		server = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		server.setLayoutData(gd);
		server.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		Label portLabel = new Label(container, SWT.NULL);
		portLabel.setText("&Port:");

		port = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		port.setLayoutData(gd);
		port.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		
		
		createLine(container, layout.numColumns);
		
		Label usernameLabel = new Label(container, SWT.NULL);
		usernameLabel.setText("&User:");

		username = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		username.setLayoutData(gd);
		username.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		Label pwdLabel = new Label(container, SWT.NULL);
		pwdLabel.setText("&Password:");

		// validate checks neither username nor password, so Next can be enabled with both empty.
		password = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		password.setLayoutData(gd);
		password.setEchoChar('*');
		password.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		createLine(container, layout.numColumns);
		
		Label sourceLabel = new Label(container, SWT.NULL);
		sourceLabel.setText("&Source:");

		source = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		source.setLayoutData(gd);
		// The source is prefilled from the context path, so the first validate passes this check
		// unless that path is blank.
		source.setText(context.getContextPath());
		source.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		createLine(container, layout.numColumns);
		
		// The check box has no listener. Its state reaches the wizard only when saveData runs
		// after a later field change, or in getNextPage.
		tryErrorGeneral=new Button(container, SWT.CHECK);
		tryErrorGeneral.setText("Force continue on error");
		tryErrorGeneral.setSelection(false);		
		
		
		setControl(container);

		// Running validate after setControl makes the initial error message and Next state match
		// the fields. With no provider chosen yet it shows "Please select provider".
		validate();
	}
	
	/**
	 * Adds a horizontal separator that fills one whole row of a grid with ncol columns.
	 */
	private void createLine(Composite parent, int ncol) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL
				| SWT.LINE_SOLID);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = ncol;
		line.setLayoutData(gridData);
	}	
	

	void onEnterPage() {
		// Next is forced off and the buttons refreshed first, so the page starts blocked until
		// validate passes again.
		canContinue = false;
		getWizard().getContainer().updateButtons();
		validate();
		
	}

	public boolean canFlipToNextPage() {
		return canContinue;
	}

	/**
	 * The first blank field wins, and trim makes whitespace count as blank. Example: server "  "
	 * with source empty reports "Please insert server address". Port is not checked as a number,
	 * so any non-blank text passes.
	 */
	private void validate() {
		if (providerCombo.getText().trim().length() == 0) {
			updateStatus("Please select provider");
			return;
		}

		if (port.getText().trim().length() == 0) {
			updateStatus("Please check server port");
			return;
		}
		
		if (server.getText().trim().length() == 0) {
			updateStatus("Please insert server address");
			return;
		}
		
		if (source.getText().trim().length() == 0) {
			updateStatus("Please insert source XPath location");
			return;
		}

		// The values are copied into the wizard before Next is enabled, so the wizard already
		// holds them when the user moves on.
		saveData();

		canContinue = true;
		getWizard().getContainer().updateButtons();

		// A null message clears the error text and leaves canContinue true.
		updateStatus(null);
	}

	/**
	 * A message forces canContinue false and refreshes the buttons, so Next goes off. Null leaves
	 * it as validate set it.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if(message!=null) {
			this.canContinue = false;
			getWizard().getContainer().updateButtons();
		}
	}

	/**
	 * Copies the raw, untrimmed text of each field into the wizard's setters.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard();
		wizard.setProvider(providerCombo.getText());
		wizard.setServer(server.getText());
		wizard.setServerPort(port.getText());
		wizard.setUsername(username.getText());
		wizard.setPassword(password.getText());
		wizard.setSource(source.getText());
		wizard.setTryOnErrorGeneral(tryErrorGeneral.getSelection());
	}

	/**
	 * Each call saves the fields and runs page1.onEnterPage, which sends a new export request,
	 * before the page is handed to the wizard.
	 */
	public IWizardPage getNextPage() {
		saveData();
		XmillPage1 page = ((XmillWizard) getWizard()).page1;
		page.onEnterPage();
		return page;
	}
}
