package sessions;

import application.ConfigurationRegistry;

import debug.Debuginfo;

import environments.DataSynchronizer;
import environments.Environment;
import environments.EnvironmentManager;
import environments.EnvironmentUpdater;
import environments.RootEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.jdom.output.XMLOutputter;

import server.MultithreadedServer;

/**
 * Keeps the sessions, the accounts of the configuration registry and the lock on the tree. It
 * starts the data synchronizer and the environment updater threads.
 */
public class SessionManager {
	/**
	 * One permit. Every use of the tree takes it, and is bracketed by acquiredDataLock,
	 * aboutToReleaseDataLock and releasedDataLock.
	 */
	public Semaphore domAccess=new Semaphore(1);

	private ConfigurationRegistry registry;
	private RootEnvironment rootEnvironment;
	private MultithreadedServer server;
	/** Sessions keyed by session id. */
	private Hashtable<String,Session> sessions=new Hashtable<String,Session>();
	private Session lastPerformer;
	private Vector<Environment> updaterList;
	private File xmlFile;
	private EnvironmentUpdater updater;

	public SessionManager(ConfigurationRegistry registry, RootEnvironment root) {
		this.registry=registry;
		this.rootEnvironment=root;
		new DataSynchronizer(this).start();
		updater=new EnvironmentUpdater(this);
		updater.start();
	}

	/**
	 * Called with the tree held. The session becomes the last performer.
	 */
	public void acquiredDataLock(Session session) {
		lastPerformer=session;
	}

	/**
	 * Called while the tree is still held. The session's modified environments are queued for the
	 * environment updater.
	 */
	public synchronized void aboutToReleaseDataLock(Session session) {
		if (updaterList==null)
			updaterList=new Vector<Environment>();
		Iterator<Environment> enviter=session.getEnvironmentManager().getEnvironmentList().iterator();
		while (enviter.hasNext()) {
			Environment env=enviter.next();
			if (env.isModified() && !updaterList.contains(env))
				updaterList.add(env);
		}
	}

	/**
	 * Wakes the environment updater, which suspends itself after each pass.
	 */
	public void releasedDataLock(Session session) {
		updater.resume();
	}

	/**
	 * True when the registry holds "User."+login with this password.
	 */
	public boolean checkLogin(String login, String password) {
		return password.equals(registry.getStringValue("User."+login,null));
	}

	/**
	 * True when the registry holds "Admin."+login = true.
	 */
	public boolean isAdministrator(String login) {
		return registry.getBooleanValue("Admin."+login,false);
	}

	/**
	 * Opens a session and answers its new id.
	 */
	public String createSession(String login, String address) {
		String sid=UUID.randomUUID().toString();
		sessions.put(sid,new Session(this,login,address,sid));
		new Debuginfo(1,"Session "+sid+" opened for "+login+" from "+address);
		return sid;
	}

	public boolean existSession(String login, String address, String sid) {
		return getSession(login,address,sid)!=null;
	}

	/**
	 * Answers null unless the id names a session of this login and address.
	 */
	public Session getSession(String login, String address, String sid) {
		Session session=sessions.get(sid);
		if (session!=null && session.getLogin().equals(login) && session.getAddress().equals(address))
			return session;
		return null;
	}

	/**
	 * Ends a session. Its environments are merged back into the tree first.
	 */
	public void deleteSession(String login, String address, String sid) {
		Session session=getSession(login,address,sid);
		if (session==null)
			return;
		sessions.remove(sid);
		try {
			domAccess.acquire();
		} catch (InterruptedException e) {
		}
		acquiredDataLock(session);
		session.getEnvironmentManager().closeAllEnvironments();
		aboutToReleaseDataLock(session);
		domAccess.release();
		releasedDataLock(session);
		new Debuginfo(1,"Session "+sid+" closed");
	}

	public Session getLastPerformer() {
		return lastPerformer;
	}

	public ConfigurationRegistry getRegistry() {
		return registry;
	}

	public RootEnvironment getRootEnvironment() {
		return rootEnvironment;
	}

	/**
	 * Answers the environments queued since the last call, or null.
	 */
	public synchronized Vector<Environment> getUpdaterList() {
		Vector<Environment> list=updaterList;
		updaterList=null;
		return list;
	}

	/**
	 * Called with the tree held. Closes every session's environments and saves the tree.
	 */
	public void onClosing() {
		Iterator<Session> sessioniter=new Vector<Session>(sessions.values()).iterator();
		while (sessioniter.hasNext())
			sessioniter.next().getEnvironmentManager().closeAllEnvironments();
		saveUpdates();
	}

	/**
	 * Called with the tree held. Encrypts modified environments again and writes the stored form
	 * of the tree, with node visiting off, to the root XML file. On success the root is marked
	 * synced and unmodified.
	 */
	public synchronized void saveUpdates() {
		Vector<Session> list=new Vector<Session>(sessions.values());
		Iterator<Session> sessioniter=list.iterator();
		while (sessioniter.hasNext())
			sessioniter.next().getEnvironmentManager().updateAllEnvironments();
		EnvironmentManager envManager=rootEnvironment.getEnvironmentManager();
		if (envManager!=null)
			envManager.disableNodeVisiting();
		try {
			FileOutputStream out=new FileOutputStream(xmlFile);
			new XMLOutputter().output(rootEnvironment.getRootDocument(),out);
			out.close();
		} catch (IOException e) {
			new Debuginfo(4,"Cannot save root XML file <"+xmlFile+">: "+e.getMessage());
			return;
		} finally {
			if (envManager!=null)
				envManager.enableNodeVisiting();
		}
		sessioniter=list.iterator();
		while (sessioniter.hasNext())
			sessioniter.next().getEnvironmentManager().setRootSynced();
		rootEnvironment.setSynced();
		rootEnvironment.setUnmodified();
		new Debuginfo(1,"Root XML file saved to <"+xmlFile+">");
	}

	public void setServer(MultithreadedServer server) {
		this.server=server;
	}

	/**
	 * The root XML file that Init read, written by saveUpdates.
	 */
	public void setXMLFile(File file) {
		xmlFile=file;
	}
}
