/*
 * JFace action that connects through the window's Context when chosen from a menu or toolbar or
 * pressed as Ctrl+Shift+C.
 */
package actions;

import application.Context;
import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

public class ConnectAction extends Action {
	private UserInterface ui;
	
	/**
	 * Field initialisers run before the constructor body, so the descriptor already exists when
	 * setImageDescriptor reads it.
	 */
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/connect.gif");

	public ConnectAction(UserInterface ui) {
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Connect");
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'C');
		this.setToolTipText("Connect");
	}

	public void run() {
		// The Context is looked up at each run rather than kept in a field of this action.
		Context cn = ui.getContext();

		cn.connect();
	}
}
