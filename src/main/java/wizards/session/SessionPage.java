/*
 * Collects the server address, port, login and password for a new client session, each as a
 * labelled single-line field on a two-column grid. Every edit in any field runs validate, which
 * sets the page's error message and completeness, so the wizard can finish only while the address
 * and login are non-blank and the port is in range. SessionWizard's performFinish then calls
 * getSession, which reads the fields as they stand.
 */
package wizards.session;

import application.ClientSession;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The only page: server address, port, login and password. Address and port start with the
 * local server's defaults.
 */
public class SessionPage extends WizardPage {

	/**
	 * These fields stay null until createControl runs, so getSession works only after the page has
	 * been built.
	 */
	Text address;
	Text port;
	Text login;
	Text password;

	protected SessionPage() {
		super("SessionPage");
		setTitle("Setup new session");
		setDescription("Please enter the server and your login");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 5;

		ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		};

		// field sets each default before it adds the listener, so the defaults do not run
		// validate.
		address = field(container, "&Server address:", "localhost", validator);
		port = field(container, "&Port:", "8351", validator);
		login = field(container, "&Login:", "", validator);
		password = field(container, "Pass&word:", "", validator);
		// The password is masked but never checked, so an empty password still lets the page
		// complete.
		password.setEchoChar('*');

		// Login starts empty, so the page starts incomplete, matching what validate would report.
		setPageComplete(false);
		setControl(container);
	}

	private Text field(Composite container, String label, String value, ModifyListener validator) {
		Label fieldLabel = new Label(container, SWT.NULL);
		fieldLabel.setText(label);
		Text text = new Text(container, SWT.BORDER | SWT.SINGLE);
		text.setText(value);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(validator);
		return text;
	}

	/**
	 * Checks the fields in screen order and reports only the first fault.
	 */
	private void validate() {
		String message = null;
		if (address.getText().trim().length() == 0) {
			message = "Server address must be specified.";
		} else if (!port.getText().trim().matches("[0-9]{1,5}") || Integer.parseInt(port.getText().trim()) > 65535) {
			message = "Port must be a number from 0 to 65535.";
		} else if (login.getText().trim().length() == 0) {
			message = "Login must be specified.";
		}
		// A null message clears any error shown earlier.
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * A new session with the entered values; its id stays null until the login reply.
	 */
	public ClientSession getSession() {
		ClientSession session = new ClientSession();
		session.setServerAddress(address.getText().trim());
		// This parse succeeds because validate already accepted the same trimmed text.
		session.setServerPort(Integer.parseInt(port.getText().trim()));
		// Login and password are kept untrimmed, so " bob " keeps its spaces, even though validate
		// trims the login before checking it.
		session.setLogin(login.getText());
		session.setPassword(password.getText());
		return session;
	}

}
