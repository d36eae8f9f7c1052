/*
 * Collects the location of the node to decrypt and enables the Next button only while that
 * location is non-blank. Every edit of the location runs validate, which either saves the value
 * into the wizard and enables Next, or shows an error and disables Next. getNextPage saves the
 * value again and starts the request on the run page.
 */
package wizards.decrypt;

import application.Context;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetDecryptionPage extends WizardPage {

	Context context;
	Text location;
	Combo methodCombo;
	Combo idCombo; 
	
	String methods[] = { "AES_128", "DESede" };
	
	private boolean canContinue;
	
	protected SetDecryptionPage(Context context) {
		
		super("SetDecryptionPage");
		
		setTitle("Decrypt node");
        setDescription("Please set decryption parameters");
        
        this.context = context; 
        
        
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		
		GridData fieldGridData = new GridData (GridData.FILL_HORIZONTAL);	
		
		Label locationLabel = new Label(container, SWT.NULL);
		locationLabel.setText("&Location:");
 
		location = new Text(container, SWT.BORDER | SWT.SINGLE);
		// Prefilled with the context path joined directly to the selector, with no separator
		// added.
		location.setText(this.context.getContextPath()+this.context.getSelector());
		location.setLayoutData(fieldGridData);
		location.addModifyListener(new ModifyListener(){
		    public void modifyText(ModifyEvent e){
		    	SetDecryptionPage.this.validate();
		    }
		});
		
		// setText ran before the listener was added, so validate has not run yet; the starting
		// state is therefore set here from the prefilled text.
		if (location.getText().trim().length() == 0) {
			canContinue = false;
            setPageComplete(false);	            
	    }else{
	    	canContinue = true;
	    	setPageComplete(true);
	    }
		
		setControl(container);
	    
	}
	
	void onEnterPage(){
		
		getWizard().getContainer().updateButtons();
		validate();
		
	}
		
	private void validate(){
		
		if( location.getText().trim().length() == 0 ){
			updateStatus("Location to encrypt must be specified.");					            
	    } else {
	    	
	    	saveData();
	    	
	    	canContinue = true;
	    	
	    	getWizard().getContainer().updateButtons();
		            
	    	updateStatus(null);
	    	
	    }
		
	}

	/**
	 * A null message only clears the error; re-enabling Next is left to validate, which sets
	 * canContinue before calling this with null.
	 */
	private void updateStatus(String message) {
		
		setErrorMessage( message );
		if( message != null ){
			canContinue = false;
			getWizard().getContainer().updateButtons();
		}
		
	}
	
    public boolean canFlipToNextPage(){
    	return canContinue;
    }
    
    public void saveData(){
    	
    	DecryptionWizard wizard = (DecryptionWizard) getWizard();
        wizard.setLocation(new String(location.getText()));
    	
    }
 
    /**
     * Each call saves the location and makes the run page send a request, so a call here is what
     * starts the decryption.
     */
    public IWizardPage getNextPage(){
    	
    	saveData();
    	
    	DoDecryptionPage page = ((DecryptionWizard) getWizard()).dodecryption_page;
    	page.onEnterPage();
    	
    	return page;
  
    }
    
}
