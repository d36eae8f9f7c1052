/*
 * Runs application.Init in a separate JVM, using the running test's own java binary and class
 * path, with a temporary folder as the working directory. init builds that command. query opens
 * one socket, sends one query and reads the reply until the server closes the connection, and it
 * retries refused connections while the server is starting. One test checks how a bad option is
 * rejected; the other serves edited copies of the settings and data, then logs in, updates, shuts
 * the server down and reads the saved file.
 */
package application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server as xcore.sh does, in its own JVM and in a folder holding copies of
 * roxanne.conf and root.xml.
 */
public class InitTest {

	static ProcessBuilder init(File dir, String... args) {
		String java = System.getProperty("java.home") + "/bin/java";
		// The four fixed words come before the options, so "-c","test.conf" gives a command of six
		// words.
		String[] command = new String[args.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "application.Init";
		System.arraycopy(args, 0, command, 4, args.length);
		// Relative names such as test.conf resolve in dir, and stderr is merged into stdout so
		// that usage text is read whichever stream carries it.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
	}

	static String query(int port, String query) throws Exception {
		// A refused connection is retried 200 ms later; the 102nd refusal (i = 101) is thrown,
		// about 20 seconds after the first attempt.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				// A server that never closes the connection makes the read time out rather than
				// hang the test.
				s.setSoTimeout(20000);
				OutputStream out = s.getOutputStream();
				out.write(query.getBytes(StandardCharsets.UTF_8));
				out.flush();
				InputStream in = s.getInputStream();
				// The reply is everything received before the server closes the connection.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (java.net.ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@Test
	public void badOptionExitsWithStatus2() throws Exception {
		Process p = init(Files.createTempDirectory("init").toFile(), "--bogus").start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(2, p.exitValue());
		assertTrue(output, output.contains("bogus") && output.contains("Usage: ./xcore.sh"));
	}

	/**
	 * Serves the file named by an absolute -x with the settings of -c, and the administrator's shutdown saves
	 * a change to that file and ends the server.
	 */
	@Test
	public void servesLoginsAndSavesOnShutdown() throws Exception {
		File dir = Files.createTempDirectory("init").toFile();
		int port = ClientFixture.freePort();
		String conf = new String(Files.readAllBytes(new File("roxanne.conf").toPath()), StandardCharsets.UTF_8);
		// The replacements match the exact text of roxanne.conf; if that text differs, they change
		// nothing silently. The longer sync time means the change reaches data.xml through the
		// shutdown.
		conf = conf.replace(">8351<", ">" + port + "<").replace("\"ShutdownWaitTime\">10<", "\"ShutdownWaitTime\">1<")
				.replace("\"SyncTime\">10000<", "\"SyncTime\">600000<");
		Files.write(new File(dir, "test.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("root.xml").toPath(), new File(dir, "data.xml").toPath());
		// Output goes to a file in dir, because this test never reads the process output.
		Process p = init(dir, "-c", "test.conf", "-x", new File(dir, "data.xml").getAbsolutePath()).redirectOutput(new File(dir, "log")).start();
		try {
			// A persistent login answers with a sessionId attribute.
			String login = query(port, "<roxannequery login=\"admin\" password=\"admin\" persistent=\"true\"/>");
			assertTrue(login, login.contains("sessionId=\""));
			String update = query(port, "<roxannequery login=\"admin\" password=\"admin\"><requests><action type=\"xupdate\">"
					+ "<xupdate:update xmlns:xupdate=\"http://www.xmldb.org/xupdate\" select=\"/roxannedb/company/employee[1]/salary\">"
					+ "4711</xupdate:update></action></requests></roxannequery>");
			assertTrue(update, update.contains("exitCode=\"200\""));
			// The reply to the shutdown is ignored; the exit status and the saved file are checked
			// instead.
			query(port, "<roxannequery login=\"admin\" password=\"admin\" control=\"shutdown\"/>");
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			String saved = new String(Files.readAllBytes(new File(dir, "data.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(saved, saved.contains("<salary>4711</salary>"));
		} finally {
			// This runs in finally, so a failed assertion does not leave the server running; after
			// a normal exit it has no effect.
			p.destroyForcibly();
		}
	}
}
