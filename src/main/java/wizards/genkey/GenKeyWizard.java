package wizards.genkey;

import application.Context;

import org.eclipse.jface.wizard.Wizard;

/**
 * This wizard lets the user configure all elements of a key generation.
 * 
 */
public class GenKeyWizard extends Wizard {
	
	/**
	 * Public so the pages can reach each other through the wizard. Both are created in addPages.
	 */
	public GenKeyParamPage genkeyparam_page;
	public ExecuteGenKeyPage dogenkey_page;
	private boolean finished = false;
	private Context ct;
	public String algorithm;
	private String keydata;
	public String password;
	private String enckeydata;
	private String deckeydata;
	
	/**
	 * Creates the wizard and initializes it with the context.
	 * 
	 * @param ct
	 *            a <code>Context</code> with the data shared between the pages
	 *            of the wizard.
	 */
	public GenKeyWizard(Context ct) {
		this.ct = ct;		
		setWindowTitle("Generate a new key");
		setNeedsProgressMonitor(true);
	}
	
	public void addPages() {
		genkeyparam_page = new GenKeyParamPage(ct);
		dogenkey_page = new ExecuteGenKeyPage(ct);
	    addPage(genkeyparam_page);
	    addPage(dogenkey_page);
	}
	
	/**
	 * Finish stays disabled until markFinished has been called.
	 */
	public boolean canFinish() {
		return finished;
	}

	public String getAlgorithmName() {
		return algorithm;
	}
	
	public String getKeyData()
	{
	    return keydata;
	}
	
	public String getPassword() {
		return password;
	}
	/**
	 * This sets the flag that enables Finish rather than reading it, and nothing resets it.
	 */
	public void markFinished() {
		finished = true;
		
	}
	/**
	 * Does no work of its own. The dialog just closes, and results stay available through the
	 * getters.
	 */
	public boolean performFinish() {
		
		return true;
	}

	public void setAlgorithmName(String name) {
		algorithm = name;
		
	}
	public void setKeyData(String keydata)
	{
	    this.keydata = keydata;
	}

	public void setPassword(String pwd) {
		password = pwd;
		
	}

	public void setEncKeyData(String enckeydata){
		this.enckeydata = enckeydata;
	}
	public String getEncKeyData(){
		return enckeydata;
	}
	public void setDecKeyData(String deckeydata){
		this.deckeydata = deckeydata;
	}
	public String getDecKeyData(){
		return deckeydata;
	}

}
