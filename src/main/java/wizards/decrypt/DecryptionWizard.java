/*
 * Hosts a two-page wizard for decrypting a node. The parameter page stores the chosen location
 * here with setLocation, and the run page reads the location field when it is entered and sends
 * the decrypt request. Finish is offered only after the run page calls markFinished on a
 * successful server reply.
 */
package wizards.decrypt;

import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;

public class DecryptionWizard extends Wizard {

    public SetDecryptionPage setdecryption_page;
    public DoDecryptionPage dodecryption_page;
    private UserInterface ui;
    public String location;
    public String method;
    public String keyID;
    /**
     * Starts false and is only ever set to true, by markFinished.
     */
    private boolean finished;

    public DecryptionWizard(UserInterface ui) {
    	
    	this.ui = ui;
    	
        setWindowTitle("Execute XUpdate query");
        setNeedsProgressMonitor(true);
    }

    public void addPages() {
    	
        setdecryption_page = new SetDecryptionPage(ui.getContext());
        dodecryption_page = new DoDecryptionPage(ui.getContext());

        addPage(setdecryption_page); 
        addPage(dodecryption_page);
        
    }

    public boolean performFinish() {
    	
    	return true;
    }
    
    /**
     * Finish stays disabled until markFinished is called after the server reports success.
     */
    public boolean canFinish(){
    	return finished;
    }

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}    
	
	public void markFinished(){
		finished = true;
	}
    
}
