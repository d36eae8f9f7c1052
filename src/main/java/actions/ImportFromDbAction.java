/*
 * Opens the database import wizard in a WizardDialog when chosen from a menu or toolbar; no
 * accelerator is assigned.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

import wizards.importfromdb.XmillWizard;

public class ImportFromDbAction extends Action{

	private UserInterface ui;
	
	/**
	 * Initialised per instance before the constructor body runs.
	 */
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/import.gif");

	
	public ImportFromDbAction(UserInterface ui){
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Import from database");
		this.setToolTipText("Import data from other database");
	}

	public void run() {
      // XmillWizard here is the wizards.importfromdb class, not the same-named export wizard; a
      // fresh instance is made on every run.
      XmillWizard xmillwizard = new XmillWizard(ui);
      // The dialog's parent is the shell active at that moment, found through the UI thread's
      // Display.
      WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), xmillwizard);
      dialog.open();	
    }
}
