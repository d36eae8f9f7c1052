/*
 * First page of the database import wizard. It gathers provider, server, port, user name and
 * password for XmillWizard. Picking a provider fills in its default port, and every change to the
 * combo or a text field runs validate. validate requires provider, port and server in that order
 * and shows the first missing one as the error. Only when all three are present does it copy all
 * five values into the wizard and set canContinue, which canFlipToNextPage returns. getNextPage
 * saves again and calls onEnterPage on the wizard's XmillPage1, which opens the connection through
 * the wizard.
 */
package wizards.importfromdb;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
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
	
	private boolean canContinue;
	
	public XmillPage0() {
		super("xmill");
		setTitle("Xmill ");
		setDescription("Set connection parameters");
	}	
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		Label providerlabel = new Label(container, SWT.NULL);
		providerlabel.setText("&Provider:");
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Read-only, so the text is either empty before any choice or exactly one of the two
		// items.
		providerCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		providerCombo.setItems(new String[] {"MySQL", "PostgreSQL"});
		providerCombo.setLayoutData(gd);
		// Both listeners apply the same default port and then validate, so choosing a provider
		// overwrites any port typed earlier; choosing PostgreSQL sets the port to 5432, which also
		// fires the port field's own validate.
		providerCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			public void widgetSelected(SelectionEvent e) {
				if(providerCombo.getText().equals("MySQL")) {
					port.setText("3306");
				}
				else if (providerCombo.getText().equals("PostgreSQL")) {
					port.setText("5432");
				}
				validate();
			}
		});
		providerCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(providerCombo.getText().equals("MySQL")) {
					port.setText("3306");
				}
				else if (providerCombo.getText().equals("PostgreSQL")) {
					port.setText("5432");
				}
				validate();
			}
		});
		
		// Separator spanning both grid columns, marking off the provider, address and credential
		// groups.
		createLine(container, layout.numColumns);
		
		Label label = new Label(container, SWT.NULL);
		label.setText("&Server:");
		server = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		server.setLayoutData(gd);
		server.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		label = new Label(container, SWT.NULL);
		label.setText("&Port:");
		port = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		port.setLayoutData(gd);
		port.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		createLine(container, layout.numColumns);
		
		label = new Label(container, SWT.NULL);
		label.setText("&User:");
		username = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		username.setLayoutData(gd);
		username.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		label = new Label(container, SWT.NULL);
		label.setText("&Password:");
		password = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		password.setLayoutData(gd);
		password.setEchoChar('*');
		password.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		createLine(container, layout.numColumns);
		
		setControl(container);
		// Runs once at build time with nothing chosen, so the page opens showing "Please select
		// provider" with Next disabled.
		validate();
	}
	/**
	 * Adds a horizontal separator label spanning ncol grid columns, so it fills a row of its own.
	 */
	private void createLine(Composite parent, int ncol) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_SOLID);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = ncol;
		line.setLayoutData(gridData);
	}
	
	/**
	 * Clears canContinue and refreshes the buttons before validate re-derives the state, so Next
	 * stays off whenever validation fails.
	 */
	void onEnterPage() {
		canContinue = false;
		getWizard().getContainer().updateButtons();
		validate();
	}
	
	public boolean canFlipToNextPage() {
		return canContinue;
	}
	
	/**
	 * User name and password are never checked; empty ones are saved as empty strings.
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
			canContinue = false;
			return;
		}
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
	}
		
	/**
	 * A message forces canContinue false and refreshes the buttons, so Next goes off. Null leaves
	 * it as validate set it.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if (message != null) {
			canContinue = false;
			getWizard().getContainer().updateButtons();
		}
	}
	/**
	 * Saves the data of the page to the wizard.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard();
		// Values are copied untrimmed although the checks trim them, so a server typed as "  db "
		// passes and is stored with its spaces.
		wizard.setProvider(providerCombo.getText());
		wizard.setServer(server.getText());
		wizard.setServerPort(port.getText());
		wizard.setUsername(username.getText());
		wizard.setPassword(password.getText());
	}
	
	public IWizardPage getNextPage() {
		saveData();
		XmillPage1 page = ((XmillWizard)getWizard()).page1;
		page.onEnterPage();
		return page;
	}
}
