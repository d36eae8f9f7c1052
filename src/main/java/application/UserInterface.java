/*
 * Builds the desktop client window with JFace: main shows a centred splash image, then opens the
 * window and blocks in its event loop until the window closes. The menu bar and toolbar are built
 * from one shared set of action objects. A terminal emulator sends each command line typed into it
 * to the Context's executeXPath. Four setup methods switch the enabled actions and the terminal's
 * editability between the no-session, not-connected, connected and waiting-for-reply states.
 * createContents must run before any of those methods, because each of them uses the terminal it
 * creates.
 */
package application;

import actions.ConnectAction;
import actions.DecryptAction;
import actions.EncryptAction;
import actions.ExitAction;
import actions.ExportToDbAction;
import actions.ExportToXMLAction;
import actions.ImportFromDbAction;
import actions.LogoutAction;
import actions.ManageKeysAction;
import actions.ManageNamespacesAction;
import actions.SetupNewSession;
import actions.XPathAction;
import actions.XUpdateAction;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import terminalemulator.TerminalCallbacksListener;
import terminalemulator.TerminalEmulator;

public class UserInterface extends ApplicationWindow {
	static final int MAJOR=0;
	static final int MINOR=8;
	static final int RELEASE=15;
	static final int BUILD=1529;
	static final String CODENAME="Quahog";
	static final boolean DEVELOPMENTVERSION=true;
	    
    public static void main(String[] args) {
    	// main creates the Display on its own thread, which makes that the UI thread for every
    	// widget below.
    	final Display display = new Display (); 
    	final Image image = new Image(display,splashimage); 
    	final Shell splash = new Shell(SWT.ON_TOP);
        // Constructing the window builds its menu, toolbar and status line managers, but no shell
        // exists until open.
        final UserInterface window = new UserInterface();
        Label label = new Label(splash, SWT.NULL);
        label.setImage(image);
        FormLayout layout = new FormLayout();     
        splash.setLayout(layout);
        FormData labelData = new FormData();
        labelData.right = new FormAttachment (100, 0);
        labelData.bottom = new FormAttachment (100, 0);
        label.setLayoutData(labelData);
        splash.pack();    
        Rectangle splashRect = splash.getBounds();
        Rectangle displayRect = display.getBounds();   
        // Half of the spare space on each axis; for example, a 1280-wide display and a 400-wide
        // splash give x = 440.
        int x = (displayRect.width - splashRect.width)/2;
        int y = (displayRect.height - splashRect.height)/2;
        splash.setLocation(x, y);
        splash.open();

        window.setBlockOnOpen(true);
        window.addStatusLine();     
        // Run the event loop for the main window, but that cannot open until 
        // the event loop is active, so do it asynchronously 					
        display.asyncExec(new Runnable() { 
                public void run() { 
                    try { 
                        // This runs only once the event loop is pumping, and it sleeps 2000 ms on
                        // the UI thread itself, so no other UI events are handled until the splash
                        // closes.
                        Thread.sleep(2000);
                    } catch (Throwable t) { } 
                    splash.close(); 
                } 
            }); 
        // Called from the UI thread, syncExec runs window.open at once. With blockOnOpen set, open
        // spins the event loop, which is where the queued splash closer gets to run, and open
        // returns only when the window closes.
        display.syncExec(new Runnable() { 
            public void run() { 
                window.open(); 
            } 
        });
        // Disposing the display after open returns ends the application's UI.
        Display.getCurrent().dispose();
    }
    
