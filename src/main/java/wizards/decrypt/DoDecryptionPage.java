/*
 * Shows the log of one decrypt request and sends that request when the page is entered.
 * onEnterPage copies the location from the wizard, and executeDecryption builds an escaped XML
 * query with the session's login, password and session id, then starts an Executor. The Executor's
 * listener parses the reply: exit code 200 marks the page complete and the wizard finished, and
 * any other code logs the server's description and detail. The listener changes the log and the
 * buttons only inside the display's syncExec.
 */
package wizards.decrypt;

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

public class DoDecryptionPage extends WizardPage {
    private Context context; 
    private Text logText; 
    private Button saveLogButton;
    
    /**
     * Copied from the wizard in onEnterPage, so it holds the value the parameter page had saved
     * when onEnterPage ran.
     */
    private String location;
    
    protected DoDecryptionPage(Context context) {
        super("DoDecryptionPage");
        
        setTitle("Decrypt node");
        setDescription("Performing Decryption. See log for information");
        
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
        GridData logGridData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
        logText.setLayoutData(logGridData);
        
        saveLogButton = new Button(container, SWT.RIGHT);
        saveLogButton.setText("Save log...");
        saveLogButton.setEnabled(true);
        saveLogButton.addSelectionListener(new SelectionListener(){
            
            public void widgetDefaultSelected(SelectionEvent e){ 
            }
            
            public void widgetSelected(SelectionEvent e){
            	          
            	DataOutputStream out = null;
            	          	
            	try {
        
                	FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
                	fd.setText("Save log to file");
                	fd.setFilterPath(System.getProperty("os.path"));
                	String[] filterExt = { "*.txt", "*.*" };
                	fd.setFilterExtensions(filterExt);
                	String selected = fd.open();
                	
                	// Dialog was cancelled
                	if( selected == null ) return;
                
                	File file = new File(selected);
                	               	
                	// FileOutputStream replaces any existing file at the chosen path.
                	out = new DataOutputStream(new FileOutputStream(file));
                	// Written in UTF-8, the charset the server and client speak.
                	out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
                	out.close();
               	                	                	 
                	// Appended after the write, so the saved file never contains this line.
                	logText.append("\nLog saved to file: " + selected);
                		            	
                }catch(Exception ex){ 
                	
                	logText.append("\nCannot save log to file!");
                	
                	// Closes the stream if it was opened before the failure; an exception from
                	// this close only goes to the stack trace.
                	try{
                	
                		if( out != null ) out.close();
                	
                	}catch(IOException _ex){
                		_ex.printStackTrace();
                	}
                	
                }
                	
            }
        });
        
        // The page starts incomplete; only a success reply in the listener sets it complete.
        this.setPageComplete(false);
        setControl(container);
       
    }

    
    /**
     * Each call sends a new request; SetDecryptionPage.getNextPage calls it before returning this
     * page.
     */
    void onEnterPage(){
    	
    	DecryptionWizard wizard = (DecryptionWizard) getWizard();
    	
    	this.location = wizard.location;

    	executeDecryption();
    	
    }
		
    private void executeDecryption(){
    	
    	// Every inserted value is escaped, so a location a"b is sent as a&quot;b. The location is
    	// the body text of the action element.
    	String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			           "<roxannequery login=\"" + escapeXml(this.context.getSession().getLogin()) + "\" password=\"" + 
			           escapeXml(this.context.getSession().getPassword()) + "\" sessionId=\"" + escapeXml(this.context.getSession().getSessionId()) + "\" persistent=\"true\">"+
			           "<requests>" + 
			           "<action type=\"decrypt\">" + escapeXml(this.location) + "</action>" +
			           "</requests>" + 
			           "</roxannequery>";
    	
    	// The reply to this query is delivered to the new listener's dataAvailable.
    	Executor ex = new Executor(new DecryptionResultListener(), this.context.getSession()); 
    	
    	ex.setQuery(query);
    	ex.start();
    	
    }
    
