/*
 * Runs the second step of the XML export wizard: onEnterPage reads location and depth from
 * ExportXMLWizard, and executeExport builds a roxannequery request with one xpath action and hands
 * it to an Executor together with an XMLExportResultListener. That listener parses the JDOM reply
 * and writes errors or success to the log text. On success it keeps the returned action element,
 * marks the page and the wizard finished, and enables the data save button. The two save buttons
 * write the log text or the serialised action element to a file picked in a save dialog. The
 * listener writes to widgets built in createControl, so those controls must exist before a reply
 * arrives.
 */
package wizards.exportxml;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.jdom.output.XMLOutputter;

public class DoExportPage extends WizardPage {
	
	/**
	 * Supplies the display whose syncExec runs widget updates, and the session whose login,
	 * password and session id go into each query.
	 */
	private Context context;
	
	/**
	 * Shared log: the listener and both save buttons append to it, and the log save button writes
	 * its whole text.
	 */
	private Text logText;
	private Button saveLogButton;
	private Button saveDataButton;

	/**
	 * Both are copied from the wizard on each onEnterPage; depth is kept as typed text and is only
	 * escaped, not checked as a number.
	 */
	private String location;
	private String depth;

	/**
	 * Holds the action element of the parsed response. It is null until a response without an
	 * error has been parsed, and it is what the data save button serialises.
	 */
	private Element resultxml;
	
	class XMLExportResultListener implements ExecutorCallbacksListener {

		/**
		 * Every widget change is wrapped in syncExec so it runs on the display thread, as SWT
		 * requires, and each failure path returns before the result is read.
		 */
		public void dataAvailable(Executor ex, final String request, BufferedReader response) {
			Document doc = null;
			try {
				// A JDOMException means the reply was not well-formed XML, and an IOException
				// means reading it failed; both only log a line, leaving the page incomplete and
				// the data button disabled.
				doc = new SAXBuilder().build(response);
			} catch (JDOMException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot execute xupdate");
						e.printStackTrace();
					}
				});
				return;
			} catch (IOException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot connect to server");
						e.printStackTrace();
					}
				});
				return;
			}
			
			// The reply must contain requests, action and result in that nesting, since each
			// getChild result is used without a null check.
			Element rootNode = doc.getRootElement();
			Element requests = rootNode.getChild("requests");
			final Element action = requests.getChild("action");
			final Element result = action.getChild("result");
			final Element descriptionNode = result.getChild("description");
			final Element errorDetail = result.getChild("detail");
			final String exitCodeString = result.getAttributeValue("exitCode");

			// The results of the found nodes carry no exit code; a failed request answers one
			// other than "200", with description and detail.
			if(exitCodeString != null && !exitCodeString.equals("200")) {
				// For example, exitCode 404 logs the description and detail texts, so both
				// elements must be present, and the page stays incomplete.
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Error! " + descriptionNode.getText() + "\n");
						logText.append("Reason: " + errorDetail.getText() + "\n");
						setPageComplete(false);
					}
				});
				return;
			}

			// markFinished runs before updateButtons so that the refreshed Finish button sees
			// canFinish return true.
			context.getDisplay().syncExec(new Runnable() {
				public void run() {
					logText.append("Done! Now you can save data to file.");
					setPageComplete(true);
					((ExportXMLWizard) getWizard()).markFinished();
					getWizard().getContainer().updateButtons();
					
					// Set on the display thread before the button that reads it is enabled.
					resultxml = action;
					saveDataButton.setEnabled(true);
				}
			});
		}
		
	}
	
	protected DoExportPage(Context context) {
		super("DoExportPage");
		
		setTitle("Export to XML");
		setDescription("Exporting data. See log for information");

		this.context = context;
	}

	/**
	 * Builds a one-column layout: a label, the log filling the remaining space, and a two-column
	 * bar holding the log and data save buttons.
	 */
	public void createControl(Composite composite) {

		Composite container = new Composite(composite, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;
		
		Label logLabel = new Label(container, SWT.NONE);
		logLabel.setText("Operation log: ");
		
		logText = new Text (container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		logText.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
		
		Composite bar = new Composite(container, SWT.NONE);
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
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.txt", "*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();		// path
					// Dialog was cancelled
					if(selected == null) return;
					
					File file = new File(selected);
					// FileOutputStream replaces any existing file at the chosen path.
					out = new DataOutputStream(new FileOutputStream(file));
					// Written in UTF-8, the charset the server and client speak.
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nLog saved to file: "+ selected);					
				} catch(Exception e1) {
					// Any failure, including failing to open the file, lands here; the stream is
					// closed only if it was opened.
					logText.append("\nCannot save log to file!");
					try {
						if(out != null) out.close();
					} catch(IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		
	  	saveDataButton = new Button(bar, SWT.RIGHT);
	  	saveDataButton.setText("Save XML data to file");
	  	// Stays disabled until a successful reply sets resultxml, so the handler below does not
	  	// serialise a null element through this path.
	  	saveDataButton.setEnabled(false);
	  	saveDataButton.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save XML data to file");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.xml", "*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();		// path
					// Dialog was cancelled
					if(selected == null) return;
					
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					XMLOutputter op = new XMLOutputter();
					// Only the action element and its children are written, not the whole reply
					// document, using XMLOutputter's default format.
					out.write(op.outputString(resultxml).getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nData saved to file: "+ selected);					
				} catch(Exception e1) {
					logText.append("\nCannot save data to file!");
					try {
						if(out != null) out.close();
					} catch(IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
		// Only the success path of the listener marks the page complete.
		setPageComplete(false);
		setControl(container);
	}
	
	/**
	 * Called from SetExportPage.getNextPage; each call takes fresh values from the wizard and
	 * sends a new request.
	 */
	void onEnterPage(){
		ExportXMLWizard wzd = (ExportXMLWizard)getWizard();
		location = wzd.getLocation();
		depth = wzd.getDepth();
		executeExport();
	}
	
	private void executeExport() {
		// With location /a and depth 2 the request body is <action type="xpath"
		// depth="2">/a</action>; every inserted value passes through escapeXml, so quotes or angle
		// brackets cannot break the markup.
		String query = new StringBuffer().
		append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").
		append("<roxannequery ").
		append("login=\"").append(escapeXml(context.getSession().getLogin())).append("\" ").
		append("password=\"").append(escapeXml(context.getSession().getPassword())).append("\" ").
		append("sessionId=\"").append(escapeXml(context.getSession().getSessionId())).append("\" ").
		append("persistent=\"true\">").
		append("<requests>").
		append("<action type=\"xpath\" depth=\"").append(escapeXml(depth)).append("\">").append(escapeXml(location)).append("</action>").
		append("</requests>").
		append("</roxannequery>").toString();

		// Each export gets its own Executor and listener, and this page keeps no reference to
		// either.
		Executor ex = new Executor(new XMLExportResultListener(), context.getSession());
		ex.setQuery(query);
		ex.start();
	}
	
	// escapes characters with special meaning in XML text and attribute values
	private static String escapeXml(Object value) {
		// String.valueOf turns null into the text "null". For example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;. Single quotes pass through unchanged, so results belong in
		// double-quoted attributes or in element text.
		String s = String.valueOf(value);
		// Capacity starts at the input length; each escape only adds characters.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * This is the last page of the wizard, so Next stays disabled.
	 */
	public boolean canFlipToNextPage() {
		return false;
	}	
}
