/*
 * UI tests that drive the Encrypt a node and Decrypt a node wizards from their menu actions
 * against the server tree of ClientFixture. They check the stored node, the state of the Next
 * button, and the wizard log. runWizard fills the first page, moves on, and presses Finish once
 * the wizard allows it; stored reads a child of the tree directly. The last test points the
 * session at a local socket that answers with non-XML, then sets the fixture's port and the admin
 * password back.
 */
package wizards.encrypt;

import static application.ClientFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;

import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;

import keymanager.Key;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.jdom.Element;
import org.junit.Test;

import security.AES128.AES128;

/**
 * Data > Encrypt a node and Data > Decrypt a node, through their menu actions, on a node of the
 * server's tree.
 */
public class EncryptionWizardTest extends ClientFixture {

	/** Fills the first page of the action's wizard, then goes Next and waits to Finish */
	void runWizard(String action,String location,String... choices) {
		drive(menu(ui,action),() -> {
			WizardDialog dialog=wizardDialog();
			Control page=dialog.getCurrentPage().getControl();
			List<Combo> combos=widgets(page,Combo.class);
			// Combos are filled in page order, so choices are given as method first and then key
			// id; the decrypt run passes none. The location always goes into the page's first text
			// field.
			for (int i=0;i<choices.length;i++) combos.get(i).setText(choices[i]);
			texts(page).get(0).setText(location);
			press(dialog.getShell(),"Next >");
			// waitFor polls until the wizard can finish, so Finish is never pressed before the
			// second page permits it.
			waitFor(() -> dialog.getCurrentPage().getWizard().canFinish());
			press(dialog.getShell(),"Finish");
		});
	}

	/** The second employee as stored, not as the session reads it */
	static Element stored(Element company) {
		// Index 1 is the second employee. Child visiting is switched back on before returning, so
		// the rest of the test sees the tree as usual.
		company.setVisitChildOff();
		Element employee=(Element)company.getChildren().get(1);
		company.setVisitChildOn();
		return employee;
	}

	@Test
	public void encryptThenDecryptANode() throws Exception {
		// An AES128 key is derived from the password secret and added to the server's key ring
		// under k1 as both halves of the pair. A Key with the same id and method is then added to
		// the client context.
		AES128 aes=new AES128();
		Hashtable<String,String> params=new Hashtable<String,String>();
		params.put("password","secret");
		aes.generateKey(params);
		serverSession(ui).getKeyRing().addKeyPair("k1","AES_128",aes.getKey(),aes.getKey());
		Key key=new Key();
		key.id="k1";
		key.method="AES_128";
		key.type="encryption";
		ui.getContext().addKey(key);
		Element company=manager.getRootEnvironment().getRootNode().getChild("company");

		runWizard("Encrypt a node","/*/company/employee[2]","AES_128","k1");
		// After encryption, the second employee is stored as an EncryptedData element; after
		// decryption it is an employee again with its original name.
		assertEquals("EncryptedData",stored(company).getName());

		runWizard("Decrypt a node","/*/company/employee[2]");
		Element employee=stored(company);
		assertEquals("employee",employee.getName());
		assertEquals("Bob Jones",employee.getChildText("name"));
	}

	static boolean nextEnabled(WizardDialog dialog) {
		// The & is stripped because SWT labels may carry it as a mnemonic marker. The method
		// throws when the shell has no Next button.
		for (Button b : widgets(dialog.getShell(),Button.class))
			if (b.getText().replace("&","").equals("Next >")) return b.isEnabled();
		throw new AssertionError("no Next");
	}

	@Test
	public void clearingTheLocationDisablesNext() {
		Key key=new Key();
		key.id="k1";
		key.method="AES_128";
		key.type="encryption";
		ui.getContext().addKey(key);
		drive(menu(ui,"Encrypt a node"),() -> {
			WizardDialog dialog=wizardDialog();
			Control page=dialog.getCurrentPage().getControl();
			List<Combo> combos=widgets(page,Combo.class);
			combos.get(0).setText("AES_128");
			combos.get(1).setText("k1");
			texts(page).get(0).setText("/*/company/employee[2]");
			// Next is enabled while a location is given and disabled as soon as the location is
			// emptied.
			assertTrue(nextEnabled(dialog));
			texts(page).get(0).setText("");
			assertFalse(nextEnabled(dialog));
			press(dialog.getShell(),"Cancel");
		});
	}

	/** A reply that is no XML is logged without the request, which holds the password */
	@Test
	public void unreadableReplyLeavesThePasswordOutOfTheLog() throws Exception {
		// Port 0 lets the system pick a free port. The thread reads characters until the request
		// ends with </roxannequery>, then writes plain text back and closes the socket.
		ServerSocket garbled=new ServerSocket(0);
		Thread answering=new Thread(() -> {
			try (Socket s=garbled.accept()) {
				InputStreamReader in=new InputStreamReader(s.getInputStream(),"UTF-8");
				StringBuilder query=new StringBuilder();
				while (!query.toString().endsWith("</roxannequery>")) query.append((char)in.read());
				s.getOutputStream().write("no xml".getBytes());
			} catch (Exception e) {
			}
		});
		answering.start();
		// The password is set so that the request sent to this socket carries it. The log must
		// start with the xupdate error but must not contain that password.
		ui.getContext().getSession().setPassword("pw-of-admin");
		ui.getContext().getSession().setServerPort(garbled.getLocalPort());
		drive(menu(ui,"Decrypt a node"),() -> {
			WizardDialog dialog=wizardDialog();
			texts(dialog.getCurrentPage().getControl()).get(0).setText("/*/company/employee[2]");
			press(dialog.getShell(),"Next >");
			Control log=dialog.getCurrentPage().getControl();
			waitFor(() -> texts(log).get(0).getText().startsWith("Cannot execute xupdate"));
			assertFalse(texts(log).get(0).getText().contains("pw-of-admin"));
			press(dialog.getShell(),"Cancel");
		});
		// Restores the fixture's port and the admin password for the tests that follow.
		ui.getContext().getSession().setServerPort(port);
		ui.getContext().getSession().setPassword("admin");
		garbled.close();
	}
}
