/*
 * Builds one roxannequery request from the session's login, password and session id and the
 * commands that XUpdateWizard holds, then hands it to an Executor and reports the reply in
 * logText. createControl must run before onEnterPage, since onEnterPage writes to logText. The
 * inner listener parses the reply and writes every message to logText through the display's
 * syncExec. Only an exitCode of 200 completes the page and calls markFinished, which is what lets
 * the wizard enable Finish.
 */
package wizards.xupdate;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This is the last page. Entering it sends the commands as an xupdate action, and the server's
 * answer is shown in the log.
 */
public class ExecuteXUpdatePage extends WizardPage {
    private Context context;
    private Text logText;

    protected ExecuteXUpdatePage(Context context) {
        super("ExecuteXUpdatePage");

        setTitle("Execute XUpdate query");
        setDescription("Executing XUpdate query. See log for information");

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
        logText.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The page starts incomplete, and only the listener's success branch completes it.
        setPageComplete(false);
        setControl(container);

    }

    /**
     * EnterXUpdatePage.getNextPage calls this, so each call sends the commands again.
     */
    void onEnterPage(){

    	// EnterXUpdatePage.getNextPage sets this just before calling here, so it holds the text
    	// currently in the commands box.
    	String commands = ((XUpdateWizard) getWizard()).commands;

    	// The commands go in unescaped: they are XML, wrapped in one modifications element that
    	// declares the xupdate prefix.
    	String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			           "<roxannequery login=\"" + escapeXml(context.getSession().getLogin()) + "\" password=\"" +
			           escapeXml(context.getSession().getPassword()) + "\" sessionId=\"" + escapeXml(context.getSession().getSessionId()) + "\" persistent=\"true\">" +
			           "<requests>" +
			           "<action type=\"xupdate\">" +
			           "<xupdate:modifications version=\"1.0\" xmlns:xupdate=\"http://www.xmldb.org/xupdate\">" +
			           commands +
			           "</xupdate:modifications>" +
			           "</action>" +
			           "</requests>" +
			           "</roxannequery>";

    	logText.append("Executing XUpdate query...\n");

    	// onEnterPage returns after start, and the reply arrives later through
    	// XUpdateResultListener.dataAvailable; entering the page again starts another Executor
    	// with a new listener.
    	Executor ex = new Executor(new XUpdateResultListener(), context.getSession());
    	ex.setQuery(query);
    	ex.start();

    }

    // Escapes a value placed inside a double-quoted XML attribute
    private static String escapeXml(String value){
    	// & is replaced first so the entities made by the later replacements are not escaped
    	// twice: a"b becomes a&quot;b, not a&amp;quot;b.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * No page follows this one, and the wizard ends through Finish once markFinished has been
     * called.
     */
    public boolean canFlipToNextPage(){
    	return false;
    }

    class XUpdateResultListener implements ExecutorCallbacksListener {

		public void dataAvailable(Executor ex, final String request, BufferedReader response) {

			Document doc = null;

			try{
				SAXBuilder builder = new SAXBuilder();
				// Every external entity resolves to empty input, so the reply causes no fetch.
				builder.setEntityResolver(new EntityResolver(){
					public InputSource resolveEntity(String publicId, String systemId){
						return new InputSource(new StringReader(""));
					}
				});
				// A malformed reply ends in the JDOMException branch, and a failed read ends in
				// the IOException branch, each with one log line.
				doc = builder.build(response);
			}catch(JDOMException _ex){
				log("Cannot execute xupdate\n");
				return;
			}catch(IOException _ex){
				log("Cannot connect to server\n");
				return;
			}

			// A refused query answers a FatalError instead of requests.
			Element requests = doc.getRootElement().getChild("requests");
			if( requests == null ){
				log("Error! " + doc.getRootElement().getChildText("FatalError") + "\n");
				return;
			}
			// Only the first action's result is read, because the query carries one action.
			Element result = requests.getChild("action").getChild("result");

			if( result.getAttributeValue("exitCode").equals("200") ){
				// The success branch runs on the display thread as a whole, because it changes the
				// page, the wizard and its buttons as well as the log.
				context.getDisplay().syncExec(new Runnable(){
					public void run(){
						logText.append("Done!");
						setPageComplete(true);
						((XUpdateWizard) getWizard()).markFinished();
						getWizard().getContainer().updateButtons();
					}
				});
			}else{
				log("Error! " + result.getChildText("description") + "\n" +
						"Reason: " + result.getChildText("detail") + "\n");
			}

		}

		/**
		 * syncExec waits until the text has been appended on the display thread before returning.
		 */
		private void log(final String message){
			context.getDisplay().syncExec(new Runnable(){
				public void run(){
					logText.append(message);
				}
			});
		}

    }

}