    // Escapes markup characters so values cannot alter the structure of the query
    private static String escapeXml(Object value){
    	
    	// String.valueOf turns a null value into the text null. Each of the five markup characters
    	// becomes its entity, so a&b becomes a&amp;b; all other characters are copied unchanged.
    	String text = String.valueOf(value);
    	StringBuffer escaped = new StringBuffer(text.length());
    	for( int i = 0; i < text.length(); i++ ){
    		char c = text.charAt(i);
    		switch( c ){
    			case '&': escaped.append("&amp;"); break;
    			case '<': escaped.append("&lt;"); break;
    			case '>': escaped.append("&gt;"); break;
    			case '"': escaped.append("&quot;"); break;
    			case '\'': escaped.append("&apos;"); break;
    			default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    	
    }
   
    /**
     * This is the last page, so Next is never enabled here.
     */
    public boolean canFlipToNextPage(){
    	
    	return false;
    	
    }
    
    /**
     * Handles the server's reply to the decrypt query; as an inner class it can reach the page's
     * log, context and wizard.
     */
    class DecryptionResultListener implements ExecutorCallbacksListener {

		/**
		 * A parse failure or a read failure logs a message and returns before any result is read;
		 * otherwise the exitCode of the result element decides between the success and error
		 * branches.
		 */
		public void dataAvailable(final Executor ex, final String request, BufferedReader response) {
			
			Document doc = null;
					
			try{
				SAXBuilder builder = new SAXBuilder();			
				// Entity expansion is off and every external entity resolves to an empty input, so
				// parsing a reply that references outside resources fetches nothing.
				builder.setExpandEntities(false);
				builder.setEntityResolver(new EntityResolver(){
					public InputSource resolveEntity(String publicId, String systemId){
						return new InputSource(new StringReader(""));
					}
				});
				doc = builder.build(response);
			}catch(JDOMException _ex){
				
				// syncExec runs the log update on the display thread and blocks until it is done.
				DoDecryptionPage.this.context.getDisplay().syncExec(new Runnable(){
					public void run(){
						DoDecryptionPage.this.logText.append("Cannot execute xupdate");
						_ex.printStackTrace();
					}
				});
					
				return;
					
			}catch(IOException _ex){
						
				DoDecryptionPage.this.context.getDisplay().syncExec(new Runnable(){
					public void run(){
						DoDecryptionPage.this.logText.append("Cannot connect to server");
						_ex.printStackTrace();
					}
				});
					
				return;
						
			}
					
			// Walks the fixed path root/requests/action/result that the reply is expected to have;
			// description and detail are read only in the error branch.
			Element rootNode = doc.getRootElement();	
			final Element requests = rootNode.getChild("requests");
			final Element action = requests.getChild("action");
			final Element result = action.getChild("result");
			final Element description = result.getChild("description");
			final Element detail = result.getChild("detail");
			// The exit code is compared as text, so only the exact string 200 counts as success.
			String exitCode = result.getAttributeValue("exitCode");
			
			if( exitCode.equals("200") ){
					
				DoDecryptionPage.this.context.getDisplay().syncExec(new Runnable(){
								
					public void run(){
						DoDecryptionPage.this.logText.append("Done!");	   
						// markFinished must run before updateButtons, because updateButtons asks
						// the wizard's canFinish, which reads the flag that markFinished sets.
						DoDecryptionPage.this.setPageComplete(true);
						((DecryptionWizard) getWizard()).markFinished();
						DoDecryptionPage.this.getWizard().getContainer().updateButtons();
					}
								
				});
					
			}else{
				
				// On any other exit code the page is left incomplete and the wizard unfinished, so
				// Finish stays disabled.
				DoDecryptionPage.this.context.getDisplay().syncExec(new Runnable(){
					
					public void run(){
						DoDecryptionPage.this.logText.append("Error! " + description.getText() + "\n");
						DoDecryptionPage.this.logText.append("Reason: " + detail.getText() + "\n");	
						DoDecryptionPage.this.setPageComplete(false);
					}

				});
				
			}
			
		}
		    	
    }

}
