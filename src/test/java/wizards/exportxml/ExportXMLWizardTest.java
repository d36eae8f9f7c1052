/*
 * UI tests of the Export data to XML wizard. The first page takes an XPath location, Next runs it
 * against the server's tree and shows a log, and Save XML data to file writes the result through a
 * file dialog answered by the test. The saved document's root holds a result element that wraps
 * the selected nodes.
 */
package wizards.exportxml;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * Data > Export > Export data to XML: a subtree of the server's tree saved to a file.
 */
public class ExportXMLWizardTest extends ClientFixture {

	@Test
	public void exportedFileHoldsTheSubtree() throws Exception {
		// Polish and CJK characters in the name check that the saved file carries them unchanged.
		manager.getRootEnvironment().getRootNode().getChild("company").getChild("employee")
				.getChild("name").setText("Alicja Wr\u00f3bel \u6771\u4eac");
		File file=new File(Files.createTempDirectory("export").toFile(),"employee.xml");
		drive(menu(ui,"Export data to XML"),() -> {
			WizardDialog dialog=wizardDialog();
			List<Text> fields=texts(dialog.getCurrentPage().getControl());
			fields.get(0).setText("/*/company/employee[1]");
			fields.get(1).setText("-1");
			press(dialog.getShell(),"Next >");
			waitFor(() -> dialog.getCurrentPage().getWizard().canFinish());
			answer(SWT.SAVE,file.getPath());
			press(dialog.getShell(),"Save XML data to file");
			press(dialog.getShell(),"Finish");
		});
		// The id 1 and salary 4200 come from the fixture's first employee; only the name was
		// changed above.
		Element employee=new SAXBuilder().build(file).getRootElement().getChild("result").getChild("employee");
		assertEquals("1",employee.getAttributeValue("id"));
		assertEquals("Alicja Wr\u00f3bel \u6771\u4eac",employee.getChildText("name"));
		assertEquals("4200",employee.getChildText("salary"));
	}

	static Button button(WizardDialog dialog,String text) {
		// The & is stripped because SWT labels may carry it as a mnemonic marker. The method
		// throws when no button has that text.
		for (Button b : widgets(dialog.getShell(),Button.class))
			if (b.getText().replace("&","").equals(text)) return b;
		throw new AssertionError("no button "+text);
	}

	@Test
	public void invalidLocationIsNotExported() {
		drive(menu(ui,"Export data to XML"),() -> {
			WizardDialog dialog=wizardDialog();
			List<Text> fields=texts(dialog.getCurrentPage().getControl());
			fields.get(0).setText("/*/company");
			assertTrue(button(dialog,"Next >").isEnabled());
			fields.get(0).setText("");
			assertFalse(button(dialog,"Next >").isEnabled());
			// An unclosed bracket leaves the field non-empty, so Next stays enabled. The query
			// then fails: the log starts with the XPath error, the wizard cannot finish, and
			// saving stays disabled.
			fields.get(0).setText("/*/company/employee[");
			press(dialog.getShell(),"Next >");
			Text log=texts(dialog.getCurrentPage().getControl()).get(0);
			waitFor(() -> log.getText().length()>0);
			assertTrue(log.getText(),log.getText().startsWith("Error! Invalid XPath"));
			assertFalse(dialog.getCurrentPage().getWizard().canFinish());
			assertFalse(button(dialog,"Save XML data to file").isEnabled());
			press(dialog.getShell(),"Cancel");
		});
	}
}
