/*
 * Runs the key generation step: onEnterPage reads the password and algorithm name from
 * GenKeyWizard, and executeGenKey sends one genkey action through an Executor with a
 * GenKeyResultListener. On exit code 200 the listener takes either a single key element, which is
 * stored with setKeyData and saved with the Save key button, or an encryption and decryption pair,
 * which is stored separately and saved with its own two buttons. Any other code shows the result
 * text as the error. Key data lives in the wizard, and the save buttons read it back from there.
 * The log save button writes the log text as UTF-8 bytes, while the key buttons use writeUTF.
 */
package wizards.genkey;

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

public class ExecuteGenKeyPage extends WizardPage {

	/**
	 * Supplies the display for syncExec and the session whose credentials and session id go into
	 * the query.
	 */
	private Context context;
	
	private Text logText;
	private Button saveLogButton;
	private Button saveEncButton;
	private Button saveDecButton;

	/**
	 * Both are copied from the wizard in onEnterPage and go escaped into the query; the algorithm
	 * name also appears in the log lines.
	 */
	private String algorithm;
	private String password;
	private Button saveKeyButton;

	class GenKeyResultListener implements ExecutorCallbacksListener {

		/**
		 * All widget and wizard updates run inside syncExec on the display thread; parse failures
		 * log a line and return, leaving every key button disabled.
		 */
		public void dataAvailable(Executor ex, final String request, BufferedReader response) {
			Document doc = null;
			try {
				doc = new SAXBuilder().build(response);
			} catch (JDOMException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot execute xupdate\n");
						e.printStackTrace();
					}
				});
				return;
			} catch (IOException e) {
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("Cannot connect to server\n");
						e.printStackTrace();
					}
				});
				return;
			}
			
			Element rootNode = doc.getRootElement();
			Element requests = rootNode.getChild("requests");
			final Element action = requests.getChild("action");
			final Element result = action.getChild("result");
			// The result must carry an exitCode attribute, since equals is called on it; the
			// result's text content becomes the error reason.
			final String exitCode = result.getAttributeValue("exitCode");
			final String motivation = result.getText();
			// key is checked for null below, but encryption and decryption are not, so a 200 reply
			// without key must carry both.
			final Element key = result.getChild("key");
			final Element enckey = result.getChild("encryption");
			final Element deckey = result.getChild("decryption");
			
			// For example, 200 with a key child takes the single-key branch, 200 with encryption
			// and decryption takes the pair branch, and 500 shows "Error! " followed by the result
			// text.
			if(exitCode.equals("200")) {
				// This braceless if governs the single syncExec statement, and the else below
				// pairs with it.
				if(key != null)
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						logText.append("New key for method "+algorithm+" correctly created.\n");
						setMessage("Key generation finished.");

						((GenKeyWizard) getWizard()).setKeyData(key.getText());

						setPageComplete(true);
						saveKeyButton.setEnabled(true);
						((GenKeyWizard) getWizard()).markFinished();
						// The key text was stored in the wizard, where the Save key handler reads
						// it back, and markFinished runs before updateButtons so the refreshed
						// Finish button sees the new state.
						getWizard().getContainer().updateButtons();
					}
				});
				else{
					context.getDisplay().syncExec(new Runnable() {
						public void run() {
							logText.append("New keypair for method "+algorithm+" correctly created.\n");
							setMessage("Keypair generation finished.");
	
							String enckeydata = enckey.getText();
							String deckeydata = deckey.getText();
							((GenKeyWizard) getWizard()).setEncKeyData(enckeydata);
							((GenKeyWizard) getWizard()).setDecKeyData(deckeydata);
	
							setPageComplete(true);
							saveEncButton.setEnabled(true);
							saveDecButton.setEnabled(true);
							((GenKeyWizard) getWizard()).markFinished();
							getWizard().getContainer().updateButtons();
						}
					});
					
				}
			} else {
				// The page stays incomplete and this branch enables no key button, so nothing can
				// be saved after a failure.
				context.getDisplay().syncExec(new Runnable() {
					public void run() {
						setErrorMessage("Key generation failed.");
						logText.append("Error! "+ motivation +"\n");
						setPageComplete(false);
					}
				});
			}
		}
		
	}
	
	protected ExecuteGenKeyPage(Context context) {
		super("Generate new key");
		
		setTitle("Generate new key");
		setDescription("Generating key. See log for information");

		this.context = context;
	}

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
		// Four columns put the log button and the three key buttons on one row.
		barlayout.numColumns = 4;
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
					out = new DataOutputStream(new FileOutputStream(file));
					// Written in UTF-8, the charset the server and client speak.
					out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
					out.close();
					logText.append("\nLog saved to file: "+ selected);					
				} catch(Exception e1) {
					// Reached on any failure, from opening the file to writing it; close is
					// retried only when the stream exists.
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
			
	  	saveKeyButton = new Button(bar, SWT.RIGHT);
	  	saveKeyButton.setText("Save key");
	  	saveKeyButton.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save key to file");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.rsk", "*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();		// path
					// Dialog was cancelled
					if(selected == null) return;
					
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// writeUTF puts a two-byte length before modified UTF-8 bytes, so "abc"
					// becomes 5 bytes (00 03 61 62 63); text over 65535 encoded bytes throws,
					// which the catch reports as a failed save.
					out.writeUTF(((GenKeyWizard) getWizard()).getKeyData());
					out.close();
					logText.append("\nKey saved to file: "+ selected);					
				} catch(Exception e1) {
					logText.append("\nCannot save key to file!");
					try {
						if(out != null) out.close();
					} catch(IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
	  	// Enabled only by the single-key branch of the listener.
	  	saveKeyButton.setEnabled(false);
	  	
	  	saveEncButton = new Button(bar, SWT.RIGHT);
	  	saveEncButton.setText("Save encryption key");
	  	saveEncButton.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save encryption key");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.rsk", "*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();		// path
					// Dialog was cancelled
					if(selected == null) return;
					
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// Uses the same two-byte length prefix as the Save key file, here holding the
					// encryption key text.
					out.writeUTF(((GenKeyWizard) getWizard()).getEncKeyData());
					out.close();
					logText.append("\nEncryption key saved to file: "+ selected);
				} catch(Exception e1) {
					logText.append("\nCannot save key to file!");
					try {
						if(out != null) out.close();
					} catch(IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
	  	// This button and the decryption button are enabled together, only by the keypair branch.
	  	saveEncButton.setEnabled(false);
	  	
	  	saveDecButton = new Button(bar, SWT.RIGHT);
	  	saveDecButton.setText("Save decryption key");
	  	saveDecButton.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				DataOutputStream out = null;
				try {
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
					fd.setText("Save decryption key");
					fd.setFilterPath(System.getProperty("os.path"));
					String[] filterExt = {"*.rsk", "*.*"};
					fd.setFilterExtensions(filterExt);
					String selected = fd.open();		// path
					// Dialog was cancelled
					if(selected == null) return;
					
					File file = new File(selected);
					out = new DataOutputStream(new FileOutputStream(file));
					// Writes the decryption key text stored by the keypair branch.
					out.writeUTF(((GenKeyWizard) getWizard()).getDecKeyData());
					out.close();
					logText.append("\nDecryption key saved to file: "+ selected);
				} catch(Exception e1) {
					logText.append("\nCannot save key to file!");
					try {
						if(out != null) out.close();
					} catch(IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {}
			
		});
	  	saveDecButton.setEnabled(false);
	  	
		// Only a 200 reply marks the page complete.
		setPageComplete(false);
		setControl(container);
	}
	
	/**
	 * Each call takes fresh values from the wizard and sends a new genkey request.
	 */
	void onEnterPage(){
		GenKeyWizard wzd = (GenKeyWizard)getWizard();
		password = wzd.getPassword();
		algorithm = wzd.getAlgorithmName();
		executeGenKey();
	}
	
	private void executeGenKey() {
		// With algorithm m1 and password p the action is <action type="genkey" method="m1"
		// password="p"/>, an empty element whose attributes carry the whole request; the values
		// pass through escapeXml first.
		String query = new StringBuffer().
		append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").
		append("<roxannequery ").
		append("login=\"").append(escapeXml(context.getSession().getLogin())).append("\" ").
		append("password=\"").append(escapeXml(context.getSession().getPassword())).append("\" ").
		append("sessionId=\"").append(escapeXml(context.getSession().getSessionId())).append("\" ").
		append("persistent=\"true\">").
		append("<requests>").
		append("<action type=\"genkey\" method=\"").append(escapeXml(algorithm)).append("\" password=\"").append(escapeXml(password)).append("\"/>").
		append("</requests>").
		append("</roxannequery>").toString();

		// A new Executor and listener are made per request, and the page keeps no reference to
		// them.
		Executor ex = new Executor(new GenKeyResultListener(), context.getSession());
		ex.setQuery(query);
		ex.start();
	}
	
	// escapes characters with special meaning in XML text and attribute values
	private static String escapeXml(Object value) {
		// null becomes "null". For example, p"w&x becomes p&quot;w&amp;x, which keeps the password
		// attribute well formed.
		String s = String.valueOf(value);
		// Capacity starts at the input length, since escaping only lengthens the text.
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
	 * Always false, so the wizard never offers Next from this page.
	 */
	public boolean canFlipToNextPage() {
		return false;
	}	
}
