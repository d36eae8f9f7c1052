/*
 * Tests the import-from-database wizard end to end against a MySQL-protocol server. A class-level
 * setup rebuilds a small schema whose three rows hold XML markup characters, nulls and a non-ASCII
 * label. The helpers work the wizard's SWT widgets by firing the events a user's clicks would and
 * by reading button state. One test walks every page to Finish and checks the imported element in
 * the server's tree. The other checks that Next follows required fields and list choices, and that
 * saved data is written as UTF-8.
 */
package wizards.importfromdb;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.DatabaseTransferTest.*;

import application.ClientFixture;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data > Import > Import from database: a MariaDB table appended to the server's tree.
 */
public class ImportFromDbWizardTest extends ClientFixture {

	@BeforeClass
	public static void createTable() throws Exception {
		// Dropping the database first lets reruns start empty; only label is NOT NULL, so the
		// other columns can carry nulls into the import.
		sql(MY_URL,"DROP DATABASE IF EXISTS xmill_wizin","CREATE DATABASE xmill_wizin",
				"CREATE TABLE xmill_wizin.item (id INT PRIMARY KEY, label VARCHAR(20) NOT NULL,"
				+" price DECIMAL(6,2), seen DATE, flag BOOLEAN)");
		// MY_URL serves as a prefix that ends where a database name goes.
		Connection c=DriverManager.getConnection(MY_URL+"xmill_wizin",USER,PASSWORD);
		PreparedStatement insert=c.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?, ?)");
		// Row 1 holds characters that XML must escape, row 2 has nulls in price and seen, and row
		// 3 has the non-ASCII label the UTF-8 test looks for.
		Object[][] rows={{1,"a<b & \"c\"",new BigDecimal("9.99"),Date.valueOf("2024-05-06"),true},
				{2,"plain",null,null,false},{3,"Łódź",null,null,null}};
		for (Object[] row : rows) {
			// JDBC parameters are 1-based, hence i+1.
			for (int i=0;i<row.length;i++) insert.setObject(i+1,row[i]);
			insert.executeUpdate();
		}
		c.close();
	}

	/** Selects item in the index-th list of the page, as a click does */
	static void choose(Control page,int index,String item) {
		List list=widgets(page,List.class).get(index);
		list.setSelection(list.indexOf(item));
		// In SWT, setSelection alone fires no listeners, so the event is sent by hand for the page
		// to react.
		list.notifyListeners(SWT.Selection,new Event());
	}

	/** Chooses the provider on the wizard's first page and fills its fields with values, in order */
	public static java.util.List<Text> connect(WizardDialog dialog,String provider,String... values) {
		Control page=dialog.getCurrentPage().getControl();
		widgets(page,Combo.class).get(0).setText(provider);
		java.util.List<Text> fields=texts(page);
		// Values fill the fields by position; for MySQL they are host, port, user and password,
		// and more values than fields would throw.
		for (int i=0;i<values.length;i++) fields.get(i).setText(values[i]);
		return fields;
	}

	/** Whether the dialog's button of this text is enabled, mnemonics left out */
	public static boolean enabled(WizardDialog dialog,String text) {
		// The first button whose text matches wins; for example "&Finish" matches "Finish" once
		// '&' is removed.
		for (Button b : widgets(dialog.getShell(),Button.class))
			if (b.getText().replace("&","").equals(text)) return b.isEnabled();
		// A missing button fails the test rather than reading as disabled.
		throw new AssertionError("no button "+text);
	}

	/** The fields of a row as name=value, in order */
	static String fields(Object row) {
		// Fields are joined with a leading space that trim drops; null columns produce no field,
		// as row 2's expected string shows.
		String s="";
		for (Object f : ((Element)row).getChildren("field"))
			s+=" "+((Element)f).getAttributeValue("name")+"="+((Element)f).getText();
		return s.trim();
	}

	@Test
	public void tableReachesTheTree() throws Exception {
		drive(menu(ui,"Import from database"),() -> {
			WizardDialog dialog=wizardDialog();
			connect(dialog,"MySQL",HOST,MY_PORT,USER,PASSWORD);
			press(dialog.getShell(),"Next >");
			choose(dialog.getCurrentPage().getControl(),0,"xmill_wizin");
			press(dialog.getShell(),"Next >");
			choose(dialog.getCurrentPage().getControl(),0,"item");
			press(dialog.getShell(),"Next >");
			// This page has two lists, and both must name the table before Next is enabled.
			choose(dialog.getCurrentPage().getControl(),0,"item");
			choose(dialog.getCurrentPage().getControl(),1,"item");
			press(dialog.getShell(),"Next >");
			press(dialog.getShell(),"Next >");
			// canFinish turns true only once the import has run, so it is polled before Finish is
			// pressed.
			waitFor(() -> dialog.getCurrentPage().getWizard().canFinish());
			press(dialog.getShell(),"Finish");
		});
		Element db=manager.getRootEnvironment().getRootNode().getChild("database");
		assertEquals("xmill_wizin",db.getAttributeValue("name"));
		java.util.List<?> rows=db.getChild("table").getChild("data").getChildren("row");
		// The label comes back as its raw characters, so the escaping round-trips; the decimal
		// keeps two places and the date is in ISO form.
		assertEquals("id=1 label=a<b & \"c\" price=9.99 seen=2024-05-06 flag=true",fields(rows.get(0)));
		assertEquals("id=2 label=plain flag=false",fields(rows.get(1)));
	}

	@Test
	public void nextFollowsTheFieldsAndDataIsSavedAsUTF8() throws Exception {
		// A fresh temporary directory keeps an earlier run's file from satisfying the check.
		File file=new File(Files.createTempDirectory("import").toFile(),"item.xml");
		drive(menu(ui,"Import from database"),() -> {
			WizardDialog dialog=wizardDialog();
			String[] values={HOST,MY_PORT,USER,PASSWORD};
			java.util.List<Text> fields=connect(dialog,"MySQL",values);
			// Only the host and port fields are blanked, one at a time; each empty field disables
			// Next, and restoring it enables Next again.
			for (int i=0;i<2;i++) {
				assertTrue(enabled(dialog,"Next >"));
				fields.get(i).setText("");
				assertFalse(enabled(dialog,"Next >"));
				fields.get(i).setText(values[i]);
			}
			press(dialog.getShell(),"Next >");
			choose(dialog.getCurrentPage().getControl(),0,"xmill_wizin");
			press(dialog.getShell(),"Next >");
			// Next is pressed inside the loop, so pass 0 toggles list 0 on the table page and pass
			// 1 toggles list 1 on the following page.
			for (int i=0;i<2;i++) {
				choose(dialog.getCurrentPage().getControl(),i,"item");
				assertTrue(enabled(dialog,"Next >"));
				choose(dialog.getCurrentPage().getControl(),i,"none");
				assertFalse(enabled(dialog,"Next >"));
				choose(dialog.getCurrentPage().getControl(),i,"item");
				press(dialog.getShell(),"Next >");
			}
			// The second text field holds the destination, which starts filled, since clearing it
			// is what disables Next.
			Text destination=texts(dialog.getCurrentPage().getControl()).get(1);
			String location=destination.getText();
			destination.setText("");
			assertFalse(enabled(dialog,"Next >"));
			destination.setText(location);
			assertTrue(enabled(dialog,"Next >"));
			// Sets the path that the next save dialog returns, so "Save data..." writes without
			// asking.
			answer(SWT.SAVE,file.getPath());
			press(dialog.getShell(),"Save data...");
			// Cancel leaves the wizard unfinished; the file written by Save data is what gets
			// checked.
			press(dialog.getShell(),"Cancel");
		});
		// Decoding as UTF-8 finds the label only if it was written in that encoding.
		String saved=new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8);
		assertTrue(saved,saved.contains("<field name=\"label\">Łódź</field>"));
	}
}
