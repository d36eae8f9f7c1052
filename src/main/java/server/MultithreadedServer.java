/*
 * Runs a TCP server that starts a pool of ThreadedQueryHandler workers. In an endless accept loop
 * it hands each new socket to the first idle worker, and starts an extra worker when none is idle.
 * loadConfig must run before startServing, because the port, pool size and buffer size are filled
 * in only there.
 */
package server;

import application.ConfigurationRegistry;

import debug.Debuginfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import sessions.SessionManager;

/**
 * Multi-threaded server implementation for processing incoming requests. 
 */
public class MultithreadedServer  {
	int buffersize;

	ConfigurationRegistry conf=null;

	int maxthreads;

	int port;

	int requesttimeout=0;
	private SessionManager sm;

	/**
	 * Holds only the most recently accepted connection; stopServing acts on it alone.
	 */
	Socket socket;

	/**
	 * Idle workers; startServing removes one per connection while holding this vector's lock.
	 */
	Vector<ThreadedQueryHandler> threads = new Vector<ThreadedQueryHandler>();
	
	
	public MultithreadedServer(SessionManager smanager ) {					
		new Debuginfo(1, "Server object initialized");		
		sm=smanager;
	}

	
	public void loadConfig(ConfigurationRegistry cr) {				
		this.conf = cr;
		this.updateConfiguration();
		new Debuginfo(1, "Configuration successfully updated from registry");
	}

	/**
	 * Shuts down input and output of the last accepted socket
	 * 
	 */
	public void stopServing() throws IOException	{
		if(socket!=null){
			if (socket.isConnected()){		
				socket.shutdownInput();		
				socket.shutdownOutput();
			}
		}

	}
	
	/**
	 * Starts the server and all worker threads
	 * @throws Exception 
	 *
	 */
	public void startServing() throws Exception {
		ThreadedQueryHandler w;
		new Debuginfo(1, "Trying to allocate working threads and init socket");
		// A worker that cannot be allocated is logged and skipped, so the pool may start smaller
		// than maxthreads, or even empty.
		for (int i=0; i<this.maxthreads;i++) {
			try{
				w  = new ThreadedQueryHandler(buffersize,sm);			
				w.setServer(this);
				new Thread(w,"ThreadedQueryHandler #"+i).start();								
				threads.addElement(w);															
			} catch(OutOfMemoryError e){
				new Debuginfo(3,"Not enough memory to allocate working thread");
			}
		}
		new Debuginfo(1, "Allocated " + threads.size()+ " working query handlers threads");
		ServerSocket serversocket; 
		try {
			serversocket = new ServerSocket(port);
		} catch (Exception e) {		
		    throw e;
		}
		new Debuginfo(1, "Server started and listening on port " + serversocket.getLocalPort());
		while (true) {
			socket = serversocket.accept();
			w = 	null;
			// The lock makes the emptiness check and the removal one step for any code that also
			// locks this vector. An extra worker gets its socket before it starts and is not added
			// to the vector here.
			synchronized(threads){
				if (threads.isEmpty()) {						
					new Debuginfo(1, "Need to init new query handlers");
					ThreadedQueryHandler ws = new ThreadedQueryHandler(buffersize,sm);
					ws.setServer(this);
					ws.setSocket(socket);
					new Thread(ws,"additional worker").start();					
				} else {
					w = threads.elementAt(0);
					threads.removeElementAt(0);		
					new Debuginfo(1, "Using one of the available query handlers, remaining " + threads.size());			
					w.setSocket(socket);

				}
			}
		
		}
		
	}
	

	/**
	 * Updates server configuration from configuration registry
	 *
	 */
	private void updateConfiguration(){
		new Debuginfo(1,"Updating server configuration from configuration registry");
		// Defaults apply when a key is absent: 10, port 8351, 3 workers and a 16384000-byte
		// buffer.
		this.requesttimeout=conf.getIntValue("ServerRequestTimeout",  10);		
		this.port=conf.getIntValue("ServerPort", 8351);
		this.maxthreads=conf.getIntValue("ServerMaxThreads", 3);
		this.buffersize=conf.getIntValue("BufferSize", 16384000);		
	}
}
