/*
 * Hosts a two-page wizard for encrypting a node. The parameter page stores the method, key id and
 * location here through the setters. The run page reads them when it is entered and sends the
 * encrypt request, and Finish is offered only after the run page calls markFinished on a
 * successful reply.
 */
package wizards.encrypt;

import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;

public class EncryptionWizard extends Wizard {

    public SetEncryptionPage setencryption_page;
    public DoEncryptionPage doencryption_page;
    private UserInterface ui;
    public String location;
    public String method;
    public String keyID;
    /**
     * False until markFinished is called; nothing here sets it back, so once it is true, canFinish
     * stays true.
     */
    private boolean finished;

    public EncryptionWizard(UserInterface ui) {
    	
    	this.ui = ui;
    	
        setWindowTitle("Encrypt node");
        setNeedsProgressMonitor(true);
    }

    public void addPages() {
    	
        setencryption_page = new SetEncryptionPage(ui.getContext());
        doencryption_page = new DoEncryptionPage(ui.getContext());

        addPage(setencryption_page); 
        addPage(doencryption_page);
        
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
	
	public String getKeyId(){
		return keyID;
	}
	
	public void setKeyId(String keyId){
		this.keyID = keyId;
	}
	
	public String getMethod(){
		return method;
	}
	
	public void setMethod(String method){
		this.method = method;
	}
	
	public void markFinished(){
		finished = true;
	}
    
}
