package actions;

import static application.ClientFixture.menu;
import static org.junit.Assert.assertTrue;

import application.UserInterface;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * File > Exit.
 */
public class ExitActionTest {

	@Test
	public void exitClosesTheWindow() {
		UserInterface ui=new UserInterface();
		ui.open();
		Shell shell=ui.getShell();
		menu(ui,"Exit").run();
		assertTrue(shell.isDisposed());
	}
}
