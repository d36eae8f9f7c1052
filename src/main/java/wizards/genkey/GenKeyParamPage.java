/*
 * First page of the key generation wizard. It collects a method from a fixed list and, for the two
 * symmetric methods, a password, then copies both into GenKeyWizard. Every edit of either widget
 * runs validate. validate enables or disables the password field, sets the page error message and
 * sets the private canContinue flag that canFlipToNextPage returns; on success it also saves the
 * data. Moving on calls saveData again and then onEnterPage of the wizard's ExecuteGenKeyPage
 * before returning it, so that page sees the current values.
 */
package wizards.genkey;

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

public class GenKeyParamPage extends
		WizardPage {
	Context context;
	Text password;
	Combo algorithmName;
	/**
	 * Items of the read-only combo; validate compares the chosen text with the first two names
	 * literally, so renaming them here also changes which methods get a password.
	 */
	String methods[] = {"AES_128","DESede","RSA_V1_5"};
	
	
	private boolean canContinue;
	
	protected GenKeyParamPage(Context context) {
		super("GenKeyParameters");
		setTitle("Key Generation");
		setDescription("Setup key parameters");
		this.context = context;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		
		// algorithm name
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		Label label = new Label(container, SWT.NULL);
		label.setText("&Method:");
		algorithmName = new Combo(container, SWT.READ_ONLY);
		algorithmName.setItems(methods);
		algorithmName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		algorithmName.setLayoutData(gd);
		/** end algorithm name */
		
		
		// password
		label = new Label(container, SWT.NULL);
		label.setText("&Password:");
		password = new Text(container, SWT.SINGLE | SWT.BORDER);
		password.setText("");
		password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		password.setEchoChar('*');
		password.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		// Starts disabled; validate turns it on only once AES_128 or DESede is the chosen method.
		password.setEnabled(false);
		/** end password */
		
		canContinue = false;
		
		setPageComplete(false);
		setControl(container);
	}
	
	void onEnterPage() {
		validate();
		getWizard().getContainer().updateButtons();
	}
	
	private void validate() {
		if(algorithmName.getText().trim().length() == 0) {
			updateStatus("A method must be specified.");
			return;
		}
		// only the symmetric methods need a password
		if(algorithmName.getText().equals("AES_128") || algorithmName.getText().equals("DESede"))
			password.setEnabled(true);
		else
			password.setEnabled(false);
		// For RSA_V1_5 the field is disabled, so an empty password passes here, and saveData still
		// stores whatever text the field holds.
		if(password.getEnabled()) {
			if(password.getText().trim().length() == 0) {
				updateStatus("A password must be specified.");
				return;
			}
		}
		
		saveData();
		canContinue = true;
		getWizard().getContainer().updateButtons();
		updateStatus(null);
	}
	
	/**
	 * A non-null message also clears canContinue and refreshes the buttons; null only clears the
	 * message and leaves canContinue as validate set it.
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
	
	/**
	 * Saves the data of the page to the wizard.
	 */
	public void saveData() {
		GenKeyWizard wizard = (GenKeyWizard) getWizard();
		wizard.setAlgorithmName(new String(algorithmName.getText()));
		wizard.setPassword(new String(password.getText()));
	}
	
	public IWizardPage getNextPage() {
		saveData();
		// Uses the public page field set in GenKeyWizard.addPages and calls onEnterPage on it
		// before returning it as the next page.
		ExecuteGenKeyPage page = ((GenKeyWizard)getWizard()).dogenkey_page;
		page.onEnterPage();
		return page;
	}
}
