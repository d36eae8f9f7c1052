package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.ApplicationWindow;

public class ExitAction extends Action {

	ApplicationWindow _window;

	ImageDescriptor icon = ImageDescriptor.createFromFile(
			(uiClass == null) ?
					(uiClass = classForName("application.UserInterface")) :
						uiClass,
					"/icons/exit.gif");
	static Class uiClass;

	public ExitAction(UserInterface ui) {
		// Stored only as an ApplicationWindow, since run needs nothing but close().
		_window = ui;
		this.setImageDescriptor(icon);
		// The ampersand makes x the menu mnemonic. No accelerator is set.
		this.setText("E&xit");
		this.setToolTipText("Exit application");
	}

	public void run() {
		_window.close();
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
