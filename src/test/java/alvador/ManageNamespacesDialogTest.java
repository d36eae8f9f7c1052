/*
 * Drives the namespace bindings dialog through ClientFixture. Each test opens the dialog from the
 * menu inside drive, finds its table, presses buttons by label and queues answers to the native
 * dialogs that those presses open. edit types into a table cell through the inline editor, rows
 * reads the table as text, and serverBindings reads what the server session holds after a commit.
 * One test checks which rows remain after a remove and a load; the other saves a binding, commits
 * it, then removes it and loads it back.
 */
package alvador;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import application.ClientFixture;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.junit.Test;

/**
 * Session > Manage namespaces: a new binding edited in the table, saved to a file, committed to
 * the server, then removed and loaded back from the file.
 */
public class ManageNamespacesDialogTest extends ClientFixture {

	/** Clicks the cell and types text in its editor, ended by Return */
	static void edit(Table table,int row,int column,String text) {
		// The mouse-down carries the centre of the cell, with the row selected first, as a real
		// click on that cell would.
		Rectangle cell=table.getItem(row).getBounds(column);
		Event click=new Event();
		click.button=1;
		click.x=cell.x+cell.width/2;
		click.y=cell.y+cell.height/2;
		table.setSelection(row);
		table.notifyListeners(SWT.MouseDown,click);
		// The cell editor is taken to be the only Text inside the table.
		Text editor=texts(table).get(0);
		editor.setText(text);
		// DefaultSelection is the event that Return sends to a Text, which ends the edit.
		editor.notifyListeners(SWT.DefaultSelection,new Event());
	}

	/** The session's bindings as a status request answers them */
	String serverBindings() {
		// getStatus fills the element it is given; each namespace child of action/result becomes
		// "prefix=uri " with a trailing space, and the result is "" when there are none.
		Element status=new Element("requests");
		serverSession(ui).getStatus(status);
		String bindings="";
		for (Object o : status.getChild("action").getChild("result").getChildren("namespace"))
			bindings+=((Element)o).getAttributeValue("prefix")+"="+((Element)o).getAttributeValue("uri")+" ";
		return bindings;
	}

	/** The table's rows as "prefix=uri " pairs */
	static String rows(Table table) {
		String rows="";
		for (int i=0;i<table.getItemCount();i++)
			rows+=table.getItem(i).getText(0)+"="+table.getItem(i).getText(1)+" ";
		return rows;
	}

	@Test
	public void aNewBindingKeepsRemovedRowsOutAndLoadedRowsIn() throws Exception {
		// Each test gets a new temporary folder, so the saved file cannot clash with another
		// test's file.
		String file=new File(Files.createTempDirectory("ns").toFile(),"b.rxb").getPath();
		drive(menu(ui,"Manage namespaces"),() -> {
			Shell dialog=shell("Manage Namespace bindings");
			Table table=widgets(dialog,Table.class).get(0);
			press(dialog,"New binding");
			edit(table,0,0,"p");
			// answer polls every 50 ms, for up to ten seconds, until the dialog appears, so it has
			// to be queued before the press that opens the dialog and blocks.
			answer(SWT.SAVE,file);
			press(dialog,"Save to file");
			answer(SWT.YES,null);
			press(dialog,"Remove selected");
			press(dialog,"New binding");
			// The removed row is gone; only the new placeholder row is left.
			assertEquals("<prefix>=<uri> ",rows(table));
			answer(SWT.OPEN,file);
			press(dialog,"Load from file");
			// Loaded rows follow the existing row, so the loaded binding is at index 1.
			edit(table,1,1,"urn:p");
			press(dialog,"New binding");
			// New binding appends its placeholder row after the loaded one.
			assertEquals("<prefix>=<uri> p=urn:p <prefix>=<uri> ",rows(table));
			answer(SWT.YES,null);
			press(dialog,"Cancel");
		});
	}

	@Test
	public void newBindingSavedCommittedRemovedAndLoaded() throws Exception {
		String file=new File(Files.createTempDirectory("ns").toFile(),"b.rxb").getPath();
		drive(menu(ui,"Manage namespaces"),() -> {
			Shell dialog=shell("Manage Namespace bindings");
			Table table=widgets(dialog,Table.class).get(0);
			press(dialog,"New binding");
			edit(table,0,0,"p");
			edit(table,0,1,"urn:p");
			answer(SWT.SAVE,file);
			press(dialog,"Save to file");
			answer(SWT.YES,null);
			press(dialog,"Commit changes");
			answer(SWT.OK,null);
			// The commit closes the dialog after the OK message, and drive returns only when it
			// has closed.
			waitFor(() -> dialog.isDisposed());
		});
		assertEquals("p=urn:p ",serverBindings());

		drive(menu(ui,"Manage namespaces"),() -> {
			Shell dialog=shell("Manage Namespace bindings");
			Table table=widgets(dialog,Table.class).get(0);
			// The reopened dialog shows the binding that was committed to the server.
			assertEquals("p",table.getItem(0).getText(0));
			table.setSelection(0);
			answer(SWT.YES,null);
			press(dialog,"Remove selected");
			assertEquals(0,table.getItemCount());
			answer(SWT.OPEN,file);
			press(dialog,"Load from file");
			// Loading restores exactly the one row, with both of its values.
			assertEquals(1,table.getItemCount());
			assertEquals("p",table.getItem(0).getText(0));
			assertEquals("urn:p",table.getItem(0).getText(1));
			answer(SWT.YES,null);
			press(dialog,"Cancel");
		});
	}
}
