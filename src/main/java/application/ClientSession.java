/*
 * Holds the connection details for one client: the server address and port, the login and
 * password, and the session id the server hands back.
 */
package application;

public class ClientSession {
	private String address;
	private String login;
	private String password;
	private String sessionid;
	private int port;

	public ClientSession() {
	}

	public void setServerAddress(String address) {
		this.address=address;
	}

	public void setServerPort(int port) {
		this.port=port;
	}

	public void setLogin(String login) {
		this.login=login;
	}

	public void setPassword(String password) {
		this.password=password;
	}

	public String getServerAddress() {
		return address;
	}

	public int getServerPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public String getLogin() {
		return login;
	}

	/**
	 * Null until a server reply sets it; requests add a sessionId attribute only when this is
	 * non-null.
	 */
	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		this.sessionid=sessionid;
	}

}
