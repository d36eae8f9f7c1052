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
	 * Initialised per instance before the constructor body runs. The static uiClass cache is
	 * filled by the first instance.
	 */
	ImageDescriptor icon = ImageDescriptor.createFromFile(
			(uiClass == null) ?
					 (uiClass = classForName("application.UserInterface")) :
						 uiClass,
					 "/icons/import.gif");
	static Class uiClass;

	
	public ImportFromDbAction(UserInterface ui){
		super();
		this.ui = ui;
		this.setImageDescriptor(icon);
		this.setText("Import from database");
		this.setToolTipText("Import data from other database");
	}

	public void run() {
      // The import resolves this to wizards.importfromdb.XmillWizard, not the export wizard of the
      // same name.
      XmillWizard xmillwizard = new XmillWizard(ui);
      WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), xmillwizard);
      dialog.open();	
    }

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