	static String splashimage="icons/xclicksplash.jpg";
	private Composite _composite;
	/**
	 * Field initializers run right after super(shell) and before addMenuBar and addToolBar in the
	 * constructor body, so these actions already exist when the menu and toolbar are built from
	 * them.
	 */
	private ConnectAction _connect = new ConnectAction(this);
	private DecryptAction _decryptaction = new DecryptAction(this);
	private EncryptAction _encryptaction = new EncryptAction(this);
	private ExitAction _exitAction = new ExitAction(this);
	private ExportToDbAction _exporttodbaction = new ExportToDbAction(this);
	private ExportToXMLAction _exporttoxmlaction = new ExportToXMLAction(this);
	private ImportFromDbAction _importfromdbaction = new ImportFromDbAction(this);
	private LogoutAction _logout = new LogoutAction(this);	
	private ManageKeysAction _managekeysaction = new ManageKeysAction(this);
	private ManageNamespacesAction _managenamespacesaction = new ManageNamespacesAction(this);
	private SetupNewSession _setupnewsession = new SetupNewSession(this);
	private XPathAction _xpathaction = new XPathAction(this);
	private XUpdateAction _xupdateaction = new XUpdateAction(this);

	public Text commandBox;
	
	private Context context;
	
	/**
	 * Loaded when the window is constructed, which needs a Display, so main creates one first.
	 */
	Image icon = 
		new Image(Display.getDefault(), "icons/application.gif");
	
	private MenuManager importMenu;
	

	public UserInterface() {
		this(null);
	}

	public UserInterface(Shell shell) {
		super(shell);
		addMenuBar();
		addToolBar(SWT.FLAT | SWT.WRAP);
		addStatusLine();
	}

	protected void configureShell(Shell shell) {
		shell.setText("roXanne Framework - no session - x.click");
		super.configureShell(shell);
		shell.setImage(icon);
	}

