/*
 * Opens the namespace bindings dialog on selection or Ctrl+Shift+B, passing the active shell as
 * its parent and the Context from the UserInterface.
 */
package actions;

import application.UserInterface;

import alvador.ManageNamespacesDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ManageNamespacesAction extends Action{

	private UserInterface ui;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/namespaces.gif");
	
	public ManageNamespacesAction (UserInterface ui) {
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Manage namespaces");
		this.setAccelerator(SWT.CTRL | SWT.SHIFT | 'B');
		this.setToolTipText("Manage namespaces bindings");
	}

	public void run() {
	    // Nothing is cached here: the active shell and Context are fetched anew each time, and
	    // getCurrent returns null off the UI thread.
	    ManageNamespacesDialog mnd = new ManageNamespacesDialog(Display.getCurrent().getActiveShell(), ui.getContext());
	    mnd.open();
	  
	}
}
