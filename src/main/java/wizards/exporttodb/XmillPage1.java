/*
 * Sends the wizard's source location to the server as an XPath query and takes the single database
 * element from the reply. onEnterPage reads the context and location from XmillWizard and calls
 * exportData. The reply arrives in XMLExportResultListener. On failure it logs and returns. On
 * success it stores the database name and the serialized element, writes them into the wizard,
 * then on the display thread enables Next and the save button. saveData overwrites the wizard's
 * source with that XML, replacing the location page0 stored.
 */
package wizards.exporttodb;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.wizard.IWizardPage;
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
import org.jdom.output.XMLOutputter;

public class XmillPage1 extends WizardPage {

	private Context context;
	private Text logText;
	private Button saveLogButton;
	private String location;
	private String dbname;
	/**
	 * Reset on each onEnterPage; only a successful reply sets it back to true.
	 */
	private boolean canContinue = false;
	boolean canImport = false;
	/**
	 * Stays null until a reply succeeds; the button that writes it is disabled until then.
	 */
	public String xmldata;
	private Button saveDataButton;

	/**
	 * Receives the server reply for exportData. It touches widgets only inside syncExec, which
	 * runs the code on the display thread and waits for it.
	 */
	class XMLExportResultListener implements ExecutorCallbacksListener {

