/*
 * Collects the encryption method, key and location, and enables Next only when all three are
 * non-blank. Choosing a method reloads the key list from the context for that method. Every edit
 * runs validate, which saves the three values into the wizard when all are filled in. getNextPage
 * saves them again and makes the run page send the request.
 */
package wizards.encrypt;

import application.Context;

import java.util.Iterator;
import java.util.Vector;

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

public class SetEncryptionPage extends WizardPage {

	Context context;
	Text location;
	Combo methodCombo;
	Combo idCombo; 
	
	/**
	 * These names fill the method combo and are passed as they are to getEncryptionKeys.
	 */
	String methods[] = { "AES_128", "DESede", "RSA_V1_5" };
	
	private boolean canContinue;
	
	protected SetEncryptionPage(Context context) {
		
		super("SetEncryptionPage");
		
		setTitle("Encrypt node");
        setDescription("Please set encryption parameters");
        
        this.context = context; 
        
        
	}

	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		
		GridData fieldGridData = new GridData (GridData.FILL_HORIZONTAL);	
		
		Label methodLabel = new Label(container, SWT.NULL);
		methodLabel.setText("&Method:");
 
		methodCombo = new Combo(container, SWT.READ_ONLY);
		methodCombo.setItems(methods);
		methodCombo.addModifyListener(new ModifyListener(){
			
			public void modifyText(ModifyEvent e){
				
				// Only a non-blank method reloads the keys; removeAll drops the keys listed for
				// the previous method, so a key chosen earlier is not kept.
				if( methodCombo.getText().trim().length() > 0 ){
				
					idCombo.removeAll();
			
					// Each element is cast to String, so the context must return a vector of
					// strings; an empty vector leaves the key combo empty, and validate then
					// reports a missing key.
					Vector items = SetEncryptionPage.this.context.getEncryptionKeys(methodCombo.getText());
				
					if( items.size() > 0 ){
						Iterator it_iter = items.iterator();
						while( it_iter.hasNext() ){					
							idCombo.add((String) it_iter.next());
						}
					}
				}
				
				// Validation runs after the reload, so it sees the key combo in its new state.
				SetEncryptionPage.this.validate();
				
			}
			
		});
		
		methodCombo.setLayoutData(fieldGridData);
		
		Label idLabel = new Label(container, SWT.NULL);
		idLabel.setText("&Key:");
 
		idCombo = new Combo(container, SWT.READ_ONLY);
		idCombo.addModifyListener(new ModifyListener(){			
			public void modifyText(ModifyEvent e){
		    	SetEncryptionPage.this.validate();
		    }			
		});
		
		idCombo.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		
		Label locationLabel = new Label(container, SWT.NULL);
		locationLabel.setText("&Location:");
 
		location = new Text(container, SWT.BORDER | SWT.SINGLE);
		location.setText(this.context.getContextPath()+this.context.getSelector());
		location.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
		location.addModifyListener(new ModifyListener(){	
		    public void modifyText(ModifyEvent e){
		    	SetEncryptionPage.this.validate();
		    }
		});		
		
		// No method is selected yet in the read-only combo, so the page always starts incomplete.
		canContinue = false;
        setPageComplete(false);	  
		
		setControl(container);
	    
	}
	
	void onEnterPage(){
		
		getWizard().getContainer().updateButtons();
		validate();
		
	}
		
	/**
	 * Checks in a fixed order and reports only the first gap: with AES_128 chosen and no key, the
	 * message is about the key even if the location is blank too.
	 */
	private void validate(){
		
		if( methodCombo.getText().trim().length() == 0 ){
			updateStatus("Encryption method to use must be selected.");					            
	    }else if( idCombo.getText().trim().length() == 0 ){
			updateStatus("Encryption key must be selected.");					            
	    }else if( location.getText().trim().length() == 0 ){
			updateStatus("Location to encrypt must be specified.");					            
	    }else {	    	
	    	
	    	saveData();
	    	
	    	canContinue = true;
	    	
	    	getWizard().getContainer().updateButtons();
		            
	    	updateStatus(null);
	    	
	    }
		
	}

	/**
	 * A null message only clears the error; validate has already set canContinue to true before
	 * calling this with null.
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
    	
    	EncryptionWizard wizard = (EncryptionWizard) getWizard();
    	wizard.setMethod(new String(methodCombo.getText()));
        wizard.setKeyId(new String(idCombo.getText()));
        wizard.setLocation(new String(location.getText()));
    	
    }
 
    /**
     * Each call stores the values and makes the run page send a request, so calling this starts
     * the encryption.
     */
    public IWizardPage getNextPage(){
    	
    	saveData();
    	
    	DoEncryptionPage page = ((EncryptionWizard) getWizard()).doencryption_page;
    	page.onEnterPage();
    	
    	return page;
  
    }

}
