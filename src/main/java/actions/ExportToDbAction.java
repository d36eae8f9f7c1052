/*
 * Opens the database export wizard in a WizardDialog parented to the active shell. No keyboard
 * accelerator is set for this action.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

import wizards.exporttodb.XmillWizard;

public class ExportToDbAction extends Action{
	
	private UserInterface ui;
	
	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/export.gif");

	public ExportToDbAction(UserInterface ui) {
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Export to database");
		this.setToolTipText("Export data to other database");
	}

	public void run() {
      // This XmillWizard comes from wizards.exporttodb; ImportFromDbAction builds a same-named
      // class from another package, so the import decides the direction.
      XmillWizard xmillwizard = new XmillWizard(ui);
      // Display.getCurrent() only works on the UI thread.
      WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), xmillwizard);
      dialog.open();
	}
}
