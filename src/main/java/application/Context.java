/*
 * Holds the client-side state and server exchange for an interactive XPath console. connect,
 * logout and executeXPath each build a roxannequery XML document carrying the login, the password,
 * a persistent flag and any known session id. Each hands that document to an Executor and gets the
 * reply through one of three inner listeners. The listeners parse the reply and update the session
 * id, the completion words, and the context path and selector. They push every widget change onto
 * the SWT display thread through syncExec or asyncExec. setSession must be called before any
 * request, and isConnected, which only the listeners set, decides which requests are sent.
 */
package application;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import keymanager.Key;

import alvador.NSBinding;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Context {
	/**
	 * Written only inside the listeners' display-thread runnables; connect acts only while this is
	 * false, and logout and executeXPath act only while it is true.
	 */
	private boolean isConnected=false;
	Composite composite;
	Display display;
	ClientSession session;
	private UserInterface ui;
	/**
	 * Completion words for the console. addWord drops duplicates and null, and each XPath reply
	 * clears the list before refilling it.
	 */
	private Vector words;
	/**
	 * Prefix joined to relative XPath input by plain concatenation; replaced by the context
	 * attribute of each XPath reply that renders fully.
	 */
	private String contextlocation="/*";
	private String selector="";
	/**
	 * Namespace bindings; getNSBindings hands out a shallow clone, while this field stays
	 * package-visible.
	 */
	Vector nsbindings=new Vector();
	private Vector keys;
	/**
	 * Console variables by name; executeXPath reads "depth". As a Hashtable, it rejects a null key
	 * or value with NullPointerException.
	 */
	private Hashtable variables=new Hashtable();
	
	/**
	 * Builds a parser with external general entities, external parameter entities and external DTD
	 * loading turned off, and with entity references left unexpanded, so parsing a reply fetches
	 * no external entity or DTD content.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder=new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		builder.setExpandEntities(false);
		return builder;
	}
	
	/**
	 * Handles the login reply. A parse failure, or a root without a sessionId attribute, counts as
	 * a failed connection and resets the UI to the not-connected actions; otherwise the returned
	 * id is stored and the console opens for input.
	 */
	class ConnectionAttemptResultListener implements ExecutorCallbacksListener {
		public void dataAvailable(Executor ex,String request, BufferedReader response) {
			Document doc=null;
			try {
				doc = createBuilder().build(response);
			} catch (JDOMException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\tCannot connect to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						isConnected=false;
						ui.setupNotConnectedActions();
					}
				});
				return;
			} catch (IOException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\tCannot connect to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						isConnected=false;
						ui.setupNotConnectedActions();
					}
				});
				return;
			}
			Element rootNode=doc.getRootElement();
			String sid=rootNode.getAttributeValue("sessionId");
			// The server signals a refused login by leaving out sessionId; this branch skips the
			// UI update when the display is gone.
			if (sid==null) {
				if (display!=null && !display.isDisposed()) 
					display.syncExec (new Runnable () {
						public void run() {
							ui.output.outputText(new StyleRange(),"\tCannot login into <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
							isConnected=false;
							ui.setupNotConnectedActions();
						}
					});
				return;
			}
			// Stored before the UI switch so that every later request carries this id.
			session.setSessionId(sid);
			display.syncExec (new Runnable () {
				public void run() {
					isConnected=true;
					ui.setupConnectedActions();
					ui.output.setEditable(true);
					ui.getShell().setText("roXanne Framework - Connected - x.click");
					ui.output.outputText(new StyleRange(),"\tConnected to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_GREEN,SWT.BOLD);
					ui.output.outputText(new StyleRange(),"\n\n\tUse <TAB> for auto completion ~ Use <TAB> on an empty line to get current context path\n",SWT.COLOR_DARK_YELLOW,SWT.NORMAL);
					ui.output.showPrompt();
				}
			});
		}
	}
	
	/**
	 * Handles the logout reply the same way as the login reply; a reply without sessionId is shown
	 * as a failure but still marks the client as not connected.
	 */
	class LogoutAttemptResultListener implements ExecutorCallbacksListener {
		public void dataAvailable(Executor ex,String request, BufferedReader response) {
			Document doc=null;
			try {
				doc = createBuilder().build(response);
			} catch (JDOMException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\tCannot talk to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						isConnected=false;
						ui.setupNotConnectedActions();
					}
				});
				return;
			} catch (IOException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\tCannot talk to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						isConnected=false;
						ui.setupNotConnectedActions();
					}
				});
				return;
			}
			Element rootNode=doc.getRootElement();
			String sid=rootNode.getAttributeValue("sessionId");
			if (sid==null) {
				if (display!=null && !display.isDisposed()) 
					display.syncExec (new Runnable () {
						public void run() {
							ui.output.outputText(new StyleRange(),"\tCannot talk to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
							isConnected=false;
							ui.setupNotConnectedActions();
						}
					});
				return;
			}
			// The id the server returns is kept, so the next connect sends it back.
			session.setSessionId(sid);
			// Clears the keys and namespace bindings but keeps the completion words, the variables
			// and the context path.
			display.syncExec (new Runnable () {
				public void run() {
					isConnected=false;
					keys.clear();
					nsbindings.clear();
					ui.setupNotConnectedActions();
					ui.output.setEditable(false);
					ui.getShell().setText("roXanne Framework - no session - x.click");
					ui.output.outputText(new StyleRange(),"\n\tLogged out from <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_YELLOW,SWT.BOLD);
				}
			});
		}
	}
	
	
	/**
	 * Renders an XPath reply. It expects root/requests/action with context, depth and selector
	 * attributes, plus one child per result whose type attribute is Element, Attribute or Text. A
	 * result of any other type prints only its header.
	 */
	class XPathResultListener implements ExecutorCallbacksListener {
		public UserInterface getUi() {
			return ui;
		}
		public void dataAvailable(Executor ex,String request, BufferedReader response) {
			Document doc=null;
			try {
				doc = createBuilder().build(response);
			} catch (JDOMException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\n\tCannot talk to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						ui.setupConnectedActions();
						ui.output.showPrompt();
					}
				});
				return;
			} catch (IOException e) {
				display.syncExec (new Runnable () {
					public void run() {
						ui.output.outputText(new StyleRange(),"\n\tCannot talk to <"+session.getServerAddress()+":"+session.getServerPort()+">\n",SWT.COLOR_RED,SWT.BOLD);
						ui.setupConnectedActions();
						ui.output.showPrompt();
					}
				});
				return;
			}
			// Any missing element or attribute that the code dereferences, such as a missing
			// requests child or a null type, throws inside this block and is reported as an
			// invalid XPath location.
			try {
				// The completion list is rebuilt from this reply alone, starting with the context
				// and with the context plus the selector.
				clearWords();
				Element rootNode=doc.getRootElement();
				Element requests=rootNode.getChild("requests");
				Element action=requests.getChild("action");
				final String thecontext=action.getAttributeValue("context");
				final String depth=action.getAttributeValue("depth");
				final String selector=action.getAttributeValue("selector");
				display.syncExec (new Runnable() {
					public void run() {
						ui.output.outputText(new StyleRange(),"\nXPath",SWT.COLOR_RED,SWT.BOLD);
						ui.output.appendText("\nDepth:\t\t\t\t\t\t"+depth);
						ui.output.appendText("\nContext:\t\t\t\t\t"+thecontext);
						ui.output.appendText("\nSelector:\t\t\t\t\t"+selector);
					}
				});
				addWord(thecontext);
				addWord(thecontext+selector);
				XMLOutputter op=new XMLOutputter(Format.getPrettyFormat());
				Iterator resultiterator=action.getChildren().iterator();
				while (resultiterator.hasNext()) {
					display.syncExec (new Runnable() {
						public void run() {
							ui.output.outputText(new StyleRange(),"\n\nXPath::Result",SWT.COLOR_DARK_RED,SWT.BOLD);
						}
					});
					Element result=(Element)resultiterator.next();
					final String type=result.getAttributeValue("type");
					if (type.equals("Element")) {
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nResult type:\t\t\t\tElement");
							}
						});
						final String isInEncrypted=result.getAttributeValue("isInEncrypted");
						final String selfencrypted=result.getAttributeValue("isSelfEncrypted");
						final String hasText=result.getAttributeValue("hasText");
						final String relselector=result.getAttributeValue("selector");
						final String keyId=result.getAttributeValue("keyId");
						final String algo=result.getAttributeValue("method");
						// Readonly defaults to "false" when the attribute is absent.
						String isReadonly;
						if (result.getAttributeValue("readonly")!=null) isReadonly=result.getAttributeValue("readonly");
							else isReadonly="false";
						final String readonly=isReadonly;
						// The key id and method are shown only when isSelfEncrypted is exactly
						// "true".
						boolean showEncProp=false;
						if (selfencrypted.equals("true")) showEncProp=true;
						final boolean showEnc=showEncProp;
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nIs in encrypted:\t\t\t"+isInEncrypted);
								ui.output.appendText("\nIs self encrypted:\t\t\t"+selfencrypted);
								ui.output.appendText("\nHas text:\t\t\t\t\t"+hasText);
								ui.output.appendText("\nRelative XPath:\t\t\t\t"+relselector);
								ui.output.appendText("\nReadonly:\t\t\t\t\t"+readonly);
								if (showEnc) {
									ui.output.appendText("\nKey:\t\t\t\t\t\t"+keyId);
									ui.output.appendText("\nMethod:\t\t\t\t\t\t"+algo);
								}
								ui.output.appendText("\n\n");
							}
						});
						// Both the relative selector and its absolute form, the context plus the
						// selector, become completion words.
						addWord(relselector);
						addWord(thecontext+relselector);
						// Each child element is pretty-printed and appended as XML text.
						Iterator elementiterator=result.getChildren().iterator();
						while (elementiterator.hasNext()) {
							final String data=op.outputString((Element)elementiterator.next());
							display.syncExec (new Runnable() {
								public void run() {
									ui.output.appendText(data);
								}
							});
						}
					}
					else if (type.equals("Attribute")) {
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nResult type:\t\t\t\tAttribute");
							}
						});
						final String isInEncrypted=result.getAttributeValue("isInEncrypted");
						final String relselector=result.getAttributeValue("selector");
						final String name=result.getAttributeValue("name");
						final String value=result.getAttributeValue("value");
						String isReadonly;
						if (result.getAttributeValue("readonly")!=null) isReadonly=result.getAttributeValue("readonly");
							else isReadonly="false";
						final String readonly=isReadonly;
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nIs in encrypted:\t\t\t"+isInEncrypted);
								ui.output.appendText("\nRelative XPath:\t\t\t\t"+relselector);
								ui.output.appendText("\nReadonly:\t\t\t\t\t"+readonly);
								ui.output.appendText("\n\n");
								// Attribute results print as name="value".
								ui.output.appendText(name+"=\""+value+"\"");
							}
						});
						addWord(relselector);
						addWord(thecontext+relselector);
					}
					else if (type.equals("Text")) {
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nResult type:\t\t\t\tText");
							}
						});
						final String isInEncrypted=result.getAttributeValue("isInEncrypted");
						final String relselector=result.getAttributeValue("selector");
						final String text=result.getText();
						String isReadonly;
						if (result.getAttributeValue("readonly")!=null) isReadonly=result.getAttributeValue("readonly");
							else isReadonly="false";
						final String readonly=isReadonly;
						display.syncExec (new Runnable() {
							public void run() {
								ui.output.appendText("\nIs in encrypted:\t\t\t"+isInEncrypted);
								ui.output.appendText("\nRelative XPath:\t\t\t\t"+relselector);
								ui.output.appendText("\nReadonly:\t\t\t\t\t"+readonly);
								ui.output.appendText("\n\n");
								ui.output.appendText(text);
							}
						});
						addWord(relselector);
						addWord(thecontext+relselector);
					}
				}
				// Saved only after every result has rendered, so a failure midway leaves the
				// previous context and selector in force for relative input.
				setContextPath(thecontext);
				setSelector(selector);
			} catch (Exception e) {
				// asyncExec queues this message ahead of the prompt runnable below, and SWT runs
				// queued runnables in order, so the error appears before the prompt.
				display.asyncExec (new Runnable() {
					public void run() {
						ui.output.outputText(new StyleRange(),"\n\tInvalid XPath location",SWT.COLOR_RED,SWT.BOLD);
					}
				});
			}
			// Runs both on success and after any failure caught by the block above, restoring the
			// connected actions that executeXPath switched off.
			display.asyncExec (new Runnable() {
				public void run() {				
					ui.setupConnectedActions();
					ui.output.showPrompt();
				}
			});
		}
	}


	/**
	 * Takes the display from the UI's composite; the session stays null until setSession is
	 * called.
	 */
	public Context(UserInterface ui) {
		this.ui=ui;
		composite=this.ui.getComposite();
		display=composite.getDisplay();
		words=new Vector();
		keys=new Vector();
	}

	public Display getDisplay() {
		return display;
	}

	/**
	 * Sent with persistent="true"; a session id kept from an earlier reply is sent along with it.
	 */
	public void connect() {
		if (isConnected==false) {
			Document doc=new Document();
			Element rxq=new Element("roxannequery");
			doc.setRootElement(rxq);
			rxq.setAttribute("login",session.getLogin());
			rxq.setAttribute("password",session.getPassword());
			rxq.setAttribute("persistent","true");
			if (session.getSessionId()!=null) {
				rxq.setAttribute("sessionId",session.getSessionId());
			}
			XMLOutputter op=new XMLOutputter();
			String query=op.outputString(doc);
			// The reply is handled by ConnectionAttemptResultListener, not by this method.
			Executor ex=new Executor(new ConnectionAttemptResultListener(),session);
			ex.setQuery(query);
			ex.start();
		}
	}

	public void logout() {
		if (isConnected==true) {
			Document doc=new Document();
			Element rxq=new Element("roxannequery");
			doc.setRootElement(rxq);
			rxq.setAttribute("login",session.getLogin());
			rxq.setAttribute("password",session.getPassword());
			// persistent="false" is what separates this request from a connect, which sends the
			// same fields with "true".
			rxq.setAttribute("persistent","false");
			if (session.getSessionId()!=null) {
				rxq.setAttribute("sessionId",session.getSessionId());
			}
			XMLOutputter op=new XMLOutputter();
			String query=op.outputString(doc);
			Executor ex=new Executor(new LogoutAttemptResultListener(),session);
			ex.setQuery(query);
			ex.start();
		}
	}


	/**
	 * Sends one XPath query while connected. Input is trimmed, and empty input sends nothing.
	 * Input that starts with "/" is sent as is; otherwise the context path is prefixed, so with
	 * context "/doc/" the input "item" becomes "/doc/item".
	 */
	public void executeXPath (String xpath) {
		if (isConnected) {
			xpath=xpath.trim();
			Document doc=new Document();
			Element rxq=new Element("roxannequery");
			doc.setRootElement(rxq);
			rxq.setAttribute("login",session.getLogin());
			rxq.setAttribute("password",session.getPassword());
			rxq.setAttribute("persistent","true");
			if (session.getSessionId()!=null) {
				rxq.setAttribute("sessionId",session.getSessionId());
			}
			Element requests=new Element("requests");
			rxq.addContent(requests);
			Element action=new Element ("action");
			action.setAttribute("type","xpath");
			// The depth comes from the "depth" variable and defaults to "0" when unset.
			String depth=getVariable("depth");
			if (depth==null) depth="0"; 
			action.setAttribute("depth",depth);
			if (!xpath.equals("")) {
				if (xpath.substring(0,1).equals("/")) {
					action.setText(xpath);
				}
				else {
					action.setText(contextlocation+xpath);
				}
				requests.addContent(action);
				XMLOutputter op=new XMLOutputter();
				String query=op.outputString(doc);
				Executor ex=new Executor(new XPathResultListener(),session);
				ex.setQuery(query);
				// Input is locked and the UI is put into its waiting state before the thread
				// starts; the XPath listener later restores the connected actions and the prompt.
				ui.output.setEditable(false);
				ui.setupWaitingReply();
				ex.start();
			}
		}
	}

	public ClientSession getSession() {
		return session;
	}

	public void renewSession() {
	}

	public void renewSessionIfNecessary() {
	}


	public void setSession(ClientSession cs) {
		this.session=cs;
	}


	/**
	 * Returns the live list rather than a copy, so callers see later changes.
	 */
	public Vector getWordList () {
		return words;
	}

	public void addWord (String word) {
		if (word!=null) {
			if (words.contains(word)==false) words.add(word);
		}
	}
	
	public void clearWords () {
		words.clear();
	}
	
	public String getContextPath () {
		return contextlocation;
	}
	
	public void setContextPath (String path) {
		this.contextlocation=path;
	}

	public String getSelector () {
		return selector;
	}
	
	public void setSelector (String selector) {
		this.selector=selector;
	}
	
	public Vector getNSBindings() {
		// A shallow clone: callers can reorder or drop entries without touching the stored list,
		// but they share the binding objects.
		return (Vector)nsbindings.clone();
	}
	
	public void clearBindings() {
		nsbindings.clear();
	}
	
	public void addBinding(NSBinding nsbind) {
		nsbindings.add(nsbind);
	}

	public Vector getKeys() {
		return keys;
	}
	
	/**
	 * An equal key already present is removed first, so re-adding it moves it to the end rather
	 * than duplicating it.
	 */
	public void addKey(Key key) {
		if (keys.contains(key)) keys.remove(key);
		keys.add(key);
	}
	
	public void removeKey(Key key) {
		if (keys.contains(key)) keys.remove(key);
	}
	
	public void setVariable(String key, String value) {
		variables.put(key,value);
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public String getVariable(String key) {
		if (variables.containsKey(key)) return (String)variables.get(key);
		else return null;
	}
	
	/**
	 * Collects the id of each key whose method matches the argument and whose type is
	 * "encryption", in list order; returns an empty Vector when none match.
	 */
	public Vector getEncryptionKeys(String method) {
		Iterator keyiter=keys.iterator();
		Vector result=new Vector();
		while (keyiter.hasNext()) {
			Key tk=(Key)keyiter.next();
			if (tk.method.equals(method) && tk.type.equals("encryption")) result.add(tk.id);
		}
		return result;
	}
}
