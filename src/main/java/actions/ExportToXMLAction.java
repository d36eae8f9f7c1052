/*
 * Opens the XML export wizard in a WizardDialog. No accelerator is set, and the action reuses the
 * export.gif icon that the database export action also shows.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

import wizards.exportxml.ExportXMLWizard;

public class ExportToXMLAction extends Action {

	private UserInterface ui;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/export.gif");
	 
	public ExportToXMLAction(UserInterface ui) {
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Export data to XML");
		this.setToolTipText("Export data to an XML file");
	}

	public void run() {
      // A new wizard per run keeps each export independent of the previous one.
      ExportXMLWizard exportxmlwizard = new ExportXMLWizard(ui);
      // getCurrent returns null off the UI thread, so run depends on being invoked from SWT event
      // handling.
      WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), exportxmlwizard);
      dialog.open();
	}
}
