/*
 * Opens the decryption wizard in a WizardDialog when the action fires from a menu, from a toolbar
 * or on Ctrl+W. The wizard is handed the UserInterface that was given to the constructor.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import wizards.decrypt.DecryptionWizard;

public class DecryptAction extends Action{

	private UserInterface ui;
	
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/decrypt.gif");

	
	public DecryptAction(UserInterface ui){
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Decrypt a node");		
		this.setAccelerator(SWT.CTRL | 'W');
		this.setToolTipText("Decrypt a node");
	}

	public void run() {
		// A fresh wizard is built on every run, so nothing entered in one opening carries into the
		// next.
		DecryptionWizard decryptwizard = new DecryptionWizard(ui);
		// Display.getCurrent() returns null off the SWT UI thread, so run must be called from UI
		// event handling; the dialog is parented to whichever shell is active.
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), decryptwizard);
		dialog.open();		
    }
}
