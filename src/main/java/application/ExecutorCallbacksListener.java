/*
 * Callback through which an Executor delivers a server reply, or three nulls on failure.
 */
package application;

import java.io.BufferedReader;

public interface ExecutorCallbacksListener {
	public void dataAvailable(Executor worker, String query, BufferedReader rd); 
}
