/*
 * Drives the session and XUpdate wizards against a server started once for the class, with a fresh
 * window for each test whose terminal is a StyledText. setUpSession fills the session page and
 * finishes it; connect then opens the session, and enter types a line key by key and waits for the
 * next prompt. The tests cover query, update and logout, a failed update, and a wrong password.
 */
package wizards.session;

import static application.ClientFixture.dialog;
import static application.ClientFixture.texts;
import static application.ClientFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;
import application.UserInterface;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wizards.xupdate.XUpdateWizard;

/**
 * The client's jobs against a server on a free port, with temporary copies of roxanne.conf and
 * root.xml. The wizards' pages are filled and their Next and Finish steps called as the buttons
 * call them. Needs a display (Xvfb) and icons/ in the working directory.
 */
public class SessionWizardTest {
	/**
	 * Copied from the fixture once the server has started, so the session page gets the server's
	 * free port.
	 */
	static int port;
	UserInterface ui;
	StyledText term;

	@BeforeClass
	public static void startServer() throws Exception {
		ClientFixture.startServer();
		port=ClientFixture.port;
	}

	@Before
	public void createWindow() {
		ui=new UserInterface();
		ui.create();
		// The terminal must be the composite's first child, or the cast fails.
		term=(StyledText)ui.getComposite().getChildren()[0];
	}

	void setUpSession(String password) {
		SessionWizard wizard=new SessionWizard(ui);
		dialog(wizard);
		List<Text> fields=texts(wizard.session_page.getControl());
		// Port, user and password go into fields 1 to 3 by position; field 0 keeps its own value.
		fields.get(1).setText(""+port);
		fields.get(2).setText("admin");
		fields.get(3).setText(password);
		// Checking canFinish first makes a rejected page fail here rather than inside
		// performFinish.
		assertTrue(wizard.canFinish());
		wizard.performFinish();
	}

	void enter(final String line) {
		// The start offset limits the wait to output produced by this line.
		final int from=term.getCharCount();
		// The trailing "\r" acts as Enter; each key carries its char both as character and
		// keyCode.
		for (char c : (line+"\r").toCharArray()) {
			Event e=new Event();
			e.character=c;
			e.keyCode=c;
			term.notifyListeners(SWT.KeyDown,e);
		}
		// StyledText's end offset is inclusive, so charCount-1 reaches the last character.
		waitFor(() -> term.getText(from,term.getCharCount()-1).endsWith("\n $> "));
	}

	@Test
	public void setUpConnectSearchUpdateAndLogOut() {
		setUpSession("admin");
		ui.getContext().connect();
		// connect finishes asynchronously, so the first prompt is awaited.
		waitFor(() -> term.getText().endsWith(" $> "));
		assertTrue(term.getText().contains("Connected to <localhost:"+port+">"));

		enter("/*/company/employee[1]/salary/text()");
		assertTrue(term.getText().endsWith("\n\n4200\n $> "));

		XUpdateWizard xupdate=new XUpdateWizard(ui);
		dialog(xupdate);
		texts(xupdate.enterxupdate_page.getControl()).get(0).setText(
				"<xupdate:update select=\"/*/company/employee[1]/salary\">5000</xupdate:update>");
		// Calling getNextPage runs the update as pressing Next would; canFinish turns true only
		// when it succeeds.
		xupdate.enterxupdate_page.getNextPage();
		waitFor(() -> xupdate.canFinish());

		enter("text()");
		// 5000 in place of 4200 shows the update reached the server.
		assertTrue(term.getText().endsWith("\n\n5000\n $> "));

		ui.getContext().logout();
		waitFor(() -> term.getText().contains("Logged out"));
		// After logout the terminal no longer accepts input.
		assertFalse(term.getEditable());
	}

	@Test
	public void failedXUpdateIsLoggedAndKeepsFinishDisabled() {
		setUpSession("admin");
		ui.getContext().connect();
		waitFor(() -> term.getText().endsWith(" $> "));
		XUpdateWizard xupdate=new XUpdateWizard(ui);
		dialog(xupdate);
		// The select matches no node, so the remove fails.
		texts(xupdate.enterxupdate_page.getControl()).get(0).setText("<xupdate:remove select=\"/*/none\"/>");
		xupdate.enterxupdate_page.getNextPage();
		Text log=texts(xupdate.executexupdate_page.getControl()).get(0);
		// The error arrives asynchronously in the execute page's log, with the failing path as its
		// reason.
		waitFor(() -> log.getText().contains("Reason: /*/none"));
		assertTrue(log.getText().contains("Error! "));
		assertFalse(xupdate.canFinish());
	}

	@Test
	public void wrongPasswordLeavesTheWindowNotConnected() {
		setUpSession("wrong");
		ui.getContext().connect();
		// A failed login leaves the title showing no session and the terminal read-only.
		waitFor(() -> term.getText().endsWith("Cannot login into <localhost:"+port+">\n"));
		assertEquals("roXanne Framework - no session - x.click",ui.getShell().getText());
		assertFalse(term.getEditable());
	}
}
