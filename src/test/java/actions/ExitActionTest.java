package actions;

import static application.ClientFixture.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.UserInterface;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * File > Exit, from a main window that opens as large as the display's client area.
 */
public class ExitActionTest {

	@Test
	public void exitClosesTheWindow() {
		UserInterface ui=new UserInterface();
		ui.open();
		Shell shell=ui.getShell();
		Rectangle area=shell.getDisplay().getClientArea();
		assertEquals(new Point(area.width,area.height),shell.getSize());
		menu(ui,"Exit").run();
		assertTrue(shell.isDisposed());
	}
}
