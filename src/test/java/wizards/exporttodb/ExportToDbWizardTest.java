/*
 * UI tests of the Export to database wizard. A database element is appended under the root of the
 * server's tree with an XUpdate append, and the wizard is pointed at PostgreSQL and at that node.
 * The written table is then read back over JDBC with DatabaseTransferTest's helpers. connect from
 * ImportFromDbWizardTest fills the connection page and returns its text fields, which the second
 * test edits directly.
 */
package wizards.exporttodb;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static support.DatabaseTransferTest.*;
import static wizards.importfromdb.ImportFromDbWizardTest.connect;
import static wizards.importfromdb.ImportFromDbWizardTest.enabled;

import application.ClientFixture;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * Data > Export > Export to database: a database node of the server's tree written into
 * PostgreSQL.
 */
public class ExportToDbWizardTest extends ClientFixture {

	/**
	 * Each column carries type, size, scale, nullable and key attributes, and each row is a list
	 * of fields. The label holds escaped <, & and quotes, and row 2 leaves out price and seen,
	 * which must come back as NULL.
	 */
	static final String NODE="<database name=\"xmill_wizout\"><table name=\"item\"><structure>"
			+"<column name=\"id\" type=\"INTEGER\" size=\"10\" scale=\"0\" nullable=\"false\" key=\"true\"/>"
			+"<column name=\"label\" type=\"VARCHAR\" size=\"20\" scale=\"0\" nullable=\"false\" key=\"false\"/>"
			+"<column name=\"price\" type=\"DECIMAL\" size=\"6\" scale=\"2\" nullable=\"true\" key=\"false\"/>"
			+"<column name=\"seen\" type=\"DATE\" size=\"10\" scale=\"0\" nullable=\"true\" key=\"false\"/>"
			+"<column name=\"flag\" type=\"BOOLEAN\" size=\"1\" scale=\"0\" nullable=\"true\" key=\"false\"/>"
			+"</structure><data><row><field name=\"id\">1</field><field name=\"label\">a&lt;b &amp; \"c\"</field>"
			+"<field name=\"price\">9.99</field><field name=\"seen\">2024-05-06</field><field name=\"flag\">true</field></row>"
			+"<row><field name=\"id\">2</field><field name=\"label\">plain</field><field name=\"flag\">false</field></row>"
			+"</data></table></database>";

	/** Appends node to the root of the server's tree */
	void append(String node) throws Exception {
		Element append=new SAXBuilder().build(new StringReader("<xupdate:append select=\"/*\""
				+" xmlns:xupdate=\"http://www.xmldb.org/xupdate\">"+node+"</xupdate:append>")).getRootElement();
		serverSession(ui).performXUpdate(new Element("requests"),append);
	}

	@Test
	public void databaseNodeReachesPostgreSQL() throws Exception {
		File file=new File(Files.createTempDirectory("export").toFile(),"log.txt");
		// A one-element array lets the lambda hand the log text out to the check that runs after
		// drive returns.
		String[] log=new String[1];
		// Dropping the target database first means the rows read below can only come from this
		// export.
		sql(PG_URL+"postgres","DROP DATABASE IF EXISTS xmill_wizout");
		append(NODE);
		drive(menu(ui,"Export to database"),() -> {
			WizardDialog dialog=wizardDialog();
			// The returned fields, as the second test uses them, have the host first and the
			// node's XPath fifth.
			connect(dialog,"PostgreSQL",HOST,PG_PORT,USER,PASSWORD,"/*/database");
			press(dialog.getShell(),"Next >");
			// The first Next extracts the node. The test waits until that page allows Next, and
			// after the second Next until Finish is possible.
			waitFor(() -> dialog.getCurrentPage().canFlipToNextPage());
			press(dialog.getShell(),"Next >");
			waitFor(() -> dialog.getCurrentPage().getWizard().canFinish());
			log[0]=texts(dialog.getCurrentPage().getControl()).get(0).getText();
			// answer is queued before the button that opens the save dialog, so Save log... writes
			// to this path. The saved file must equal the log text when read back as UTF-8.
			answer(SWT.SAVE,file.getPath());
			press(dialog.getCurrentPage().getControl(),"Save log...");
			press(dialog.getShell(),"Finish");
		});
		assertEquals(log[0],new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8));
		// Row 2's missing fields arrive as NULL, and the nullable attributes become NOT NULL on
		// label and nullable on price.
		assertEquals(Arrays.asList("1|a<b & \"c\"|9.99|2024-05-06|t","2|plain|null|null|f"),
				rows(PG_URL+"xmill_wizout","SELECT * FROM item ORDER BY id"));
		assertEquals(Arrays.asList("label|NO","price|YES"),rows(PG_URL+"xmill_wizout",
				"SELECT column_name, is_nullable FROM information_schema.columns"
				+" WHERE table_name = 'item' AND column_name IN ('label', 'price') ORDER BY 1"));
	}

	@Test
	public void extractionReportsOtherNodesAndSavesTheNodeAsUTF8() throws Exception {
		File file=new File(Files.createTempDirectory("export").toFile(),"node.xml");
		// The database name has non-ASCII letters, to check that the saved file keeps them when
		// parsed back.
		append("<place><database name=\"Łódź\"/></place>");
		drive(menu(ui,"Export to database"),() -> {
			WizardDialog dialog=wizardDialog();
			List<Text> fields=connect(dialog,"PostgreSQL",HOST,PG_PORT,USER,PASSWORD,"/*/company");
			fields.get(0).setText("");
			assertFalse(enabled(dialog,"Next >"));
			fields.get(0).setText(HOST);
			press(dialog.getShell(),"Next >");
			Text log=texts(dialog.getCurrentPage().getControl()).get(0);
			waitFor(() -> log.getText().contains("No database node found"));
			press(dialog.getShell(),"< Back");
			fields.get(4).setText("/*/place/database");
			press(dialog.getShell(),"Next >");
			waitFor(() -> dialog.getCurrentPage().canFlipToNextPage());
			answer(SWT.SAVE,file.getPath());
			// Saves the extracted node to the path given to answer, then cancels without writing
			// anything to PostgreSQL.
			press(dialog.getShell(),"Save XML data to file");
			press(dialog.getShell(),"Cancel");
		});
		assertEquals("Łódź",new SAXBuilder().build(file).getRootElement().getAttributeValue("name"));
	}
}
