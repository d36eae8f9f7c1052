/*
 * Imports the exported XML into the chosen location by wrapping it in an XUpdate append request
 * and running it through an Executor. onEnterPage reads the XML and the destination from
 * XmillWizard, logs the target and calls executeXUpdate. executeXUpdate builds the query from the
 * session's login, password and session id. XUpdateResultListener parses the server reply, and its
 * widget updates go through the display's syncExec. A reply whose exitCode is "200" completes the
 * page and marks the wizard finished, which enables Finish; any other code logs the reply's
 * description and detail.
 */
package wizards.importfromdb;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmillPage5 extends WizardPage {
	
	private Context context;
	
	private Text logText;
	private Button saveLogButton;
	
	private String location;
	/**
	 * Set true only after a successful import. canFlipToNextPage does not read it and always
	 * returns false, since this is the last page.
	 */
	private boolean canContinue;
	private boolean finished = false;
	
	/**
	 * Exported XML taken from the wizard; executeXUpdate replaces it with its shortened form
	 * before building the query.
	 */
	private String data;
	
	/**
	 * Receives the server reply for the XUpdate query and reports the outcome on this page.
	 */
	class XUpdateResultListener implements ExecutorCallbacksListener {
		public void dataAvailable(Executor ex, String request, BufferedReader xml) {
			Document root = null;
			
			try {
				SAXBuilder builder = new SAXBuilder();
				// Every external entity or DTD the reply refers to resolves to empty input, so
				// parsing reads nothing beyond the reply itself.
				builder.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				root = builder.build(xml);
			} catch (final JDOMException e) {
				// syncExec runs the block on the display's UI thread and waits for it to finish;
				// SWT widgets may only be touched from that thread.
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot execute xupdate " + request);			
						e.printStackTrace();
					}
				});
				// Returns without reading any result, so the page stays incomplete and Finish
				// stays off.
				return;
			} catch (final IOException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot connect to server");
						e.printStackTrace();
					}
				});
				return;
			}
			
		    // The reply must contain requests, action and result elements with an exitCode
		    // attribute. getChild returns null for a missing element, and the next call on that
		    // null would throw.
		    Element rootNode = root.getRootElement();
		    Element requests = rootNode.getChild("requests");
			Element action = requests.getChild("action");
			Element result = action.getChild("result");
			final String exitCode = result.getAttributeValue("exitCode");
					
			final Element description = result.getChild("description");
			final Element detail = result.getChild("detail");
					
			// Success is recognized only by the exact string "200"; any other value, for example
			// "500", takes the error branch.
			if (exitCode.equals("200")) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Done!");
						setPageComplete(true);
						canContinue = true;
						((XmillWizard)getWizard()).markFinished();
						getWizard().getContainer().updateButtons();
					}
				});
			} else {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Error! " + description.getText() + "\n");
						logText.append("Reason: " +detail.getText() + "\n");
							
						setPageComplete(false);
					}
				});
				return;
			}
		}
	}
	
	protected XmillPage5(Context context) {
		super("ExecuteXUpdatePage");
		setTitle("Execute importation query");
		setDescription("Importing data. See log for information");
		this.context = context;
	}

	public void createControl(Composite composite) {
		Composite container = new Composite(composite, SWT.NULL);
		GridLayout layout = new GridLayout();
		
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;
		
		Label logLabel = new Label(container, SWT.NULL);
		logLabel.setText("Operation log: ");
		logText = new Text(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		logText.setLayoutData(gd2);
				
		saveLogButton = new Button(container, SWT.RIGHT);
		saveLogButton.setText("Save log...");
		saveLogButton.setEnabled(true);
		saveLogButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save log to file");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.txt","*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();
					// Dialog was cancelled
					if (selected == null) return;
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nLog saved to file: " + selected);
				} catch (Exception exc) {
					logText.append("\nCannot save log to file!");
					try {
						if (out != null) out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
				
		setPageComplete(false);
		setControl(container);
	}
	
	/**
	 * Called when page4's getNextPage hands over. createControl must already have run because this
	 * writes to logText, and the wizard's XML and location must already be set because they are
	 * read here.
	 */
	void onEnterPage() {
		XmillWizard wizard = (XmillWizard)getWizard();
		data = wizard.getXMLData();
		location = wizard.getImportLocation();
		logText.append("Importing data to <" + location + ">...\n");
		executeXUpdate();
	}
	
	// Escapes a value placed inside a double-quoted XML attribute
	private static String escapeAttribute(String value) {
		// Null passes through. "&" is replaced first so the entities added after it are not
		// escaped again, e.g. a<b&c becomes a&lt;b&amp;c.
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	private void executeXUpdate() {
		// Drops everything before the first newline but keeps the newline, so "A\nB" becomes
		// "\nB". The data must contain a newline: otherwise indexOf returns -1 and substring(-1)
		// throws.
		int crpos = data.indexOf('\n');
		data = data.substring(crpos); 
		
		System.out.println(data);
		
		// Login, password and location pass through escapeAttribute. The data is inserted
		// unescaped as XML inside the xupdate:append element, whose select attribute names the
		// destination.
		String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<roxannequery login=\"" + escapeAttribute(context.getSession().getLogin()) + 
				"\" password=\"" + escapeAttribute(context.getSession().getPassword()) + 
				"\" sessionId=\"" + context.getSession().getSessionId() + 
				"\" persistent=\"true\">" +
				"<requests>" +
					"<action type=\"xupdate\" version=\"1.0\" xmlns:xupdate=\"http://www.xmldb.org/xupdate\">" +
					"<xupdate:append select=\"" + escapeAttribute(location) + "\">" +
						data +
					"</xupdate:append>" +
					"</action>" +
				"</requests>" +
			"</roxannequery>";
		
		// A new listener is created for each query; start runs the query, and the reply comes back
		// through dataAvailable.
		Executor ex = new Executor(new XUpdateResultListener(), context.getSession());
		
		ex.setQuery(query);
		ex.start();
	}
	
	/**
	 * Last page, so Next is always off; Finish is decided by the wizard's canFinish, which
	 * markFinished drives.
	 */
	public boolean canFlipToNextPage() {
		return false;
	}
	
}
