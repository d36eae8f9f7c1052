/*
 * Holds the values the two add-key pages share. SelectKeyPage writes the method, identifier, file
 * name and key type through the setters, and ExecuteAddKeyPage reads them back through the getters
 * when it is entered. The upload page calls markFinished once the server accepts the key, which is
 * what lets canFinish enable Finish.
 */
package wizards.addkey;

import application.Context;

import org.eclipse.jface.wizard.Wizard;

public class AddKeyWizard extends Wizard
{
    public SelectKeyPage selectkey_page;
    public ExecuteAddKeyPage executeaddkey_page;
    private Context          _context;
    
    
    
    public String method;
    public String id;
    public String filename;
    private String type;
    /**
     * Starts false and is set only by markFinished; nothing resets it, so once the upload succeeds
     * the wizard stays finishable.
     */
    private boolean finished;
    
    
    public AddKeyWizard(Context c)
    {
        _context = c;
        setWindowTitle("Add key to session");
        setNeedsProgressMonitor(true);        
    }
    
    /**
     * The selection page must come first: its getNextPage hands control straight to
     * executeaddkey_page, so both fields must be set here before any navigation.
     */
    public void addPages()
    {
        selectkey_page = new SelectKeyPage(_context);
        executeaddkey_page = new ExecuteAddKeyPage(_context);
        addPage(selectkey_page);
        addPage(executeaddkey_page);
    }
    
    
    public boolean performFinish()
    {
        return true;
    }

    /**
     * Finish stays disabled until the upload page calls markFinished() after a successful reply, and
     * performFinish has no further work to do.
     */
    public boolean canFinish()
    {
        return finished;
    }
    
    public void setAlgorithmName(String text)
    {
        method = text;
    }
    public void setKeyId(String text)
    {
        id = text;
    }
    public void setKeyFilename(String text)
    {
        filename = text;
    }
    

    
    
    public String getKeyFilename()
    {
        return filename;
    }
    public String getKeyId()
    {
        return id;
    }
    public String getAlgorithmName()
    {
        return method;
    }
    
    public void setKeyType(String type)
    {
        this.type = type;
    }
    
    public String getKeyType()
    {
        return type;
    }

    public void markFinished()
    {
        finished = true;        
    }
    
}
