package wizards.xupdate;

import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;

/**
 * The first page takes XUpdate commands for the current context, the second sends them and shows
 * the server's answer.
 */
public class XUpdateWizard extends Wizard {

    public EnterXUpdatePage enterxupdate_page;
    public ExecuteXUpdatePage executexupdate_page;
    private UserInterface ui;
    public String commands;
    private boolean finished;

    public XUpdateWizard(UserInterface ui) {

    	this.ui = ui;

        setWindowTitle("Execute XUpdate query");
        setNeedsProgressMonitor(true);
    }

    public void addPages() {

        enterxupdate_page = new EnterXUpdatePage(ui.getContext());
        executexupdate_page = new ExecuteXUpdatePage(ui.getContext());

        addPage(enterxupdate_page);
        addPage(executexupdate_page);

    }

    /**
     * The query already ran when the second page was entered.
     */
    public boolean performFinish() {

    	return true;
    }

    /**
     * Finish stays disabled until markFinished is called after the server reports success.
     */
    public boolean canFinish(){
    	return finished;
    }

	public void markFinished(){
		finished = true;
	}

}
