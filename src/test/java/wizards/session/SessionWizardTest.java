package wizards.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ConfigurationRegistry;
import application.UserInterface;

import environments.RootEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MultithreadedServer;
import sessions.SessionManager;
import wizards.xupdate.XUpdateWizard;

/**
 * The client's jobs against a server on a free port, with temporary copies of roxanne.conf and
 * root.xml. The wizards' pages are filled and their Next and Finish steps called as the buttons
 * call them. Needs a display (Xvfb) and icons/ in the working directory.
 */
public class SessionWizardTest {
	static int port;
	UserInterface ui;
	StyledText term;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir=Files.createTempDirectory("click").toFile();
		File conf=new File(dir,"roxanne.conf");
		File xml=new File(dir,"root.xml");
		Files.copy(new File("roxanne.conf").toPath(),conf.toPath(),StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("root.xml").toPath(),xml.toPath(),StandardCopyOption.REPLACE_EXISTING);
		ConfigurationRegistry registry=new ConfigurationRegistry(conf.getPath());
		ServerSocket free=new ServerSocket(0);
		port=free.getLocalPort();
		free.close();
		registry.setIntValue("ServerPort",port);
		RootEnvironment root=new RootEnvironment();
		Document doc=new SAXBuilder().build(xml);
		root.setRootDocument(doc);
		doc.setEnvironment(root);
		root.setRootNode(doc.getRootElement());
		root.recursiveSetEnvironmentLink(root.getRootNode(),root);
		root.setUnmodified();
		SessionManager sm=new SessionManager(registry,root);
		sm.setXMLFile(xml);
		final MultithreadedServer server=new MultithreadedServer(sm);
		sm.setServer(server);
		server.loadConfig(registry);
		Thread serving=new Thread() {
			public void run() {
				try {
					server.startServing();
				} catch (Exception e) {
				}
			}
		};
		serving.setDaemon(true);
		serving.start();
	}

	@Before
	public void createWindow() {
		ui=new UserInterface();
		ui.create();
		term=(StyledText)ui.getComposite().getChildren()[0];
	}

	/** Runs the display's events until the condition holds, for at most ten seconds */
	static void waitFor(BooleanSupplier condition) {
		Display display=Display.getDefault();
		long end=System.currentTimeMillis()+10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out",System.currentTimeMillis()<end);
			if (!display.readAndDispatch()) Thread.yield();
		}
	}

	static List<Text> texts(Control control) {
		List<Text> found=new ArrayList<Text>();
		if (control instanceof Text) found.add((Text)control);
		if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren()) found.addAll(texts(child));
		return found;
	}

	static WizardDialog dialog(Wizard wizard) {
		WizardDialog dialog=new WizardDialog(null,wizard);
		dialog.create();
		return dialog;
	}

	void setUpSession(String password) {
		SessionWizard wizard=new SessionWizard(ui);
		dialog(wizard);
		List<Text> fields=texts(wizard.session_page.getControl());
		fields.get(1).setText(""+port);
		fields.get(2).setText("admin");
		fields.get(3).setText(password);
		assertTrue(wizard.canFinish());
		wizard.performFinish();
	}

	void enter(final String line) {
		final int from=term.getCharCount();
		for (char c : (line+"\r").toCharArray()) {
			Event e=new Event();
			e.character=c;
			e.keyCode=c;
			term.notifyListeners(SWT.KeyDown,e);
		}
		waitFor(() -> term.getText(from,term.getCharCount()-1).endsWith("\n $> "));
	}

	@Test
	public void setUpConnectSearchUpdateAndLogOut() {
		setUpSession("admin");
		ui.getContext().connect();
		waitFor(() -> term.getText().endsWith(" $> "));
		assertTrue(term.getText().contains("Connected to <localhost:"+port+">"));

		enter("/*/company/employee[1]/salary/text()");
		assertTrue(term.getText().endsWith("\n\n4200\n $> "));

		XUpdateWizard xupdate=new XUpdateWizard(ui);
		dialog(xupdate);
		texts(xupdate.enterxupdate_page.getControl()).get(0).setText(
				"<xupdate:update select=\"/*/company/employee[1]/salary\">5000</xupdate:update>");
		xupdate.enterxupdate_page.getNextPage();
		waitFor(() -> xupdate.canFinish());

		enter("text()");
		assertTrue(term.getText().endsWith("\n\n5000\n $> "));

		ui.getContext().logout();
		waitFor(() -> term.getText().contains("Logged out"));
		assertFalse(term.getEditable());
	}

	@Test
	public void failedXUpdateIsLoggedAndKeepsFinishDisabled() {
		setUpSession("admin");
		ui.getContext().connect();
		waitFor(() -> term.getText().endsWith(" $> "));
		XUpdateWizard xupdate=new XUpdateWizard(ui);
		dialog(xupdate);
		texts(xupdate.enterxupdate_page.getControl()).get(0).setText("<xupdate:remove select=\"/*/none\"/>");
		xupdate.enterxupdate_page.getNextPage();
		Text log=texts(xupdate.executexupdate_page.getControl()).get(0);
		waitFor(() -> log.getText().contains("Reason: /*/none"));
		assertTrue(log.getText().contains("Error! "));
		assertFalse(xupdate.canFinish());
	}

	@Test
	public void wrongPasswordLeavesTheWindowNotConnected() {
		setUpSession("wrong");
		ui.getContext().connect();
		waitFor(() -> term.getText().endsWith("Cannot login into <localhost:"+port+">\n"));
		assertEquals("roXanne Framework - no session - x.click",ui.getShell().getText());
		assertFalse(term.getEditable());
	}
}
