/*
 * Opens the encryption wizard in a WizardDialog when triggered from a menu, from a toolbar or on
 * Ctrl+E. The wizard receives the UserInterface stored by the constructor.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

import wizards.encrypt.EncryptionWizard;

public class EncryptAction extends Action{

	private UserInterface ui;
	
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/encrypt.gif");

	
	public EncryptAction(UserInterface ui){
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Encrypt a node");		
		this.setAccelerator(SWT.CTRL | 'E');
		this.setToolTipText("Encrypt a node");
	}

	public void run() {
		// Each run creates a new wizard instance, so no page state survives from an earlier
		// opening.
		EncryptionWizard encryptwizard = new EncryptionWizard(ui);
		// getCurrent only yields a Display on the UI thread, and the active shell becomes the
		// dialog's parent.
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), encryptwizard);
		dialog.open();		
    }
}
