package wizards.session;

import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;

/**
 * Sets up the connection details of a new session. Finish gives the context a new ClientSession
 * and puts the window in the not-connected state, so that Connect can follow.
 */
public class SessionWizard extends Wizard {

	public SessionPage session_page;
	private UserInterface ui;

	public SessionWizard(UserInterface ui) {
		this.ui = ui;
		setWindowTitle("Setup new session");
	}

	public void addPages() {
		session_page = new SessionPage();
		addPage(session_page);
	}

	public boolean performFinish() {
		ui.getContext().setSession(session_page.getSession());
		ui.setupNotConnectedActions();
		return true;
	}

}
