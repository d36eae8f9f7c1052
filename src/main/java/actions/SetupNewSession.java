/*
 * Starts the session setup wizard in a WizardDialog on selection or Ctrl+Shift+N. The wizard gets
 * the UserInterface given to the constructor.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import wizards.session.SessionWizard;

public class SetupNewSession extends Action {

	private UserInterface ui;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/session.gif");
	
	public SetupNewSession (UserInterface ui) {
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Setup new session");
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'N');
		this.setToolTipText("Setup a new session");
	}
	
	public void run(){
		// Every run builds a new wizard, so a cancelled setup leaves nothing behind in this
		// action.
		SessionWizard sessionwizard = new SessionWizard(ui);
		// The dialog is parented to the active shell, which is found through the UI thread's
		// current Display.
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), sessionwizard);
		dialog.open();
	}
}
