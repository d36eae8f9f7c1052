/*
 * Closes the application window when triggered. The UserInterface is stored only as an
 * ApplicationWindow, which the assignment requires it to be.
 */
package actions;

import application.UserInterface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.ApplicationWindow;

public class ExitAction extends Action {

	ApplicationWindow _window;

	ImageDescriptor icon = ImageDescriptor.createFromFile(UserInterface.class, "/icons/exit.gif");

	public ExitAction(UserInterface ui) {
		_window = ui;
		this.setImageDescriptor(icon);
		// The ampersand makes x the menu mnemonic; unlike most sibling actions, no accelerator is
		// set.
		this.setText("E&xit");
		this.setToolTipText("Exit application");
	}

	public void run() {
		_window.close();
	}
}
