/*
 * Runs full queries through QueryHandler against a SessionManager built over fresh copies of the
 * configuration and XML file. It checks effects that outlast one answer: a change reaching the
 * file after the sync interval, encrypted content written on close, and configuration reloads
 * allowed only to the administrator and surviving a broken file. It also checks that the updater
 * thread stops on halt and that shutdown waits for unsynced data. Each test gets new copies, so
 * file and configuration changes do not carry over between tests.
 */
package sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import application.AppShutdown;
import application.ClientFixture;
import application.ConfigurationRegistry;

import environments.EnvironmentUpdater;
import environments.RootEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

import server.MultithreadedServer;
import server.QueryHandler;

/**
 * Queries through server.QueryHandler to a session manager over temporary copies of roxanne.conf
 * and root.xml.
 */
public class SessionManagerTest {
	File conf;
	File xml;
	ConfigurationRegistry registry;
	SessionManager sm;

	@Before
	public void setUp() throws Exception {
		File dir=ClientFixture.copies();
		conf=new File(dir,"roxanne.conf");
		xml=new File(dir,"root.xml");
		registry=new ConfigurationRegistry(conf.getPath());
		// Adds user bob, who is not an administrator, sets the sync and updater intervals, and
		// saves them so a reload reads the same values.
		registry.setStringValue("User.bob","bob");
		registry.setIntValue("SyncTime",300);
		registry.setIntValue("UpdaterDelay",60000);
		registry.saveConfiguration();
		RootEnvironment root=ClientFixture.rootEnvironment(new SAXBuilder().build(xml));
		sm=new SessionManager(registry,root);
		// The file that syncing and closing write.
		sm.setXMLFile(xml);
	}

	String query(String attributes, String content) throws Exception {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		String q="<roxannequery "+attributes+">"+content+"</roxannequery>";
		// A new QueryHandler per query reads the whole request from memory and prints the answer
		// into out.
		new QueryHandler(sm,new ByteArrayInputStream(q.getBytes("UTF-8")),"127.0.0.1",new PrintStream(out)).execute();
		return out.toString("UTF-8");
	}

	static String find(String regex, String text) {
		Matcher m=Pattern.compile(regex).matcher(text);
		return m.find()?m.group(1):null;
	}

	String file() throws Exception {
		return new String(Files.readAllBytes(xml.toPath()),"UTF-8");
	}

	@Test
	public void xupdateReachesFileAfterSyncTime() throws Exception {
		query("login=\"admin\" password=\"admin\"","<requests><action type=\"xupdate\">"
				+"<xupdate:modifications xmlns:xupdate=\"http://www.xmldb.org/xupdate\">"
				+"<xupdate:update select=\"/roxannedb/company/employee[2]/name\">Carol</xupdate:update>"
				+"</xupdate:modifications></action></requests>");
		// Right after the update the tree is unsynced; the loop then polls every 100 ms, for up to
		// 5 seconds, until a sync has written the file.
		assertFalse(sm.getRootEnvironment().getSyncedStatus());
		for (int i=0;i<50 && !sm.getRootEnvironment().getSyncedStatus();i++)
			Thread.sleep(100);
		assertTrue(file().contains("<name>Carol</name>"));
	}

	@Test
	public void logoutMergesAndClosingWritesEncryptedForm() throws Exception {
		String admin="login=\"admin\" password=\"admin\"";
		// The key text is taken from the genkey answer by regex and sent as both halves of the AES
		// key.
		String key=find("<key>([^<]+)</key>",query(admin,"<requests><action type=\"genkey\" method=\"AES_128\" password=\"secret\"/></requests>"));
		String keys="<keychain><addkey id=\"k\" method=\"AES_128\"><encryption>"+key+"</encryption>"
				+"<decryption>"+key+"</decryption></addkey></keychain>";
		String salary="/roxannedb/company/employee[1]/salary";
		// Encryption and the update of the now encrypted node happen in one request of a
		// non-persistent session, so the change must be merged when that session ends.
		query(admin,keys+"<requests><action type=\"encrypt\" method=\"AES_128\" keyId=\"k\">"+salary+"</action>"
				+"<action type=\"xupdate\"><xupdate:update xmlns:xupdate=\"http://www.xmldb.org/xupdate\" select=\""
				+salary+"\">9999</xupdate:update></action></requests>");
		// the session ended above; a new one that stays open reads its change decrypted
		assertTrue(query(admin+" persistent=\"true\"",keys+"<requests><action type=\"xpath\">"+salary+"</action></requests>").contains("<salary>9999</salary>"));
		// onClosing runs while holding the domAccess permit, the same lock queries take on the
		// tree, and the permit is released afterwards.
		sm.domAccess.acquire();
		sm.onClosing();
		sm.domAccess.release();
		// The written file must hold the encrypted element and not the plaintext salary.
		assertTrue(file().contains("EncryptedData"));
		assertFalse(file().contains("9999"));
	}

	@Test
	public void reloadconfigForAdministratorOnly() throws Exception {
		// A second registry writes a marker into the same file, so only a reload makes it appear
		// in registry.
		ConfigurationRegistry other=new ConfigurationRegistry(conf.getPath());
		other.setStringValue("Marker","1");
		other.saveConfiguration();
		// bob's reload is ignored; the administrator's picks up the marker.
		query("login=\"bob\" password=\"bob\" control=\"reloadconfig\"","");
		assertNull(registry.getStringValue("Marker",null));
		query("login=\"admin\" password=\"admin\" control=\"reloadconfig\"","");
		assertEquals("1",registry.getStringValue("Marker",null));
	}

	@Test(timeout=20000)
	public void reloadconfigAfterFailedLoadLeavesTheTreeFree() throws Exception {
		// An unclosed root makes the first reload fail to parse. The second must still answer
		// without FatalError, and the single domAccess permit must be free, showing the failed
		// reload released the tree.
		Files.write(conf.toPath(),"<properties>".getBytes("UTF-8"));
		query("login=\"admin\" password=\"admin\" control=\"reloadconfig\"","");
		assertFalse(query("login=\"admin\" password=\"admin\" control=\"reloadconfig\"","").contains("FatalError"));
		assertEquals(1,sm.domAccess.availablePermits());
	}

	@Test(timeout=20000)
	public void haltEndsTheEnvironmentUpdater() throws Exception {
		EnvironmentUpdater updater=new EnvironmentUpdater(sm);
		updater.start();
		// resume is repeated in case the updater is paused when halted; the timeout fails the test
		// if the thread never ends.
		updater.halt();
		while (updater.isAlive()) {
			updater.resume();
			updater.join(100);
		}
	}

	@Test
	public void shutdownWaitsForUnsyncedData() throws Exception {
		// With data unsynced, AppShutdown must still run after 1.5 seconds and must finish within
		// 5 seconds of setSynced.
		sm.getRootEnvironment().setUnSynced();
		Thread shutdown=new AppShutdown(sm,new MultithreadedServer(sm));
		shutdown.start();
		shutdown.join(1500);
		assertTrue(shutdown.isAlive());
		sm.getRootEnvironment().setSynced();
		shutdown.join(5000);
		assertFalse(shutdown.isAlive());
	}
}
