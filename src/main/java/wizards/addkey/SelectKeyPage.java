/*
 * Collects the key parameters: the method from a read-only combo, the key type from three radio
 * buttons, an identifier, and a key file path that is typed in or chosen with a file dialog. Every
 * change runs validate, which shows the first missing value as the page error. Once all values are
 * present, validate copies them into AddKeyWizard with saveData and allows Next. getNextPage saves
 * again and starts the upload by calling the next page's onEnterPage before returning it.
 */
package wizards.addkey;

import application.Context;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SelectKeyPage extends WizardPage
{
    Context context;
    Text    id;
    Text    filename;
    Button  selectKeyFileButton;
    Combo   algorithmName;
    Button  enc;
    Button  dec;
    Button  both;
    /**
     * Set only by the radio listeners to "encryption", "decryption" or "both", and cleared by
     * validate when Both becomes disabled. null means no type has been chosen.
     */
    String  keytype;
    /**
     * The first entry makes ExecuteAddKeyPage detect the method from the key file; the others are
     * sent to the server unchanged.
     */
    String  methods[] = {"<Autodetect>", "AES_128", "DESede", "RSA_V1_5"};

    /**
     * Backs canFlipToNextPage. It becomes true only after a validate pass finds every field set,
     * and any error message through updateStatus resets it.
     */
    private boolean canContinue;


    protected SelectKeyPage(Context context)
    {
        super("SelectKeyPage");
        setTitle("Select Key");
        setDescription("Please enter key parameters");
        this.context = context;
    }

    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing = 5;
        
        // A GridData keeps the sizes of its one control, so each control gets its own.
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        
        Label methodLabel = new Label(container, SWT.NONE);
        methodLabel.setText("&Method:");
        // A read-only combo starts with no selection, so its text is empty and validate reports
        // the method as missing until an item is picked.
        algorithmName = new Combo(container, SWT.READ_ONLY);
        algorithmName.setItems(methods);
        algorithmName.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                validate();
            }
        });
        algorithmName.setLayoutData(gd);
        
        Label modeLabel = new Label(container, SWT.NONE);
        modeLabel.setText("&Key type:");

        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new RowLayout());
        enc = new Button(composite, SWT.RADIO);
        enc.setText("Encryption");
        enc.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The field is updated before validate, so the check sees the new choice.
                keytype="encryption";
                validate();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        dec = new Button(composite, SWT.RADIO);
        dec.setText("Decryption");
        dec.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                keytype="decryption";
                validate();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });

        both = new Button(composite, SWT.RADIO);
        both.setText("Both");
        both.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                keytype="both";
                validate();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });

        Label idLabel = new Label(container, SWT.NONE);
        idLabel.setText("Key identifier:");
        id = new Text(container, SWT.BORDER | SWT.SINGLE);
        id.setText("");
        id.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        id.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                validate();
            }
        });
        Label keyLabel = new Label(container, SWT.NONE);
        keyLabel.setText("Enter key file path:");

        filename = new Text(container, SWT.BORDER | SWT.SINGLE);
        filename.setText("");
        filename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filename.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                validate();
            }
        });

        Label orLabel = new Label(container, SWT.NONE);
        orLabel.setText("Or...");
        selectKeyFileButton = new Button(container, SWT.NONE);
        selectKeyFileButton.setText("Browse for a key file on disk");
        selectKeyFileButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        selectKeyFileButton.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
                    fd.setText("Select key file");
                    fd.setFilterPath(System.getProperty("os.path"));
                    String[] filterExt =
                    { "*.rsk", "*.*" };
                    fd.setFilterExtensions(filterExt);
                    String selected = fd.open();
                    // A cancelled dialog returns null, and SWT's setText rejects null with an
                    // exception that the empty catch absorbs, so the path is left unchanged.
                    filename.setText(selected);
                }
                catch (Exception e1)
                {                    
                }
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });

        canContinue = false;
        
        setPageComplete(false);

        setControl(container);
    }
    
    
    /**
     * Revalidates and refreshes the buttons so that Next reflects the current field contents.
     */
    void onEnterPage()
    {
        validate();
        getWizard().getContainer().updateButtons();
    }
    
    private void validate()
    {
        if (algorithmName.getText().trim().length() == 0)
        {
            updateStatus("An encryption method must be specified");
            return;
        }
        // Both is turned off for RSA_V1_5 because one RSA key cannot serve both directions, and a
        // Both chosen before is cleared so that a key type must be chosen again. This runs before
        // the key type check, so it tracks the combo even while other fields are incomplete.
        if (algorithmName.getText().equals("RSA_V1_5"))
            both.setEnabled(false);
        else
            both.setEnabled(true);
        if (!both.isEnabled() && "both".equals(keytype))
        {
            both.setSelection(false);
            keytype = null;
        }
        if (keytype == null)
        {
            updateStatus("Key type must be specified");
            return;
        }
        // Unlike the method and path checks, the identifier is not trimmed, so an identifier of a
        // single space passes.
        if (id.getText().equals(""))
        {
            updateStatus("A key identifier must be specified");
            return;
        }
        if (filename.getText().trim().length() == 0)
        {
            updateStatus("A key data file must be specified");
            return;
        }
        if (!enc.isEnabled() && !dec.isEnabled())
        {
            updateStatus("Please select key type");
            return;
        }
        
        

        // Every passing run saves the values, so the wizard holds the latest complete set.
        // canContinue is set before updateButtons so the container sees Next as enabled.
        saveData();
        canContinue = true;
        getWizard().getContainer().updateButtons();
        // null only clears the error text; canContinue was already set above.
        updateStatus(null);
    }

    
    /**
     * A non-null message means the page is not ready, so it clears canContinue and refreshes the
     * buttons. A null message only clears the shown error and leaves canContinue to the caller.
     */
    private void updateStatus(String message)
    {
        setErrorMessage(message);
        if (message != null)
        {
            canContinue = false;
            getWizard().getContainer().updateButtons();
        }
    }
    

    public boolean canFlipToNextPage()
    {
        return canContinue;
    }
    
    /**
     * Copies the current widget values, not validated ones, into the wizard. getNextPage calls it
     * again so the upload uses exactly what is on screen.
     */
    public void saveData()
    {
        AddKeyWizard wizard = (AddKeyWizard) getWizard();
        wizard.setAlgorithmName(algorithmName.getText());
        wizard.setKeyId(id.getText());
        wizard.setKeyFilename(filename.getText());
        wizard.setKeyType(keytype);
    }

    /**
     * Each call saves the fields and starts the upload through onEnterPage before returning the
     * page, so the query is sent as soon as the next page is requested, not when it is drawn.
     */
    public IWizardPage getNextPage()
    {
        saveData();       
        ExecuteAddKeyPage page = ((AddKeyWizard) getWizard()).executeaddkey_page;
        page.onEnterPage();
        return page;
    }

}
