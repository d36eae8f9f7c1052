/*
 * Toolbar action that opens the add-key wizard modally over the key dialog and, once the wizard
 * closes, reloads the key list from the context so the table shows the result.
 */
package keymanager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;

import wizards.addkey.AddKeyWizard;

final class AddKeyAction extends Action {

	final ManageKeysDialog dialog;

	AddKeyAction(final ManageKeysDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	public void run() {
		AddKeyWizard addkeywizard = new AddKeyWizard(dialog._context);
		WizardDialog dialog = new WizardDialog(
							      this.dialog.getShell(), addkeywizard);
		dialog.open();
		this.dialog.keys = this.dialog._context.getKeys();
		this.dialog.tableViewer.setInput(this.dialog.keys);
	}
}
