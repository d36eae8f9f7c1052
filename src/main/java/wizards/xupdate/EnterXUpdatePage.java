package wizards.xupdate;

import application.Context;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This is the first page. The commands start as an append to the current context location and
 * are stored in the wizard.
 */
public class EnterXUpdatePage extends WizardPage {

	Context context;
	Text commands;

	protected EnterXUpdatePage(Context context) {

		super("EnterXUpdatePage");

		setTitle("Execute XUpdate query");
		setDescription("Please enter XUpdate commands, with the prefix xupdate");

		this.context = context;

	}

	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1;
		layout.verticalSpacing = 5;

		String location = this.context.getContextPath() + this.context.getSelector();

		Label contextLabel = new Label(container, SWT.NULL);
		contextLabel.setText("Context: " + location);

		commands = new Text(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		commands.setText("<xupdate:append select=\"" + location.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\">\n\n</xupdate:append>");
		commands.setLayoutData(new GridData(GridData.FILL_BOTH));
		commands.addModifyListener(new ModifyListener(){
		    public void modifyText(ModifyEvent e){
		    	setPageComplete(commands.getText().trim().length() > 0);
		    }
		});

		setControl(container);

	}

    /**
     * Without this the dialog would call getNextPage, and so send the query, on every update of
     * its buttons.
     */
    public boolean canFlipToNextPage(){
    	return isPageComplete();
    }

    /**
     * Every call sends the commands again from the next page.
     */
    public IWizardPage getNextPage(){

    	((XUpdateWizard) getWizard()).commands = commands.getText();

    	ExecuteXUpdatePage page = ((XUpdateWizard) getWizard()).executexupdate_page;
    	page.onEnterPage();

    	return page;

    }

}
