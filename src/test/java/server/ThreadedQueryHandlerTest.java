/*
 * Starts one MultithreadedServer on a free port with a single pooled thread. Raw queries are sent
 * over sockets as the client sends them: the query is written without shutting down output, and
 * the answer is read until the server closes. Tests cover a second server failing to bind, a
 * persistent session ended by persistent false, and a refused password. They also cover a pool
 * whose only thread is held by a slow query: the server must answer another query with an extra
 * handler, then return to one pooled thread.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import application.ClientFixture;
import application.ConfigurationRegistry;


import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import sessions.SessionManager;

/**
 * Queries over a real socket to a server on a free port, with temporary copies of roxanne.conf
 * and root.xml. The request timeout is longer than the client's read timeout, so every answer
 * shows that the query's end was found without waiting for the timeout.
 */
public class ThreadedQueryHandlerTest {
	static SessionManager sm;
	static MultithreadedServer server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir=ClientFixture.copies();
		ConfigurationRegistry registry=new ConfigurationRegistry(new File(dir,"roxanne.conf").getPath());
		port=ClientFixture.freePort();
		// One pooled thread lets the busy-pool test occupy it. The long request timeout means a
		// query not recognised as complete would outlast the client's 10 second read timeout and
		// fail.
		registry.setIntValue("ServerPort",port);
		registry.setIntValue("ServerMaxThreads",1);
		registry.setIntValue("ServerRequestTimeout",60000);
		sm=ClientFixture.startServer(registry,new File(dir,"root.xml"));
		server=ClientFixture.server;
	}

	static Socket connect() throws Exception {
		// Retries up to about 100 times, 50 ms apart, while the server may still be opening its
		// port.
		for (int i=0;;i++) {
			try {
				Socket s=new Socket("127.0.0.1",port);
				s.setSoTimeout(10000);
				return s;
			} catch (Exception e) {
				if (i>100) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Writes the query like application.Executor, without closing its side, and reads the answer. */
	static String answer(Socket s, String query) throws Exception {
		OutputStream out=s.getOutputStream();
		out.write(query.getBytes("UTF-8"));
		out.flush();
		// readAllBytes returns only when the server closes the connection, so the whole answer is
		// read.
		String answer=new String(s.getInputStream().readAllBytes(),"UTF-8");
		s.close();
		return answer;
	}

	static String sessionId(String answer) {
		Matcher m=Pattern.compile("sessionId=\"([^\"]+)\"").matcher(answer);
		return m.find()?m.group(1):null;
	}

	static void waitForPool(int size) throws Exception {
		// Polls up to 200 times at 20 ms, about 4 seconds. It returns quietly on timeout and
		// leaves the verdict to the caller's assertion.
		for (int i=0;i<200 && server.threads.size()!=size;i++)
			Thread.sleep(20);
	}

	@Test(timeout=20000,expected=java.net.BindException.class)
	public void portInUseEndsStart() throws Exception {
		// The second server uses the same registry, and so the same port, as the running one,
		// which makes binding fail.
		MultithreadedServer second=new MultithreadedServer(sm);
		second.loadConfig(sm.getRegistry());
		second.startServing();
	}

	@Test
	public void loginKeepsSessionUntilPersistentFalse() throws Exception {
		String sid=sessionId(answer(connect(),"<roxannequery login=\"admin\" password=\"admin\" persistent=\"true\"/>"));
		assertTrue(sm.existSession("admin","127.0.0.1",sid));
		String again=answer(connect(),"<roxannequery login=\"admin\" password=\"admin\" persistent=\"false\" sessionId=\""+sid+"\"/>");
		assertEquals(sid,sessionId(again));
		// Once the session is ended, the answer no longer carries the persistent attribute.
		assertFalse(again.contains("persistent="));
		assertFalse(sm.existSession("admin","127.0.0.1",sid));
	}

	@Test
	public void wrongPasswordAnswersFatalError() throws Exception {
		String answer=answer(connect(),"<roxannequery login=\"admin\" password=\"wrong\"/>");
		assertTrue(answer.contains("<FatalError>"));
		assertEquals(null,sessionId(answer));
	}

	@Test
	public void busyPoolGetsAdditionalHandlerThatEnds() throws Exception {
		waitForPool(1);
		Socket slow=connect();
		OutputStream out=slow.getOutputStream();
		out.write("<roxannequery login=\"admin\" ".getBytes("UTF-8"));
		out.flush();
		// After the pooled thread takes the half-sent query the pool is empty, so the next
		// connection needs an extra handler.
		waitForPool(0);
		assertTrue(sessionId(answer(connect(),"<roxannequery login=\"admin\" password=\"admin\"/>"))!=null);
		// Finishing the slow query shows the held thread was waiting for the rest of its input,
		// not timing out.
		assertTrue(sessionId(answer(slow,"password=\"admin\"></roxannequery>"))!=null);
		waitForPool(1);
		// After the pause the extra handler must have ended rather than joined the pool, leaving
		// exactly one thread.
		Thread.sleep(200);
		assertEquals(1,server.threads.size());
	}
}