		public void dataAvailable(Executor ex, String request,
				BufferedReader response) {
			Document doc = null;
			try {
				// On a parse or read failure the message is logged and the page stays incomplete
				// with Next off.
				doc = new SAXBuilder().build(response);
			} catch (JDOMException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot export data \n");
					}
				});
				return;

			} catch (IOException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot export data \n");
						e.printStackTrace();
					}
				});
				return;
			}

			// The reply is read along the path root, requests, action, result, database, each step
			// taking the first child with that name.
			Element rootNode = doc.getRootElement();
			Element requests = rootNode.getChild("requests");
			Element action = requests.getChild("action");
			Element result = action.getChild("result");
			Element database = result.getChild("database");

			// More than one child under action means the location matched several nodes, so the
			// reply is rejected. This check runs before the database checks.
			if(action.getChildren().size()>1) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Error! Location does not point to a single node\n");
					}
				});
				return;
			}
			
			if (database == null) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText
								.append("Error! No database node found at specified location\n");
					}
				});
				return;
			}

			// A database element without a name attribute is rejected, because that name becomes
			// the target database in the wizard.
			if (database.getAttributeValue("name") == null) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText
								.append("Error! No valid database node found at specified location\n");
					}
				});
				return;
			}

			dbname = database.getAttributeValue("name");

			XMLOutputter op = new XMLOutputter();
			// xmldata holds the database element serialized without an XML declaration. saveData
			// then hands it to the wizard, before Next and "Save XML data" are enabled.
			xmldata=op.outputString(database);
			// saveData runs on the listener's thread, before the display-thread block below
			// enables Next.
			saveData();			
			
			context.getDisplay().syncExec(new Runnable() {
				public void run() {
					logText.append("Done! Now you can save data to file.\n");					
					// setPageComplete, canContinue and updateButtons together switch Next on after
					// a successful export.
					setPageComplete(true);
					canContinue = true;
					saveDataButton.setEnabled(true);
					getWizard().getContainer().updateButtons();
				}
			});
							
		}

	}

	/**
	 * context is still null here; onEnterPage fetches it from the wizard before the first request.
	 */
	protected XmillPage1() {
		super("ExecuteXmillPage");
		setTitle("Extracting data");
		setDescription("Extracting data from database. See log for information");
	}

	public void createControl(Composite composite) {
		Composite container = new Composite(composite, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;

		Label logLabel = new Label(container, SWT.NULL);
		logLabel.setText("Operation log: ");

		logText = new Text(container, SWT.BORDER | SWT.MULTI
				| SWT.V_SCROLL);

		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);

		logText.setLayoutData(gd2);
		
		Composite bar=new Composite(container,SWT.NULL);
		GridLayout barlayout = new GridLayout();
		bar.setLayout(barlayout);
		barlayout.numColumns = 2;
		barlayout.verticalSpacing = 5;

		

		saveLogButton = new Button(bar, SWT.RIGHT);
		saveLogButton.setText("Save log...");
		saveLogButton.setEnabled(true);

		saveLogButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);

					fd.setText("Save log to file");
					// The starting folder comes from the os.path system property.
					fd.setFilterPath(System.getProperty("os.path"));

					String[] filterExt = { "*.txt", "*.*" };
					fd.setFilterExtensions(filterExt);

					String selected = fd.open();

					// Dialog was cancelled
					if (selected == null) return;

					File file = new File(selected);
					// FileOutputStream replaces any existing file at the chosen path.
					out = new DataOutputStream(new FileOutputStream(file));
					// Written in UTF-8, the charset the server and client speak.
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();

					// This line is appended after the write, so it is not in the saved file.
					logText.append("\nLog saved to file: " + selected);
				} catch (Exception e1) {
					logText.append("\nCannot save log to file!");
					try {
						// Closes a stream that the write left open after failing.
						if (out != null)
							out.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});
		
		saveDataButton = new Button(bar, SWT.RIGHT);
		saveDataButton.setText("Save XML data to file");
		// Disabled until the listener stores xmldata and enables it.
		saveDataButton.setEnabled(false);

		saveDataButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);

					fd.setText("Save XML data to file");
					fd.setFilterPath(System.getProperty("os.path"));

					String[] filterExt = { "*.xml", "*.*" };
					fd.setFilterExtensions(filterExt);

					String selected = fd.open();

					// Dialog was cancelled
					if (selected == null) return;

					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// The XML has no declaration, so it is written in UTF-8, the XML default.
					out.write(xmldata.getBytes(StandardCharsets.UTF_8));
					out.close();

					logText.append("\nData saved to file: " + selected);
				} catch (Exception e1) {
					logText.append("\nCannot save data to file!");
					try {
						if (out != null)
							out.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		// Kept incomplete until a reply succeeds.
		setPageComplete(false);
		setControl(container);

	}

	void onEnterPage() {
		// Each entry clears the flag and sends a fresh request, so coming back to this page
		// repeats the export.
		canContinue = false;

		XmillWizard wizard = (XmillWizard) getWizard();
		context = wizard.getContext();
		location = wizard.getSource();
		exportData();

	}

	public boolean canFlipToNextPage() {
		return canContinue;
	}

	/**
	 * The query is sent with depth -1 and the escaped location as the action text. The reply goes
	 * to XMLExportResultListener.
	 */
	private void exportData() {
		// The session's login, password and id fill the root attributes. Only the location goes
		// through escapeXml.
		String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<roxannequery login=\""
				+ context.getSession().getLogin()
				+ "\" password=\""
				+ context.getSession().getPassword()
				+ "\" sessionId=\""
				+ context.getSession().getSessionId()
				+ "\" persistent=\"true\">"
				+ "<requests>"
				+ "<action type=\"xpath\" depth=\"-1\">"
				+ escapeXml(location)
				+ "</action></requests></roxannequery>";

		// Each export uses a new Executor and listener, and all handling of the result happens in
		// that listener.
		Executor ex = new Executor(new XMLExportResultListener(), context
				.getSession());
		ex.setQuery(query);
		ex.start();
		

	}

	// Escapes a value placed in XML text
	private static String escapeXml(String value) {
		// "&" is replaced first so the entities added after it are not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Before any reply succeeds, both values are null, and they are written into the wizard as
	 * null.
	 */
	public void saveData() {
		XmillWizard wizard = (XmillWizard) getWizard();
		wizard.setSource(xmldata);
		wizard.setDatabase(dbname);
	}

	/**
	 * Saves again, then runs page2.onEnterPage, which does the whole import before page2 is
	 * returned.
	 */
	public IWizardPage getNextPage() {
		saveData();
		XmillPage2 page = ((XmillWizard) getWizard()).page2;
		page.onEnterPage();
		return page;
	}
}
