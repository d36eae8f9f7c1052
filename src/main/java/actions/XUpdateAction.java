/*
 * Opens the XUpdate query wizard in a WizardDialog when the action is chosen or Ctrl+U is pressed.
 * The wizard is handed the UserInterface kept by the constructor.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import wizards.xupdate.XUpdateWizard;

public class XUpdateAction extends Action{
	
	private UserInterface ui;
	
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/xupdate.gif");
	
	public XUpdateAction(UserInterface ui){
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Execute XUpdate query");
		this.setAccelerator(SWT.CTRL | 'U');
		this.setToolTipText("Execute XUpdate query");
	}
	
	public void run(){
		// A new wizard is created on each run, so fields filled in earlier are not kept.
		XUpdateWizard xupdatewizard = new XUpdateWizard(ui);
		// getCurrent only returns a Display on the UI thread; the active shell becomes the parent.
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), xupdatewizard);
		dialog.open();
	}
}
