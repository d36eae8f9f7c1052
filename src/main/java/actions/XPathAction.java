/*
 * Asks for an XPath location in an input dialog filled in with the Context's current path and, on
 * OK, has the Context execute the entered text. Ctrl+F triggers it.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;

public class XPathAction extends Action{

	private UserInterface ui;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/xpath.gif");
	
	public XPathAction(UserInterface ui) {
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Perform XPath search");
		this.setAccelerator(SWT.CTRL | 'F');
		this.setToolTipText("Perform XPath search");
	}
	
	public void run(){
		// The null validator lets any text through, even an empty one; the parent is the window's
		// own shell, not the active shell.
		InputDialog xpathdialog = new InputDialog(ui.getShell(), "Perform XPath search", "Enter XPath location", ui.getContext().getContextPath(), null);
		xpathdialog.open();
		// Cancel or closing the dialog gives a code other than OK, so no query runs.
		if(xpathdialog.getReturnCode() == Window.OK)
			ui.getContext().executeXPath(xpathdialog.getValue());
		
	}
}
