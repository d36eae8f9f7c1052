/*
 * Handles one XML query read from a byte stream: it parses the query, checks the login, reuses or
 * creates a session, carries out keychain and request actions, and writes an XML answer to the
 * given PrintStream. Keychain changes run before requests, so keys added in a query are in place
 * for that query's requests. Work on shared data is bracketed by acquiring the SessionManager's
 * domAccess and calling acquiredDataLock, then releasing with aboutToReleaseDataLock,
 * domAccess.release and releasedDataLock in that order. Failures after parsing become a FatalError
 * element in the answer rather than a thrown exception.
 */
package server;

import debug.Debuginfo;

import environments.RootEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import security.Base64;

import sessions.Session;
import sessions.SessionManager;

/**
 * QueryHandler parses incoming XML query and performs requested actions. 
 */
public class QueryHandler {
	private String address;
	/**
	 * Root of the reply; each action appends its result element here, and execute writes out the
	 * whole document at the end.
	 */
	private Element answerroot;
	private Session currentSession;
	private PrintStream out;
	/**
	 * Comes from the query's persistent attribute; unless it is true, execute deletes the session
	 * after the query.
	 */
	private boolean persistentSession=false;
	private String sid;
	private SessionManager smanager;
	private  ByteArrayInputStream xml;
	private  Document xmlanswer;

	public QueryHandler(SessionManager sm, ByteArrayInputStream query, String ip, PrintStream output) {
		smanager = sm;
		xmlanswer=new Document();
		answerroot=new Element("roxannequeryresult");
		xmlanswer.setRootElement(answerroot);
		xml=query;
		address=ip;
		this.out = output;
	}

