/*
 * Drives the Manage Keys dialog and the generate and add key wizards that it opens from its tool
 * bar. The outer drive runs inside the dialog's event loop, and wizard nests a second drive for
 * the wizard dialog that a tool item opens and blocks in. Results are checked both in the dialog's
 * table and in the key ring of the matching server session from serverSession. nextEnabled reads
 * the state of the wizard's Next button so the tests can follow the first pages' validation.
 */
package keymanager;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/**
 * Session > Manage keys: a key generated and saved to a file, added from that file and removed
 * again, through the dialog's tool bar and the wizards it opens.
 */
public class ManageKeysDialogTest extends ClientFixture {

	/**
	 * Opens the wizard of the tool item, fills its first page, goes Next, waits for the server and
	 * ends with then and Finish.
	 */
	static void wizard(Shell keys,String item,Consumer<Control> fill,Consumer<WizardDialog> then) {
		// press opens the wizard and blocks until it closes, so this drive runs inside the outer
		// driver.
		drive(() -> press(keys,item),() -> {
			WizardDialog dialog=wizardDialog();
			// fill gets only the first page's control, so its widget lookups, such as get(0),
			// count within that page.
			fill.accept(dialog.getCurrentPage().getControl());
			press(dialog.getShell(),"Next >");
			// The second page is entered on Next and turns Finish on only after the server reply,
			// so the test waits here, failing after ten seconds.
			waitFor(() -> dialog.getCurrentPage().getWizard().canFinish());
			then.accept(dialog);
			press(dialog.getShell(),"Finish");
		});
	}

	@Test
	public void aHeaderClickSortsTheKeysByItsColumn() {
		// The keys go straight into the context out of order, so a sorted table must come from the
		// header click.
		for (String id : new String[] {"c","a","d","b"}) {
			Key key=new Key();
			key.id=id;
			ui.getContext().addKey(key);
		}
		drive(menu(ui,"Manage keys"),() -> {
			Shell keys=shell("Manage Keys");
			Table table=widgets(keys,Table.class).get(0);
			// Selection on a column is what a click on its header sends.
			table.getColumn(0).notifyListeners(SWT.Selection,new Event());
			String ids="";
			for (int i=0;i<table.getItemCount();i++) ids+=table.getItem(i).getText(0);
			// The ids of column 0 joined in row order read "abcd", so the rows are in ascending
			// order.
			assertEquals("abcd",ids);
			press(keys,"Done");
		});
	}

	@Test
	public void generateSaveAddAndRemoveAKey() throws Exception {
		File file=new File(Files.createTempDirectory("keys").toFile(),"k1.rsk");
		drive(menu(ui,"Manage keys"),() -> {
			Shell keys=shell("Manage Keys");
			wizard(keys,"Generate key",page -> {
				widgets(page,Combo.class).get(0).setText("AES_128");
				texts(page).get(0).setText("secret");
			},dialog -> {
				// The save dialog's answer is queued before the press that opens it.
				answer(SWT.SAVE,file.getPath());
				press(dialog.getShell(),"Save key");
			});
			wizard(keys,"Add key",page -> {
				// With "<Autodetect>" the method comes from the file, which the server then holds
				// as an AES_128 pair.
				widgets(page,Combo.class).get(0).setText("<Autodetect>");
				// "Both" adds the key for both directions, which the table shows as the two rows
				// checked below.
				press(page,"Both");
				texts(page).get(0).setText("k1");
				texts(page).get(1).setText(file.getPath());
			},dialog -> {});
			Table table=widgets(keys,Table.class).get(0);
			assertEquals(2,table.getItemCount());
			assertTrue(serverSession(ui).getKeyRing().hasKeyPair("k1","AES_128"));

			table.setSelection(0);
			// Row 0 is the encryption half, so only that half is removed.
			assertEquals("encryption",table.getItem(0).getText(2));
			// A yes confirms the removal, and an OK answers the message that follows.
			answer(SWT.YES,null);
			press(keys,"Remove key");
			answer(SWT.OK,null);
			// The table shrinks only after the server replies, so the test waits for it.
			waitFor(() -> table.getItemCount()==1);
			assertFalse(serverSession(ui).getKeyRing().hasEncryptionKey("k1","AES_128"));
			// The decryption half stays on the server.
			assertTrue(serverSession(ui).getKeyRing().hasDecryptionKey("k1","AES_128"));
			press(keys,"Done");
		});
	}

	/**
	 * Returns the state of the first button labelled "Next >" once "&" is dropped, and fails if
	 * there is no such button.
	 */
	static boolean nextEnabled(WizardDialog dialog) {
		for (Button b : widgets(dialog.getShell(),Button.class))
			if (b.getText().replace("&","").equals("Next >")) return b.isEnabled();
		throw new AssertionError("no Next");
	}

	/** Next of the generate and add key wizards turns off as soon as their first page is wrong */
	@Test
	public void nextFollowsTheFirstPages() {
		drive(menu(ui,"Manage keys"),() -> {
			Shell keys=shell("Manage Keys");
			drive(() -> press(keys,"Generate key"),() -> {
				WizardDialog dialog=wizardDialog();
				Control page=dialog.getCurrentPage().getControl();
				widgets(page,Combo.class).get(0).setText("AES_128");
				texts(page).get(0).setText("secret");
				assertTrue(nextEnabled(dialog));
				// Clearing the text turns Next off straight away, while the page is still shown.
				texts(page).get(0).setText("");
				assertFalse(nextEnabled(dialog));
				press(dialog.getShell(),"Cancel");
			});
			drive(() -> press(keys,"Add key"),() -> {
				WizardDialog dialog=wizardDialog();
				Control page=dialog.getCurrentPage().getControl();
				Combo method=widgets(page,Combo.class).get(0);
				method.setText("AES_128");
				press(page,"Both");
				texts(page).get(0).setText("k1");
				texts(page).get(1).setText("k1.rsk");
				assertTrue(nextEnabled(dialog));
				texts(page).get(0).setText("");
				assertFalse(nextEnabled(dialog));
				// Restoring the text turns Next back on, so the check runs on every edit, not just
				// once.
				texts(page).get(0).setText("k1");
				assertTrue(nextEnabled(dialog));
				// one RSA key serves one direction only
				method.setText("RSA_V1_5");
				assertFalse(nextEnabled(dialog));
				press(dialog.getShell(),"Cancel");
			});
			press(keys,"Done");
		});
	}
}
