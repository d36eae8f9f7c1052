package application;

import static org.junit.Assert.assertTrue;

import environments.RootEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import server.MultithreadedServer;
import sessions.Session;
import sessions.SessionManager;

/**
 * A server on a free port with temporary copies of roxanne.conf and root.xml, and the client's
 * windows, wizards and native GTK dialogs driven in-process. Needs a display (Xvfb) and icons/ in
 * the working directory. A test that extends it gets the server and, for each test, the connected
 * main window ui.
 */
public class ClientFixture {
	public static int port;
	public static SessionManager manager;
	/** The server that startServer started last */
	public static MultithreadedServer server;

	/** Copies roxanne.conf and root.xml into a new temporary folder and answers the folder */
	public static File copies() throws Exception {
		File dir=Files.createTempDirectory("roxanne").toFile();
		Files.copy(new File("roxanne.conf").toPath(),new File(dir,"roxanne.conf").toPath(),StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("root.xml").toPath(),new File(dir,"root.xml").toPath(),StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** Links the tree to a new root environment, as Init does */
	public static RootEnvironment rootEnvironment(Document doc) {
		RootEnvironment root=new RootEnvironment();
		root.setRootDocument(doc);
		doc.setEnvironment(root);
		root.setRootNode(doc.getRootElement());
		root.recursiveSetEnvironmentLink(root.getRootNode(),root);
		root.setUnmodified();
		return root;
	}

	/** Answers a free port of this machine */
	public static int freePort() throws Exception {
		ServerSocket free=new ServerSocket(0);
		int port=free.getLocalPort();
		free.close();
		return port;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File dir=copies();
		ConfigurationRegistry registry=new ConfigurationRegistry(new File(dir,"roxanne.conf").getPath());
		port=freePort();
		registry.setIntValue("ServerPort",port);
		manager=startServer(registry,new File(dir,"root.xml"));
	}

	/** Serves the tree of xml with the settings of registry, on a daemon thread */
	public static SessionManager startServer(ConfigurationRegistry registry,File xml) throws Exception {
		SessionManager manager=new SessionManager(registry,rootEnvironment(new SAXBuilder().build(xml)));
		manager.setXMLFile(xml);
		final MultithreadedServer started=new MultithreadedServer(manager);
		server=started;
		manager.setServer(started);
		started.loadConfig(registry);
		Thread serving=new Thread() {
			public void run() {
				try {
					started.startServing();
				} catch (Exception e) {
				}
			}
		};
		serving.setDaemon(true);
		serving.start();
		return manager;
	}

	/** The connected main window of a test that extends this fixture */
	protected UserInterface ui;

	@Before
	public void openWindow() {
		ui=connectedWindow();
	}

	@After
	public void closeWindow() {
		ui.close();
	}

	/** Opens the main window and logs in as admin */
	public static UserInterface connectedWindow() {
		UserInterface ui=new UserInterface();
		ui.open();
		ClientSession cs=new ClientSession();
		cs.setServerAddress("localhost");
		cs.setServerPort(port);
		cs.setLogin("admin");
		cs.setPassword("admin");
		ui.getContext().setSession(cs);
		ui.getContext().connect();
		StyledText term=(StyledText)ui.getComposite().getChildren()[0];
		waitFor(() -> term.getText().endsWith(" $> "));
		return ui;
	}

	/** The server's session of the window */
	public static Session serverSession(UserInterface ui) {
		return manager.getSession("admin","127.0.0.1",
				ui.getContext().getSession().getSessionId());
	}

	/** Runs the display's events until the condition holds, for at most ten seconds */
	public static void waitFor(BooleanSupplier condition) {
		Display display=Display.getDefault();
		long end=System.currentTimeMillis()+10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out",System.currentTimeMillis()<end);
			if (!display.readAndDispatch()) Thread.yield();
		}
	}

	public static <T> List<T> widgets(Control control,Class<T> type) {
		List<T> found=new ArrayList<T>();
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof ToolBar && type==ToolItem.class)
			for (ToolItem item : ((ToolBar)control).getItems()) found.add(type.cast(item));
		if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren()) found.addAll(widgets(child,type));
		return found;
	}

	public static List<Text> texts(Control control) {
		return widgets(control,Text.class);
	}

	public static WizardDialog dialog(Wizard wizard) {
		WizardDialog dialog=new WizardDialog(null,wizard);
		dialog.create();
		return dialog;
	}

	/** Runs the menu bar's action of this text, mnemonics left out, from the active main window */
	public static Runnable menu(UserInterface ui,String text) {
		IAction found=action(ui.getMenuBarManager().getItems(),text);
		if (found==null) throw new AssertionError("no action "+text);
		return () -> {
			ui.getShell().forceActive();
			waitFor(() -> Display.getDefault().getActiveShell()==ui.getShell());
			found.run();
		};
	}

	static IAction action(IContributionItem[] items,String text) {
		IAction found=null;
		for (IContributionItem item : items) {
			if (item instanceof MenuManager)
				found=found!=null ? found : action(((MenuManager)item).getItems(),text);
			else if (item instanceof ActionContributionItem
					&& ((ActionContributionItem)item).getAction().getText().replace("&","").equals(text))
				found=((ActionContributionItem)item).getAction();
		}
		return found;
	}

	/** The visible shell of this title */
	public static Shell shell(String title) {
		Shell[] found=new Shell[1];
		waitFor(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && s.getText().equals(title)) found[0]=s;
			return found[0]!=null;
		});
		return found[0];
	}

	public static WizardDialog wizardDialog() {
		Shell[] found=new Shell[1];
		waitFor(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.isVisible() && s.getData() instanceof WizardDialog) found[0]=s;
			return found[0]!=null;
		});
		return (WizardDialog)found[0].getData();
	}

	/** Clicks the enabled button or tool item of this text, mnemonics left out */
	public static void press(Control root,String text) {
		List<Widget> all=new ArrayList<Widget>(widgets(root,Button.class));
		all.addAll(widgets(root,ToolItem.class));
		for (Widget w : all) {
			String label=w instanceof Button ? ((Button)w).getText() : ((ToolItem)w).getText();
			if (label.replace("&","").equals(text)) {
				assertTrue(text+" enabled",w instanceof Button ? ((Button)w).isEnabled() : ((ToolItem)w).isEnabled());
				w.notifyListeners(SWT.Selection,new Event());
				return;
			}
		}
		throw new AssertionError("no button "+text);
	}

	/**
	 * Runs driver in the event loop of the window that opener opens and blocks in. A failure of
	 * driver closes every window but the main ones and is thrown here.
	 */
	public static void drive(Runnable opener,Runnable driver) {
		Throwable[] failure=new Throwable[1];
		boolean[] ran=new boolean[1];
		boolean[] over=new boolean[1];
		Display.getDefault().asyncExec(() -> {
			if (over[0]) return;
			ran[0]=true;
			try {
				driver.run();
			} catch (Throwable t) {
				failure[0]=t;
				for (Shell s : Display.getDefault().getShells())
					if (!(s.getData() instanceof UserInterface)) s.dispose();
			}
		});
		// a native dialog nobody answers would block the test
		Runnable dismiss=() -> {
			for (String type : new String[] {"GtkMessageDialog","GtkFileChooserDialog"}) {
				long dialog=nativeDialog(type);
				if (dialog!=0) OS.g_signal_emit_by_name(dialog,Converter.wcsToMbcs("response",true),GTK.GTK_RESPONSE_CANCEL);
			}
		};
		Display.getDefault().timerExec(30000,dismiss);
		try {
			opener.run();
		} finally {
			over[0]=true;
			Display.getDefault().timerExec(-1,dismiss);
		}
		if (failure[0] instanceof Error) throw (Error)failure[0];
		if (failure[0]!=null) throw new AssertionError(failure[0]);
		assertTrue("window opened",ran[0]);
	}

	/**
	 * Answers the next native dialog, within ten seconds: a message box with response (SWT.YES,
	 * SWT.OK), a file dialog of SWT.SAVE or SWT.OPEN with file.
	 */
	public static void answer(int response,String file) {
		answer(response,file,System.currentTimeMillis()+10000,false);
	}

	static void answer(int response,String file,long end,boolean chosen) {
		long dialog=nativeDialog(file==null ? "GtkMessageDialog" : "GtkFileChooserDialog");
		if (dialog!=0 && response==SWT.SAVE)
			GTK.gtk_file_chooser_set_current_name(dialog,Converter.wcsToMbcs(file,true));
		else if (dialog!=0 && response==SWT.OPEN) {
			if (!chosen) GTK3.gtk_file_chooser_set_uri(dialog,Converter.wcsToMbcs(new File(file).toURI().toString(),true));
			chosen=true;
			long name=GTK3.gtk_file_chooser_get_filename(dialog);
			OS.g_free(name);
			// the file is selected once its folder is read
			if (name==0) dialog=0;
		}
		boolean asked=chosen;
		if (dialog!=0)
			OS.g_signal_emit_by_name(dialog,Converter.wcsToMbcs("response",true),file==null ? response : GTK.GTK_RESPONSE_ACCEPT);
		else if (System.currentTimeMillis()<end)
			Display.getDefault().timerExec(50,() -> answer(response,file,end,asked));
	}

	/** The visible GTK dialog of this type, or 0 */
	static long nativeDialog(String type) {
		long list=GTK.gtk_window_list_toplevels();
		long found=0;
		for (int i=0;i<OS.g_list_length(list);i++) {
			long window=OS.g_list_nth_data(list,i);
			String name=Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window),false);
			if (name.equals(type) && GTK.gtk_widget_get_visible(window)) found=window;
		}
		OS.g_list_free(list);
		return found;
	}
}
