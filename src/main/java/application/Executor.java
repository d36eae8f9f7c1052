/*
 * Sends one query string to a server over a new TCP socket on its own thread and passes the reply
 * stream to a listener. Host and port are copied from the session at construction, and setQuery
 * must be called before start. On success the listener gets this worker, the query and a reader on
 * the reply. After any exception it gets three nulls instead, so a null query also ends there,
 * because the write fails.
 */
package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Executor extends Thread{	
	private String query;
	private String host;
	private int port;
	ExecutorCallbacksListener cblistener;
		
	public Executor(ExecutorCallbacksListener cb, ClientSession cs) {
		cblistener=cb;
		host=cs.getServerAddress();
		port=cs.getServerPort();
	}
	
	//Threaded query manager
	
	public void setQuery(String query) {this.query=query;}
   	
    public void run() {
        
        Socket socket = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            socket = new Socket(addr, port);
        
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            wr.write(query);
            wr.flush();

            // Get response
            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The reader is handed over while the socket is still open, so the listener must read
            // all it needs before returning, because both streams are closed right after.
            cblistener.dataAvailable(this, query, rd);
            wr.close();
            rd.close();            
        } catch (Exception e) {
        	// Closing the socket closes its streams too.
        	try {
        		if (socket != null) socket.close();
        	} catch (IOException e2) {
        	}
        	cblistener.dataAvailable(null, null, null);
        }   
    }
}
