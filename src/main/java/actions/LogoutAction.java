/*
 * Logs out through the window's Context on selection or Ctrl+Shift+L, the counterpart of
 * ConnectAction, which connects through the same Context.
 */
package actions;

import application.Context;
import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class LogoutAction extends Action {

	private UserInterface ui;
	
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/logout.gif");

	public LogoutAction (UserInterface ui) {
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Logout");	
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'L');
		this.setToolTipText("Logout");
	}

	public void run() {
		// The Context is read from the UserInterface when the action runs, not at construction.
		Context cn = ui.getContext();
		cn.logout();
    }
}
