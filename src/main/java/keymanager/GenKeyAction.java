/*
 * Toolbar action that opens the key-generation wizard in a modal dialog over the key dialog's
 * shell, handing it the dialog's shared context.
 */
package keymanager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;

import wizards.genkey.GenKeyWizard;

final class GenKeyAction extends Action {
	
	final ManageKeysDialog dialog;


	GenKeyAction(final ManageKeysDialog dialog, String name) {
		super(name);
		this.dialog   = dialog;
		
	}

	public void run() {
                GenKeyWizard genkeywizard = new GenKeyWizard(dialog._context);
                WizardDialog  wizardDialog= new WizardDialog(dialog.getShell(), genkeywizard);
                // open blocks until the wizard is closed.
                wizardDialog.open();
	}
}
