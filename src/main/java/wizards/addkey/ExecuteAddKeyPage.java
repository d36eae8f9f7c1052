/*
 * Reads the chosen key file and may detect the key algorithm from the XML root element inside it.
 * It then builds a keychain/addkey query and sends it to the server through an Executor, whose
 * AddKeyResultListener handles the reply. onEnterPage copies the wizard's values into fields and
 * starts the upload, and the listener later reads those same fields. On success it stores one Key
 * in the Context, or an encryption Key and a decryption Key for any other type, completes the page
 * and enables Finish via markFinished. Every widget update in the listener goes through syncExec.
 */
package wizards.addkey;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import keymanager.Key;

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

import security.Base64;

public class ExecuteAddKeyPage extends WizardPage
{
    private Context context;
    private Text logText;
    private Button saveLogButton;
    private String filename;
    private String method;
    private String id;
    private String type;
    
    
    /**
     * Filled by executeAddKey with readUTF. Autodetection treats it as Base64 of an XML document.
     * The same text goes into the query and into each Key created after a successful reply.
     */
    String keydata = null;

    /**
     * Parses the server reply with the entity-restricted builder, then checks the keychain/addkey
     * status. Log and page changes run inside syncExec because SWT widgets may only be touched on
     * the display thread, and syncExec blocks the calling thread until each update has run.
     */
    class AddKeyResultListener implements ExecutorCallbacksListener
    {
        public void dataAvailable(Executor ex, String request, BufferedReader response)
        {
            Document doc = null;
            try
            {
                doc = createBuilder().build(response);
            }
            catch (JDOMException e)
            {
                context.getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        logText.append("Error while uploading key");
                        e.printStackTrace();
                    }
                });
                // Without a parsed document there is nothing to check, so the page stays
                // incomplete and Finish stays disabled.
                return;                
            }
            catch (IOException e)
            {
                context.getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        {
                            logText.append("Cannot connect to server");
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
            // A reply without keychain/addkey under its root element, such as an error reply,
            // fails.
            Element rootNode = doc.getRootElement();
            Element keychain = rootNode.getChild("keychain");
            Element addkey = keychain == null ? null : keychain.getChild("addkey");
            String encstatus = addkey == null ? null : addkey.getAttributeValue("encryption");
            String decstatus = addkey == null ? null : addkey.getAttributeValue("decryption");
            // A missing encryption or decryption attribute is accepted; only an attribute present
            // with a value other than "added" fails. For example, encryption="added" with no
            // decryption attribute succeeds, while decryption="rejected" fails.
            if (addkey == null || encstatus != null && encstatus.equals("added")==false || decstatus != null && decstatus.equals("added")==false)
            {
                context.getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        logText.append("Error!");
                        // Keeps the page incomplete so Finish stays off after a rejected reply.
                        setPageComplete(false);
                    }
                });
            }                
            else
            {
                context.getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        logText.append("Done!\n");
                        // "encryption" and "decryption" produce one Key of that type. Any other
                        // value, such as the "both" set by SelectKeyPage, produces two Keys that
                        // share id, source, method and keydata and differ only in type.
                        if (type.equals("encryption") || type.equals("decryption"))
                        {                            
                            Key k = new Key();
                            k.id = id;
                            k.source = filename;
                            k.method = method;                            
                            k.type = type;
                            k.keydata = keydata;
                            context.addKey(k);
                            logText.append("Key for "+type+" with "+method+"/"+id+" loaded");                            
                        }
                        else
                        {                                
                            Key ke = new Key();
                            ke.id = id;
                            ke.source = filename;
                            ke.method = method;                            
                            ke.type = "encryption";
                            ke.keydata = keydata;
                            context.addKey(ke);

                            Key kd = new Key();
                            kd.id = id;
                            kd.source = filename;
                            kd.method = method;
                            kd.type = "decryption";
                            kd.keydata = keydata;
                            context.addKey(kd);

                            logText.append("Keys for encryption/decryption with "+method+"/"+id+" loaded");
                        }
                        setPageComplete(true);
                        ((AddKeyWizard)getWizard()).markFinished();
                        getWizard().getContainer().updateButtons();                        
                    }
                });                
            }
        }
    };
    
    

    
    protected ExecuteAddKeyPage(Context context)
    {
        super("ExecuteXUpdatePage");
        setTitle("Add key to session");
        setDescription("Uploading key. See log for information");
        this.context = context;
    }

    /**
     * Builds a one-column layout with the log label, a multi-line log that fills the remaining
     * space, and a save button. The log text is where this page reports every step and error.
     */
    public void createControl(Composite composite)
    {
        Composite container = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 1;
        layout.verticalSpacing = 5;
        

        Label logLabel = new Label(container, SWT.NONE);
        logLabel.setText("Operation log: ");

        logText = new Text(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        logText.setLayoutData(new GridData(GridData.FILL_BOTH));

        saveLogButton = new Button(container, SWT.RIGHT);
        saveLogButton.setText("Save log...");
        saveLogButton.setEnabled(true);
        saveLogButton.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                DataOutputStream out = null;
                try
                {
                    FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
                    fd.setText("Save log to file");
                    fd.setFilterPath(System.getProperty("os.path"));
                    String[] filterExt =
                    { "*.txt", "*.*" };
                    fd.setFilterExtensions(filterExt);
                    String selected = fd.open();
                    // Dialog was cancelled
                    if (selected == null)
                        return;

                    File file = new File(selected);
                    // On the success path the stream is closed before the confirmation is logged.
                    // Any failure, including one thrown by the dialog, ends in the catch, which
                    // closes the stream only if it was opened.
                    out = new DataOutputStream(new FileOutputStream(file));
                    // Written in UTF-8, the charset the server and client speak.
                    out.write(logText.getText().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    logText.append("\nLog saved to file: " + selected);
                }
                catch (Exception e1)
                {
                    logText.append("\nCannot save log to file!");
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {                
            }
        });

        // The page starts incomplete and becomes complete only in the listener after an accepted
        // reply.
        setPageComplete(false);

        setControl(container);
    }



    /**
     * SelectKeyPage.getNextPage calls saveData just before this, so the wizard holds the current
     * selection. Each entry re-reads the values and sends a new query, which replaces method with
     * the original choice again before autodetection.
     */
    void onEnterPage()
    {
        AddKeyWizard wizard = (AddKeyWizard)getWizard(); 
        filename = wizard.getKeyFilename();
        id = wizard.getKeyId();
        type = wizard.getKeyType();
        method = wizard.getAlgorithmName();
        
        executeAddKey();
    }

    // Creates a builder that does not load external entities or external DTDs
    private static SAXBuilder createBuilder()
    {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // Returning an empty source rather than null stops the parser from opening
                // whatever the systemId names, so a DOCTYPE with an external DTD parses as if that
                // DTD were empty.
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    // Escapes a value for use inside an XML attribute
    private static String escapeXml(String value)
    {
        if (value == null)
            return null;
        // "&" must be replaced first. Otherwise the ampersands of the entities added later would
        // be escaped again, e.g. "<" would end as "&amp;lt;".
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    private void executeAddKey()
    {

        DataInputStream in = null;
        // A missing file returns at once, with nothing logged and the page left incomplete.
        File file = new File(filename);
        if (file.exists() == false)
            return;
        try
        {
            in = new DataInputStream(new FileInputStream(new File(filename)));
            // readUTF expects a two-byte length followed by modified UTF-8, so only the first such
            // string in the file becomes keydata. A file in any other layout can throw, which
            // lands in the catch below.
            keydata = in.readUTF();            
            in.close();
        }
        catch (Exception e)
        {
            logText.append("Error while reading key file.\n");
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
            }
            return;
        }
        // Only "<Autodetect>" triggers detection; any other method is sent as chosen. Detection
        // Base64-decodes keydata, parses the result as XML and maps the root element name to a
        // method. For example, a RoXanneDESedeKey root sets method to DESede, and an unknown root
        // stops the upload.
        if (method.equals("<Autodetect>"))
        {
            logText.append("Trying to autodetect key format...");
            SAXBuilder sb = createBuilder();
            Document doc = null;
            try
            {
                doc = sb.build(new ByteArrayInputStream(Base64.decode(keydata)));
            }
            catch (Exception e)
            {
                logText.append("error!\nFailed to autodetect key format\n");
                return;                
            }
            Element root = doc.getRootElement();
            if (root.getName().equals("RoXanneAES128Key"))
            {
                method = "AES_128";
                logText.append("success!\nKey format is "+method+"\n");
            }
            else if (root.getName().equals("RoXanneDESedeKey"))
            {
                method = "DESede";
                logText.append("success!\nKey format is "+method+"\n");
            }
            else if (root.getName().equals("RoXanneRSAPublicKey"))
            {
                method = "RSA_V1_5";
                logText.append("success!\nKey format is "+method+"(Public)\n");
                // A public RSA key may be used only for encryption and a private one only for
                // decryption. The both type is rejected further down, once the query is being
                // built.
                if (type.equals("decryption"))
                {
                    logText.append("Error! Public key is not a valid decryption key");
                    return;
                }
            }
            else if (root.getName().equals("RoXanneRSAPrivateKey"))
            {
                method = "RSA_V1_5";
                logText.append("success!\nKey format is "+method+"(Private)\n");
                if (type.equals("encryption"))
                {
                    logText.append("Error! Private key is not a valid encryption key");
                    return;
                }                
            }
            else
            {
                logText.append("error!\nFailed to autodetect key format\n");
                return;
            }
        }
        // Each attribute value passes through escapeXml, so a quote or angle bracket in the login,
        // password, session id, key id or method stays inside its attribute. The session supplies
        // the credentials on every request.
        String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
                       "<roxannequery login=\"" + escapeXml(context.getSession().getLogin()) + "\" " +
                       "password=\"" + escapeXml(context.getSession().getPassword()) + "\" " +
                       "sessionId=\"" + escapeXml(context.getSession().getSessionId()) + "\" " +
                       "persistent=\"true\"><keychain><addkey " +
                       "id=\"" + escapeXml(id) + "\" " +
                       "method=\"" + escapeXml(method) + "\">";

                


        // The key data is wrapped in an element named after the type. Any other type duplicates
        // the same data into both an encryption and a decryption element.
        if (type.equals("encryption") || type.equals("decryption"))
        {
            query += "<"+type+">"+keydata + "</"+type+">";
        }
        else
        {
            // SelectKeyPage disables Both for RSA_V1_5, but choosing "<Autodetect>" with Both and
            // a file whose root is an RSA key still arrives here, so this check stops that
            // request.
            if (method.equals("RSA_V1_5"))
            {
                logText.append("Error! Cannot add asymmetric key data for both!");
                return;
            }
            query += "<encryption>"+keydata + "</encryption>";
            query += "<decryption>"+keydata + "</decryption>";            
        }
        query += "</addkey></keychain></roxannequery>";
        // A new listener is created for each request, and the reply is handled in its
        // dataAvailable.
        Executor ex = new Executor(new AddKeyResultListener(), context.getSession());
        ex.setQuery(query);
        ex.start();
    }

    /**
     * This is the last page, so Next never enables here; the wizard leaves only through Finish or
     * Cancel.
     */
    public boolean canFlipToNextPage()
    {
        return false;
    }

}