	protected Control createContents(Composite parent) {

		_composite = new Composite(parent, SWT.NONE);
		// A one-column grid whose only child is the terminal, which fills all spare space in both
		// directions.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		_composite.setLayout(gridLayout);

		GridData searchGridData = new GridData();
		searchGridData.horizontalAlignment = GridData.FILL;
		searchGridData.verticalAlignment = GridData.FILL;
		searchGridData.grabExcessHorizontalSpace = true;
		searchGridData.grabExcessVerticalSpace = true;
 
		// The listener routes each command line to the context field, which is assigned only at
		// the end of this method, so the listener sees null until then.
		output = new TerminalEmulator(_composite, SWT.MULTI | SWT.NO_SCROLL | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, new TerminalInputListener());
		
		// Monospaced Courier at the height of the system font's first FontData entry.
		Font courier = new Font(
				Display.getDefault(),
				"Courier", 
				Display.getDefault().getSystemFont().getFontData()[0].getHeight(), 
				SWT.NORMAL);
		output.setFont(courier);
		
		output.setLayoutData(searchGridData);
		output.setBackground(_composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		output.setForeground(_composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// The terminal stays read-only until setupConnectedActions makes it editable.
		output.setEditable(false);
		
		output.outputText(new StyleRange(), "\n  roXanne Framework, x.click "+MAJOR+"."+MINOR+"."+RELEASE+"."+BUILD+"-"+CODENAME,SWT.COLOR_WHITE,SWT.BOLD);
		output.setEditable(false);
		output.outputText(new StyleRange(), "\n\n\tx.core, x.click (C)2004-2005 Paul Tester <paul.tester@mail.example>\n" + 
				"\tx.mill Database<->XML Migration Tool (C)2004-2005 Lena Sample <lena.sample@mail.example>\n" + "\n" +
				"\tThis program is free software; you can redistribute it and/or\n" + 
				"\tmodify it under the terms of the GNU General Public License\n" + 
				"\tas published by the Free Software Foundation; either version 2\n" + 
				"\tof the License, or (at your option) any later version.\n" + 
				"\n" + 
				"\tThis program is distributed in the hope that it will be useful,\n" + 
				"\tbut WITHOUT ANY WARRANTY; without even the implied warranty of\n" + 
				"\tMERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the\n" + 
				"\tGNU General Public License for more details.\n" + 
				"\n" + 
				"\tYou should have received a copy of the GNU General Public License\n" + 
				"\talong with this program; if not, write to the Free Software\n" + 
				"\tFoundation, Inc., 51 Franklin Street, Fifth Floor, Boston, MA  02110-1301, USA.\n" + 
				"\n" + 
				"\tThis application uses and contains parts (either modified under the terms of the respective\n" + 
				"\tlicenses or unmodified) of the following software:\n" + 
				"\t\tBouncy Castle Crypto APIs (C) 2000 - 2004 The Legion Of The Bouncy Castle \n" + 
				"\t\tJDOM Copyright (C) 2004 Mark Fielder & Otto Vance.\n" + 
				"\t\tJAXEN  Copyright 2003 (C) The Werken Company. All Rights Reserved.\n" + 
				"\t\tJAXUP  Copyright 2002-2003 Ivo Brandt.\n" + 
				"\t\tBase64 Tool (C) Hugo Lind\n" + 
				"\t\tJArgs (C) 2001-2003 Tim Oaks (C) 2002 Nils Berg (C) 2002 Karl Dorn (C) 2005 Finn Rowe.\n" +
				"\tand others. Please refer to documentation or source code for complete copyright info.",SWT.COLOR_GRAY,SWT.NORMAL);
		output.outputText(new StyleRange(), "\n\n\tAvailable memory "+Runtime.getRuntime().maxMemory()+" bytes, used "+Runtime.getRuntime().freeMemory()+" bytes\n\n",SWT.COLOR_DARK_GRAY,SWT.NORMAL);	
		output.setPrompt(" $> ");
		output.pack();
		setStatus("x.click - roXanne Framework");
		// The context is created after the terminal and handed to it. setupNoSessionActions comes
		// last because it touches both the terminal and the status line.
		context = new Context(this);
		output.setContext(context);
		setupNoSessionActions();
		return _composite;
	}

	protected MenuManager createMenuManager() {
		MenuManager menuManager = new MenuManager();

		// Import and Export end up as submenus inside the Data menu; items added after
		// menuManager.add(menu) still appear because the manager holds that same object.
		MenuManager menu = new MenuManager("&File");
		menu.add(_setupnewsession);
		menu.add(new Separator());
		menu.add(_connect);
		menu.add(_logout);
		menu.add(new Separator());
		menu.add(_exitAction);

		menuManager.add(menu);

		menu = new MenuManager("&Session");
		menu.add(_managekeysaction);
		menu.add(_managenamespacesaction);

		menuManager.add(menu);

		menu = new MenuManager("&Data");
		menu.add(_xpathaction);
		menu.add(_xupdateaction);
		menu.add(new Separator());
		menu.add(_encryptaction);
		menu.add(_decryptaction);
		menuManager.add(menu);
		menu.add(new Separator());
		importMenu = new MenuManager("&Import");		
		menu.add(importMenu);
		importMenu.add(_importfromdbaction);
		menu.add(new Separator());
		MenuManager exportMenu = new MenuManager("&Export");
		menu.add(exportMenu);
		exportMenu.add(_exporttoxmlaction);
		exportMenu.add(_exporttodbaction);
		return menuManager;
	}

	/**
	 * The toolbar reuses the menu's action instances, so enabling or disabling an action changes
	 * both places at once.
	 */
	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager toolBarManager = new ToolBarManager(style);
		toolBarManager.add(_setupnewsession);
		toolBarManager.add(new Separator());
		toolBarManager.add(_connect);
		toolBarManager.add(_logout);
		toolBarManager.add(new Separator());
		toolBarManager.add(_xpathaction);
		toolBarManager.add(_xupdateaction);
		toolBarManager.add(new Separator());
		toolBarManager.add(_encryptaction);
		toolBarManager.add(_decryptaction);
		toolBarManager.add(new Separator());
		toolBarManager.add(_exitAction);
		return toolBarManager;
	}
	
	public Composite getComposite() {
		return _composite;
	}

	
	TerminalEmulator output;
		
	
	/**
	 * As an inner class it reads the window's context field on every call, so it always sees the
	 * current value.
	 */
	class TerminalInputListener implements TerminalCallbacksListener{
		
		public Context getContext(){return context;}
		
		public void onCommand(String commandline) {
			// The command line goes through unchanged, and what is done with it is left to
			// Context.
			context.executeXPath(commandline);	
		}	
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Sizes the shell to the display's client area and maximizes it, since without a window manager
	 * nothing maximizes it, then offsets it by half the spare display space, as for the splash.
	 */
	protected void initializeBounds() {
		Rectangle clientArea = Display.getCurrent().getClientArea();
		getShell().setSize(clientArea.width, clientArea.height);
		getShell().setMaximized(true);
		// Bounds are read after maximizing, so the offset uses the final size; for example, a
		// 1280x1024 display and a 1280x994 shell give x 0 and y 15.
		Rectangle shellRect = getShell().getBounds();
		Rectangle displayRect = Display.getCurrent().getBounds();   
		int x = (displayRect.width - shellRect.width)/2;
		int y = (displayRect.height - shellRect.height)/2;
		getShell().setLocation(x, y);
	}
	
	public void onServerResponseReceived(String request, String response) {
		// Only the response text is written to the terminal, after a blank line.
		output.appendText("\n\nReceived response from server "+ response);
	}
	
	
	/**
	 * Connected state: everything except new-session setup and connect is enabled, and the
	 * terminal accepts input.
	 */
	public void setupConnectedActions() {
		_exitAction.setEnabled(true);
		_xpathaction.setEnabled(true);
		_setupnewsession.setEnabled(false);
		_encryptaction.setEnabled(true);
		_decryptaction.setEnabled(true);
		_xupdateaction.setEnabled(true);
		_logout.setEnabled(true);
		_connect.setEnabled(false);
		output.setEditable(true);
		_managekeysaction.setEnabled(true);
		_managenamespacesaction.setEnabled(true);
		_importfromdbaction.setEnabled(true);
		_exporttoxmlaction.setEnabled(true);
		_exporttodbaction.setEnabled(true);
		setStatus("Ready");
	}

	/**
	 * No-session state, which is also the state createContents starts in: only exit and
	 * new-session setup are enabled, and the terminal is read-only.
	 */
	public void setupNoSessionActions() {
		_exitAction.setEnabled(true);
		_xpathaction.setEnabled(false);
		_setupnewsession.setEnabled(true);
		_xupdateaction.setEnabled(false);
		_encryptaction.setEnabled(false);
		_decryptaction.setEnabled(false);
		_managekeysaction.setEnabled(false);
		_managenamespacesaction.setEnabled(false);
		_connect.setEnabled(false);
		_logout.setEnabled(false);
		_importfromdbaction.setEnabled(false);
		_exporttoxmlaction.setEnabled(false);
		output.setEditable(false);
		_exporttodbaction.setEnabled(false);
		setStatus("No session");
	}	
	
	/**
	 * Session set up but not connected: only exit, new-session setup and connect are enabled.
	 */
	public void setupNotConnectedActions() {
		_exitAction.setEnabled(true);
		_xpathaction.setEnabled(false);
		_setupnewsession.setEnabled(true);
		_xupdateaction.setEnabled(false);
		_encryptaction.setEnabled(false);
		_decryptaction.setEnabled(false);
		_connect.setEnabled(true);
		_importfromdbaction.setEnabled(false);
		_logout.setEnabled(false);
		_managekeysaction.setEnabled(false);
		_exporttoxmlaction.setEnabled(false);
		_managenamespacesaction.setEnabled(false);
		output.setEditable(false);
		_exporttodbaction.setEnabled(false);
		setStatus("Not connected");
	}

	/**
	 * While a request is pending only exit stays enabled and the terminal is read-only, so no
	 * second request can start until another setup method runs.
	 */
	public void setupWaitingReply() {
		_exitAction.setEnabled(true);
		_xpathaction.setEnabled(false);
		_setupnewsession.setEnabled(false);
		_xupdateaction.setEnabled(false);
		_encryptaction.setEnabled(false);
		_decryptaction.setEnabled(false);
		_connect.setEnabled(false);
		output.setEditable(false);
		_logout.setEnabled(false);
		_exporttoxmlaction.setEnabled(false);
		_importfromdbaction.setEnabled(false);
		_managekeysaction.setEnabled(false);
		_managenamespacesaction.setEnabled(false);
		_exporttodbaction.setEnabled(false);
		setStatus("Executing request... please wait");
	}
}
