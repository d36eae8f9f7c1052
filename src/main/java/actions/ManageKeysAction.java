/*
 * Opens the key management dialog on Ctrl+Shift+K or on selection, giving it the active shell as
 * parent and the window's Context.
 */
package actions;

import application.UserInterface;

import keymanager.ManageKeysDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ManageKeysAction extends Action {

	private UserInterface ui;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/keys.gif");
	
	public ManageKeysAction (UserInterface ui) {
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Manage keys");
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'K');
		this.setToolTipText("Manage security keys");
	}

	public void run() {
	    // The shell and the Context are both looked up at each run; Display.getCurrent() needs the
	    // UI thread.
	    ManageKeysDialog mkd = new ManageKeysDialog(Display.getCurrent().getActiveShell(), ui.getContext());
	    mkd.open();
	  
	}
}
