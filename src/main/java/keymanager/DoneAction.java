/*
 * Toolbar action that closes the key dialog by disposing its shell, which ends the dialog's event
 * loop.
 */
package keymanager;

import org.eclipse.jface.action.Action;

final class DoneAction extends Action {
	final ManageKeysDialog dialog;

	DoneAction(final ManageKeysDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	public void run() {
		dialog.disposeDialog();
	}
}
