/*
 * Stops the server, then holds this thread until the root environment reports its data both synced
 * and unmodified, so documents are on disk before the thread ends.
 */
package application;

import debug.Debuginfo;

import java.io.IOException;

import server.MultithreadedServer;

import sessions.SessionManager;

public class AppShutdown extends Thread {
	private MultithreadedServer server;
	SessionManager smanager;

	public AppShutdown(SessionManager sm,MultithreadedServer server) {
		this.server=server;
		this.smanager=sm;
	}

	public void run() {
		new Debuginfo(1,"Requesting forced shut down");
		try {
			// An IOException from stopping the server is dropped, and the sync wait below still
			// runs.
			server.stopServing();
		} catch (IOException e) {
		}
		//synchronize the documents
		if (!smanager.getRootEnvironment().getSyncedStatus() || smanager.getRootEnvironment().isModified()) {
			new Debuginfo(11,"Waiting for data to be synced on disk...");
			// Polls once a second and prints a dot each round until both conditions clear.
			while ( (!smanager.getRootEnvironment().getSyncedStatus()) || (smanager.getRootEnvironment().isModified())) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				System.out.print(".");
			}
			System.out.print("done!\n");
		}
		new Debuginfo(1,"XML data flushed to disk");
	}

}