	/**
	 * Adds the encryption and/or decryption key from an addkey element to the session key ring
	 * while holding the data lock. The outcome is recorded as attributes on the answer element:
	 * id, method, and encryption or decryption set to added or failed. A missing id marks the
	 * answer !invalid! and adds nothing; a missing child just leaves its attribute out.
	 */
	private String addKeyToSession(Element answerroot, Element keyinfo)
	{
		String keyID=null;
		try {
			smanager.domAccess.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		smanager.acquiredDataLock(this.currentSession);
		try {
		keyID=keyinfo.getAttributeValue("id");
		String method = keyinfo.getAttributeValue("method");
		// if there is a valid key id, add it, otherwise mark it as !invalid!
		String encKeyValue = keyinfo.getChildText("encryption");							
		String decKeyValue = keyinfo.getChildText("decryption");											
		if (keyID!=null){
			answerroot.setAttribute("id",keyID);
			answerroot.setAttribute("method",method);
			if (encKeyValue!=null){
				// Replacing an encryption key notifies the environment of the removal before the
				// add, so environments see a remove and then an add for the same id and method.
				if (this.currentSession.getKeyRing().hasEncryptionKey(keyID,method)){						
					// if now we change the encryption key, we need to send removed notification to environment
					this.currentSession.getEnvironmentManager().onWriteKeyRemoved(keyID,method);															
					try{
						this.currentSession.getKeyRing().addEncryptionKey(keyID,method,encKeyValue);
						this.currentSession.getEnvironmentManager().onWriteKeyAdded(keyID,method);
						answerroot.setAttribute("encryption","added");
					}
					catch (Exception e){
						answerroot.setAttribute("encryption","failed");
					}
				}
				else {						
					try{
						this.currentSession.getKeyRing().addEncryptionKey(keyID,method,encKeyValue);
						this.currentSession.getEnvironmentManager().onWriteKeyAdded(keyID,method);										
						answerroot.setAttribute("encryption","added");						
					}
					catch (Exception e){
						answerroot.setAttribute("encryption","failed");
					}
				}

			}
			// if there are valid decryption key, add it
			if (decKeyValue!=null){
				try{
					this.currentSession.getKeyRing().addDecryptionKey(keyID,method,decKeyValue);
					answerroot.setAttribute("decryption","added");
				}
				catch (Exception e){
					answerroot.setAttribute("decryption","failed");
				}
			}
		} else {		 	
			answerroot.setAttribute("id","!invalid!");
			new Debuginfo(3,"Null key id received, adding failed");
		}
		} finally {
		// Runs through the same three-step release even if a key ring or notification call throws.
		smanager.aboutToReleaseDataLock(this.currentSession);
		smanager.domAccess.release();
		smanager.releasedDataLock(this.currentSession);
		}
		return keyID;
	}
	
	public String execute() {
		String login = null;
		String control = null;

		this.currentSession=null;
		this.sid=null;
		login=null;
		this.persistentSession=false;
		SAXBuilder sb= new SAXBuilder();
		// Entity expansion is off and every external entity resolves to empty input, so the parser
		// reads nothing beyond the query bytes.
		sb.setExpandEntities(false);
		sb.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		Document doc = null;
		try {
			doc = sb.build(xml);
		} catch (JDOMException e1) {			
			new Debuginfo(2, "Invalid XML query received");
			// On a parse failure nothing is written to the output and the caller gets null, the
			// same value execute returns on success.
			return null;
		} catch (IOException e1) {
			new Debuginfo(2, "Cannot parse XML query");
			return null;
		}
		
		try{
			Element root=doc.getRootElement();
			login=root.getAttributeValue("login");
			String password=root.getAttributeValue("password");
			control=root.getAttributeValue("control");
			String reqSid=root.getAttributeValue("sessionId");
			if(root.getName().equals("roxannequery")){
				// Login and password must both be present and accepted, or the exception below
				// becomes a FatalError answer. A session is reused only when sessionId names an
				// existing session for this login and client address; otherwise a new session with
				// a fresh id is created. In both cases persistent counts only when it is exactly
				// the string true.
				if (login!=null && password!=null &&smanager.checkLogin(login,password) ){
					if((reqSid!=null)&&smanager.existSession(login,this.address,reqSid)) {
						currentSession=smanager.getSession(login,this.address,reqSid);
						//Parsing this to be persistent session
						if (root.getAttribute("persistent")!=null && (root.getAttributeValue("persistent").equals("true")))
							this.persistentSession = true;
						else this.persistentSession = false;
						sid=reqSid;
						answerroot.setAttribute("sessionId",reqSid);
					} else {					
						//Parsing this to be persistent session
						if (root.getAttribute("persistent")!=null && (root.getAttributeValue("persistent").equals("true")))
							this.persistentSession = true;
						else this.persistentSession = false;
						sid=smanager.createSession(login,this.address);
						currentSession=smanager.getSession(login,this.address,sid);
						answerroot.setAttribute("sessionId",sid);
						// Only a newly created session echoes its persistent flag in the answer.
						answerroot.setAttribute("persistent",new Boolean(this.persistentSession).toString());
					}
					// We must set session status according to root attribute "persistent". 
					// Non-persistent sessions are removed after execution.
					currentSession.setPersistent(persistentSession);

					// Shutdown takes the data lock and never releases it. The loop sleeps one
					// second per pass for w from 0 to shutwaittime inclusive: with the default of
					// 10 it waits about 11 seconds, counting the message down from 10 to 0. It
					// then exits the JVM before any answer is written.
					if(smanager.isAdministrator(login)&&(control!=null)&&(control.equals("shutdown"))) {
						try {
							smanager.domAccess.acquire();
						} catch (InterruptedException e) {
						}
						smanager.acquiredDataLock(this.currentSession);
						smanager.onClosing();											
						int shutwaittime = smanager.getRegistry().getIntValue("ShutdownWaitTime",10);
						int w=0;
						while (w<=shutwaittime){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {	}
							new Debuginfo(1,"Shutting down application in "+(shutwaittime-w)+" seconds");
							if (smanager.getRootEnvironment().getSyncedStatus()){
								new Debuginfo(1,"Data synced on disk. Exiting.");
							}
							w++;					
						}						
						System.exit(0);										
					} 
					// Reloads the configuration under the data lock; unlike shutdown, the query
					// then goes on to its keychain and requests sections.
					if(smanager.isAdministrator(login)&&(control!=null)&&(control.equals("reloadconfig"))){
						try {
							smanager.domAccess.acquire();
						} catch (InterruptedException e) {
						}
						smanager.acquiredDataLock(this.currentSession);
						smanager.getRegistry().reloadConfig();
						new Debuginfo(1, "Configuration reloaded.");						
						smanager.aboutToReleaseDataLock(this.currentSession);
						smanager.domAccess.release();
						smanager.releasedDataLock(this.currentSession);
					}
					if (root.getChild("keychain")!=null)
						this.performKeyChainActions(root);
					if (root.getChild("requests")!=null) 
						this.performRequestActions(root);
				}
				else{throw new Exception("Invalid login data");}
			} else
				throw new Exception("Invalid query");
		} catch (Exception e){		
			// Any exception, including the invalid login and invalid query cases, becomes a
			// FatalError child carrying its message, and the answer is still written below.
			new Debuginfo(4, "Error! " + e.getMessage());
			Element error = new Element("FatalError");
			error.setText(e.getLocalizedMessage());
			answerroot.addContent(error);
		}		

		if (currentSession!=null){
		//update timeout value for this session 
			currentSession.updateTimestamp();
		} 
		if ((currentSession!=null)&&(!this.persistentSession))
			smanager.deleteSession(login,this.address,sid);
		
		XMLOutputter op = new XMLOutputter();		
		try {
			op.output(xmlanswer, this.out);
		} catch (IOException e2) {
			new Debuginfo(4,"Error! Cannot send reply");
		}
		// Flushed even when writing the document fails, which pushes out whatever part was
		// written.
		this.out.flush();	
		return null;
	}

	/**
	 * Copies every attribute of the request element, type and method included, into a
	 * name-to-value table that is passed to key generation.
	 */
	private Hashtable getAttributeHashTable(Element request) {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		List attributes = request.getAttributes();
		Iterator attIt = attributes.iterator();
		while(attIt.hasNext()){
			Attribute at = (Attribute)attIt.next();
			ht.put(at.getName(), at.getValue());		
		}

		return ht;
	}

	/**
	 * Handles addkey and removekey children in document order, adding one answer element per
	 * recognised child inside a single keychain result; unknown children are only logged and leave
	 * no element.
	 */
	private void performKeyChainActions(Element root) {
		Element keychainresult = new Element("keychain");
		Iterator keychainiterator=root.getChild("keychain").getChildren().iterator();
		while(keychainiterator.hasNext()){
			Element keychainchild=(Element)keychainiterator.next();
			if (keychainchild.getName().equals("addkey")){
				Element answer=new Element("addkey");
				this.addKeyToSession(answer,keychainchild);
				keychainresult.addContent(answer);															
			} else if (keychainchild.getName().equals("removekey")){
				Element answer=new Element("removekey");
				this.removeKeyFromSession(answer,keychainchild);	
				keychainresult.addContent(answer);
			}else {
				new Debuginfo(3, "Unknown keychain action received "+keychainchild.getName());
			}
		}
		answerroot.addContent(keychainresult);
	}

	/**
	 * Takes the data lock once and holds it for the whole batch of action elements, so the batch
	 * runs as one unit against other code using the same lock. Each result is appended to one
	 * requests element. If an action throws, the finally still releases the lock, but the requests
	 * element is never attached and the exception reaches execute as a FatalError.
	 */
	private void performRequestActions(Element root) {
		Element requestsresult;
		requestsresult=new Element("requests");
		try {
			smanager.domAccess.acquire();
		} catch (InterruptedException e1) {			
			e1.printStackTrace();
		}
		smanager.acquiredDataLock(this.currentSession);
		try {
		RootEnvironment renv=this.currentSession.getEnvironmentManager().getRootEnvironment();
		// Points the root environment at this session's environment manager before any action, so
		// notifications go to this session.
		renv.setEnvironmentManager(this.currentSession.getEnvironmentManager());
		Iterator requestIterator=root.getChild("requests").getChildren("action").iterator();
		Element request = null;
		while(requestIterator.hasNext()) //perform requested actions
		{
			request=(Element)requestIterator.next();
			String command=request.getAttributeValue("type");
			String encoded64 = request.getAttributeValue("encoded");		
			String depthValue = null;
			int depth = -1;
			// An action with no type attribute, or with an unknown type, is skipped and gives no
			// result.
			if(command != null){
				if(command.equals("xpath"))
				{	
					//disable environment notification while we do xpath
					this.currentSession.getEnvironmentManager().disableModificationNotify();
					String xpath=request.getText();
					// When encoded is true the text is Base64 and is decoded first; the same rule
					// applies to every path-taking action below.
					if(encoded64 != null && encoded64.equals("true"))
						xpath = new String(Base64.decode(request.getText()));
					depthValue = request.getAttributeValue("depth");
					// A missing or non-numeric depth gives -1; for example depth="abc" fails to
					// parse and falls back to -1.
					depth = -1;
					if(depthValue != null){
						try {
							depth = Integer.parseInt(depthValue);
						}
						catch(Exception e){
							depth = -1;
						}
					}
					this.currentSession.performXPath(requestsresult,xpath, depth);
					this.currentSession.getEnvironmentManager().enableModificationNotify();
				}else if(command.equals("xupdate"))
				{
					//enable environment notification while we do xupdate
					this.currentSession.getEnvironmentManager().enableModificationNotify();
					// Takes the first child element as the update; with no child this throws
					// IndexOutOfBoundsException and ends the whole batch. Notify stays off after
					// this action.
					this.currentSession.performXUpdate(requestsresult,(Element)request.getChildren().get(0));
					this.currentSession.getEnvironmentManager().disableModificationNotify();
				}else if(command.equals("encrypt"))
				{
					String xpath=request.getText();
					if(encoded64 != null && encoded64.equals("true"))
						xpath = new String(Base64.decode(request.getText()));				
					String method=request.getAttributeValue("method");
					String keyid=request.getAttributeValue("keyId");
					// Without both method and keyId, encrypt is skipped and gives no result
					// element.
					if((method != null)&&(keyid != null))
					this.currentSession.encryptNode(requestsresult,xpath,method,keyid);
				}
				else if(command.equals("genkey"))
				{
					//Disable modification notify while generating the key
					this.currentSession.getEnvironmentManager().disableModificationNotify();
					String method=request.getAttributeValue("method");				
					// The full attribute table is passed as key parameters, and method is also
					// passed on its own.
					this.currentSession.generateKey(getAttributeHashTable(request),requestsresult,method);
					this.currentSession.getEnvironmentManager().enableModificationNotify();
				}
				else if(command.equals("decrypt"))
				{
					String xpath =request.getText();
					if(encoded64 != null && encoded64.equals("true"))
						xpath = new String(Base64.decode(request.getText()));
					this.currentSession.decryptNode(requestsresult,xpath);
				}
				else if(command.equals("hash"))
				{
					String xpath = request.getText();
					String digest = request.getAttributeValue("method");
					if(encoded64 != null && encoded64.equals("true"))
						xpath = new String(Base64.decode(request.getText()));
					// The method attribute names the digest and is passed through even when
					// absent.
					this.currentSession.createHash(requestsresult, xpath, digest);
				}
				else if(command.equals("status"))
				{
					String status =request.getText();
					if(encoded64 != null && encoded64.equals("true"))
						status = new String(Base64.decode(request.getText()));
					this.currentSession.getStatus(requestsresult);
				}
				else if(command.equals("nodeinfo"))
				{
					String xpath =request.getText();
					if(encoded64 != null && encoded64.equals("true"))
						xpath = new String(Base64.decode(request.getText()));
					this.currentSession.getNodeInfo(requestsresult, xpath);
				}
				else if(command.equals("nsbind"))
				{
					//disable environment notification while binding the namespace
					this.currentSession.getEnvironmentManager().disableModificationNotify();
					String prefix = request.getAttributeValue("prefix");
					String uri = request.getAttributeValue("uri");
					this.currentSession.bindNamespace(requestsresult, prefix, uri);
					this.currentSession.getEnvironmentManager().enableModificationNotify();
				}
				else if(command.equals("nsunbind"))
				{
					//disable environment notification while unbinding the namespace
					this.currentSession.getEnvironmentManager().disableModificationNotify();
					String prefix = request.getAttributeValue("prefix");
					this.currentSession.unbindNamespace(requestsresult, prefix);
					this.currentSession.getEnvironmentManager().enableModificationNotify();
				}
				else if(command.equals("nsunbindall"))
				{
					this.currentSession.getEnvironmentManager().disableModificationNotify();
					String prefix = request.getAttributeValue("prefix");
					this.currentSession.unbindAllNamespaces(requestsresult);
					this.currentSession.getEnvironmentManager().enableModificationNotify();
				}
			}
		}
		} finally {
		smanager.aboutToReleaseDataLock(this.currentSession);
		smanager.domAccess.release();
		smanager.releasedDataLock(this.currentSession);
		}
		answerroot.addContent(requestsresult);
	}

	/**
	 * Removes the key named by a removekey element only if its id is present and the key ring
	 * holds it under that method; otherwise the answer is marked !invalid! and null is returned.
	 * flag chooses what is removed: encryption, decryption or both. Each removal notifies the
	 * environment first and records removed or failed, while any other flag leaves only id and
	 * method on the answer.
	 */
	private String removeKeyFromSession(Element answerroot,Element keyinfo)
	{
		String keyID=keyinfo.getAttributeValue("id");
		String flag =  keyinfo.getAttributeValue("flag");
		String method = keyinfo.getAttributeValue("method");

		if ((keyID!=null)&&(currentSession.getKeyRing().hasKey(keyID,method))) {
			try {
				smanager.domAccess.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			smanager.acquiredDataLock(this.currentSession);
			answerroot.setAttribute("id",keyID);
			answerroot.setAttribute("method",method);
			if("encryption".equals(flag) || "both".equals(flag)) {
					this.currentSession.getEnvironmentManager().onWriteKeyRemoved(keyID,method);
					try{
						this.currentSession.getKeyRing().removeEncryptionKey(keyID,method);
						answerroot.setAttribute("encryption","removed");
					}
					catch (Exception e){
						answerroot.setAttribute("encryption","failed");
					}
				}
			if("decryption".equals(flag) || "both".equals(flag)) {
				this.currentSession.getEnvironmentManager().onReadKeyRemoved(keyID,method);
				try{
					this.currentSession.getKeyRing().removeDecryptionKey(keyID,method);
					answerroot.setAttribute("decryption","removed");
				}
				catch (Exception e){
					answerroot.setAttribute("decryption","failed");
				}				
			}
			smanager.aboutToReleaseDataLock(this.currentSession);
			smanager.domAccess.release();
			smanager.releasedDataLock(this.currentSession);
		}
		else {
			answerroot.setAttribute("id","!invalid!");
			new Debuginfo(3,"Invalid key id received, remove failed");
			return null;
		}
		return keyID;
	}
}
